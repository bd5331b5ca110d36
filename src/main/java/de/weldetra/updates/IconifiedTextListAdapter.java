/*
 * Backs a list view with IconifiedText entries, building each row as one TextView that draws the
 * entry's icon at its start, followed by its text.
 */
package de.weldetra.updates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * FileBrowser's list adapter: each row shows the entry's icon beside its text.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

	private Context context;
	private List<IconifiedText> items = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The given list is kept by reference rather than copied, so later changes to it appear the
	 * next time rows are built.
	 */
	public void setListItems(List<IconifiedText> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names the same entry only while the list order
		// stays unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; any other view is ignored and a
		// new row is built.
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
		IconifiedText item = items.get(position);
		row.setText(item.getText());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		// Both the icon gap and the padding are in pixels, not density-independent units.
		row.setCompoundDrawablePadding(16);
		row.setPadding(16, 16, 16, 16);
		return row;
	}
}
