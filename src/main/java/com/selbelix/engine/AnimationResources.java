/*
 * Holds fixed integer identifiers for enter and exit animations. BaseRootActivity passes the quick
 * fade pair to overridePendingTransition when it finishes itself.
 */
package com.selbelix.engine;

/**
 * These are compile-time int constants, so callers inline their values. Changing one means
 * recompiling every class that uses it.
 */
public final class AnimationResources
{
	//region Members

	public static final int activity_open_enter = 2130968577;
	public static final int activity_close_exit = 2130968576;

	public static final int dialog_exit = 2130968579;
	public static final int dialog_enter = 2130968578;

	public static final int shrink_fade_out = 2130968587;
	public static final int grow_fade_in = 2130968584;
	
	public static final int shrink_fade_out_center = 2130968588;
	public static final int grow_fade_in_center = 2130968585;
	
	public static final int shrink_fade_out_from_bottom = 2130968589;
	public static final int grow_fade_in_from_bottom = 2130968586;
	
	public static final int slide_in_up = 2130968591;
	public static final int slide_out_down = 2130968592;
	public static final int fade_in = 2130968580;
	
	public static final int fade_in_quick = 2130968581;
	public static final int fade_out = 2130968582;
	public static final int fade_out_quick = 2130968583;
	public static final int slide_in_left = 2130968590;
	public static final int slide_out_right = 2130968593;
	
	//endregion
}
