/*
 * Keeps the project detail view and its tabs in step when workbench parts are activated, hidden or
 * deactivated. The static add method registers one listener, and the callbacks share a set of
 * hidden parts. Hiding a part records it, and a later activation of a recorded project view skips
 * the refresh. Activation of an unrecorded project view refreshes the report, material and grouped
 * listing tabs and the toolbars, then empties the set. The static remove and clear methods edit
 * that set from outside the callbacks.
 */
package com.drametia.atom.shell.frame.views.listener;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.material.MaterialToolTipBody;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.MaterialCTabItem;
import com.drametia.atom.shell.frame.CTabItem.ReportCTabItem;
import com.drametia.atom.shell.frame.CTabItem.SurveyCTabItem;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.LockListingAction;
import com.drametia.atom.shell.speclisting.ZCToolTip;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;

public class ProjectViewListener implements IPartListener2 {
  /**
   * Parts recorded by partHidden; a project view found here is not refreshed when activated. It is
   * emptied after a full refresh, and by partVisible for any part not in it.
   */
  private Set<IWorkbenchPart> parts = new HashSet<IWorkbenchPart>();

  /**
   * Null until the first call to addProjectViewListenr; the static remove and clear methods do
   * nothing while it is null.
   */
  private static ProjectViewListener instance = null;

  /**
   * Registers only on the first call; later calls, even with another page, return without adding a
   * listener.
   */
  public static void addProjectViewListenr(final WorkbenchPage page) {
    if (instance != null) {
      return;
    }

    instance = new ProjectViewListener();
    page.addPartListener(instance);

  }


  private ProjectViewListener() {}

  public boolean isAtomShellPerspective() {
    // 判断当前激活的透视图是否为 atom shell 透视图
    Perspective curPerspective = PerspectiveInternalUtil.getActivePerspective();
    // False when no perspective is active; otherwise the active perspective's descriptor ID is
    // compared.
    if (curPerspective == null) {
      return false;
    }

    return ("com.drametia.atom.shell.atomshellperspective"
        .equals(curPerspective.getDesc().getId()));
  }

  @Override
  public void partActivated(IWorkbenchPartReference partRef) {
    IWorkbenchPart part = partRef.getPart(false);

    // Only project detail views are refreshed; other parts leave the hidden-part set unchanged.
    if (!(part instanceof ProjectDetailView)) {
      return;
    }

    // Example: view A is hidden (set {A}), A becomes visible again (partVisible keeps A), then A
    // is activated: it returns here without refreshing or clearing.
    if (parts.contains(part)) {
      return; // 隐藏之后，再显示，标记
    }

    ProjectDetailView detailView = (ProjectDetailView) part;
    detailView.retargetItemOnNeed();
    detailView.refreshProjectTreeToolbar(); // 项目视图的顶部工具条

    // 在切换的时候重置下

    ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
    MaterialToolTipBody.close(0);
    Project project = helper.getProject();

    // Both tab refreshes act only when the focused tab is of their type, and both pass the project
    // tree's current selection.
    resetReportCTabItem(detailView); // 刷新报表的数据
    refreshRCJCTabItem(detailView); // 当前有可能存在的《人材机编辑页签》

    MateDestUtil.regDestFrom(project);
    updateGrpListingComposite(detailView);
    LockListingAction.changeLockState(); // 根据状态更新工具条显示
    ToolbarStatusHelper.refreshUndoRedoAction();
    CTabItem tabItem = detailView.getFocusTabItem();
    ToolbarStatusHelper.refreshCommonAction(tabItem, detailView);

    // After a full refresh, a part must be hidden again before its activation is skipped.
    parts.clear();
  }

  private void refreshRCJCTabItem(ProjectDetailView detailView) {
    CTabItem tabItm = detailView.getFocusTabItem();
    if (tabItm instanceof MaterialCTabItem) {
      ((MaterialCTabItem) tabItm).selectionChanged(detailView.getProjectTreeComposite().getSelection());
    }
  }

  private void resetReportCTabItem(ProjectDetailView detailView)
  {
    CTabItem tabItm = detailView.getFocusTabItem();

    if (tabItm instanceof ReportCTabItem) {
      ((ReportCTabItem) tabItm).selectionChanged(detailView.getProjectTreeComposite().getSelection());
    }
  }

