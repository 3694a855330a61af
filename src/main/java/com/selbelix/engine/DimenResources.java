/*
 * Holds 45 int constants naming dimension resources, one per field, for other code to read as
 * plain compile-time numbers. The values fill 2131558400 through 2131558444 with each number used
 * once. The fields are listed by name rather than by value, so abs__config_prefDialogWidth holds
 * the lowest value and page_margin_width the highest.
 */
package com.selbelix.engine;

/**
 * Dimension resource ids.
 */
public final class DimenResources
{
	/**
	 * Each field is a static final int with a constant initializer, so the compiler copies the
	 * number into every class that reads it. A changed value here reaches a caller only after that
	 * caller is recompiled.
	 */
	public static final int abs__action_bar_default_height = 2131558401;
	public static final int abs__action_bar_icon_vertical_padding = 2131558402;
	public static final int abs__action_bar_subtitle_bottom_margin = 2131558406;
	public static final int abs__action_bar_subtitle_text_size = 2131558404;
	public static final int abs__action_bar_subtitle_top_margin = 2131558405;
	public static final int abs__action_bar_title_text_size = 2131558403;
	public static final int abs__action_button_min_width = 2131558407;
	/**
	 * This is the lowest value in the class, 2131558400, even though seven other abs__ fields come
	 * before it, because fields are ordered by name.
	 */
	public static final int abs__config_prefDialogWidth = 2131558400;
	public static final int abs__dialog_min_width_major = 2131558413;
	public static final int abs__dialog_min_width_minor = 2131558414;
	public static final int abs__dropdownitem_icon_width = 2131558410;
	public static final int abs__dropdownitem_text_padding_left = 2131558408;
	public static final int abs__dropdownitem_text_padding_right = 2131558409;
	public static final int abs__search_view_preferred_width = 2131558412;
	public static final int abs__search_view_text_min_width = 2131558411;
	/**
	 * activity_horizontal_margin and activity_vertical_margin take 2131558442 and 2131558443, just
	 * below page_margin_width at 2131558444, the top of the range.
	 */
	public static final int activity_horizontal_margin = 2131558442;
	public static final int activity_vertical_margin = 2131558443;
	public static final int alert_dialog_button_bar_height = 2131558417;
	public static final int alert_dialog_title_height = 2131558416;
	/**
	 * config_prefDialogWidth, 2131558415, is a separate id from abs__config_prefDialogWidth,
	 * 2131558400; the two names differ only by prefix and hold different numbers.
	 */
	public static final int config_prefDialogWidth = 2131558415;
	public static final int dialog_fixed_height_major = 2131558425;
	public static final int dialog_fixed_height_minor = 2131558426;
	public static final int dialog_fixed_width_major = 2131558423;
	public static final int dialog_fixed_width_minor = 2131558424;
	public static final int dialog_min_width_major = 2131558421;
	public static final int dialog_min_width_minor = 2131558422;
	public static final int fastscroll_overlay_size = 2131558420;
	public static final int fastscroll_thumb_height = 2131558419;
	public static final int fastscroll_thumb_width = 2131558418;
	public static final int page_margin_width = 2131558444;
	public static final int preference_breadcrumb_paddingLeft = 2131558440;
	public static final int preference_breadcrumb_paddingRight = 2131558441;
	public static final int preference_child_padding_side = 2131558431;
	public static final int preference_fragment_padding_bottom = 2131558438;
	public static final int preference_fragment_padding_side = 2131558439;
	public static final int preference_icon_minWidth = 2131558432;
	public static final int preference_item_padding_inner = 2131558430;
	public static final int preference_item_padding_side = 2131558429;
	public static final int preference_screen_bottom_margin = 2131558436;
	public static final int preference_screen_header_padding_side = 2131558428;
	public static final int preference_screen_header_vertical_padding = 2131558427;
	public static final int preference_screen_side_margin = 2131558433;
	public static final int preference_screen_side_margin_negative = 2131558434;
	public static final int preference_screen_top_margin = 2131558435;
	public static final int preference_widget_width = 2131558437;
}
