/*
 * Holds 89 named int constants, one per field, whose values are set once in a static initializer
 * rather than at their declarations. Because the assignments live in that block, the fields are
 * not compile-time constants: other code reads them at run time through this class, which runs the
 * block on first access, so changing a value here takes effect without recompiling callers. Values
 * rise strictly in declaration order, which makes every value distinct.
 */
package si.peldero.facility;

/**
 * Declared final and holding only static members, the class serves as a namespace for the
 * constants; nothing in it creates or changes instances.
 */
public final class R$id {
	/**
	 * Each field is final and declared without a value, so it must be assigned exactly once in the
	 * static block below; adding a field here without a matching assignment there fails to
	 * compile.
	 */
	public static final int activity_content;
	public static final int add_empty_consumption;
	public static final int add_full_consumption;
	public static final int add_primary_item_sub_fab;
	public static final int add_secondary_item_sub_fab;
	public static final int app_version;
	public static final int back_arrow;
	public static final int bottom_navigation;
	public static final int bottom_sheet;
	public static final int bottom_sheet_multi_choice;
	public static final int btn_confirm;
	public static final int btn_done;
	public static final int btn_reset;
	public static final int button;
	public static final int button_delete;
	public static final int button_refresh;
	public static final int choose_user_title;
	public static final int close_multi_choice;
	public static final int credits_count_fragment;
	public static final int current_realm;
	public static final int download;
	public static final int empty_consumption_text;
	public static final int empty_list_error;
	/**
	 * Neighbouring values are not evenly spaced: fab is 2131362437 and fragment_container is
	 * 2131362479, a gap of 42, so no value can be worked out from a field's position or from
	 * another field.
	 */
	public static final int fab;
	public static final int fragment_container;
	public static final int full_consumption_text;
	public static final int guest_attr_holder;
	public static final int guest_birthday_text;
	public static final int guest_name;
	public static final int guest_vip_common_text;
	public static final int guest_vip_integration_text;
	public static final int loading_indicator;
	public static final int loading_layout;
	public static final int login_input_password_confirm;
	public static final int login_input_password_error;
	public static final int login_input_password_forgot;
	public static final int login_input_password_input;
	public static final int login_input_password_user;
	public static final int login_input_realm_confirm;
	public static final int login_input_realm_error;
	public static final int login_input_realm_input;
	public static final int login_input_realm_input_qr_scanner;
	public static final int login_input_username_confirm;
	public static final int login_input_username_input;
	public static final int login_navigation_card;
	public static final int login_navigation_logo;
	public static final int login_request_reset_password_confirm;
	public static final int login_request_reset_password_description;
	public static final int login_request_reset_password_message;
	public static final int login_request_reset_password_user;
	public static final int login_reset_password_confirm;
	public static final int login_reset_password_error;
	public static final int login_reset_password_input;
	/**
	 * login_reset_password_input2 is a separate constant, 2131362871, from
	 * login_reset_password_input, 2131362870; callers must name the exact field they mean.
	 */
	public static final int login_reset_password_input2;
	public static final int login_reset_password_response_description;
	public static final int login_reset_password_response_go_back;
	public static final int login_reset_password_response_icon;
	public static final int login_reset_password_response_message;
	public static final int maids_count;
	public static final int migration_confirm;
	public static final int network_state;
	public static final int network_state_title;
	public static final int notification_confirm;
	public static final int primary_item_text;
	public static final int realm_switch;
	/**
	 * recyclerView and recycler_view differ only in spelling but hold different values, 2131363150
	 * and 2131363161, so using one in place of the other refers to a different entry.
	 */
	public static final int recyclerView;
	public static final int recycler_view;
	public static final int recycler_view_space_details;
	public static final int remove_account_text;
	public static final int rooms_with_checkout_count_fragment;
	public static final int rooms_with_for_check_count_fragment;
	public static final int rooms_with_guest_count_fragment;
	/**
	 * Field order follows character codes, which is why searchView comes before search_layout: an
	 * uppercase V sorts before an underscore.
	 */
	public static final int searchView;
	public static final int search_layout;
	public static final int search_realm;
	public static final int second_button;
	public static final int secondary_item_text;
	public static final int selected_rooms_layout;
	public static final int subtitle;
	public static final int tab_layout;
	public static final int third_button;
	public static final int toolbar;
	public static final int toolbar_app_version;
	public static final int toolbar_urgent_assignment_holder;
	public static final int total_count_fragment;
	public static final int view_pager;
	public static final int view_pager_container;
	public static final int visibility_toggle;
	public static final int visibility_toggle_confirm;

