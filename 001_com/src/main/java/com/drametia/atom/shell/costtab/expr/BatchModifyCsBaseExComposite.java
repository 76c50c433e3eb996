/*
 * Builds a batch-edit panel for cost items. A row of four radio buttons picks one edit mode, and a
 * grid tree lists the FlatCalcCostItem models with columns read from a scheme XML, each row
 * carrying a check box. The radio listener stores the chosen mode in four boolean flags. Those
 * flags decide which columns are visible and whether the operator and base combo columns can be
 * edited. Row checks are copied into each model's selected flag, and getCheckedItems reads that
 * flag from the models list rather than from the grid.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.BatchModifyCsBaseExpEditingSupport;
import com.drametia.atom.shell.costtab.BatchModifyCsBaseExpLabelProvider;
import com.drametia.atom.shell.util.grid.dataviewer.BatchModifyCsBaseDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 *
 * BatchModifyCsBaseExComposite
 * 基数表达式设置
 *
 */
public class BatchModifyCsBaseExComposite extends HComposite {

	// ~ Instance fields ========================================================
	
	private GridTreeViewer treeViewer;
	private Grid grid;
	/**
	 * Builds the grid columns and owns the maps of column viewers and data viewers that the label
	 * and editing supports look up by field name.
	 */
	private ColumnGenerator columnGenerator;
	/**
	 * Scheme read from SCHEME_XML; its column list supplies the per-field style names applied to
	 * the label providers.
	 */
	private GridProperty gridProperty;
	// ==========================================================================
	private static String SCHEME_XML = "BatchModifyCsBaseExpGridScheme.xml";
	/**
	 * The four radio labels below must stay equal to the string literals in selectionAction's
	 * switch, because the button's text is the only thing that picks which flag it sets.
	 */
	private static String TEXT_EXP = "基数表达式设置";
	private static String TEXT_XS = "基数值系数";
	private static String TEXT_CLEAN = "清空表达式";
	private static String TEXT_HT = "引用合同基数表达式";
	/**
	 * BASE_COL and MUL_TYPE_COL are field names used as keys into the column viewer map; the
	 * operator and base label pairs that follow are the only choices their combo editors offer.
	 */
	public static String BASE_COL = "base";
	public static String BASE_EXP = "基数表达式";
	public static String BASE_HT = "合同费用";
	public static String MUL_TYPE_COL = "mulType";
	public static String MULTIPLY = "*";
	public static String DIVIDE = "/";
	/**
	 * The list given to the grid as input; getCheckedItems scans this list, not the grid items.
	 */
	private List<FlatCalcCostItem> models;
	/**
	 * bReplace starts true to match the first radio button, which is the only one created
	 * selected.
	 */
	protected boolean bReplace = true;//表达式替换选择框
	protected boolean bXs = false;//基数值系数选择框
	protected boolean bClean = false;//清空表达式选择框
	protected boolean bUseHT = false;//引用合同基数表达式选择框

	// Constructor ==============================================================
	/**
	 * @param parent
	 * @param style
	 * @param models 
	 */
	public BatchModifyCsBaseExComposite(Composite parent, int style, List<FlatCalcCostItem> models) {
		super(parent, style);
		setLayout(new FillLayout());
		Group group = new HGroup(this, SWT.NONE);
		group.setText("");
		// Order matters: createGridPart creates grid and treeViewer, which setInput and
		// setColVisible below both dereference.
		createRadioGroup(group);
		createGridPart(group);
		createButton(group);
		
		// Stored before setInput so getCheckedItems scans the same list the grid shows, and
		// setInput then checks every row.
		this.models = models;
		setInput(models);
		
		//列隐藏
		setColVisible();
	}

	/**
	 * 创建按钮组
	 */
	private void createRadioGroup(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		// Six columns for four radio buttons keeps all of them on a single row.
		GridLayout layout = new GridLayout(6, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createButton(composite, TEXT_EXP, true);
		createButton(composite, TEXT_XS, false);
		createButton(composite, TEXT_CLEAN, false);
		createButton(composite, TEXT_HT, false);
	}
	
	/**
	 * Adds an empty two-column composite under the grid; nothing is placed in it here.
	 */
	private void createButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
	}
	
