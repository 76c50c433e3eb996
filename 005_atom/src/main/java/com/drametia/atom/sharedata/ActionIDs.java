/*
 * Gives each action a fixed id string. The class has no state and no methods, so nothing depends
 * on call order, and the only thing that ties an action to a handler is equality of these strings.
 */
package com.drametia.atom.sharedata;

/**
 * Ids are matched as exact text. Most values start with a plug-in id from PlugInID, e.g.
 * "com.drametia.atom.shell." for ATOM_SHELL_PLUG_IN_ID and "com.drametia.mole.bid." for
 * BID_PLUG_IN_ID. All fields are compile-time constants copied into callers, so a changed value
 * needs those callers recompiled.
 */
public class ActionIDs
{
  /**
   * MOLE_SAVE_ACTION and MOLE_SAVE_BAR_ACTION are different strings, and so are the close pair
   * below, so a check that should fire for both ids of a pair must test each one.
   */
  public static final String MOLE_SAVE_ACTION = "com.drametia.atom.shell.saveAction";

  public static final String MOLE_SAVE_BAR_ACTION = "com.drametia.atom.shell.savetoolbarAction";

  public static final String MOLE_CLOSE_BAR_ACTION = "com.drametia.atom.shell.closetoolbarAction";

  public static final String MOLE_SAVEALL_ACTION = "com.drametia.atom.shell.saveAllAction";

  public static final String MOLE_CLOSE_ACTION = "com.drametia.atom.shell.closeAction";

  public static final String MOLE_CLOSEALL_ACTION = "com.drametia.atom.shell.closeAllAction";

  /**
   * This value and SETTING_ACCESS_ACTION have the form of a class name in
   * com.drametia.atom.shell.ui.action, but they are plain strings: moving or renaming a class
   * leaves them unchanged.
   */
  public static final String EXPORT_RECORD_FEATURE_ACTION = "com.drametia.atom.shell.ui.action.ExportRecordFeatureAction";

  /**
   * A prefix test cannot tell these two ids apart, because
   * "com.drametia.atom.shell.fallEffectRelation".startsWith(MOLE_FALL_ACTION) is true. Matching
   * must use equals.
   */
  public static final String MOLE_FALLRELATION_ACTION = "com.drametia.atom.shell.fallEffectRelation";

  public static final String MOLE_FALL_ACTION = "com.drametia.atom.shell.fallEffect";

  public static final String MOLE_BATCH_FALL_ACTION = "com.drametia.atom.shell.batchFallEffect";

  public static final String MOLE_COPY_ACTION = "com.drametia.atom.shell.grpCopy";

  public static final String MOLE_CUT_ACTION = "com.drametia.atom.shell.grpCut";

  public static final String MOLE_PASTE_ACTION = "com.drametia.atom.shell.grpPaste";

