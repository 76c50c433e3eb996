/*
 * Resets per-item flags on cost items. The user picks a scope (the whole project or the selected
 * node), the item types (caption, listing, quota, material) and the properties to clear (selected
 * state, remark, tag, main flag). The check boxes have no listeners; okPressed reads them through
 * readUserOption, which collects the checked labels into typeSet and clearSet. It then resolves
 * the root item, asks for confirmation with a summary built by setToString, and calls one clear
 * method per chosen type. Each clear method loops over its items once for every requested
 * property.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ClearRemarkOptionDialog extends CommonDialog {
    /**
     * Labels double as keys: readUserOption stores each checked button's text, and the clear
     * methods test clearSet against these same constants, so changing a text changes what gets
     * matched.
     */
    private static final String TAG = "标记";
    private static final String REMARK = "批注";
    private static final String SELECT = "选中";
    private static final String MAIN = "主要";

    private CostItem curItem;
    /**
     * Starts true to match the preselected whole-project radio button; the two radio listeners
     * update it.
     */
    private boolean allProject = true;
    /**
     * LinkedHashSet keeps the checked labels in button order, so the confirmation text lists them
     * as they appear in the dialog.
     */
    private Set<String> typeSet = new LinkedHashSet<>();
    private Set<String> clearSet = new LinkedHashSet<>();

    private Group grpType;
    private Group grpClear;

    public ClearRemarkOptionDialog(Shell parentShell, CostItem curItem) {
        super(parentShell);
        this.curItem = curItem;
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("一键清理");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);

        createRangeGrp(cmpContainer);
        createTypeGrp(cmpContainer);
        createClearGrp(cmpContainer);
        return cmpContainer;
    }

    private void createClearGrp(Composite cmpContainer) {

        grpClear = new Group(cmpContainer, SWT.NONE);
        grpClear.setText("清理内容");
        // Four equal columns put the four check boxes of this group on a single row.
        grpClear.setLayout(new GridLayout(4, true));
        grpClear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


        Button btnSel = new Button(grpClear, SWT.CHECK);
        btnSel.setText(SELECT);
        btnSel.setSelection(true);
        btnSel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnRemark = new Button(grpClear, SWT.CHECK);
        btnRemark.setText(REMARK);
        btnRemark.setSelection(true);
        btnRemark.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnTag = new Button(grpClear, SWT.CHECK);
        btnTag.setText(TAG);
        btnTag.setSelection(true);
        btnTag.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Unlike the other three properties, the main flag starts unchecked.
        Button btnMain = new Button(grpClear, SWT.CHECK);
        btnMain.setText(MAIN);
        btnMain.setSelection(false);
        btnMain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * The type labels set here are matched as string literals in okPressed, so they must stay
     * identical for a type to be cleared.
     */
    private void createTypeGrp(Composite cmpContainer) {
        grpType = new Group(cmpContainer, SWT.NONE);
        grpType.setText("类型");
        grpType.setLayout(new GridLayout(4, true));
        grpType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnCap = new Button(grpType, SWT.CHECK);
        btnCap.setText("章节");
        btnCap.setSelection(true);
        btnCap.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnListing = new Button(grpType, SWT.CHECK);
        btnListing.setText("清单");
        btnListing.setSelection(true);
        btnListing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnQuota = new Button(grpType, SWT.CHECK);
        btnQuota.setText("定额");
        btnQuota.setSelection(true);
        btnQuota.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnMaterial = new Button(grpType, SWT.CHECK);
        btnMaterial.setText("材料");
        btnMaterial.setSelection(true);
        btnMaterial.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    }

    private void createRangeGrp(Composite cmpContainer) {
        Group grp = new Group(cmpContainer, SWT.NONE);
        grp.setText("清理范围");
        grp.setLayout(new GridLayout(2, true));
        grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnAll = new Button(grp, SWT.RADIO);
        btnAll.setText("整个工程");
        btnAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                allProject = true;
            }
        });
        btnAll.setSelection(true);
        btnAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button btnCur = new Button(grp, SWT.RADIO);
        btnCur.setText("选中的节点");
        btnCur.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                allProject = false;
            }
        });
        btnCur.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }


    /**
     * Both sets are cleared first, so repeated OK presses after the warning or a declined
     * confirmation reflect only the current check boxes; any child that is not a Button is
     * skipped.
     */
    private void readUserOption() {
        typeSet.clear();
        clearSet.clear();
        Control[] children = grpType.getChildren();
        for (Control control : children) {
            if (control instanceof Button) {
                Button btn = (Button) control;
                if (btn.getSelection()) {
                    typeSet.add(btn.getText());
                }
            }
        }
        children = grpClear.getChildren();
        for (Control control : children) {
            if (control instanceof Button) {
                Button btn = (Button) control;
                if (btn.getSelection()) {
                    clearSet.add(btn.getText());
                }
            }
        }
    }

    /**
     * Joins the labels with commas and then deletes the trailing one: for example, SELECT and
     * REMARK give "选中,批注," and then "选中,批注". Needs a non-empty set, because deleteCharAt(-1) would
     * throw StringIndexOutOfBoundsException; okPressed returns before calling it when either set
     * is empty.
     */
    private String setToString(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            sb.append(it.next()).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Override
    protected void okPressed() {
        readUserOption();
        // With nothing checked in either group, an info box appears and the dialog stays open.
        if (typeSet.isEmpty() || clearSet.isEmpty()) {
            DialogAssistant.openInfomation("请选中清除类型和内容。");
            return;
        }
        // In whole-project mode, a non-Project item is replaced by its root when that root is a
        // Project; otherwise, and in selected-node mode, curItem itself is the root.
        CostItem rootItem = curItem;
        if (allProject) {
            if (!(curItem instanceof Project)) {
                IBaseItem root = curItem.getRoot();
                if (root instanceof Project) {
                    rootItem = (Project) root;
                }
            }
        }
        String info = new StringBuilder().append("确定清理【")
                .append(rootItem.getName()).append("】下,所有的").append(setToString(typeSet))
                .append("的以下属性：\n").append(setToString(clearSet)).append("?").toString();
        // Declining leaves every item unchanged and keeps the dialog open for another choice.
        if (!DialogAssistant.openConfirm(info)) {
            return;
        }
        // Types are cleared in the fixed order caption, listing, quota, material, whatever order
        // they were checked in.
        if (typeSet.contains("章节")) {
            clearCaptionTags(rootItem);
        }
        if (typeSet.contains("清单")) {
            clearListingTags(rootItem);
        }
        if (typeSet.contains("定额")) {
            clearQuotaTags(rootItem);
        }

        if (typeSet.contains("材料")) {
            clearMaterialTags(rootItem);
        }
        super.okPressed();
    }

    /**
     * Materials live in the project's MaterialList rather than under the node, so the list is
     * reached through the project even when root is a sub-node; with no Project root or an empty
     * list, nothing is changed.
     */
    private void clearMaterialTags(CostItem root) {
        MaterialList mateList = null;
        if (root instanceof Project) {
            mateList = ((Project) root).getMaterialList();
        } else {
            IBaseItem root2 = root.getRoot();
            if (root2 instanceof Project) {
                mateList = ((Project) root2).getMaterialList();
            }
        }
        if (mateList == null || mateList.subSize() == 0) {
            return;
        }
        List<Material> mates = null;
        if (!allProject) {
            // only materials used under the selected node
            mates = new ArrayList<>();
            for (BaseItem bItem : mateList.getChildren()) {
                if (!(bItem instanceof Material)) {
                    continue;
                }
                Material mate = (Material) bItem;
                // A material whose getAllQty for this root's id counts as zero under
                // NumberUtil.doubleIsZero is skipped.
                if (NumberUtil.doubleIsZero(mate.getAllQty(root.getId()))) {
                    continue;
                }
                mates.add(mate);
            }
        } else {
            // In whole-project mode, every Material child of the list is cleared regardless of
            // quantity.
            mates = mateList.getChildrenByClass(Material.class);
        }
        if (CollectionUtil.isEmpty(mates)) {
            return;
        }
        if (clearSet.contains(SELECT)) {
            for (Material mate : mates) {
                mate.setSelected(false);
            }
        }
        if (clearSet.contains(TAG)) {
            for (Material mate : mates) {
                mate.setTagID(null);
            }
        }
        if (clearSet.contains(REMARK)) {
            for (Material mate : mates) {
                mate.setRemark(null);
            }
        }
        // MAIN resets the main-material flag; only materials and listings react to MAIN, while
        // caption and quota clearing ignore it.
        if (clearSet.contains(MAIN)) {
            for (Material mate : mates) {
                mate.setMainMate(false);
            }
        }
    }

    /**
     * Quotas come from root.getChildrenByClass, so their scope follows the resolved root; each
     * requested property is reset in its own pass, with selected set to false and tag id and
     * remark set to null.
     */
    private void clearQuotaTags(CostItem root) {
        List<Quota> allQuota = root.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(allQuota)) {
            return;
        }
        if (clearSet.contains(SELECT)) {
            for (Quota quota : allQuota) {
                quota.setSelected(false);
            }
        }
        if (clearSet.contains(TAG)) {
            for (Quota quota : allQuota) {
                quota.setTagID(null);
            }
        }
        if (clearSet.contains(REMARK)) {
            for (Quota quota : allQuota) {
                quota.setRemark(null);
            }
        }
    }

    private void clearListingTags(CostItem root) {
        // Same scope rule as quotas, with one extra pass for MAIN.
        List<Listing> allListing = root.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(allListing)) {
            return;
        }
        if (clearSet.contains(SELECT)) {
            for (Listing listing : allListing) {
                listing.setSelected(false);
            }
        }
        if (clearSet.contains(TAG)) {
            for (Listing listing : allListing) {
                listing.setTagID(null);
            }
        }
        if (clearSet.contains(REMARK)) {
            for (Listing listing : allListing) {
                listing.setRemark(null);
            }
        }
        if (clearSet.contains(MAIN)) {
            for (Listing listing : allListing) {
                // For listings, MAIN resets the main-control-item flag.
                listing.setMainCtrlItem(false);
            }
        }
    }

    private void clearCaptionTags(CostItem root) {
        // Same pattern as quotas for captions: selected, tag id and remark are reset, and MAIN has
        // no effect here.
        List<Caption> allCaption = root.getChildrenByClass(Caption.class);
        if (CollectionUtil.isEmpty(allCaption)) {
            return;
        }
        if (clearSet.contains(SELECT)) {
            for (Caption caption : allCaption) {
                caption.setSelected(false);
            }
        }
        if (clearSet.contains(TAG)) {
            for (Caption caption : allCaption) {
                caption.setTagID(null);
            }
        }
        if (clearSet.contains(REMARK)) {
            for (Caption caption : allCaption) {
                caption.setRemark(null);
            }
        }
    }

    @Override
    protected Point getInitialSize() {
        // Fixed pixel size of 400 by 280, enough for the three groups.
        return new Point(400, 280);
    }
}