	/**
	 * Returns a listener that checks or unchecks every row; the popup menu uses one of each.
	 */
	public SelectionAdapter selectAll (final boolean selected) {
		return new SelectionAdapter() {
			public void widgetSelected (SelectionEvent e) {
				doBtnSelectAllAction(selected);
			}	
		};			
	}
	
	/**
	 * Sets each grid item's check box and copies the same value into its FlatCalcCostItem's
	 * selected flag, so getCheckedItems agrees with what is shown. Items whose data is not a
	 * FlatCalcCostItem only have the check box changed.
	 */
	public void doBtnSelectAllAction(boolean selected) {
		for(GridItem item : grid.getItems()) {
			item.setChecked(selected);
			Object data = item.getData();
			if(data instanceof FlatCalcCostItem) {
				((FlatCalcCostItem) data).setSelected(selected);
			}
		}
	}
	
	/**
	 * 创建按钮并赋事件
	 */
	private void createButton(Composite composite, String text, boolean select) {
		// Radio style, so SWT keeps only one button in the shared composite selected.
		Button button = new Button(composite, SWT.RADIO);
		button.setText(text);
		if(select) {
			button.setSelection(select);
		}
		selectionAction(button);
	}
	
	private void selectionAction(Button button) {
		button.addSelectionListener(new SelectionAdapter() {
			
			// SWT sends selection events both to the radio losing selection and to the one gaining
			// it. Each event clears all four flags, then sets only the flag named by the firing
			// button's text to that button's current state. A deselection event therefore leaves
			// all four flags false until the newly selected button's event sets its own flag.
			public void widgetSelected(SelectionEvent e) {
				bReplace = false;
				bXs = false;
				bClean = false;
				bUseHT = false;
				String text = button.getText();
				switch (text) {
				case "基数表达式设置":bReplace = button.getSelection();
					break;
				case "基数值系数":bXs = button.getSelection();
					break;
				case "清空表达式":bClean = button.getSelection();
					break;
				case "引用合同基数表达式":bUseHT = button.getSelection();
					break;
				default:
					break;
				}
				// Re-applies column visibility and refreshes the viewer so the rows are redrawn
				// for the new mode.
				setColVisible();
				refresh();
			}
		});
	}
	
	/**
	 * Matches columns by header text from the scheme. The expression column shows only in replace
	 * mode, and the operator, coefficient and base columns show only in coefficient mode. In clean
	 * or contract mode all four are hidden; columns with other titles keep their visibility.
	 */
	private void setColVisible() {
		GridColumn[] columns = grid.getColumns();
		for (int i = 0; i < columns.length; i++) {
			GridColumn col = columns[i];
			String title = col.getText();
			if(StringUtil.sameStr("基数表达式", title)) {
				col.setVisible(bReplace);
			} else if(StringUtil.sameStr("运算", title) || StringUtil.sameStr("系数", title) || StringUtil.sameStr("基数", title)) {
				col.setVisible(bXs);
			}
		}
	}
	
	/**
	 * 创建格网表格
	 */
	private void createGridPart(Composite parent) {
		// 初始化表格信息
		parent.setLayout(new GridLayout(1, false));
		treeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = treeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		// Cell selection lets a single cell, rather than a whole row, be picked for editing.
		grid.setCellSelectionEnabled(true);
		GridData gd_tree = new GridData(GridData.FILL_BOTH);
		gd_tree.grabExcessHorizontalSpace = true;
		gd_tree.grabExcessVerticalSpace = true;
		grid.setLayoutData(gd_tree);

		grid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());
		grid.setFont(ThemeManager.getGridUIProvider().getGridFont());
		grid.setAutoHeight(true);

