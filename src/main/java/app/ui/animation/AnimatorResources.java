/*
 * Holds integer identifiers for animator and motion-spec resources as public static constants,
 * with no methods or instance state, so callers read the fields directly.
 */
package app.ui.animation;

public final class AnimatorResources {
  public static final int design_appbar_state_list_animator = 2130837504;

  /**
   * Blank final whose value is set in the static block below, so it is not a compile-time constant
   * and, unlike inline-initialized fields, cannot serve as a switch case label.
   */
  public static final int design_fab_hide_motion_spec;

  public static final int design_fab_show_motion_spec;

  public static final int mtrl_btn_state_list_anim = 2130837513;

  public static final int mtrl_btn_unelevated_state_list_anim = 2130837514;

  public static final int mtrl_card_state_list_anim = 2130837515;

  public static final int mtrl_chip_state_list_anim = 2130837516;

  public static final int mtrl_extended_fab_change_size_motion_spec;

  public static final int mtrl_extended_fab_hide_motion_spec;

  public static final int mtrl_extended_fab_show_motion_spec;

  public static final int mtrl_extended_fab_state_list_animator = 2130837520;

  public static final int mtrl_fab_hide_motion_spec = 2130837521;

  public static final int mtrl_fab_show_motion_spec = 2130837522;

  public static final int mtrl_fab_transformation_sheet_collapse_spec;

  public static final int mtrl_fab_transformation_sheet_expand_spec;

  static {
    // Each blank final must be assigned exactly once before initialization ends; the order here
    // does not matter since no assignment reads another field.
    design_fab_hide_motion_spec = 2130837505;
    design_fab_show_motion_spec = 2130837506;
    mtrl_extended_fab_show_motion_spec = 2130837519;
    mtrl_extended_fab_hide_motion_spec = 2130837518;
    mtrl_extended_fab_change_size_motion_spec = 2130837517;
    mtrl_fab_transformation_sheet_collapse_spec = 2130837523;
    mtrl_fab_transformation_sheet_expand_spec = 2130837524;
  }
}
