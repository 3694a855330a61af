/*
 * Holds style resource ids as int constants for the modal dialog animation and four root theme
 * variants, for use wherever a style or theme id is expected.
 */
package com.selbelix.engine;

/**
 * Fixed style resource ids: the dialog animation and the root themes.
 */
public final class ResStyle
{
	//region Members

	public static final int ModalDialogAnimation = 2131427417;
	public static final int Selbelix_Holo_Theme_Light = 2131427418;
	public static final int Selbelix_Holo_Theme_Light_DarkActionBar = 2131427419;
	public static final int Selbelix_Holo_Theme_Light_DarkActionBar_LightTabs = 2131427420;
	public static final int Selbelix_Holo_Theme_Light_DarkTabs = 2131427421;
	
	//endregion
}
