/*
 * Lets the user choose materials and reapply prices to them from lists of MonInfo entries, or fall
 * back to each material's base price. The constructor takes material-to-MonInfo tuples and
 * extracts the materials. createDialogArea shows those materials in an upper grid and passes the
 * same tuples to a lower SelectMonComposite, which observes the upper grid. On OK, each selected
 * material found in the tuples is marked as a system material and takes its prices from its first
 * checked MonInfo, or else from its base price. Then the active project, if there is one,
 * recalculates market prices and its totals.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RestoreMateMonPriceDialog extends CommonDialog {

    private RestoreMateMonPriceComposite mateMonPriceComposite;
    private SelectMonComposite monComposite;
    private List<Material> materials;
    private Tuples<Material, List<MonInfo>> tuples;

    public RestoreMateMonPriceDialog(Shell parentShell, Tuples<Material, List<MonInfo>> tuples) {
        super(parentShell);
        this.tuples = tuples;
        // Built once, in tuple order, so the grid input stays fixed for the dialog's life and
        // keeps any duplicate materials the tuples contain.
        this.materials = getMaterials();
    }

    private List<Material> getMaterials() {
        List<Material> mates = new ArrayList<>();
        for (Tuple<Material, List<MonInfo>> tuple : tuples) {
            mates.add(tuple.left());
        }
        return mates;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.DOWN | SWT.VERTICAL);
        mateMonPriceComposite = new RestoreMateMonPriceComposite(sashForm, 0);
        mateMonPriceComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        monComposite = new SelectMonComposite(sashForm, 0);
        monComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        monComposite.setTuples(tuples);
        // The observer is registered before setInput and setChecked below, so any notification
        // those calls raise already reaches the lower panel.
        mateMonPriceComposite.addObserver(monComposite);
        // Gives the upper material grid 70 parts and the lower panel 30 parts of the sash height.
        sashForm.setWeights(new int[] { 70, 30 });
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        mateMonPriceComposite.setInput(materials);
        mateMonPriceComposite.setChecked(true);
        return composite;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("修正材料信息价");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(850, 700);
    }

    @Override
    protected void okPressed() {
        List<Material> selectMates = mateMonPriceComposite.getSelectMate();
        // If nothing is selected, the dialog closes normally with no price change and no
        // recalculation.
        if (CollectionUtil.isEmpty(selectMates)) {
            super.okPressed();
            return;
        }
        restoreMonPrice(selectMates);
        // Runs after restoring so market prices and project totals are computed from the new
        // material prices.
        reCalc();
        super.okPressed();
    }

    private void reCalc() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        // With no active project, the material changes remain but nothing is recalculated.
        if (project == null) {
            return;
        }
        // Market prices are refreshed before project.calc so the project total uses the updated
        // values.
        project.getMaterialList().recalcMarketPrice();
        project.calc();
    }

    private void restoreMonPrice(List<Material> selectMates) {
        for (Material material : selectMates) {
            // Lookup is by the left element; a selected material with no tuple is skipped and
            // keeps its source unchanged.
            Tuple<Material, List<MonInfo>> tuple = tuples.findFirstByLeft(material);
            if (tuple == null) {
                continue;
            }
            // The source is set before either price branch runs, so it applies to MonInfo prices
            // and base-price fallback alike.
            material.setMateSrc(MateSource.SYSMate);
            updateMatePrice(material, tuple.right());
        }
    }

    private void updateMatePrice(Material mate, List<MonInfo> monInfos) {
        // A null or empty MonInfo list goes straight to the base-price fallback.
        if (CollectionUtil.isEmpty(monInfos)) {
            updateMateFromBasePrice(mate);
            return;
        }

        if (updateMateFromMonFile(mate, monInfos)) {
            return;
        }

        // Reached when the list has entries but none is checked.
        updateMateFromBasePrice(mate);
    }

    /**
     * Market price becomes the base price, the code and source are cleared, and MonInfo and
     * after-tax prices are zeroed; before-tax and aT/bT market prices are left as they were.
     */
    private void updateMateFromBasePrice(Material mate) {
        mate.setMarketPrice(mate.getBasePrice());
        mate.setMonCode(null);
        mate.setSource(null);
        mate.setMonPrice(0.0);
        mate.setAfterTaxPrice(0.0);
    }

    private boolean updateMateFromMonFile(Material mate, List<MonInfo> monList) {
        // The first checked entry wins: with A unchecked and B and C checked, only B's values are
        // applied.
        for (MonInfo mon : monList) {
            if (mon.isChecked()) {
                mate.setMonCode(mon.getName());
                mate.setMonPrice(mon.getValue());
                mate.setAfterTaxPrice(mon.getAfterTaxPrice());
                mate.setBeforeTaxPrice(mon.getBeforeTaxPrice());
                mate.setaTMarketPrice(mon.getAfterTaxPrice());
                mate.setbTMarketPrice(mon.getBeforeTaxPrice());
                mate.setMarketPrice(mon.getValue());
                mate.setSource(mon.getSource());
                return true;
            }
        }
        return false;
    }
}
