/*
 * Declares 215 int constants naming view ids, each a compile-time constant that callers copy into
 * their own compiled code. Values span 2131361792, held by none, to 2131362006, held by
 * action_settings, a range that overlaps none of the layout, dimension or menu classes. Fields are
 * sorted by name but values are not: runs of neighbouring numbers gather names that sort far
 * apart, so value order has to be read from the numbers rather than from declaration order.
 */
package com.selbelix.engine;

/**
 * View id resource ids.
 */
public final class ViewIdResources
{
	/**
	 * abs__action_bar is 2131361887, while abs__action_bar_container, declared next, is
	 * 2131361886; in this class, adjacent declarations need not have adjacent or increasing
	 * values.
	 */
	public static final int abs__action_bar = 2131361887;
	public static final int abs__action_bar_container = 2131361886;
	public static final int abs__action_bar_subtitle = 2131361872;
	public static final int abs__action_bar_title = 2131361871;
	public static final int abs__action_context_bar = 2131361888;
	public static final int abs__action_menu_divider = 2131361822;
	public static final int abs__action_menu_presenter = 2131361823;
	public static final int abs__action_mode_bar = 2131361892;
	public static final int abs__action_mode_bar_stub = 2131361891;
	public static final int abs__action_mode_close_button = 2131361875;
	public static final int abs__activity_chooser_view_content = 2131361876;
	public static final int abs__checkbox = 2131361883;
	public static final int abs__content = 2131361889;
	public static final int abs__default_activity_button = 2131361879;
	public static final int abs__expand_activities_button = 2131361877;
	/**
	 * abs__home, abs__up, abs__action_menu_divider, abs__action_menu_presenter,
	 * abs__progress_circular and abs__progress_horizontal form a run of six consecutive values,
	 * 2131361820 to 2131361825. Every other abs__ id lies between 2131361871 and 2131361904.
	 */
	public static final int abs__home = 2131361820;
	public static final int abs__icon = 2131361881;
	public static final int abs__image = 2131361878;
	public static final int abs__imageButton = 2131361873;
	public static final int abs__list_item = 2131361880;
	public static final int abs__progress_circular = 2131361824;
	public static final int abs__progress_horizontal = 2131361825;
	public static final int abs__radio = 2131361885;
	/**
	 * The abs__search_ ids, from abs__search_bar at 2131361894 to abs__search_voice_btn at
	 * 2131361904, together with abs__submit_area at 2131361902, take every value in that span. As
	 * a result, abs__submit_area's number falls between abs__search_close_btn and
	 * abs__search_go_btn.
	 */
	public static final int abs__search_badge = 2131361895;
	public static final int abs__search_bar = 2131361894;
	public static final int abs__search_button = 2131361896;
	public static final int abs__search_close_btn = 2131361901;
	public static final int abs__search_edit_frame = 2131361897;
	public static final int abs__search_go_btn = 2131361903;
	public static final int abs__search_mag_icon = 2131361898;
	public static final int abs__search_plate = 2131361899;
	public static final int abs__search_src_text = 2131361900;
	public static final int abs__search_voice_btn = 2131361904;
	public static final int abs__shortcut = 2131361884;
	public static final int abs__split_action_bar = 2131361890;
	public static final int abs__submit_area = 2131361902;
	public static final int abs__textButton = 2131361874;
	public static final int abs__title = 2131361882;
	public static final int abs__up = 2131361821;
	/**
	 * action_settings, 2131362006, is the highest value here, one above delete at 2131362005 and
	 * two above linearLayoutBottom at 2131362004.
	 */
	public static final int action_settings = 2131362006;
	public static final int activityIndicator = 2131361929;
	/**
	 * alarm, all, notification, ringtone, music, ring, system and voice take the eight consecutive
	 * values 2131361863 to 2131361870, in that order.
	 */
	public static final int alarm = 2131361863;
	public static final int alertTitle = 2131361910;
	public static final int all = 2131361864;
	public static final int amPm = 2131362000;
	public static final int atThumb = 2131361826;
	public static final int auto = 2131361860;
	public static final int back_button = 2131361987;
	public static final int book_now = 2131361808;
	/**
	 * The fifteen names bottom, center, center_horizontal, center_vertical, clip, clip_horizontal,
	 * clip_vertical, end, fill, fill_horizontal, fill_vertical, left, right, start and top take
	 * the consecutive values 2131361828 to 2131361842 in exactly that order, even though they are
	 * declared far apart here.
	 */
	public static final int bottom = 2131361828;
	/**
	 * Every field is a constant variable, so it can serve as a case label in a switch over a view
	 * id; two fields sharing a number in one switch would not compile.
	 */
	public static final int button = 2131361967;
	/**
	 * button1 is 2131361921, but button2 and button3 are 2131361919 and 2131361920, so the numeric
	 * suffix in a name says nothing about the order of its value.
	 */
	public static final int button1 = 2131361921;
	public static final int button2 = 2131361919;
	public static final int button3 = 2131361920;
	public static final int buttonAddToCart = 2131361962;
	public static final int buttonCheckout = 2131361976;
	public static final int buttonDown = 2131361973;
	public static final int buttonLogin = 2131361928;
	public static final int buttonPanel = 2131361917;
	public static final int buttonPanelTopDivivder = 2131361918;
	public static final int buttonUp = 2131361972;
	public static final int button_always = 2131361993;
	public static final int button_bar = 2131361986;
	public static final int button_once = 2131361994;
	public static final int buyButton = 2131361802;
	public static final int buy_now = 2131361807;
	public static final int buy_with_google = 2131361806;
	public static final int calendar_view = 2131361952;
	public static final int cancelButton = 2131361968;
	public static final int carousel = 2131361945;
	public static final int center = 2131361829;
	public static final int center_horizontal = 2131361830;
	public static final int center_vertical = 2131361831;
	public static final int checkbox = 2131361964;
	public static final int classic = 2131361809;
	public static final int clip = 2131361832;
	public static final int clip_horizontal = 2131361833;
	public static final int clip_vertical = 2131361834;
	public static final int contentPanel = 2131361912;
	public static final int custom = 2131361916;
	public static final int customPanel = 2131361915;
	public static final int dark = 2131361843;
	public static final int datePicker = 2131361947;
	public static final int day = 2131361950;
	public static final int day_names = 2131361942;
	public static final int decrement = 2131361855;
	public static final int delete = 2131362005;
	public static final int dialog = 2131361848;
	public static final int disableHome = 2131361819;
	public static final int divider = 2131361963;
	public static final int dropdown = 2131361849;
	public static final int edit = 2131361850;
	public static final int editText = 2131361991;
	public static final int edit_query = 2131361893;
	public static final int edittext_container = 2131361980;
	public static final int empty = 2131361856;
	public static final int end = 2131361835;
	public static final int expanded_menu = 2131361953;
	public static final int fill = 2131361836;
	public static final int fill_horizontal = 2131361837;
	public static final int fill_vertical = 2131361838;
	public static final int floating = 2131361827;
	/**
	 * fontLoaderFont, fontLoaderFontStyle and fontLoaderFontFamily run 2131361857, 2131361858 and
	 * 2131361859, so value order differs from the name order used for declarations, where Family
	 * comes before Style.
	 */
	public static final int fontLoaderFont = 2131361857;
	public static final int fontLoaderFontFamily = 2131361859;
	public static final int fontLoaderFontStyle = 2131361858;
	public static final int fragmentContainer = 2131361970;
	public static final int grayscale = 2131361810;
	public static final int headers = 2131361982;
	public static final int holo_dark = 2131361797;
	public static final int holo_light = 2131361798;
	public static final int homeAsUp = 2131361816;
	/**
	 * hour, minute and amPm are 2131361998, 2131361999 and 2131362000, the run just before
	 * linearLayoutTop.
	 */
	public static final int hour = 2131361998;
	public static final int hybrid = 2131361796;
	public static final int icon = 2131361909;
	public static final int imageviewBackground = 2131361944;
	public static final int imageviewIcon = 2131361959;
	public static final int imageviewLogo = 2131361931;
	public static final int imageviewThumbnail = 2131361935;
	public static final int increment = 2131361854;
	public static final int internalEmpty = 2131361957;
	public static final int invalid = 2131361844;
	public static final int left = 2131361839;
	public static final int leftSpacer = 2131361851;
	public static final int left_icon = 2131361954;
	public static final int light = 2131361845;
	public static final int linearLayout = 2131361925;
	/**
	 * linearLayoutTop, scrollviewMiddle, linearLayoutMiddle and linearLayoutBottom take 2131362001
	 * through 2131362004 in that order, while linearLayout alone is 2131361925.
	 */
	public static final int linearLayoutBottom = 2131362004;
	public static final int linearLayoutMiddle = 2131362003;
	public static final int linearLayoutTop = 2131362001;
	public static final int list = 2131361943;
	public static final int listContainer = 2131361956;
	public static final int listMode = 2131361812;
	public static final int listView = 2131361934;
	public static final int list_footer = 2131361983;
	/**
	 * match_parent and wrap_content are declared far apart but hold the neighbouring values
	 * 2131361804 and 2131361805.
	 */
	public static final int match_parent = 2131361804;
	public static final int message = 2131361914;
	public static final int minute = 2131361999;
	public static final int mixed = 2131361846;
	public static final int monochrome = 2131361811;
	public static final int month = 2131361949;
	public static final int month_name = 2131361941;
	public static final int music = 2131361867;
	public static final int next_button = 2131361989;
	public static final int no = 2131361861;
	/**
	 * none holds 2131361792, the lowest value in this class, and normal, satellite, terrain and
	 * hybrid follow at 2131361793 to 2131361796.
	 */
	public static final int none = 2131361792;
	public static final int normal = 2131361793;
	public static final int notification = 2131361865;
	public static final int numberpicker_input = 2131361971;
	public static final int parentPanel = 2131361905;
	public static final int pickers = 2131361948;
	public static final int preference = 2131361847;
	public static final int prefs = 2131361985;
	public static final int prefs_frame = 2131361984;
	/**
	 * production, sandbox and strict_sandbox hold 2131361799 through 2131361801.
	 */
	public static final int production = 2131361799;
	public static final int progress = 2131361922;
	public static final int progressBar = 2131361930;
	public static final int progressContainer = 2131361955;
	public static final int progress_number = 2131361924;
	public static final int progress_percent = 2131361923;
	public static final int radio = 2131361966;
	public static final int radioButton = 2131361977;
	public static final int resolver_grid = 2131361992;
	public static final int right = 2131361840;
	public static final int rightSpacer = 2131361852;
	public static final int ring = 2131361868;
	public static final int ringtone = 2131361866;
	public static final int rootViewgroup = 2131361958;
	public static final int sandbox = 2131361800;
	public static final int satellite = 2131361794;
	public static final int scrollView = 2131361913;
	public static final int scrollviewMiddle = 2131362002;
	public static final int seekbar = 2131361981;
	public static final int select_dialog_listview = 2131361995;
	public static final int selectionDetails = 2131361803;
	public static final int shortcut = 2131361965;
	public static final int showCustom = 2131361818;
	public static final int showHome = 2131361815;
	public static final int showTitle = 2131361817;
	public static final int skip_button = 2131361988;
	public static final int start = 2131361841;
	public static final int strict_sandbox = 2131361801;
	public static final int summary = 2131361978;
	public static final int switchWidget = 2131361990;
	public static final int system = 2131361869;
	public static final int tabMode = 2131361813;
	public static final int tabSwipePager = 2131361996;
	public static final int terrain = 2131361795;
	public static final int textfieldPassword = 2131361927;
	/**
	 * textfieldUsername, textfieldPassword, buttonLogin, activityIndicator and progressBar hold
	 * 2131361926 through 2131361930, consecutive though scattered across the list sorted by name.
	 */
	public static final int textfieldUsername = 2131361926;
	public static final int textviewCombination = 2131361974;
	public static final int textviewContent = 2131361939;
	public static final int textviewEngine = 2131361932;
	public static final int textviewLabel = 2131361946;
	public static final int textviewPrice = 2131361937;
	public static final int textviewQuantity = 2131361975;
	public static final int textviewReferencePrice = 2131361961;
	public static final int textviewSubtitle = 2131361938;
	public static final int textviewTitle = 2131361936;
	public static final int textviewVersion = 2131361933;
	public static final int timePicker = 2131361997;
	public static final int title = 2131361940;
	public static final int titleDivider = 2131361911;
	public static final int titleDividerTop = 2131361907;
	public static final int title_template = 2131361908;
	public static final int top = 2131361842;
	public static final int topPanel = 2131361906;
	public static final int typeface = 2131361853;
	public static final int useLogo = 2131361814;
	public static final int videoView = 2131361969;
	public static final int viewPager = 2131361960;
	public static final int voice = 2131361870;
	public static final int widget_frame = 2131361979;
	public static final int wrap_content = 2131361805;
	public static final int year = 2131361951;
	/**
	 * yes is 2131361862, directly after auto at 2131361860 and no at 2131361861; it is the last
	 * field by name, not by value.
	 */
	public static final int yes = 2131361862;
}
