/*
 * Applies edits made in a quota item's cost grid to the underlying flat calc cost item.
 * setFieldValue maps a field name to a handler. Most handlers compare the new value with the
 * current one, run a command through execute, recalculate the whole project and notify the quota
 * cost tab observers. They return TABLE to request a table refresh, or NONE when nothing changed
 * or the command failed. On template cost tabs, commands that ask for it are wrapped in a template
 * command, and fields not handled here go to the superclass.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.costtab.CommonCostTabCommand;
import com.drametia.atom.shell.command.costtab.ModifyAuditBaseExpCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostItemBaseExpCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemAuditBaseValCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemAuditRateCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemAuditTagCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemAuditTotalCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemCodeCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemNameCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemRateCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemSnoCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemUnitsCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.costtab.dealer.CostItemCodeDealer;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 清单项定额项表格数据设值代理定义.
 */
public class QuotaCalcCostItemDataViewer extends CalcCostItemDataViewer {
	/**
	 * 字段赋值控制.
	 */
	public RefreshType setFieldValue(Object obj, String field, Object element) {
		RefreshType refreshType = RefreshType.NONE;
		if (field == null || "".equals(field)) {
			return refreshType;
		}

		Object dataContext = obj;
		// Grid rows can arrive wrapped in a TreeNode, whose data is the cost item; anything else
		// must already be a FlatCalcCostItem or the cast fails.
		if (obj instanceof TreeNode) {
			TreeNode treeNode = (TreeNode) obj;
			dataContext = treeNode.getData();
		}

		FlatCalcCostItem calcCostItem = (FlatCalcCostItem) dataContext;
		if ("限价".equals(field)) {
			// Only a Double is stored, but TABLE is returned for any value.
			if (element instanceof Double) {
				calcCostItem.setCtrlTotal((Double) element);
			}
			return RefreshType.TABLE;
		}

		if ("baseExpression.expr".equalsIgnoreCase(field)) {
			String expr = String.valueOf(element);

			// The typed text is compared with the item's expression rendered in row-number form,
			// so entering the displayed text again is not a change.
			String orig = ExpressionFormat.formatExpression(calcCostItem, ExpressionFormat.FormatType.ROWNO);
			if (isOldValue(expr, orig)) {
				return refreshType;
			}
			// The template flag comes from the quota of the item as passed, before that item is
			// exchanged for the one getToModifyItem returns.
			boolean isTemplateTab = getQuota(calcCostItem).isTemplateTab();
			calcCostItem = getToModifyItem(calcCostItem);
			return setExprValue(calcCostItem, isTemplateTab, expr);
		}

		// 定额审核相关
		if ("audit.auditBaseExpr".equals(field)) {
			if (element instanceof String) {
				// The active view is flagged dirty before setAuditBaseExpr compares anything, so
				// even an unchanged entry marks it.
				ProjectViewUtils.setActiveDirty(true);
				return setAuditBaseExpr(calcCostItem, (String) element);
			}
			return RefreshType.NONE;
		}

		// 定额审核理由
		if ("audit.tag".equalsIgnoreCase(field)) {
			if (element instanceof String) {
				return setAuditTag(calcCostItem, (String) element);
			}
			return RefreshType.NONE;
		}

		return super.setFieldValue(obj, field, element);
	}

	protected RefreshType setAuditBaseExpr(FlatCalcCostItem calcCostItem, String auditBaseExpr) {
		// An item with a null or empty code gets no audit expression.
		if (StringUtil.isStringEmptyOrNull(calcCostItem.getCode())) {
			return RefreshType.NONE;
		}

		NormalCalcCostItemAudit calcCostItemAudit = getCalcAuditItem(calcCostItem);
		auditBaseExpr = auditBaseExpr == null ? "" : auditBaseExpr;
		String auditBaseExpr0 = calcCostItemAudit.getAuditBaseExpr();
		auditBaseExpr0 = auditBaseExpr0 == null ? "" : auditBaseExpr0;

		// Null is normalised to the empty string, and the new text is converted with
		// getAuditItemExpression before the comparison. A match that differs only in case writes
		// the old text back without running a command.
		auditBaseExpr = getAuditItemExpression(calcCostItem, auditBaseExpr);
		if (auditBaseExpr0.equalsIgnoreCase(auditBaseExpr)) {
			calcCostItemAudit.setAuditBaseExpr(auditBaseExpr0);
			return RefreshType.TABLE;
		}

		// The command takes the new and old expressions plus the owning quota; afterwards the
		// project is recalculated and the quota observers are updated.
		execute(new ModifyAuditBaseExpCommand(calcCostItem, auditBaseExpr, auditBaseExpr0,
				(Quota) calcCostItem.getOwner().getOwner()));

		((Project) calcCostItem.getRoot()).calc();

		if (composite.getObserverContainer() != null) {
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}

		return RefreshType.TABLE;
	}

	public QuotaCalcCostItemDataViewer() {
	}

	public QuotaCalcCostItemDataViewer(FlatCostTabMainComposite composite) {
		super(composite);
	}

