/*
 * Builds a bordered group for one report heading: a single-line text field, a toolbar with an
 * insert-variable item and a clear item and, for the subtitle group, a row of radio buttons that
 * pick a scope. The insert item opens a VariableDialog and hands it this composite as its IDialog.
 * insertSelection appends a ${...} placeholder for a GridItem or SurveyItem to the text. Each
 * radio button carries a Range in its widget data, and one listener shape copies the selected
 * button's Range into selectRange. Callers read the result through getTxtHead and getRange.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.editor.VariableDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.awt.MouseInfo;
import java.awt.Point;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class HeadSetComposite implements IDialog {
	private StyledText txtHead;
	private Button btnAll;
	private Button btnSelected;
	private Button btnCurrent;

	/**
	 * The scopes a subtitle can be written to. Each radio button stores its constant with setData,
	 * and the selection listener reads it back from there.
	 */
	public enum Range {
		CURRENT, SELLECTED, PROJECT;
	}

	/**
	 * Stays null for groups built without scope buttons, such as the title group, so getRange
	 * returns null for them.
	 */
	private Range selectRange = null;
	private Project project;

	private static final String CURRENT_REPORT = "当前预览报表";
	private static final String SELLECTED_REPORTS = "勾选报表";
	private static final String PROJECT_REPORTS = "整个工程";

	public HeadSetComposite(Composite parent, String head, Project project) {
		this.project = project;
		createHeadArea(parent, head);
	}

	private void createHeadArea(Composite parent, String groupName) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setText("自定义" + groupName);
		group.setLayout(new GridLayout(1, false));
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 4;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblSubhead = new HLabel(composite, SWT.NONE);
		lblSubhead.setText(groupName + ":");
		txtHead = new StyledText(composite, SWT.BORDER | SWT.SINGLE);
		txtHead.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The tooltip doubles as a key: HeadSetDialog.setTxtFromParams compares it with report
		// parameter names to find the default text, so changing it breaks "restore default".
		txtHead.setToolTipText(groupName);

		ToolBar tbClear = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		// Created before the clear item, so the insert item comes first in the toolbar.
		createInsertItem(tbClear);
		ToolItem tiSubClear = WidgetFactory.createToolItem(tbClear, "清除",
				ShareIcons.getIcons("清理台帐.png"));
		tiSubClear.setToolTipText("清除" + groupName);
		tiSubClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Declining the confirmation leaves the text untouched.
				if (!DialogAssistant.openConfirm("确定要清空输入框里的值")) {
					return;
				}
				txtHead.setText("");
			}
		});

		// only the subtitle area offers a choice of scope
		if ("副标题".equals(groupName)) {
			createBtnArea(group);
		}
	}

	private void createBtnArea(Composite parent) {
		Composite btnComposite = new Composite(parent, SWT.NONE);
		GridLayout btnLayout = LayOutUtil.createFillGridLayout();
		btnLayout.numColumns = 4;
		btnComposite.setLayout(btnLayout);
		btnComposite
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label applyArea = new HLabel(btnComposite, SWT.NONE);
		applyArea.setText("适用范围:");
		btnCurrent = new Button(btnComposite, SWT.RADIO);
		btnCurrent.addSelectionListener(buildBtnRangeSelectListner());
		btnCurrent.setText(CURRENT_REPORT);
		btnCurrent.setLayoutData(new GridData(GridData.FILL_VERTICAL
				| GridData.VERTICAL_ALIGN_CENTER));
		btnCurrent.setData(Range.CURRENT);
		// Setting the selection in code fires no selection event in SWT, so the default scope is
		// also copied into selectRange by hand.
		btnCurrent.setSelection(true);
		selectRange = Range.CURRENT;
		
		btnSelected = new Button(btnComposite, SWT.RADIO);
		btnSelected.setText(SELLECTED_REPORTS);
		btnSelected.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		btnSelected.setData(Range.SELLECTED);
		btnSelected.addSelectionListener(buildBtnRangeSelectListner());
		
		btnAll = new Button(btnComposite, SWT.RADIO);
		btnAll.setText(PROJECT_REPORTS);
		btnAll.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		btnAll.setData(Range.PROJECT);
		btnAll.addSelectionListener(buildBtnRangeSelectListner());
	}

	/**
	 * Called once per button, so each button gets its own listener instance, but all of them write
	 * the same selectRange field.
	 */
	private SelectionAdapter buildBtnRangeSelectListner() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing a radio button also sends an event to the button that lost its
				// selection; skipping that event keeps selectRange on the new choice whatever
				// order the events arrive in.
				if (!((Button) e.widget).getSelection()) {
					return;
				}
				// Data that is not a Range clears the scope to null.
				Object data = e.widget.getData();
				if (data instanceof Range) {
					selectRange = (Range) data;
				} else {
					selectRange = null;
				}
			}
		};
	}

	private void createInsertItem(ToolBar tbClear) {
		ToolItem insertItem = WidgetFactory.createToolItem(tbClear, "插入变量",
				ShareIcons.getIcons("InsertSelect.png"));
		insertItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes the screen pointer position from AWT and copies it into an SWT Point that
				// VariableDialog receives as its initial location.
				Point location = MouseInfo.getPointerInfo()
						.getLocation();
				org.eclipse.swt.graphics.Point iniPoint = new org.eclipse.swt.graphics.Point(
						location.x, location.y);
				VariableDialog dialog = new VariableDialog(  
						HeadSetComposite.this, project ,iniPoint);
				dialog.open();
			}
		});
	}

	@Override
	public void insertSelection(Object element) {
		// Appends instead of replacing. Example: text "Cost " and item data "name" become "Cost
		// ${name}".
		if (element instanceof GridItem) {
			String data = (String) ((GridItem) element).getData();
			String value = String.format("%s${%s}", txtHead.getText(), data);
			txtHead.setText(value);
			// Places the caret after the inserted placeholder.
			txtHead.setSelection(value.length());
		} else if (element instanceof SurveyItem) {
			SurveyItem sItem = (SurveyItem) element;
			// A SurveyItem contributes its edit value as the placeholder name.
			String value = txtHead.getText() + "${" + sItem.getEditValue() + "}";
			txtHead.setText(value);
			txtHead.setSelection(value.length());
		}
	}

	public StyledText getTxtHead() {
		return txtHead;
	}

	/**
	 * Returns null when this composite has no scope buttons.
	 */
	public Range getRange() {
		return selectRange;
	}

}
