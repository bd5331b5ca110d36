/*
 * Holds the data for one CustomAdapter row: heading, detail text, and whether its checkbox is
 * shown and checked. The adapter reads these fields directly and updates checkboxChecked when the
 * box is toggled.
 */
package de.weldetra.updates;

public class RowDetails {
	String ueber, detail;
	Boolean checkboxVisible, checkboxChecked;

	public RowDetails() {
		// Starting both flags at false hides the checkbox by default and keeps the adapter from
		// unboxing a null.
		checkboxChecked = checkboxVisible = false;
	}

	public String getUeber() {
		return ueber;
	}

	public void setUeber(String ueber) {
		this.ueber = ueber;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public Boolean getCheckboxVisible() {
		return checkboxVisible;
	}
	
	public void setCheckboxVisible(Boolean checkboxVisible) {
		this.checkboxVisible = checkboxVisible;
	}

    public void setcheckboxChecked(Boolean checkboxChecked) {
        this.checkboxChecked = checkboxChecked;
    }
	 
	
}