  /**
   * Refreshes every grouped listing tab but holds back the project tree's current tab so that it
   * is refreshed last. Example: tabs G1, M, G2 (current), G3 give the order G1, G3, G2; M is
   * skipped because it is not a grouped listing tab.
   */
  private void updateGrpListingComposite(final ProjectDetailView detailView) {
    CTabItem[] tabItms = detailView.getTabItems();
    CTabItem focusCItem = detailView.getProjectTreeComposite().getCurTabItem();
    CTabItem lastRefreshCItem = null;

    for (CTabItem tabItm : tabItms) {
      if (!(tabItm instanceof GrpListingCTabItem)) {
        continue;
      }

      if (focusCItem == tabItm) {
        lastRefreshCItem = focusCItem;
        continue;
      }

      refreshGrpListingCTabItem((GrpListingCTabItem) tabItm);
    }

    if (lastRefreshCItem != null) {
      refreshGrpListingCTabItem((GrpListingCTabItem) lastRefreshCItem);
    }
  }

  /**
   * Acts only when the tab's control is a GrpListingComposite; the content table's apply-range
   * selection is reset only when that table exists.
   */
  private void refreshGrpListingCTabItem(GrpListingCTabItem grpItm) {
    Control ctrl = grpItm.getControl();
    if (ctrl instanceof GrpListingComposite) {
      GrpListingComposite grpLC = (GrpListingComposite) ctrl;
      grpLC.performRefresh();
      grpLC.refreshFuncStatus();
      grpLC.getListingGridComposite().refreshWhenSwitch();
      
      ContentTableComposite contentC = grpLC.getContentComposite();
      if (contentC != null) {
        contentC.initApplyRangeSelect();
      }
    }
  }


  @Override
  public void partBroughtToTop(IWorkbenchPartReference partRef) {}

  @Override
  public void partClosed(IWorkbenchPartReference partRef) {

  }

  @Override
  public void partDeactivated(IWorkbenchPartReference partRef) {
    IWorkbenchPart part = partRef.getPart(false);
    if (part == null) {
      return;
    }

    if (!(part instanceof ProjectDetailView)) {
      return;
    }

    ProjectDetailView detailView = (ProjectDetailView) part;
    CTabItem focusTabItm = detailView.getFocusTabItem();
    if (focusTabItm == null) {
      return;
    }

    // Only a project view whose focused tab is a survey tab is refreshed on deactivation; the cast
    // relies on SurveyCTabItem implementing IViewNeedRefresh.
    if (focusTabItm instanceof SurveyCTabItem) {
      ((IViewNeedRefresh) focusTabItm).refreshView();
    }
    return;

  }

  @Override
  public void partHidden(IWorkbenchPartReference partRef) {
    IWorkbenchPart part = partRef.getPart(false);
    // Every hidden part is recorded, whatever its type, so partActivated and partVisible can
    // recognise a part that is shown again.
    parts.add(part); // 记录被隐藏的视图

    // Any open listing tooltip is disposed on every hide.
    if (ZCToolTip.tip != null) {
      ZCToolTip.tip.dispose();
    }

    MaterialToolTipBody.close(1);

  }

  @Override
  public void partInputChanged(IWorkbenchPartReference partRef) {}

  @Override
  public void partOpened(IWorkbenchPartReference partRef) {

  }

  @Override
  public void partVisible(IWorkbenchPartReference partRef) {
    IWorkbenchPart part = partRef.getPart(false);
    // A part that was not recorded clears the whole set, so earlier hides stop suppressing
    // refresh; a recorded part that is shown again keeps its entry until it is activated.
    if (parts.contains(part)) {
      return;
    }
    // 其它的清理
    parts.clear();
  }

  public static void removePart(IWorkbenchPart part) {
    // Does nothing before a listener has been registered.
    if (instance == null) {
      return;
    }
    Set<IWorkbenchPart> parts = instance.parts;
    if (parts == null) {
      return;
    }

    parts.remove(part);
  }


  // 清空所有数据
  public static void clearPartMemo() {
    // No-op before registration; afterwards the next activation of any project view performs a
    // full refresh.
    if (instance == null) {
      return;
    }
    Set<IWorkbenchPart> parts = instance.parts;
    if (parts == null) {
      return;
    }

    parts.clear();
  }


}
