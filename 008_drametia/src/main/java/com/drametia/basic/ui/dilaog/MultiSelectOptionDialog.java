/*
 * Lets the user tick any number of options in a group of check boxes. The selection lives in the
 * selected list, which setSelected fills before opening and each check box updates when toggled.
 * The OK button is enabled only while that list is non-empty, and getSelected returns the choices
 * in option order.
 */
package com.drametia.basic.ui.dilaog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.util.CommonDialog;

/**
 * 多选对话框：从若干选项中选任意个；一个都不选时“确定”不可用。
 */
public class MultiSelectOptionDialog extends CommonDialog {

	private final String title;

	private final String message;

	private final List<String> options;

	/** 选中的选项（按选项顺序） */
	private final List<String> selected = new ArrayList<String>();

	/**
	 * @param parentShell 父窗口
	 * @param title       标题
	 * @param message     选项分组的说明
	 * @param options     选项
	 */
	public MultiSelectOptionDialog(Shell parentShell, String title, String message, List<String> options) {
		super(parentShell);
		this.title = title;
		this.message = message;
		// A null options list becomes empty, which shows an empty group and leaves OK disabled.
		this.options = options == null ? new ArrayList<String>() : options;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title == null ? "" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Group group = new Group(container, SWT.NONE);
		group.setText(message == null ? "" : message);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (final String option : options) {
			final Button button = new Button(group, SWT.CHECK);
			button.setText(option);
			// The initial state comes from selected, so setSelected has to be called before the
			// dialog area is created to show.
			button.setSelection(selected.contains(option));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (button.getSelection()) {
						// The contains check keeps an option from being listed twice.
						if (!selected.contains(option)) {
							selected.add(option);
						}
					} else {
						selected.remove(option);
					}
					updateOkButton();
				}
			});
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The buttons exist only after super returns, so OK is first enabled or disabled here;
		// with nothing preselected it starts disabled.
		updateOkButton();
	}

	private void updateOkButton() {
		Button ok = getButton(IDialogConstants.OK_ID);
		// getButton gives null before the buttons are created.
		if (ok != null) {
			ok.setEnabled(!selected.isEmpty());
		}
	}

	/**
	 * @param values 预先选中的选项
	 */
	public void setSelected(List<String> values) {
		// Duplicates are dropped. Values that are not among the options stay in selected and count
		// toward enabling OK, but getSelected leaves them out.
		selected.clear();
		if (values != null) {
			for (String value : values) {
				if (!selected.contains(value)) {
					selected.add(value);
				}
			}
		}
	}

	/**
	 * @return 选中的选项
	 */
	public List<String> getSelected() {
		// A new list is built in option order: with options A, B, C, ticking C then A returns A,
		// C.
		List<String> result = new ArrayList<String>();
		for (String option : options) {
			if (selected.contains(option)) {
				result.add(option);
			}
		}
		return result;
	}
}
