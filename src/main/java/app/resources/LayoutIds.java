/*
 * Holds layout identifiers as int constants in the same form as the drawable list. All values
 * share the high half 0x7f0c, and their low halves start at 0x0000, rise strictly in declaration
 * order and are each used only once.
 */
package app.resources;

/** Layout identifiers (flat list). */
public final class LayoutIds {
  /**
   * The 28 fields from here to 0x7f0c001b form one unbroken run. Since 0x1b is 27, every low half
   * from 0 through 27 is taken.
   */
  public static final int abc_action_bar_title_item = 0x7f0c0000;

  public static final int abc_action_bar_up_container = 0x7f0c0001;

  public static final int abc_action_menu_item_layout = 0x7f0c0002;

  public static final int abc_action_menu_layout = 0x7f0c0003;

  public static final int abc_action_mode_bar = 0x7f0c0004;

  public static final int abc_action_mode_close_item_material = 0x7f0c0005;

  public static final int abc_activity_chooser_view = 0x7f0c0006;

  public static final int abc_activity_chooser_view_list_item = 0x7f0c0007;

  public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;

  public static final int abc_alert_dialog_material = 0x7f0c0009;

  public static final int abc_alert_dialog_title_material = 0x7f0c000a;

  public static final int abc_cascading_menu_item_layout = 0x7f0c000b;

  public static final int abc_dialog_title_material = 0x7f0c000c;

  public static final int abc_expanded_menu_layout = 0x7f0c000d;

  public static final int abc_list_menu_item_checkbox = 0x7f0c000e;

  public static final int abc_list_menu_item_icon = 0x7f0c000f;

  public static final int abc_list_menu_item_layout = 0x7f0c0010;

  public static final int abc_list_menu_item_radio = 0x7f0c0011;

  public static final int abc_popup_menu_header_item_layout = 0x7f0c0012;

  public static final int abc_popup_menu_item_layout = 0x7f0c0013;

  public static final int abc_screen_content_include = 0x7f0c0014;

  public static final int abc_screen_simple = 0x7f0c0015;

  public static final int abc_screen_simple_overlay_action_mode = 0x7f0c0016;

  public static final int abc_screen_toolbar = 0x7f0c0017;

  public static final int abc_search_dropdown_item_icons_2line = 0x7f0c0018;

  public static final int abc_search_view = 0x7f0c0019;

  public static final int abc_select_dialog_material = 0x7f0c001a;

  public static final int abc_tooltip = 0x7f0c001b;

  /**
   * After 0x001b the numbering jumps to 0x0021, and the remaining fields step unevenly. The
   * largest step is 0x1a, between 0x21 and 0x3b, and the values inside these steps are unassigned
   * here.
   */
  public static final int custom_dialog = 0x7f0c0021;

  public static final int notification_action = 0x7f0c003b;

  public static final int notification_action_tombstone = 0x7f0c003c;

  public static final int notification_template_custom_big = 0x7f0c0044;

  public static final int notification_template_icon_group = 0x7f0c0045;

  public static final int notification_template_part_chronometer = 0x7f0c0049;

  public static final int notification_template_part_time = 0x7f0c004a;

  public static final int select_dialog_item_material = 0x7f0c004e;

  public static final int select_dialog_multichoice_material = 0x7f0c004f;

  public static final int select_dialog_singlechoice_material = 0x7f0c0050;

  /**
   * This is the last and highest value, 0x7f0c0053. As with the drawable list, changing any number
   * here means every class that reads it must be recompiled, because the compiler inlines int
   * constants.
   */
  public static final int support_simple_spinner_dropdown_item = 0x7f0c0053;
}
