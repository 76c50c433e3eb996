/*
 * Builds the SWT editor for one cost item's calculation expression and hands most of the editing
 * logic to a BaseExpressionCompositeCtrl. The title row holds previous/next buttons and the item
 * name, with the expression box below it. Next come a comment-help row with an apply-on-navigate
 * check box, then a split pane with searchable variable tabs on the left and a button pad on the
 * right. Each typed or pasted change is filtered for forbidden characters before the controller
 * recomputes the result. Callers must call setBaseComposite before setInitExp, because initText
 * writes the formatted expression and its result into that composite.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.shell.qty.ExpressionButtonComposite;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** 
 * @describe 表达式框
 */
public class BaseExpressionTopComposite extends CommandComposite{
	/**
	 * Starts true and is inverted on every selection of the middle-row check box; callers read it
	 * through isDefaultApplyTag() to decide whether to apply when moving to the previous or next
	 * item.
	 */
	private boolean isDefaultApplyTag = true;
	
	private BaseExpressionComposite baseComposite;
	private String flatCostTabType;
	/**
	 * The expression passed to setInitExp; the reset button restores it and initText evaluates it.
	 */
	private String initExp;
	private String newExp;
	private BaseExpressionCompositeCtrl ctrl;
	private Text textProcess;
	private Text searchText;
	private Button upBtn;
	private Button downBtn;
	public static final String BTN_UP = "上一条";
	public static final String BTN_DOWN = "下一条";
	public static final String EXPR_ERRO = "表达式错误";
	public static final String EXPR_CIRCLE = "表达式循环引用";
	public static final String EXPR_BLANK = "表达式为空";
	
	private Text label;
	private SashForm sashForm;
	private FlatCalcCostItem element;
	private ExpressionButtonComposite buttonComposite;
	private VarTabComposite tabComp;

	public BaseExpressionComposite getBaseComposite() {
		return baseComposite;
	}
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public BaseExpressionTopComposite(Composite parent, int style, FlatCalcCostItem element, String flatCostTabType) {
		super(parent, style);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.element = element;
		this.flatCostTabType = flatCostTabType;
		GridLayout glthis = new GridLayout();
		glthis.marginHeight = 0;
		glthis.marginWidth = 0;
		setLayout(glthis);
		
		// Created before any area is built, because the title area asks it for the up/down buttons
		// and the listeners built later call into it.
		ctrl = new BaseExpressionCompositeCtrl(this);
		
		createTitleArea(this);
		createTopArea(this);
		// Handed over only after createTopArea has assigned the field, so the controller gets the
		// real text box rather than null.
		ctrl.setTextProcess(textProcess);
		createMiddleArea(this);
		//创建公式编辑框
		createButtomArea(this);
		
		// The first item, or one not found (index -1), disables "up"; the last one disables
		// "down". For example, with 5 children, index 4 disables only the down button.
		FlatCostTab costTab = (FlatCostTab)element.getOwnerCostTab();
		int index = costTab.indexOf(element);
		if (index <= 0) {
			upBtn.setEnabled(false);
		} else if(index >= costTab.getChildren().size()-1){
			downBtn.setEnabled(false);
		}
	}
	
	private void createTitleArea(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glthis = new GridLayout(3, false);
		glthis.marginHeight = 0;
		composite.setLayout(glthis);
		
		upBtn = ctrl.createUpOrDownBtn(BTN_UP, composite);
		
		label = new Text(composite, SWT.CENTER | SWT.READ_ONLY);
		GridData gData = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gData);
		label.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		// A null display name is shown as an empty title instead of failing in setText.
		label.setText(element.getDispName() == null ? "" : element.getDispName());
		
