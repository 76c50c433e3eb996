/*
 * Runs a non-modal-blocking SWT dialog that edits either the base expression or, for
 * FBJCalcCostItem elements in BUDGET mode, the budget expression of one FlatCalcCostItem, and lets
 * the user step to its sibling items. Every change to the input box goes through the modify
 * listener into upDateTextResult, which converts the typed name expression to a code expression,
 * briefly writes it into the element so CodeSorter can detect circular references, restores the
 * baseline, and shows the name form and computed value. apply() then persists newExp, either
 * directly or through a command when the host composite is a QuotaFlatCostTabMainComposite, and
 * recalculates the project. setElement, setGridTreeViewer and setCostTabComposite must be called
 * before open(), because building the dialog area already reads element.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.core.costintf.IBaseItem;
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
import com.drametia.atom.core.util.ExpressionFormat.FormatType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.command.costtab.ModifyCostItemBaseExpCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.costtab.QuotaFlatCostTabMainComposite;
import com.drametia.atom.shell.qty.dialog.QtyCommentInputDialog;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 编辑项目的计算表达式
 * 
 */
public class ExpressionDialog extends CommonDialog implements IExprxpressionDialog {
	
	/**
	 * BUDGET targets the budget expression only when the element is an FBJCalcCostItem; in every
	 * other case getExpression and setExpression fall back to the base expression.
	 */
	public enum ExprType{BASE,BUDGET};
	/**
	 * 公式存在错误
	 */
	private static final String EXPR_ERRO = "表达式错误";
	/**
	 * 公式存在循环引用
	 */
	private static final String EXPR_CIRCLE = "表达式循环引用";

	/**
	 * Shown in the result box when the input box is empty.
	 */
	private static final String EXPR_BLANK = "表达式为空";

	/**
	 * 对话框的标题
	 */
	private String dialogTitle = "基数表达式编辑";
	
	/**
	 * 费用项表格的TreeViewer，上下切换时同步选中行
	 */
	private GridTreeViewer gridTreeViewer;

	/**
	 * 用户计算程序UI的接口
	 */
	private IQuotaConvertRelativeComposite costTabComposite;

	/**
	 * 当前编辑的费用项
	 */
	private FlatCalcCostItem element;
	
	/**
	 * 标准造价标页
	 */
	private String flatCostTabType;

	/**
	 * 初始化公式值
	 */
	private String initExp;

	/**
	 * 新的公式值
	 */
	private String newExp;
	
	/**
	 * Fixed at construction; it decides which expression getExpression and setExpression read and
	 * write, and the answer of isNeedCreateCurTab.
	 */
	private ExprType exprType ;
	/**
	 * 控制判断
	 */
	private CostItemCodeCtrl codeCtrl = null;

	/** 上一条 */
	private Button btnUp;

	/**
	 * A read-only Text rather than a label; it shows the current item's display name and is
	 * rewritten on every Up/Down move.
	 */
	private Text lblItemName;
	/** 下一条 */
	private Button btnDown;
	/** 输入公式 */
	private Text txtProcess;
	/** 默认是否应用 */
	private Button btnDefaultApply;
	/** 表达式结果 */
	private Text txtResultExpr;

	/** 计算结果 */
	private Text txtResult;

	/**
	 * Stays null until createButtonsForButtonBar runs, which JFace does after createDialogArea, so
	 * the first recalculations during init must not touch it.
	 */
	private Button btnApply;
	
	/**
	 * 构造方法
	 * @param parentShell
	 */
	public ExpressionDialog(Shell parentShell,ExprType exprType) {
		super(parentShell);
		// open() returns immediately instead of waiting for the dialog to close, so callers cannot
		// read a result right after opening it.
		this.setBlockOnOpen(false);
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.exprType = exprType;
	}
	
