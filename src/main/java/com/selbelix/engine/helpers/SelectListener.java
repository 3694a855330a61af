package com.selbelix.engine.helpers;

/**
 * listener to handle select field events
 */
public interface SelectListener {
	
	/**
	 * called when item selected
	 * @param sender select field
	 */
	void onSelected(SelectField sender);
}
