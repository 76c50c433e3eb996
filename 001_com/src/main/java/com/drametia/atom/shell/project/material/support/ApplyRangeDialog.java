/*
 * A modal choice of how widely an edit should apply: the button bar offers the whole project, at
 * most one narrower scope picked from the kind of item passed in, and cancel. Pressing a scope
 * button maps its id to an ApplyRange, stores it and closes the dialog, so callers read
 * getApplyRange() after the dialog returns; the value stays null on cancel.
 */
package com.drametia.atom.shell.project.material.support;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ApplyRangeDialog extends CommonMessageDialog {

    /**
     * Decides which narrower scope button appears; set once by the constructor.
     */
    private BaseItem currentItem;

    /**
     * Custom button ids; they are only compared with each other and with the cancel id, so they
     * must stay distinct from each other and from it.
     */
    private final static int ARB_ID_PROJECT = 1025;//应用到主项

    private final static int ARB_ID_SUBPROJECT = 1026;//应用到分项

    private final static int ARB_ID_UNITPROJECT = 1027; //应用到单位工程

    /**
     * Result of the last scope button press; null until one is pressed and after cancel.
     */
    private ApplyRange applyRange;

    public ApplyRangeDialog(Shell parent, String dialogTitle, int dialogTitleImage,
        String dialogTitleMessage, BaseItem baseItem) {
        super(parent, dialogTitle, dialogTitleImage, dialogTitleMessage);
        currentItem = baseItem;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // Assumes the bar's layout is a GridLayout; unequal columns let each button keep its own
        // width, and the margins and spacing set the gaps around the buttons.
        GridLayout glParent = (GridLayout) parent.getLayout();
        glParent.makeColumnsEqualWidth = false;
        glParent.marginWidth = 7;

        glParent.marginHeight = 0;
        glParent.marginTop = 5;
        glParent.marginBottom = 10;
        glParent.horizontalSpacing = 13;

        createButton(parent, ARB_ID_PROJECT, " 应用到整个工程 ", false);

        // A SubProject gets the sub-project scope, a UnitProject or SpecListing gets the unit
        // scope, and any other item gets only the whole-project button.
        if (currentItem instanceof SubProject) { //SubProject为分项需要显示
            createButton(parent, ARB_ID_SUBPROJECT, " 应用到单项工程 ", false);
        } else if (currentItem instanceof UnitProject || currentItem instanceof SpecListing) {
            createButton(parent, ARB_ID_UNITPROJECT, " 应用到单位工程 ", false);
        }
        createButton(parent, IDialogConstants.CANCEL_ID, "取  消", false);
    }

    /**
     * Any id other than the three scope ids, including cancel, maps to null.
     */
    public ApplyRange getApplyRange(int buttonId) {
        ApplyRange applyRange = null;
        if (buttonId == ARB_ID_PROJECT) {
            applyRange = ApplyRange.PROJECT;
        } else if (buttonId == ARB_ID_SUBPROJECT) {
            applyRange = ApplyRange.SUBPROJECT;
        } else if (buttonId == ARB_ID_UNITPROJECT) {
            applyRange = ApplyRange.UNITPROJECT;
        }

        return applyRange;
    }

    @Override
    protected void buttonPressed(int buttonId) {

        if (buttonId == IDialogConstants.CANCEL_ID) {
            super.cancelPressed();
        } else {
            // The range is stored before closing so it is still readable after close returns.
            applyRange = getApplyRange(buttonId);
            super.close();
        }

    }

    public ApplyRange getApplyRange() {
        return applyRange;
    }

}