	/**
	 * 初始化UI界面，包括标题区 中间组件、底部区
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The order matters: the title area reads element, the listener must be attached before
		// init() so that filling the text triggers the first recalculation, and init() needs
		// btnUp, btnDown and the result boxes to exist already.
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createTitleArea(composite);
		
		txtProcess = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		GridData gdTextProcess = new GridData(GridData.FILL_HORIZONTAL);
		gdTextProcess.heightHint = 50;
		txtProcess.setLayoutData(gdTextProcess);
		txtProcess.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		createCommentArea(composite);
		
		// The middle composite is given this dialog and lives under composite; no reference to it
		// is kept here.
		new ExpressionMiddleComposite(composite, SWT.NONE, this);
		createBottomArea(composite);
	
		addTextProcessListener();
		init();
		
		return composite;
		
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		
		// Index 0 disables Up; Down is disabled only when the element is last and not also first,
		// because the branches are exclusive.
		setDialogTitle(element.getDispName());
		FlatCostTab costTab = (FlatCostTab) element.getOwnerCostTab();
		int index = costTab.indexOf(element);
		if (index <= 0) { 
			btnUp.setEnabled(false);
		} else if (index >= costTab.getChildren().size() - 1) { 
			btnDown.setEnabled(false);
		}

		// Seeds newExp with the stored expression so an untouched dialog makes apply() return
		// early; setInitExp then fills the input box, which fires the modify listener and
		// recomputes newExp in code form.
		newExp = getExpression();
		setInitExp(newExp);
		
	}

	/**
	 * 构造底部区，包括表达式结果、计算结果
	 * @param parent 父组件
	 */
	private void createBottomArea(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(2, false));

		Label lblResultExpr = new HLabel(composite, SWT.NONE);
		lblResultExpr.setText("表达式结果");

		Label lblResult = new HLabel(composite, SWT.NONE);
		lblResult.setText("计算结果");

