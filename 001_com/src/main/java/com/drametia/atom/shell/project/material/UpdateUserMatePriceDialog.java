/*
 * Lets the user pick project materials whose prices are then overwritten from matching reference
 * records, after which the project is recalculated. The constructor reads the project's tax mode
 * once. createDialogArea builds an UpdateUserMatePriceComposite and hands it that mode and the
 * pairs. okPressed takes the selected pairs, applies them in updatePrice and only then closes the
 * dialog. If nothing is selected, the dialog shows a message and stays open.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 功能: 更新补充库价格
 */
public class UpdateUserMatePriceDialog extends CommonDialog {

    private Tuples<Material, MaterialDataModel> userMates;

    private boolean useBeforeTaxPrice;

    private UpdateUserMatePriceComposite updateComp;

    private Project project;

    public UpdateUserMatePriceDialog(Shell parentShell,
                                     Tuples<Material, MaterialDataModel> userMates, Project project) {
        super(parentShell);
        this.userMates = userMates;
        // Read once here; the composite, the notice label and updatePrice all use this copy, so a
        // later change to the project's setting does not affect an open dialog.
        this.useBeforeTaxPrice = project.isUseBeforeTaxPrice();
        this.project = project;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Reuses the superclass area but replaces its layout with a one-column grid, so the
        // composite can fill it.
        Composite mainComp = (Composite) super.createDialogArea(parent);
        mainComp.setLayout(new GridLayout());
        updateComp = new UpdateUserMatePriceComposite(mainComp);
        // The mode is passed before setInput, because the composite does not refresh on a mode
        // change and the mode must be in place when the rows are first shown.
        updateComp.setUseBeforeTaxPrice(this.useBeforeTaxPrice);
        updateComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        // A null pairs object leaves the grid without input.
        if (this.userMates != null) {
            updateComp.setInput(userMates.getTuples());
        }

        return mainComp;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("更新补充材料库材料价格");
    }

    @Override
    protected org.eclipse.swt.graphics.Point getInitialSize() {
        return new Point(880, 600);
    }

    @Override
    protected Composite createLeftCustomButtonBar(Composite parent) {
        Composite cmpContainer = super.createLeftCustomButtonBar(parent);
        GridLayout layout = (GridLayout) cmpContainer.getLayout();
        // One more column makes room for the notice label beside the existing left-side content.
        layout.numColumns++;
        Label lblNotify = new Label(cmpContainer, SWT.NONE);
        if (useBeforeTaxPrice) {
            lblNotify.setText("选择要更新的材料后，点击“更新价格”按钮，软件自动更新价格为不含税价格。");
        } else {
            lblNotify.setText("选择要更新的材料后，点击“更新价格”按钮，软件自动更新价格为不含税价格。");
        }
        lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
        return cmpContainer;
    }


    @Override
    protected Control createButtonBar(Composite parent) {
        return super.createCustomButtonBar(parent);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button gets a custom label and is the default button, so it leads to okPressed.
        createButton(parent, IDialogConstants.OK_ID, "更新价格", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        List<Tuple<Material, MaterialDataModel>> selected = updateComp.getSelected();
        // An empty selection shows an information message and returns before super.okPressed,
        // which keeps the dialog open.
        if (CollectionUtil.isEmpty(selected)) {
            this.openInformation("请先选择要更新价格的材料");
            return;
        }
        // Prices are written only on this path, so cancelling leaves every material unchanged.
        updatePrice(selected);
        super.okPressed();
    }

    private void updatePrice(List<Tuple<Material, MaterialDataModel>> selected) {
        for (Tuple<Material, MaterialDataModel> tuple : selected) {
            Material material = tuple.left();
            MaterialDataModel model = tuple.right();
            // A material of type "CB" becomes "CS" when its price comes from the reference, and
            // other types are left as they are.
            if ("CB".equals(material.getRCJType())) {
                material.setRCJType("CS");
            }
            // Example: reference prices of 100 before tax and 113 after tax set the market price
            // to 100 in before-tax mode and to 113 otherwise; both tax prices and both tax market
            // prices are copied in either mode.
            double marketPrice = useBeforeTaxPrice ? model.getBeforeTaxPrice() : model.getAfterTaxPrice();
            material.setMarketPrice(marketPrice, false);
            material.setBeforeTaxPrice(model.getBeforeTaxPrice());
            material.setAfterTaxPrice(model.getAfterTaxPrice());
            material.setbTMarketPrice(model.getBeforeTaxPrice());
            material.setaTMarketPrice(model.getAfterTaxPrice());
            // A zero before-tax reference price sends the chosen market price to
            // synDefBATMarketPrice; otherwise calcZZSRate runs on the copied prices.
            if (NumberUtil.doubleIsZero(model.getBeforeTaxPrice())) {
                material.synDefBATMarketPrice(marketPrice);
            } else {
                material.calcZZSRate();
            }
        }
        // The project is recalculated once, after all selected materials have been updated, not
        // once per material.
        project.calc();
    }

}
