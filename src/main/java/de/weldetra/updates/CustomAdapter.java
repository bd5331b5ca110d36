/*
 * Binds a list of RowDetails to rows inflated from R.layout.row, filling a heading, a detail text
 * and an optional checkbox. When a row's checkbox is shown, toggling it writes the new state to
 * three places: the row's checkboxChecked, the static Updates.automaticUpdate flag, and the
 * "automaticUpdate" boolean in the private "OTA_PREFS" shared preferences, so the setting outlives
 * the process. The adapter holds the caller's list itself, so the count and rows follow whatever
 * that list contains.
 */
package de.weldetra.updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter
{

	private ArrayList<RowDetails> _data;
	Context _c;
 
	public CustomAdapter(ArrayList<RowDetails> data, Context c)
	{
		_data = data;
		_c = c;
	}

	@Override
	public int getCount()
	{
		return _data.size();

	}

	@Override
	public Object getItem(int position)
	{
		return _data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is simply the position, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		// A recycled row view is reused, and a new one is inflated only when none is offered.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row, null);
		}

		
		TextView ueber = (TextView) v.findViewById(R.id.textUeber);
		TextView detail = (TextView) v.findViewById(R.id.textDetail);
		
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		
		final RowDetails rd = _data.get(position);
		ueber.setText(rd.ueber);
		detail.setText(rd.detail);
		
		/*
		 * Set the row to un-clickable.
		 */
		v.setClickable(false);

		
		if (rd.checkboxVisible) {
			checkBox.setVisibility(View.VISIBLE);
			// Restores the stored state so that a recycled view shows this row's value and not the
			// previous row's.
			checkBox.setChecked(rd.checkboxChecked);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
					/*
					 * write settings for automatic update
					 */
					SharedPreferences prefs =  _c.getSharedPreferences("OTA_PREFS", Context.MODE_PRIVATE);
					rd.checkboxChecked = isChecked;
					
					if (!isChecked) {
						Log.d("UpdaterService", "unchecked");
						Updates.automaticUpdate=false;
						// commit() writes the preference synchronously before the listener
						// returns.
						prefs.edit().putBoolean("automaticUpdate", false).commit();
					} else {
						Log.d("UpdaterService", "checked");
						Updates.automaticUpdate=true;
						prefs.edit().putBoolean("automaticUpdate", true).commit();
					}
				}
			});
		} else {
			// GONE removes the checkbox from the layout entirely, so rows without it take no space
			// for it.
			checkBox.setVisibility(View.GONE);
		}
		
		return v;
	}
 
}
