/*
 * Shows a modal dialog that lists, in a checkable tree, the unit projects of the current unit's
 * root Project that share its unit-project type, and copies the fee settings held by a
 * FeeRateComposite onto every unit the user checks. createDialogArea builds the tree and fills it
 * through a filtering content provider. It then walks the created items to colour units whose spec
 * listings carry their own condition sets, recording that in hasOwnConSet, and only afterwards
 * builds the option check boxes, because the spec-reset box depends on that flag. Pressing Apply
 * gathers the checked units, optionally clears their separate settings, applies the condition set,
 * cost table and rates, recalculates the whole Project and closes the dialog.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.shell.ui.checkTree.CheckTreeContentProvider;
import com.drametia.atom.shell.ui.checkTree.CheckTreeLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.feerate.service.BatchSetFeeRateServiceImpl;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * 将当前单位工程的取费设置应用到其它相同类别的单位工程
 */
public class FeeRateApplyUnitPrjDialog extends CommonDialog {
    /**
     * Viewer that checks all children when a container is checked and grays partly checked
     * parents; tree is its underlying widget, and every item walk in this class reads the widget
     * directly.
     */
    private ContainerCheckedTreeViewer treeViewer;
    private Tree tree;
    /**
     * Source unit project; stays null when the constructor gets another kind of CostItem, in which
     * case the tree gets no input and stays empty.
     */
    private UnitProject unitProject;
    /**
     * Supplies the condition set, cost table template and scheme name that Apply copies to the
     * checked units.
     */
    private FeeRateComposite feeRatecomposite;

    /**
     * chkSpec is created only when some listed unit has a spec listing with its own condition set;
     * otherwise it stays null, and Apply reads null as not resetting spec settings.
     */
    private Button chkSpec;
    private Button chkQuota, chkApplyRate;
    private String CHECK_SPEC_TEXT = "取消分部工程的独立取费";
    private String CHECK_QUOTA_TEXT = "取消定额的独立取费";
    private Composite cmpRemark;
    /**
     * Set to true by the colouring walks when any listed unit has such a spec listing; nothing
     * sets it back to false.
     */
    private boolean hasOwnConSet = false;

    public FeeRateApplyUnitPrjDialog(Shell parentShell, FeeRateComposite feeRatecomposite, CostItem costItem) {
        super(parentShell);
        // Without a resize flag the dialog keeps the size from getInitialSize and blocks its
        // parent window while open.
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
        if (costItem instanceof UnitProject) {
            unitProject = (UnitProject) costItem;
        }
        this.feeRatecomposite = feeRatecomposite;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = LayOutUtil.createFillGridLayout();
        container.setLayout(gridLayout);
        // Order matters here: cmpRemark must exist before createCheckBox adds to it, setTreeInput
        // must expand the tree before initTreeColor walks its items, and initTreeColor must set
        // hasOwnConSet before createCheckBox decides whether to create chkSpec. The last step
        // checks every item, so the source unit itself also starts checked.
        createCheckTree(container);
        createRemark(container);
        setTreeInput();
        initTreeColor();
        createCheckBox();
        doSelectAction(true);
        return container;
    }

    private void createCheckBox() {
        HComposite composite = new HComposite(cmpRemark, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        if (isHasOwnConSet() && chkSpec == null) {
            //只有当单位工程下的分部有独立取费时才显示
            chkSpec = WidgetFactory.createCheckButton(composite, CHECK_SPEC_TEXT, null);
        }
        // These two boxes are always created, so Apply reads them without null checks; together
        // with chkSpec they fill one three-column row under the remark label.
        chkQuota = WidgetFactory.createCheckButton(composite, CHECK_QUOTA_TEXT, null);
        chkApplyRate = WidgetFactory.createCheckButton(composite, "重设独立取费定额费率", null);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return super.createCustomButtonBar(parent);
    }

    private void createRemark(Composite parent) {
        cmpRemark = new HComposite(parent, SWT.NONE);
        cmpRemark.setLayout(new GridLayout());
        cmpRemark.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(cmpRemark, SWT.NONE);
        label.setText("注：根据勾选节点应用取费设置的计价条件、费率、取费方案到其它相同单位工程类别的单位工程。");
        label.setForeground(ColorUtils.COLOR_BLUE);

    }

    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;
        createSelectComposite(parent);
    }

    private void setTreeInput() {
        // The tree input is the whole Project above the unit. expandAll makes the viewer create
        // every nested TreeItem, which the colouring, checking and collecting walks need because
        // they read items rather than model objects.
        if (unitProject != null) {
            IBaseItem root = unitProject.getRoot();
            if (root instanceof Project) {
                treeViewer.setInput((Project) root);
                treeViewer.expandAll();
            }
        }
    }

