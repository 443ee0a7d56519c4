/*
 * Holds the app's Android resource identifiers as int constants, with one nested class per
 * resource kind: colors, drawables, view ids, layouts, launcher icons, arrays, strings, styles and
 * XML files. Nothing is computed or kept at run time, and no group reads another. Each value is a
 * literal public static final int, so as a compile-time constant it is copied into every class
 * that reads it, and a changed number reaches only callers that are rebuilt. The numbers are not
 * derived from the names. They must match the resource table packaged with the app, or a lookup
 * finds a different resource or throws.
 */
package ixlalor.gcfw;

/**
 * Resource identifiers of the application, grouped by resource type.
 */
public final class AppResources {

    // ==================== Color Resources ====================

    public static final class ColorRes {
        /**
         * Each group's values lie in a numeric band of their own, and the bands rise from group to
         * group: colors run from 2131034139 to 2131034891, drawables from 2131165303 to
         * 2131165438, then ids, layouts, mipmaps, arrays, strings, styles and XML. Within every
         * group the values also rise in the alphabetical order of the names, for example
         * action_bar_bg 2131034139 < action_delete 2131034141 < black 2131034149 < white
         * 2131034891. An entry that breaks either pattern is worth checking.
         */
        public static final int black = 2131034149;
        public static final int white = 2131034891;
        public static final int teal_200 = 2131034883;
        public static final int teal_700 = 2131034884;

        /**
         * The brand, brand_dark and brand_tint names sort next to each other, so their values are
         * consecutive: 2131034150, 2131034151 and 2131034152.
         */
        public static final int brand = 2131034150;
        public static final int brand_dark = 2131034151;
        public static final int brand_tint = 2131034152;

        public static final int surface = 2131034874;
        public static final int surface_alt = 2131034875;
        public static final int uix_overlay_bg = 2131034890;

        /**
         * text_hint sorts before text_primary and text_secondary, so it holds the lowest of the
         * three values (2131034885) even though it is declared last.
         */
        public static final int text_primary = 2131034886;
        public static final int text_secondary = 2131034887;
        public static final int text_hint = 2131034885;

        public static final int ripple = 2131034867;

        /**
         * action_pin and action_delete share their names with StringRes.action_pin and
         * StringRes.action_delete but hold different numbers, for example 2131034142 here against
         * 2131755036 there. Only the enclosing class tells the color from the text, so callers
         * must name the group.
         */
        public static final int action_pin = 2131034142;
        public static final int action_delete = 2131034141;

        public static final int action_bar_bg = 2131034139;
        public static final int action_bar_text = 2131034140;
        public static final int sys_bar_bg = 2131034882;

        /**
         * icon_background is a color in this band, while the matching icon_foreground is a
         * drawable (2131165348). The two are separate entries and cannot stand in for each other.
         */
        public static final int icon_background = 2131034231;

        public static final int divider = 2131034220;

        public static final int menu_handle_bg = 2131034801;

        /**
         * file_name_text (2131034223) sorts just before the float_ names, so the four values run
         * from 2131034223 through 2131034226 without a break.
         */
        public static final int file_name_text = 2131034223;
        public static final int float_panel = 2131034224;
        public static final int float_ripple = 2131034225;
        public static final int float_text = 2131034226;

        // Code editor syntax colors
        public static final int code_keyword = 2131034172;
        public static final int code_string = 2131034176;
        public static final int code_function = 2131034169;
        public static final int code_directive = 2131034168;
        public static final int code_number = 2131034173;
        public static final int code_punct = 2131034175;
        public static final int code_comment = 2131034167;
        public static final int code_builtin = 2131034166;
        public static final int code_api = 2131034165;
        public static final int code_property = 2131034174;
        public static final int code_variable = 2131034177;
        /**
         * code_gutter_bg is a color id, while DrawableRes.gutter_bg (2131165334) is a drawable id.
         * Because the bands do not overlap, one cannot be used where the other kind is expected.
         */
        public static final int code_gutter_bg = 2131034170;
        public static final int code_gutter_text = 2131034171;
    }

    // ==================== Drawable Resources ====================