		// Both result boxes are read-only; only upDateTextResult and initText write to them.
		txtResultExpr = new Text(composite, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
		txtResultExpr.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		GridData gdResultExpr = new GridData(GridData.FILL_HORIZONTAL);
		gdResultExpr.heightHint = 70;
		txtResultExpr.setLayoutData(gdResultExpr);

		txtResult = new Text(composite, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
		txtResult.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		GridData gdResult = new GridData();
		gdResult.heightHint = 70;
		gdResult.widthHint = 150;
		txtResult.setLayoutData(gdResult);
		
	}

	/**
	 * 构造注释工具区
	 */
	private void createCommentArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setLayout(new GridLayout(3, false));
		Button btnComment = new Button(composite, SWT.NONE);
		GridData gData = new GridData();
		gData.widthHint = 100;
		btnComment.setLayoutData(gData);
		btnComment.setText(" 注释 ");
		btnComment.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button text is " 注释 " with spaces, and doingButtonClick trims it before
				// comparing, so it matches the comment branch.
				doingButtonClick(btnComment.getText());
			}
			
		});
		Label labelComment = new HLabel(composite, SWT.NONE);
		labelComment.setForeground(ResourceManager.getColor(0, 0, 255));
		labelComment.setText("注释必须用{}或 []或【】包括起来。如:3.14 {π}*15 [半径 ]^2");
		labelComment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// When checked, Up/Down first applies the current text and refuses to move if it would
		// create a circular reference; when unchecked, moving drops the edit.
		btnDefaultApply = new HButton(composite, SWT.CHECK);
		btnDefaultApply.setText("选择【上一条】【下一条】时是否应用");
		// 默认为选中
		btnDefaultApply.setSelection(true);
	}
	
	
	/**
	 * 处理公式编辑框中运算器和注释按钮的触发事件
	 * @param buttonText 点击的按钮上的文本值
	 */
	@Override
	public void doingButtonClick(String buttonText) {
		// Maps a toolbar label to the snippet to insert; any label not listed here, such as digits
		// or operators, is inserted unchanged. Cancelling the comment dialog inserts nothing.
		String value = "";
		buttonText = buttonText.trim();
		if (buttonText.equals("平方")) {
			value = "^2";
		} else if (buttonText.equals("立方")) {
			value = "^3";
		} else if (buttonText.equals("幂")) {
			value = "^";
		} else if (buttonText.equals("注释")) {
			QtyCommentInputDialog commentDialog = new QtyCommentInputDialog(getShell());
			if (commentDialog.open() != Window.OK) {
				return;
			}
			value = commentDialog.getComment();
		} else if (buttonText.equals("( )")) {
			value = "()";
		} else if ("开方".equals(buttonText)) {
			value = "SQRT()";
		} else if ("sin".equals(buttonText)) {
			value = "sin()";
		} else if ("cos".equals(buttonText)) {
			value = "cos()";
		} else if ("tan".equals(buttonText)) {
			value = "tan()";
		} else if ("log".equals(buttonText)) {
			value = "log()";
		} else if ("ln".equalsIgnoreCase(buttonText)) {
			value = "ln()";
		} else if ("min".equalsIgnoreCase(buttonText)) {
			value = "MIN(,)";
		} else if ("max".equalsIgnoreCase(buttonText)) {
			value = "MAX(,)";
		} else {
			value = buttonText;
		}
		insertIntoText(value);
	}

	/**
	 * 往表达式输入框中当前光标处插入文本值
	 * @param value 文本值
	 */
	@Override
	public void insertIntoText(String value) {
		// Focus is set first so the selection read next reflects the box. The caret goes after the
		// inserted text and is then pulled back into the brackets: inserting "SQRT()" at 4 gives
		// 4+6-1=9, between "(" and ")"; inserting "MAX(,)" at 0 gives 0+6-2=4, just before the
		// comma. An empty value leaves the caret in place.
		txtProcess.setFocus();
		int start = txtProcess.getSelection().x;
		txtProcess.insert(value);
		start += value.length();
		if (value.endsWith("()")) {
			start--;
		}
		if (value.endsWith("(,)")) {
			start -= 2;
		}
		txtProcess.setSelection(start);
	}

	/**
	 * 往表达式编辑框添加Listener
	 */
	private void addTextProcessListener() {
		txtProcess.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Vetoes typed characters from the forbidden set; pasted text bypasses key events,
				// which is why the modify listener strips the same set again.
				if ("#<>|~!@&?:;=%".indexOf(e.character) >= 0) {
					e.doit = false;
				}
				super.keyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// 输入左括号时自动补全右括号，并把光标放在括号中间
				switch (e.character) {
				case '(':
					txtProcess.insert(")");
					txtProcess.setSelection(txtProcess.getCaretPosition() - 1);
					break;
				case '[':
					txtProcess.insert("]");
					txtProcess.setSelection(txtProcess.getCaretPosition() - 1);
					break;
				case '{':
					txtProcess.insert("}");
					txtProcess.setSelection(txtProcess.getCaretPosition() - 1);
					break;
				case '【':
					txtProcess.insert("】");
					txtProcess.setSelection(txtProcess.getCaretPosition() - 1);
					break;
				default:
					break;
				}
			}

		});
		
		txtProcess.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				
				// '|' and '?' are escaped because replaceAll takes a regular expression and both
				// are metacharacters; the other forbidden characters match literally as written.
				char[] forbidden = "#<>|~!@&?:;=%".toCharArray();
				boolean tag = false;
				Text text = (Text) e.getSource();
				String newText = text.getText();
				for (char c : forbidden) {
					if (newText.contains(c + "")) {
						if (c == '|' || c == '?') {
							newText = newText.replaceAll("\\" + c, "");
						} else {
							newText = newText.replaceAll(c + "", "");
						}
						tag = true;
					}
				}
				// setText fires this listener again with the cleaned text, and that second pass
				// does the recalculation, so returning here avoids evaluating the text that still
				// has forbidden characters.
				if (tag) {
					text.setText(newText);
					return;
				}
				
				upDateTextResult();
			}
			
		});
		
	}
	
	/**
	 * 创建标题区，包括上一条按钮、下一条按钮及Item显示名称
	 * @param parent Composite
	 */
	private void createTitleArea(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData gridData = new GridData();
		gridData.widthHint = 100;
		btnUp = WidgetFactory.createButton(composite, "上一条", new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				upOrDown(true);
			}
			
		});
		btnUp.setLayoutData(gridData);
		
		lblItemName = new Text(composite, SWT.READ_ONLY|SWT.CENTER);
		lblItemName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lblItemName.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		// Reads element, so setElement must already have run.
		lblItemName.setText(StringUtil.getStringWetherNull(element.getDispName()));
		
		btnDown = WidgetFactory.createButton(composite, "下一条", new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				upOrDown(false);
			}
			
		});
		btnDown.setLayoutData(gridData);
		
	}

	/**
	 * 上一条，下一条
	 * @param isUp true:上一条 false:下一条
	 */
	private void upOrDown(boolean isUp) {

		// Nothing happens at the ends of the list (negative canNext). With the checkbox set, the
		// current text is applied first, and a circular reference (upDateTextResult false) keeps
		// the dialog on this item; with it cleared, the move goes ahead and the edit is dropped,
		// since the element already holds initExp again.
		FlatCostTab fct = (FlatCostTab) element.getOwner();
		int indexOf = canNext(element, fct, isUp);
		if(indexOf < 0) return;
		
		boolean isDefaultApplyTag = btnDefaultApply.getSelection();
		if(upDateTextResult() && isDefaultApplyTag){
			apply();
		}else{
			if(isDefaultApplyTag) return;
		}
		

		// From here on every helper works against the new sibling.
		element = (FlatCalcCostItem) fct.getChildren().get(indexOf);

		
		lblItemName.setText(StringUtil.getStringWetherNull(element.getDispName()));
		setInitExp(getExpression());// 设置为初值 并刷新txtResultExpr、txtResult
		txtProcess.setText(getExpression());//把计算表达式值显示到计算表达式中
		setDialogTitle(element.getDispName());
		Grid grid = gridTreeViewer.getGrid();
		// The position among fct's children is used directly as the grid row index.
		grid.setSelection(indexOf);// 选择移动
		
		// Checks one more step in the same direction: with 5 children, moving down to index 4
		// gives 5 >= 5, so -3 and Down is disabled; moving down can never give -2, so Up is
		// re-enabled.
		int canNext = canNext(element, fct, isUp);
		if (canNext == -2) {// 不能上移
			btnUp.setEnabled(false);
			btnDown.setEnabled(true);
		} else if (canNext == -3) {
			btnDown.setEnabled(false);// 不能下移
			btnUp.setEnabled(true);
		} else {
			btnUp.setEnabled(true);
			btnDown.setEnabled(true);
		}

		// Puts the caret after the loaded expression.
		txtProcess.setSelection(txtProcess.getSelection().x + getExpression().length());
	}

	/**
	 * 设置表达式中新的初始值
	 * @param initExp IScript 值
	 */
	public void setInitExp(String initExp) {
		// initExp is the baseline that upDateTextResult restores into the element after each cycle
		// check and that resetTextProcess puts back.
		this.initExp = initExp;
		initText();
		setTextProcessContent(initExp);
	}
	
	/**
	 * 设置表达式中要显示的值
	 * @param expr 表达式值
	 */
	private void setTextProcessContent(String expr) {
		txtProcess.setText(expr);
		txtProcess.setFocus();
		txtProcess.setSelection(txtProcess.getSelection().x + expr.length());
	}
	
	/**
	 * 根据初始表达式刷新表达式结果和计算结果
	 */
	private void initText() {
		// With an empty baseline, only the value box is updated and the name-form box keeps its
		// previous text.
		if (StringUtil.isStringEmptyOrNull(initExp)) {
			txtResult.setText("表达式为空");
			return;
		}
		String nameExp = ExpressionFormat.formatExpression((FlatCostTab) element.getOwnerCostTab(), initExp, FormatType.NAME);
		txtResultExpr.setText(nameExp);
		CalcObj calcObj = CalcObj.getCalcObjInstance();
		// The value is computed only when the text parses into reverse Polish form; otherwise the
		// error text is shown instead.
		if (!isRight(initExp, element)) {
			txtResult.setText("表达式错误");
		} else {
			txtResult.setText(calcObj.calc(initExp, element) + "");
		}
	
	}

	/**
	 * 判断当前表达式是否可以移动
	 * @param element 项目信息
	 * @param owner 项目归属的造价项目
	 * @param isUp 类型
	 * @return -1: 没有Owner或该元素不存在
	 *         -2: 当前元素不能上移
	 *         -3: 当前元素不能下移
	 *         其他值: 移动后的目标index
	 * 
	 */
	private int canNext(FlatCalcCostItem element, FlatCostTab owner, boolean isUp) {

		// Example: with 3 children, the element at index 0 and isUp true gives -1, which returns
		// -2; the element at index 2 and isUp false gives 3 >= 3, which returns -3.
		if (owner == null) { 
			return -1;
		}
		int indexOf = owner.getChildren().indexOf(element);
		if (indexOf == -1) { 
			return -1;
		}

		if (isUp) {
			indexOf--;
		} else {
			indexOf++;
		}
		int size = owner.getChildren().size();
		if (indexOf < 0) {
			return -2;
		}
		if (indexOf >= size) {
			return -3;
		}
		return indexOf;
	}

	/**
	 * 将变化的计算显示在文本框中
	 * @return false 存在循环引用 true 其他情况
	 */
	private boolean upDateTextResult() {
		// 获得输入的值
		String processValue = txtProcess.getText().toUpperCase();
		
		// toUpperCase never yields null, so newExp becomes the empty string here and apply() would
		// store an empty expression.
		if (StringUtil.isStringEmptyOrNull(processValue)) {// 如果为空，直接转换其表达式
			newExp = processValue;
			txtResultExpr.setText("");
			txtResult.setText(EXPR_BLANK);
			return true;
		}

		
		// The code control is rebound to the current element's cost tab, which changes after
		// Up/Down.
		CostItemCodeCtrl codeCtrl = getCodeCtrl(element);
		
		// 处理text中的公式值
		String nameExp1 = ExpressionFormat.toCodeExpression((FlatCostTab) element.getOwner(), ExpressionUtil.getToken(processValue), codeCtrl);

		newExp = nameExp1;// 转变为code公式
		String nameExp = ExpressionFormat.formatExpression((FlatCostTab) element.getOwnerCostTab(), nameExp1, FormatType.NAME);

		setExpression(newExp);
		
		// The message pops up on every edit that still forms a cycle, and Apply stays disabled
		// until a later edit clears it.
		if (isCircle()) {// 如果存在循环引用未处理好
			openInformation("输入的表达式导致了循环引用问题，设置失败！");
			setExpression(initExp);
			txtResult.setText(EXPR_CIRCLE);
			
			// 判定应用按钮是否可用
			setButtonApplyEnabled(false);
			return false;
		}

		setButtonApplyEnabled(true);

		setExpression(initExp);
		txtResultExpr.setText(nameExp);

		//如果公式错误
		if (!isRight(processValue, element)) {
			txtResult.setText(EXPR_ERRO);
		} else {
			txtResult.setText(getValueByExpr(newExp));
		}
		
		return true;
	}

	/**
	 * Tolerates a null btnApply because recalculation first runs from createDialogArea, before the
	 * button bar exists.
	 */
	private void setButtonApplyEnabled(boolean isEnabled) {
		if(btnApply != null){
			btnApply.setEnabled(isEnabled);
		}
	}
	
	/**
	 * 根据表达式得到表达式的值
	 * @param expr IScript 编号表达式
	 * @return String 计算结果值
	 */
	@Override
	public String getValueByExpr(String expr) {
		// The expression is evaluated in the context of the current element, and the result is
		// rounded to 5 decimal places before being shown.
		CalcObj calcObj = CalcObj.getCalcObjInstance();
		return FormatUtil.roundDecimal(calcObj.calc(expr, element), 5);
	}

	/**
	 * 检查表达式是否正确
	 * @param expr 表达式
	 * @param env 标准造价规则
	 * @return true:正确; false:不正确
	 */
	private boolean isRight(String expr, IScript env) {
		// Only a parse check: the expression counts as correct when ExpressionAnalyzer turns it
		// into non-blank reverse Polish output without throwing ExpressionFormatException.
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		String rpn = "";

		try {
			rpn = ea.analyze(expr, fi);
		} catch (ExpressionFormatException e) {
			return false;
		}
		if (rpn == null || "".equals(rpn.trim()))
			return false;
		return true;
	}

	/**
	 * 判断相应的标准标页中是否存在循环引用
	 * @return true:存在循环引用; false:不存在循环引用
	 */
	private boolean isCircle() {

		// Gathers every calc item under the element's cost tab and asks CodeSorter to order them;
		// checkCostTab returning false is read as a cycle.
		CostTab costTab = element.getOwnerCostTab();
		List<CalcCostItem> cciList = new ArrayList<CalcCostItem>();
		costTab.collectCalcItemUnderTab(costTab, cciList);
		CodeSorter codeSort = new CodeSorter(cciList);
		return !codeSort.checkCostTab();
	}
	
	/**
	 * 得到CodeCtrl
	 * @param item CalcCostItem
	 * @return CodeCtrl
	 */
	private CostItemCodeCtrl getCodeCtrl(CalcCostItem item) {
		// Created once and then reused, with only its cost tab swapped for the current element's.
		if (codeCtrl == null)
			codeCtrl = new CostItemCodeCtrl((FlatCostTab) item.getOwnerCostTab());
		else
			codeCtrl.setCostTab((FlatCostTab) item.getOwnerCostTab());
		return codeCtrl;
	}

	/**
	 * 清除算式编辑框中的内容
	 */
	@Override
	public void cleanTextProcess() {
		// setText("") fires the modify listener, which shows the empty-expression message;
		// inserting "" then just focuses the box with the caret at 0.
		txtProcess.setText("");
		insertIntoText("");
	}

	/**
	 * 重置表达式
	 */
	@Override
	public void resetTextProcess() {
		// Clears the box and inserts the baseline at position 0, which ends up as the whole text.
		txtProcess.setText("");
		insertIntoText(initExp);
	}

	/**
	 * 从BACKSPACE键从表达式编辑框删除一个字符或删除选中区域的所有字符
	 */
	@Override
	public void backSpaceFromText() {
		// Without a selection, one character before the caret is removed: "A+B" with the caret at
		// 2 gives start 1, front "A", back "+B", result "AB", caret 1. With a selection, the count
		// is the selection's length after trimming, taken from the selection start.
		txtProcess.setFocus();
		int start = txtProcess.getSelection().x;
		String textProcessValue = txtProcess.getText(); // 取出公式编辑框中全部内容

		if (StringUtil.isStringEmptyOrNull(textProcessValue)) { // 如果内容为空直接返回
			return;
		}

		// 默认的是退后
		int subStart = 1;
		String selectionText = txtProcess.getSelectionText(); // 获取选中的内容
		if (selectionText != null && selectionText.trim().length() > 0) { // 如果有选中的内容
																			// 根据选中的内容计算
																			// 要删除的长度
			subStart = selectionText.trim().length();
		} else {
			if (start == 0) {
				return;
			}
			start--; // 非选择情况 退后一格
		}
		// BackSpace键把光标前面的内容删除之
		String front = textProcessValue.substring(0, start);
		String back = textProcessValue.substring(start);
		// Each setText fires the modify listener, so the result boxes are recalculated for the
		// final text.
		txtProcess.setText("");
		txtProcess.setText(front + back.substring(subStart));
		txtProcess.setSelection(start);
	}

	/**
	 * 从DELETE键从表达式编辑框删除一个字符或删除选中区域的所有字符
	 */
	@Override
	public void deleteFromText() {
		// Example: "A+B" with the caret at 1 gives front "A" and back "+B" cut to "B", so the
		// result is "AB" with the caret kept at 1. At the end of the text nothing is removed.
		txtProcess.setFocus();
		int start = txtProcess.getSelection().x;
		String textProcessValue = txtProcess.getText();

		if (StringUtil.isStringEmptyOrNull(textProcessValue)) {
			return;
		}

		if (start == textProcessValue.length()) {
			return;
		}

		// 默认的是要往前进一格的
		int subStart = 1;
		String selectionText = txtProcess.getSelectionText(); // 获取选中的内容
		// 如果有选中的内容 根据选中的内容计算要删除的长度
		if (selectionText != null && selectionText.trim().length() > 0) {
			subStart = selectionText.trim().length();
		}

		// DELETE键把光标后面的内容删除之
		String front = textProcessValue.substring(0, start);
		String back = textProcessValue.substring(start);
		txtProcess.setText("");
		txtProcess.setText(front + back.substring(subStart));
		txtProcess.setSelection(start);
	}

	/**
	 * 设置标题
	 * @param title String
	 */
	public void setDialogTitle(String title) {
	
		// Does nothing before the shell exists, for example when setElement runs before open(); a
		// null title shows only the base title.
		Shell shell = getShell();
		if (shell == null) {
			return;
		}
		if (title == null) {
			shell.setText(dialogTitle);
		} else {
			shell.setText(dialogTitle + "--" + title);
		}
		
	}

	/**
	 * 创建"应用","关闭"按钮
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// The OK button is labelled Apply and made the default; its reference is kept so the cycle
		// check can disable it.
		btnApply = createButton(parent, IDialogConstants.OK_ID, "应用(&A)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
		
	}

	/**
	 * 事件处理
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		
		// Apply persists newExp; any other button recalculates the element through
		// CostItemUtil.calc. Both then go on to the base class handling.
		if (buttonId == IDialogConstants.OK_ID) {
			apply();
		} else {// 关闭
			CostItemUtil.calc(element);
		}
		super.buttonPressed(buttonId);
	}
	
	/**
	 * @return the flatCostTabType
	 */
	@Override
	public String getFlatCostTabType() {
		return flatCostTabType;
	}

	/**
	 * @param flatCostTabType
	 *            the flatCostTabType to set
	 */
	public void setFlatCostTabType(String flatCostTabType) {
		this.flatCostTabType = flatCostTabType;
	}

	/**
	 * @param gridTreeViewer the gridTreeViewer to set
	 */
	public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
		this.gridTreeViewer = gridTreeViewer;
	}

	/**
	 * @param costTabComposite the costTabComposite to set
	 */
	public void setCostTabComposite(IQuotaConvertRelativeComposite costTabComposite) {
		this.costTabComposite = costTabComposite;
	}

	/**
	 * Returns the item currently being edited, which changes with Up/Down.
	 */
	@Override
	public FlatCalcCostItem getElement() {
		return element;
	}
	
	/**
	 * @param obj Object
	 */
	public void setElement(Object obj) {
		// The argument is cast to TreeNode; data that is not a FlatCalcCostItem leaves element
		// unchanged. Exceptions from the title update, such as element still being null, are
		// swallowed.
		Object data = ((TreeNode) obj).getData();
		if (data instanceof FlatCalcCostItem) {
			element = (FlatCalcCostItem) data;
		}
		try {
			setDialogTitle(element.getDispName());
		} catch (Exception e) {
		}
	}//end setElement
	
	
	/**
	 * 应用新的计算表达式并重新计算，刷新UI
	 */
	private void apply() {
		// Does nothing when the element's stored expression already equals newExp. Outside the
		// quota composite, the expression is written directly, the baseline moves to it, and the
		// whole project is recalculated, with the root cast to Project.
		if (getExpression().equals(newExp)) {
			return;
		}
		if(!(costTabComposite instanceof QuotaFlatCostTabMainComposite)){
			setExpression(newExp);// 设置新表达式
			initExp = newExp;
			IBaseItem root = element.getRoot();
			Project project = (Project) root;
			project.calc(); // 计算工程
			costTabComposite.refreshData();
			// 给出提示
			notifyAfterApply();
			return ;
		}
		
		// The quota path writes the element back into the composite's cost tab at its item index,
		// then changes the expression through ModifyCostItemBaseExpCommand, passing the
		// still-stored expression as the old value.
		QuotaFlatCostTabMainComposite quotaCostTabCmp = (QuotaFlatCostTabMainComposite) costTabComposite; 
		// 更改费用项的表达式并进行计算
		CostTab costTab = quotaCostTabCmp.getCostTab();
		int index = element.getItemIndex();
		costTab.getChildren().set(index, element);
		if (costTab != null && costTab.getOwner() instanceof Quota) {
				Quota quota = (Quota) costTab.getOwner();
				boolean isTemplateTab = false;
				isTemplateTab = quota.isTemplateTab();
				FlatCostTab quotaCostTab = (FlatCostTab) costTab;
				quota.setCostTab(costTab);
				quotaCostTabCmp.setCostTab(quota.getCostTab(), quota);
				ModifyCostItemBaseExpCommand command = new ModifyCostItemBaseExpCommand(
						element, newExp, getExpression(), quotaCostTab);
				// A template tab whose command needs a new cost tab is wrapped in
				// TemplateCostTabCommand; all other cases execute the plain command.
				if (isTemplateTab && command.needsApplyNewCostTab()) {
					execute(new TemplateCostTabCommand(command, quota, quotaCostTab));
				} else {
					execute(command);
				}
				Project project = (Project) quota.getRoot();
				project.calc();
				// 刷新表页界面(定额材料)
				
				quotaCostTabCmp.switchButton(true);
				// Resets the baseline and the input box to the applied text, which also refreshes
				// both result boxes.
				setInitExp(newExp);// 设置为新的初值 并刷新txtResultExpr、txtResult
			}
			// Observers are updated only when the composite has an observer container.
			if (quotaCostTabCmp.getObserverContainer() != null) {
				quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
			}
			
			costTabComposite.refreshData();
			// 给出提示
			notifyAfterApply();
		}//end apply

	/**
	 * The message quotes the element's stored expression after apply, which is the code form
	 * rather than the typed name form.
	 */
	private void notifyAfterApply() {
		Notifier.notify(getShell(), NotificationType.SUCCESS, "应用成功","" + getExpression() + "成功应用到费用项【" + StringUtil.getStringWetherNull(element.getName()) + "】");
	}
	
	/**
	 * Reads the expression selected by exprType; in BUDGET mode an element that is not an
	 * FBJCalcCostItem yields its base expression.
	 */
	private String getExpression(){
		if(ExprType.BUDGET.equals(exprType) && (this.element instanceof FBJCalcCostItem)){
			return ((FBJCalcCostItem)this.element).getBudgetExpression();
		}
		return this.element.getBaseExpression();
	}
	
	/**
	 * Writes to the same target that getExpression reads, so the temporary write and restore in
	 * upDateTextResult stay symmetric.
	 */
	private void setExpression(String newValue){
		if(ExprType.BUDGET.equals(exprType) && (this.element instanceof FBJCalcCostItem)){
			((FBJCalcCostItem)this.element).setBudgetExpression(newValue);
			return;
		}
		this.element.setBaseExpression(newValue);
	}

	/**
	 * False only in BUDGET mode.
	 */
	@Override
	public boolean isNeedCreateCurTab() {
		return !ExprType.BUDGET.equals(exprType);
	}

	/**
	 * Fixed starting size in pixels; the shell stays resizable through SWT.RESIZE.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(850, 650);
	}
}//end class
