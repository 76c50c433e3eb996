/*
 * Edits a grid cell by opening a QtyExprDialog built for the row element when that element is a
 * QtyExpression. When the dialog closes with OK, its expression type and a copy of its formula are
 * written as a Tuple into the element's field through the data viewer. After that write the
 * project is recalculated, the tree viewer refreshed and, for a listing grid composite, its
 * observers notified. The setters must be called before editing, and curProject and gridTreeViewer
 * must be set whenever a data viewer and field name are.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.shell.expr.QtyExprDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class QtyExprCellEditor extends DialogCellEditorEx {
	// 表格行绑定的对象
	private Object element;
	// 表格数据模型提供者
	private AbstractDataViewer gridDataViewer;
	// 子目处理类要用到的当前工程
	private Project curProject;
	// 表格树查看提供者
	private GridTreeViewer gridTreeViewer;
	// 要设置值的对象的属性名
	private String fieldName;
	// 工程内容表格提供者
	private IGridTreeViewerProvider gridTreeViewerProvider;
	private QtyExprDialog dialog;

	public QtyExprCellEditor(Composite parent) {
		super(parent);
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		Shell activeShell = cellEditorWindow.getShell();
		// Elements that are not a QtyExpression, including null, open the dialog with no
		// expression.
		QtyExpression qtyExpr = (element instanceof QtyExpression) ? (QtyExpression)element : null;
		dialog = new QtyExprDialog(activeShell, qtyExpr);
		
		if (cellEditorWindow == null || cellEditorWindow.isDisposed()
				|| gridTreeViewerProvider == null
				|| gridTreeViewerProvider.getGridTreeViewer().getGrid().isDisposed())
			return null;
		// Only an OK close changes the element; cancel leaves it as it was.
		if (dialog.open() == Window.OK) {
			Formula formula = null;
			String exprType = dialog.getExprType();
			try {
				// The formula is cloned so the stored Tuple does not share the dialog's object; if
				// cloning throws, the trace is printed and null is stored as the formula.
				Formula srcFormula = dialog.getFormula();
				if (srcFormula != null) {
					formula = srcFormula.clone();					
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			// Recalculation, refresh and observer updates run only when the value was actually
			// written.
			if (setQtyExprToElement(element, new Tuple(exprType, formula))) {
				curProject.calc();
				gridTreeViewer.refresh();
				
				// Only ListingGridComposite providers get updateObservers; other providers see
				// just the refreshed viewer.
				if (gridTreeViewerProvider instanceof ListingGridComposite) {
					ListingGridComposite liscomp = (ListingGridComposite)gridTreeViewerProvider;
					liscomp.updateObservers();
				}
			}
		}		
		
		// Always null; the new value reaches the element through setFieldValue instead of this
		// return.
		return null;
	}

	/**
	 * Writes nothing and returns false when there is no data viewer or the field name is null or
	 * empty.
	 */
	private boolean setQtyExprToElement(Object element, Object object) {
		if (gridDataViewer == null || StringUtil.isStringEmptyOrNull(fieldName))
			return false;
			
		gridDataViewer.setFieldValue(element, fieldName, object);
		return true;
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
