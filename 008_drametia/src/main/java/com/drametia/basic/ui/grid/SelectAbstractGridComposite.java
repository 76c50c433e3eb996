/*
 * A BaseGridComposite whose bottom part is a flat toolbar. createBottomPart builds the container,
 * then calls createSelectEntrance and createAdditionEntrance in that order, so subclass buttons
 * always come after the select-all and select-none buttons. Both buttons call overridable methods;
 * by default these set the check state of every row in the inherited grid.
 */
package com.drametia.basic.ui.grid;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 带“全选”、“全不选”的表格面板：下部工具栏上有全选、全不选按钮（{@link #createSelectEntrance}），
 * 子类可在其后加自己的按钮（{@link #createAdditionEntrance}）。默认全选即勾选全部行。
 */
public class SelectAbstractGridComposite extends BaseGridComposite {

	/** 下部工具栏 */
	protected ToolBar toolBar;

	public SelectAbstractGridComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// The container fills the width; its layout has 2-pixel vertical margins and no horizontal
		// margin.
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		container.setLayout(layout);
		toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
		createSelectEntrance(toolBar);
		createAdditionEntrance(toolBar);
		return container;
	}

	/**
	 * 全选、全不选按钮
	 */
	protected void createSelectEntrance(ToolBar toolBar) {
		ToolItem tiAll = new ToolItem(toolBar, SWT.PUSH);
		tiAll.setText("全选");
		tiAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectAll();
			}
		});
		ToolItem tiNone = new ToolItem(toolBar, SWT.PUSH);
		tiNone.setText("全不选");
		tiNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectNone();
			}
		});
	}

	/**
	 * 子类加自己的按钮
	 */
	protected void createAdditionEntrance(ToolBar toolBar) {
	}

	/**
	 * 勾选全部行
	 */
	protected void doSelectAll() {
		setAllChecked(true);
	}

	/**
	 * 取消勾选全部行
	 */
	protected void doSelectNone() {
		setAllChecked(false);
	}

	private void setAllChecked(boolean checked) {
		// getItems covers every row, including collapsed or hidden ones, so those are checked or
		// unchecked too.
		for (GridItem item : grid.getItems()) {
			item.setChecked(checked);
		}
		// One redraw after the loop repaints all the check boxes.
		grid.redraw();
	}
}
