/*
 * Adapts FBJCalcCostItem rows, possibly wrapped in a TreeNode, to the grid's display, edit and
 * write-back calls, and sends every other object or field to AuditSupportCostTabDataView.
 * Expressions are shown in a readable format but edited and compared in CODE form, so saving
 * unchanged text returns RefreshType.NONE. When an expression or rate really changes,
 * afterSetValue recalculates the project of the injected IFBJProvider and refreshes its project
 * grid. setDialog must therefore be called first for edits to reach the rest of the project.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class FBJCostTabDataViewer extends AuditSupportCostTabDataView {
	/**
	 * Optional provider of the project and its grid; while it is null, edits still change the item
	 * but nothing outside this table is recalculated or refreshed.
	 */
	private IFBJProvider dialog;

	public void setDialog(IFBJProvider dialog) {
		this.dialog = dialog;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Object data = obj;
		if (obj instanceof TreeNode) {
			data = ((TreeNode<?>) obj).getData();
		}
		// The base expression is shown in the format type currently chosen in ExprFormatTypeCtrl,
		// while the budget expression below is always shown in SNO form against the item's owning
		// FlatCostTab.
		if ("baseExpression.expr".equals(fieldName) && data instanceof FBJCalcCostItem) {
			return ExpressionFormat.formatExpression((FBJCalcCostItem) data, ExprFormatTypeCtrl.getInstance().getType());
		}
		if ("budgetExpr.expr".equals(fieldName) && data instanceof FBJCalcCostItem) {
			FBJCalcCostItem item = (FBJCalcCostItem) data;
			return ExpressionFormat.formatExpression((FlatCostTab)item.getOwner(), item.getBudgetExpression(), ExpressionFormat.FormatType.SNO);
		}
		if ("baseExpression.value".equals(fieldName) && data instanceof FBJCalcCostItem) {
			return ((FBJCalcCostItem) data).getBaseValue();
		}
		if ("rate".equals(fieldName) && data instanceof FBJCalcCostItem) {
			FBJCalcCostItem item = (FBJCalcCostItem) data;
			double dtmp = item.getRate();
			// A zero rate shows as an empty cell instead of a formatted zero.
			if (NumberUtil.doubleIsZero(dtmp)) return "";
			return FormatUtil.formatDecimal(dtmp,3);
		}
		return super.getFieldValue(data, fieldName);
	}

	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		Object data = obj;
		if (obj instanceof TreeNode) {
			data = ((TreeNode<?>) obj).getData();
		}
		if ("baseExpression.expr".equals(fieldName) && data instanceof FBJCalcCostItem) {
			return ExpressionFormat.formatExpression((FBJCalcCostItem) data, ExpressionFormat.FormatType.CODE);
		}
		if ("budgetExpr.expr".equals(fieldName) && data instanceof FBJCalcCostItem) {
			FBJCalcCostItem item = (FBJCalcCostItem) data;
			return ExpressionFormat.formatExpression((FlatCostTab)item.getOwner(), item.getBudgetExpression(), ExpressionFormat.FormatType.CODE);
		}
		return super.getFieldEditValue(obj, fieldName);
	}



	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		Object data = obj;
		if (obj instanceof TreeNode) {
			TreeNode<?> node = (TreeNode<?>) obj;
			data = node.getData();
		}
		if (!(data instanceof FBJCalcCostItem)) {
			return super.setFieldValue(data, fieldName, element);
		}
		FBJCalcCostItem item = (FBJCalcCostItem) data;
		if ("baseExpression.expr".equals(fieldName)) {
			return setBaseExpr(item, String.valueOf(element));
		} else if ("name".equalsIgnoreCase(fieldName)) {
			return setNameField(item, String.valueOf(element).trim());
		} else if ("budgetExpr.expr".equals(fieldName)) {
			return setBudgetExpr(item, String.valueOf(element));
		} else if ("rate".equals(fieldName)) {
			// Text that is not a number becomes 0.0, as does a null element, whose String.valueOf
			// text is "null". The value then goes through the same three-place formatDecimal call
			// used for display and is parsed back, and any exception along the way leaves the rate
			// unchanged and returns NONE.
			try {
				String str = String.valueOf(element);
				double value = 0.0;
				if(NumberUtil.isDouble(str)) {
					value = Double.valueOf(str);
				}
				String formValue = FormatUtil.formatDecimal(value,3);
				return setRateField(item, Double.valueOf(formValue));
			} catch (Exception e) {
				return RefreshType.NONE;
			}
		}
		return super.setFieldValue(data, fieldName, element);
	}


	/**
	 * Compares the input with the current budget expression in CODE form; only a difference stores
	 * the text, triggers recalculation and asks for a TABLE refresh.
	 */
	private RefreshType setBudgetExpr(FBJCalcCostItem item, String input) {
		String origExpr = ExpressionFormat.formatExpression((FlatCostTab)item.getOwner(), item.getBudgetExpression(), ExpressionFormat.FormatType.CODE);
		if (StringUtil.sameStr(input, origExpr)) {
			return RefreshType.NONE;
		}
		item.setBudgetExpression(input);
		afterSetValue();
		return RefreshType.TABLE;
	}

	/**
	 * Applies the same no-change check as setBudgetExpr, here to the base expression.
	 */
	private RefreshType setBaseExpr(FBJCalcCostItem item, String input) {
		String origExpr = ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.CODE);
		if (StringUtil.sameStr(input, origExpr)) {
			return RefreshType.NONE;
		}
		item.setBaseExpression(input);
		afterSetValue();
		return RefreshType.TABLE;
	}

	/**
	 * sameDouble decides whether the rate changed, so a value equal to the stored one skips
	 * recalculation.
	 */
	private RefreshType setRateField(FBJCalcCostItem item, Double input) {
		if (NumberUtil.sameDouble(input, item.getRate())) {
			return RefreshType.NONE;
		}
		item.setRate(input);
		afterSetValue();
		return RefreshType.TABLE;
	}

	/**
	 * Recalculates the whole project before refreshing the project grid, so that grid shows the
	 * new totals; it does nothing when there is no provider.
	 */
	private void afterSetValue() {
		if (dialog == null) {
			return;
		}
		dialog.getProject().calc();
		dialog.refreshPrjGridTreeViewer();
	}

	/**
	 * Unlike the other setters, this one never calls afterSetValue. When the item's code is blank,
	 * it generates a code from the new name through getCodeCtrl and recalculates just this item
	 * with CostItemUtil.calc. An unchanged or null name returns NONE.
	 */
	private RefreshType setNameField(FlatCalcCostItem item, String input) {
		if (isOldValue(input, item.getName())) {
			return RefreshType.NONE;
		}
		if (input != null) {
			item.setName(input);
			if (item.getCode() == null || "".equals(item.getCode().trim())) { // 如果编号为空，则自动按规则生成
				item.setCode(getCodeCtrl(item).genCode(input));
				CostItemUtil.calc(item);
			}
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}

	private boolean isOldValue(String input, String orignal) {
		return StringUtil.sameStr(input, orignal);
	}

}
