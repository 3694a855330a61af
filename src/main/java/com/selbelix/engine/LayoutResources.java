/*
 * Lists 109 int constants naming layout resources, one field per layout, for other code to pass as
 * plain numbers. As in the menu class, but not the dimension or view id classes, declaration order
 * and value order agree: fields run by name and each value is exactly one more than the field
 * before it, from 2130903040 to 2130903148. A field's value is therefore 2130903040 plus its
 * position counted from zero, so appixialogincontroller, the twenty-fifth field, holds 2130903040
 * + 24 = 2130903064. The whole range lies below every value in the dimension, menu and view id
 * classes, so no layout id equals any of those.
 */
package com.selbelix.engine;

/**
 * Layout resource ids.
 */
public final class LayoutResources
{
	/**
	 * This is the first and lowest value, 2130903040. Callers inline these constants, so
	 * renumbering fields here leaves already compiled callers holding the old numbers until they
	 * are rebuilt.
	 */
	public static final int abs__action_bar_home = 2130903040;
	public static final int abs__action_bar_tab = 2130903041;
	public static final int abs__action_bar_tab_bar_view = 2130903042;
	public static final int abs__action_bar_title_item = 2130903043;
	public static final int abs__action_menu_item_layout = 2130903044;
	public static final int abs__action_menu_layout = 2130903045;
	public static final int abs__action_mode_bar = 2130903046;
	public static final int abs__action_mode_close_item = 2130903047;
	public static final int abs__activity_chooser_view = 2130903048;
	public static final int abs__activity_chooser_view_list_item = 2130903049;
	public static final int abs__list_menu_item_checkbox = 2130903050;
	public static final int abs__list_menu_item_icon = 2130903051;
	public static final int abs__list_menu_item_layout = 2130903052;
	public static final int abs__list_menu_item_radio = 2130903053;
	public static final int abs__popup_menu_item_layout = 2130903054;
	public static final int abs__screen_action_bar = 2130903055;
	public static final int abs__screen_action_bar_overlay = 2130903056;
	public static final int abs__screen_simple = 2130903057;
	public static final int abs__screen_simple_overlay_action_mode = 2130903058;
	public static final int abs__search_dropdown_item_icons_2line = 2130903059;
	public static final int abs__search_view = 2130903060;
	public static final int abs__simple_dropdown_hint = 2130903061;
	/**
	 * alert_dialog_holo is the first name without the abs__ prefix and holds 2130903062, directly
	 * after abs__simple_dropdown_hint at 2130903061; the 22 abs__ layouts take 2130903040 through
	 * 2130903061.
	 */
	public static final int alert_dialog_holo = 2130903062;
	public static final int alert_dialog_progress_holo = 2130903063;
	public static final int appixialogincontroller = 2130903064;
	public static final int appixiavisualizermenucontroller = 2130903065;
	public static final int basiccategorylistactivity_list_item = 2130903066;
	public static final int basicitemcellview = 2130903067;
	public static final int basicitemfeaturesview = 2130903068;
	public static final int basicitemlistactivity_list_item = 2130903069;
	public static final int breadcrumbs_in_fragment = 2130903070;
	public static final int calendar_view = 2130903071;
	public static final int cmscarouselactivity = 2130903072;
	public static final int cmscarouselactivity_list_item = 2130903073;
	public static final int date_picker_dialog = 2130903074;
	public static final int date_picker_holo = 2130903075;
	public static final int expandable_list_content = 2130903076;
	public static final int expanded_menu_layout = 2130903077;
	public static final int fragment_bread_crumb_item = 2130903078;
	public static final int fragment_bread_crumbs = 2130903079;
	public static final int grid_content = 2130903080;
	public static final int grid_view = 2130903081;
	public static final int icon_list_item = 2130903082;
	public static final int imagegalleryactivity = 2130903083;
	public static final int imagegridcategorylistactivity_list_item = 2130903084;
	public static final int imagegriditemlistactivity_list_item = 2130903085;
	public static final int itembuysummaryview = 2130903086;
	public static final int list_content = 2130903087;
	public static final int list_footer = 2130903088;
	public static final int list_header = 2130903089;
	/**
	 * list_menu_item_checkbox, 2130903090, is a different id from abs__list_menu_item_checkbox at
	 * 2130903050. The four list_menu_item_ names each appear twice, with and without the abs__
	 * prefix, and each unprefixed value is 40 above its prefixed twin.
	 */
	public static final int list_menu_item_checkbox = 2130903090;
	public static final int list_menu_item_icon = 2130903091;
	public static final int list_menu_item_layout = 2130903092;
	public static final int list_menu_item_radio = 2130903093;
	public static final int list_view = 2130903094;
	public static final int modaldialogcontroller = 2130903095;
	public static final int moretabscontroller = 2130903096;
	public static final int movieplayercontroller = 2130903097;
	public static final int navigationcontroller = 2130903098;
	public static final int number_picker_with_selector_wheel = 2130903099;
	public static final int orderitemview_list_item = 2130903100;
	public static final int ordertotalview = 2130903101;
	public static final int paymentmethodlistview_list_item = 2130903102;
	/**
	 * popup_menu_item_layout, 2130903103, and simple_dropdown_hint further down also have abs__
	 * twins, at 2130903054 and 2130903061. Their gaps are 49 and 69 rather than 40, since the gap
	 * depends only on how many names sort between the two.
	 */
	public static final int popup_menu_item_layout = 2130903103;
	public static final int preference_category_holo = 2130903104;
	public static final int preference_child_holo = 2130903105;
	public static final int preference_dialog_edittext = 2130903106;
	public static final int preference_dialog_numberpicker = 2130903107;
	public static final int preference_dialog_seekbar = 2130903108;
	public static final int preference_dialog_seekbar_widget = 2130903109;
	public static final int preference_header_item = 2130903110;
	public static final int preference_holo = 2130903111;
	public static final int preference_information_holo = 2130903112;
	public static final int preference_list_content = 2130903113;
	public static final int preference_list_content_single = 2130903114;
	public static final int preference_list_fragment = 2130903115;
	public static final int preference_widget_checkbox = 2130903116;
	public static final int preference_widget_seekbar = 2130903117;
	public static final int preference_widget_switch = 2130903118;
	public static final int progress_dialog_holo = 2130903119;
	public static final int redeemcouponcontroller = 2130903120;
	public static final int resolve_list_item = 2130903121;
	public static final int resolver_grid = 2130903122;
	public static final int select_dialog_holo = 2130903123;
	public static final int select_dialog_item_holo = 2130903124;
	public static final int select_dialog_multichoice_holo = 2130903125;
	public static final int select_dialog_singlechoice_holo = 2130903126;
	public static final int sherlock_spinner_dropdown_item = 2130903127;
	public static final int sherlock_spinner_item = 2130903128;
	public static final int shippingmethodlistview_list_item = 2130903129;
	public static final int simple_dropdown_hint = 2130903130;
	public static final int simple_dropdown_item_1line = 2130903131;
	public static final int simple_list_item_1 = 2130903132;
	public static final int simple_list_item_2 = 2130903133;
	public static final int simple_list_item_2_single_choice = 2130903134;
	public static final int simple_list_item_activated_1 = 2130903135;
	public static final int simple_list_item_activated_2 = 2130903136;
	public static final int simple_list_item_checked = 2130903137;
	public static final int simple_list_item_multiple_choice = 2130903138;
	public static final int simple_list_item_single_choice = 2130903139;
	public static final int simple_spinner_dropdown_item = 2130903140;
	public static final int simple_spinner_item = 2130903141;
	/**
	 * Values near the end follow the same plus-one rule. splashscreencontroller is 2130903142, and
	 * tab_swipe is 2130903143; tab_swipe sorts before tabbarcontroller because the underscore
	 * comes before lowercase letters.
	 */
	public static final int splashscreencontroller = 2130903142;
	public static final int tab_swipe = 2130903143;
	public static final int tabbarcontroller = 2130903144;
	public static final int time_picker_dialog = 2130903145;
	public static final int time_picker_holo = 2130903146;
	public static final int unimplementeddemoactivity = 2130903147;
	/**
	 * This is the last and highest layout id, 2130903148, which is 108 above abs__action_bar_home
	 * and so matches 109 fields in all.
	 */
	public static final int verticalcontaineractivity = 2130903148;
}
