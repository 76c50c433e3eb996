/*
 * Maps the quantity-detail grid's fields onto QtyExpression objects and turns cell edits into
 * commands against the current cost item and its MultyFormula. On reads, caption rows show calc,
 * isCollect, formula and sum as empty text, and sum text is evaluated into a number. On edits to
 * name, position, calc, sum, formula and code, the value is first checked for change and
 * acceptability, then a command runs through execute. Edits to calc, sum, formula and code also
 * update the composite's observers and refresh the listing grid. The item, formula and composite
 * must be set before any edit, because commands and refreshes read them directly.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.qty.QtyCalcTableComposite;
import com.drametia.atom.shell.qty.QtyCodeDealer;
import com.drametia.atom.shell.qty.command.CalcFormulaCommand;
import com.drametia.atom.shell.qty.command.ModifyQtyCodeCommand;
import com.drametia.atom.shell.qty.command.QtyNameCommand;
import com.drametia.atom.shell.qty.command.QtyPositionCommand;
import com.drametia.atom.shell.qty.command.QtySumExprCommand;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.math.BigDecimal;
import java.util.List;

/**
 * <p>工程量明细单元格内容设置</p>
 *
 */
public class QtyCalcTableDataViewer extends EasyDataViewer{

	/** 确认符号 */
	protected static final String RIGHT_TAG = "√";
	
	/**工程量表达式单元格窗口*/
	protected QtyCalcTableComposite composite;

	/**公式*/
	protected MultyFormula formula;

	/** 成本项目*/
	protected CostItem item;

	/**
	 * 获取公式
	 * @return 公式
	 */
	public MultyFormula getFormula() {
		return formula;
	}

	/**
	 * 设置公式
	 * @param formula 公式
	 */
	public void setFormula(MultyFormula formula) {
		this.formula = formula;
	}

	/**
	 * 获取成本项目
	 * @return 成本项目
	 */
	public CostItem getItem() {
		return item;
	}

	/**
	 * 设置成本项目
	 * @param item 成本项目
	 */
	public void setItem(CostItem item) {
		this.item = item;
	}

	/**
	 * 构造函数
	 */
	public QtyCalcTableDataViewer(){
		super();
	}

	/**
	 * 构造函数
	 * @param comp 工程量表达式单元格窗口
	 */
	public QtyCalcTableDataViewer(QtyCalcTableComposite comp){
		super();
		this.composite = comp;
	}

	/**
	 * 设置可编辑成本项目的窗口
	 * @param composite 工程量表达式单元格窗口
	 */
	public void setComposite(QtyCalcTableComposite composite) {
		this.composite = composite;
	}

