/*
 * Panel that shows a formula's parameters in a tree grid above a multi-line text that displays the
 * formula expression. Grid columns come from a stored scheme file, rows are FormulaParam objects
 * given by ParamContentProvider, and ParamDataViewer maps the cells. A call to refresh points the
 * panel at a new Formula, clears the grid selection and reloads both parts. When the text loses
 * focus and its content differs from the formula's current expression, the new expression goes to
 * QtyExprManager.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.expr.FormulaParam;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * @Description: 计算公式中的参数composite，包括公式参数的树形表格，以及显示计算公式的文本框。
 */
public class ParamComposite extends HComposite implements ISelectionChangedListener {
	// 方案名称
	private static final String SCHEME_NAME = "paramGridScheme.xml";
	// 树表
	private GridTreeViewer gridTreeViewer;
	// 表格
	private Grid grid;
	// 树表的数据呈现器
	private ParamDataViewer paramDataViewer;
	// 显示计算公式的文本框
	private HText txtCalcExpr;
	// 计算公式
	private Formula formula;

	/**
	 * The grid is created before the text container, so in this one-column layout it sits above
	 * the text; the zero margins let it fill the panel to its edges.
	 */
	public ParamComposite(Composite parent, int style) {
		super(parent, style);
		// 布局
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		// 创建树表
		createGridTreeViewer(this);
		// 创建计算公式文本框
		createExprPart(this);
	}
	
	/**
	 * 创建文本框
	 * @param parent 参数composite
	 */
	private void createExprPart(ParamComposite parent) {
		Composite container = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.verticalSpacing = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblCalcExpr = createLabel(container, "计算公式");
		lblCalcExpr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// The field is assigned here and later read by refresh, so the constructor must run
		// createExprPart before refresh is called.
		txtCalcExpr = new HText(container, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		txtCalcExpr.addFocusListener(buildExprFocusEvent());
		txtCalcExpr.setEditable(false);
		// The text takes the full width with a fixed height hint of 50 pixels and does not grow
		// vertically.
		GridDataFactory.fillDefaults()
		.span(1, 1)
		.grab(true, false)
		.hint(-1, 50)
		.applyTo(txtCalcExpr);
	}

	private void createGridTreeViewer(Composite parent) {
		//表格样式
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		//从Viewer中获取Grid
		grid = gridTreeViewer.getGrid();
		//从方案文件中读取表格属性
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// Column layout is read by scheme name, and the same scheme defines the "text" and "value"
		// fields that ParamDataViewer answers.
		GridProperty gridProperty = columnPropertyPersistent.readScheme(SCHEME_NAME);
		//从Grid属性生成Column
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// The data viewer is registered for FormulaParam before generateColumns, so the columns it
		// builds read their cells through it.
		paramDataViewer = new ParamDataViewer();
		//注册数据查看器
		columnGenerator.registDataViewer(FormulaParam.class, paramDataViewer);
		//生成Column
		columnGenerator.generateColumns();
		// 选中表格事件注册
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);

		//内容提供器
		gridTreeViewer.setContentProvider(new ParamContentProvider());
		// FILL_BOTH lets the grid take all spare height, while the text container below fills only
		// horizontally.
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
	}
	
	/**
	 * 文本框失去焦点事件
	 * @return
	 */
	public FocusListener buildExprFocusEvent() {
		FocusAdapter listener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Nothing is sent when no formula is loaded, the text is empty, or the text equals
				// the current expression.
				if (formula == null) {
					return;
				}
				final String expr = ((HText) e.widget).getText();
				if (StringUtil.isStringEmptyOrNull(expr)) {
					return;
				}
				if (StringUtil.sameStr(formula.getFormulaExpr(), expr)) {
					return;
				}
				QtyExprManager.getInstance().modifyVolumnExpr(formula, expr);
			}
		};
		return listener;
	}
	
	/**
	 * 刷新参数composite中的表格和计算公式
	 * @param formula
	 */
	public void refresh(Formula formula) {
		// With a null formula the grid is cleared, but the text keeps whatever it showed before.
		this.formula = formula;
		// 清空表格中选中的区域
		grid.deselectAll();
		// 刷新表格
		gridTreeViewer.setInput(formula);
		if (formula != null) {
			// 刷新计算公式
			txtCalcExpr.setText(StringUtil.getStringWhetherNull(formula.getFormulaExpr()));
		}
	}
	
	/**
	 * 目前的实现中没有使用表格自带的selectionChanged事件。
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}
	
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public Grid getGrid() {
		return grid;
	}

	public HText getTxtCalcExpr() {
		return txtCalcExpr;
	}

	public Formula getFormula() {
		return formula;
	}
	
	/**
	 * Changes only the field; the grid and text stay as they are until refresh is called.
	 */
	public void setFormula(Formula formula) {
		this.formula = formula;
	}
}
