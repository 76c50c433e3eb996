/*
 * Builds the button pad of the quantity expression editor. It has an optional grid of function
 * buttons on the left and a calculator grid on the right, placed in one equal-width row with no
 * spacing. Only the buttons are created here; callers fetch them through getFuncButtons,
 * getComputeButtons and getUrButtons to attach behaviour. The calculator grid has four columns:
 * its first row holds the clear, recover, backspace and delete buttons, and the sixteen keys
 * follow in four rows.
 */
package com.drametia.atom.shell.qty;

import com.drametia.basic.ui.widget.HComposite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * @{code 工程量表达式按钮区域window builder
 *
 */
public class ExpressionButtonComposite extends HComposite {

	/** 函数按钮的列数*/
	private static final int FUNC_COLUMN_CNT = 3;
	
	/** 计算按钮的列数*/
	private static final int COMPUTE_COLUMN_CNT = 4;
	
	/** 函数名...*/
	private static final String[] FUNC_NAMES = { "", "INT",
			"ROUND", "log", 
			"平方", "PI", 
			"ln", "立方", 
			"sin", "MIN", 
			"幂", "cos", 
			"MAX", "开方", 
			"tan" };
	
	/** 计算区域的按钮名...*/
	private static final String[] COMPUTE_NAMES = {"7", "8", "9", "÷", 
		"4", "5", "6", "×", "1", "2", "3", "-", "0", ".", "( )", "+"};
	
	/** 计算区域的按钮...*/
	private List<Button> computeButtons;
	
	/** 函数区域的按钮...*/
	private List<Button> funcButtons;
	
	/** 存放恢复、删除 等按钮*/
	private Map<String, Button> urButtons;
	
	/**
	 * @return the funcButtons
	 */
	public List<Button> getFuncButtons() {
		// When the composite was built with showFunc false the function area does not exist, and
		// an empty list is returned so callers can iterate without a null check.
		if(funcButtons == null){
			return new ArrayList<Button>();
		}
		return funcButtons;
	}

	/**
	 * @{code 构造函数
	 * @param parent
	 * @param showFunc - true 显示函数提示区域; false - 不显示函数提示区域
	 * @param style
	 */
	public ExpressionButtonComposite(Composite parent, boolean showFunc, int style) {
		super(parent, style);
		
		// With showFunc the layout has two equal columns, one per area. Otherwise a single column
		// holds only the calculator.
		GridLayout layout = new GridLayout(showFunc ? 2 : 1, true);
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);

		if(showFunc){
			this.createFuncButtons(this);
		}
		
		// Created after the function area, so with two columns the calculator lands on the right.
		this.createComputeButtons(this);
	}

	/**
	 * @{code 创建右边计算区域按钮
	 * @param parent
	 */
	private void createComputeButtons(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(COMPUTE_COLUMN_CNT, true)); // 排4列
		
		// 创建恢复、删除区域
		this.createURButtonArea(container);
		
		// 创建按钮
		computeButtons = new ArrayList<Button>(COMPUTE_NAMES.length);
		// Keys are added in COMPUTE_NAMES order and fill the four columns row by row: 7 8 9 ÷,
		// then 4 5 6 ×, and so on. Index i in computeButtons matches COMPUTE_NAMES[i].
		for (int i = 0; i < COMPUTE_NAMES.length; i++) {
			Button button = new Button(container, SWT.NONE);
			button.setLayoutData(new GridData(GridData.FILL_BOTH));
			button.setText(COMPUTE_NAMES[i]);
			computeButtons.add(button);
		}
	}

	/**
	 * @{code 创建左边函数区域按钮
	 * @param parent
	 */
	private void createFuncButtons(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(FUNC_COLUMN_CNT, true)); // 排3列

		funcButtons = new ArrayList<Button>(FUNC_NAMES.length);
		// 创建函数按钮
		for (int i = 0; i < FUNC_NAMES.length; i++) {
			Button button = new Button(container, SWT.NONE);
			button.setLayoutData(new GridData(GridData.FILL_BOTH));
			button.setText(FUNC_NAMES[i]);
			// The leading blank name becomes a disabled placeholder in the first cell of the
			// three-column grid and is left out of funcButtons. funcButtons therefore holds 14 of
			// the 15 names, and its indices run one behind FUNC_NAMES.
			if("".equals(button.getText())){
				button.setEnabled(false); // 空白占位按钮不可用
			}else{
				funcButtons.add(button);
			}
		}
	}
	
	/**
	 * @{code 构造函数
	 * @param parent
	 */
	public ExpressionButtonComposite(Composite parent) {
		// Shorthand that always shows the function area.
		this(parent, true, SWT.NONE);
	}

	/**
	 * @param parent
	 */
	private void createURButtonArea(Composite parent) {
		// Buttons are keyed by their label, so a caller looks up the backspace button with "←".
		// Labels must stay distinct, or a later put replaces an earlier button in the map.
		urButtons = new HashMap<String, Button>(4);
		
		Button clearButton = new Button(parent, SWT.NONE);
		clearButton.setLayoutData(new GridData(GridData.FILL_BOTH));
		clearButton.setText("清零");
		urButtons.put(clearButton.getText(), clearButton);

		Button recoverButton = new Button(parent, SWT.NONE);
		recoverButton.setLayoutData(new GridData(GridData.FILL_BOTH));
		recoverButton.setText("恢复");
		urButtons.put(recoverButton.getText(), recoverButton);
		
		Button backButton = new Button(parent, SWT.NONE);
		backButton.setLayoutData(new GridData(GridData.FILL_BOTH));
		backButton.setText("←"); // 箭头
		urButtons.put(backButton.getText(), backButton);
		
		Button deleteButton = new Button(parent, SWT.NONE);
		deleteButton.setLayoutData(new GridData(GridData.FILL_BOTH));
		deleteButton.setText("删除");
		urButtons.put(deleteButton.getText(), deleteButton);		
	}
	
	/**
	 * @return
	 */
	public List<Button> getComputeButtons(){
		return computeButtons;
	}
	
	/**
	 * @return
	 */
	public Map<String, Button> getUrButtons(){
		return urButtons;
	}
}