    public static final class DrawableRes {
        /**
         * The declarations follow the alphabetical order of the names, and so the values rise down
         * the list, except for the last two entries, which are placed out of that order.
         */
        public static final int accessibility = 2131165303;
        public static final int add = 2131165304;
        public static final int api = 2131165305;
        public static final int bar_light = 2131165308;
        public static final int bg_edittext_normal = 2131165309;
        public static final int card_ripple = 2131165318;
        public static final int close = 2131165319;
        public static final int code = 2131165320;
        public static final int code_card_bg = 2131165321;
        public static final int delete = 2131165322;
        public static final int download = 2131165328;
        public static final int drive_file_rename_outline = 2131165329;
        public static final int edit = 2131165330;
        public static final int file_open = 2131165331;
        public static final int float_item_bg = 2131165332;
        public static final int folder_zip = 2131165333;
        public static final int icon_foreground = 2131165348;
        public static final int keyboard_return = 2131165349;
        public static final int language = 2131165350;
        public static final int menu = 2131165373;
        public static final int menu_book = 2131165374;
        public static final int open_in_new = 2131165425;
        public static final int picture_in_picture_alt = 2131165426;
        public static final int progress_bar = 2131165427;
        public static final int progress_fill = 2131165428;
        public static final int redo = 2131165429;
        public static final int refresh = 2131165430;
        public static final int save = 2131165431;
        public static final int settings = 2131165432;
        public static final int stroke = 2131165433;
        public static final int stroke_wnd = 2131165434;
        public static final int undo = 2131165438;
        /**
         * ic_notification is declared near the end, yet its value 2131165346 lies between
         * gutter_bg (2131165334) and icon_foreground (2131165348). "ic_" sorts before "icon"
         * because '_' comes before 'o', and after "gutter".
         */
        public static final int ic_notification = 2131165346;
        public static final int gutter_bg = 2131165334;
    }

    // ==================== ID Resources ====================

    public static final class IdRes {
        /**
         * Many view ids share a name with a StringRes entry, such as menu_check_update, ed_format,
         * gs_save and find_next. The numbers differ (2131231038 here against 2131755154 for the
         * string), so a view id and a text id of the same name are never interchangeable.
         */
        public static final int main_toolbar = 2131231009;
        public static final int main_icon = 2131231006;
        public static final int main_title = 2131231008;
        public static final int main_sub_title = 2131231007;
        public static final int menu_check_update = 2131231038;

        /**
         * The declaration order here does not follow the values. In name order, gs_add 2131230946,
         * gs_close 2131230947 and so on run up to gs_undo 2131230956, which is declared first.
         */
        public static final int gs_undo = 2131230956;
        public static final int gs_redo = 2131230951;
        public static final int gs_save = 2131230953;
        public static final int gs_add = 2131230946;
        public static final int gs_close = 2131230947;
        public static final int gs_rename = 2131230952;
        public static final int gs_open = 2131230950;
        public static final int gs_line_numbers = 2131230948;
        public static final int gs_src_scroll = 2131230955;
        public static final int gs_src = 2131230954;
        public static final int gs_list = 2131230949;
        /**
         * The ed_ ids run from ed_find 2131230890 to ed_outdent 2131230895. ed_indent (2131230893)
         * comes before ed_insert (2131230894) because 'd' sorts before 's'.
         */
        public static final int ed_format = 2131230891;
        public static final int ed_indent = 2131230893;
        public static final int ed_outdent = 2131230895;
        public static final int ed_goto = 2131230892;
        public static final int ed_find = 2131230890;
        public static final int ed_insert = 2131230894;

        /**
         * The egs_ ids take 2131230899 through 2131230902. IdRes.edit_toolbar (2131230898) sits
         * just below them because "edi" sorts before "egs", and above ed_outdent because '_' sorts
         * before 'i'.
         */
        public static final int egs_list = 2131230900;
        public static final int egs_title = 2131230902;
        public static final int egs_src = 2131230901;
        public static final int egs_add = 2131230899;

        public static final int fl_icon = 2131230929;
        public static final int fl_item_name = 2131230930;
        public static final int fl_window = 2131230931;

        /**
         * fl_add (2131230925) sorts ahead of the fl_gs names, and those sort ahead of fl_icon,
         * fl_item_name and fl_window (2131230929 to 2131230931) declared above. The seven fl_ ids
         * therefore form one unbroken run.
         */
        public static final int fl_gs = 2131230926;
        public static final int fl_add = 2131230925;
        public static final int fl_gs_view = 2131230928;
        public static final int fl_gs_layout = 2131230927;

        /**
         * The item_ ids hold 2131230987 (item_delete) through 2131230991 (item_swipe), in name
         * order rather than in the order declared here.
         */
        public static final int item_swipe = 2131230991;
        public static final int item_name = 2131230989;
        public static final int item_pin = 2131230990;
        public static final int item_delete = 2131230987;
        public static final int item_icon = 2131230988;

