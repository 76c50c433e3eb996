/*
 * Edits a cell as a comma-joined set of choices from a fixed option list. openDialogBox splits the
 * current text into pieces and passes them to OptionDialog, which shows a check list with those
 * pieces pre-checked. After OK, it joins the dialog's result with the separator to form the new
 * value. The result follows the order of the option list and keeps only values that are options,
 * so opening and confirming the dialog also tidies the text.
 */
package com.drametia.basic.ui.grid.celleditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 多选单元格编辑器：点按钮弹出选项的复选列表，确定后勾选的选项以“,”连接为新值；也可直接输入。
 */
public class MultiSelectCellEditor extends DialogCellEditorEx {

	/** 选项之间的分隔符 */
	public static final String SEPARATOR = ",";

	/**
	 * Options in display order; a null list is replaced by an empty one so the dialog always has
	 * input.
	 */
	private final List<String> options;

	private final String initValue;

	public MultiSelectCellEditor(Composite parent, List<String> options, String initValue, int style) {
		super(parent, style);
		this.options = options == null ? new ArrayList<String>() : options;
		this.initValue = initValue;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The live text field is read before initValue, so text typed into the cell before
		// pressing the button is what gets pre-checked.
		String current = defaultText != null && !defaultText.isDisposed() ? defaultText.getText() : initValue;
		List<String> checked = new ArrayList<String>();
		if (current != null && current.length() > 0) {
			// Pieces are trimmed, so "A, B" checks A and B; an empty or null value checks nothing.
			for (String s : current.split(SEPARATOR)) {
				checked.add(s.trim());
			}
		}
		OptionDialog dialog = new OptionDialog(cellEditorWindow.getShell(), options, checked);
		if (dialog.open() != Window.OK) {
			// Cancel gives null, while OK with nothing checked gives an empty string.
			return null;
		}
		// Joined without spaces: checking C and then A among A, B, C gives "A,C".
		return String.join(SEPARATOR, dialog.result);
	}

	/**
	 * 勾选选项的对话框
	 */
	private static class OptionDialog extends Dialog {

		private final List<String> options;

		private final List<String> checked;

		private CheckboxTableViewer viewer;

		private List<String> result = new ArrayList<String>();

		OptionDialog(Shell parentShell, List<String> options, List<String> checked) {
			super(parentShell);
			this.options = options;
			this.checked = checked;
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("选择");
		}

		@Override
		protected Point getInitialSize() {
			return new Point(300, 360);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			viewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.V_SCROLL);
			viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setInput(options);
			List<String> initial = new ArrayList<String>(checked);
			// Values that are not options are dropped here, so they disappear from the cell after
			// OK.
			initial.retainAll(options);
			viewer.setCheckedElements(initial.toArray());
			return container;
		}

		@Override
		protected void okPressed() {
			result = new ArrayList<String>();
			List<Object> checkedElements = Arrays.asList(viewer.getCheckedElements());
			for (String option : options) {
				if (checkedElements.contains(option)) {
					result.add(option);
				}
			}
			super.okPressed();
		}
	}
}
