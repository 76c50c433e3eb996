/*
 * Feeds a flat grid. A MultyFormula input yields its expressions in order, followed by one creator
 * row for adding an expression.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>计算表内容:输入为多行计算式时,各行计算式依次成行,末尾加一行新建行(GridItemCreator)</p>
 */
public class QtyCalcContentProvider extends ViewContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		// Any other input, including null, gives no rows at all, not even the creator row.
		if (!(parent instanceof MultyFormula)) {
			return new Object[0];
		}
		List<Object> elements = new ArrayList<Object>();
		List<QtyExpression> expressions = ((MultyFormula) parent).getQtyExpressionList();
		// A null expression list still gets the creator row, so the grid always offers a place to
		// type the first expression.
		if (expressions != null) {
			elements.addAll(expressions);
		}
		// 新建行:在其上录入即在末尾添加计算式
		elements.add(new GridItemCreator(null, QtyExpression.class));
		return elements.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Rows never expand, which fits getParent always returning null.
		return false;
	}

}
