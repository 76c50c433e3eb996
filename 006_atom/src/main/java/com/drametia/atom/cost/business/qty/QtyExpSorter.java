/*
 * Adapts the generic sorter to quantity rows, so they can be put in order before evaluation. Each
 * row is looked up by its code and contributes its expression text as its token.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;

import java.util.List;

/*
 * 工程量表达式排序器
 */
public class QtyExpSorter extends AbstractSorter<QtyExpression> {

	public QtyExpSorter(List<QtyExpression> toSortList) {
		super(toSortList);
	}
	

	protected int indexOfItem(String token, List<QtyExpression> cciList) {
		// Returns the position of the first row whose code equals the token, or -1 for a null
		// token or no match.
		if (token == null) return -1;
		
		int result = -1;
		for (int i = 0; i < cciList.size(); i ++) {
			QtyExpression exp = cciList.get(i);
			if (token.equals(exp.getCode()))  {
				result = i;
				break;
			}
		}
		return result;
	}

	protected String getItemToken(QtyExpression item) {
		return item.getExpression().getExpr();
	}

}
