/*
 * Gathers int resource IDs into nested groups by resource kind, so code can pass them to Android
 * resource lookups by name. Each group uses its own upper 16 bits (for example 0x7f06 for strings,
 * 0x7f02 for drawables), and within a group the low bits form a gap-free run starting at zero, so
 * no two constants in the whole class share a value. Because every field is a static final int set
 * to a literal, callers compile the number in, and a changed value only takes effect in code
 * rebuilt against it. A value that differs from the one the resource build assigns makes a lookup
 * fetch another resource or fail.
 */
package com.elnotia.favoriteplace;

/**
 * This class contains the resource identifiers defined in the app. We can use
 * these IDs to refer strings, layouts and drawables resource.
 */
public final class ResourceIds {

	/**
	 * Holds string resource ids.
	 */
	public static final class Strings {
		/**
		 * The 21 strings run from 0x7f060000 to 0x7f060014 in declaration order, so the next free
		 * value in this group is 0x7f060015.
		 */
		public static final int app_name = 0x7f060000;
		public static final int back = 0x7f060001;
		public static final int toast_pic_no_gps = 0x7f060002;
		public static final int searching = 0x7f060003;
		public static final int copy_right = 0x7f060004;
		public static final int network_execute_error = 0x7f060005;
		public static final int network_null = 0x7f060006;
		public static final int server_error = 0x7f060007;
		public static final int http_create_error = 0x7f060008;
		public static final int loading = 0x7f060009;
		public static final int errcode_success = 0x7f06000a;
		public static final int errcode_cancel = 0x7f06000b;
		public static final int errcode_deny = 0x7f06000c;
		public static final int errcode_unknown = 0x7f06000d;
		public static final int photo_process_fail = 0x7f06000e;
		/**
		 * The six url_ entries sit together at 0x7f06000f through 0x7f060014, the last slots of
		 * the group.
		 */
		public static final int url_login = 0x7f06000f;
		public static final int url_upload_common_log = 0x7f060010;
		public static final int url_get_address_from_baidu_server = 0x7f060011;
		public static final int url_version_check = 0x7f060012;
		public static final int url_interpret_google_result = 0x7f060013;
		public static final int url_get_address_from_proxy_server = 0x7f060014;
	}

	/**
	 * Holds the styles which is defined in style.xml.
	 */
	public static final class Styles {
		/**
		 * The six styles run from 0x7f080000 to 0x7f080005 in declaration order.
		 */
		public static final int AppBaseTheme = 0x7f080000;
		public static final int common_text_shadow_black_offset_0_2_75_down = 0x7f080001;
		public static final int AppTheme = 0x7f080002;
		public static final int common_title_style = 0x7f080003;
		public static final int common_title_left_btn_shadow = 0x7f080004;
		public static final int common_title_text_shadow = 0x7f080005;
	}

	/**
	 * Holds layout id which is used to refer the real layout defined in layout
	 * folder.
	 */
	public static final class Layouts {
		/**
		 * The eight layouts fill 0x7f030000 to 0x7f030007 but not in declaration order:
		 * common_image_title holds 0 and start holds 7, so the list position does not give the
		 * numeric order.
		 */
		public static final int photo_list = 0x7f030003;
		public static final int photo_map = 0x7f030004;
		public static final int start = 0x7f030007;
		public static final int item_photo = 0x7f030002;
		public static final int pop_address = 0x7f030005;
		public static final int common_image_title = 0x7f030000;
		public static final int setting = 0x7f030006;
		public static final int download_version = 0x7f030001;
	}

	/**
	 * Holds ids defined in all layout file
	 */
	public static final class Ids {
		/**
		 * The 37 view IDs fill 0x7f090000 to 0x7f090024 with no gaps or repeats, though a few sit
		 * out of order.
		 */
		public static final int title = 0x7f090000;
		public static final int title_back = 0x7f090001;
		public static final int title_button = 0x7f090002;
		public static final int title_text = 0x7f090003;
		public static final int icon = 0x7f090004;
		/**
		 * progressBar1 holds 0x7f090006 yet is declared before text at 0x7f090005, so the two
		 * values are swapped relative to their lines.
		 */
		public static final int progressBar1 = 0x7f090006;
		public static final int text = 0x7f090005;
		public static final int photo = 0x7f090007;
		public static final int panel_here = 0x7f090008;
		public static final int here = 0x7f090009;
		public static final int photo_time = 0x7f09000a;
		public static final int photo_searching = 0x7f09000b;
		public static final int photo_title = 0x7f09000c;
		public static final int photo_address = 0x7f09000d;
		public static final int pabel_guide = 0x7f09000e;
		public static final int guide_open_nav = 0x7f09000f;
		public static final int guide_long_press = 0x7f090010;
		public static final int guide_show_address = 0x7f090011;
		public static final int tab_bar = 0x7f090012;
		/**
		 * guide_select_pic holds 0x7f090014 while btn_photo, declared after it, holds 0x7f090013.
		 */
		public static final int guide_select_pic = 0x7f090014;
		public static final int listview = 0x7f090015;
		public static final int panel_add_title = 0x7f090016;
		public static final int btn_photo = 0x7f090013;
		public static final int add_title = 0x7f090019;
		public static final int quit = 0x7f090017;
		public static final int confirm = 0x7f090018;
		/**
		 * btn_nav holds 0x7f090021, the slot between route (0x20) and panel_login (0x22), though
		 * it is declared among the 0x17 to 0x1a entries.
		 */
		public static final int btn_nav = 0x7f090021;
		public static final int bottom_bar = 0x7f09001a;
		public static final int map = 0x7f09001b;
		public static final int image = 0x7f09001c;
		public static final int toast = 0x7f09001d;
		public static final int panel_edit_address = 0x7f09001e;
		public static final int locality = 0x7f09001f;
		public static final int route = 0x7f090020;
		public static final int panel_login = 0x7f090022;
		public static final int version_update = 0x7f090023;
		public static final int new_version = 0x7f090024;
	}

