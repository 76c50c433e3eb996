/*
 * Grid cell editor that opens a PPJDialog for one material of a cost item and, when the dialog
 * ends with OK, asks the registered IRefreshable to refresh. The item and material come from
 * setCurrentItem and setMaterial, which must be called before the dialog opens, or null is passed
 * on.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.widget.intf.IRefreshable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PPJDialogCellEditor extends DialogCellEditorEx
{
    
    /**
     * 刷新接口
     */
    private IRefreshable handler;
    
    private CostItem currentItem;
    private Material material;
    
    public PPJDialogCellEditor(Composite parent)
    {
        super(parent);
        
    }

    /**
     * @param handler the handler to set
     */
    public void setRefreshHandler(IRefreshable handler)
    {
        this.handler = handler;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow)
    {
        PPJDialog dialog = new PPJDialog(cellEditorWindow.getShell(), currentItem, material, false);
        
        // The method always returns null; a refresh happens only on OK and only when a handler was
        // set.
        int retCode = dialog.open();
        
        if ( retCode == IDialogConstants.OK_ID && handler != null )
        {
            handler.performRefresh();
        }
        
        return null;
    }

    public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setCurrentItem(CostItem currentItem) {
		this.currentItem = currentItem;
	}
    
}
