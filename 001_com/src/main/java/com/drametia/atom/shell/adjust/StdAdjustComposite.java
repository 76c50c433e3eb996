/*
 * Shows the list of standard adjustment formulas in a grid and reports which one the user picked.
 * The caller's list is the viewer input, each row carries a StdAdjustDataModel, and the columns
 * come from an XML scheme. The picked formula is read from the grid's row selection, not from the
 * row check boxes. selectDefaultItem selects the first row.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.util.grid.dataviewer.StdAdjustDataViewer;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HLabel;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 选择标准换算公式
 */
public class StdAdjustComposite extends Composite {
	private Grid grid;
	private List<StdAdjustDataModel> stdAdjustList;

	public StdAdjustComposite(Composite parent, List<StdAdjustDataModel> stdAdjustList) {
		super(parent, SWT.NONE);
		this.stdAdjustList = stdAdjustList;
		GridLayout gdThis = new GridLayout();
		gdThis.marginWidth = 0;
		gdThis.marginHeight = 0;
		gdThis.verticalSpacing = 3;
		this.setLayout(gdThis);
		GridData compositeData = new GridData(GridData.FILL_BOTH);
		compositeData.minimumWidth = 40;
		this.setLayoutData(compositeData);
		createTopArea(this);
		createGridTreeViewer(this);
		createLabelComposite(this);
	}

	private void createGridTreeViewer(Composite parent) {
		GridTreeViewer gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		grid = gridTreeViewer.getGrid();
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column layout comes from this scheme file; the columns must exist before genNameCol
		// looks one up by its header.
		GridProperty gridProperty = columnPersist.readScheme("batchStdAdjustGridScheme.xml");
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(StdAdjustDataModel.class, new StdAdjustDataViewer());
		columnGenerator.generateColumns();
		// Auto height lets a row grow to fit the wrapped name text set up in genNameCol.
		grid.setAutoHeight(true);
		genNameCol();
		initGrid(gridTreeViewer);
	}

	/**
	 * 设置名称列可换行
	 */
	private void genNameCol() {
		// Looked up by header text; if the scheme has no such column, nothing wraps and no error
		// occurs.
		GridColumn col = QuotaAssistantUtil.getColByName(grid.getColumns(), "名称");
		if (col != null) {
			col.setWordWrap(true);
		}
	}

	private void initGrid(GridTreeViewer gridTreeViewer) {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		gridTreeViewer.setInput(stdAdjustList);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(false);
	}

	public Grid getGrid() {
		return grid;
	}

	private void createTopArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(1, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
		labelData.verticalIndent = 10;
		labelData.verticalAlignment = SWT.CENTER;
		composite.setLayoutData(labelData);
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("可选肯定型换算：");
	}

	private void createLabelComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(1, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 5;
		composite.setLayout(glComposite);
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("点击换算按钮，对勾选的定额执行所选择的肯换！");
		// Grabs extra vertical space so the hint stays vertically centred in the bottom row.
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
	}

	public void selectDefaultItem() {
		grid.select(0);
	}

	public StdAdjustDataModel getSelectionStdAdjust() {
		// Row selection, not check state, decides the formula; with several rows selected only the
		// first is used, and null means nothing is selected.
		GridItem[] selection = grid.getSelection();
		if (selection.length == 0) {
			return null;
		}
		return (StdAdjustDataModel) selection[0].getData();
	}
}
