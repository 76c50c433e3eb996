/*
 * Shows Var rows in a grid filtered by a VarFilter, with no top or bottom part. The varValue
 * column is not read from the Var itself: the data viewer asks ctrl for the variable's expression
 * code, then has ctrl evaluate that expression against element. ctrl and element are read each
 * time a cell is drawn, so they may be set after setDataViewer; until both are set, the column
 * shows empty strings. doingFilter changes the filter text and redraws.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.var.CostTabVarItem;
import com.drametia.atom.shell.costtab.var.Var;
import com.drametia.atom.shell.costtab.var.filter.VarFilter;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.eclipse.swt.widgets.Composite;

public class VarGridComposite extends BaseGridComposite {
	
	private VarFilter varFilter = new VarFilter("");

	private CostTabVarItem item;
	
	private BaseExpressionCompositeCtrl ctrl;
	
	private FlatCalcCostItem element;
	
	public VarGridComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		// The filter is attached at construction, so rows are filtered from the first setInput
		// onward.
		gridTreeViewer.addFilter(varFilter);
	}



	public BaseExpressionCompositeCtrl getCtrl() {
		return ctrl;
	}



	public void setCtrl(BaseExpressionCompositeCtrl ctrl) {
		this.ctrl = ctrl;
	}



	public FlatCalcCostItem getElement() {
		return element;
	}



	public void setElement(FlatCalcCostItem element) {
		this.element = element;
	}



	/**
	 * Not called by the constructor; callers decide when to install the ViewContentProvider.
	 */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ViewContentProvider());
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(Var.class, new EasyDataViewer() {
			
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// If either reference is missing, every field of every Var returns an empty
				// string, not just varValue.
				if(ctrl == null || element == null) {
					return "";
				}
				if (obj instanceof Var && fieldName != null && fieldName.equals("varValue")) {
					Var var = (Var)obj;

					// Passes this grid along with the Var to obtain the expression code, which is
					// then evaluated against element.
					String expr = ctrl.getCodeByVar(var, VarGridComposite.this);
					return ctrl.getValueByExpr(element, expr);
				} else {
					return super.getFieldValue(obj, fieldName);
				}
			}
		});	
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public Composite createTopPart(Composite parent) {
		return null;
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
	}
	
	/**
	 * 按给定字符串过滤变量并刷新
	 */
	public void doingFilter(String filter) {
		// The selection is cleared and the view scrolled to the top before the refresh. This way,
		// a row the new filter hides cannot stay selected, and the view starts at the first row.
		getGrid().deselectAll();
		varFilter.setFilter(filter);
		getGrid().setTopIndex(0);
		gridTreeViewer.refresh();
	}



	public CostTabVarItem getItem() {
		return item;
	}



	public void setItem(CostTabVarItem item) {
		this.item = item;
	}
	




}
