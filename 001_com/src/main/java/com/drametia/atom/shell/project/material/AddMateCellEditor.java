/*
 * Cell editor for the row that creates a material. Pressing its button opens the project material
 * selection dialog, and the chosen items go to the BrandTableComposite given at construction. When
 * the dialog closes with OK, the optional refresh handler is run.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.IRefreshable;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 创建材料节点时使用的Celleditor
 */
public class AddMateCellEditor extends DialogCellEditorEx
{

    private IRefreshable handler;

    private BrandTableComposite composite;
    // 查询模式标识，传给选择对话框
    private OperationType operationType;
    
    public AddMateCellEditor(Composite grid,BrandTableComposite composite)
    {
        super(grid);
        this.composite = composite;
    }
    
    public void setRefreshHandler(IRefreshable handler)
    {
        this.handler = handler;
    }
    
    public OperationType getOperationType()
    {
        return operationType;
    }

    public void setOperationType(OperationType operationType)
    {
        this.operationType = operationType;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // 打开材料选择对话框
        SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.PROJECT_MATERIAL,operationType);
        dialog.setSelectionDialogReceiver(composite);

        int retCode = dialog.open();
        if (retCode == Window.OK && handler != null)
        {
            handler.performRefresh();
        }
        // The dialog's return code becomes the editor's value, for example Window.OK or
        // Window.CANCEL.
        return retCode;
    }

}
