/*
 * Holds drawable resource ids as compile-time int constants, so code can name a packaged drawable
 * without a lookup by name. Nothing here checks a value against the packaged resources, so each
 * one has to be kept in step with them by hand.
 */
package com.selbelix.engine;

/**
 * Fixed drawable resource ids. Each value has to name a drawable packaged with the app.
 */
public final class DrawableIds
{
	//region Members

	public static final int abs__ab_solid_light_holo = 2130837512;
	/**
	 * Because these are compile-time constants, their values are copied into the code that uses
	 * them, so a changed value only takes effect once that code is compiled again.
	 */
	public static final int abs__ab_stacked_solid_light_holo = 2130837515;
	public static final int actionbar_pattern = 2130837616;
	public static final int carouselbackground = 2130837617;
	public static final int carouselpage = 2130837618;
	public static final int divider_thin = 2130837619;
	public static final int divider_vertical_thin = 2130837620;
	public static final int drop_shadow_down = 2130837621;
	public static final int drop_shadow_up = 2130837622;
	public static final int grey_border_inset_lr = 2130837623;
	public static final int ic_launcher = 2130837624;
	public static final int more_tab_icon = 2130837625;
	public static final int placeholder = 2130837626;
	public static final int rect_border = 2130837627;
	public static final int scrubber_control_normal_holo = 2130837628;
	public static final int scrubber_control_pressed_holo = 2130837629;
	public static final int splash = 2130837630;
	
	//endregion
}