		downBtn = ctrl.createUpOrDownBtn(BTN_DOWN, composite);
	}
	
	/**
	 * Replaces only the field; the title text and the up/down button states are not refreshed
	 * here.
	 */
	public void setElement(FlatCalcCostItem element) {
		this.element = element;
	}
	
	public Text getLabel() {
		return label;
	}

	public void setLabel(Text label) {
		this.label = label;
	}
	
	private void createTopArea(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glthis = new GridLayout();
		glthis.marginHeight = 0;
		composite.setLayout(glthis);
		
		textProcess = new Text(composite, SWT.BORDER | SWT.MULTI| SWT.WRAP | SWT.V_SCROLL);
		GridData gdTextProcess = new GridData(GridData.FILL_HORIZONTAL);
		gdTextProcess.heightHint = 50;
		textProcess.setLayoutData(gdTextProcess);
		textProcess.setFont(ResourceManager.getFont("宋体", 14, SWT.NONE));
		textProcess.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				// Cancels typed keys that are in the forbidden set; pasted text bypasses this, so
				// the modify listener below strips the same characters again.
				if ("#<>|~!@&?:;=%".indexOf(e.character)>=0) {
					e.doit = false;
				}
				super.keyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
				// Auto-closes brackets after the key is released. Typing "(" at caret 3 moves the
				// caret to 4; inserting ")" moves it to 5, and setSelection(4) puts the caret back
				// between the pair.
				switch (e.character) {
				case '(':
					textProcess.insert(")");
					textProcess.setSelection(textProcess.getCaretPosition()-1);
					break;
				case '[':
					textProcess.insert("]");
					textProcess.setSelection(textProcess.getCaretPosition()-1);
					break;
				case '{':
					textProcess.insert("}");
					textProcess.setSelection(textProcess.getCaretPosition()-1);
					break;
				case '【':
					textProcess.insert("】");
					textProcess.setSelection(textProcess.getCaretPosition()-1);
					break;

				default:
					break;
				}
			}
		});
		textProcess.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Keep this set identical to the one in keyPressed so that typed and pasted input
				// are filtered the same way.
				char[] forbidden = "#<>|~!@&?:;=%".toCharArray();
				boolean tag = false;
				Text text = (Text)e.getSource();
				String newText = text.getText();
				for(char c: forbidden) {
					if (newText.contains(new StringBuilder(c+"").toString())) {
						// '|' and '?' are regex metacharacters, so they are escaped before
						// replaceAll; the other forbidden characters match literally. For example,
						// "a|b?" becomes "ab".
						if (c=='|' || c == '?') {
							newText = newText.replaceAll(new StringBuilder("\\").append(c).toString(), "");
						} else {
							newText = newText.replaceAll(new StringBuilder(c+"").toString(), "");
						}
						
						tag = true;
					}
				}
				
				// setText fires this listener again; that second pass finds nothing to strip and
				// calls upDateTextResult, so the result refreshes only on clean text.
				if (tag) {
					text.setText(newText);
				} else {
					ctrl.upDateTextResult();
				}
			}
		});
	}
	
	private void createMiddleArea(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glthis = new GridLayout(5, false);
		glthis.marginHeight = 0;
		composite.setLayout(glthis);
		
		final Button btnComment = new Button(composite, SWT.NONE);
		GridData gData = new GridData();
		gData.widthHint = 100;
		btnComment.setLayoutData(gData);
		btnComment.setText(" 注释 ");
		btnComment.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the button's own label, " 注释 ", so the controller can tell which button
				// was pressed.
				ctrl.doingButtonClick(btnComment.getText());
			}
		});
		
		Label labelComment = new Label(composite, SWT.NONE);
		labelComment.setForeground(ResourceManager.getColor(0, 0, 255));
		labelComment.setText("注释必须用{}或 []或【】包括起来。如:3.14 {π}*15 [半径 ]^2");
		GridData commentData = new GridData(GridData.FILL_HORIZONTAL);
		commentData.horizontalSpan = 3;
		commentData.horizontalAlignment = GridData.CENTER;
		commentData.verticalAlignment = GridData.CENTER;
		labelComment.setLayoutData(commentData);
		
		HButton button = WidgetFactory.createCheckButton(composite, "选择【上一条】【下一条】时是否应用", true, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Mirrors the check box state by flipping the flag rather than reading the
				// widget's selection.
				if (isDefaultApplyTag) {
					isDefaultApplyTag = false;
				} else {
					isDefaultApplyTag = true;
				}
			}
		});
		GridData btnData = new GridData();
		btnData.horizontalAlignment = GridData.CENTER;
		btnData.verticalAlignment = GridData.CENTER;
		button.setLayoutData(btnData);
	}
	
	private void createButtomArea(Composite parent){
		// Local variable; the sashForm field is left untouched here and changes only through
		// setSashForm.
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		GridData gdthis = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdthis.heightHint = 300;
		sashForm.setLayoutData(gdthis);
		GridLayout glthis = new GridLayout();
		glthis.marginHeight = 0;
		sashForm.setLayout(glthis);
		
		//变量树表面板
		SashForm sashFormLeft = new SashForm(sashForm, SWT.VERTICAL);
		sashFormLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		//变量树搜索面板
		Composite composite = new Composite(sashFormLeft, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		
		//输入搜索
		searchText = new HTipText(composite, SWT.BORDER, "输入变量编码或名称进行搜索");
		GridData gdSearch = new GridData(GridData.FILL_HORIZONTAL);
		gdSearch.widthHint = 200;
		gdSearch.heightHint = 20;
		gdSearch.horizontalSpan = 4;
		searchText.setFont(ResourceManager.getFont("宋体", 12, SWT.NONE));
		searchText.setLayoutData(gdSearch);
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doingFilter();
			}
		});
		//初始化标签面板
		tabComp = new VarTabComposite(sashFormLeft, SWT.NONE, flatCostTabType, element, ctrl);
		ctrl.addTabGridListener();
		// Gives the search row about 12% of the left column's height and the variable tabs the
		// remaining 88%.
		sashFormLeft.setWeights(new int[] {12, 88});
		
		//过滤清空搜索条件
		Button button = new Button(composite, SWT.NONE);
		GridData btnData = new GridData();
		btnData.heightHint = 26;
		button.setLayoutData(btnData);
		button.setText("清空过滤");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// HTipText holds its tip as the text while the box is empty, so matching the tip
				// means there is nothing to clear.
				if (searchText.getText().equals("输入变量编码或名称进行搜索")) {
					return;
				}
				searchText.setText("");
				doingFilter();
			}
		});
		
		//录入面板
		buttonComposite = new ExpressionButtonComposite(sashForm, false, SWT.NONE);
		addEvent2Buttons();
			
		// Splits the bottom area 70/30 between the variable pane and the button pad.
		sashForm.setWeights(new int[] {7, 3});
	}
	
	//执行过滤
	private void doingFilter(){
		// Upper-cases the query before it is passed to each grid. When the box only shows its tip
		// text, it is mapped to an empty filter string.
		String varName = searchText.getText().toUpperCase();
		if (varName.equals("输入变量编码或名称进行搜索")) {
			varName = "";
		}
		List<VarGridComposite> varGridComps = tabComp.getVarGridComps();
		for (VarGridComposite varGridComp : varGridComps) {
			varGridComp.doingFilter(varName);
		}
	}
	
	//清零
	private void cleanTextProcess(){
		// Clears the box, then lets the controller re-insert an empty string, so its own view of
		// the text is reset as well.
		textProcess.setText("");
		ctrl.insertIntoText("");
	}
	
	//恢复
	private void resetTextProcess(){
		// Clears the box first so that inserting initExp replaces the current text instead of
		// adding to it.
		textProcess.setText("");
		ctrl.insertIntoText(initExp);
	}
	
	private void addEvent2Buttons() {

		// Compute and function buttons share one controller-built listener per button, created
		// with the button itself.
		for (Button button : buttonComposite.getComputeButtons()) {
			button.addSelectionListener(ctrl.buildButtonSelection(button));
		}
		
		for(final Button button : buttonComposite.getFuncButtons()){
			button.addSelectionListener(ctrl.buildButtonSelection(button));
		}
		
		// Each edit button is looked up by its label text, so these labels must match the ones
		// ExpressionButtonComposite registers.
		buttonComposite.getUrButtons().get("清零").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				cleanTextProcess();
			}
		});
		buttonComposite.getUrButtons().get("恢复").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				resetTextProcess();
			}
		});
		buttonComposite.getUrButtons().get("←").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ctrl.backSpaceFromText();
			}
		});
		buttonComposite.getUrButtons().get("删除").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ctrl.deleteFromText();
			}
		});
	}
	
	/**
	 * 初始化文本框
	 */
	public void initText() {
		String result = "";
		// initExp must be non-null here; a blank expression shows EXPR_BLANK and leaves the
		// name-form text unchanged.
		if ("".equals(initExp.trim())) {
			result = EXPR_BLANK;
		} else {
			// Converts the expression to its variable-name form for display, while validation and
			// calculation still use the raw initExp.
			String nameExp = ExpressionFormat.formatExpression((FlatCostTab)element.getOwnerCostTab(), initExp, ExpressionFormat.FormatType.NAME);
			baseComposite.getResultExpText().setText(nameExp);
			CalcObj calcObj = CalcObj.getCalcObjInstance();
			// CalcObj.calc runs only after ctrl.isRight accepts the expression; its value is
			// turned into text through string concatenation.
			if(!ctrl.isRight(initExp, element)){
				result = EXPR_ERRO;
			} else {
				result = calcObj.calc(initExp, element)+"";
			}
		}
		baseComposite.setResult(result);
	}
	
	//外部设置标题
	public void setDialogTitle(String title){
		baseComposite.setDialogTitle(title);
	}
	//外部设置应用
	public void setApplyBtnEnable(boolean isEnable){
		baseComposite.setApplyBtnEnable(isEnable);
	}
	
	//设置上一条按钮可用
	public void setupBtnEnable(boolean isEnable){
		upBtn.setEnabled(isEnable);
	}
	
	//设置下一条按钮可用
	public void setdownBtnEnable(boolean isEnable){
		downBtn.setEnabled(isEnable);
	}
	
	//执行应用
	public void apply(IBaseExpressionComp costTabComposite){
		ctrl.apply(costTabComposite);
	}

	public SashForm getSashForm() {
		return sashForm;
	}

	public Text getTextProcess() {
		return textProcess;
	}
	
	public void setTextProcess(Text t){
		textProcess = t;
	}
	
	public VarTabComposite getTabComp() {
		return tabComp;
	}
	
	public void setTabComp(VarTabComposite comp) {
		tabComp = comp;
	}
	
	public Text getSearchText() {
		return searchText;
	}
	
	public void setSearchText(Text text) {
		searchText = text;
	}
	
	public void setSashForm(SashForm sashForm) {
		this.sashForm = sashForm;
	}
	
	public String getNewExp() {
		// Returns "" instead of null, so callers can compare the result without a null check.
		return newExp==null? "" : newExp;
	}
	
	public void setNewExp(String newExp) {
		this.newExp = newExp;
	}
	
	public boolean isDefaultApplyTag() {
		return isDefaultApplyTag;
	}
	
	/**
	 * @return the initExp
	 */
	public String getInitExp() {
		return initExp;
	}

	/**
	 * @param initExp
	 *            the initExp to set
	 */
	public void setInitExp(String initExp) {
		// Stores the value first, because initText and the reset button both read the field;
		// initText then fills the result area before the controller loads the text box.
		this.initExp = initExp;
		//初始化文本框
		initText();
		ctrl.setTextProcessContent(initExp);
	}
	
	/**
	 * @param baseComposite the baseComposite to set
	 */
	public void setBaseComposite(BaseExpressionComposite baseComposite) {
		this.baseComposite = baseComposite;
	}
	
	public FlatCalcCostItem getElement() {
		return element;
	}
	
	public String getFlatCostTabType() {
		return flatCostTabType;
	}
	
	public void setFlatCostTabType(String flatCostTabType) {
		this.flatCostTabType = flatCostTabType;
	}
	
	public IBaseExpressionComp getCostTabComposite() {
		// Depends on setBaseComposite having been called first; otherwise baseComposite is still
		// null.
		return baseComposite.getCostTabComposite();
	}
	
}