  public static final String MOLE_FIND_ACTION = "com.drametia.atom.shell.findAction";
  public static final String MOLE_SAVE_AS_ACTION = "com.drametia.atom.shell.saveas";
  public static final String MOLE_EXIT_ACTION = "com.drametia.atom.shell.exitAction";
  /**
   * Unlike the other MOLE_ ids, this value does not begin with ATOM_SHELL_PLUG_IN_ID, so a filter
   * on that prefix leaves it out.
   */
  public static final String MOLE_FORCE_EXIT_ACTION = "com.hyamke.atom.shell.forceExit";
  /**
   * This id and MOLE_HELP_ACTION start with "com.drametia.mole." rather than the shell prefix used
   * by the other MOLE_ ids.
   */
  public static final String MOLE_ABOUT_ACTION = "com.drametia.mole.molemanager.about";
  public static final String MOLE_CONTROL_ACTION = "com.drametia.atom.shell.CostControlExecuteAction";
  public static final String MOLE_AUDIT_ACTION = "com.drametia.atom.shell.CostAuditExecuteAction";
  public static final String MOLE_ASSIGN_AUDIT_ACTION = "com.drametia.atom.shell.AssignAuditExecuteAction";
  public static final String MOLE_BUDGE2CONTROL_ACTION = "com.drametia.atom.shell.Budget2ControlAction";
  public static final String MOLE_CONTROL_EDITLOCK_ACTION = "com.drametia.atom.shell.ControlEditLockAction";
  public static final String MOLE_HELP_ACTION = "com.drametia.mole.commonui.helpaction";
  /**
   * CLEAR_AUDIT_ACTION, BATCH_SET_AUDIT_TAG_ACTION and CHECK_AUDIT_ACTION start with
   * "com.drametia.mole.audit.", which is the AUDIT_PLUG_IN_ID value.
   */
  public static final String CLEAR_AUDIT_ACTION = "com.drametia.mole.audit.ui.clearAuditAction";
  /**
   * This value does not start with AUDIT_PLUG_IN_ID as a whole dotted segment. Even so,
   * "com.drametia.mole.auditmodel.ExportRptAction".startsWith("com.drametia.mole.audit") is true,
   * so a plain startsWith check groups it with the audit ids.
   */
  public static final String AUDIT_ANALIZE_ACTION = "com.drametia.mole.auditmodel.ExportRptAction";
  public static final String BATCH_SET_AUDIT_TAG_ACTION = "com.drametia.mole.audit.ui.batchSetAuditTag";
  public static final String CHECK_AUDIT_ACTION = "com.drametia.mole.audit.checkauditAction";
  public static final String COMBINE_PROJECT_ACTION = "com.drametia.atom.shell.combineProjectAction";
  public static final String SAVE_AS_TEMPLATE_ACTION = "com.drametia.atom.shell.saveAsTempAction";
  public static final String UNDO_ACTION = "com.drametia.atom.shell.UndoAction";
  public static final String REDO_ACTION = "com.drametia.atom.shell.RedoAction";
  public static final String SET_PASSWORD_ACTION = "com.drametia.atom.shell.setpwdcommand";

  /**
   * The three XML export ids start with the BID_PLUG_IN_ID value, while EXPORT_ZB_ACTION and
   * EXPORT_TB_ACTION start with "com.drametia.mole.zb.".
   */
  public static final String EXPORT_ZB_CTRL_XML_ACTION = "com.drametia.mole.bid.exportctrllistAction";
  public static final String EXPORT_ZB_XML_ACTION = "com.drametia.mole.bid.exportlistAction";
  public static final String EXPORT_TB_XML_ACTION = "com.drametia.mole.bid.exportbidlistAction";
  public static final String EXPORT_ZB_ACTION = "com.drametia.mole.zb.exportZBFileAction";
  public static final String EXPORT_TB_ACTION = "com.drametia.mole.zb.exportTBFileAction";
  /**
   * These three ids differ only in the projecta, projectb and projectc segments after the shell
   * prefix, and each is compared as a whole string.
   */
  public static final String SET_BID_ZB = "com.drametia.atom.shell.projecta.invitelistSet";
  public static final String SET_BID_TB = "com.drametia.atom.shell.projectb.bidlistSet";
  public static final String SET_AUD = "com.drametia.atom.shell.projectc.auditSet";

  public static final String ADJUST_BY_FIX_RATE = "com.drametia.atom.shell.AdjustByFixRateAction";
  public static final String FBJ_ANALYSE = "com.drametia.atom.shell.ProjectFBJAnalyseAction";

  /**通用命令*/
  public static final String COMMON_UP_ACTION = "com.drametia.atom.shell.UpAction";
  public static final String COMMON_DOWN_ACTION = "com.drametia.atom.shell.DownAction";
  public static final String COMMON_INSERT_ACTION = "com.drametia.atom.shell.InsertAction";
  public static final String COMMON_ADD_ACTION = "com.drametia.atom.shell.AddAction";
  public static final String COMMON_DELETE_ACTION = "com.drametia.atom.shell.DeleteAction";

  public static final String SETTING_ACCESS_ACTION = "com.drametia.atom.shell.ui.action.SettingAccessAction";

  public static final String MOLE_BID_ACTION = "com.drametia.atom.shell.CostBidExecuteAction";
  /**
   * Both values end in "concretefee":
   * "com.drametia.atom.shell.delconcretefee".endsWith("concretefee") is true, so a suffix test
   * matches both this id and CONCRETEFEE_ID.
   */
  public static final String DELETE_CONCRETEFEE_ID = "com.drametia.atom.shell.delconcretefee";
  public static final String CONCRETEFEE_ID = "com.drametia.atom.shell.concretefee";
}
