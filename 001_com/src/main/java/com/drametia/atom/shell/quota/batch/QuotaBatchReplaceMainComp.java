/*
 * Shows quota rows for batch replacement in a grid tree viewer, with columns split into before and
 * after groups, and lets the user pick the new quota for each row. Radio buttons change the type
 * of the viewer filter. Two push buttons, repeated in a context menu, either clear the chosen rows
 * or open a quota selection dialog for the focused row. The new quota code column edits through a
 * combo that lists candidate numbers followed by the other entry, and a quota can also arrive
 * through insertSelection. After either path sets a row, the user is asked whether to apply the
 * same quota to every other row whose old quota has the same code and quota def. The models field
 * and the viewer input are set together by the constructor and by refreshData, so the batch
 * lookups scan the rows being shown.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.quota.batch.model.QuotaBacthReplaceDataView;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceFilter;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceFilterType;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceLabelProvider;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class QuotaBatchReplaceMainComp extends HComposite implements ISelectionDialogReceiver {

	private GridTreeViewer treeViewer;
	private Grid grid;
	private ColumnGenerator columnGenerator;
	private GridProperty gridProperty;
	/**
	 * Scheme name read by ColumnPropertyPersistent in setDataViewer; the columns, field names and
	 * styles all come from it.
	 */
	private static String SCHEME_XML = "QuotaBatchReplace.xml";

	/**
	 * Header texts of the two column groups built in setColumnGroup.
	 */
	private static String OLD_QUOTA = "替换前定额"; // 替换前分组
	private static String NEW_QUOTA = "替换后定额";// 替换后分组

	/**
	 * These radio labels are also the keys of map, so a label changed here must stay equal to its
	 * key or the filter lookup gets null.
	 */
	private static String TEXT_ALL = "全部";
	private static String TEXT_DIF_NAME = "名称差异";
	private static String TEXT_DIF_UNIT = "单位差异";
	private static String TEXT_MUL_QUOTA = "多定额匹配";
	private static String TEXT_NO_QUOTA = "无定额匹配";

	/**
	 * Maps each radio label to its filter type; filled by initMap and read through the clicked
	 * button's text.
	 */
	private Map<String, QuotaBatchReplaceFilterType> map = new HashMap<String, QuotaBatchReplaceFilterType>();

	/**
	 * Always the last combo entry; setValue ignores a pick of it, so that choice leaves the row
	 * unchanged.
	 */
	public static String OTHER_SELECT = "其他...";

	/**
	 * 全部定额行
	 */
	private List<QuotaBatchReplaceModel> models;

	/**
	 * Created in setDataViewer and shared with changeType; its type decides which rows the viewer
	 * shows.
	 */
	private QuotaBatchReplaceFilter batchReplaceFilter;

	/**
	 * Order matters: createGridPart builds grid and treeViewer, which setInput uses, and it sets
	 * the group's one-column layout that the radio composite is laid out in.
	 */
	public QuotaBatchReplaceMainComp(Composite parent, int style, List<QuotaBatchReplaceModel> models) {
		super(parent, style);
		this.setLayout(new FillLayout());

		Group group = new HGroup(this, SWT.NONE);
		group.setText("转换列表（支持双击定位）");

		initMap();
		createRadioGroup(group);
		createGridPart(group);
		this.models = models;
		setInput(models);
	}

	private void initMap() {
		map.put(TEXT_ALL, QuotaBatchReplaceFilterType.ALL_FILTER);
		map.put(TEXT_DIF_NAME, QuotaBatchReplaceFilterType.DIF_NAME_FILTER);
		map.put(TEXT_DIF_UNIT, QuotaBatchReplaceFilterType.DIF_UNIT_FILTER);
		map.put(TEXT_MUL_QUOTA, QuotaBatchReplaceFilterType.MUL_QUOTA_FILTER);
		map.put(TEXT_NO_QUOTA, QuotaBatchReplaceFilterType.NO_QUOTA_FILTER);
	}

	/**
	 * Six columns: five radio buttons plus the composite holding the two push buttons. Only the
	 * first radio starts selected, matching the ALL_FILTER type the filter starts with.
	 */
	private void createRadioGroup(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		final GridLayout layout = new GridLayout(6, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createButton(composite, TEXT_ALL, true);
		createButton(composite, TEXT_DIF_NAME, false);
		createButton(composite, TEXT_DIF_UNIT, false);
		createButton(composite, TEXT_MUL_QUOTA, false);
		createButton(composite, TEXT_NO_QUOTA, false);

		createButton(composite);
	}

	/**
	 * Two-column composite aligned to the end of the row, holding the clear button and the select
	 * button.
	 */
	private void createButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));

		createFilterButton(composite);
		createSelectQuotaButton(composite);
	}

	private void createSelectQuotaButton(Composite composite) {
		Button button = WidgetFactory.createButton(composite, "选择替换定额", "", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				popSelectQuotaDialog();
			}
		});
		button.setLayoutData(GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.TOP).create());
	}

	private void createFilterButton(Composite composite) {
		WidgetFactory.createButton(composite, "不替换选中定额", "", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterModels();
			}
		});
	}

	/**
	 * A false flag leaves the selection unset, so only the all button starts checked.
	 */
	private void createButton(Composite composite, String text, boolean select) {
		final Button button = new Button(composite, SWT.RADIO);
		button.setText(text);
		if (select)
			button.setSelection(select);
		selectionAction(button);
	}

	/**
	 * The filter type is looked up at click time from the button's own text, not bound when the
	 * listener is created.
	 */
	private void selectionAction(Button button) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeType(e, map.get(button.getText()));
			}
		});
	}

	/**
	 * SWT sends a selection event to the radio being unchecked as well as to the one being
	 * checked, so this return makes sure the filter changes and refreshes once per click.
	 */
	private void changeType(SelectionEvent event, QuotaBatchReplaceFilterType filterType) {
		Button button = (Button) event.widget;
		if (!button.getSelection())
			return;
		this.batchReplaceFilter.setFilterType(filterType);
		refresh();
	}

	/**
	 * 创建TreeWithGrid控件
	 * 
	 * @param parent 父Composite
	 */
	private void createGridPart(Composite parent) {

		// Also lays out the radio composite that createRadioGroup already put in this group.
		parent.setLayout(new GridLayout(1, false));
		treeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = treeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		// 启用单元格选择
		grid.setCellSelectionEnabled(true);
		grid.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, true));
		// 设置默认行高和字体
		grid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());
		grid.setFont(ThemeManager.getGridUIProvider().getGridFont());
		grid.setAutoHeight(true);

		// Must run before setColumnGroup, because columnGenerator and its columns are created in
		// setDataViewer.
		setDataViewer();
		setColumnGroup();
		this.handleTableViewerDbClickEvent();
		// 树型结构设置
		treeViewer.setContentProvider(new CommonContentProvider());

		buildPopupMenu();

	}

	/**
	 * 设置列分组
	 */
	private void setColumnGroup() {

		// 替换前定额
		GridColumnGroup oldQuotaGroup = new GridColumnGroup(grid, SWT.NONE);
		oldQuotaGroup.setText(OLD_QUOTA);

		// 替换后定额
		GridColumnGroup newQuotaGroup = new GridColumnGroup(grid, SWT.NONE);
		newQuotaGroup.setText(NEW_QUOTA);

		// Walks the column viewers and the column properties in parallel by index i, so both lists
		// must be in the same order. Any field name starting with oldQuota goes under the before
		// header and every other column goes under the after header.
		List<GridViewerColumn> gridColumns = columnGenerator.getGridViewerColumnList();
		List<ColumnProperty> columnPropertys = columnGenerator.getColumnPropertyList();
		int i = 0;
		for (GridViewerColumn gridViewerColumn : gridColumns) {
			GridColumn column = gridViewerColumn.getColumn();
			if (columnPropertys.get(i).getFieldName().startsWith("oldQuota"))
				column.setGroup(oldQuotaGroup);
			else {
				column.setGroup(newQuotaGroup);
			}
			i++;
		}
	}

	/**
	 * 获得当前项目
	 * 
	 * @return
	 */
	private Project getProject() {
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}

	/**
	 * 对Grid控件添加双击事件
	 */
	private void handleTableViewerDbClickEvent() {
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				doGridDoubleClickAction();
			}
		});
	}

	/**
	 * 对树表控件双击事件进行子处理
	 */
	protected void doGridDoubleClickAction() {
		// Acts only when exactly one item is selected; a multiple selection or an empty one does
		// nothing.
		GridItem[] items = grid.getSelection();
		if (items.length == 1) {
			GridItem item = items[0];
			if (item.getData() instanceof QuotaBatchReplaceModel) {
				QuotaBatchReplaceModel result = (QuotaBatchReplaceModel) item.getData();
				Quota quota = result.getOldQuota();
				String quotaIdPath = quota.getIDPath();
				Project project = this.getProject();
				// When there is no project or no ID path, the existence check is skipped and
				// Locator is still called.
				if (project != null && quotaIdPath != null) {
					BaseItem toFind = (BaseItem) project.getItemByIDPath(quotaIdPath);
					if (toFind == null) {
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请刷新数据。");
						return;
					}
					// An item whose root is not a Project is taken as detached from the project,
					// so locating is refused.
					IBaseItem parent = toFind.getRoot();
					if (!(parent instanceof Project)) {
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请刷新数据。");
						return;
					}
				}
				Locator.locateItem(project, quotaIdPath);
				// Gives focus back to the grid once the item has been located elsewhere.
				grid.setFocus();
			}
		}
	}

	/**
	 * 设置数据展现区域
	 */
	public void setDataViewer() {
		// Event support is registered on the viewer before any columns exist.
		GridTreeViewerCustomEventUtil.registTreeEventSupport(treeViewer);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(treeViewer);

		// 定义持久化策略
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();

		// 读取网格属性
		gridProperty = columnPropertyPersistent.readScheme(SCHEME_XML);

		// 读取列属性自动生成设置属性
		columnGenerator = new ColumnGenerator(treeViewer, gridProperty);

		// 注册数据视图
		columnGenerator.registDataViewer(QuotaBatchReplaceModel.class, new QuotaBacthReplaceDataView());

		// The label provider and editing support steps below both look up the column viewers that
		// this generates.
		columnGenerator.generateColumns();

		// The filter starts as ALL_FILTER, in step with the radio button selected at startup.
		batchReplaceFilter = new QuotaBatchReplaceFilter(QuotaBatchReplaceFilterType.ALL_FILTER);
		treeViewer.addFilter(batchReplaceFilter);

		customizeLabelProvider();
		customizeEditingSupport();
	}

	/**
	 * 自定义设置Label 显示风格对象
	 */

	private void customizeLabelProvider() {
		// Gives each generated column a QuotaBatchReplaceLabelProvider for its field. When the
		// scheme defines a style for that field, the style is applied; otherwise the provider
		// keeps its default.
		List<ColumnProperty> columnList = gridProperty.getColumns();
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		if (columnViewers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, GridViewerColumn> entry : columnViewers.entrySet()) {

			// 遍历已有的列定义,给每列设置默认格式
			String fieldName = entry.getKey();
			// 查找列属性定义的风格
			String defStyle = getColumnStyle(columnList, fieldName);

			QuotaBatchReplaceLabelProvider labelProv = new QuotaBatchReplaceLabelProvider(fieldName,
					columnGenerator.getDataViewers());
			if (defStyle != null)
				labelProv.setStyleName(defStyle);
			GridViewerColumn column = entry.getValue();
			column.setLabelProvider(labelProv);
		}
	}

	/**
	 * Linear search returning the style of the first property whose field name equals colName, or
	 * null when the list is null or empty or nothing matches.
	 */
	private String getColumnStyle(List<ColumnProperty> colList, String colName) {
		if (colList == null || colList.isEmpty()) {
			return null;
		}
		for (ColumnProperty colP : colList) {
			// 匹配列名
			if (colName.equals(colP.getFieldName())) {
				return colP.getStyleName();
			}
		}
		return null;
	}

	/**
	 * Only the new quota code column gets an editor, a combo built per row from that row's
	 * candidate list.
	 */
	private void customizeEditingSupport() {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers()
				.get(QuotaBatchReplaceUtil.NEW_QUOTA_CODE);
		gridViewerColumn.setEditingSupport(new DefaultEditingSupport(treeViewer, QuotaBatchReplaceUtil.NEW_QUOTA_CODE,
				columnGenerator.getDataViewers()) {

			// A single editor is shared by every row. It is created on the first edit and then
			// given the current row's items and model each time.
			private QuotaReplaceComboCellEditorEx boxCellEditorEx;

			@Override
			public CellEditor getCellEditor(Object element) {
				// For an element that is not a model row, the editor is returned unchanged and may
				// still be null.
				if (element instanceof QuotaBatchReplaceModel) {
					QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) element;
					List<String> list = new ArrayList<String>();
					setComboItems(model, list);
					if (boxCellEditorEx == null) {
						boxCellEditorEx = new QuotaReplaceComboCellEditorEx(grid, list.toArray(new String[0]),
								QuotaBatchReplaceMainComp.this, model);
						gridTreeViewer.addNewCellEditor(boxCellEditorEx);
					}

					boxCellEditorEx.setItems(list.toArray(new String[0]));
					boxCellEditorEx.setModel(model);
				}
				return boxCellEditorEx;
			}

			@Override
			public Object getValue(Object element) {
				// Turns the cell text into its index in the combo items, for example items A, B,
				// other and value B give 1. A text that matches no item gives -1. String.valueOf
				// turns a null into the text null, so value is never null here.
				String value = String.valueOf(super.getValue(element));
				for (int i = 0; i < boxCellEditorEx.getItems().length; i++) {
					if (value != null && value.equals(boxCellEditorEx.getItems()[i])) {
						return i;
					}
				}
				return -1;
			}

			@Override
			public void setValue(Object element, Object value) {
				if (element instanceof QuotaBatchReplaceModel) {
					QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) element;
					if (value instanceof Integer) {
						Integer index = (Integer) value;

						String string = null;
						if (index < boxCellEditorEx.getItems().length && index > -1) {
							string = boxCellEditorEx.getItems()[index];
						}

						if (model.getNewQuota() != null) {
							String currentNo = model.getNewQuota().getNumber();
							if (StringUtil.sameStr(string, currentNo)) {
								return;
							}
						}

						// 为替换后定额赋值
						if (!StringUtil.isStringEmptyOrNull(string) && !OTHER_SELECT.equals(string)) {
							setComboSelectValue(model, index);
						}
					}
				}
			}
		});
	}

	/**
	 * Items are the candidate numbers in list order, then OTHER_SELECT. With no candidates, the
	 * combo holds only that one entry.
	 */
	private void setComboItems(QuotaBatchReplaceModel model, List<String> list) {
		List<QuotaReplaceModel> lstNewQuota = model.getLstNewQuota();
		if (!CollectionUtil.isEmpty(lstNewQuota)) {
			for (QuotaReplaceModel quotaReplaceModel : lstNewQuota) {
				list.add(quotaReplaceModel.getNqno());
			}
		}
		list.add(OTHER_SELECT);
	}

	/**
	 * 下拉框值重新赋值
	 * 
	 * @param model
	 * @param index
	 */
	private void setComboSelectValue(QuotaBatchReplaceModel model, Integer index) {
		// The index comes from the combo, so it matches the position of the candidate in this
		// list.
		QuotaReplaceModel quotaReplaceModel = model.getLstNewQuota().get(index);

		QuotaDataModel quotaDataModel = QuotaBatchReplaceUtil.getQuotaDataModel(quotaReplaceModel);
		Quota oldQuota = model.getOldQuota();

		// 设置新定额
		model.setNewQuota(quotaDataModel);

		// 根据代码规则设置工程量
		QuotaBatchReplaceUtil.setNewQty(oldQuota, model, quotaReplaceModel, quotaDataModel.getUnit());

		// 设置备注
		model.setRemark(quotaReplaceModel.getRemark());

		// Runs after this row is set, so the dialog only concerns the other rows with the same old
		// quota.
		setBatchReplaceQuota(model, quotaReplaceModel, quotaDataModel, oldQuota);

		// Clears the selection and redraws so the new values of this row, and of any batch-updated
		// rows, show up.
		grid.deselectAll();
		treeViewer.refresh();
	}

	/**
	 * 批量替换相同的定额
	 * 
	 * @param model
	 * @param quotaReplaceModel
	 * @param quotaDataModel
	 * @param oldQuota
	 */
	private void setBatchReplaceQuota(QuotaBatchReplaceModel model, QuotaReplaceModel quotaReplaceModel,
			QuotaDataModel quotaDataModel, Quota oldQuota) {

		// Returns early when the candidate could not be converted or when the old quota has no
		// code to match on.
		if (quotaDataModel == null) {
			return;
		}
		if (oldQuota.getCode() == null) {
			return;
		}

		// 找出相同的定额
		List<QuotaBatchReplaceModel> newModels = getSameQuotaModels(model, oldQuota);

		// 没有相同的定额，不需要弹出对话框
		if (newModels.size() > 0) {
			// 弹出对话框
			int result = messageDialog(quotaDataModel.getNumber(), oldQuota.getCode());
			// A result of 0 applies the change. Each matching row then gets the new quota, a
			// quantity worked out from its own old quota and the candidate's unit, and the
			// candidate's remark.
			if (result == 0) {
				// 设置相同定额的替换定额属性
				for (QuotaBatchReplaceModel element : newModels) {
					element.setNewQuota(quotaDataModel);
					QuotaBatchReplaceUtil.setNewQty(element.getOldQuota(), element, quotaReplaceModel,
							quotaDataModel.getUnit());
					element.setRemark(quotaReplaceModel.getRemark());
				}
			}
		}
	}

	/**
	 * Builds a question naming the old quota code and the new quota number and returns the button
	 * index from DialogAssistant.openQuestion.
	 */
	private int messageDialog(String newQuotaNo, String oldQuotaNo) {

		StringBuilder builder = new StringBuilder();

		builder.append("是否将当前列表中所有【").append(oldQuotaNo);
		builder.append("】定额替换为【").append(newQuotaNo);
		builder.append("】定额?");
		String dialogMessage = builder.toString();

		return DialogAssistant.openQuestion(dialogMessage);
	}

	/**
	 * 设置单据数据
	 * 
	 * @param data Object 单据数据
	 */
	public void setInput(Object data) {
		// Clears the selection before changing the input; an exception from setInput is printed
		// and not rethrown.
		grid.deselectAll();
		try {
			treeViewer.setInput(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public Composite getCurrentComposite() {
		return grid;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// Handles only a QuotaDataModel. The target is the row of the focused cell, not the
		// selected items, and with no focused cell nothing changes. Returns 0 on every path.
		if (element instanceof QuotaDataModel) {
			ViewerCell selectCell = treeViewer.getColumnViewerEditor().getFocusCell();
			if (selectCell == null) {
				return 0;
			}

			QuotaDataModel newQuota = (QuotaDataModel) element;
			Object selData = selectCell.getElement();

			// 设置当前选中的项目的新定额
			if (selData instanceof QuotaBatchReplaceModel) {

				QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) selData;

				// 设置定额信息
				setCustomNewQuota(newQuota, model);

				// 设置批量弹出
				setBatchReplaceQuota(model, newQuota, model.getOldQuota());

				refresh();
			}

		}

		return 0;
	}

	/**
	 * Marks the row with a fixed user-defined remark and uses the setNewQty overload that takes
	 * the data model directly.
	 */
	private void setCustomNewQuota(QuotaDataModel newQuota, QuotaBatchReplaceModel model) {
		model.setNewQuota(newQuota);

		model.setRemark("用户自定义");

		// 根据代码规则设置工程量
		QuotaBatchReplaceUtil.setNewQty(model.getOldQuota(), model, newQuota);
	}

	/**
	 * 批量替换[选择替换定额]页签相同定额信息
	 * 
	 * @param model
	 * @param quotaDataModel
	 * @param oldQuota
	 */
	private void setBatchReplaceQuota(QuotaBatchReplaceModel model, QuotaDataModel quotaDataModel, Quota oldQuota) {
		// Overload for a quota chosen in the dialog. getSameQuotaModels only decides whether to
		// ask; the loop then runs over all models, including the current row, which gets the same
		// values set again.
		if (oldQuota.getCode() == null) {
			return;
		}

		// 先看有多少条相同的定额
		List<QuotaBatchReplaceModel> newModels = getSameQuotaModels(model, oldQuota);

		// 没有相同的定额，不需要弹出对话框
		if (newModels.size() > 0) {
			int result = messageDialog(quotaDataModel.getNumber(), oldQuota.getCode());
			if (result == 0) {
				// 替换相同的定额
				for (QuotaBatchReplaceModel element : models) {
					Quota quota = element.getOldQuota();
					if (StringUtil.sameStr(quota.getCode(), oldQuota.getCode())
							&& StringUtil.sameStr(quota.getQuotaDef(), oldQuota.getQuotaDef())) {
						setCustomNewQuota(quotaDataModel, element);
					}
				}
			}
		}
	}

	/**
	 * 找出相同的定额
	 * 
	 * @param model
	 * @param oldQuota
	 * @return
	 */
	private List<QuotaBatchReplaceModel> getSameQuotaModels(QuotaBatchReplaceModel model, Quota oldQuota) {
		// Two rows match when StringUtil.sameStr holds for both the old code and the quota def.
		// The given row is skipped by identity, so an empty result means no other row shares its
		// old quota.
		List<QuotaBatchReplaceModel> newModels = new ArrayList<QuotaBatchReplaceModel>();
		for (QuotaBatchReplaceModel element : models) {
			// 判断oldQuota是否相同，排除自己
			if (element == model) {
				continue;
			}
			Quota quota = element.getOldQuota();
			if (StringUtil.sameStr(quota.getCode(), oldQuota.getCode())
					&& StringUtil.sameStr(quota.getQuotaDef(), oldQuota.getQuotaDef())) {
				newModels.add(element);
			}
		}
		return newModels;
	}

	/**
	 * Replaces models and the viewer input together so later batch lookups scan the rows shown.
	 */
	public void refreshData(List<QuotaBatchReplaceModel> models) {
		this.models = models;
		grid.deselectAll();
		treeViewer.setInput(models);
	}

	/**
	 * Keeps the current input; only clears the selection and reapplies the filter and labels.
	 */
	private void refresh() {
		grid.deselectAll();
		treeViewer.refresh();
	}

	/**
	 * 不替换选中定额
	 */
	public void filterModels() {
		// Rows are taken in on-screen order. Each model row is unchecked, its new quota is cleared
		// and its remark is emptied, so getReplaceModels then leaves it out.
		List<GridItem> selectedItems = GridUtil.getSelectedItemsByUIOrder(treeViewer);
		if (CollectionUtil.isEmpty(selectedItems)) {
			DialogAssistant.openInfomation("请选择不进行替换的定额!");
			return;
		}
		for (GridItem item : selectedItems) {
			Object data = item.getData();
			if (data instanceof QuotaBatchReplaceModel) {
				QuotaBatchReplaceModel replaceData = (QuotaBatchReplaceModel) data;
				replaceData.setChecked(false);
				replaceData.setNewQuota(null);
				replaceData.setRemark("");
			}
		}
		refresh();
	}

	@Override
	public List<QuotaBatchReplaceModel> getData() {
		// Returns the input list only when it is non-empty and its first element is a model row;
		// otherwise it returns null.
		Object object = treeViewer.getInput();
		if (object instanceof List && !((List) object).isEmpty()) {
			if (((List) object).get(0) instanceof QuotaBatchReplaceModel) {
				return (List) object;
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no data; otherwise it returns the rows that have a new quota,
	 * which may be an empty list.
	 */
	public List<QuotaBatchReplaceModel> getReplaceModels() {
		List<QuotaBatchReplaceModel> datas = getData();
		if (CollectionUtil.isEmpty(datas)) {
			return null;
		}

		List<QuotaBatchReplaceModel> models = new ArrayList<QuotaBatchReplaceModel>();
		for (QuotaBatchReplaceModel data : datas) {
			QuotaDataModel newQuota = data.getNewQuota();
			if (newQuota != null) {
				models.add(data);
			}
		}
		return models;
	}

	/**
	 * 建立右键菜单
	 */
	private void buildPopupMenu() {
		// Context menu offering the same two actions as the push buttons.
		Menu menu = new Menu(grid);
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("不替换选中定额");
		menuItem.addSelectionListener(buildFilterModelsListener());
		MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
		menuItem1.setText("选择替换定额");
		menuItem1.addSelectionListener(buildSelectQuotaListener());
		grid.setMenu(menu);
	}

	/**
	 * 构建选择替换定额、右键监听事件
	 * 
	 * @return
	 */
	private SelectionListener buildSelectQuotaListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				popSelectQuotaDialog();
			}
		};
	}

	/**
	 * 构建不替换定额、右键监听事件
	 * 
	 * @return
	 */
	private SelectionListener buildFilterModelsListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterModels();
			}
		};
	}

	/**
	 * 弹出选择替换定额窗口
	 */
	private void popSelectQuotaDialog() {
		// Uses the grid's focus item rather than the selection; with no focus item, or focus on a
		// row that is not a model, no dialog opens.
		GridItem focusItem = grid.getFocusItem();
		if (focusItem != null) {
			Object data = focusItem.getData();
			if (data instanceof QuotaBatchReplaceModel) {
				QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) data;
				// Passes this component, which implements insertSelection, along with the focused
				// row.
				QuotaBatchReplaceUtil.setQuotaSelectDialog(this, model);
			}
		}
	}
}
