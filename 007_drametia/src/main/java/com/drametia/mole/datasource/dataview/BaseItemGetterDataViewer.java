/*
 * Resolves a grid or report field value for a row, unwrapping tree nodes first. Fields are tried
 * in a fixed order: progress/settlement summary fields, then prefixed contract/progress/audit
 * fields for BaseItem rows, then a few fixed formula and cost-expression names. After that come
 * plain or dotted property names. Every plain lookup goes through getSimpleFieldValue, the hook
 * that subclasses override.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.dataviewer.EasyCommandDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

/**
 * 工程数据项的取值显示器：表格与报表按字段名取数据项的值。
 * <p>
 * 行对象是树节点时取其数据；进度/结算字段（sumTotal、UF_TOTAL、sumRatio、HT_QTY 等）由 {@link PSBaseItemGetterHelper} 取值；
 * 字段名可以是以“.”分隔的属性路径（如 baseExpression.value），逐级取值。多个修改命令可作为一个整体交给命令历史执行。
 */
public class BaseItemGetterDataViewer extends EasyCommandDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Object data = unwrap(obj);
		if (data == null || fieldName == null) {
			return null;
		}
		// The first non-null helper result short-circuits. A field such as sumTotal on a CostItem
		// therefore never reaches ordinary property lookup.
		Object psValue = PSBaseItemGetterHelper.getSummFieldValue(this, data, fieldName);
		if (psValue == null && data instanceof BaseItem) {
			psValue = PSBaseItemGetterHelper.getPSFieldValue(this, (BaseItem) data, fieldName);
		}
		if (psValue != null) {
			return psValue;
		}
		if (data instanceof IFormulaProvider) {
			// These fixed names compare ignoring case, so "TotalQty" also maps to the formula
			// quantity.
			if ("totalqty".equalsIgnoreCase(fieldName)) {
				return ((IFormulaProvider) data).getQty();
			}
			if ("qty.expr".equalsIgnoreCase(fieldName)) {
				return ((IFormulaProvider) data).getFormula().getDispExpr();
			}
		}
		if (data instanceof CalcCostItem) {
			if ("baseExpression.expr".equalsIgnoreCase(fieldName)) {
				return ((CalcCostItem) data).getBaseExpression();
			}
			if ("baseExpression.value".equalsIgnoreCase(fieldName)) {
				return ((CalcCostItem) data).getBaseValue();
			}
		}
		if (fieldName.indexOf('.') < 0) {
			return getSimpleFieldValue(data, fieldName);
		}
		// For "baseExpression.value" on a non-CalcCostItem, the code reads "baseExpression" from
		// the row and then "value" from that result. Each step calls the overridable
		// getSimpleFieldValue, and a null at any step makes the whole value null.
		Object current = data;
		for (String name : fieldName.split("\\.")) {
			if (current == null) {
				return null;
			}
			current = getSimpleFieldValue(current, name);
		}
		return current;
	}

	/**
	 * 取对象单个字段的值
	 */
	protected Object getSimpleFieldValue(Object data, String fieldName) {
		return super.getFieldValue(data, fieldName);
	}

	/**
	 * 行对象是树节点时取其数据
	 */
	protected static Object unwrap(Object obj) {
		if (obj instanceof TreeNode) {
			return ((TreeNode<?>) obj).getData();
		}
		return obj;
	}

	/**
	 * 把多个命令作为一个整体执行（一次撤销）
	 */
	protected Result executeAsMacro(String description, List<? extends UndoableCommand> commands) {
		// The commands run through the shared command history as one macro, so a single undo
		// reverts all of them.
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}
}
