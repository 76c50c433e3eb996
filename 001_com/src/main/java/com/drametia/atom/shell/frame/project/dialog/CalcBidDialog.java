/*
 * Lets the user choose how the bid evaluation base price is calculated. A narrow left column holds
 * two collapsible buttons, one per calculation type, and a right area uses a StackLayout to show
 * one of two panels built on the same project and ProjectBidModel. A button click swaps the
 * visible panel, and when the dialog opens, the model's stored category picks the first button and
 * panel. On OK, the visible panel's own okPressed must return true, and only then is the matching
 * category written back to the model and the dialog closed.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.widgets.collapsiblebuttons.ButtonListenerAdapter;
import org.eclipse.nebula.widgets.collapsiblebuttons.CollapsibleButtons;
import org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CalcBidDialog extends CommonDialog {
    private Project project;
    private ProjectBidModel projectBidModel;
    /**
     * Button labels in this order; typeBtnClick and okPressed map a label to its index, index 0
     * meaning the lowest-bid panel and CALC_LOWEST and any other index the synthetic panel and
     * CALC_SYN, so reordering this list swaps that mapping.
     */
    private List<String> types = CollectionUtil.createList("最低投标价中标法", "综合评估法");
    private BidRightHComposite rightHComposite;
    private LowestBidRightHComposite lowestBidRightHComposite;
    /**
     * Set as the layout of hComposite; assigning topControl and then calling hComposite.layout()
     * is what switches the visible panel.
     */
    private StackLayout stackLayout = new StackLayout();
    private SashForm sashForm;
    private HComposite hComposite;
    private CollapsibleButtons collapsible;
    /**
     * Filled in the same order as types by createTypeBtn, so initDefaultSelection can pick a
     * button by index 0 or 1.
     */
    private List<CustomButton> customButtons = new ArrayList<>();

    public CalcBidDialog(Shell parentShell, Project project) {
        super(parentShell);
        this.project=project;
        this.projectBidModel = project.getProjectBidModel();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 8, 0).applyTo(cmpContainer);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(cmpContainer);

        sashForm = new SashForm(cmpContainer, SWT.HORIZONTAL);
        GridLayoutFactory.fillDefaults().applyTo(sashForm);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
        // A zero-width sash leaves the two panes with no draggable divider.
        sashForm.setSashWidth(0);


        // Both panes must exist before initDefaultSelection, which selects a button from
        // customButtons, points topControl at a panel and lays out hComposite.
        createTypeBtn(sashForm);

        createContentArea(sashForm);

        // Called after both panes exist, since there is one weight per child; the left pane gets 1
        // of 4 units, about a quarter of the width.
        sashForm.setWeights(new int[]{1, 3});
        initDefaultSelection();
        return cmpContainer;
    }

    protected CollapsibleButtons createTypeBtn(Composite cmpContainer) {

        // Local container for the buttons only; the hComposite field is the right-hand stack,
        // assigned in createContentArea.
        HComposite hComposite = new HComposite(cmpContainer, SWT.BORDER);
        GridLayoutFactory.fillDefaults().applyTo(hComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(hComposite);

        collapsible = new CollapsibleButtons(hComposite, SWT.NONE);
        collapsible.setLayout(LayOutUtil.createFillGridLayout());
        collapsible.addButtonListener(new ButtonListenerAdapter() {
            @Override
            public void buttonClicked(CustomButton button, MouseEvent e) {
                typeBtnClick(button);
            }
        });

        for (String type : types) {
            CustomButton bt = collapsible.addButton(type, null, null, null);
            // A width hint of -1 (SWT.DEFAULT) keeps the natural width while each button is fixed
            // at 35 pixels high.
            GridDataFactory.fillDefaults().grab(true, false).hint(-1, 35).applyTo(bt);
            customButtons.add(bt);
        }
        // The toolbar composite gets a DPI-scaled width hint of 100 and a height hint of 0.
        GridDataFactory.fillDefaults().hint(DPIScaleUtils.scaleSize(100), 0).applyTo(collapsible.getToolbarComposite());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(collapsible);
        return collapsible;
    }

    protected void typeBtnClick(CustomButton button) {
        String text = button.getText();
        // indexOf returns -1 for a label not in types, so such a label also falls to the else
        // branch.
        if (types.indexOf(text) == 0) {
            stackLayout.topControl = lowestBidRightHComposite;
            hComposite.layout();
        } else {
            stackLayout.topControl = rightHComposite;
            // The synthetic panel is re-initialised on every switch to it; the lowest-bid panel
            // keeps its state.
            rightHComposite.initDefaultSelection();
            hComposite.layout();
        }
    }

    private void createContentArea(Composite cmpContainer) {
        hComposite = new HComposite(cmpContainer, SWT.BORDER);
        GridLayoutFactory.fillDefaults().applyTo(hComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(hComposite);
        hComposite.setLayout(stackLayout);

        lowestBidRightHComposite = new LowestBidRightHComposite(hComposite, SWT.NONE,project,projectBidModel);
        rightHComposite = new BidRightHComposite(hComposite, SWT.NONE,project,projectBidModel);
    }

    private void initDefaultSelection() {
        ProjectBidModel.CalcCategory calcCategory = projectBidModel.getCalcCategory();
        // Only CALC_SYN selects the second button; any other category, null included, selects the
        // first.
        if (ProjectBidModel.CalcCategory.CALC_SYN == calcCategory) {
            collapsible.selectItem(customButtons.get(1));
            stackLayout.topControl = rightHComposite;
            rightHComposite.initDefaultSelection();
        } else {
            collapsible.selectItem(customButtons.get(0));
            stackLayout.topControl = lowestBidRightHComposite;
        }
        hComposite.layout();
    }

    @Override
    protected void okPressed() {
        CustomButton selection = collapsible.getSelection();
        // With no button selected, the dialog simply stays open.
        if (selection == null) {
            return;
        }
        if (types.indexOf(selection.getText()) == 0) {

            // A false result from the panel keeps the dialog open and leaves the stored category
            // unchanged.
            if(!lowestBidRightHComposite.okPressed()){
                return;
            }

            projectBidModel.setCalcCategory(ProjectBidModel.CalcCategory.CALC_LOWEST);
        } else {
            if(!rightHComposite.okPressed()){
                return;
            }

            projectBidModel.setCalcCategory(ProjectBidModel.CalcCategory.CALC_SYN);
        }

        super.okPressed();
    }


    public ProjectBidModel getProjectBidModel() {
        return projectBidModel;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed size in pixels, not passed through DPIScaleUtils like the toolbar width.
        return new Point(440, 440);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("评标基准价计算");
    }
}
