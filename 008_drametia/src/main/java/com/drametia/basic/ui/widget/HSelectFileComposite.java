/*
 * Path field with a browse button. A file chosen in a FileDialog, or passed to setValue, goes
 * through afterSelectFile; the field shows the path only when that hook returns true and is
 * cleared otherwise. The short constructor makes the field read-only, so users can change it only
 * by browsing.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * 选择文件的输入栏: 标签、显示路径的文本框和"浏览"按钮. 浏览选中的文件交给 {@link #afterSelectFile(String)}
 * 检查, 接受时显示其路径, 不接受时清空.
 */
public class HSelectFileComposite extends HComposite {

	private final String[] filterExtensions;

	private final String[] filterNames;

	private HTipText txtPath;

	private HButton btnBrowse;

	/**
	 * 文本框为只读带边框.
	 */
	public HSelectFileComposite(Composite parent, String labelText, String tip, String[] filterExtensions,
			String[] filterNames) {
		this(parent, labelText, tip, filterExtensions, filterNames, SWT.BORDER | SWT.READ_ONLY);
	}

	/**
	 * @param labelText        文本框前的标签, 空串时不显示标签
	 * @param tip              没有选择文件时的提示
	 * @param filterExtensions 文件对话框的扩展名过滤, 如 "*.xml"
	 * @param filterNames      与扩展名对应的名称
	 * @param textStyle        文本框的风格
	 */
	public HSelectFileComposite(Composite parent, String labelText, String tip, String[] filterExtensions,
			String[] filterNames, int textStyle) {
		super(parent, SWT.NONE);
		this.filterExtensions = filterExtensions;
		this.filterNames = filterNames;
		boolean hasLabel = labelText != null && labelText.length() > 0;
		// Two columns are used without a label, three with one.
		GridLayout layout = new GridLayout(hasLabel ? 3 : 2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		if (hasLabel) {
			new HLabel(this, SWT.NONE).setText(labelText);
		}
		txtPath = new HTipText(this, textStyle, tip);
		txtPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnBrowse = new HButton(this, SWT.PUSH);
		btnBrowse.setText("浏览…");
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browse();
			}
		});
	}

	private void browse() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		// Filters are set only when given; null keeps the dialog's defaults.
		if (filterExtensions != null) {
			dialog.setFilterExtensions(filterExtensions);
		}
		if (filterNames != null) {
			dialog.setFilterNames(filterNames);
		}
		// The dialog opens on the current path when there is one.
		String current = getValue();
		if (current.length() > 0) {
			dialog.setFileName(current);
		}
		String path = dialog.open();
		// A cancelled dialog returns null and leaves the current value untouched.
		if (path != null) {
			selectFile(path);
		}
	}

	private void selectFile(String path) {
		if (afterSelectFile(path)) {
			txtPath.setText(path);
		} else {
			// A rejected file clears the field, so the previous path is lost as well.
			txtPath.setText("");
		}
	}

	/**
	 * 检查选中的文件, 返回是否接受. 默认全部接受.
	 */
	public boolean afterSelectFile(String path) {
		return true;
	}

	/**
	 * 选中的文件路径, 没有时为空串.
	 */
	public String getValue() {
		return txtPath.getRealText();
	}

	/**
	 * 以 path 作为选中的文件, 与用户浏览选中一样经过 {@link #afterSelectFile(String)} 检查.
	 */
	public void setValue(String path) {
		// Null or empty input clears the field directly, without calling afterSelectFile.
		if (path == null || path.length() == 0) {
			clear();
		} else {
			selectFile(path);
		}
	}

	/**
	 * 清除选中的文件.
	 */
	public void clear() {
		txtPath.setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The text box and the button are given the same state explicitly, in addition to their
		// parent.
		super.setEnabled(enabled);
		txtPath.setEnabled(enabled);
		btnBrowse.setEnabled(enabled);
	}
}