    /**
     * 初始化树上的颜色
     *
     */
    private void initTreeColor() {
        // Top-level units whose spec listings have their own condition sets turn pink; units
        // nested under other items are handled by setTreeItemColor and turn red instead. Every
        // child of a unit is assumed to be a SpecListing.
        TreeItem[] treeItems = tree.getItems();
        if (CollectionUtil.isEmpty(treeItems))
            return;
        for (TreeItem item : treeItems) {
            Object obj = item.getData();
            if (obj instanceof UnitProject) {
                UnitProject unitProject = (UnitProject) obj;
                List<BaseItem> items = unitProject.getChildren();
                for (BaseItem baseItem : items) {
                    SpecListing specListing = (SpecListing) baseItem;
                    if (specListing.hasOwnCondSet()) {
                        item.setForeground(ColorUtils.COLOR_PINK);
                        setHasOwnConSet(true);
                    }
                }
            } else {
                setTreeItemColor(item);
            }
        }
    }

    /**
     * Recurses through non-unit items until it reaches unit items, which the content provider
     * makes leaves, and marks the flag on the way.
     */
    private void setTreeItemColor(TreeItem item) {
        TreeItem[] itemChildren = item.getItems();
        if (CollectionUtil.isEmpty(itemChildren))
            return;
        for (TreeItem treeItem : itemChildren) {
            Object obj = treeItem.getData();
            if (!(obj instanceof UnitProject)) {
                setTreeItemColor(treeItem);
            } else {
                UnitProject unitProject = (UnitProject) obj;
                List<BaseItem> items = unitProject.getChildren();
                if (!CollectionUtil.isEmpty(items)) {
                    for (BaseItem baseItem : items) {
                        SpecListing specListing = (SpecListing) baseItem;
                        if (specListing.hasOwnCondSet()) {
                            treeItem.setForeground(ColorUtils.COLOR_RED);
                            setHasOwnConSet(true);
                        }
                    }
                }
            }
        }
    }

    private void setDefaultSelect() {
        // Checks the source unit's item and then recomputes only its direct parent; grandparents
        // keep their state.
        if (unitProject == null) return;
        TreeItem treeItem = TreeUtil.findItemByData(tree.getItems(), this.unitProject);
        if (treeItem != null) {
            treeItem.setChecked(true);
            treeItem.setGrayed(false);
            setSelectionParent(treeItem.getParentItem());
        }
    }

    private void setSelectionParent(TreeItem item) {
        if (item != null) {
            // A parent becomes checked if any child is checked, and grayed only if some child is
            // also unchecked or grayed. Example: children {checked, unchecked} give checked and
            // grayed; {checked, checked} give checked, not grayed; {unchecked, unchecked} give
            // unchecked, not grayed.
            boolean containsChecked = false;
            boolean containsUnchecked = false;
            for (TreeItem treeItem : item.getItems()) {
                containsChecked = containsChecked || treeItem.getChecked();
                containsUnchecked = containsUnchecked || !treeItem.getChecked() || treeItem.getGrayed();
            }
            item.setChecked(containsChecked);
            item.setGrayed(containsChecked && containsUnchecked);
        }
    }

