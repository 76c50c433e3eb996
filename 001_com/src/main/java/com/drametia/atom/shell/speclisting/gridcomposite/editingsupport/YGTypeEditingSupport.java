/*
 * Edits the ygType field of grid rows through a pop-up tree dialog. canEdit narrows the base rule
 * to listings, captions and the quotas that SetYGTypeCommand supports. getCellEditor builds a new
 * pop-up editor on every call, bound to that element. The editor's dialog is seeded from
 * SetYGTypeCommand's split info.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.command.speclisting.SetYGTypeCommand;
import com.drametia.basic.ui.grid.celleditor.ComPopDialog;
import com.drametia.basic.ui.grid.celleditor.ComPopSelectCellEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 编辑量纲组件
 */
public class YGTypeEditingSupport extends ListingGridEditingSupport {

    public YGTypeEditingSupport(GridTreeViewer gridTreeViewer,Map<Class<?>, AbstractDataViewer> mapDataViewers) {
        super(gridTreeViewer, "ygType", mapDataViewers);
    }

    public boolean canEdit(Object element) {
        boolean canEdit = super.canEdit(element);
        if (!canEdit) {
            return false;
        } else {
            if (element instanceof Quota) {
                // Quotas also need SetYGTypeCommand.isSupportYG. Listings and captions are
                // editable whenever the base allows, and any other type is not.
                return canEdit && SetYGTypeCommand.isSupportYG((Quota) element)
                        ? true : false;
            }
            return canEdit && (element instanceof Listing || element instanceof Caption) ? true : false;
        }
    }


    @Override
    public CellEditor getCellEditor(final Object element) {
        return new ComPopSelectCellEditor(grid, SWT.NONE) {

            @Override
            public ComPopDialog getOpenDialog(Shell shell) {
                // The first two entries of the split info seed the dialog; a null result gives
                // empty strings.
                String[] ygInfos = SetYGTypeCommand.getSplitYGInfos((BaseItem)element ,true);
                String dbCode = ygInfos != null ? ygInfos[0] : "";
                String opName = ygInfos != null ? ygInfos[1] : "";
                return new YGTypeTreePopDialog(YGTypeEditingSupport.this.grid.getShell(), element,dbCode,opName);
            }

            protected void configDialog(ComPopDialog dialog, Control text) {
                super.configDialog(dialog, text);
                // The Point returned by getDialogSize is changed in place to 200 by 300.
                Point dialogSize = dialog.getDialogSize();
                dialogSize.x = 200;
                dialogSize.y = 300;
            }

            @Override
            protected Object doGetValue() {
                // Before any dialog has opened, the value is SetYGTypeCommand's show text, with
                // the flag false only for quotas.
                if (dialog == null) {
                    return SetYGTypeCommand.getShowText((BaseItem)element,!(element instanceof Quota));
                }
                return dialog.getValue();
            }

        };
    }



}
