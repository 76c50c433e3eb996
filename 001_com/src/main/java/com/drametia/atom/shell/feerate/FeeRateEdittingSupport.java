/*
 * Decorates a column's editing support so that a lock flag can block edits, and after each edit
 * enables the panel's buttons when the panel reports changes.
 */
package com.drametia.atom.shell.feerate;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DecorateEditingSuppport;
import org.eclipse.jface.viewers.EditingSupport;

public class FeeRateEdittingSupport extends DecorateEditingSuppport
{
    /**
     * 是否可编辑
     */
    private boolean canEdit = true;
    
    private FeeRateComposite feeRateComposite;

    public FeeRateEdittingSupport(ColumnViewer viewer, EditingSupport editingSupport, FeeRateComposite feeRateComposite)
    {
        super(viewer, editingSupport);
        this.feeRateComposite = feeRateComposite;
    }

    @Override
    public boolean canEdit(Object element)
    {
        // An element is editable only when the lock flag allows it and the wrapped support also
        // does.
        if (canEdit)
        {
            if(super.canEdit(element))
            {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public void setValue(Object element, Object value)
    {
        super.setValue(element, value);
        // The value is written first so the dirty check sees it; with no panel the buttons are
        // left alone.
        if(feeRateComposite != null && feeRateComposite.checkDirty())
        {
            feeRateComposite.setBtnEnable(true, false);
        }
    }

    public void setCanEdit(boolean canEdit)
    {
        this.canEdit = canEdit;
    }

}
