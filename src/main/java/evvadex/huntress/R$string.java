package evvadex.huntress;

/**
 * Same layout with type byte 0x0b: 0x7f0b002c is entry 44, the last of 45 strings. These are
 * compile-time constants, so javac copies them into every class that reads them. Changing a value
 * without rebuilding those classes leaves them holding the old ID.
 */
public final class R$string {
    /**
     * IDs run from 0x0000 in name order with no gaps, so app_name at 0x0027 is the 40th entry.
     */
    public static final int abc_action_bar_home_description=0x7f0b0000;
    public static final int abc_action_bar_up_description=0x7f0b0001;
    public static final int abc_action_menu_overflow_description=0x7f0b0002;
    public static final int abc_action_mode_done=0x7f0b0003;
    public static final int abc_activity_chooser_view_see_all=0x7f0b0004;
    public static final int abc_activitychooserview_choose_application=0x7f0b0005;
    public static final int abc_capital_off=0x7f0b0006;
    public static final int abc_capital_on=0x7f0b0007;
    public static final int abc_font_family_body_1_material=0x7f0b0008;
    public static final int abc_font_family_body_2_material=0x7f0b0009;
    public static final int abc_font_family_button_material=0x7f0b000a;
    public static final int abc_font_family_caption_material=0x7f0b000b;
    public static final int abc_font_family_display_1_material=0x7f0b000c;
    public static final int abc_font_family_display_2_material=0x7f0b000d;
    public static final int abc_font_family_display_3_material=0x7f0b000e;
    public static final int abc_font_family_display_4_material=0x7f0b000f;
    public static final int abc_font_family_headline_material=0x7f0b0010;
    public static final int abc_font_family_menu_material=0x7f0b0011;
    public static final int abc_font_family_subhead_material=0x7f0b0012;
    public static final int abc_font_family_title_material=0x7f0b0013;
    public static final int abc_menu_alt_shortcut_label=0x7f0b0014;
    public static final int abc_menu_ctrl_shortcut_label=0x7f0b0015;
    public static final int abc_menu_delete_shortcut_label=0x7f0b0016;
    public static final int abc_menu_enter_shortcut_label=0x7f0b0017;
    public static final int abc_menu_function_shortcut_label=0x7f0b0018;
    public static final int abc_menu_meta_shortcut_label=0x7f0b0019;
    public static final int abc_menu_shift_shortcut_label=0x7f0b001a;
    public static final int abc_menu_space_shortcut_label=0x7f0b001b;
    public static final int abc_menu_sym_shortcut_label=0x7f0b001c;
    public static final int abc_prepend_shortcut_label=0x7f0b001d;
    public static final int abc_search_hint=0x7f0b001e;
    public static final int abc_searchview_description_clear=0x7f0b001f;
    public static final int abc_searchview_description_query=0x7f0b0020;
    public static final int abc_searchview_description_search=0x7f0b0021;
    public static final int abc_searchview_description_submit=0x7f0b0022;
    public static final int abc_searchview_description_voice=0x7f0b0023;
    public static final int abc_shareactionprovider_share_with=0x7f0b0024;
    public static final int abc_shareactionprovider_share_with_application=0x7f0b0025;
    public static final int abc_toolbar_collapse_description=0x7f0b0026;
    public static final int app_name=0x7f0b0027;
    public static final int menu_pause=0x7f0b0028;
    public static final int menu_resume=0x7f0b0029;
    public static final int menu_stop=0x7f0b002a;
    public static final int search_menu_title=0x7f0b002b;
    public static final int status_bar_notification_info_overflow=0x7f0b002c;
}