        /**
         * title_bar (2131231244) and sliding_root (2131231182) are declared among the ins_ ids,
         * but their values sit far above them because 's' and 't' sort after "ins". The ins_ ids
         * themselves run from ins_content 2131230973 to ins_text_scroll 2131230983.
         */
        public static final int title_bar = 2131231244;
        public static final int ins_scroll = 2131230979;
        public static final int ins_content = 2131230973;
        public static final int sliding_root = 2131231182;
        public static final int menu_float_window = 2131231041;
        public static final int menu_app_set = 2131231037;
        public static final int ins_syntax_scroll = 2131230981;
        public static final int ins_syntax = 2131230980;
        public static final int ins_text_scroll = 2131230983;
        public static final int ins_text = 2131230982;
        public static final int ins_running_section = 2131230978;
        public static final int ins_running = 2131230974;
        public static final int ins_running_box = 2131230975;
        public static final int ins_running_hint = 2131230976;
        public static final int ins_running_lines = 2131230977;

        /**
         * replace_input (2131231139) falls between replace_all (2131231138) and replace_one
         * (2131231140) because 'i' sorts between 'a' and 'o'. The find_ ids lie much lower, at
         * 2131230917 and 2131230918.
         */
        public static final int find_input = 2131230917;
        public static final int replace_input = 2131231139;
        public static final int find_next = 2131230918;
        public static final int replace_one = 2131231140;
        public static final int replace_all = 2131231138;

        /**
         * These menu_ ids, together with menu_check_update, menu_float_window and menu_app_set
         * declared earlier, run from 2131231035 to 2131231045. Their same-named StringRes entries
         * lie in the string band instead.
         */
        public static final int menu_accessibility = 2131231035;
        public static final int menu_import = 2131231042;
        public static final int menu_examples = 2131231039;
        public static final int menu_export = 2131231040;
        public static final int menu_api = 2131231036;
        public static final int menu_syntax = 2131231045;
        public static final int menu_scroll = 2131231044;
        public static final int menu_running = 2131231043;
        public static final int edit_toolbar = 2131230898;
        public static final int toolbar_divider = 2131231247;
    }

    // ==================== Layout Resources ====================

    public static final class LayoutRes {
        /**
         * activity_instruction (2131427356) comes before activity_main (2131427357), and the
         * layout_ names follow at 2131427378 to 2131427382 after dialog_, float_ and item_.
         */
        public static final int activity_main = 2131427357;
        public static final int activity_instruction = 2131427356;
        public static final int layout_content = 2131427378;
        public static final int layout_delete = 2131427379;
        public static final int layout_egs = 2131427380;
        public static final int layout_float = 2131427381;
        public static final int layout_uix = 2131427382;
        public static final int float_gslist = 2131427376;
        public static final int item_listview = 2131427377;
        public static final int dialog_find = 2131427375;
        public static final int dialog_download = 2131427374;
    }

    // ==================== Mipmap Resources ====================

    public static final class MipmapRes {
        /** Application launcher icon. */
        public static final int icon = 2131558400;

        /** Application launcher icon, round variant. */
        public static final int icon_round = 2131558401;
    }

    // ==================== Array Resources ====================

    public static final class ArrayRes {
        /**
         * The seven array ids are consecutive, from 2131689472 to 2131689478. gs_syntax
         * (2131689475) falls between function_library and other_examples even though it is
         * declared after them.
         */
        public static final int auto_click = 2131689472;
        public static final int floating_window = 2131689473;
        public static final int function_library = 2131689474;
        public static final int other_examples = 2131689476;
        public static final int gs_syntax = 2131689475;
        public static final int quick_word = 2131689477;
        public static final int system = 2131689478;
    }

    // ==================== String Resources ====================

    public static final class StringRes {
        /**
         * app_name (2131755038) is declared first but sits above action_delete (2131755035) and
         * action_pin (2131755036), because "app" sorts after "action".
         */
        public static final int app_name = 2131755038;
        public static final int action_pin = 2131755036;
        public static final int action_delete = 2131755035;
        public static final int menu_check_update = 2131755154;
        public static final int menu_float_window = 2131755156;
        public static final int menu_accessibility = 2131755149;
        public static final int menu_api = 2131755152;
        public static final int menu_app_set = 2131755153;
        public static final int menu_running = 2131755157;
        public static final int menu_syntax = 2131755158;
        public static final int menu_examples = 2131755155;
        /**
         * The _off and _on variants sort directly after menu_accessibility (2131755149), so they
         * take 2131755150 and 2131755151.
         */
        public static final int menu_accessibility_off = 2131755150;
        public static final int menu_accessibility_on = 2131755151;

