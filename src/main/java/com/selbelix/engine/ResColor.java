/*
 * Holds two color resource ids as int constants, for use wherever a color resource id is expected.
 */
package com.selbelix.engine;

/**
 * Fixed color resource ids. Each value has to name a color packaged with the app.
 */
public final class ResColor
{
	//region Members

	public static final int defaultTitlebarTint = 2131099654;
	public static final int selbelixLoginButton = 2131099655;
	
	//endregion
}
