/*
 * Confirmation dialog that asks which scope a batch resource change applies to, with an optional
 * check box for also changing semi-finished product components. The currentRange string decides
 * which scope buttons appear. The ask setting shows the whole-project button plus one narrower
 * button matched to the type of currentItem, while a fixed setting shows only its own button. A
 * scope button maps its id to an ApplyRange, stores it and closes the dialog; cancel leaves the
 * range null. Callers read getApplyRange() and isModifyBCP() after the dialog closes.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * 批量应用资源中选择应用范围
 */
public class ReplaceMatesConfirmDialog extends CommonMessageDialog {

	private BaseItem currentItem;
	/**
	 * Custom button ids, distinct from IDialogConstants.CANCEL_ID so buttonPressed can tell a
	 * scope choice from cancel.
	 */
	private static final int ARB_ID_PROJECT = 1025;
	private static final int ARB_ID_SUBPROJECT = 1026;
	private static final int ARB_ID_UNITPROJECT = 1027;

	private ApplyRange applyRange;
	private boolean hasBCP;
	/**
	 * Tracks the check box state after each click; stays false when the box is never ticked or
	 * never shown.
	 */
	private boolean modifyBCP = false;
	private String currentRange;

	public ReplaceMatesConfirmDialog(Shell parent, String message, boolean hasBCP, BaseItem baseItem, String currentRange) {
		super(parent, "确认提示", 5, message);
		this.hasBCP = hasBCP;
		this.currentItem = baseItem;
		this.currentRange = currentRange;
	}

	private SelectionListener buildModifyBCPListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					modifyBCP = ((Button) widget).getSelection();
				}
			}
		};
	}

	public boolean isModifyBCP() {
		return modifyBCP;
	}

	/**
	 * 创建按钮
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Assumes the button bar uses a GridLayout; any other layout makes this cast throw.
		GridLayout glParent = (GridLayout) parent.getLayout();
		// 定义混合布局内边距
		glParent.makeColumnsEqualWidth = false;
		glParent.marginWidth = 7;
		glParent.marginHeight = 0;
		glParent.marginTop = 5;
		glParent.marginBottom = 10;
		glParent.horizontalSpacing = 13;
		// 定义按钮
		if (hasBCP) {
			((GridLayout) parent.getLayout()).numColumns++;
			// The column count is raised by hand because the check box is not made through
			// createButton, and it needs its own column in the bar.
			Button BCPButton = new Button(parent, SWT.CHECK);
			BCPButton.setText("同步修改半成品组成材料");
			BCPButton.addSelectionListener(buildModifyBCPListener());
		}
		// Strings are compared exactly; a range matching none of these shows only the cancel
		// button. Under the ask setting, a currentItem that is neither a sub, unit project nor
		// listing gets only the whole-project button.
		if ("修改属性时询问".equals(currentRange)) {
			createButton(parent, ARB_ID_PROJECT, " 应用到整个工程 ", false);
			// 按当前选中的工程类型显示对应按钮
			if (currentItem instanceof SubProject) {
				createButton(parent, ARB_ID_SUBPROJECT, " 应用到单项工程 ", false);
			} else if (currentItem instanceof UnitProject || currentItem instanceof SpecListing) {
				createButton(parent, ARB_ID_UNITPROJECT, " 应用到单位工程 ", false);
			}

		} else if ("应用到整个工程".equals(currentRange)) {
			createButton(parent, ARB_ID_PROJECT, " 应用到整个工程 ", false);
		} else if ("应用到单项工程".equals(currentRange)) {
			createButton(parent, ARB_ID_SUBPROJECT, " 应用到单项工程 ", false);
		} else if ("应用到单位工程".equals(currentRange)) {
			createButton(parent, ARB_ID_UNITPROJECT, " 应用到单位工程 ", false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, "取  消", false);
	}

	/**
	 * Maps the three custom ids to ApplyRange; any other id, including cancel, gives null.
	 */
	public ApplyRange getApplyRange(int buttonId) {
		ApplyRange applyRange = null;
		if (buttonId == ARB_ID_PROJECT) {
			applyRange = ApplyRange.PROJECT;
		} else if (buttonId == ARB_ID_SUBPROJECT) {
			applyRange = ApplyRange.SUBPROJECT;
		} else if (buttonId == ARB_ID_UNITPROJECT) {
			applyRange = ApplyRange.UNITPROJECT;
		}
		return applyRange;
	}

	/**
	 * 覆盖按钮点击事件
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
		} else {
			// The range is stored before closing so getApplyRange() still returns it after the
			// dialog is gone.
			applyRange = getApplyRange(buttonId);
			super.close();
		}
	}

	/**
	 * 获取应用范围
	 */
	public ApplyRange getApplyRange() {
		return applyRange;
	}

	/**
	 * 创建自定义按钮栏
	 */
	protected void createCustomButtonForButtonBar(Composite parent) {
		// Adds the same check box as createButtonsForButtonBar, with the same column increment,
		// when hasBCP is set.
		if (hasBCP) {
			((GridLayout) parent.getLayout()).numColumns++;
			Button BCPButton = new Button(parent, SWT.CHECK);
			BCPButton.setText("同步修改半成品组成材料");
			BCPButton.addSelectionListener(buildModifyBCPListener());
		}
	}
}
