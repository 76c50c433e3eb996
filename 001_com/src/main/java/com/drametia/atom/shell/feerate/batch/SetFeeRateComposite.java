/*
 * Grid composite for batch editing fee rules, shown as a tree of RuleClassification, RuleList and
 * Rule rows supplied by SetFeeRateContentProvider. Once the base builds the columns,
 * createGridPart customises three of them. defValue is read-only. value is editable on leaf rules
 * and turns red when it differs from the default. rate shows value divided by default, and an edit
 * rewrites the value of the rule or of all its descendants. Rates may be numbers, kept to 3
 * decimals, or formula text, and getPercentStr formats both for display. Callers load data with
 * setRuleClassification and redraw with refresh.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.core.costlib.rule.RangeRule;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleClassification;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

public class SetFeeRateComposite extends BaseGridComposite {

	public SetFeeRateComposite(Composite parent, int style) {
		// The scheme file name is passed to BaseGridComposite, which reads the column layout from
		// it.
		super(parent, "setFeeRateGridScheme.xml", style);
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new SetFeeRateContentProvider());
	}

	public void setDataViewer() {
		// Rule and RangeRule rows are both rendered through SetFeeRateDataViewer.
		columnGenerator.registDataViewer(Rule.class, new SetFeeRateDataViewer());
		columnGenerator.registDataViewer(RangeRule.class, new SetFeeRateDataViewer());
	}


	@Override
	public void createGridPart(Composite parent) {
		// Customisation must come after super.createGridPart, because it looks up the defValue,
		// value and rate columns from columnGenerator by key.
		super.createGridPart(parent);
		customEditingSupport();
	}

	/**
	 * 自定义编辑单元格
	 * 批量设置费率中：
	 * 【默认费率】的单元格：只读且原值显示，枝干不显示。
	 * 【设定费率】的单元格：显示设定费率，枝干不显示，叶子可编辑。
	 * 【费率系数】的单元格：可编辑，按系数更新设定费率。
	 */
	private void customEditingSupport() {

		valueEditingSupport();

		rateEditingSupport();

		defValueEditingSupport();

	}

	/**
	 * 默认费率编辑
	 * 默认费率不可编辑
	 */
	private void defValueEditingSupport(){
		// defValue cells can never be edited.
		GridViewerColumn defValueColumn = columnGenerator.getColumnViewers().get("defValue");
		defValueColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "defValue", columnGenerator.getDataViewers()){
			public boolean canEdit(Object element) {
				return false;
			}
		});
		// Branch rules show a blank cell. Leaf rules show their default rate, formatted to 3
		// decimals if numeric and otherwise as raw formula text, because isEditing is passed as
		// true; the RangeRule and plain Rule paths format the same way.
		defValueColumn.setLabelProvider(new DefaultColumnLabelProvider("defValue", columnGenerator.getDataViewers()){
			public Object getCellValue(Object element) {
				Rule rule = (Rule) element;
				if (rule.branchSize()>0){
					return "";
				}
				if (rule instanceof RangeRule){
					return getPercentStr(rule.getDefValue(),true,true);
				}
				return getPercentStr(rule.getDefValue(),true,true);
			}
		});
	}


	/**
	 * 费率系数编辑
	 * 设定费率与默认费率都为数字时显示费率系数，否则显示为空
	 * 费率系数被编辑后，如果默认费率为数字则直接计算，默认费率为非数字则生成公式
	 */
	private void rateEditingSupport(){
		GridViewerColumn rateColumn = columnGenerator.getColumnViewers().get("rate");
		rateColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "rate", columnGenerator.getDataViewers()){
			// The editor shows value divided by default only when both parse as doubles; for
			// example, value 12 with default 8 gives 1.5, formatted to 3 decimals. A zero default
			// gives 0 instead of dividing. RuleList rows and rules with more than one branch get a
			// blank editor.
			public Object getValue(Object element) {
				if (element instanceof RuleList){
					return "";
				}
				Rule rule = (Rule) element;
				if (rule.branchSize()>1){
					return "";
				}
				String value = rule.getValue();
				String defValue = rule.getDefValue();
				if (NumberUtil.isDouble(value) && NumberUtil.isDouble(defValue)){
					// 都是数值
					if (NumberUtil.doubleIsZero(Double.valueOf(defValue))){
						return 0;
					}
					return FormatUtil.formatDecimal(Double.valueOf(value)/Double.valueOf(defValue),3);
				}
				return "";
			}
			// Non-numeric text, after trimming, is ignored and skips the refresh. A rule with more
			// than one branch passes the rate down to its descendants; otherwise the rate is
			// applied to this rule alone.
			public void setValue(Object element, Object value) {
				if (value instanceof String) {
					String toSetValue = (String) value;
					toSetValue = toSetValue.trim();
					// 如果输入数值非法，不变更数据
					// 自动小数位数，精度由计算时决定
					if (!NumberUtil.isDouble(toSetValue)){
						return;
					}
					Rule rule = (Rule) element;
					if (rule.branchSize()>1){
						setRuleValueByRate(rule,toSetValue);
					}else{
						setRuleRate(toSetValue, rule);
					}
				}
				GridUtil.refreshGrid(this.getGridTreeViewer());
			}
		});
		rateColumn.setLabelProvider(new DefaultColumnLabelProvider("rate", columnGenerator.getDataViewers()));
	}

	/**
	 * Applies a rate to the descendants of rule and leaves rule's own value unchanged.
	 */
	protected void setRuleValueByRate(Rule rule, String value) {
		List<Rule> items = rule.getItems();
		setChildrenRuleRate(items,value);
	}

	/**
	 * Recurses into rules with more than one branch; rules with zero or one branch get the rate
	 * directly. An empty list stops the recursion.
	 */
	private void setChildrenRuleRate(List<Rule> items, String value) {
		if (CollectionUtil.isEmpty(items)){
			return;
		}
		for (Rule rule:items){
			if (rule.branchSize()>1){
				setChildrenRuleRate(rule.getItems(),value);
			}else{
				setRuleRate(value, rule);
			}
		}
	}

	/**
	 * Derives a value from a rate and the rule's default. With a numeric default, the product is
	 * rounded up to 3 decimals: rate 1.15 times default 2.35 is 2.7025, which is stored as 2.703.
	 * With a formula default, rate 0 gives "0", rate 1 copies the default, and any other rate
	 * multiplies the wrapped default.
	 */
	private void setRuleRate(String value, Rule rule) {
		String defValue = rule.getDefValue();
		if (NumberUtil.isDouble(defValue)){
			// BigDecimal keeps the product exact, so CEILING rounds the true value rather than a
			// binary approximation of it.
			BigDecimal bd = new BigDecimal(value).multiply(new BigDecimal(defValue));
			rule.setValue(StringUtil.formatDecimalByDef(bd.setScale(3, RoundingMode.CEILING).doubleValue()));
		}else{
			try {
				double rate = Double.valueOf(value);
				if (NumberUtil.doubleIsZero(rate)){
					rule.setValue("0");
				}else if (NumberUtil.sameDouble(rate,1.0)){
					rule.setValue(defValue);
				}else{
					// The parentheses keep the whole default formula as one factor: default A+B
					// with rate 0.9 becomes (A+B)*0.9 and not A+B*0.9.
					rule.setValue("("+defValue+")"+"*"+value);
				}
			} catch (Exception e) {
				// Any failure while classifying the rate falls back to the same wrapped formula.
				rule.setValue("("+defValue+")"+"*"+value);
			}
		}
	}

	/**
	 * 设定费率编辑
	 * 枝干不可编辑；输入数值时保留3位小数，输入非数值时作为计算公式保存
	 * 设定费率与默认费率不同时以红色显示
	 */
	private void valueEditingSupport(){
		GridViewerColumn valueColumn = columnGenerator.getColumnViewers().get("value");
		valueColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "value", columnGenerator.getDataViewers()) {
			// Formulas appear in the editor as stored text and numbers in their 3-decimal form, so
			// a formula can be edited in place.
			public Object getValue(Object element) {
				if (element instanceof RuleList){
					return "";
				}
				Rule rule = (Rule) element;
				return getPercentStr(rule.getValue(), true,false);
			}

			// Blank input leaves the rule unchanged and skips the refresh. Numeric input is
			// rounded to 3 decimals with FuncMath.roundFloatTo, and any text that does not parse
			// as a double is stored as it stands, as a formula.
			public void setValue(Object element, Object value) {
				if (value instanceof String) {
					Rule rule = (Rule) element;
					String toSetValue = (String) value;
					toSetValue = toSetValue.trim();
					// 设定的费率为空时直接返回
					if (StringUtil.isStringEmptyOrNull(toSetValue)) {
						return;
					} else {
						try {
							double rate = Double.valueOf(toSetValue);
							rule.setValue(StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(rate,3)));
						} catch (NumberFormatException e) {
							// 设定计算公式
							rule.setValue(toSetValue);

						}
					}
				}
				GridUtil.refreshGrid(this.getGridTreeViewer());
			}
			
			// Only leaf rules, with no branches, can be edited.
			public boolean canEdit(Object element) {
				Rule rule = (Rule) element;
				if(rule.branchSize()<1){
					return true;
				}
				return false;
			}
		});
		valueColumn.setLabelProvider(new DefaultColumnLabelProvider("value", columnGenerator.getDataViewers()){
			// RuleList rows and branch rules show a blank cell. Leaves show their value, and
			// formulas are shown as written rather than evaluated, because isEditing is passed as
			// true.
			public Object getCellValue(Object element) {
				if (element instanceof RuleList){
					return "";
				}
				Rule rule = (Rule) element;
				if (rule.branchSize()>0){
					return "";
				}
				if (rule instanceof RangeRule){
					return getPercentStr(rule.getValue(), true,false);
				}
				return getPercentStr(rule.getValue(), true,false);
			}

			// A blank default or value counts as "0". When both are numeric they are compared as
			// doubles, so "2.5" and "2.500" match. Otherwise the texts must be equal, so default A
			// with value (A)*0.9 is shown in red, while matching cells keep the normal colour.
			public Color getForeground(Object element) {
				if (element instanceof RuleList){
					return super.getForeground(element);
				}
				Rule rule = (Rule) element;
				String defValue = rule.getDefValue();
				String value = rule.getValue();
				if (StringUtil.isStringEmptyOrNull(defValue)){
					defValue = "0";
				}
				if (StringUtil.isStringEmptyOrNull(value)){
					value = "0";
				}
				if (NumberUtil.isDouble(defValue) && NumberUtil.isDouble(value)){
					// 都是数值
					if (NumberUtil.sameDouble(Double.valueOf(defValue),Double.valueOf(value))){
						return super.getForeground(element);
					}else{
						return ResourceManager.getColor(new RGB(255, 0, 0));
					}
				}else{
					// 非数值都需要相等
					if (defValue.equals(value)){
						return super.getForeground(element);
					}else{
						return ResourceManager.getColor(new RGB(255, 0, 0));
					}
				}
			}
		});

	}

	/**
	 * Numeric text is reformatted to 3 decimals. For other text, isEditing true returns it
	 * unchanged, while false evaluates it as an Expression with a null context and formats the
	 * result to 3 decimals.
	 */
	protected Object getPercentStr(String value,boolean isEditing,boolean isDef) {
		try {
			value = FormatUtil.formatDecimal(Double.valueOf(value),3);
		}catch (NumberFormatException e){
			// 如果是编辑直接返回原值
			if (isEditing){
				return value;
			}
			// 否则返回表达式计算得到的结果
			Expression expr = new Expression();
			expr.setExpr(value);
			expr.calc(null);
			value = FormatUtil.formatDecimal(expr.getValue(),3);
			expr = null;
		}
		return value;
	}

	/**
	 * Loads a new tree: the selection is cleared before the input changes, and then every level is
	 * expanded.
	 */
	public void setRuleClassification(RuleClassification classification){
		grid.deselectAll();
		gridTreeViewer.setInput(classification);
		gridTreeViewer.expandAll();
	}

	public void collapseAll(){
		gridTreeViewer.collapseAll();
	}

	public void expandAll(){
		gridTreeViewer.expandAll();
	}

	/**
	 * Clears the cell selection, re-reads the model, and expands again so that any newly shown
	 * branches are open too.
	 */
	public void refresh() {
		grid.deselectAll();
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
	}

}
