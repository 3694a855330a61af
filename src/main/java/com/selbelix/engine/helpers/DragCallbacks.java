/*
 * Lets a listener know when a drag scroll starts and when it ends.
 */
package com.selbelix.engine.helpers;

/**
 * 
 * Drag Callbacks
 * 
 */
public interface DragCallbacks {
	
	void onScrollStart();
	
	void onScrollEnd();
}
