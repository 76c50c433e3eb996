/*
 * Keeps one shared, non-blocking selection window for listings, quotas and materials. Callers
 * reach it through the static getInstance overloads, which create it on first use and store the
 * selection type, operation type and item to locate. When the shell exists but is hidden, these
 * overloads also reconfigure the composite and locate that item. Chosen rows flow from
 * SelectionComposite to the registered ISelectionDialogReceiver. close only hides the shell and
 * clears the receiver, so the instance and its widgets are reused; closeDialog truly closes it and
 * drops the static instance.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.WorkbenchIntenalUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * 选择窗口的主体，选择所有项，即：清单/定额/材料信息
 */
public class SelectionDialog extends CommonDialog {
    /**
     * Picks which kind of item the composite lists and which locate branch runs.
     */
    public enum SelectionType {
        LISTING, QUOTA, SYS_MATERIAL, ADD_MATERIAL, PROJECT_MATERIAL;
    }

    /** 对话框对象 **/
    private static SelectionDialog instance = null;

    /** 展开编辑区选择窗口 **/
    private SelectionComposite selectionComposite;

    /** 界面选择类型 **/
    private SelectionType selectionType;

    /** 操作类型 **/
    private OperationType operationType;

    /** 选择接收类 **/
    private ISelectionDialogReceiver selectionDialogReceiver;

    /** 当前需要定位的材料信息 **/
    private Material material;

    /** 是否最大化关闭 **/
    private boolean maxOnClose = false;

    /** 当前需要定位的定额信息 **/
    private Quota quota;

    /** 当前需要定位的清单信息 **/
    private Listing listing;

    /** 选择后关闭 **/
    private boolean closeAfterSelect = false;

    /** 工作台部件失去激活时关闭窗口 **/
    private IPartListener listener = new IPartListener() {

        public void partOpened(IWorkbenchPart part) {}

        // Any deactivated workbench part triggers this class's close, which hides the window
        // rather than disposing it.
        public void partDeactivated(IWorkbenchPart part) {
            SelectionDialog.this.close();
        }

        public void partClosed(IWorkbenchPart part) {}

        public void partBroughtToTop(IWorkbenchPart part) {}


        public void partActivated(IWorkbenchPart part) {}
    };

    @Override
    protected void registerEvent() {
        super.registerEvent();

        IWorkbench workbench = PlatformUI.getWorkbench();
        // The listener is added only when a workbench and an active window exist; close removes it
        // again through the active page.
        if (workbench == null) {
            return;
        }

        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow == null) {
            return;
        }

