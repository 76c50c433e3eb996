/*
 * Adapts flat calculation cost items to grid cells, both for display and for editing. On reads it
 * formats the default rate, the base expression, the row number and the audit rate and expression,
 * and takes the audit values from the cost item given to setItem. On writes it checks the edit,
 * applies it and answers RefreshType.TABLE, or shows a dialog and answers RefreshType.NONE.
 * Changes to a code or an expression are followed by a circular-reference check over the whole
 * tab, and a failed check puts the earlier state back. The code and tab controllers are cached and
 * pointed at the tab of whichever item is being handled.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * @see com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem
 */
public class CalcCostItemTemplateDataViewer extends EasyDataViewer {
	/**
	 * Receives focus again after each warning dialog; when it is null, the dialogs still appear
	 * but focus is left alone.
	 */
	private Composite composite;
	// 保留三位小数
	private int rateDecimal = 3;
	/**
	 * A single instance, created lazily and pointed at the current item's tab on every getCodeCtrl
	 * call.
	 */
	private CostItemCodeCtrl codeCtrl = null;
	/**
	 * Rebuilt whenever it is null or bound to a different tab than the item's owner;
	 * setCostTabCtrl can also inject it.
	 */
	private FlatCostTabCtrl costTabCtrl = null;
	/**
	 * Source of audit data for the audit columns; it is read only in getCalcCostItemFieldValue.
	 */
	private CostItem costItem;

	public void setItem(CostItem item) {
		this.costItem = item;
	}

	public CalcCostItemTemplateDataViewer() {
	}

	public CalcCostItemTemplateDataViewer(Composite composite) {
		this.composite = composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	/**
	 * The same controller is reused, but setCostTab runs on every call, so checks and conversions
	 * always apply to the tab of the item that was passed in.
	 */
	private CostItemCodeCtrl getCodeCtrl(CalcCostItem item) {
		if (codeCtrl == null) {
			codeCtrl = new CostItemCodeCtrl((FlatCostTab) item.getOwnerCostTab());
		}
		codeCtrl.setCostTab((FlatCostTab) item.getOwnerCostTab());
		return codeCtrl;
	}

	/**
	 * Tabs are compared with equals, so a new FlatCostTabCtrl is built only when the item belongs
	 * to a tab other than the cached one.
	 */
	private FlatCostTabCtrl getCostTabCtrl(FlatCalcCostItem item) {
		if (costTabCtrl == null || !costTabCtrl.getFlatCostTab().equals(item.getOwnerCostTab())) {
			costTabCtrl = new FlatCostTabCtrl((FlatCostTab) item.getOwnerCostTab());
		}
		return costTabCtrl;
	}

	public void setCostTabCtrl(FlatCostTabCtrl costTabCtrl) {
		this.costTabCtrl = costTabCtrl;
	}

	public int getRateDecimal() {
		return rateDecimal;
	}

	public void setRateDecimal(int rateDecimal) {
		this.rateDecimal = rateDecimal;
	}

	/**
	 * Column field names; the getters match them exactly, while setFieldValue matches them
	 * ignoring case.
	 */
	private String RATE_FILENAME = "defaultRate";
	private String EXPRESSION = "baseExpression.expr";

	/**
	 * Collects every calculation item under the tab and lets CodeSorter check their references; a
	 * false result is treated by callers as a circular reference and leads to a rollback.
	 */
	private boolean checkCostTabRecycle(CostTab costTab) {
		List<CalcCostItem> cciList = new ArrayList<CalcCostItem>();
		costTab.collectCalcItemUnderTab(costTab, cciList);
		CodeSorter cs = new CodeSorter(cciList);
		return cs.checkCostTab();
	}

	/**
	 * Editors receive the raw default rate, unformatted, and the base expression in row-number
	 * form (ROWNO); setExprValue converts such row-number input back into a code expression.
	 */
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		Object element = obj;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			element = node.getData();
		}
		if (!(element instanceof FlatCalcCostItem))
			return super.getFieldEditValue(obj, fieldName);
		FlatCalcCostItem item = (FlatCalcCostItem) element;

