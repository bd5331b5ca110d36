package de.weldetra.updates;

import android.graphics.drawable.Drawable;

/**
 * One FileBrowser entry: a text and its icon, ordered by the text.
 */
public class IconifiedText implements Comparable<IconifiedText> {

	private String text;
	private Drawable icon;

	public IconifiedText(String text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}

	@Override
	public int compareTo(IconifiedText other) {
		return this.text.compareTo(other.getText());
	}
}