        activeWorkbenchWindow.getActivePage().addPartListener(listener);

    }

    public static SelectionDialog getInstance(SelectionType selectionType, OperationType operationType, Material material) {
        ensuerInstance();
        // The material is stored before delegating so locateSelectItem can use it for a
        // SYS_MATERIAL replace.
        instance.material = material;

        return getInstance(selectionType, operationType);
    }

    public static SelectionDialog getInstance(SelectionType selectionType, OperationType operationType) {
        ensuerInstance();
        // Stored even when null; setOperationType and createDialogArea then fall back to ADD.
        instance.operationType = operationType;
        return getInstance(selectionType);
    }

    public static SelectionDialog getInstance(SelectionType selectionType) {
        ensuerInstance();
        // A null type returns the instance after any fields set by the wider overloads, without
        // reconfiguring.
        if (selectionType == null) {
            return instance;
        }

        instance.selectionType = selectionType;
        // Reconfigures only a created but hidden shell; before the first open createDialogArea
        // applies these values, and a visible dialog keeps its composite as is while selectionType
        // still changes.
        if (instance.selectionComposite != null && instance.getShell() != null && (!instance.getShell().isVisible())) {
            instance.selectionComposite.setSelectionType(selectionType);
            instance.selectionComposite.updateProAndZBSBWhenNeed();
            instance.setOperationType();

            instance.locateSelectItem();

            ColorUtils.setControlBackground(instance.selectionComposite);
        }
        return instance;
    }

    private void setOperationType() {
        selectionComposite.setOperationType(operationType == null ? OperationType.ADD : operationType);
    }

    public static void ensuerInstance() {
        if (instance != null) {
            return;
        }
        // The parent is whatever shell is active on the first call; later calls reuse that
        // instance.
        final Shell shell = ShellUtils.getActiveShell();

        instance = new SelectionDialog(shell);
    }

    public static void closeDialog() {
        if (instance != null) {
            // realClose runs CommonDialog's close, bypassing this class's hiding close, so the
            // next getInstance builds a fresh dialog.
            instance.realClose();

        }
        instance = null;
    }

    private boolean realClose() {
        return super.close();
    }

    /**
     * Create the dialog.
     * @param parentShell the parent shell
     */
    private SelectionDialog(Shell parentShell) {
        super(parentShell);
        this.setShellStyle(SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        // With blocking off, open returns at once and the window stays alongside the workbench.
        setBlockOnOpen(false);
    }

    /**
     * Create contents of the dialog.
     * @param parent the parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite composite = (Composite) super.createDialogArea(parent);

        composite.setLayout(new FillLayout());

        selectionComposite = new SelectionComposite(composite, SWT.NONE, this);
        selectionComposite.setSelectionType(selectionType);
        selectionComposite.setOperationType(operationType == null ? OperationType.ADD : operationType);
        // Applies the stored locate target as soon as the widgets exist.
        locateSelectItem();
        return composite;
    }

    /**
     * Create contents of the button bar.
     * @param parent the parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createShellButton(parent);
    }

    private void createShellButton(Composite parent) {
        Button btnSelect = createButton(parent, IDialogConstants.OK_ID, "选择", false);
        btnSelect.setAlignment(SWT.CENTER);
        btnSelect.setImage(ShareIcons.getIcons("InsertSelect.png"));
        Button btnColse = createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
        btnColse.setAlignment(SWT.CENTER);
        btnColse.setImage(ShareIcons.getIcons("关闭s.png"));
    }

    @Override
    public void okPressed() {
        // Inserts using the composite's current operation type and marks the active project view
        // dirty even when nothing was inserted; closeAfterSelect is one-shot and reset before
        // closing.
        insertSelection(selectionComposite.getOperationType());
        ProjectViewUtils.setActiveDirty(true);
        if (closeAfterSelect) {
            closeAfterSelect = false;
            this.close();
        }
    }

    public void insertSelection(OperationType operationType) {
        // Without a receiver nothing is inserted.
        if (selectionDialogReceiver == null) {
            return;
        }

        // The composite may handle the insert itself and stop here, except when closeAfterSelect
        // is set.
        if (!closeAfterSelect && selectionComposite.customInsertSelection(operationType)) {
            return;
        }

        List<? extends Object> selectedElements = selectionComposite.getSelectedElements();
        if (CollectionUtil.isEmpty(selectedElements)) {
            return;
        }

        doOperationAction(selectedElements, operationType);
    }

    private void doOperationAction(List<? extends Object> lstItems, OperationType operationType) {
        // More than one selected row shows a message and inserts nothing, so each insert carries
        // exactly one element.
        if (lstItems.size() > 1) {
            DialogAssistant.openInfomation("只能选择一条数据！");
            return;
        }

        // Every operation type ends by handing the single element and its type to the receiver.
        if (operationType == OperationType.REPLACE) {// 替换操作
            if (lstItems.size() > 1) {
                DialogAssistant.openInfomation("只能选择一条数据！");
                return;
            }
            selectionDialogReceiver.insertSelection(lstItems.get(0), operationType);
        } else if (operationType == OperationType.INSERT) {
            selectionDialogReceiver.insertSelection(lstItems.get(0), operationType);
        } else {
            selectionDialogReceiver.insertSelection(lstItems.get(0), operationType);
        }
    }

    @Override
    public boolean close() {
        // Remembers whether the window was maximized so constrainShellSize can restore the initial
        // size on the next open.
        maxOnClose = getShell() == null ? false : getShell().getMaximized();
        cancelPressed();

        WorkbenchIntenalUtil.getActiveWorkbenchPage().removePartListener(listener);

        // 重置选择接收类
        selectionDialogReceiver = null;

        // Returns true without disposing the shell, keeping the instance reusable.
        return true;
    }

    @Override
    protected void cancelPressed() {
        if (getShell() != null) {
            // Hides rather than closes; the receiver is cleared only when its composite is alive
            // and gets focus back, while the material is always cleared.
            getShell().setVisible(false);
        }
        if (selectionDialogReceiver != null) {
            Composite composite = selectionDialogReceiver.getCurrentComposite();
            if (composite != null && !composite.isDisposed()) {
                composite.setFocus();
                selectionDialogReceiver = null;
            }
        }
        this.material = null;
    }

    public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
        this.selectionDialogReceiver = selectionDialogReceiver;
        // Before createDialogArea has run the receiver is only stored here and not passed to the
        // composite.
        if (selectionComposite != null) {
            selectionComposite.setSelectionDialogReceiver(selectionDialogReceiver);
        }
    }

    private void locateSelectItem() {
        // The material is used only for a SYS_MATERIAL replace; listing and quota targets also
        // clear the material. The listing and quota fields are never cleared, so they persist
        // between opens.
        if (selectionType == SelectionType.SYS_MATERIAL && operationType == OperationType.REPLACE) {// 如果是材料替换
            if (material != null) {
                selectionComposite.locateMaterial(material);
            }
        } else if (selectionType == SelectionType.LISTING && listing != null) {// 如果是清单插入
            selectionComposite.locateListing(listing);
            material = null;
        } else if (selectionType == SelectionType.QUOTA && quota != null) {// 如果是定额插入
            // Loads the quota's definition before locating, so the quota is searched within that
            // definition.
            selectionComposite.updateQuotaDB(quota.getQuotaDef());
            selectionComposite.locateQuota(quota);
            material = null;
        }
    }

    @Override
    protected void constrainShellSize() {
        // After a maximized close the next open restores 1200x600 at DialogUtil's initial location
        // before the normal constraint.
        if (getShell() != null && maxOnClose) {
            getShell().setSize(getInitialSize());
            getShell().setLocation(DialogUtil.getInitialLocation(getShell().getSize()));
        }
        super.constrainShellSize();
    }

    /**
     * Configure the shell so that various decorations are set.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择窗");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(1200, 600);
    }

    /**
     * Only a Quota or Listing element is stored as the locate target; any other type is ignored.
     */
    public static SelectionDialog getInstance(SelectionType selectionType, OperationType operationType, Object element) {
        ensuerInstance();
        if (element instanceof Quota) {
            instance.quota = (Quota) element;
        } else if (element instanceof Listing) {
            instance.listing = (Listing) element;
        }
        return getInstance(selectionType, operationType);
    }

    public ISelectionDialogReceiver getSelectionDialogReceiver() {
        return selectionDialogReceiver;
    }

    /**
     * Does nothing when no instance exists or its shell has not been created yet.
     */
    public static void setSelectedQuotaDefCode(String selectedQuotaDefCode) {
        if (instance == null) {
            return;
        }
        if (instance.getShell() != null) {
            instance.updateSelectionQuotaDefCode(selectedQuotaDefCode);
        }
    }

    private void updateSelectionQuotaDefCode(String selectedQuotaDefCode) {
        if (selectionComposite == null) {
            return;
        }
        selectionComposite.setSelectedQuotaDefCode(selectedQuotaDefCode);
    }

    /**
     * 选择后关闭对话框
     * @param closeAfterSelect
     */
    public void setCloseAfterSelect(boolean closeAfterSelect) {
        this.closeAfterSelect = closeAfterSelect;
    }
}
