/*
 * Builds a filter bar for a material grid, with a column combo, a condition text box and a
 * whole-word check box. These drive a MaterialSearchFilter and a MaterialTypeFilter that are
 * attached to a GridTreeViewer. Typing, pressing Enter or toggling the check box calls search.
 * search maps the chosen column titles to field names through fieldsMap, passes them and the
 * trimmed condition to the filter, and refreshes the viewer. The grid comes from setGrid, the
 * title-to-field pairs from setColumnProperties and the viewer from setGridTreeViewer; until the
 * filter and viewer exist, search does nothing.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public  class MaterialSearchComposite extends HComposite {
	private Grid grid;
	private Combo cboSearchColumn;
	private Text txtCondition;
	private Button btnWholeWordMatch;
	private GridTreeViewer gridTreeViewer;
	private MaterialSearchFilter filter;
	private MaterialTypeFilter typeFilter;
	private Link mateTypeLink;
	private Composite mateTypeArea;
	/**
	 * Combo index of the last accepted column; the combo listener puts the combo back on it when
	 * the user picks a column that is hidden in the grid.
	 */
	private int lastIndex;
	/**
	 * Maps a column title shown in the combo to the field name the search filter reads; titles
	 * with no entry are skipped by fillFields.
	 */
	private Map<String, String> fieldsMap = new HashMap<String, String>();

	public MaterialSearchComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout glThis = new GridLayout(4, false);
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		this.setLayout(glThis);
		createControls(this);
	}

	/**
	 * The widgets must exist before initComboItems and the listeners use them, so the two create
	 * calls run first.
	 */
	private void createControls(Composite parent) {
		createConditionComposite(parent);
		createCheckButtons(parent);
		initComboItems();
		addListener2SearchText();
		addListener2CheckButtons();
	}

	private void createConditionComposite(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(3, false);
		glComposite.marginHeight = 0;
		glComposite.marginRight = 0;
		composite.setLayout(glComposite);

		Label lblSearch = new HLabel(composite, SWT.NONE);
		lblSearch.setText("过滤");
		lblSearch.setForeground(ColorUtils.COLOR_BLUE);
		cboSearchColumn = new Combo(composite, SWT.READ_ONLY);
		cboSearchColumn.setLayoutData(new GridData(70, SWT.DEFAULT));
		txtCondition = new Text(composite, SWT.BORDER);
		txtCondition.setLayoutData(new GridData(100, SWT.DEFAULT));
	}

	private void createCheckButtons(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);

		btnWholeWordMatch = new HButton(composite, SWT.CHECK);
		btnWholeWordMatch.setText("全字匹配");
	}

	private void createMateTypeArea(Composite parent) {
		mateTypeArea = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		mateTypeArea.setLayout(glComposite);
		mateTypeArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblMateType = new HLabel(mateTypeArea, SWT.CENTER);
		lblMateType.setText("材料类别");
		lblMateType.setForeground(ColorUtils.COLOR_BLUE);
		mateTypeLink = new HLink(mateTypeArea, SWT.CENTER);
		mateTypeLink.setText("<a>全部</a>");
	}

	private void addListener2SearchText() {
		cboSearchColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A hidden or unknown column is rejected and the combo returns to lastIndex, so
				// searching stays on the previous column.
				if (!checkColVisable()) {
					cboSearchColumn.select(lastIndex);
					return;
				}
				// Clearing the condition fires the modify listener when the box held text, so the
				// grid is refiltered with no condition instead of applying the old text to the new
				// column.
				txtCondition.setText("");
				lastIndex = cboSearchColumn.getSelectionIndex();
			}
		});
		txtCondition.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				search();
			}
		});
		txtCondition.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter reruns the search even when the text is unchanged and no modify event
				// fires.
				if (e.character == SWT.CR) {
					search();
				}
			}
		});
	}

	private void addListener2CheckButtons() {
		btnWholeWordMatch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With an empty condition every material passes the search filter in either match
				// mode, so toggling needs no refresh.
				if (StringUtil.isStringEmptyOrNull(txtCondition.getText())) {
					return;
				}
				search();
			}
		});
	}

	private void addListener2Link() {
		mateTypeLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MateTypeSelectDialog dialog = new MateTypeSelectDialog(getShell());
				if (dialog.open() != IDialogConstants.OK_ID) {
					return;
				}
				String type = dialog.getType();
				String chapterCode = dialog.getChapterCode();

				// Picking the category already in effect leaves the grid and its selection
				// untouched.
				if (StringUtil.sameStr(chapterCode, typeFilter.getChapterCode())) {
					return;
				}
				mateTypeLink.setText("<a>" + type + "</a>");
				mateTypeArea.pack();
				typeFilter.setType(chapterCode);
				grid.deselectAll();
				gridTreeViewer.refresh();
				// -1 makes initGridSelection focus the first visible cell, since the selection was
				// cleared and the shown rows changed.
				initGridSelection(-1);
			}
		});
	}

	protected boolean checkColVisable() {
		// Index 0 always passes without a column lookup; any other entry must equal a grid column
		// header and that column must be visible.
		if (cboSearchColumn.getSelectionIndex() == 0) {
			return true;
		}
		GridColumn gridColumn = getGridColumn(cboSearchColumn.getText());
		if (gridColumn == null || !gridColumn.isVisible()) {
			DialogAssistant.openInfomation("查询列不可见，请重新选择查询列。");
			return false;
		}
		return true;
	}

	private void initComboItems() {
		// The current text is kept so that rebuilding the items, as setGrid does, keeps the user's
		// column when it is still offered; otherwise the first entry is selected.
		String colText = cboSearchColumn.getText();
		cboSearchColumn.setItems(getFilterColumnNames());
		int index = colText == null ? -1 : cboSearchColumn.indexOf(colText);
		if (index >= 0) {
			cboSearchColumn.select(index);
		} else {
			cboSearchColumn.select(0);
		}
		this.lastIndex = cboSearchColumn.getSelectionIndex();
	}

	/**
	 * Returns no titles here, so the combo stays empty unless a subclass supplies titles; search
	 * also uses this list for the all-columns entry.
	 */
	public String[] getFilterColumnNames() {
		return new String[] {};
	}

	protected void search() {
		if (!checkColVisable()) {
			return;
		}
		// The filter and viewer exist only after setGridTreeViewer, so a search before that call
		// is a no-op.
		if (filter == null || gridTreeViewer == null) {
			return;
		}
		String text = cboSearchColumn.getText();
		List<String> fields = new ArrayList<String>();
		// The all-columns entry searches every offered title, any other entry only itself. Titles
		// missing from fieldsMap are dropped, so an unmapped column gives an empty field list, and
		// with a non-empty condition every row is hidden.
		if (StringUtil.sameStr("全部列", text)) {
			fillFields(fields, getFilterColumnNames());
		} else {
			fillFields(fields, text);
		}
		filter.addSearchInfo(fields, txtCondition.getText().trim());
		filter.setWholeWordMatch(btnWholeWordMatch.getSelection());
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

	private void fillFields(List<String> fields, String... items) {
		for (String item : items) {
			String field = fieldsMap.get(item);
			if (field != null) {
				fields.add(field);
			}
		}
	}

	/**
	 * An empty grid is left alone. -1 focuses the first visible cell found by GridUtil, 0 or more
	 * focuses that column in the first row, and other values do nothing. The Point holds the
	 * column in x and the row in y, e.g. 2 gives column 2 of row 0.
	 */
	private void initGridSelection(int searchColumnNo) {
		if (grid.getItemCount() <= 0) {
			return;
		}
		Point focusCell = null;
		if (searchColumnNo == -1) {
			focusCell = GridUtil.getFirstVisbleCell(grid);
		}
		if (searchColumnNo >= 0) {
			focusCell = new Point(searchColumnNo, 0);
		}
		if (focusCell != null) {
			grid.selectCell(focusCell);
			grid.showSelection();
			grid.setFocusColumn(grid.getColumn(focusCell.x));
			grid.setFocusItem(grid.getItem(focusCell.y));
		}
	}

	/**
	 * The filters are created once and reused on later calls. The data viewer lets the search
	 * filter read field values by name. Both filters go on the viewer, so a row shows only when it
	 * passes the search and the category filter.
	 */
	public void setGridTreeViewer(GridTreeViewer gridTreeViewer, AbstractDataViewer dataViewer) {
		this.gridTreeViewer = gridTreeViewer;
		if (filter == null) {
			filter = new MaterialSearchFilter();
		}
		if (typeFilter == null) {
			typeFilter = new MaterialTypeFilter();
		}
		filter.setDataViewer(dataViewer);
		gridTreeViewer.addFilter(filter);
		gridTreeViewer.addFilter(typeFilter);
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
		initComboItems();
	}

	/**
	 * Compares titleName with each header text exactly and returns the first match, or null when
	 * the grid has no columns or none matches.
	 */
	protected GridColumn getGridColumn(String titleName) {
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns)) {
			return null;
		}
		for (GridColumn gridColumn : columns) {
			if (titleName.equals(gridColumn.getText())) {
				return gridColumn;
			}
		}
		return null;
	}

	/**
	 * A later entry with the same title overwrites an earlier one and entries are never removed,
	 * so repeated calls add to the map; a null or empty list changes nothing.
	 */
	public void setColumnProperties(List<ColumnProperty> columnList) {
		if (CollectionUtil.isEmpty(columnList)) {
			return;
		}
		for (ColumnProperty cp : columnList) {
			fieldsMap.put(cp.getTitle(), cp.getFieldName());
		}
	}

	public MaterialTypeFilter getTypeFilter() {
		return typeFilter;
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public MaterialSearchFilter getFilter() {
		return filter;
	}

	public Combo getCboSearchColumn() {
		return cboSearchColumn;
	}

	public void setCboSearchColumn(Combo cboSearchColumn) {
		this.cboSearchColumn = cboSearchColumn;
	}

	public Grid getGrid() {
		return grid;
	}

	public Text getTxtCondition() {
		return txtCondition;
	}

	public void setTxtCondition(Text txtCondition) {
		this.txtCondition = txtCondition;
	}

}
