/*
 * Shows variables in a grid for an expression dialog. Double-clicking a row inserts that
 * variable's code into the dialog's text, and the value column is filled by asking the dialog to
 * evaluate that same code. A text filter narrows the visible rows. The item must be set first,
 * because codes are built against its code.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.shell.costtab.var.CostTabVarItem;
import com.drametia.atom.shell.costtab.var.Var;
import com.drametia.atom.shell.costtab.var.filter.VarFilter;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ExpressionVarGridComposite extends BaseGridComposite {

	private IExprxpressionDialog dialog;

	private VarFilter varFilter;
	
	private CostTabVarItem item;
	
	public ExpressionVarGridComposite(Composite parent, int style, String schemeName,
			IExprxpressionDialog dialog) {
		super(parent,  schemeName, style);
		this.dialog = dialog;
		// The filter is attached once here; doingFilter only changes its text and refreshes, so
		// filters never pile up.
		varFilter=new VarFilter("");
		gridTreeViewer.addFilter(varFilter);
	}
	

	public void setItem(CostTabVarItem item) {
		this.item = item;
	}


	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}
	
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Object source = e.getSource();
				Grid grid = (Grid) source;
				GridItem[] selection = grid.getSelection();
				// A double-click with no selected row does nothing, and only the first selected
				// row is used.
				if (selection.length < 1) {
					return;
				}
				Object data = selection[0].getData();
				Var var = (Var) data;
				dialog.insertIntoText(getCodeByVar(var));
			}
		});
	}


	public void setDataViewer() {
		// Only the "varValue" field is computed by evaluation; other fields use the default
		// reader. Any field reads as empty text while the dialog has no element.
		columnGenerator.registDataViewer(Var.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				if (dialog == null || dialog.getElement() == null) {
					return "";
				}
				if (obj instanceof Var && fieldName != null && fieldName.equals("varValue")) {
					Var var = (Var) obj;
					String expr = getCodeByVar(var);
					return dialog.getValueByExpr(expr);
				}
				return super.getFieldValue(obj, fieldName);
			}
		});
	}
	
	public String getCodeByVar(Var var) {
		if (item == null) {
			return "";
		}
		String itemCode = item.getVarItemCode();
		FlatCostTab owner = (FlatCostTab) dialog.getElement().getOwner();
		
		// Example: item code "A", owner code "B" and variable "X" give "A.X"; an empty item code,
		// or one equal to the owner's code, gives just "X".
		if (!"".equals(itemCode) && !itemCode.equals(owner.getCode())) {
			return itemCode + "." + var.getVarCode();
		}
		
		return var.getVarCode();
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ViewContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	public void doingFilter(String filterText) {
		// The selection is cleared and the view is scrolled to the top before the refresh, so the
		// filtered list is shown from its first row.
		grid.deselectAll();
		varFilter.setFilter(filterText);
		grid.setTopIndex(0);
		gridTreeViewer.refresh();
	}
}
