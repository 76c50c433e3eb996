/*
 * Lets the user choose which conflicting report schemes to import. The caller passes its list to
 * setInput before opening; each item is wrapped with the conflict mark and shown through
 * ImportSchemeComposite. On OK the caller's list is emptied and refilled with the checked schemes,
 * so the result comes back through that same list.
 */
package com.drametia.atom.shell.report.dialog;

import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeWrapper;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportSchemeDialog extends CommonDialog {

	// 导入数据
	private List<ReportSchemeWrapper> data = new ArrayList<ReportSchemeWrapper>();

	// 表格部分
	private ImportSchemeComposite importSchemeComp;

	private List<ReportSchemeItem> schemes;

	public ImportSchemeDialog(Shell parentShell,
			List<ReportSchemeItem> replaceList) {
		// The replaceList argument is not stored here; setInput must be called before the dialog
		// opens.
		super(parentShell);
	}

	/**
	 * 创建对话框面板
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		importSchemeComp = new ImportSchemeComposite(container);
		importSchemeComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The dialog's data list becomes the composite's schemeFiles, so renames edit the same
		// wrappers.
		importSchemeComp.setInput(data);
		return container;
	}

	@Override
	protected void okPressed() {
		List<ReportSchemeItem> needImportSchemes = importSchemeComp.getSelections();
		// Changes the caller's list in place, so unchecked schemes vanish from it.
		schemes.clear();
		schemes.addAll(needImportSchemes);
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入方案冲突");
	}

	/**
	 * Each call appends wrappers to data, every one starting with the conflict mark.
	 */
	public void setInput(List<ReportSchemeItem> replaceList) {
		this.schemes = replaceList;
		
		ReportSchemeWrapper wrapper;
		for (ReportSchemeItem scheme : schemes) {
			wrapper = new ReportSchemeWrapper();
			wrapper.setScheme(scheme);
			wrapper.setMark(ImportSchemeComposite.CONFLICT_MARK);
			data.add(wrapper);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(550, 300);
	}

}