    private void createSelectComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout grdLayout = new GridLayout(2, false);
        grdLayout.marginWidth = 0;
        grdLayout.marginHeight = 0;
        grdLayout.horizontalSpacing = 5;
        composite.setLayout(grdLayout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Select all and select none both rerun doSelectAction over the whole tree.
        WidgetFactory.createButton(composite, "全选", ShareIcons.getIcons("全选.png"),
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doSelectAction(true);
                }
            });
        WidgetFactory.createButton(composite, "全不选", ShareIcons.getIcons("全不选.png"),
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doSelectAction(false);
                }
            });
    }

    private void doSelectAction(boolean checked) {
        // An empty tree, for example when unitProject is null, makes this a no-op.
        TreeItem[] items = tree.getItems();
        if (CollectionUtil.isEmpty(items))
            return;
        for (TreeItem treeItem : items) {
            setChecked(treeItem, checked);
        }
    }

    private void setChecked(TreeItem item, boolean status) {
        // Grayed is cleared on every item because all descendants get the same state, so no parent
        // is left partly checked.
        item.setChecked(status);
        item.setGrayed(false);
        TreeItem[] items = item.getItems();
        if (CollectionUtil.isEmpty(items)) return;
        for (TreeItem treeItem : items) {
            setChecked(treeItem, status);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridLayout gridLayout = (GridLayout) parent.getLayout();
        // Adds two columns to those the superclass set, one for Apply and one for Cancel.
        gridLayout.numColumns += 2;
        gridLayout.horizontalSpacing = 5;

        Button btnApply = new Button(parent, SWT.PUSH);
        btnApply.setText("应用");
        btnApply.setImage(ShareIcons.getIcons("ok.png"));
        btnApply.setLayoutData(new GridData(80, SWT.DEFAULT));
        btnApply.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                //处理应用
                doBtnApplyAction();
            }
        });

        Button btnCancel = new Button(parent, SWT.PUSH);
        btnCancel.setText("取消");
        btnCancel.setImage(ShareIcons.getIcons("cancel.png"));
        btnCancel.setLayoutData(new GridData(80, SWT.DEFAULT));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelPressed();
            }
        });
    }

    private void doBtnApplyAction() {
        // getCheckedUnitPrjs returns null for an empty tree or, after showing its own message,
        // when no unit is checked; in both cases nothing changes and the dialog stays open.
        List<UnitProject> lstUnitPrjs = getCheckedUnitPrjs();
        if (CollectionUtil.isEmpty(lstUnitPrjs)) return;
        //处理计价综合设置处理
        String costTabScheme = feeRatecomposite.getCostTabSchemeName();
        CondSet condSet;
        try {
            // The condition set is cloned once, before the loop, and that same clone is passed to
            // every checked unit. If cloning fails, the catch below runs before any unit is
            // touched.
            condSet = feeRatecomposite.getCondSet().clone();
            CostTab costTabTemplate = feeRatecomposite.getCostTabTemplate();
            // One batch service serves the whole run; it is bound to the root Project and gets the
            // apply-rate box's state.
            BatchSetFeeRateServiceImpl batchRateService = new BatchSetFeeRateServiceImpl((Project) unitProject.getRoot(), false, chkApplyRate.getSelection());
            // chkSpec is null when no unit had a separate spec condition set, and that reads as
            // not resetting.
            boolean isCancel = chkSpec == null ? false : chkSpec.getSelection();
            // For each unit the steps run in this order: optional spec reset, optional quota reset
            // (its returned text is shown in an information box once per unit), fee settings,
            // rates, quota rates, then a downward and an upward calc notification.
            for (UnitProject unitPrj : lstUnitPrjs) {
                //如果取消分部的独立取费设置
                if (isCancel) FeeRateService.resetAllSpecListingSetting(unitPrj);
                //取消定额的独立取费
                if (chkQuota.getSelection())
                    DialogAssistant.openInfomation(FeeRateService.setQuotaTemplate(unitPrj));
                //应用取费设置
                FeeRateService.applyFeeSettingToUnitPrj(unitPrj, condSet, null, costTabTemplate, costTabScheme);
                //应用费率
                FeeRateService.applyRates(unitPrj, true);
                feeRateApplyToQuotas(batchRateService, unitPrj);
                unitPrj.calcNotify(unitPrj, IMessage.MsgType.DOWNMSG_TYPE);
                unitPrj.calcNotify(unitPrj, IMessage.MsgType.UPMSG_TYPE);
            }
            // After all units are changed, the root Project is recalculated once and okPressed
            // closes the dialog.
            IBaseItem item = unitProject.getRoot();
            if (item instanceof Project) {
                ((Project) item).calc();
            }
            super.okPressed();
        } catch (CloneNotSupportedException e) {
            // The exception is only printed; no message is shown and the dialog stays open.
            e.printStackTrace();
        }
    }

    private void feeRateApplyToQuotas(BatchSetFeeRateServiceImpl batchRateService, UnitProject unitPrj) {
        // Quota rates are reapplied only when the apply-rate box is checked and the quota-cancel
        // box is not. Rate on with quota off applies them, rate on with quota on skips, and rate
        // off always skips.
        if (!chkApplyRate.getSelection()) return;
        if (chkQuota.getSelection()) return;
        batchRateService.applyRateForQuota(unitPrj);
    }

    private List<UnitProject> getCheckedUnitPrjs() {
        List<UnitProject> lstUnitPrj = new ArrayList<UnitProject>();
        // Descends through non-unit items and takes unit items that are checked and not grayed.
        TreeItem[] items = tree.getItems();
        if (CollectionUtil.isEmpty(items))
            return null;
        for (TreeItem item : items) {
            Object obj = item.getData();
            if (!(obj instanceof UnitProject)) {
                getCheckedUnitPrjs(lstUnitPrj, item);
            } else if (item.getChecked() && !item.getGrayed()) {
                UnitProject unitPrj = (UnitProject) obj;
                lstUnitPrj.add(unitPrj);
            }
        }
        if (CollectionUtil.isEmpty(lstUnitPrj)) {
            DialogAssistant.openInfomation("您尚未选择单位工程,请选择后点击【应用】按钮！");
            return null;
        }
        return lstUnitPrj;
    }

    private void getCheckedUnitPrjs(List<UnitProject> lstUnitPrj, TreeItem item) {
        // Adds matches to lstUnitPrj in tree order; a null list or item, or an item without
        // children, adds nothing.
        if (lstUnitPrj == null || item == null) return;
        TreeItem[] items = item.getItems();
        if (CollectionUtil.isEmpty(items)) return;
        for (TreeItem treeItem : items) {
            Object obj = treeItem.getData();
            if (!(obj instanceof UnitProject)) {
                getCheckedUnitPrjs(lstUnitPrj, treeItem);
            } else if (treeItem.getChecked() && !treeItem.getGrayed()) {
                UnitProject unitPrj = (UnitProject) obj;
                lstUnitPrj.add(unitPrj);
            }
        }
    }

    private void createCheckTree(Composite composite) {
        // Because check states are linked, checking a project or sub project node checks every
        // unit listed under it.
        treeViewer = new ContainerCheckedTreeViewer(composite, SWT.CHECK | SWT.BORDER);
        treeViewer.setContentProvider(new CheckTreeContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {
                return filterChildren(parentElement);
            }

            @Override
            public boolean hasChildren(Object element) {
                // Only Project and SubProject items can expand, so units are leaves and their spec
                // listings never show. The answer uses the unfiltered children, so a container
                // whose children are all filtered out can still report children.
                if (!(element instanceof CostItem)) return false;
                CostItem costItm = (CostItem) element;
                if (costItm instanceof UnitProject) return false;
                if (costItm instanceof SubProject || costItm instanceof Project) {
                    return costItm.hasChildren();
                }
                return false;
            }
        });
        treeViewer.setLabelProvider(new CheckTreeLabelProvider());
        tree = treeViewer.getTree();
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    private Object[] filterChildren(Object parent) {
        //如果是单位工程,直接退出
        if (parent instanceof UnitProject) return new Object[0];
        // Any other parent is cast to CostItem.
        CostItem costItem = (CostItem) parent;
        List<BaseItem> children = costItem.getChildren();
        if (CollectionUtil.isEmpty(children)) return new Object[0];
        List<BaseItem> items = new ArrayList<BaseItem>();
        // Keeps every child that is neither a unit nor a sub project, keeps a sub project only if
        // subPrjFilterChildren accepts it, and keeps a unit only if its type matches the source
        // unit's. unitProject is read here, so it must be non-null whenever the tree has input,
        // which setTreeInput ensures.
        for (Object object : children) {
            if (!(object instanceof UnitProject)) {
                if (!(object instanceof SubProject)) {
                    items.add((BaseItem) object);
                    continue;
                }
                if (subPrjFilterChildren((SubProject) object))
                    items.add((BaseItem) object);
            } else {
                UnitProject unitPrj = (UnitProject) object;
                //仅仅将同一类别的单位工程加到树上
                if (StringUtil.sameStr(unitPrj.getUnitProjectType(), unitProject.getUnitProjectType()))
                    items.add(unitPrj);
            }
        }
        return items.toArray();
    }

    private boolean subPrjFilterChildren(SubProject subPrj) {
        // Only the sub project's direct children are examined. A sub project whose matching units
        // sit one level deeper, under another sub project, is left out.
        if (!subPrj.hasChildren()) return false;
        List<BaseItem> subChild = subPrj.getChildren();
        for (BaseItem subItem : subChild) {
            if (!(subItem instanceof UnitProject)) continue;
            UnitProject unitPrj = (UnitProject) subItem;
            //只要分部工程下面存在一个单位工程类别和本单位工程相同,则加此分部
            if (StringUtil.sameStr(unitPrj.getUnitProjectType(), unitProject.getUnitProjectType()))
                return true;
        }
        return false;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial width and height in pixels.
        return new Point(540, 500);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("应用取费设置到其它单位工程");
    }

    /**
     * Read by createCheckBox; it gives a meaningful answer only after initTreeColor has run.
     */
    public boolean isHasOwnConSet() {
        return hasOwnConSet;
    }

    public void setHasOwnConSet(boolean hasOwnConSet) {
        this.hasOwnConSet = hasOwnConSet;
    }
}