        /**
         * The cd_ strings (2131755060 to 2131755062) come right after the btn_ band (2131755046 to
         * 2131755059), because "btn" sorts before "cd".
         */
        public static final int cd_main_icon = 2131755061;
        public static final int cd_none = 2131755062;
        public static final int cd_close_file = 2131755060;
        public static final int ed_format = 2131755086;
        public static final int ed_indent = 2131755088;
        public static final int ed_outdent = 2131755090;
        public static final int ed_goto = 2131755087;
        public static final int ed_find = 2131755085;
        public static final int ed_insert = 2131755089;
        public static final int find_hint = 2131755096;
        public static final int replace_hint = 2131755296;
        public static final int find_next = 2131755097;

        /**
         * replace_all 2131755295, replace_hint 2131755296 and replace_one 2131755297 follow name
         * order. replace_hint is declared further up, next to find_hint.
         */
        public static final int replace_one = 2131755297;
        public static final int replace_all = 2131755295;

        public static final int share_file_title = 2131755302;
        public static final int gs_open = 2131755102;
        public static final int gs_save = 2131755105;
        public static final int gs_add = 2131755099;
        public static final int gs_undo = 2131755106;
        public static final int gs_redo = 2131755103;
        public static final int gs_rename = 2131755104;
        public static final int gs_import = 2131755101;
        public static final int gs_export = 2131755100;
        public static final int gs_untitled = 2131755107;

        public static final int btn_cancel = 2131755047;
        public static final int btn_ok = 2131755056;
        public static final int btn_discard = 2131755051;
        public static final int btn_close = 2131755049;
        public static final int btn_goto = 2131755052;
        public static final int btn_remove_from_list = 2131755058;
        public static final int btn_delete_file = 2131755050;
        public static final int btn_add_to_gs = 2131755046;
        public static final int btn_cancel_download = 2131755048;
        public static final int btn_install = 2131755055;
        public static final int btn_retry_download = 2131755059;
        public static final int btn_overwrite_import = 2131755057;
        public static final int btn_ignore = 2131755054;
        public static final int btn_hide = 2131755053;

        public static final int dlg_find_title = 2131755073;
        public static final int dlg_goto_message = 2131755074;
        public static final int dlg_delete_title = 2131755069;
        public static final int dlg_delete_message = 2131755068;
        public static final int dlg_add_new_title = 2131755067;
        public static final int dlg_file_name_title = 2131755072;
        public static final int dlg_rename_title = 2131755081;
        public static final int dlg_open_title = 2131755078;
        public static final int dlg_open_new_files = 2131755077;
        public static final int dlg_unsaved_title = 2131755083;
        public static final int dlg_unsaved_message = 2131755082;
        public static final int dlg_redownload_title = 2131755080;
        public static final int dlg_redownload_message = 2131755079;
        public static final int dlg_downloading_title = 2131755071;
        public static final int dlg_download_done_title = 2131755070;

        /**
         * dlg_update_title (2131755084) is the highest of the dlg_ values, which run from
         * dlg_add_new_title at 2131755067.
         */
        public static final int dlg_update_title = 2131755084;

        /**
         * floating_issue_count (2131755098) sorts after find_next (2131755097) and before gs_add
         * (2131755099), though it is declared among the msg_ entries.
         */
        public static final int floating_issue_count = 2131755098;
        public static final int msg_no_overlay_permission = 2131755193;
        public static final int msg_float_start_blocked = 2131755179;
        public static final int msg_get_version_failed = 2131755182;
        public static final int msg_version_latest = 2131755210;
        public static final int msg_version_newer = 2131755211;
        public static final int msg_accessibility_enabled = 2131755159;
        public static final int msg_accessibility_not_enabled = 2131755162;
        public static final int msg_accessibility_not_open = 2131755163;
        public static final int msg_accessibility_hint = 2131755160;
        public static final int msg_accessibility_stopped = 2131755164;
        public static final int msg_accessibility_interrupted = 2131755161;
        public static final int msg_no_all_files_access = 2131755190;
        public static final int msg_check_js_code = 2131755166;
        public static final int msg_check_js_code_line = 2131755167;
        public static final int msg_script_runtime_error = 2131755205;
        public static final int msg_no_js_code = 2131755192;
        public static final int msg_scripts_stopped = 2131755206;
        public static final int msg_no_running_code = 2131755194;
        public static final int msg_save_failed_exists = 2131755203;
        public static final int msg_rename_failed_exists = 2131755200;
        public static final int msg_no_editing_file = 2131755191;
        public static final int msg_input_find_text = 2131755187;
        public static final int msg_not_found = 2131755195;
        public static final int msg_replaced_all = 2131755202;
        public static final int msg_formatted = 2131755181;
        public static final int msg_format_unchanged = 2131755180;
        public static final int msg_input_line_number = 2131755188;
        public static final int msg_saved = 2131755204;
        public static final int msg_exported = 2131755173;
        public static final int msg_file_exists_opened = 2131755175;
        public static final int msg_overwrite_file_title = 2131755198;
        public static final int msg_overwrite_file_message = 2131755197;
        public static final int msg_added = 2131755165;
        public static final int msg_delete_failed = 2131755169;
        public static final int msg_deleted = 2131755170;
        public static final int msg_removed_from_list = 2131755199;
        public static final int msg_file_name_empty = 2131755177;
        public static final int msg_file_name_invalid = 2131755178;
        public static final int msg_create_dir_failed = 2131755168;
        public static final int msg_rename_unchanged = 2131755201;
        public static final int msg_file_ignored_opened = 2131755176;
        public static final int msg_file_closed = 2131755174;
        public static final int msg_import_failed = 2131755183;
        public static final int msg_zip_no_gs = 2131755212;
        public static final int msg_import_too_large = 2131755184;
        public static final int msg_import_too_many = 2131755185;

