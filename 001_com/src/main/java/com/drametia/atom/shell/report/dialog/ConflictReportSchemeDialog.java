/*
 * Shows report scheme items whose names clash with user schemes in a check-box grid and lets the
 * user split them into schemes to restore and schemes to leave alone. The constructor stores the
 * list, createDialogArea builds the grid from it and checks every row, and pressing OK reads the
 * check states back into two lists before the dialog closes. The two getters return null until OK
 * has been pressed, because only genUISelectReportScheme creates those lists.
 */
package com.drametia.atom.shell.report.dialog;

import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ConflictReportSchemeDialog extends CommonDialog {
	private BaseGridComposite gridCmp;

	private List<ReportSchemeItem> schemes;
	/**
	 * Filled by genUISelectReportScheme with the rows left unchecked; null before OK is pressed.
	 */
	private List<ReportSchemeItem> unRecoverSchemes;
	/**
	 * Filled by genUISelectReportScheme with the checked rows; null before OK is pressed.
	 */
	private List<ReportSchemeItem> recoverSchemes;

	public ConflictReportSchemeDialog(Shell parentShell,
			List<ReportSchemeItem> schemes) {
		super(parentShell);
		this.schemes = schemes;
		// Clears the SWT.CLOSE bit from the inherited style so the shell gets no title-bar close
		// button, leaving the dialog buttons as the way out.
		this.setShellStyle(this.getShellStyle() & ~SWT.CLOSE);
	}

	/**
	 * 创建对话框面板
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());

		gridCmp = new BaseGridComposite(cmpContainer,
				"ConflictReportSchemaScheme.xml", SWT.NONE) {

			public void setDataViewer() {
				columnGenerator.registDataViewer(ReportSchemeItem.class,
						new EasyDataViewer());
			}

			public void setContentProvider() {
				gridTreeViewer.setContentProvider(new CommonContentProvider());
			}

			@Override
			public Control createTopPart(Composite parent) {

				Composite cmpContainer = new Composite(parent, SWT.NONE);
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				cmpContainer.setLayoutData(gd);
				cmpContainer.setLayout(new GridLayout());
				HLabel lblCaption = new HLabel(cmpContainer, SWT.NONE);
				lblCaption.setText("用户方案中存在以下相同名称的方案,请选择需要还原的系统方案。");

				HLabel lblNotify = new HLabel(cmpContainer, SWT.NONE);
				lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));// 蓝色
				lblNotify.setText("说明：系统方案还原后相同名称的用户方案将被删除。");
				return lblCaption;
			}

			@Override
			public Composite createBottomPart(Composite parent) {
				return null;
			}

			@Override
			public void setInput(Object data) {
				super.setInput(data);
				// An empty grid is left as is; otherwise every row is checked, so by default every
				// conflicting system scheme is marked for restore.
				if (grid.getItemCount() == 0) {
					return;
				}
				for (GridItem gItem : grid.getItems()) {
					gItem.setChecked(true);
				}
			}

		};
		// Must run after the grid composite exists; the overridden setInput above then checks all
		// rows.
		gridCmp.setInput(schemes);
		return cmpContainer;
	}

	/**
	 * Rebuilds both lists from scratch on each call, so repeated calls never accumulate entries,
	 * and an empty grid yields two empty lists rather than null. Rows whose data is not a
	 * ReportSchemeItem go into neither list. Example: rows A, B, C with only B unchecked give
	 * recoverSchemes [A, C] and unRecoverSchemes [B].
	 */
	public void genUISelectReportScheme() {
		unRecoverSchemes = new ArrayList<ReportSchemeItem>();
		recoverSchemes = new ArrayList<ReportSchemeItem>();
		Grid grid = gridCmp.getGrid();
		if (grid.getItemCount() == 0) {
			return;
		}
		for (GridItem gItem : grid.getItems()) {
			Object grdData = gItem.getData();
			if (grdData instanceof ReportSchemeItem) {
				ReportSchemeItem rptSchemeItem = (ReportSchemeItem) grdData;
				if (gItem.getChecked()) {
					recoverSchemes.add(rptSchemeItem);
				} else {
					unRecoverSchemes.add(rptSchemeItem);
				}
			}
		}
	}

	/**
	 * 设置对话框的标题
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("还原报表方案");
		super.configureShell(newShell);
	}

	@Override
	protected void okPressed() {
		// The grid is read before super.okPressed, because the JFace close that follows disposes
		// the widgets.
		genUISelectReportScheme();
		super.okPressed();
	}

	public List<ReportSchemeItem> getUnRecoverSchemes() {
		return unRecoverSchemes;
	}

	public List<ReportSchemeItem> getRecoverSchemes() {
		return recoverSchemes;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(550, 350);
	}

}
