/*
 * Holds a flat table of named int identifiers and no logic: callers only read these static fields.
 * Most fields are compile-time constants, which javac copies into each calling class, while the
 * block of blank finals further down gets its values from the static initializer at class load.
 * Across all fields the values run from 2131296256 to 2131296366 and no two fields share a value,
 * so each name maps to exactly one number.
 */
package com.selbelix.engine;

/**
 * Declared final, so nothing can subclass it. All members are static, so callers reference fields
 * through the class name.
 */
public final class StringResourceIds {
   
    /**
     * Initialized with literals, so this group is made of constant variables. A class that reads
     * one stores the number itself, and changing a value here only reaches callers once they are
     * recompiled.
     */
    public final static int abs__action_bar_home_description = 2131296282;
    public final static int abs__action_bar_up_description = 2131296283; 
    public final static int abs__action_menu_overflow_description = 2131296284;
    public final static int abs__action_mode_done = 2131296285;
    public final static int abs__activity_chooser_view_see_all = 2131296286;
    public final static int abs__activitychooserview_choose_application = 2131296287;
    public final static int abs__shareactionprovider_share_with = 2131296288;
    public final static int abs__shareactionprovider_share_with_application = 2131296289;
    public final static int abs__searchview_description_search = 2131296290;
    public final static int abs__searchview_description_query = 2131296291;
    public final static int abs__searchview_description_clear = 2131296292;
    public final static int abs__searchview_description_submit = 2131296293;
    public final static int abs__searchview_description_voice = 2131296294;
    
    /**
     * The numbering continues without gaps from the group above, so 2131296294 is followed by
     * 2131296295 here.
     */
    public final static int activity_resolver_use_always = 2131296295;
    public final static int activity_resolver_use_once = 2131296296;
    public final static int candidates_style = 2131296297;
    public final static int capital_off = 2131296298;
    public final static int capital_on = 2131296299;
    public final static int chooseActivity = 2131296300;
    
    public final static int date_picker_decrement_day_button = 2131296301;
    public final static int date_picker_decrement_month_button = 2131296302;
    public final static int date_picker_decrement_year_button = 2131296303;
    public final static int date_picker_dialog_title = 2131296304;
    public final static int date_picker_increment_day_button = 2131296305;
    public final static int date_picker_increment_month_button = 2131296306;
    public final static int date_picker_increment_year_button = 2131296307;
    public final static int date_time_done = 2131296308;
    public final static int date_time_set = 2131296309;
    /**
     * Declaration order does not follow numeric order: this value, 2131296366, is the largest in
     * the class, while its neighbours sit between 2131296308 and 2131296310.
     */
    public final static int delete = 2131296366;
    public final static int loading = 2131296310;
    public final static int noApplications = 2131296311;
    public final static int number_picker_decrement_button = 2131296312;
    public final static int number_picker_increment_button = 2131296313;
    public final static int number_picker_increment_scroll_action = 2131296314;
    public final static int number_picker_increment_scroll_mode = 2131296315;
    public final static int ringtone_default = 2131296316;
    public final static int ringtone_picker_title = 2131296317;
    public final static int ringtone_silent = 2131296318;
    public final static int time_picker_decrement_hour_button = 2131296319;
    public final static int time_picker_decrement_minute_button = 2131296320;
    public final static int time_picker_decrement_set_am_button = 2131296321;
    public final static int time_picker_dialog_title = 2131296322;
    public final static int time_picker_increment_hour_button = 2131296323;
    public final static int time_picker_increment_minute_button = 2131296324;
    public final static int time_picker_increment_set_pm_button = 2131296325;
    public final static int time_picker_separator = 2131296326;
    public final static int whichApplication = 2131296327;
    public final static int back_button_label = 2131296328;
    public final static int next_button_label = 2131296329;
    public final static int skip_button_label = 2131296330;
    /**
     * A blank final with no initializer here, so it is not a constant variable. It cannot serve as
     * a switch case label, and callers read it at run time after the static block below has set
     * it.
     */
    public final static int app_name;
    public final static int action_settings = 2131296332;
    