	static {
		 // All 89 values are positive and below Integer.MAX_VALUE, the largest being 2131363590,
		 // so each fits an int with no sign change and ordinary integer comparison orders them as
		 // listed.
		 activity_content = 2131361896;
		 add_empty_consumption = 2131361901;
		 add_full_consumption = 2131361902;
		 add_primary_item_sub_fab = 2131361909;
		 add_secondary_item_sub_fab = 2131361910;
		 app_version = 2131361926;
		 back_arrow = 2131362026;
		 bottom_navigation = 2131362043;
		 bottom_sheet = 2131362053;
		 bottom_sheet_multi_choice = 2131362054;
		 btn_confirm = 2131362064;
		 btn_done = 2131362065;
		 btn_reset = 2131362073;
		 button = 2131362075;
		 button_delete = 2131362078;
		 button_refresh = 2131362081;
		 choose_user_title = 2131362124;
		 close_multi_choice = 2131362135;
		 credits_count_fragment = 2131362250;
		 current_realm = 2131362252;
		 download = 2131362338;
		 empty_consumption_text = 2131362363;
		 empty_list_error = 2131362365;
		 fab = 2131362437;
		 fragment_container = 2131362479;
		 full_consumption_text = 2131362483;
		 guest_attr_holder = 2131362505;
		 guest_birthday_text = 2131362507;
		 guest_name = 2131362523;
		 guest_vip_common_text = 2131362525;
		 guest_vip_integration_text = 2131362526;
		 // The values jump here from 2131362526 to 2131362825, a gap of 299, and the strictly
		 // rising order still holds across the jump.
		 loading_indicator = 2131362825;
		 loading_layout = 2131362826;
		 login_input_password_confirm = 2131362838;
		 login_input_password_error = 2131362839;
		 login_input_password_forgot = 2131362840;
		 login_input_password_input = 2131362841;
		 login_input_password_user = 2131362843;
		 login_input_realm_confirm = 2131362845;
		 login_input_realm_error = 2131362847;
		 login_input_realm_input = 2131362848;
		 login_input_realm_input_qr_scanner = 2131362849;
		 login_input_username_confirm = 2131362852;
		 login_input_username_input = 2131362854;
		 login_navigation_card = 2131362857;
		 login_navigation_logo = 2131362860;
		 login_request_reset_password_confirm = 2131362863;
		 login_request_reset_password_description = 2131362864;
		 login_request_reset_password_message = 2131362865;
		 login_request_reset_password_user = 2131362866;
		 login_reset_password_confirm = 2131362868;
		 login_reset_password_error = 2131362869;
		 login_reset_password_input = 2131362870;
		 login_reset_password_input2 = 2131362871;
		 login_reset_password_response_description = 2131362874;
		 login_reset_password_response_go_back = 2131362875;
		 login_reset_password_response_icon = 2131362876;
		 login_reset_password_response_message = 2131362877;
		 maids_count = 2131362881;
		 migration_confirm = 2131362983;
		 network_state = 2131363032;
		 network_state_title = 2131363033;
		 notification_confirm = 2131363057;
		 primary_item_text = 2131363118;
		 realm_switch = 2131363145;
		 recyclerView = 2131363150;
		 recycler_view = 2131363161;
		 recycler_view_space_details = 2131363163;
		 remove_account_text = 2131363175;
		 rooms_with_checkout_count_fragment = 2131363203;
		 rooms_with_for_check_count_fragment = 2131363205;
		 rooms_with_guest_count_fragment = 2131363207;
		 searchView = 2131363229;
		 search_layout = 2131363240;
		 search_realm = 2131363243;
		 second_button = 2131363249;
		 secondary_item_text = 2131363254;
		 selected_rooms_layout = 2131363286;
		 subtitle = 2131363403;
		 tab_layout = 2131363427;
		 third_button = 2131363498;
		 toolbar = 2131363508;
		 toolbar_app_version = 2131363509;
		 toolbar_urgent_assignment_holder = 2131363518;
		 total_count_fragment = 2131363529;
		 view_pager = 2131363582;
		 view_pager_container = 2131363583;
		 visibility_toggle = 2131363589;
		 // This last assignment holds the largest value, so every assignment above it keeps the
		 // strictly rising sequence the class follows.
		 visibility_toggle_confirm = 2131363590;
	}
}
