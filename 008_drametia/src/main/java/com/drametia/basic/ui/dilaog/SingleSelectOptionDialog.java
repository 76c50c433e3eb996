/*
 * Lets the user pick one option from a group of radio buttons. The choice is kept in a field that
 * setSelected can preset and that each radio button updates when it becomes checked, so it can be
 * read after the dialog closes.
 */
package com.drametia.basic.ui.dilaog;

import java.util.ArrayList;
import java.util.List;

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
 * 单选对话框：从若干选项中选一个。未预先选定时选中第一项。
 */
public class SingleSelectOptionDialog extends CommonDialog {

	private final String title;

	private final String message;

	private final List<String> options;

	/** 选中的选项 */
	private String selected;

	/**
	 * @param parentShell 父窗口
	 * @param title       标题
	 * @param message     选项分组的说明
	 * @param options     选项
	 */
	public SingleSelectOptionDialog(Shell parentShell, String title, String message, List<String> options) {
		super(parentShell);
		this.title = title;
		this.message = message;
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
		// The default is applied only when the area is created. Before that, getSelected returns
		// null or the preset; with no options it stays null.
		if (selected == null && !options.isEmpty()) {
			selected = options.get(0);
		}
		for (final String option : options) {
			final Button button = new Button(group, SWT.RADIO);
			button.setText(option);
			// A preset that is not among the options leaves every radio unchecked, while selected
			// keeps the preset.
			button.setSelection(option.equals(selected));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT also sends a selection event to the radio button that loses selection,
					// so only the newly checked one is stored.
					if (button.getSelection()) {
						selected = option;
					}
				}
			});
		}
		return container;
	}

	/**
	 * @param selected 预先选定的选项
	 */
	public void setSelected(String selected) {
		// This must be called before open to affect which radio starts checked.
		this.selected = selected;
	}

	/**
	 * @return 选中的选项
	 */
	public String getSelected() {
		return selected;
	}
}