	/**
	 * Holds the predefined dimensions used in values/dimens.xml
	 */
	public static final class Dimens {
		/**
		 * The seven dimension IDs run from 0x7f050000 to 0x7f050006 in declaration order.
		 */
		public static final int common_title_btn_height = 0x7f050000;
		public static final int common_title_left_btn_width = 0x7f050001;
		public static final int title_bar_height = 0x7f050002;
		public static final int common_unit_margin = 0x7f050003;
		public static final int title_middle_margin = 0x7f050004;
		public static final int font_top_grade = 0x7f050005;
		public static final int font_setting_left = 0x7f050006;
	}

	/**
	 * Holds color id which is used to refer the real color value defined in
	 * values/colors.xml
	 */
	public static final class Colors {
		/**
		 * These five run from 0x7f040000 to 0x7f040004; they are resource IDs, not ARGB values, so
		 * they must go through a resource lookup before use as a color.
		 */
		public static final int white = 0x7f040000;
		public static final int gray = 0x7f040001;
		public static final int photo_text_color = 0x7f040002;
		public static final int black = 0x7f040003;
		public static final int top_grade_color = 0x7f040004;
	}

	/**
	 * Holds drawable id which is used to refer the real drawable defined in
	 * drawable folder
	 */
	public static final class Drawables {
		/**
		 * The 45 drawable IDs fill 0x7f020000 to 0x7f02002c with no gaps or repeats, in no numeric
		 * order; arrow holds 0 and wifi holds 0x2c, so finding the next free value means scanning
		 * the whole list.
		 */
		public static final int common_title_bar_bg = 0x7f020007;
		public static final int photo_pressed = 0x7f02001a;
		public static final int photo_normal = 0x7f020019;
		public static final int common_back_btn_bg = 0x7f020004;
		public static final int quit = 0x7f02001d;
		public static final int common_back_btn_normal = 0x7f020005;
		public static final int common_back_btn_pressed = 0x7f020006;
		public static final int tabbar_bg = 0x7f02002b;
		public static final int pattern = 0x7f020018;
		public static final int start = 0x7f020029;
		public static final int bear = 0x7f020001;
		public static final int here = 0x7f020014;
		public static final int guide_long_press = 0x7f020010;
		public static final int common_title_btn_normal = 0x7f020008;
		public static final int guide_show_address = 0x7f020013;
		public static final int guide_open_nav = 0x7f020011;
		public static final int ic_launcher = 0x7f020015;
		public static final int pins = 0x7f02001b;
		public static final int common_title_btn_pressed = 0x7f020009;
		public static final int guide_select_pic = 0x7f020012;
		public static final int default_photo = 0x7f02000c;
		public static final int edit_normal = 0x7f02000e;
		public static final int setting_normal = 0x7f020024;
		public static final int confirm = 0x7f02000b;
		public static final int edit_pressed = 0x7f02000f;
		public static final int arrow = 0x7f020000;
		public static final int edit_bg = 0x7f02000d;
		public static final int input = 0x7f020017;
		public static final int wifi = 0x7f02002c;
		public static final int btn_photo_bg = 0x7f020002;
		public static final int setting_pressed = 0x7f020025;
		public static final int common_title_right_btn_bg = 0x7f02000a;
		public static final int setting_bottom_bg = 0x7f02001f;
		public static final int setting_middle = 0x7f020021;
		public static final int setting_bottom = 0x7f02001e;
		public static final int setting_bottom_pressed = 0x7f020020;
		public static final int setting_middle_pressed = 0x7f020023;
		public static final int setting_middle_bg = 0x7f020022;
		public static final int popup_bg = 0x7f02001c;
		public static final int btn_setting_bg = 0x7f020003;
		public static final int setting_top = 0x7f020026;
		public static final int setting_top_bg = 0x7f020027;
		public static final int setting_top_pressed = 0x7f020028;
		public static final int img_arrow = 0x7f020016;
		public static final int tab_unread_bg = 0x7f02002a;
	}

	/**
	 * Holds array resource ids.
	 */
	public static final class Arrays {
		/**
		 * The two array IDs are 0x7f070000 and 0x7f070001; url_http shares its name with the array
		 * AppConfig indexes at position 1.
		 */
		public static final int array_image = 0x7f070000;
		public static final int url_http = 0x7f070001;
	}

	/**
	 * Holds attribute ids; the app defines none.
	 */
	public static final class Attrs {
	}
}
