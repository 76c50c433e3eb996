/*
 * Backs the base-expression editor: it edits the formula text field, checks the formula and
 * applies it to the selected cost item of a flat cost tab. Button clicks and double-clicks on
 * variable grids insert tokens at the caret. upDateTextResult turns the uppercased name expression
 * into a code expression and tests it for circular references. It then evaluates the code
 * expression and shows the result. upOrDown can apply the current formula before moving to the
 * previous or next sibling item. The text field must be set with setTextProcess before any editing
 * method runs, because every editing method reads it.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.AuditCodeSorter;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.costtab.var.Var;
import com.drametia.atom.shell.qty.dialog.QtyCommentInputDialog;
import com.drametia.atom.shell.speclisting.FeeDetailComposite;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class BaseExpressionCompositeCtrl {
	/**
	 * The dialog panel that supplies the current element, its owner tab, the button states and the
	 * result display.
	 */
	private BaseExpressionTopComposite composite;

	public BaseExpressionCompositeCtrl(BaseExpressionTopComposite composite) {
		this.composite= composite;
	}

	/**
	 * Maps the power labels to "^2", "^3" and "^", maps the parentheses label to "()" and the root
	 * label to "SQRT()", and asks for a comment through a dialog; any other label is inserted as
	 * its own text.
	 */
	public void doingButtonClick(String  buttonText){
		String value = "";
		buttonText = buttonText.trim();
		
		if (buttonText.equals("平方")) {
			value = "^2";
		} else if (buttonText.equals("立方")) {
			value = "^3";
		} else if (buttonText.equals("幂")) {
			value = "^";
		} else if(buttonText.equals("注释")){
			QtyCommentInputDialog commentDialog = new QtyCommentInputDialog(ShellUtils.getActiveShell());
			
			// Return code 0 is the OK button; cancelling inserts nothing and leaves any selection
			// in place.
			if(commentDialog.open() != Window.OK){
				return;
			}
			value = commentDialog.getComment();
		} else if (buttonText.equals("( )")) {
			value = "()";

		}else if("开方".equals(buttonText)){
			value="SQRT()";
		}else {
			value = buttonText;
		}
		insertIntoText(value);
	}
	
	/**
	 * Puts the caret after the inserted text. When the text ends in "()", the caret goes between
	 * the parentheses instead: inserting "SQRT()" at 4 gives 4 + 6 - 1 = 9, just inside the
	 * parentheses.
	 */
	void insertIntoText(String value) {
		textProcess.setFocus();
		int start = textProcess.getSelection().x;
		textProcess.insert(value);
		start = start + value.length();
		
		if (value.endsWith("()")) {
			start = start - 1;
		}
		
		textProcess.setSelection(start);
	}
	
	void insertIntoTextWithOutFocus(String value){
		int start = textProcess.getSelection().x;
		textProcess.insert(value);
		start = start + value.length();
		
		if (value.equals("()")) {
			start = start - 1;
		}		
	}

	/**
	 * Deletes forward from the caret, one character or the trimmed length of the selection. For
	 * "A+B" with the caret at 1 it yields "AB" and keeps the caret at 1. It does nothing on blank
	 * text or with the caret at the end.
	 */
	void deleteFromText(){
		textProcess.setFocus();
		int start = textProcess.getSelection().x;
		if(textProcess.getText()==null || textProcess.getText().trim().equals("")){
			return ;
		}
		if(start == textProcess.getText().length()){
			return;
		}
		String front = "";
		String back = "";
		int subStart=1;//删除字符串长度
		String selectionText = textProcess.getSelectionText();
		if(selectionText!=null && selectionText.trim().length()>0){//选中了文本
			subStart = selectionText.trim().length();//获得需要删除的文本长度
		}

		front = textProcess.getText().substring(0, start);
		back = textProcess.getText().substring(start);
		textProcess.setText("");
		textProcess.setText(front+ back.substring(subStart));
		textProcess.setSelection(start);
	}
	
	/**
	 * Without a selection, it removes the character before the caret: "A+B" with the caret at 2
	 * becomes "AB" with the caret at 1. With a selection, it removes the selection's trimmed
	 * length from the selection start. It does nothing at caret 0.
	 */
	void backSpaceFromText(){
		textProcess.setFocus();
		int start = textProcess.getSelection().x;
		if(textProcess.getText()==null || textProcess.getText().trim().equals("")){
			return ;
		}
		String front = "";
		String back = "";
		int subStart=1;//删除字符串长度
		String selectionText = textProcess.getSelectionText();
		if(selectionText!=null && selectionText.trim().length()>0){//选中了文本
			subStart = selectionText.trim().length();//获得需要删除的文本长度
		}else{
			if(start == 0){
				return;
			}
			start = start - 1;
		}

		front = textProcess.getText().substring(0, start);
		back = textProcess.getText().substring(start);
		textProcess.setText("");
		textProcess.setText(front+ back.substring(subStart));
		textProcess.setSelection(start);
	}
	
	/**
	 * Double-clicking a row inserts the first selected row's variable reference; each grid's
	 * listener captures its own VarGridComposite so that the reference uses that grid's item.
	 */
	public void addTabGridListener(){
		List<VarGridComposite> varGridComps = composite.getTabComp().getVarGridComps();
		for(final VarGridComposite varGridComp : varGridComps){
			varGridComp.getGrid().addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					Object obj = e.getSource();
					Grid sourceGrid=(Grid)obj;
					GridItem[] sGridItems=sourceGrid.getSelection();
					if(sGridItems.length<1)return;
					Object data = sGridItems[0].getData();
					Var var=(Var)data;
					insertIntoText(getCodeByVar(var, varGridComp));
				}
			});
		}
	}


	/**
	 * The bare variable code is used when the grid's item code is empty, "project" or the code of
	 * the element's own tab. Otherwise the code is qualified, as item "A1" with variable "QTY"
	 * giving "A1.QTY". It returns "" when the grid has no item.
	 */
	public String getCodeByVar(Var var,VarGridComposite varGridComp){		
		if(varGridComp.getItem()==null){
			return "";
		}
		String itemCode = varGridComp.getItem().getVarItemCode();
		if("project".equals(itemCode)){
			itemCode = "";
		}
		if("".equals(itemCode) || itemCode.equals(((FlatCostTab) composite.getElement().getOwner()).getCode())){
			return var.getVarCode();


		}else{
			return itemCode + "." + var.getVarCode();
		}
	}
	
	/**
	 * Created lazily and reused by getCodeCtrl, which points it at the latest item's cost tab.
	 */
	private CostItemCodeCtrl codeCtrl = null;

	public SelectionAdapter buildButtonSelection(final Button button) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String buttonText = button.getText();
				doingButtonClick(buttonText);
				
			}
		};
	}

	public Button createUpOrDownBtn(String str,Composite parent) {
		Button button  = new Button(parent, SWT.NONE);
		GridData gData = new GridData();
		gData.widthHint =100;
		button.setLayoutData(gData);
		button.setText(str);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				upOrDown(arg0.getSource());
			}
		});
		return button;
	}

	/**
	 * Short-circuit order matters here: upDateTextResult always runs first. With the default-apply
	 * flag on, a valid formula is applied and a circular one stops the move. With the flag off,
	 * the move goes ahead unapplied.
	 */
	public void  upOrDown(Object o){
		if (!(o instanceof Button)) {
			return;
		}else{
			Button source = (Button) o;
			boolean isUp = false;
			if(source.getText().equals("上一条")){//判断是上一条
				isUp = true;
			}
			FlatCalcCostItem element = composite.getElement();//获得当前节点
			FlatCostTab fct = (FlatCostTab) element.getOwner();//找到当前树
			int indexOf = canNext(element, fct, isUp);
			if(indexOf<0){//判断是否到顶或者底部了
				return;
			}
			//先检查循环引用再应用
			if(upDateTextResult() && composite.isDefaultApplyTag()){
				//应用
				this.apply(composite.getCostTabComposite());


			}else{
				if(composite.isDefaultApplyTag()){
					return;
				}
			}
			// The editor now switches to the sibling item: label, base composite, initial
			// expression, text and grid row all follow it.
			element = (FlatCalcCostItem) fct.getChildren().get(indexOf);
			composite.setElement(element);
			composite.getLabel().setText(element.getDispName()==null?"":element.getDispName());
			composite.getBaseComposite().setElement(element);
			composite.setInitExp(element.getBaseExpression());
			textProcess.setText(element.getBaseExpression());
			composite.setDialogTitle(element.getDispName());	
			Grid grid = composite.getBaseComposite().getDialog().getCostTabComposite().getGrid();
			grid.setSelection(indexOf);
			// Probing again in the same direction sets the buttons. With 3 items, moving up from
			// index 1 to 0 and probing up gives -2, which disables the up button. Any in-range
			// probe enables both buttons.
			int canNext = canNext(element, fct, isUp);
			if (canNext ==-2) {
				composite.setupBtnEnable(false);
			}else if(canNext ==-3) {
				composite.setdownBtnEnable(false);
			}else {
				composite.setupBtnEnable(true);
				composite.setdownBtnEnable(true);
			}
			textProcess.setSelection(textProcess.getSelection().x +element.getBaseExpression().length());
		}
	}

	/**
	 * Returns the neighbour's index. Otherwise it returns -1 when the owner is null or the element
	 * is not among its children, -2 above the first child and -3 past the last.
	 */
	public int  canNext(FlatCalcCostItem element,FlatCostTab owner,boolean isUp){
		if(owner==null){
			return -1;
		}
		int indexOf = owner.getChildren().indexOf(element);
		if(indexOf==-1){
			return -1;//元素不在集合中
		}

		if(isUp){//上一条
			indexOf-=1;
		}else{//下一条
			indexOf+=1;

		}
		int size = owner.getChildren().size();

		if(indexOf<0){		return -2;} else if(indexOf>=size){  return -3; }  else return indexOf;
	}

	public void setApplyBtnEnable(boolean isEnable){
		composite.setApplyBtnEnable(isEnable);     
	}

	/**
	 * Valid only if the analyzer neither throws nor returns a blank RPN string.
	 */
	public boolean isRight(String expr,IScript env){
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		String rpn="";

		try{
			rpn=ea.analyze(expr, fi);//检查公式
		}catch(ExpressionFormatException e){
			return false;
		}

		if(rpn!=null && !"".equals(rpn.trim())){//合法公式
			return true;
		}

		return false;
	}


	/**
	 * Returns false only for a circular reference. Empty or invalid formulas still return true,
	 * with the message shown as the result.
	 */
	public boolean upDateTextResult(){
		//获取文本域内的注释表达式
		String text = textProcess.getText().toUpperCase();
		String result="";
		String newExp="";
		String nameExp="";
		//获取基础表达式页签主面板
		BaseExpressionComposite baseComposite = composite.getBaseComposite();


		// For blank text the stored new expression becomes the blank text and the name expression
		// stays "".
		if("".equals(text.trim())){
			result="表达式为空";
			newExp=text;
			composite.setNewExp(newExp);
		}else{
			FlatCalcCostItem element = composite.getElement();
			CostItemCodeCtrl codeCtrl = getCodeCtrl(element);
			//将名称表达式转成下划线/代码表达式
			String codeExpr = ExpressionFormat.toCodeExpression((FlatCostTab)element.getOwner(), ExpressionUtil.getToken(text), codeCtrl);
			composite.setNewExp(codeExpr);
			newExp = composite.getNewExp();
			//将下划线表达式转换成名称表达式
			nameExp = ExpressionFormat.formatExpression((FlatCostTab)element.getOwnerCostTab(), codeExpr, ExpressionFormat.FormatType.NAME);
			//应用基础表达式
			element.setBaseExpression(newExp);           

			//检查代码表达式是否循环引用
			if(isCircle()){
				DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
				element.setBaseExpression(composite.getInitExp());
				result="表达式循环引用";
				baseComposite.setResult(result);
				this.setApplyBtnEnable(false);                

				return false;
			}

			// 启用应用按钮
			this.setApplyBtnEnable(true);

			element.setBaseExpression(composite.getInitExp());	
			//检查表达式是否合法
			if(!isRight(text, element)){
				result="表达式错误";
			}else{
				result = getValueByExpr(element, codeExpr);     
			}
		}
		baseComposite.getResultExpText().setText(nameExp);
		baseComposite.setResult(result);

		return true;
	}

	/**
	 * Returns the single shared controller, retargeted to this item's owning cost tab.
	 */
	public CostItemCodeCtrl getCodeCtrl(CalcCostItem item){
		if(codeCtrl==null){
			codeCtrl = new CostItemCodeCtrl((FlatCostTab) item.getOwnerCostTab());
		}else{
			codeCtrl.setCostTab((FlatCostTab) item.getOwnerCostTab());
		}		

		return codeCtrl;
	}

	/**
	 * 根据代码表达式获取计算结果
	 * @param element 节点
	 * @param expr 公式
	 * @return 值
	 */
	public String getValueByExpr(FlatCalcCostItem element, String expr) {
		// The calculated value is formatted with a scale of 5.
		CalcObj calcObj = CalcObj.getCalcObjInstance();
		return FormatUtil.roundDecimal(calcObj.calc(expr, element),5);//计算
	}

	/**
	 * Collects every calc item under the tab; inAudit selects the audit sorter, though isCircle
	 * always passes false.
	 */
	private CodeSorter createSort(CostTab costTab,boolean inAudit){
		List<CalcCostItem> cciList = new ArrayList<CalcCostItem>();
		costTab.collectCalcItemUnderTab(costTab, cciList);
		if(inAudit){
			return new AuditCodeSorter(cciList);
		}
		return new CodeSorter(cciList);
	}

	/**
	 * Treats a failed code-sorter check over the whole owning tab as a circular reference.
	 */
	public boolean isCircle() {
		FlatCalcCostItem element = composite.getElement();
		CodeSorter codeSort = this.createSort(element.getOwnerCostTab(),false);
		//检查循环引用
		if(!codeSort.checkCostTab()){
			return true;
		}
		return false;
	}
	/**
	 * Replaces the text, then moves the caret forward by the expression length.
	 */
	public void setTextProcessContent(String expr){
		textProcess.setText(expr);
		textProcess.setFocus();
		textProcess.setSelection(textProcess.getSelection().x + expr.length());
	}
	private Text textProcess;
	public Text getTextProcess() {
		return textProcess;
	}

	public void setTextProcess(Text textProcess) {
		this.textProcess = textProcess;
	}

	/**
	 * Converts in two steps, code tokens and then the name format, the same way upDateTextResult
	 * builds its displayed expression.
	 */
	public String codeToName(String code) {
		FlatCalcCostItem element = composite.getElement();
		CostItemCodeCtrl codeCtrl = getCodeCtrl(element);
		//将名称表达式转成下划线/代码表达式
		String codeExpr = ExpressionFormat.toCodeExpression((FlatCostTab)element.getOwner(), code.toUpperCase(), codeCtrl);
		return ExpressionFormat.formatExpression((FlatCostTab)element.getOwnerCostTab(), codeExpr, ExpressionFormat.FormatType.NAME);
	}
	/**
	 * 将表达式应用到树的节点上
	 */
	public void apply(IBaseExpressionComp costTabComposite) {
		// Nothing is applied or announced when the new expression equals the stored one.
		FlatCalcCostItem element = composite.getElement();
		String newExp = composite.getNewExp();		
		if(element.getBaseExpression().equals(newExp)){
			return ;
		}

		costTabComposite.applyExpression(element, newExp);	
		// Only for these two composite types does the applied expression become the new baseline
		// that cycle checks restore.
		if(costTabComposite instanceof QuotaFlatCostTabMainComposite||costTabComposite instanceof FeeDetailComposite){
			composite.setInitExp(newExp);
		}
		Notifier.notify(composite.getShell(), NotificationType.SUCCESS, "应用成功", element.getBaseExpression()+"成功应用到费用项【"+(element.getName()==null?"":element.getName())+"】");
	}
}
