/*
 * Builds a checkable quota grid for applying one standard adjustment to many quotas at once. The
 * wrapper list's own list is the viewer input, and each row's data is a StdQuotaWrapper. refresh
 * first recomputes every wrapper's executed flag against currentModel. It then checks the rows
 * whose code is among the model's linked codes, leaving executed rows unchecked while the ignore
 * box is ticked. The buttons check all, uncheck all, or rerun refresh, and getSelectionQuota reads
 * the checked rows back. The constructor calls refresh, so currentModel must be non-null when the
 * composite is built.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.shell.util.grid.dataviewer.StdAdjustQuotaDataViewer;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BatchStdAdjustQuotaComposite extends Composite {
	private StdQuotaWrapperList quotaWrapperList;
	private Grid grid;
	private GridTreeViewer gridTreeViewer;
	private StdAdjustDataModel currentModel;
	/**
	 * Mirrors the ignore-executed check box; setChecked reads it, so refresh keeps executed rows
	 * unchecked while it is set.
	 */
	private boolean isIgnoreExec = false;
	/**
	 * Column scheme file that ColumnPropertyPersistent reads to build the grid's columns.
	 */
	private static final String STD_ADJUST_QUOTA_SCHEME = "batchStdAdjustQuotaGridScheme.xml";

	public BatchStdAdjustQuotaComposite(Composite parent, StdQuotaWrapperList quotaWrapperList, StdAdjustDataModel currentModel) {
		super(parent, SWT.NONE);
		this.quotaWrapperList = quotaWrapperList;
		GridLayout gdThis = new GridLayout();
		gdThis.marginWidth = 0;
		gdThis.marginHeight = 0;
		gdThis.verticalSpacing = 2;
		this.setLayout(gdThis);
		GridData compositeData = new GridData(GridData.FILL_BOTH);
		compositeData.minimumWidth = 40;
		this.setLayoutData(compositeData);
		createTopArea(this);
		createGridTreeViewer(this);
		createButtonComposite(this);
		// Assigned after the widgets are built but before refresh, which needs it.
		this.currentModel = currentModel;
		refresh();
	}

	private void createTopArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		initTopComposite(composite);
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("定额：");
	}

	private void initTopComposite(Composite composite) {
		GridLayout glComposite = new GridLayout(1, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
		labelData.verticalIndent = 10;
		labelData.verticalAlignment = SWT.CENTER;
		composite.setLayoutData(labelData);
	}

	private void createGridTreeViewer(Composite parent) {
		// SWT.CHECK gives each row the check box that holds the user's choice.
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		grid = gridTreeViewer.getGrid();
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(STD_ADJUST_QUOTA_SCHEME);
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// Rows whose data is a StdQuotaWrapper are rendered by this data viewer.
		columnGenerator.registDataViewer(StdQuotaWrapper.class, new StdAdjustQuotaDataViewer());
		columnGenerator.generateColumns();
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		// The list itself is the input, so wrappers added later appear only after a viewer
		// refresh.
		gridTreeViewer.setInput(quotaWrapperList.getQuotaWrappers());
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(false);
	}

	private void createButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(4, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button btnSelectAll = new Button(composite, SWT.PUSH);
		btnSelectAll.setText("全选");
		btnSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doBtnSelectAllAction();
			}
		});
		Button btnSelectInverse = new Button(composite, SWT.PUSH);
		btnSelectInverse.setText("全不选");
		btnSelectInverse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doBtnSelectInverseAction();
			}
		});
		Button btnRestoreDefault = new Button(composite, SWT.PUSH);
		btnRestoreDefault.setText("恢复默认");
		btnRestoreDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doBtnRestoreDefaultAction();

			}
		});
		Button btnIgnoreExec = new Button(composite, SWT.CHECK);
		btnIgnoreExec.setText("忽略已执行");
		btnIgnoreExec.setToolTipText("该选项只影响恢复默认按钮");
		btnIgnoreExec.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ticking the box unchecks executed rows at once; unticking it re-checks nothing
				// until restore default runs.
				isIgnoreExec = btnIgnoreExec.getSelection();
				disableHadExec(isIgnoreExec);
			}
		});
	}

	private void doBtnSelectAllAction() {
		for (GridItem item : grid.getItems()) {
			item.setChecked(true);
		}
	}

	private void doBtnSelectInverseAction() {
		for (GridItem item : grid.getItems()) {
			item.setChecked(false);
		}
	}

	/**
	 * Restore default re-derives the checks from the model's linked codes and discards manual
	 * changes.
	 */
	private void doBtnRestoreDefaultAction() {
		refresh();
	}

	/**
	 * Only unchecks: with isExec false the loop changes nothing, so rows unchecked earlier stay
	 * unchecked.
	 */
	private void disableHadExec(boolean isExec) {
		for (GridItem item : grid.getItems()) {
			StdQuotaWrapper quotaWrapper = (StdQuotaWrapper) item.getData();
			if (isExec && quotaWrapper.isExec()) {
				item.setChecked(false);
			}
		}
		refreshTreeViewer();
	}

	public void refresh() {
		// Executed flags are recomputed before the early return, so they stay current even when
		// there are no linked codes.
		refreshIsExec();
		Set<String> linkQuotaCodes = currentModel.getLinkQuotaCodes();
		// With no linked codes, the existing check states are left untouched.
		if (linkQuotaCodes == null || linkQuotaCodes.size() == 0) {
			return;
		}
		for (GridItem item : grid.getItems()) {
			StdQuotaWrapper quotaWrapper = (StdQuotaWrapper) item.getData();
			setChecked(linkQuotaCodes, item, quotaWrapper);
		}
		refreshTreeViewer();
	}

	public void refreshTreeViewer() {
		gridTreeViewer.refresh();
	}

	public void refreshIsExec() {
		List<StdQuotaWrapper> quotaWrappers = quotaWrapperList.getQuotaWrappers();
		setExec(quotaWrappers);
	}

	private void setChecked(Set<String> codes, GridItem item, StdQuotaWrapper quotaWrapper) {
		// Example: with codes {A,B}, executed row A is unchecked while ignore is ticked and
		// checked when it is off; row C is always unchecked.
		item.setChecked(codes.contains(quotaWrapper.getCode()) && !(isIgnoreExec && quotaWrapper.isExec()));
	}
	
	private void setExec(List<StdQuotaWrapper> quotaWrappers) {
		for (StdQuotaWrapper stdQuotaWrapper : quotaWrappers) {
			stdQuotaWrapper.doneExec(currentModel);
		}
	}

	/**
	 * Returns the checked rows' wrappers in grid row order, or an empty list when none is checked.
	 */
	public List<StdQuotaWrapper> getSelectionQuota() {
		List<StdQuotaWrapper> result = new ArrayList<StdQuotaWrapper>();
		for (GridItem item : grid.getItems()) {
			if (item.getChecked()) {
				result.add((StdQuotaWrapper) item.getData());
			}
		}
		return result;
	}

	public StdAdjustDataModel getCurrentModel() {
		return currentModel;
	}

	/**
	 * Only replaces the model; call refresh afterwards to recompute executed flags and checks.
	 */
	public void setCurrentModel(StdAdjustDataModel currentModel) {
		this.currentModel = currentModel;
	}

}
