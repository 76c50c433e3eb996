/*
 * Backs a grid of calculated cost items, reading and writing cell values by property id and
 * turning expressions between the row-number form the user edits and the code form that is stored.
 * Audit fields go either to the item's own audit or, when the item's table belongs to a Quota, to
 * that quota's tab audit, where entries are keyed by item code. setFieldValue is the entry point
 * for edits. It unwraps tree nodes, skips unchanged or non-editable input, and hands off to a
 * setter. Most setters may redirect to a bound quota table through getToModifyItem, then
 * recalculate the project and update the quota cost-tab observers. The cached codeCtrl and
 * costTabCtrl are shared by all these calls, and getToModifyItem can replace costTabCtrl.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaCostTabCtrl;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.costtab.dealer.CodeSorterCreator;
import com.drametia.atom.shell.costtab.dealer.CostItemCodeDealer;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.datasource.dataview.CostTabGetterDataViewer;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;

public class CalcCostItemDataViewer extends CostTabGetterDataViewer {
	/**
	 * Used for focus after messages, for the edit-permission check and for reaching the observer
	 * container after recalculation.
	 */
	protected FlatCostTabMainComposite composite;
	
	/**
	 * Created once on first use, then retargeted to the current item's table on every getCodeCtrl
	 * call.
	 */
	private CostItemCodeCtrl codeCtrl = null;
	/**
	 * May be injected through setCostTabCtrl, rebuilt by getCostTabCtrl, or swapped by
	 * getToModifyItem.
	 */
	private FlatCostTabCtrl costTabCtrl = null;
	public CalcCostItemDataViewer(){
	}
	public CalcCostItemDataViewer(FlatCostTabMainComposite composite){
		this.composite = composite;
	}
	public void setComposite(FlatCostTabMainComposite composite){
		this.composite = composite;
	}
	
	/**
	 * A single instance serves items of different tables because setCostTab rebinds it on every
	 * call, not only when it is created.
	 */
	protected CostItemCodeCtrl getCodeCtrl(CalcCostItem item){
		if (codeCtrl == null){
			codeCtrl = new CostItemCodeCtrl((FlatCostTab)item.getOwnerCostTab());
		}
		codeCtrl.setCostTab((FlatCostTab)item.getOwnerCostTab());
		return codeCtrl;
	}
	
	/**
	 * An injected controller, such as a QuotaCostTabCtrl, is kept only while its table equals the
	 * item's owner table; otherwise a plain FlatCostTabCtrl replaces it.
	 */
	protected FlatCostTabCtrl getCostTabCtrl(FlatCalcCostItem item){
		if (costTabCtrl == null || !costTabCtrl.getFlatCostTab().equals(item.getOwnerCostTab()))
			costTabCtrl = new FlatCostTabCtrl((FlatCostTab)item.getOwnerCostTab());
		return costTabCtrl;
	}
	
	public void setCostTabCtrl(FlatCostTabCtrl costTabCtrl){
		this.costTabCtrl = costTabCtrl;
	}

	/**
	 * A false result is reported by getExpression as a circular reference, and the previous
	 * expression is returned.
	 */
	private boolean checkCostTabRecycle(CodeSorter codeSorter){
		return codeSorter.checkCostTab();	
	}
	
	/**
	 * Edit values can differ from display values: the base expression is shown in row-number form
	 * for editing, and an audit base expression is formatted only when the stored value is a
	 * String.
	 */
	public Object getFieldEditValue(Object obj, String propertyId){
		FlatCalcCostItem item = getCalcCostItem(obj);
		if(item == null) return null;
	    if("baseExpression.expr".equals(propertyId))
        	return ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.ROWNO);
	    if("audit.auditBaseExpr".equals(propertyId)){
	    	Object object =  this.getCalcCostItemFieldValue(item, propertyId);
	    	if(object instanceof String)
	    		return ExpressionFormat.formatExpression((FlatCostTab)item.getOwnerCostTab(), (String)object, ExpressionFormat.FormatType.ROWNO);
	    }
	    // curTotal is edited as the computed base-expression value, read through the superclass so
	    // the alias does not recurse.
	    if("curTotal".equals(propertyId))
	    	return super.getFieldValue(obj, "baseExpression.value");
		return super.getFieldEditValue(obj, propertyId);
	}
	
	/**
	 * The same curTotal alias as in editing, so the displayed and edited values agree.
	 */
	public Object getFieldValue(Object obj, String propertyId) {
	    if("curTotal".equals(propertyId))
	    	return super.getFieldValue(obj, "baseExpression.value");
		return super.getFieldValue(obj, propertyId);
	}
	
	/**
	 * Audit fields of a quota-owned item come from the quota's tab audit. A missing entry yields
	 * 0, an empty expression, or the full item total for totalDiff.
	 */
	private Object getCalcCostItemFieldValue(FlatCalcCostItem item, String fieldId){
		if(item.getOwner().getOwner() instanceof Quota){
			Quota quota = (Quota)item.getOwner().getOwner();
			if(quota.getAudit() instanceof QuotaAudit){
				QuotaAudit audit = (QuotaAudit)quota.getAudit();
				// The lookup is by item code, so changing an item's code changes which audit entry
				// is found.
				NormalCalcCostItemAudit normalCalcCostItemAudit = audit.getTabAudit().getAudit(item.getCode());
				if("audit.auditRate".equals(fieldId)){
					if(normalCalcCostItemAudit == null){
						return 0;
					}
					else
						return normalCalcCostItemAudit.getAuditRate();
				}
				else if("audit.auditTotal".equals(fieldId)){
					if(normalCalcCostItemAudit == null)
						return 0;
					else
						return normalCalcCostItemAudit.getAuditTotal();
				}
				else if ("audit.tag".equals(fieldId)){
					if (normalCalcCostItemAudit == null)
						return 0;
					else
						return normalCalcCostItemAudit.getTag();
				}
				else if("audit.auditBaseValue".equals(fieldId)){
					if(normalCalcCostItemAudit == null){
						return 0;
					}
					else
						return normalCalcCostItemAudit.getAuditBaseValue();
				}
				else if("audit.auditBaseExpr".equals(fieldId)){
					if(normalCalcCostItemAudit == null)
						return "";
					else
						return normalCalcCostItemAudit.getAuditBaseExpr();
				}
				else if("audit.totalDiff".equals(fieldId)){
					if(normalCalcCostItemAudit == null)
						return item.getTotal();
					else
						return normalCalcCostItemAudit.getTotalDiff(item);
				}
			}
		}	
		// Items outside a quota take totalDiff from their own audit. Without a
		// NormalCalcCostItemAudit the whole total counts as the difference.
		if("audit.totalDiff".equals(fieldId)){
			if(item.getAudit() instanceof NormalCalcCostItemAudit){
				NormalCalcCostItemAudit normalCalcCostItemAudit = (NormalCalcCostItemAudit)item.getAudit();
				return normalCalcCostItemAudit.getTotalDiff(item);
			}
			else
				return item.getTotal();
		}
		// Note that the unwrapped item, not a tree node, is passed to the superclass.
		return super.getFieldValue(item, fieldId);
	}
	
	/**
	 * Returns true, after showing a message and restoring focus, when the code clashes with a
	 * system function keyword.
	 */
	private boolean isFunctionCode(CostItemCodeCtrl codeCtrl, String code){
		if(codeCtrl.isFunctionStr(code)){
			DialogAssistant.openInfomation(MessageFormat.format("{0}为系统函数关键字，请输入另一费用代码！", code));
			if (composite != null)
				composite.setFocus();
			return true;
		}
		return false;
	}
	
	/**
	 * A new dealer is built for each change so it receives the current composite and the freshly
	 * retargeted controllers.
	 */
	protected RefreshType setCodeValue(FlatCalcCostItem item, String newCode) {
		CostItemCodeDealer costItemCodeDealer = new CostItemCodeDealer(composite,getCodeCtrl(item),getCostTabCtrl(item));
		return costItemCodeDealer.setCodeValue(item, newCode);
	}
	
	/**
	 * Falls back to the active project when the item's root is not a Project.
	 */
	public Project getProject(CostItem cItem){
		 IBaseItem root = cItem.getRoot (); 
		 if (root instanceof Project)
			 return (Project)root;
		 return ProjectViewUtils.getActiveProject();
	}
	
	/**
	 * getExpression has already stored its converted expression in the item. Setting the return
	 * value again keeps it on success and restores the old expression when the input was rejected,
	 * before the whole project recalculates.
	 */
	private RefreshType setExprValue(FlatCalcCostItem item, String expr){
		String expressiong = getExpression(item, expr, false);
		item.setBaseExpression(expressiong);
		getProject(item).calc();
		if (composite.getObserverContainer() != null)
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		return RefreshType.TABLE;
	}
	
	/**
	 * Casts without checking, so callers must first ensure the owner's owner is a Quota with a
	 * QuotaAudit. The result may be null when no entry exists for the code.
	 */
	private IAudit getQuotaCalcCostItemAudit(FlatCalcCostItem item){
		Quota quota = (Quota)item.getOwner().getOwner();
		return ((QuotaAudit)quota.getAudit()).getTabAudit().getAudit(item.getCode());
	}
	
	/**
	 * Normalizes the input: token, upper case, special characters replaced, and row numbers
	 * converted to codes. It then stores the result tentatively in the item or its audit and keeps
	 * it only if the cycle check passes. Otherwise it returns the old expression, and the caller
	 * must store that value to undo the tentative write.
	 */
	public String getExpression(FlatCalcCostItem item, String expr, boolean inAudit){
		expr = ExpressionUtil.getToken(expr);
		CodeSorter codeSort = new CodeSorterCreator().createSort(item.getOwnerCostTab(), inAudit);
		// A blank or null token returns at once without storing anything, so the caller writes
		// that blank value as the new expression.
		if(expr == null || "".equals(expr.trim()))
			return expr;
		String oldExpr = "";
		if(inAudit){
			if(item.getOwner().getOwner() instanceof Quota)										// 修改基础指标清单中的附加费用审定公式
				oldExpr = ((NormalCalcCostItemAudit)getQuotaCalcCostItemAudit(item)).getAuditBaseExpr();
			if(item.getAudit() instanceof NormalCalcCostItemAudit)								// 修改项目附加费用审定公式
				oldExpr = ((NormalCalcCostItemAudit)item.getAudit()).getAuditBaseExpr();
		}
		else
			oldExpr = item.getBaseExpression();
		// Normalizes a missing old expression to empty, so rejected input never hands back null.
		oldExpr = oldExpr == null ? "" : oldExpr;
		expr = expr.toUpperCase();
		CostItemCodeCtrl codeCtrl = getCodeCtrl(item);
		expr = codeCtrl.replaceSpecCh(expr);
		// codeCtrl is shared, so the list of unknown row numbers must be cleared here. Otherwise
		// rows left over from an earlier conversion would reject a valid expression.
		codeCtrl.getNotExitRowNOs().clear();
		String codeExpr = ExpressionFormat.toCodeExpression((FlatCostTab)item.getOwner(), expr, codeCtrl);
		// For example, a reference to row 9 in a table without a row 9 adds 9 to the list, shows
		// the message and returns the old expression before anything is stored.
		if(codeCtrl.getNotExitRowNOs().size() > 0){
			DialogAssistant.openInfomation(MessageFormat.format("行号{0}不存在！", codeCtrl.getNotExitRowNOs().toString()));
			if (composite != null)
				composite.setFocus();
			return oldExpr;	//不能设置为expr，可能是错误的表达式
		}
		// The store happens before the check so that the cycle check can see the new expression.
		if(inAudit){
			if(item.getOwner().getOwner() instanceof Quota){		    					// 修改基础指标清单中的附加费用审定公式
				((NormalCalcCostItemAudit)getQuotaCalcCostItemAudit(item)).setAuditBaseExpr(codeExpr);
			}
			if(item.getAudit() instanceof NormalCalcCostItemAudit){						// 修改项目附加费用审定公式
				((NormalCalcCostItemAudit)item.getAudit()).setAuditBaseExpr(codeExpr);
			}
		}
		else
			item.setBaseExpression(codeExpr);
		if(checkCostTabRecycle(codeSort)){
			return codeExpr;
		}else{
			DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
			return oldExpr;
		}
	}
	
	/**
	 * Compares against the edit form of the current value, for example the row-number expression.
	 * A null current value always counts as a change.
	 */
	private boolean inputChange(Object obj, String propertyId, Object element){
		Object curValue = getFieldEditValue(obj, propertyId);
		if (curValue != null)
			return !curValue.equals(element);
		return true;
	}
	
	/**
	 * Dispatches on property id. Exact-case ids are "限价", units and curTotal; the other ids are
	 * matched case-insensitively. Ids that match nothing fall through to the superclass.
	 */
	public RefreshType setFieldValue(Object obj, String propertyId, Object element) {
		RefreshType none = RefreshType.NONE;
		if (propertyId == null || "".equals(propertyId))
			return none;
		Object data = obj;
		if (obj instanceof TreeNode){
			TreeNode node = (TreeNode)obj;
			data = node.getData();
			// Marks the project unsaved for every tree-node edit, even one later found to be
			// unchanged.
			ProjectViewUtils.setActiveDirty(true);  // 设置项目未保存
		}
		FlatCalcCostItem item = (FlatCalcCostItem)data;
		
		// The original obj is passed on so that the superclass edit value is read the same way the
		// grid reads it.
		if(!inputChange(obj, propertyId, element))
			return RefreshType.NONE;
		if(!StringUtil.sameStr(propertyId, "baseExpression.expr") && !composite.flatCalcItemCanEdit(item))	// 表达式不受可编辑限制
			return RefreshType.NONE;
			
		// Stores the value unrounded, unlike ctrlTotal. Non-Double input is ignored but still
		// refreshes the table.
		if ("限价".equals(propertyId)) {
			if(element instanceof Double)
				item.setCtrlTotal((Double)element);
			return RefreshType.TABLE;

		}else if ("rate".equalsIgnoreCase(propertyId)) {
			// String input is evaluated by getRate; other input is cast to Double. The value is
			// rounded through a three-decimal string, so 1.23456 becomes 1.235. Any exception,
			// such as a cast failure, yields NONE.
			try {
				double value = 0;
				if(element instanceof String){
					value = getRate((String)element);
				}else
					value = (Double)element;
				String formValue = FormatUtil.formatDecimal(value, 3);
				return setRateField(item, Double.valueOf(formValue));
			}
			catch (Exception e){
			}
			return RefreshType.NONE;
		}else if ("ctrlTotal".equalsIgnoreCase(propertyId)) {
			// Only takes effect under a Project root. After rounding, the project is notified
			// downward and recalculated only when the reverseRate parameter names a reverse style.
			IBaseItem root = item.getRoot(); 
			if (root instanceof Project){							// 反算方式时，整个项目重新计算
				if(element instanceof Double)
					setCtrlTotal((Project)root, item, (Double)element);
				Project project = (Project)root;
				String reverseRateStyle = project.getProjectParam().getStringParam("reverseRate");
				if (SystemParam.isOneOfReverseStyle(reverseRateStyle)){
					project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
					project.calc();
				}
			}
			return RefreshType.TABLE;
		}else if ("sno".equalsIgnoreCase(propertyId)) {
			return setSnoField(item, String.valueOf(element).trim());
		} else if ("units".equals(propertyId)) {
			return setUnitsField(item, String.valueOf(element).trim());
		} else if ("baseExpression.expr".equalsIgnoreCase(propertyId)) {
			// Comparing with the row-number form makes re-entering the displayed text a no-op.
			// Only after that is the target redirected to a bound quota table.
			String expr = String.valueOf(element);
			String orig = ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.ROWNO);
			if(isOldValue(expr, orig))
				return none;
			item = getToModifyItem(item);
			return setExprValue(item, expr);
		} else if ("baseExpression.value".equalsIgnoreCase(propertyId)) {
			// The computed value is read-only in this viewer.
			return RefreshType.NONE;
		} else if ("code".equalsIgnoreCase(propertyId)) {
			String value = String.valueOf(element).trim();
			if(isOldValue(value, item.getCode()))
				return none;
			return setCodeValue(item, value);
		} else if ("name".equalsIgnoreCase(propertyId)) {
			return setNameField(item, String.valueOf(element).trim());
		} else if ("audit.auditRate".equalsIgnoreCase(propertyId)) {
			if(element instanceof Double)
				return setAuditRate(item, (Double) element);
			return RefreshType.NONE;
		} else if ("audit.auditBaseExpr".equalsIgnoreCase(propertyId)) {
			if(element instanceof String)
				return setAuditBaseExpr(item, (String) element);
			return RefreshType.NONE;
		} else if ("audit.auditBaseValue".equalsIgnoreCase(propertyId)) {
			if(element instanceof Double)
				return setAuditBaseVal(item, (Double) element);
			return RefreshType.NONE;
		} else if ("audit.auditTotal".equalsIgnoreCase(propertyId)) {
			if(element instanceof Double)
				return setAuditTotal(item, (Double) element);
			return RefreshType.NONE;
		} 
		// A curTotal edit is applied as a base-expression edit first, and is then also passed to
		// the superclass.
		if("curTotal".equals(propertyId))
			this.setFieldValue(item, "baseExpression.expr", element);
		return super.setFieldValue(item, propertyId, element);
	}

	/**
	 * Without a precision-controlling owner, the default precision is passed to roundFloatTo.
	 * Otherwise precision comes from project parameters by table code, item code and whether the
	 * item is a sum item.
	 */
	private void setCtrlTotal(Project project, FlatCalcCostItem item, Double value){
		int totalDec = -2;
		IBaseItem owner = item.getOwner();
		if (!(owner instanceof CostTab)){
			item.setCtrlTotal(FuncMath.roundFloatTo(value, totalDec));
			return;
		}
		CostTab costTab = (CostTab)owner;
		if (costTab.getOwner() instanceof ICostTabPrecisionCtrl){
			ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)costTab.getOwner();
			IProjectParam projParam = project.getProjectParam();
			totalDec = iPc.getCostTabTotalPrecision(projParam, costTab.getCode(), 
											item.getCode(), costTab.isSumItem(item));
		}
		item.setCtrlTotal(FuncMath.roundFloatTo(value, totalDec));
	}
	
	/**
	 * Evaluates the text as an expression with the shared CalcObj and a null context.
	 */
	private double getRate(String value) {
		CalcObj calcObj = CalcObj.getCalcObjInstance();
		return calcObj.calc(value, null);
	}

	/**
	 * Returns NONE when the rate matches within NumberUtil's tolerance. Otherwise it writes the
	 * rate to the redirected item and drops any rate expression held for that code before the
	 * table recalculates its rate expressions.
	 */
	protected RefreshType setRateField(FlatCalcCostItem item, Double input) {
		if (NumberUtil.sameDouble(input, item.getRate()))
			return RefreshType.NONE;
		FlatCalcCostItem newItem = getToModifyItem(item);
		newItem.setRate(input);
		CostTab ct = newItem.getOwnerCostTab();
		if (ct != null) {
			ct.delRateExpr(newItem.getCode());
			ct.calcRateExpr(true);
		}
		((Project)item.getRoot()).calc(); // 系数改动后重新计算数据，并且通知监听器
		if (composite.getObserverContainer() != null)
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		return RefreshType.TABLE;
	}

	/**
	 * Uses exact Double equality, unlike setRateField, and stores the rate rounded to three
	 * decimals. It then recalculates the item audit, notifies upward, recalculates the project and
	 * updates observers, in that order.
	 */
	protected RefreshType setAuditRate(FlatCalcCostItem item, Double input) {
		NormalCalcCostItemAudit audit = this.getCalcAuditItem(item);
		if (audit != null && !input.equals(audit.getAuditRate())){
			String formValue = FormatUtil.formatDecimal(input, 3);
			audit.setAuditRate(Double.valueOf(formValue));
			calcCalcCostItemAudit(item);
			calcNotify(item);
			((Project)item.getRoot()).calc(); // 系数改动后重新计算数据
			if (composite.getObserverContainer() != null)
				composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}
	
	/**
	 * getExpression in audit mode, kept overridable for subclasses.
	 */
	protected String getAuditItemExpression(FlatCalcCostItem item, String expr){
		return getExpression(item, expr, true);
	}
	
	/**
	 * A null input is treated as empty. The audit entry is fetched or created by getCalcAuditItem
	 * before the expression is converted.
	 */
	protected RefreshType setAuditBaseExpr(FlatCalcCostItem item, String input) {
		NormalCalcCostItemAudit audit = this.getCalcAuditItem(item);
		input = input == null ? "" : input;
		String storedExpr = audit.getAuditBaseExpr();
		String oldExpr = storedExpr == null ? "" : storedExpr;
		String auditItemExpression = getAuditItemExpression(item, input);
		// When the converted expression matches the stored one, no recalculation happens. This
		// includes a rejected input: getExpression then returns the old expression, which is put
		// back, since a cyclic one was already stored for the check.
		if (StringUtil.sameStr(auditItemExpression, oldExpr)) {
			audit.setAuditBaseExpr(storedExpr);
			return RefreshType.NONE;
		}
		audit.setAuditBaseExpr(auditItemExpression);
		calcCalcCostItemAudit(item);
		calcNotify(item);
		((Project)item.getRoot()).calc(); // 重新计算数据
		if (composite.getObserverContainer() != null)
			composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		return RefreshType.TABLE;
	}

	/**
	 * A typed base value is stored and also turned into a constant expression string, which then
	 * goes through the normal expression path.
	 */
	protected RefreshType setAuditBaseVal(FlatCalcCostItem item, Double input ) {
		NormalCalcCostItemAudit audit = this.getCalcAuditItem(item);
		if ( audit != null ){
			double baseValue = audit.getAuditBaseValue();
			if (NumberUtil.sameDouble(baseValue, input))
				return RefreshType.NONE;
			audit.setAuditBaseValue(input);
			return setAuditBaseExpr(item, StringUtil.formatDecimalByDef(input));
		}	
		return RefreshType.NONE;
	}

	/**
	 * Back-computes the base value as total × 100 / rate, rounded to 5 decimals. For example, a
	 * total of 500 at rate 50 gives a base of 1000. A rate within 1e-7 of zero is reset to 100 so
	 * that the base equals the total.
	 */
	protected RefreshType setAuditTotal(FlatCalcCostItem item, Double input ) {
		NormalCalcCostItemAudit audit = this.getCalcAuditItem(item);
		if ( audit != null && !input.equals(audit.getAuditTotal())){
			if (Math.abs(audit.getAuditRate()) > 1e-7){
				audit.setAuditTotal(input);
				return setAuditBaseVal(item, FuncMath.roundFloatTo(input*100.0/audit.getAuditRate(), 5 ));
			} else{
				audit.setAuditTotal(input);
				audit.setAuditRate(100.0);
				return setAuditBaseVal(item, input);
			}
		}	
		return RefreshType.NONE;
	}
	
	/**
	 * The serial number is written to the redirected item. Only a changed value triggers a table
	 * refresh.
	 */
	protected RefreshType setSnoField(FlatCalcCostItem item, String input) {
		if(isOldValue(input, item.getSno()))
			return RefreshType.NONE;
		FlatCalcCostItem newItem = getToModifyItem(item);
		newItem.setSno(input);
		return RefreshType.TABLE;
	}

	/**
	 * The same pattern as setSnoField, applied to units.
	 */
	protected RefreshType setUnitsField(FlatCalcCostItem item, String input) {
		if(isOldValue(input, item.getUnits()))
			return RefreshType.NONE;
		FlatCalcCostItem newItem = getToModifyItem(item);
		newItem.setUnits(input);
		return RefreshType.TABLE;
	}

	/**
	 * When the redirected item has no code, one is generated from the name and the item is
	 * recalculated. The code is therefore derived only on the first naming.
	 */
	protected RefreshType setNameField(FlatCalcCostItem item, String input) {
		if(isOldValue(input, item.getName()))
			return RefreshType.NONE;
		FlatCalcCostItem newItem = getToModifyItem(item);
		newItem.setName(input);
		if (input != null) {
			input = input.trim();
			if (newItem.getCode() == null || "".equals(newItem.getCode().trim())) {
				newItem.setCode(getCodeCtrl(newItem).genCode(input));
				CostItemUtil.calc(newItem);
			}
			return RefreshType.TABLE;
		} else
			return RefreshType.NONE;
	}
	
	/**
	 * Under a quota controller, binds the quota's table and switches costTabCtrl to a plain
	 * FlatCostTabCtrl over it. It returns the item at the same index there, so later calls skip
	 * this branch until the controller is reset.
	 */
	protected FlatCalcCostItem getToModifyItem(FlatCalcCostItem item){
		if(costTabCtrl instanceof QuotaCostTabCtrl){						//如果是指标修改操作		
			QuotaCostTabCtrl quotaCostTabCtrl = (QuotaCostTabCtrl)costTabCtrl;
			quotaCostTabCtrl.bindCostTab();
			// The index is taken from the original item and used to find its counterpart in the
			// bound table.
			int index = item.getItemIndex(); 
			FlatCostTab costTab = quotaCostTabCtrl.getFlatCostTab();
			if(costTab != null){											// 改为操作绑定后的费用表中同位置的费用项
				costTabCtrl = new FlatCostTabCtrl(costTab);
				if(composite instanceof QuotaFlatCostTabMainComposite){
					QuotaFlatCostTabMainComposite cmp = (QuotaFlatCostTabMainComposite)composite;
					cmp.switchButton(true);
					cmp.refreshQuotaCustomFee();
				}
				return (FlatCalcCostItem)costTab.getItem(index);
			}
		}
		return item;
	}
	
	/**
	 * Equality, including null handling, follows StringUtil.sameStr.
	 */
	protected boolean isOldValue(String input, String orignal){
		return StringUtil.sameStr(input, orignal);
	}
	
	/**
	 * Creates audits on demand. A quota item gets an empty entry registered under its code, or
	 * null if the quota's audit is not a QuotaAudit. Other items have their own audit, and their
	 * table's audit, built when missing.
	 */
	protected NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
		// 指标费用表附加费用审定
		if(costItem.getOwner().getOwner() instanceof Quota){	
			Quota quota = (Quota)costItem.getOwner().getOwner();
			if(quota.getAudit() == null)
				CostAuditManager.getInstance().buildAuditItem(quota, false);
			if(quota.getAudit() instanceof QuotaAudit){
				QuotaAudit audit = (QuotaAudit)quota.getAudit();
				QuotaCostTabAudit tabAudit = audit.getTabAudit();
				NormalCalcCostItemAudit cAudit = tabAudit.getAudit(costItem.getCode());
				if(cAudit == null){
					cAudit = new NormalCalcCostItemAudit();
					tabAudit.putAudit(costItem.getCode(), cAudit);
				}
				return cAudit;
			}
			return null;
		}	
		if (costItem.getAudit() == null)
			CostAuditManager.getInstance().buildAuditItem(costItem, false);
		
		CostTab ct = costItem.getOwnerCostTab();
		if (ct != null && ct.getAudit() == null)
				CostAuditManager.getInstance().buildAuditItem(ct, false);
		
		return (NormalCalcCostItemAudit) costItem.getAudit();
	}
	
	/**
	 * Resolves the audit the same way as getCalcAuditItem, but creates nothing. The calced flag is
	 * cleared so calc does not skip the item, and the audit is recalculated only under a Project
	 * root.
	 */
	private void calcCalcCostItemAudit(FlatCalcCostItem item){
		NormalCalcCostItemAudit audit = null;
		if (item.getAudit() == null ){	// 指标附加费用修改审定
			if(item.getOwnerCostTab().getOwner() instanceof Quota){
				Quota quota = (Quota)item.getOwnerCostTab().getOwner();
				if(quota.getAudit() instanceof QuotaAudit){
					QuotaAudit qAudit = (QuotaAudit)quota.getAudit();
					audit = qAudit.getTabAudit().getAudit(item.getCode());
				}
			}
		}
		else if (item.getAudit() instanceof NormalCalcCostItemAudit) // 项目费用表附加费用修改审定
			audit = (NormalCalcCostItemAudit)item.getAudit();
		if(audit != null){
			IBaseItem root = item.getRoot (); 
			if (root instanceof Project) {
				audit.setCalced(false);
				audit.calc(item, ((Project)root).getProjectParam ()); // 重新计算
			}
		}
	}
	
	/**
	 * Sends the upward audit notification from the quota when the item has no own audit, otherwise
	 * from the item itself.
	 */
	protected void calcNotify(FlatCalcCostItem item){
		if (item.getAudit() == null ){	// 指标附加费用修改审定向上发送消息
			if(item.getOwnerCostTab().getOwner() instanceof Quota){
				Quota quota = (Quota)item.getOwnerCostTab().getOwner();
				quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
			}
		}
		else{
			item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
		}
	}
}