		if (RATE_FILENAME.equals(fieldName)) {
			return item.getDefaultRate();
		} else if (EXPRESSION.equals(fieldName)) {
			return ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.ROWNO);
		}
		return super.getFieldEditValue(obj, fieldName);
	}

	/**
	 * Display values: audit fields come from the audit entry for the row's code, and other fields
	 * go to the superclass with the unwrapped element. An audit rate that is not a Double also
	 * ends up in the superclass.
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (fieldName == null || "".equals(fieldName)) {
			return null;
		}
		Object element = obj;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			element = node.getData();
		}
		if (element instanceof FlatCalcCostItem) {
			FlatCalcCostItem item = (FlatCalcCostItem) element;
			if ("audit.auditRate".equals(fieldName)) {
				Object object = getCalcCostItemFieldValue(item.getCode(), fieldName);
				if (object == null) {
					return null;
				}
				if (object instanceof Double) {
					double rate = (Double) object;
					return FormatUtil.formatDecimal(rate, this.getRateDecimal());
				}
			}
			if ("audit.auditBaseExpr".equals(fieldName)) {
				Object object = getCalcCostItemFieldValue(item.getCode(), fieldName);
				// Null is shown when there is no audit expression, when it is not a String, or
				// when the row's owner is not a FlatCostTab, because the formatter needs that tab
				// to resolve codes.
				if (object == null || !(object instanceof String) || !(item.getOwner() instanceof FlatCostTab)) {
					return null;
				}
				String str = object.toString();
				return ExpressionFormat.formatExpression((FlatCostTab) item.getOwner(), str, ExprFormatTypeCtrl.getInstance().getType());
			}
			if ("rowIndex".equals(fieldName)) {
				 return IndexMaintainUtil.getRowNoStr(item.getItemIndex());
			}
			if (EXPRESSION.equals(fieldName)) {
				return ExpressionFormat.formatExpression(item,ExprFormatTypeCtrl.getInstance().getType());
			} else if (RATE_FILENAME.equals(fieldName)) {
				double dtmp;
				dtmp = item.getDefaultRate();
				return FormatUtil.formatDecimal(dtmp, this.getRateDecimal());
			}
		}
		return super.getFieldValue(element, fieldName);
	}
	
	/**
	 * Gives null unless costItem is an IFeeHolder whose audit is a FeeHolderAudit holding a tab
	 * audit with an entry for this code.
	 */
	private Object getCalcCostItemFieldValue(String code, String fieldName) {
		if (costItem instanceof IFeeHolder && costItem.getAudit() instanceof FeeHolderAudit) {
			FeeHolderAudit audit = (FeeHolderAudit) costItem.getAudit();
			if (audit.getTabAudit() == null || audit.getTabAudit().getAudit(code) == null) {
				return null;
			}
			if ("audit.auditBaseExpr".equals(fieldName)) {
				return audit.getTabAudit().getAudit(code).getAuditBaseExpr();
			}
			if ("audit.auditRate".equals(fieldName)) {
				return audit.getTabAudit().getAudit(code).getAuditRate();
			}
		}
		return null;
	}

	/**
	 * When the code is a system function keyword, shows a dialog, refocuses the composite and
	 * returns true so that the caller aborts.
	 */
	private boolean isFunctionCode(CostItemCodeCtrl codeCtrl, String code) {
		if (codeCtrl.isFunctionStr(code)) {
			DialogAssistant.openInfomation(MessageFormat.format("{0}为系统函数关键字，请输入另一费用代码！",
					new Object[] { code }));
			if (composite != null)
				composite.setFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks run in order: filter the input, skip it if unchanged, resolve the code, reject
	 * function keywords, reject emptying an existing code, then apply. If getCodeByInput returns
	 * null or the item's current code, the last branch reports a duplicate code.
	 */
	private RefreshType setCodeValue(FlatCalcCostItem item, String value) {
		CostItemCodeCtrl codeCtrl = getCodeCtrl(item);
		final String srcValue = value;
		value = codeCtrl.codeFillter(value);
		if (isOldValue(value, item.getCode()))
			return RefreshType.NONE;
		String code = codeCtrl.getCodeByInput(item, value);
		// 判断代码是否系统函数关键字
		if (isFunctionCode(codeCtrl, code)) {
			return RefreshType.NONE;
		}
		// 判断代码是否为空
		if ("".equals(value) && (item.getCode() != null && !("".equals(item.getCode())))) {
			String msg = "费用代码不能为空！";
			if (srcValue != null && !"".equals(srcValue)) {
				// DialogAssistant 消息中&需要替换成&&
				msg = MessageFormat.format("{0}为非法费用代码，请输入另一费用代码！",
						new Object[] { srcValue.replaceAll("&", "&&") });
			}
			DialogAssistant.openInfomation(msg);
			if (composite != null)
				composite.setFocus();
			return RefreshType.NONE;
		}
		// 判断是否相同
		if (code != null && !code.equals(item.getCode())) {
			String oldCode = item.getCode();
			// The expressions are kept before the rename: renaming back would also turn the
			// references that already read the new code into the old one.
			List<BaseItem> rows = this.getCostTabCtrl(item).getFlatCostTab().getChildren();
			List<String> oldExprs = new ArrayList<String>();
			for (BaseItem row : rows)
				oldExprs.add(((FlatCalcCostItem) row).getBaseExpression());
			// An item without a code simply takes the new one. Otherwise renameItemCode rewrites
			// the references across the tab and apply commits them before the item itself is
			// renamed.
			if (item.getCode() == null || "".equals(item.getCode())
					|| code.equals(item.getCode())) {
				item.setCode(code);
			} else {
				this.getCostTabCtrl(item).renameItemCode(item.getCode(), code);
				this.getCostTabCtrl(item).apply();
				item.setCode(code);
			}
			// On a cycle, every row's expression is restored from oldExprs at the same index and
			// the old code is put back, which undoes the rename.
			if (!checkCostTabRecycle(item.getOwnerCostTab())) {
				DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
				for (int i = 0; i < rows.size(); i++)
					((FlatCalcCostItem) rows.get(i)).setBaseExpression(oldExprs.get(i));
				item.setCode(oldCode);
				if (composite != null)
					composite.setFocus();
				return RefreshType.NONE;
			}
			return RefreshType.TABLE;
		} else {
			DialogAssistant.openInfomation("存在相同的费用代码，请输入另一费用代码！");
			if (composite != null)
				composite.setFocus();
			return RefreshType.NONE;
		}
	}

	/**
	 * A blank expression is stored as given, without a cycle check. Any other expression is
	 * uppercased (for example "a+b" becomes "A+B"), cleaned of special characters and converted
	 * from row numbers to codes.
	 */
	private RefreshType setExprValue(FlatCalcCostItem item, String expr) {
		if (expr == null || "".equals(expr.trim())) {
			item.setBaseExpression(expr);
		} else {
			expr = expr.toUpperCase();
			CostItemCodeCtrl codeCtrl = getCodeCtrl(item);
			// 处理特殊字符
			expr = codeCtrl.replaceSpecCh(expr);
			// The list of missing rows is cleared first, so the dialog reports only the rows
			// missing from this conversion.
			codeCtrl.getNotExitRowNOs().clear();
			String codeExpr = ExpressionFormat.toCodeExpression((FlatCostTab) item.getOwner(), expr, codeCtrl);
			// Compares the converted code expression, not the raw input, so different input that
			// converts to the stored expression changes nothing.
			if (isOldValue(codeExpr, item.getBaseExpression()))
				return RefreshType.NONE;
			// 代码转换过程中可以获得不存在的代码,可以获得所有不存在的代码，同时显示给用户
			if (codeCtrl.getNotExitRowNOs().size() > 0) {
				DialogAssistant.openInfomation(MessageFormat.format("行号{0}不存在！", 
						new Object[]{codeCtrl.getNotExitRowNOs().toString()}));
				if (composite != null)
					composite.setFocus();
				return RefreshType.NONE;
			}
			// Kept so that the expression can be restored if the cycle check fails.
			String oldExpr = item.getBaseExpression();
			item.setBaseExpression(codeExpr);
			if (!checkCostTabRecycle(item.getOwnerCostTab())) {
				DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
				item.setBaseExpression(oldExpr);
				if (composite != null)
					composite.setFocus();
				return RefreshType.NONE;
			}
		}
		return RefreshType.TABLE;
	}
	
	/**
	 * Unwraps a TreeNode and dispatches on the field name. Each branch returns RefreshType.NONE
	 * when the value is unchanged or rejected, and RefreshType.TABLE after a change.
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		RefreshType none = RefreshType.NONE;
		if (fieldName == null || "".equals(fieldName)) {
			return none;
		}
		Object data = obj;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			data = node.getData();
		}
		FlatCalcCostItem item = (FlatCalcCostItem) data;
		// Only a Double is accepted. After a change, the item's rate expression is deleted by code
		// and calcRateExpr(false) recalculates the tab's rate expressions.
		if (RATE_FILENAME.equalsIgnoreCase(fieldName)) {
			if (element instanceof Double) {
				double dRate = (Double) element;
				// Double.compare is used for equality, so 0.0 and -0.0 count as different and NaN
				// counts as equal to NaN.
				if (Double.compare(item.getDefaultRate(), dRate) == 0)
					return RefreshType.NONE;
				item.setDefaultRate(dRate);
				CostTab ct = item.getOwnerCostTab();
				if (ct != null) {
					ct.delRateExpr(item.getCode());
					ct.calcRateExpr(false);
				}
				return RefreshType.TABLE;
			}
			return none;
		}
		if (EXPRESSION.equalsIgnoreCase(fieldName)) {
			String expr = String.valueOf(element);
			return setExprValue(item, expr);
		}
		// The unchanged check uses the trimmed text, but the value stored is
		// String.valueOf(element) without trimming.
		if ("sno".equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			if (isOldValue(value, item.getSno())) {
				return RefreshType.NONE;
			}
			item.setSno(String.valueOf(element));
			return RefreshType.TABLE;
		}
		// The trimmed value is checked here first, so setCodeValue is called only when the code
		// really changes.
		if ("code".equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			// 代码未修改时，不重新计算表达式
			if (isOldValue(value, item.getCode()))
				return none;

			return setCodeValue(item, value);
		}
		// Stores the trimmed name, and when the item has no code (null or blank) generates one
		// from the name with genCode.
		if ("name".equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			if (isOldValue(value, item.getName()))
				return none;
			item.setName(value);
			if (value != null) {
				value = value.trim();
				if (item.getCode() == null || "".equals(item.getCode().trim()))
					item.setCode(getCodeCtrl(item).genCode(value));

				return RefreshType.TABLE;
			}
		}
		if ("units".equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			if (isOldValue(value, item.getUnits()))
				return none;
			item.setUnits(value);
			return RefreshType.TABLE;
		}
		return none;
	}

	/**
	 * Delegates to StringUtil.sameStr; every unchanged check in this class goes through here.
	 */
	private boolean isOldValue(String input, String orignal) {
		return StringUtil.sameStr(input, orignal);
	}

}