	/**
	 * 获取数据字段内容
	 */
	@Override
	public Object getFieldValue(Object obj,String fieldName){

		// A null field name returns null without consulting the parent.
		if (fieldName == null) return null;

		// 获取计算式
		if("calc".equalsIgnoreCase(fieldName) && obj instanceof QtyExpression){
			QtyExpression qtyExpression = (QtyExpression) obj;
			// Caption rows are headings, so this branch and the isCollect, formula and sum
			// branches all give them empty text.
			if (obj instanceof CaptionQtyExpression){
				return "";
			}
			else {
				return qtyExpression.getCalc();
			}
		}
		// 是否汇总
		else if("isCollect".equalsIgnoreCase(fieldName) && obj instanceof QtyExpression){
			QtyExpression qtyExpression = (QtyExpression) obj;
			if (obj instanceof CaptionQtyExpression){
				return "";
			}
			else {
				// A collected expression shows the check mark; any other shows empty text.
				return qtyExpression.isCollect() ? RIGHT_TAG : "";
			}
		}
		// 获取计算公式
		else if("formula".equalsIgnoreCase(fieldName) && obj instanceof QtyExpression){
			QtyExpression qtyExpression = (QtyExpression) obj;
			if (obj instanceof CaptionQtyExpression){
				return "";
			}
			else {
				Formula calcFormula = qtyExpression.getCalcFormula();
				// A missing calc formula shows as empty text; otherwise its name is shown.
				return (calcFormula == null) ? "" : calcFormula.getName();
			}
		}
		else if("sum".equalsIgnoreCase(fieldName) && obj instanceof QtyExpression){
			QtyExpression qtyExpression = (QtyExpression) obj;
			if (obj instanceof CaptionQtyExpression){
				return "";
			}
			else {
				// Sum text in scientific notation is rewritten as plain decimal and stored back on
				// the expression. For example, "1.50E+3" strips to 1.5E+3 and prints as "1500".
				if(qtyExpression.getSum().contains("e") || qtyExpression.getSum().contains("E")){
					BigDecimal bd= new BigDecimal(qtyExpression.getSum());
					String sum = bd.stripTrailingZeros().toPlainString();
					qtyExpression.setSum(sum);
					return sum;
				}
				else {
					// 非QDL时计算数量
					if(!StringUtil.sameStr(qtyExpression.getSum(), "QDL")) {
						// Other sum text is evaluated as an expression, rounded with the argument
						// -7, and its value is returned. The literal QDL skips this step and falls
						// through to the parent.
						Expression exp = new Expression();
						exp.setExpr(qtyExpression.getSum());
						exp.roundCalc(null, -7);
						return exp.getValue();
					}
				}

			}
		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * 判断公式是否合法
	 * @param host 工程量表达式
	 * @param newExpr 公式
	 * @return boolean
	 */
	private boolean isExpok(QtyExpression host, String newExpr){

		// Empty text, or text for which StringUtil.isContainCharacter is true, is rejected before
		// any parsing.
		if (StringUtil.isStringEmptyOrNull(newExpr)) return false;

		// 变量校验
		if (StringUtil.isContainCharacter(newExpr)) return false;

		// 去空格处理
		newExpr = newExpr.replaceAll(" ", "");

		// 进行公式解析
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();

		// Parsing only checks syntax and its result is discarded; a format exception means the
		// text is invalid.
		try {
			ea.analyze(newExpr,fi);
		}
		catch(ExpressionFormatException e){
			return false;
		}

		// 关联换算
        if (host != null) {
        	// With a host, the new text is set on it temporarily so QtyCodeDealer can check the
        	// whole expression list, then the previous calc is put back before returning. Without
        	// a host, passing the syntax check is enough.
        	QtyCodeDealer qtyCodeDealer = new QtyCodeDealer(composite, formula);
        	List<QtyExpression> expressions = formula.getQtyExpressionList();
        	String expr = host.getCalc();
        	host.setQtyExpr(newExpr);
            boolean isCalcValidate = qtyCodeDealer.isCalcValidate(expressions);
            host.setQtyExpr(expr);
            return isCalcValidate;
        }
		// 公式判断结束
		return true;
	}

	/**
	 * Upper-cases the text, then runs CalcFormulaCommand when isCalc is true (new calc text) or
	 * QtySumExprCommand otherwise (new sum text). obj is null for the creator row, so the command
	 * gets a null host. Observers are refreshed after either command.
	 */
	protected void reCalc(String newExpr, Object obj, boolean isCalc) {

		QtyExpression qtyExpression = null;
		// Upper-casing means "qdl" typed in a sum cell reaches the command as QDL.
		String calc =  newExpr.toUpperCase();
		if(obj != null) qtyExpression = (QtyExpression) obj;

		boolean canCalc = true;

		if (isCalc) {
			// 重算,设置计算式,进行工程数量解析
			this.execute(new CalcFormulaCommand(item, formula, qtyExpression, calc,null, null));
		}
		else if (canCalc) {
			// 数量解析
			this.execute(new QtySumExprCommand(item, formula, qtyExpression, calc));
		}

		// 刷新观察者
		this.refreshObserverComp();
	}

	/**
	 * 刷新观察者对象
	 */
	protected void refreshObserverComp() {
		// 刷新观察者
		composite.getObserverContainer().getQtyCalcObservers().updateObservers(item);
		// 刷新清单表格数据
		composite.getObserverContainer().getListingGridComposite().refreshData();
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.grid.dataviewer.IDataViewer#setFieldValue(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {

		// Only QtyExpression rows are handled here. Other rows, and fields whose trimmed value did
		// not change, fall through to the base viewer.
		if(obj instanceof QtyExpression){

			QtyExpression oldExpr = (QtyExpression) obj;

			// 判断计算公式,必须在下面的判断之前
			if ("formula".equalsIgnoreCase(fieldName)) {
				
				// The formula field carries a Tuple of name and Formula rather than text, so it is
				// handled before the toString conversion below and always returns CELL.
				this.setFormulaValue(oldExpr, element);
				
				return RefreshType.CELL;
            }

			// Trimming makes "  5 " compare equal to a stored "5" in isChanged.
			String newData = element.toString().trim();

			if("name".equalsIgnoreCase(fieldName) && this.isChanged(newData, oldExpr.getName())) {
				this.execute(new QtyNameCommand(item, formula, oldExpr, newData));
				return RefreshType.CELL;
			}
			else if("position".equalsIgnoreCase(fieldName) && this.isChanged(newData, oldExpr.getPosition())) {
				this.execute(new QtyPositionCommand(item, formula, oldExpr, newData));
				return RefreshType.CELL;
			}
			else if("calc".equalsIgnoreCase(fieldName) && this.isChanged(newData, oldExpr.getCalc())) {
				// Clearing the calc cell is ignored, and the stored calc stays as it was.
				if (StringUtil.isStringEmptyOrNull(newData)) return RefreshType.NONE;
				this.reCalc(newData, obj, true);
				return RefreshType.CELL;
			}
			else if("sum".equalsIgnoreCase(fieldName) && this.isChanged(newData, oldExpr.getSum())) {
				
				if (StringUtil.isStringEmptyOrNull(newData)) return RefreshType.NONE;
				
				// canUpdate refuses three cases: non-numeric text other than QDL, QDL on a
				// listing, and a number equal to the current evaluated sum.
				if (!this.canUpdate(oldExpr, newData)) return RefreshType.NONE;
				
				this.reCalc(newData, obj, false);
				return RefreshType.CELL;
			}
			else if( "code".equalsIgnoreCase(fieldName)){
				// The code path skips isChanged because modifyCode compares the codes itself. It
				// returns TABLE on success so the whole grid redraws.
				String newCode = String.valueOf(newData);
				return modifyCode(oldExpr, newCode);
			}

		}

		return super.setFieldValue(obj, fieldName, element);
	}

	/**
	 * 设置计算公式
	 * @param oldExpr 工程量表达式
	 * @param element 设置公式对象
	 */
	@SuppressWarnings("unchecked")
	protected void setFormulaValue(QtyExpression oldExpr, Object element) {

		// Non-Tuple values are ignored. The calc text comes from the chosen Formula, including
		// remarks when CostItemUtil.isExprRemark() is true.
		if(element instanceof Tuple){

            Tuple<String, Formula> newValue = (Tuple<String, Formula>) element;
            Formula calcformula = newValue.right();

            String newData = CostItemUtil.isExprRemark() ?
            		calcformula.getCalcExprWithRemark() : calcformula.getCalcExpr();

            // The command runs when there is no host (the creator row) or when the text differs
            // from the host's calc. The Tuple's left string is passed along with the Formula.
            if(oldExpr == null || isChanged(newData, oldExpr.getCalc())) {
            	this.execute(new CalcFormulaCommand(item, formula, oldExpr, newData, newValue.left(), calcformula));
            	// 刷新观察者
            	this.refreshObserverComp();
            }
        }
	}

	/**
	 * 修改编号
	 * @param expression 工程量表达式
	 * @param newCode 新编号
	 * @return 刷新表格状态
	 */
	private RefreshType modifyCode(QtyExpression expression, String newCode){

		// 标题行无法修改
		if(expression instanceof CaptionQtyExpression)return RefreshType.NONE;

		// An identical code returns NONE without validation.
		String oldCode = expression.getCode();
		if(StringUtil.sameStr(oldCode, newCode))	return RefreshType.NONE;

		QtyCodeDealer qtyCodeDealer = new QtyCodeDealer(composite, formula);
		// Validation sees the code as typed and upper-casing happens only afterwards, so "a1" is
		// checked as "a1" and stored as "A1".
		if(qtyCodeDealer.isCodeValidate(expression, newCode)){

			newCode = newCode.toUpperCase();

			ICommand command = new ModifyQtyCodeCommand(formula, expression, newCode);
			this.execute(command);

			// 刷新观察者
			this.refreshObserverComp();

			return RefreshType.TABLE;
		}

		return RefreshType.NONE;
	}

	/**
	 * 判断字符串是否改变
	 * @param newString 新字符串
	 * @param origString 原字符串
	 * @return 是否改变
	 */
	private boolean isChanged(String newString,String origString) {
		// A null original counts as changed for any non-empty new text; newString itself must not
		// be null.
		if(origString == null)
			return !newString.equals("");
		else
			return !newString.equals(origString);
	}

	/**
	 * 判断是否可以更新数量
	 * @param oldExpr 工程量表达式
	 * @param newData 新数量
	 * @return 是否可以更新
	 */
	private boolean canUpdate(QtyExpression oldExpr, String newData) {

		// Takes the owner from the expression's own formula rather than from the viewer's formula
		// field.
		MultyFormula formula = oldExpr.getFormula();

		String data = newData.toUpperCase();

		if (!this.isNumOrQDL(data)) return false;

		// QDL is refused only when the formula belongs to a Listing.
		if (StringUtil.sameStr(data, "QDL")) {
			// 清单下不能使用QDL
			if (formula.getOwner() instanceof Listing) return false;
		}
		else {
			// An empty stored sum counts as 1, so typing "1" into an empty sum cell is treated as
			// no change.
			String sumValue = oldExpr.getSum();
			String value = "";
			// 取原数量与新数量比较，相同则不做保存
			if(StringUtil.isStringEmptyOrNull(sumValue)) sumValue = "1";

			// 判断QDL
			if(StringUtil.sameStr(sumValue, "QDL")) {

				// A stored QDL resolves to the quantity of the listing that owns the quota; any
				// owner other than a Quota refuses the update.
				IFormulaProvider ower = formula.getOwner();
				
				// 工程数量使用QDL的判断,只支持定额时使用
				if (!(ower instanceof Quota)) return false;
				Quota quota = (Quota) ower;
				Listing listing = (Listing) quota.getOwner();
				value = String.valueOf(listing.getQty());
			}
			else {
				Expression expression = new Expression();
				expression.setExpr(sumValue);
				expression.roundCalc(null, -7);
				value = String.valueOf(expression.getValue());
			}

			// Both sides are compared as plain decimal text. A stored "2*3" evaluates to 6, so
			// typing "6" returns false, while "6.0" differs as text and is accepted.
			BigDecimal bd = new BigDecimal(value);
			String sum = bd.stripTrailingZeros().toPlainString();
			if (StringUtil.sameStr(sum, newData)) return false;
		}

		return true;
	}

	/**
	 * 判断要修改的字符串是否是数字或QDL
	 * @param newData 新数字
	 * @return 是否是数字或QDL
	 */
	private boolean isNumOrQDL(String newData) {

		// Callers pass upper-cased text, so typed "qdl" matches here as well.
		if (StringUtil.sameStr(newData, "QDL")) return true;

		// 判断是否是数字
		if (NumberUtil.isDouble(newData)) return true;

		return false;
	}

	/**
	 * Delegates to the base viewer unchanged; every edit path here and in QtyCalcCreatorDataViewer
	 * runs its command through this method.
	 */
	@Override
	public Result execute(ICommand command){
		return super.execute(command);
	}

	/**
	 * 刷新状态栏
	 */
	protected void refreshSumStatus(){
		// Requires composite to be set; the creator viewer calls this after each handled edit.
		this.composite.refreshSumBtn();
	}
	
	/**
	 * 公式解析弹出确认窗口
	 * @return 是否确认
	 */
	protected boolean openConfirm() {
		
		// Only a Quota that has related quantity items prompts; the message warns that a new
		// expression clears the related conversion. Cancelling returns false, and every other item
		// passes without a prompt.
		if(item instanceof Quota) {
			Quota quota = (Quota) item;
			if(quota.hasRefQtyItem()) {
				String msg = "新建表达式将清空关联换算，确定新建？";
				return DialogAssistant.openConfirm(msg);
			}
		}
		
		return true;
	}

}
