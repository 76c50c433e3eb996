/*
 * An export-options dialog built on ReportOptionDialog with fixed range choices, adding a 97-2003
 * or 2007 format choice for ABSEXCEL and a check box for each option in type.getOptions().
 * Check-box states are kept in options under their labels. Initial states and the Excel format
 * come from GlobalParams keys prefixed "EXPOPT_", and okPressed saves them back before turning
 * ABSEXCEL into EXCEL or EXCELX. Each extra group adds to extHeigt, which getInitialSize adds to
 * the base height.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.export.ExportFileType;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ExportFileOptionDialog extends ReportOptionDialog {

	/**
	 * Keyed by check-box label; the shared listener updates an entry on every toggle.
	 */
	private Map<String, Boolean> options = new HashMap<String, Boolean>();;
	private ExportFileType type;
	private SelectionListener listener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			Button button = (Button) e.widget;
			boolean selection = button.getSelection();

			options.put(button.getText(), selection);
		}
	};
	private int unitPrjCnt = 0;
	/**
	 * Extra dialog height in pixels, added to by each optional group as it is created.
	 */
	private int extHeigt = 0;;
	/**
	 * Both radio buttons exist only for ABSEXCEL and stay null otherwise, hence the null checks in
	 * saveOptions.
	 */
	private Button btn03;
	private Button btn07;

	private static final String KEY_PRE = "EXPOPT_";

	public ExportFileOptionDialog(Shell shell, ExportFileType type) {
		super(shell, "导出" + type.getName() + "报表", "导出范围", "当前显示报表", "勾选的报表", "全方案");
		this.type = type;

	}

	@Override
	protected void createExtOptions(Composite container) {

		if (type == ExportFileType.ABSEXCEL) {
			createExportExcelArea(container);
		}

		// 导出选项参考并优先试用上次保留选项
		Tuples<String, Boolean> tuples = type.getOptions();
		if (!tuples.isEmpty()) {
			createOptionButton(container, tuples);
		}
	}

	private void createExportExcelArea(Composite container) {
		Group group = new Group(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(8, 10, 5, 0).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);
		group.setText("导出Excel类型");

		String saveType = GlobalParams.getParams().getProperty(KEY_PRE + "EXCEL");
		// Any stored value other than "07", including none, selects 97-2003.
		boolean is07 = "07".equals(saveType);

		btn03 = new Button(group, SWT.RADIO);
		btn03.setText("Excel 97-2003");
		btn03.setSelection(!is07);
		btn03.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		btn07 = new Button(group, SWT.RADIO);
		btn07.setText("Excel 2007");
		btn07.setSelection(is07);
		btn07.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		extHeigt += 50;

	}

	private void createOptionButton(Composite container, Tuples<String, Boolean> tuples) {
		Group group = new Group(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(8, 10, 5, 0).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);
		group.setText("导出选项");

		for (Tuple<String, Boolean> tuple : tuples) {
			Button button = new HButton(group, SWT.CHECK);
			button.setText(tuple.left());
			button.setSelection(getSavedOption(tuple.left(), tuple.right()));
			button.addSelectionListener(listener);
			button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
			// Seeds the map with initial states so options the user never touches are still saved
			// on OK.
			options.put(button.getText(), button.getSelection());
		}

		// Two columns give ceil(n/2) rows; for 5 options that is 2 + 1 = 3 rows, so 30 + 105 = 135
		// pixels.
		extHeigt += 30 + 35 * ((tuples.size() / 2) + tuples.size() % 2);
	}

	public Map<String, Boolean> getOptions() {
		return options;
	}

	@Override
	protected Point getInitialSize() {
		// For ABSEXCEL with 5 options the height is 250 + 50 + 135 = 435.
		return new Point(410, 250 + extHeigt);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {

		// Options are saved on every OK before the type is resolved; getType returns ABSEXCEL
		// until then, and EXCEL or EXCELX afterwards.
		saveOptions();
		if (type != ExportFileType.ABSEXCEL) {
			super.okPressed();
			return;
		}

		if (btn03.getSelection()) {
			type = ExportFileType.EXCEL;
		} else {
			type = ExportFileType.EXCELX;
		}

		super.okPressed();
	}

	public ExportFileType getType() {
		return type;
	}

	/**
	 * Only the selected radio writes its code, so the stored format is "03" or "07"; each check
	 * box is stored as a boolean under the prefix plus its label.
	 */
	private void saveOptions() {
		// excel type
		if (btn03 != null && !btn03.isDisposed() && btn03.getSelection()) {
			GlobalParams.getParams().setProperty(KEY_PRE + "EXCEL", "03");
		}

		if (btn07 != null && !btn07.isDisposed() && btn07.getSelection()) {
			GlobalParams.getParams().setProperty(KEY_PRE + "EXCEL", "07");
		}

		if (options == null || options.isEmpty()) {
			return;
		}

		for (String key : options.keySet()) {
			GlobalParams.getParams().setBoolParam(KEY_PRE + key, options.get(key));
		}
	}

	/**
	 * The prefix keeps these keys apart from other GlobalParams entries; def is passed as the
	 * default value.
	 */
	private Boolean getSavedOption(String key, boolean def) {
		key = KEY_PRE + key;
		return GlobalParams.getParams().getBoolParam(key, def);
	}

	public void setUnitPrjCnt(int unitPrjCnt) {
		this.unitPrjCnt = unitPrjCnt;
	}

}
