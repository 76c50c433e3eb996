/*
 * Updates the window title, toolbars and menus as project views are activated or closed in the
 * atom shell perspective. The static add method registers one instance on the page, plus a
 * perspective listener that resets the title to the application name when a different perspective
 * becomes active. partActivated keeps the last activated reference in priorPartRef. For a project
 * view it maps the view's secondary ID to a project and may switch the active project. It then
 * enables the save, close, audit, control, bid and export actions from that project's state.
 * partClosed closes the project, and once none are open it disables saving and closes the
 * perspective asynchronously.
 */
package com.drametia.atom.shell.frame.views.listener;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.authority.FunctionSwitcher;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.ui.util.ActionOperation;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * 类文件名称： ProjectViewUIListener.java
 *
 * 包     路 径：com.drametia.atom.shell.frame.views.listener
 *
 */

public class ProjectViewUIListener implements IPartListener2 {
  private static ProjectViewUIListener instance = null;
  /**
   * Last reference handled by partActivated; a repeat of it is ignored, and it decides whether
   * adjustActiveProject switches the active project.
   */
  private IWorkbenchPartReference priorPartRef;


  /**
   * Registers only on the first call, so the perspective listener is added only to the first
   * page's window.
   */
  public static void addProjectViewListenr(final WorkbenchPage page) {
    if (instance != null) {
      return;
    }

    instance = new ProjectViewUIListener();
    page.addPartListener(instance);

    IWorkbenchWindow window = page.getWorkbenchWindow();
    window.addPerspectiveListener(new IPerspectiveListener() {
      @Override
      public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        // 按照透视图是否处于显示状态刷新标题，而不是按照项目来判断
        if (!"com.drametia.atom.shell.atomshellperspective".equals(perspective.getId())) {
          Shell shell = page.getWorkbenchWindow().getShell();
          shell.setText(ApplicationInfo.ApplicationName);
        }
      }

      @SuppressWarnings("unused")
      @Override
      public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
          String changeId) {}
    });
  }

  private ProjectViewUIListener() {}

  @SuppressWarnings("unused")
  public boolean isAtomShellPerspective() {
    // 判断当前激活的透视图是否为 atom shell 透视图
    Perspective curPerspective = PerspectiveInternalUtil.getActivePerspective();
    if (curPerspective == null) {
      return false;
    }

    return ("com.drametia.atom.shell.atomshellperspective"
        .equals(curPerspective.getDesc().getId()));
  }

  /**
   * Parses a view's secondary ID as a project ID: "12" gives 12, and text that is not an integer
   * gives -1.
   */
  @Deprecated
  private int getViewSecondaryID(String secondaryID) {
    if (!NumberUtil.isInt(secondaryID)) {
      return -1;
    }

    return Integer.valueOf(secondaryID);
  }

  @Override
  public void partActivated(IWorkbenchPartReference partRef) {
    if (priorPartRef == partRef) {
      return; // 如果是相同的视图句柄
    }

    // Outside the atom shell perspective only the reference is remembered, so returning to a
    // project view later still counts as a change.
    if (!isAtomShellPerspective()) {
      priorPartRef = partRef;
      return;
    }

    IWorkbenchPart part = partRef.getPart(false);

    if (!(part instanceof ProjectDetailView)) {
      // 激活的是除项目之外的其他视图
      SpecialCharDialog.getInstance().close();
      SelectionDialog.closeDialog();
      priorPartRef = partRef;
      return;
    }

    IViewReference viewRef = (IViewReference) partRef;
    // A project view's secondary ID carries its project ID; without a helper for it the method
    // returns before priorPartRef is updated.
    int prjBrfID = getViewSecondaryID(viewRef.getSecondaryId());
    if (partRef instanceof IViewReference) {
      ProjectHelper helper = ProjectHelperManager.getInstance().getProjectHelper(prjBrfID);
      if (helper == null) {
        return; // 如果没有 helper
      }
    }

    // setWindowTitle reads the active project helper, so any switch of the active project must
    // happen first.
    adjustActiveProject(partRef, prjBrfID);
    Shell curShell = ShellUtils.getActiveShell();
    setWindowTitle(curShell);

    ActionOperation.setSaveAction(true); // 项目保存
    ActionOperation.setCloseAction(true); // 项目关闭
    setOwnerActionEnable(true);
    // Makes the three project action sets visible whenever a project view is activated.
    ActionInternalUtil.showActionSet(new String[] {"com.drametia.atom.shell.projectb.bidlistSet",
        "com.drametia.atom.shell.projecta.invitelistSet",
        "com.drametia.atom.shell.projectc.auditSet"});

    Project project = ProjectViewUtils.getActiveProject();
    // 审核的工具条状态更新
    CostAuditExecuteAction.changeState(project.isInAuditing());
    CostAuditExecuteAction.setClearAuditActionEnable(project.isInAuditing());

    // 控制价工具条状态更新
    CostControlExecuteAction.changeState(project.isInModel());
    CostControlExecuteAction.changeLockState(project.isControlPriceEditable()); // 锁定状态
    setControlAndAuditActionStatus(project);
    
    // 将焦点置于项目树
    ProjectDetailView detailView = (ProjectDetailView) part;
    detailView.getProjectTreeComposite().getGrid().forceFocus();

    CostItem costItem = detailView.getSelectedItem();
    
    // Without the progress settlement service the selected node counts as having no contract.
    boolean hasContract = false;
    // 判断当前选中节点是否存在对应的合同
    IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
    if (service != null) {
       hasContract = service.hasContract(costItem);
    }
    
    // The concrete fee actions are enabled only for a 17 cost quota project whose selected node
    // has no contract.
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.delconcretefee", project.is17CostQuota() && !hasContract);
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.concretefee", project.is17CostQuota() && !hasContract);
    ProjectHelperManager.getInstance().notifyListeners(project, ProjectEvent.CHANGE);
    // 判断当前的计价类型是否为清单
    if (project.isSListingCalcType()) {
       // The listing calc type disables both export actions; otherwise their state is left to the
       // function switcher under the named function.
       ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportZBFileAction", false);
       ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportTBFileAction", false);
    } else {
       ActionOperation operations = new ActionOperation();
       FunctionSwitcher functionSwitch = FunctionSwitcherFactory.getFuncSwitch();
       operations.set(new String[] {"com.drametia.mole.zb.exportTBFileAction", "com.drametia.mole.zb.exportZBFileAction"});
       functionSwitch.toggleFunction(operations, "导出TB投标文件");
       operations.clear();
    }
  }

  /**
   * Sets the title from the active project. A read-only project, or one with an empty file path,
   * shows the application name alone. Otherwise the title is the name, two spaces, then the path
   * joined with the file name. Example: path proj and file a.xml give "App  proj/a.xml" where '/'
   * is the separator. A null shell or no active helper leaves the title unchanged.
   */
  public static void setWindowTitle(Shell curShell) {
    // 刷新项目标题
    if (curShell == null) {
      return; // 参数检查
    }

    // 获取项目内容
    ProjectHelper curHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
    if (curHelper == null) {
      return; // 内容检查
    }

    ProjectDataModel prjModel = curHelper.getCurPrjDataModel();
    String appName = ApplicationInfo.ApplicationName; // 应用程序的名称

    {
      String fileName = appName;
      if (!curHelper.isReadOnly())
      // 只读的项目不显示目录和文件的地址
      {
        String filePath = prjModel.getFilePath();
        if (StringUtil.isStringEmptyOrNull(filePath)) {
          curShell.setText(appName);
          return;
        }
        File prjFile = new File(filePath, prjModel.getFileName());
        fileName = new StringBuilder(String.valueOf(appName)).append("  ").append(prjFile.getPath()).toString();
      }
      curShell.setText(fileName);
    }
  }

  /**
   * Changes the active project only when the previously activated part was a project view; in
   * either case this reference becomes the new prior one.
   */
  private void adjustActiveProject(IWorkbenchPartReference partRef, int projectID) {
    // 上一个激活的是项目视图时，调整当前激活的项目
    if ((priorPartRef != null) && (priorPartRef.getPart(false) instanceof ProjectDetailView)) {
      ProjectHelperManager.getInstance().setActiveProjectBrfID(projectID);
    }
    priorPartRef = partRef;
  }

  public void partClosed(IWorkbenchPartReference partRef) {
    // Outside the atom shell perspective, closing a part does nothing.
    if (!isAtomShellPerspective()) {
      return;
    }

    if (partRef.getPart(false) instanceof ProjectDetailView) // 处理项目关闭
    {
      IViewReference viewRef = (IViewReference) partRef;
      String secondaryID = viewRef.getSecondaryId();
      // Parsed the same way as in partActivated, so a secondary ID that is not an integer passes
      // -1.
      int projectID = getViewSecondaryID(secondaryID);
      ProjectHelperManager.getInstance().closeProject(projectID);

      // 关闭相关的对话框
      SelectionDialog.closeDialog();
      QuotaDetailDialog.closeDialog();
      SpecialCharDialog.getInstance().close();
    }

    // The count is taken once after the close; the runnable below uses this captured value, not a
    // fresh count.
    final int openSize = ProjectHelperManager.getInstance().getOpenSize();
    // 提取当前打开的个数，进行异步关闭动作
    if (openSize == 0)
    {
      ActionOperation.setSaveAction(false); // 项目保存
      ActionOperation.setCloseAction(false); // 项目关闭
    }

    // Posted on every close handled here but acts only when no project was open; asyncExec defers
    // the perspective close until after this callback returns.
    Display.getDefault().asyncExec(new Runnable() {
      @Override
      public void run() {
        if (openSize == 0) { // 执行异步关闭动作
          PerspectiveInternalUtil.closePerspective("com.drametia.atom.shell.atomshellperspective");
        }
      }
    });// 异步关闭透视图

  }

  /**
   * Syncs the check state, tooltip and enablement of the audit, bid and control toggles with the
   * project's modes. Bid needs a 17 cost quota and no control mode, and control needs no bid mode,
   * so each mode blocks the other.
   */
  @SuppressWarnings("unused")
  private void setControlAndAuditActionStatus(Project project) {
    // 审核模式
    ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.CostAuditExecuteAction", project.isInAuditing());
    ActionInternalUtil.setToolTipText("com.drametia.atom.shell.CostAuditExecuteAction",
          project.isInAuditing() ? "退出审核" : "进入审核");
    
    // 指定审核
    ActionInternalUtil.setToolBarActionEnable("com.drametia.atom.shell.AssignAuditExecuteAction", project.isInAuditing());

    // 投标模式
    ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.CostBidExecuteAction", project.isInBiding());
    ActionInternalUtil.setToolTipText("com.drametia.atom.shell.CostBidExecuteAction",
          project.isInBiding() ? "退出投标" : "进入投标"); 
    
    ActionInternalUtil.setToolBarActionEnable("com.drametia.atom.shell.CostBidExecuteAction",
          CostQuotaUtil.is17CostQuota(project) && !project.isInControlling());

    // 控制价模式
    ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.CostControlExecuteAction", project.isInControlling());
    ActionInternalUtil.setToolTipText("com.drametia.atom.shell.CostControlExecuteAction",
          project.isInControlling() ? "退出控制价" : "进入控制价");

    ActionInternalUtil.setToolBarActionEnable("com.drametia.atom.shell.CostControlExecuteAction", !project.isInBiding());
    
    // Outside model mode the budget-to-control and edit-lock actions are disabled; in model mode
    // the lock's check state mirrors whether the control price is editable.
    if (!project.isInModel())
    {
       ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", false);
       ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", false);
    } else {
       ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.ControlEditLockAction", project.isControlPriceEditable());
       ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", true);
    }
    
  }

  /**
   * Applies one enable flag to the close, save, save-as, combine and template-save actions, then
   * re-evaluates the menu items controlled by the function switcher.
   */
  private void setOwnerActionEnable(boolean enable) {
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closeAction", enable); // 关闭项目
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closetoolbarAction", enable);
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.savetoolbarAction", enable); // 保存项目
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAction", enable); // 保存项目
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveas", enable); // 项目另存为
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.combineProjectAction", enable); // 合并子项
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAsTempAction", enable);
    resetMenuStatus();
  }

  private void resetMenuStatus() {
    // Any exception from the function switcher is caught and dropped, so activation carries on.
    try {
      ActionOperation operations = new ActionOperation();
      operations.set(new String[] {"com.drametia.atom.shell.ui.action.ExportRecordFeatureAction"});
      FunctionSwitcher functionSwitch = FunctionSwitcherFactory.getFuncSwitch();
      functionSwitch.toggleFunction(operations, "导出业绩备案");
      operations.clear();

      operations.set(new String[] {"com.drametia.atom.shell.ui.action.SettingAccessAction"});
      functionSwitch.toggleFunction(operations, "设置工程权限");
    } catch (Exception e) {

    }

  }


  @SuppressWarnings("unused")
  public void partBroughtToTop(IWorkbenchPartReference partRef) {}


  public void partDeactivated(IWorkbenchPartReference partRef) {
    // Closes the quota detail dialog whenever any part is deactivated, whatever the perspective.
    QuotaDetailDialog.closeDialog();
  }


  @SuppressWarnings("unused")
  public void partHidden(IWorkbenchPartReference partRef) {}


  @SuppressWarnings("unused")
  public void partInputChanged(IWorkbenchPartReference partRef) {}


  @SuppressWarnings("unused")
  public void partOpened(IWorkbenchPartReference partRef) {}


  @SuppressWarnings("unused")
  public void partVisible(IWorkbenchPartReference partRef) {}

}
