/*
 * Shows a dialog with a grid that has one row for each pair of an existing machine material and
 * its replacement reference record. The constructor stores the pairs and derives the apply range
 * from the cost item. createDialogArea then adds a blue notice label and the grid, and
 * buildDataModel makes the grid's rows by wrapping each pair in an UpdateMachineModel. The button
 * bar gets an extra blue note label. The dialog changes no material data itself, and callers read
 * the range through getApplyRange.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UpdateMachineDialog extends CommonDialog {


    /**
     * Name of the grid scheme resource passed to UpdateMachineComposite when the grid is built.
     */
    private static final String GRID_SCHEME = "updateMachineGridScheme.xml";

    private ApplyRange applyRange;

    private Tuples<Material, MaterialDataModel> data;

    public UpdateMachineDialog(CostItem costItem, Tuples<Material, MaterialDataModel> replaceMateData,
                               Shell parentShell) {
        super(parentShell);
        this.data = replaceMateData;
        // The range is derived here, before any widgets exist, and getApplyRange returns it
        // unchanged.
        applyRange = ApplyRange.getApplyRangeByCostItem(costItem);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        gl.marginHeight = 10;
        gl.marginWidth = 10;

        comp.setLayout(gl);
        HLabel info = new HLabel(comp, SWT.NONE);

        info.setText("系统将把所有相关的普通机械台班转换为一体化机械台班。");
        info.setForeground(ColorUtils.COLOR_BLUE);

        // In the default one-column layout the grid goes below the notice label, and FILL_BOTH
        // lets it take the remaining space.
        createGrid(comp);


        return comp;
    }

    private void createGrid(Composite comp) {
        UpdateMachineComposite composite = new UpdateMachineComposite(comp, SWT.NONE, GRID_SCHEME);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        List<UpdateMachineModel> buildDataModel = buildDataModel();
        // buildDataModel returns null when there are no pairs, so setInput is skipped and the grid
        // is left without input.
        if (!CollectionUtil.isEmpty(buildDataModel)) {
            composite.setInput(buildDataModel);
        }
    }


    private List<UpdateMachineModel> buildDataModel() {
        // Null or empty pairs give null rather than an empty list, and createGrid's emptiness
        // check handles that.
        if (CollectionUtil.isTuplesEmpty(data)) {
            return null;
        }
        List<UpdateMachineModel> models = new ArrayList<>();
        // The iterator is raw, so each element is cast back to the pair type, and the row order
        // follows the iteration order of data.
        for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
            Tuple<Material, MaterialDataModel> rr = (Tuple<Material, MaterialDataModel>) iterator.next();
            models.add(new UpdateMachineModel(rr.left(), rr.right()));
        }
        return models;
    }


    @Override
    protected Control createButtonBar(Composite parent) {
        return super.createCustomButtonBar(parent);
    }

    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns += 1;
        // The parent layout's column count was raised by one just above, so this label takes a new
        // cell in the button row instead of wrapping.
        Label label = new Label(parent, SWT.NONE);

        label.setText("注：应用范围与人材机界面应用范围一致");
        label.setForeground(ColorUtils.COLOR_BLUE);
    }

    @Override
    protected void configureShell(Shell newShell) {

        newShell.setText("转换为一体化机械台班");
        super.configureShell(newShell);
    }


    @Override
    protected org.eclipse.swt.graphics.Point getInitialSize() {
        // Fixed initial size in pixels: 780 wide and 520 high.
        return new Point(780, 520);
    }


    public ApplyRange getApplyRange() {
        return applyRange;
    }
}
