/*
 * Lists the project's materials that have a nonzero quantity in a checkable grid and lets the user
 * set either their quantity lock or their general lock, chosen by isAdjustQty. When the dialog
 * area is built, initData records each listed material's current flag. OK copies the grid items'
 * check states onto their materials, and any other way of closing writes the recorded flags back.
 * The project must be given to the constructor before the dialog opens, because building the area
 * reads its material list.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LockingMateDialog extends CommonDialog {

    /** 是否调整量 */
    private boolean isAdjustQty = true;

    private Project project;

    private LockingMateComposite mateComposite;

    /** 打开时各材料的锁定状态，不按确定关闭时还原 */
    private Map<Material, Boolean> oldLocks = new IdentityHashMap<Material, Boolean>();

    /**
     * isAdjustQty picks the flag that every step works on: true reads and writes
     * isQtyLocked/setQtyLocked, false uses isLocked/setLocked. The project must not be null, since
     * initData dereferences it when the dialog area is built.
     */
    public LockingMateDialog(Shell parentShell, Project project, boolean isAdjustQty) {
        super(parentShell);
        this.isAdjustQty = isAdjustQty;
        this.project = project;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayOutUtil.createFillGridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createMainPart(composite);

        return composite;
    }

    private void createMainPart(Composite composite) {
        mateComposite = new LockingMateComposite(composite, SWT.NONE, isAdjustQty);
        mateComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Runs only after mateComposite exists, because initData hands the materials to it.
        initData();

    }

    /**
     * Leaves the grid empty when the project has no material list or no materials. Quantities
     * within 1e-7 of zero are skipped: 0.00000005 is dropped while 0.001 is kept.
     */
    private void initData() {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null) {
            return;
        }
        List<Material> children = materialList.getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        List<Material> mates = new ArrayList<Material>();
        for (Material material : children) {
            if (Math.abs(material.getAllQty(project.getId())) <= 1e-7) {
                continue;
            }
            mates.add(material);
            // The map is keyed by object identity, so equal but distinct materials keep separate
            // entries. Skipped materials get no entry, so closing never touches them.
            oldLocks.put(material, isAdjustQty ? material.isQtyLocked() : material.isLocked());
        }

        mateComposite.setInput(mates);

        mateComposite.initCheckedItems();
    }

    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText("锁定材料");
        super.configureShell(newShell);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(800, 500);
    }

    @Override
    protected void okPressed() {
        // The checks are written before super.okPressed sets the return code to OK and closes, so
        // close sees OK and keeps them.
        setLocking();
        super.okPressed();
    }

    /**
     * The grid writes each check to its material at once, so unless OK closes the dialog the locks
     * the materials had when it opened are put back.
     */
    @Override
    public boolean close() {
        if (getReturnCode() != Window.OK) {
            for (Map.Entry<Material, Boolean> entry : oldLocks.entrySet()) {
                if (isAdjustQty) {
                    entry.getKey().setQtyLocked(entry.getValue());
                } else {
                    entry.getKey().setLocked(entry.getValue());
                }
            }
        }
        return super.close();
    }

    /**
     * Copies the check state of each item returned by the grid onto its material. Items whose data
     * is not a Material are ignored, and an empty grid changes nothing.
     */
    private void setLocking() {

        GridItem[] items = mateComposite.getGrid().getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (GridItem gridItem : items) {
            Object data = gridItem.getData();
            if (data instanceof Material) {
                Material material = (Material) data;
                if (isAdjustQty) {
                    material.setQtyLocked(gridItem.getChecked());
                } else {
                    material.setLocked(gridItem.getChecked());
                }
            }
        }

    }
}