	/**
	 * 设置编号字段值.
	 * 
	 * @see CalcCostItemDataViewer#setSnoField(FlatCalcCostItem, String)
	 */
	protected RefreshType setSnoField(FlatCalcCostItem calcCostItem, String sno) {
		// An unchanged number returns NONE without running a command; setUnitsField follows the
		// same steps.
		if (isOldValue(sno, calcCostItem.getSno())) {
			return RefreshType.NONE;
		}
		Quota wjxm = getQuota(calcCostItem);
		boolean isTemplateTab = wjxm.isTemplateTab();
		calcCostItem = getToModifyItem(calcCostItem);
		Result result = execute(wjxm, isTemplateTab, new ModifyCostTabItemSnoCommand(calcCostItem, sno));
		if (result.success()) {
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}

	/**
	 * 设置单位字段值.
	 * 
	 * @see CalcCostItemDataViewer#setUnitsField(FlatCalcCostItem, String)
	 */
	protected RefreshType setUnitsField(FlatCalcCostItem calcCostItem, String units) {
		if (isOldValue(units, calcCostItem.getUnits())) {
			return RefreshType.NONE;
		}
		Quota wjxm = getQuota(calcCostItem);
		boolean isTemplateTab = wjxm.isTemplateTab();
		calcCostItem = getToModifyItem(calcCostItem);
		Result result = execute(wjxm, isTemplateTab, new ModifyCostTabItemUnitsCommand(calcCostItem, units));
		if (result.success()) {
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}

	/**
	 * 设置名称字段值.
	 * 
	 * @see CalcCostItemDataViewer#setNameField(FlatCalcCostItem, String)
	 */
	protected RefreshType setNameField(FlatCalcCostItem calcCostItem, String name) {
		if (isOldValue(name, calcCostItem.getName())) {
			return RefreshType.NONE;
		}

		Quota wjxm = getQuota(calcCostItem);
		boolean isTemplateTab = wjxm.isTemplateTab();
		FlatCalcCostItem newItem = getToModifyItem(calcCostItem);

		// A null name leaves the item untouched.
		if (name != null) {

			String autoCode = null;
			// When the item's code is null or only whitespace, a code is generated from the new
			// name and passed to the command; otherwise autoCode stays null.
			if (calcCostItem.getCode() == null || "".equals(calcCostItem.getCode().trim())) {
				autoCode = getCodeCtrl(calcCostItem).genCode(name);
			}

			// The command receives both the item to modify and the original item, and TABLE is
			// returned whatever its result.
			execute(wjxm, isTemplateTab, new ModifyCostTabItemNameCommand(newItem, calcCostItem, name, autoCode));

			QuotaDetailDialog.refreshData();
			return RefreshType.TABLE;
		}

		return RefreshType.NONE;
	}

	/**
	 * 设定含量字段值.
	 * 
	 * @see CalcCostItemDataViewer#setRateField(FlatCalcCostItem, Double)
	 */
	protected RefreshType setRateField(FlatCalcCostItem calcCostItem, Double rate) {

		// rate must not be null. Double.equals compares exact values, so a null current rate, or
		// 0.1 against 0.1000001, counts as a change.
		if (!rate.equals(calcCostItem.getRate())) {
			Quota wjxm = getQuota(calcCostItem);
			boolean isTemplateTab = wjxm.isTemplateTab();
			FlatCalcCostItem newItem = getToModifyItem(calcCostItem);
			setQuotaTableRate(calcCostItem, rate, wjxm, isTemplateTab, newItem);
			return RefreshType.TABLE;
		}

		return RefreshType.NONE;
	}

	private void setQuotaTableRate(FlatCalcCostItem calcCostItem, Double rate, Quota wjxm, boolean isTemplateTab,
			FlatCalcCostItem newItem) {
		// The project is recalculated, and both the observers and the content tab observer are
		// notified, whatever the command returned.
		execute(wjxm, isTemplateTab, new ModifyCostTabItemRateCommand(newItem, rate));
		((Project) calcCostItem.getRoot()).calc();

		if (composite.getObserverContainer() != null) {
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			composite.getObserverContainer().getQuotaCostTabObservers().updateContentTabObserver();
		}
		QuotaDetailDialog.refreshData();
	}

	// --定额审核相关属性设值处理

	@Override
	protected RefreshType setAuditBaseVal(FlatCalcCostItem calcCostItem, Double auditBaseVal) {
		NormalCalcCostItemAudit audit = getCalcAuditItem(calcCostItem);
		if (NumberUtil.sameDouble(audit.getAuditBaseValue(), auditBaseVal)) {
			return RefreshType.NONE;
		}
		if (audit != null) {
			// The new value is turned into text and passed through getAuditItemExpression, so the
			// command gets both the number and its expression form, for example 12.5 and the
			// expression built from "12.5".
			String newExpr = getAuditItemExpression(calcCostItem, StringUtil.getStringWhetherNull(String.valueOf(auditBaseVal)));

			Result result = execute(new ModifyCostTabItemAuditBaseValCommand(calcCostItem, auditBaseVal, newExpr));
			if (result.success()) {
				return RefreshType.TABLE;
			}
		}

		return RefreshType.NONE;
	}

	@Override
	protected RefreshType setAuditRate(FlatCalcCostItem calcCostItem, Double auditRate) {
		// A failed command returns NONE and skips recalculation.
		Result result = execute(new ModifyCostTabItemAuditRateCommand(calcCostItem, auditRate));
		if (!result.success()) {
			return RefreshType.NONE;
		}
		((Project) calcCostItem.getRoot()).calc();
		if (composite.getObserverContainer() != null) {
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		return RefreshType.TABLE;
	}

	protected RefreshType setAuditTag(FlatCalcCostItem calcCostItem, String auditReason) {
		// Only the command runs here; the project is not recalculated.
		Result result = execute(new ModifyCostTabItemAuditTagCommand(calcCostItem, auditReason));
		if (!result.success()) {
			return RefreshType.NONE;
		}
		return RefreshType.TABLE;
	}

	@Override
	protected RefreshType setAuditTotal(FlatCalcCostItem calcCostItem, Double auditTotal) {
		Result result = execute(new ModifyCostTabItemAuditTotalCommand(calcCostItem, auditTotal));
		if (result.success()) {
			((Project) calcCostItem.getRoot()).calc();
			if (composite.getObserverContainer() != null) {
				composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			}
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}

	// -计算表达式处理

	protected RefreshType setExprValue(FlatCalcCostItem calcCostItem, boolean isTemplateTab, String expression) {
		String oldExpr = calcCostItem.getBaseExpression();
		// getExpression converts the typed text into the stored form before it is compared with
		// the current base expression, which must not be null.
		String newExpr = getExpression(calcCostItem, expression, false);

		// An unchanged stored form is written straight to the item without a command, and the
		// project is still recalculated and the views refreshed.
		if (oldExpr.equals(newExpr)) {
			calcCostItem.setBaseExpression(newExpr);
			((Project) calcCostItem.getRoot()).calc();
			if (composite.getObserverContainer() != null) {
				composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			}
			QuotaDetailDialog.refreshData();
			return RefreshType.TABLE;
		}
		// The quota is read from the owner of the item being modified.
		Quota wjxm = (Quota) calcCostItem.getOwner().getOwner();
		setQuotaTableExpress(calcCostItem, isTemplateTab, oldExpr, newExpr, wjxm);

		return RefreshType.TABLE;
	}

	private void setQuotaTableExpress(FlatCalcCostItem calcCostItem, boolean isTemplateTab, String oldExpr, String newExpr,
			Quota wjxm) {
		execute(wjxm, isTemplateTab,
				new ModifyCostItemBaseExpCommand(calcCostItem, newExpr, oldExpr, (FlatCostTab) (wjxm.getCostTab())));
		if (composite.getObserverContainer() != null) {
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			composite.getObserverContainer().getQuotaCostTabObservers().updateContentTabObserver();
			// The detail dialog is refreshed only when an observer container exists.
			QuotaDetailDialog.refreshData();
		}
	}

	// --编码处理

	protected RefreshType setCodeValue(FlatCalcCostItem calcCostItem, String code) {
		FlatCostTabCtrl costTabCtrl = getCostTabCtrl(calcCostItem);
		CostItemCodeDealer costItemCodeDealer = new CostItemCodeDealer(composite, getCodeCtrl(calcCostItem), costTabCtrl);
		Quota owner = (Quota) calcCostItem.getOwner().getOwner();
		boolean isTemplate = owner.isTemplateTab();
		// The owner's cost tab is replaced by the controller's flat tab first, because the command
		// and the template wrapper in execute both read owner.getCostTab(). The template flag was
		// read before this change.
		owner.setCostTab(costTabCtrl.getFlatCostTab());
		execute(owner, isTemplate, new ModifyCostTabItemCodeCommand((FlatCostTab) owner.getCostTab(), costItemCodeDealer, calcCostItem, code));

		QuotaDetailDialog.refreshData();
		return RefreshType.TABLE;
	}

	/**
	 * 模板费用表且命令需要应用新费用表时, 包装为模板费用表命令执行.
	 */
	private Result execute(Quota owner, boolean isTemplate, CommonCostTabCommand command) {
		// The template command wraps the original command together with the owner and its current
		// cost tab. Commands whose needsApplyNewCostTab is false run directly, even on template
		// tabs.
		if (isTemplate && command.needsApplyNewCostTab()) {
			return execute(new TemplateCostTabCommand(command, owner, (FlatCostTab) owner.getCostTab()));
		}
		return execute(command);
	}

	/**
	 * 获取定额项所在的定额清单.
	 * 
	 * @param calcCostItem
	 *            定额项
	 * @return 定额清单
	 */
	private Quota getQuota(FlatCalcCostItem calcCostItem) {
		// The item's owner must be a FlatCostTab whose owner is a Quota; any other chain fails the
		// cast.
		return (Quota) ((FlatCostTab) calcCostItem.getOwner()).getOwner();
	}
}