		// 设置 DataViewer
		setDataViewer();

		// 绑定双击事件
		handleTableViewerDbClickEvent();

		// 设定内容提供器
		treeViewer.setContentProvider(new CommonContentProvider());
		
		// Called last because the menu is attached to the grid created above.
		buildPopupMenu();
	}
	
	/**
	 * Forwards double clicks to doGridDoubleClickAction, which is empty here and can be
	 * overridden.
	 */
	private void handleTableViewerDbClickEvent(){
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doGridDoubleClickAction();
			}
		});
	}
	
	/**
	 * 双击事件具体方法
	 *
	 */
	protected void doGridDoubleClickAction(){
		
	}
	
	/**
	 * 设定 DataViewer
	 */
	public void setDataViewer() {
		// 注册事件支持
		GridTreeViewerCustomEventUtil.registTreeEventSupport(treeViewer);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(treeViewer);

		// 列生成器
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// The steps below must run in this order: read the scheme, build the generator, register
		// the FlatCalcCostItem data viewer, generate columns, and only then attach label and
		// editing supports to the column viewers the generator created.
		gridProperty = columnPropertyPersistent.readScheme(SCHEME_XML);
		columnGenerator = new ColumnGenerator(treeViewer, gridProperty);
		columnGenerator.registDataViewer(FlatCalcCostItem.class, new BatchModifyCsBaseDataViewer());
		columnGenerator.generateColumns();
		// 自定义 DataViewer 对应的标签式样
		customizeLabelProvider();

		// 自定义 对应的编辑器
		customizeEditingSupport();
	}

	/**
	 * 自定义 LabelProvider
	 */
	private void customizeLabelProvider() {
		// Gives each generated column viewer its own label provider keyed by field name, holding
		// the shared data viewers and this composite, and applies a style name when the scheme has
		// one for that field.
		List<ColumnProperty> columnList = gridProperty.getColumns();

		// 自定义标签提供器
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		// Nothing to customize when no columns were generated.
		if (columnViewers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, GridViewerColumn> colViewer : columnViewers.entrySet()) {
			String fieldName = colViewer.getKey();
			String defStyle = getColumnStyle(columnList, fieldName);
			BatchModifyCsBaseExpLabelProvider labelProv = new BatchModifyCsBaseExpLabelProvider(fieldName,
					columnGenerator.getDataViewers(), this);
			if (defStyle != null) {
				labelProv.setStyleName(defStyle);
			}
			colViewer.getValue().setLabelProvider(labelProv);
		}
	}
	
	/**
	 * 获取对应字段的式样
	 * 
	 * @param colList
	 * @param fieldName
	 * @return
	 */
	private String getColumnStyle(List<ColumnProperty> colList, String fieldName) {
		// Returns the style of the first scheme column with the same field name, or null when the
		// list is null or empty or nothing matches; fieldName must be non-null because equals is
		// called on it.
		if(colList == null || colList.isEmpty()) {
			return null;
		}
		for(ColumnProperty colP : colList) {
			if(fieldName.equals(colP.getFieldName())) {
				return colP.getStyleName();
			}
		}
		return null;
	}
	
	/**
	 * 自定义EditingSupport
	 */
	@SuppressWarnings("unchecked")
	private void customizeEditingSupport() {
		// The mulType and base columns get the combo editors built below, and every other scheme
		// column gets the shared editing support. Each scheme column is expected to have a
		// generated viewer, since the lookup result is used directly.
		List<ColumnProperty> colList = columnGenerator.getColumnPropertyList();
		for(ColumnProperty colP : colList) {
			String fieldName = colP.getFieldName();
			if (MUL_TYPE_COL.equals(fieldName)) {
				setMulColEditSupport();
				continue;
			} else if (BASE_COL.equals(fieldName)) {
				setBaseColEditSupport();
				continue;
			}
			BatchModifyCsBaseExpEditingSupport editingSupport = new BatchModifyCsBaseExpEditingSupport(
					treeViewer, fieldName, columnGenerator.getDataViewers(), this);
			GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get(fieldName);
			gridViewerColumn.setEditingSupport(editingSupport);
		}
	}

	private void setMulColEditSupport() {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get(MUL_TYPE_COL);
		gridViewerColumn.setEditingSupport(new DefaultEditingSupport(treeViewer, MUL_TYPE_COL,
				columnGenerator.getDataViewers()) {
			private ComboBoxCellReEditor boxCellEditorEx;

			@Override
			public CellEditor getCellEditor(Object element) {
				// A fresh two-item combo holding '*' and '/' is built each time a cost item is
				// edited; for any other element the field keeps the editor from the previous call,
				// which is null before the first one.
				if (element instanceof FlatCalcCostItem) {
					List<String> list = new ArrayList<String>();
					setComboItems(list);
					boxCellEditorEx = new ComboBoxCellEditorEx(grid,
							list.toArray(new String[2]), SWT.NONE);

					if (boxCellEditorEx == null) {
						gridTreeViewer.addNewCellEditor(boxCellEditorEx);
					}

				}
				return boxCellEditorEx;
			}

			@Override
			public Object getValue(Object element) {
				// Turns the cell's current value into a combo index, e.g. '/' gives 1. A value
				// matching no item, including a null value that becomes the text "null", gives 0.
				// It reads the items of the editor built by getCellEditor.
				String value = String.valueOf(super.getValue(element));

				for (int i = 0; i < boxCellEditorEx.getItems().length; i++) {
					if (value != null && value.equals(boxCellEditorEx.getItems()[i]))
						return i;
				}
				return 0;
			}

			@Override
			public void setValue(Object element, Object value) {
				if (element instanceof FlatCalcCostItem) {
					FlatCalcCostItem model = (FlatCalcCostItem) element;
					if (value instanceof Integer) {
						
						// Maps the chosen index back to its item. An index outside the items
						// leaves string null, so nothing is written. The choice is stored in the
						// model's tag ID, and an unchanged choice returns before the refresh.
						Integer index = (Integer) value;
						String string = null;
						if (index < boxCellEditorEx.getItems().length
								&& index > -1) {
							string = boxCellEditorEx.getItems()[index];
						}
						
						if(StringUtil.sameStr(string, model.getTagID())) {
							return;
						}
						
						if (!StringUtil.isStringEmptyOrNull(string)) {
							model.setTagID(string);
						}
					}
					gridTreeViewer.refresh();
				}
			}

			/**
			 * @Title: canEdit
			 * @Description: 只能选择
			 * @param element
			 * @return boolean 返回类型
			 */
			@Override
			public boolean canEdit(Object element) {
				// Editable only in coefficient mode, the same mode in which setColVisible shows
				// this column.
				if (!isbXs()) {
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Same combo scheme as the operator column, but its choices are the expression and
	 * contract-cost labels, and the chosen text goes into the model's remark.
	 */
	private void setBaseColEditSupport() {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get(BASE_COL);
		gridViewerColumn.setEditingSupport(new DefaultEditingSupport(treeViewer, BASE_COL,
				columnGenerator.getDataViewers()) {
			private ComboBoxCellReEditor boxCellEditorEx;

			@Override
			public CellEditor getCellEditor(Object element) {
				if (element instanceof FlatCalcCostItem) {
					List<String> list = new ArrayList<String>();
					setBaseComboItems(list);
					boxCellEditorEx = new ComboBoxCellEditorEx(grid,
							list.toArray(new String[2]), SWT.NONE);

					if (boxCellEditorEx == null) {
						gridTreeViewer.addNewCellEditor(boxCellEditorEx);
					}

				}
				return boxCellEditorEx;
			}

			@Override
			public Object getValue(Object element) {
				String value = String.valueOf(super.getValue(element));

				for (int i = 0; i < boxCellEditorEx.getItems().length; i++) {
					if (value != null && value.equals(boxCellEditorEx.getItems()[i]))
						return i;
				}
				return 0;
			}

			@Override
			public void setValue(Object element, Object value) {
				if (element instanceof FlatCalcCostItem) {
					FlatCalcCostItem model = (FlatCalcCostItem) element;
					if (value instanceof Integer) {
						
						Integer index = (Integer) value;
						String string = null;
						if (index < boxCellEditorEx.getItems().length
								&& index > -1) {
							string = boxCellEditorEx.getItems()[index];
						}
						
						// An unchanged remark returns without refreshing; an empty choice leaves
						// the remark as it is but still refreshes.
						if(StringUtil.sameStr(string, model.getRemark())) {
							return;
						}
						
						if (!StringUtil.isStringEmptyOrNull(string)) {
							model.setRemark(string);
						}
					}
					gridTreeViewer.refresh();
				}
			}

			/**
			 * @Title: canEdit
			 * @Description: 只能选择
			 * @param element
			 * @return boolean 返回类型
			 */
			@Override
			public boolean canEdit(Object element) {
				if (!isbXs()) {
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Insertion order fixes the combo indices, '*' at 0 and '/' at 1, which getValue and setValue
	 * both rely on.
	 */
	private void setComboItems(List<String> list) {
		list.add(MULTIPLY);
		list.add(DIVIDE);
	}
	
	private void setBaseComboItems(List<String> list) {
		list.add(BASE_EXP);
		list.add(BASE_HT);
	}
	
	/**
	 * 设置表格输入
	 * @param data
	 */
	public void setInput(Object data) {
		// Replaces the grid content, then checks every row and marks every cost item selected, so
		// new input starts fully checked. Exceptions are printed instead of thrown.
		grid.deselectAll();
		try {
			treeViewer.setInput(data);
			this.doBtnSelectAllAction(true);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置表格输入
	 * @param models
	 */
	public void refreshData(List<FlatCalcCostItem> models) {
		// Unlike setInput this does not check any rows, so each model keeps its own selected flag.
		this.models = models;
		grid.deselectAll();
		treeViewer.setInput(models);
	}
	
	private void refresh() {
		// Cell selection is cleared before labels are redrawn after a mode change.
		grid.deselectAll();
		treeViewer.refresh();
	}
	
	private void buildPopupMenu() {
		// The first item checks every row and the second unchecks every row, both through
		// doBtnSelectAllAction.
		Menu menu = new Menu(grid);
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.setText("全选");
		item.addSelectionListener(selectAll(true));
		
		MenuItem item1 = new MenuItem(menu, SWT.NONE);
		item1.setText("全部选");
		item1.addSelectionListener(selectAll(false));
		
		grid.setMenu(menu);
	}

	public List<FlatCalcCostItem> getCheckedItems() {
		// Returns null, not an empty list, when models is null or empty; otherwise returns the
		// models whose selected flag is set, in list order, which may be none.
		if(CollectionUtil.isEmpty(models)) return null;

		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>();
		for (FlatCalcCostItem scheme : models) {
			if(scheme.isSelected()) {
				result.add(scheme);
			}
		}
		
		return result;
	}
	
	public boolean isbReplace() {
		return bReplace;
	}

	public void setbReplace(boolean bReplace) {
		this.bReplace = bReplace;
	}

	/**
	 * Read by both combo columns' canEdit to allow editing only in coefficient mode.
	 */
	public boolean isbXs() {
		return bXs;
	}

	public void setbXs(boolean bXs) {
		this.bXs = bXs;
	}

	public boolean isbClean() {
		return bClean;
	}

	public void setbClean(boolean bClean) {
		this.bClean = bClean;
	}

	public boolean isbUseHT() {
		return bUseHT;
	}

	public void setbUseHT(boolean bUseHT) {
		this.bUseHT = bUseHT;
	}

	public List<FlatCalcCostItem> getModels() {
		return models;
	}

	public void setModels(List<FlatCalcCostItem> models) {
		this.models = models;
	}
	
}
