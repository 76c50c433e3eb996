/*
 * Builds the middle part of an expression dialog. A sash form splits a searchable variable area on
 * the left from an operator and function button panel on the right. Typing in the search box
 * filters every variable grid in the tab composite. Each button click is forwarded to the dialog
 * passed in, which owns the expression text, so this composite holds no expression state.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.shell.qty.ExpressionButtonComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ExpressionMiddleComposite extends CommandComposite {
	// ~ Instance fields ========================================================
	private static String SEARCH_INFO = "输入变量编码或名称进行搜索";
	// =========================================================================
	private HTipText txtSearch;
	private ExpressionVarTabComposite varTabComp;
	private ExpressionButtonComposite buttonComposite;
	/**
	 * Receives every button action and is also handed to the variable tabs; clicks fail without
	 * it.
	 */
	private IExprxpressionDialog dialog;

	// Constructor ==============================================================
	/**
	 * @param parent
	 * @param style
	 * @param dialog
	 */
	public ExpressionMiddleComposite(Composite parent, int style, IExprxpressionDialog dialog) {
		super(parent, style);
		setLayout(new GridLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.dialog = dialog;

		SashForm sashForm = new SashForm(this, SWT.NONE);
		GridData gdthis = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the sash a preferred height of 300 pixels.
		gdthis.heightHint = 300;
		sashForm.setLayoutData(gdthis);
		createLeftArea(sashForm);
		// Created after the left area, so it becomes the right pane; sash panes follow creation
		// order.
		buttonComposite = new ExpressionButtonComposite(sashForm, false, SWT.NONE);
		addEvent2Buttons();
		// Set only after both children exist, because SashForm requires one weight per child; the
		// left pane gets 70% of the width.
		sashForm.setWeights(new int[] { 7, 3 });
	}

	private void createLeftArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);

		// 查询区
		txtSearch = new HTipText(composite, SWT.BORDER, SEARCH_INFO);
		GridData gdSearch = new GridData(GridData.FILL_HORIZONTAL);
		gdSearch.heightHint = 20;
		// Each change to the search text refilters at once.
		txtSearch.setFont(ResourceManager.getFont("宋体", 12, SWT.NONE));
		txtSearch.setLayoutData(gdSearch);

		txtSearch.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				doingFilter();
			}
		});

		Button btnClearFilter = new Button(composite, SWT.NONE);
		btnClearFilter.setText("清空过滤");
		btnClearFilter.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The box showing its tip text means there is no filter to clear.
				if (SEARCH_INFO.equals(txtSearch.getText())) {
					return;
				}
				txtSearch.setText("");
				doingFilter();
			}

		});

		varTabComp = new ExpressionVarTabComposite(composite, SWT.NONE, dialog);
		varTabComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	private void doingFilter() {

		// The search text is upper-cased, and text equal to the tip is replaced by an empty
		// string, so an untouched box passes an empty filter.
		String varName = txtSearch.getText().toUpperCase();
		if (SEARCH_INFO.equals(varName)) {
			varName = "";
		}

		List<ExpressionVarGridComposite> varGridComps = varTabComp.getVarGridComps();
		// Every variable grid in the tabs receives the same filter text.
		for (ExpressionVarGridComposite varGridComp : varGridComps) {
			varGridComp.doingFilter(varName);
		}
	}

	/**
	 * 为按钮增加事件
	 */
	private void addEvent2Buttons() {
		// Compute and function buttons send their own label to dialog.doingButtonClick, so a
		// button's label is the token the dialog receives.
		for (Button button : buttonComposite.getComputeButtons()) {
			button.addSelectionListener(buildButtonSelection(button));
		}
		for (Button button : buttonComposite.getFuncButtons()) {
			button.addSelectionListener(buildButtonSelection(button));
		}
		// The four edit buttons are looked up by label in the panel's map, and each label must be
		// present because the lookup result is used without a null check.
		buttonComposite.getUrButtons().get("清零").addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				dialog.cleanTextProcess();
			}
		});
		buttonComposite.getUrButtons().get("恢复").addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				dialog.resetTextProcess();
			}
		});
		buttonComposite.getUrButtons().get("←").addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				dialog.backSpaceFromText();
			}
		});
		buttonComposite.getUrButtons().get("删除").addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				dialog.deleteFromText();
			}
		});
	}

	/**
	 * @Title: buildButtonSelection
	 * @Description: 构建按钮事件适配器
	 * @param button
	 * @return SelectionAdapter 返回类型
	 */
	private SelectionAdapter buildButtonSelection(Button button) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The label is read when the click happens, not when the listener is built.
				String buttonText = button.getText();
				dialog.doingButtonClick(buttonText);
			}
		};
	}

}
