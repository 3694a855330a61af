package com.selbelix.engine.asset;

/**
 * Controls the way an AssetImageView handles asynchronous image loading. 
 */
public enum LoadingStyle {
	Placeholder,		// show a placeholder image until the loading is complete
	Transparent,		// show nothing until the loading is complete
	/**
	 * The loaded flag also keeps its previous value under this style.
	 */
	KeepOld,			// keep the last displayed image visible until loading is complete
	
	/**
	 * Both indicator styles add the same default ProgressBar.
	 */
	ActivityIndicatorLight,	// show an activity indicator until loading is complete
	ActivityIndicatorDark	// show an activity indicator until loading is complete
}
