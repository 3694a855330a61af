/*
 * Receives the key of the item chosen in a HorizontalImagePicker.
 */
package com.selbelix.engine.helpers;

/**
 * 
 * Picker callback.
 * 
 */
public interface PickerCallback {
	void onSelect(HorizontalImagePicker view, Object key);
}