    /**
     * From here on, blank finals are mixed with literal-initialized constants. Converting a field
     * between the two forms changes whether callers inline its value, so it matters for anyone who
     * recompiles only this class.
     */
    public final static int back_again_exit;
    public final static int more;
    public final static int no_categories_found;
    public final static int no_items_found;
    public final static int no_payment_methods_found;
    public final static int no_shipping_methods_found;
    public final static int unable_to_access_online_store;
    public final static int newer_version_required;
    /**
     * Keeps a literal, so it stays a compile-time constant even though the fields around it are
     * blank finals.
     */
    public final static int the_username_is_invalid = 2131296341;
    public final static int store_design_updated;
    public final static int checkout;
    public final static int ok = 2131296344;
    public final static int update;
    public final static int wait;
    public final static int not_now;
    public final static int email_not_valid;
    public final static int x_each;
    public final static int x_selected;
    public final static int retry;
    public final static int loading_next_x;
    public final static int loading_dotdotdot;
    public final static int loading_more;
    /**
     * These four are listed out of numeric order: this one is 2131296357, and the next three are
     * 2131296354 to 2131296356.
     */
    public final static int pull_down_to_refresh = 2131296357;
    public final static int release_to_refresh = 2131296354;
    public final static int last_updated_x = 2131296355;
    public final static int last_updated_never = 2131296356;
    public final static int item_added_to_cart;
    public final static int action_nav_back;
    public final static int action_nav_forward;
    public final static int insert_text_here;
    public final static int field_validation_all_valid;
    public final static int field_validation_required_field;
    public final static int field_validation_requires_min_chars;
	
	// Google Play Services:
	public static final int common_google_play_services_unknown_issue = 2131296274;
    /**
     * Listed after the field declared on the line before, whose value, 2131296274, lies in the
     * middle of this run. The rest rise one by one from 2131296256 to 2131296280 and skip
     * 2131296274.
     */
    public static final int common_google_play_services_notification_ticker = 2131296256;
    public static final int common_google_play_services_notification_needs_installation_title = 2131296257;
    public static final int common_google_play_services_notification_needs_update_title = 2131296258;
    public static final int common_google_play_services_needs_enabling_title = 2131296259;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131296260;
    public static final int common_google_play_services_install_title = 2131296261;
    public static final int common_google_play_services_install_text_phone = 2131296262;
    public static final int common_google_play_services_install_text_tablet = 2131296263;
    public static final int common_google_play_services_install_button = 2131296264;
    public static final int common_google_play_services_enable_title = 2131296265;
    public static final int common_google_play_services_enable_text = 2131296266;
    public static final int common_google_play_services_enable_button = 2131296267;
    public static final int common_google_play_services_update_title = 2131296268;
    public static final int common_google_play_services_update_text = 2131296269;
    public static final int common_google_play_services_network_error_title = 2131296270;
    public static final int common_google_play_services_network_error_text = 2131296271;
    public static final int common_google_play_services_invalid_account_title = 2131296272;
    public static final int common_google_play_services_invalid_account_text = 2131296273;
    public static final int common_google_play_services_unsupported_title = 2131296275;
    public static final int common_google_play_services_unsupported_text = 2131296276;
    public static final int common_google_play_services_unsupported_date_text = 2131296277;
    public static final int common_google_play_services_update_button = 2131296278;
    public static final int common_signin_button_text = 2131296279;
    public static final int common_signin_button_text_long = 2131296280;
    
   // Wallet:
    public final static int wallet_buy_button_place_holder = 2131296281;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // Each blank final must be assigned exactly once in this block, or the class fails to
        // compile. The order of the assignments does not matter, since none of them reads another
        // field.
        app_name = 2131296331;
        back_again_exit = 2131296334;
        more = 2131296333;
        no_categories_found = 2131296335;
        no_items_found = 2131296336;
        no_payment_methods_found = 2131296337;
        no_shipping_methods_found = 2131296338;
        unable_to_access_online_store = 2131296339;
        newer_version_required = 2131296340;
        store_design_updated = 2131296342;
        checkout = 2131296343;
        update = 2131296346;
        wait = 2131296347;
        not_now = 2131296348;
        email_not_valid = 2131296350;
        // Assignment order here need not match the numbers: x_each gets 2131296349, one below
        // email_not_valid on the line above.
        x_each = 2131296349;
        x_selected = 2131296359;
        // retry is assigned late but takes 2131296345, which falls between checkout (2131296343)
        // and update (2131296346).
        retry = 2131296345;
        loading_next_x = 2131296351;
        loading_dotdotdot = 2131296352;
        loading_more = 2131296353;
        item_added_to_cart = 2131296358;
        action_nav_back = 2131296360;
        action_nav_forward = 2131296361;
        insert_text_here = 2131296362;
        field_validation_all_valid = 2131296363;
        field_validation_required_field = 2131296364;
        // This last assignment completes the initialization. After the block finishes, every blank
        // final holds a value from 2131296331 to 2131296365, and none of them overlaps a
        // literal-initialized field.
        field_validation_requires_min_chars = 2131296365;
    }
        
}
