/*
 * Edits a grid cell by opening a quantity-expression dialog. The owning grid view injects the row
 * element, field name, project, data viewer, tree viewer and grid provider through the setters
 * before editing. openDialogBox copies all of them into the dialog returned by
 * QtyListingEnvExpressionDialog.getInstance() and opens it. Nothing comes back through the return
 * value, so any change to the row is made by the dialog itself.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.qty.dialog.QtyExpressionDialog;
import com.drametia.atom.shell.qty.dialog.QtyListingEnvExpressionDialog;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class QtyDialogCellEditor extends DialogCellEditorEx {
	// 表格行绑定的对象
	private Object element;
	// 表格数据模型提供者
	private AbstractDataViewer gridDataViewer;
	// 子目处理类要用到的当前工程
	private Project curProject;
	// 表格树查看提供者
	private GridTreeViewer gridTreeViewer;
	// Grid表格，当前编辑器属于表格单元编辑器
	private Grid grid;
	// 要设置值的对象的属性名
	private String fieldName;
	// 工程内容表格提供者
	private IGridTreeViewerProvider gridTreeViewerProvider;
	private QtyExpressionDialog dialog;
	
	public QtyDialogCellEditor(Composite parent) {
		super(parent);
		// The parent must be the Grid this editor edits; any other Composite fails this cast.
		grid = (Grid)parent;
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The dialog is fetched and kept in the field before the disposal checks, so it is set
		// even when editing is abandoned.
		dialog = getQtyExprDialog();
		if (dialog == null)
			return null;
		
		// Editing stops when the cell window is gone, no provider was injected, or the provider's
		// grid has been disposed.
		if (cellEditorWindow == null || cellEditorWindow.isDisposed()
				|| gridTreeViewerProvider == null
				|| gridTreeViewerProvider.getGridTreeViewer().getGrid().isDisposed())
			return null;
		
		// The dialog gets the same context the editor was given, so every setter should be called
		// before the cell is edited.
		dialog.setCurProject(curProject);
		dialog.setGridDataViewer(gridDataViewer);
		dialog.setGridComposite(gridTreeViewerProvider);
		dialog.setGridTreeViewer(gridTreeViewer);
		dialog.setGrid(grid);
		dialog.setFieldName(fieldName);
		dialog.setElement(element);
		
		dialog.open();
		
		// Returns null on every path, so the cell value is never replaced through this return.
		return null;
	}
	
	/**
	 * The result is always the listing-environment dialog instance.
	 */
	public QtyExpressionDialog getQtyExprDialog() {
		QtyExpressionDialog dialog = null;
		
		QtyListingEnvExpressionDialog listingEnvDialog = QtyListingEnvExpressionDialog.getInstance();
		dialog = listingEnvDialog;
		
		return dialog;
	}
	
	public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
		this.gridTreeViewer = gridTreeViewer;
	}

	public void setGridDataViewer(AbstractDataViewer gridDataViewer) {
		this.gridDataViewer = gridDataViewer;
	}
	public void setGridTreeViewerProvider(IGridTreeViewerProvider gridTreeViewerProvider) {
		this.gridTreeViewerProvider = gridTreeViewerProvider;
	}

	public void setCurProject(Project curProject) {
		this.curProject = curProject;
	}

	public void setElement(Object element) {
		this.element = element;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
