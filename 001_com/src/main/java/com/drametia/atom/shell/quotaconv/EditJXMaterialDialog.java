/*
 * Variant of the composition dialog in which no material can be added, replaced or deleted, and no
 * composition row's market price can be edited. It reuses the parent's snapshot, apply and undo
 * logic. It overrides only the left button area, which it leaves empty, and the content composite.
 * That composite's market-price column refuses edits on Content rows and marks them with an
 * uneditable style.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 编辑材料组成，组成材料的市场价不可编辑
 */
public class EditJXMaterialDialog extends EditBCPMaterialDialog {

    public EditJXMaterialDialog(Shell parentShell, CostItem curItem, Material mate, ApplyRange applyRange) {
        super(parentShell, curItem, mate, applyRange);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("编辑组成");
    }

    @Override
    protected Composite createLeftArea(Composite cmpContainer) {
        // Returns an empty composite, so the button bar still has its left cell but no add,
        // replace or delete buttons.
        Composite cmpLeft = new Composite(cmpContainer, SWT.NONE);
        cmpLeft.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        cmpLeft.setLayout(new GridLayout(3, false));
        return cmpLeft;
    }

    @Override
    protected void createMateContentPart(Composite container) {
        // Assigns editMateCom and calls refreshEditMateCom as the parent does, since the dialog
        // relies on both.
        editMateCom = new EditBCPMaterialComposite(this, container, curItem, applyRange, SWT.NONE) {
            @Override
            protected DefaultEditingSupport getMarketPriceEditSupport(ColumnGenerator generator) {
                return new DefaultEditingSupport(editMaterialTreeViewer, "marketPrice",
                        generator.getDataViewers()) {

                    @Override
                    public boolean canEdit(Object element) {
                        // Content rows are read-only here. Other rows follow the default editing
                        // rule.
                        if (element instanceof Content) {
                            return false;
                        }
                        return super.canEdit(element);
                    }
                };
            }

            @Override
            protected DefaultColumnLabelProvider getMarketPriceLabelProvider(ColumnGenerator generator) {
                return new DefaultColumnLabelProvider("marketPrice", generator.getDataViewers()) {
                    @Override
                    public String getStyleName(Object element) {
                        // The style marks the same rows that canEdit refuses, so the look matches
                        // the editing rule.
                        if (element instanceof Content) {
                            return "UNEDITABLE_CELL";
                        }
                        return super.getStyleName(element);
                    }
                };
            }
        };
        editMateCom.setLayoutData(new GridData(GridData.FILL_BOTH));
        refreshEditMateCom();
    }
}