        /**
         * msg_imported (2131755186) follows msg_import_too_many (2131755185) because "import_"
         * sorts before "imported", since '_' comes before 'e'.
         */
        public static final int msg_imported = 2131755186;
        public static final int dlg_import_conflict = 2131755075;

        public static final int msg_nothing_to_export = 2131755196;

        /**
         * msg_export_failed 2131755171, msg_export_failed_write 2131755172 and msg_exported
         * 2131755173 keep the rule that a name followed by '_' sorts before the same stem followed
         * by a letter.
         */
        public static final int msg_export_failed = 2131755171;
        public static final int msg_export_failed_write = 2131755172;

        public static final int dlg_open_contains_ignored = 2131755076;
        public static final int msg_more_suffix = 2131755189;

        /**
         * notification_channel_floating (2131755275) is declared second but has the lower value,
         * because "channel" sorts before "floating".
         */
        public static final int notification_floating_running = 2131755276;
        public static final int notification_channel_floating = 2131755275;

        /**
         * The parse_ strings fill 2131755277 to 2131755289 in name order. For example,
         * parse_default_invalid is the lowest, and parse_unknown_ui is the highest because "ui"
         * sorts after "directive" and "event".
         */
        public static final int parse_event_function_invalid = 2131755282;
        public static final int parse_duplicate_function = 2131755278;
        public static final int parse_line_prefix = 2131755284;
        public static final int parse_global_default_conflict = 2131755283;
        public static final int parse_default_invalid = 2131755277;
        public static final int parse_entry_no_default = 2131755280;
        public static final int parse_entry_no_label = 2131755281;
        public static final int parse_entry_no_action = 2131755279;
        public static final int parse_on_format = 2131755286;
        public static final int parse_unknown_directive = 2131755287;
        public static final int parse_unknown_ui = 2131755289;
        public static final int parse_unknown_event = 2131755288;
        public static final int parse_name_empty = 2131755285;
        /**
         * msg_take_uix_failed_no_window (2131755208) sits one above msg_take_uix_failed
         * (2131755207), since a longer name with the same start sorts after the shorter one.
         */
        public static final int msg_take_uix_failed_no_window = 2131755208;
        public static final int msg_take_uix_failed = 2131755207;
        public static final int msg_ui_xml_incomplete = 2131755209;
    }

    // ==================== Style Resources ====================

    public static final class StyleRes {
        /** Base theme for the application. */
        public static final int Base_Theme_GCFW = 2131820633;

        /** Main application theme. */
        public static final int Theme_GCFW = 2131821096;

        /**
         * The Widget_GCFW_ styles run from 2131821371 to 2131821374 in name order: CodeText,
         * DialogButton, SideMenuItem, ToolButtonLight. Base_Theme_GCFW (2131820633) and Theme_GCFW
         * (2131821096) lie lower because 'B' and 'T' sort before 'W'.
         */
        public static final int Widget_GCFW_SideMenuItem = 2131821373;

        public static final int Widget_GCFW_CodeText = 2131821371;

        public static final int Widget_GCFW_ToolButtonLight = 2131821374;

        /**
         * DialogButton is declared last but holds the second value of the Widget_GCFW_ styles,
         * since "Dialog" sorts right after "CodeText".
         */
        public static final int Widget_GCFW_DialogButton = 2131821372;
    }

    // ==================== XML Resources ====================

    public static final class XmlRes {
        /** Network security configuration file. */
        public static final int network_security_config = 2131951618;

        /** Accessibility service configuration file. */
        public static final int accessibility_config = 2131951616;

        /** FileProvider paths configuration file. */
        public static final int file_paths = 2131951617;
    }
}
