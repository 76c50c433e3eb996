/*
 * Builds a report-period picker with a search bar on top (year, month or quarter, text, buttons)
 * and a checkable grid tree below, plus a region tree on the left in month-file mode. Widgets
 * write their criteria into the search fields and area. doingFilter then asks
 * MonFileSelectCompositeCtrl to assemble the filter object, hands that object to the MonFileFilter
 * and refreshes the grid. The constructor's order matters: the filter object must exist before the
 * grid builds its filter, and the controller, grid and listeners must exist before the default
 * tree selection fires a filter. Multi-check mode adds select links, while single mode confirms
 * the owning dialog on double-click.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.FormatDateDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DateUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 报告期下拉选择界面
 */
public class MonFileSelectComposite extends Composite {

	private boolean isMonFile;
	 /**
	  * Column scheme file for the grid. Multi-check mode keeps this one, and the constructor swaps
	  * in another file for single selection.
	  */
	 private String TABLE_COLUMN_LAYOUT_FILE = "reportPeriodGridScheme3.xml";
	/**
	 * Replaced by the caller's list in the constructor and exposed through getLstAddedMonFiles.
	 */
	private List<String> lstAddedMonFiles = new ArrayList<String>();
	private List<String> lstFileNames = new ArrayList<String>();
	/**
	 * City options from system settings. In month-file mode an all-areas Option is inserted at
	 * index 0 and the list becomes the tree input.
	 */
	public List<Option> areas;
	
	public Group grpCity;
	public Group grpCountry;
	
	private Combo comboYear;
	private Combo cboMonthOrQuarter;
	private Text textNameContent;

	private List<String> selectedPriceFileNames;
	private Button buttonQuery;
	private Button buttonReset;
	private Button buttonReload;
	private Button buttonCheck;
	
	private GridTreeViewer reportPeriodGridTreeViewer;
	private Grid reportPeriodGrid;
	private MonFileSelectCompositeCtrl compositeCtrl;

	private Composite comTable;
	
	// 选择地区树
	private TreeViewer treeViewer;
	
	// 全选，全不选，反选
	private Link selectAll;
	private Link unSelectAll;
	private Link deSelect;

	/**
	 * An empty string means no year restriction. The year combo sets it when any entry other than
	 * index 0 is picked.
	 */
	private String searchYear = "";
	/**
	 * Empty for the all-areas root and the other special root; otherwise the chosen city name, set
	 * by the tree listener.
	 */
	private String searchCity = "";
	private String searchCountry = "";
	private String searchKey;
	/**
	 * Label of the chosen region: a city name, or a city name followed directly by a county name.
	 * Reset clears it to null.
	 */
	private String area;
	
	private MonFileFilter monFileFilter;
	// 过滤新对象
	private MonFileFilterObject filterObject;
	
	/**
	 * When true, check links are shown and every filter clears the checks. When false, the
	 * single-selection column scheme is used and a double-click confirms the dialog.
	 */
	private boolean isMultiCheck;
	/**
	 * Owning dialog, set after construction. Double-click acts only once it is set, and it must be
	 * a MonFileSelectionDialog.
	 */
	private CommonDialog motherDialog;
	
	/**
	 * 省市的标识
	 */
	private String diqu;
	/**
	 * 市县的标识
	 */
	private String shixian;
	
	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 * @param isMonFile
	 * @param lstAddedMonFiles
	 * @param isMultiCheck
	 */
	public MonFileSelectComposite(Composite parent, int style, String diqu, String shixian, boolean isMonFile, List<String> lstAddedMonFiles, boolean isMultiCheck) {
		super(parent, style);
		this.isMonFile = isMonFile;
		this.lstAddedMonFiles = lstAddedMonFiles;
		this.isMultiCheck = isMultiCheck;
		this.diqu = diqu;
		this.shixian = shixian;
		// Single-selection mode uses its own column layout. This must run before createBottomArea
		// reads the field.
		if(!isMultiCheck){
			this.TABLE_COLUMN_LAYOUT_FILE = "reportPeriodGridScheme.xml";
		}
		// Created before the grid is built, because createTableAndPageBar passes this instance
		// into the MonFileFilter.
		this.filterObject = new MonFileFilterObject(isMonFile);
		
		areas = SystemOption.getOptionList("工程信息").getOptionListByType("city");
		
		GridLayout glThis = new GridLayout();
		glThis.marginHeight = 0;
		setLayout(glThis);

		createTopArea(this);
		createBottomArea(this);
		
		// Only month-file mode has a region tree, so only then does the tree get input.
		if (isMonFile) {
			setDataToControl();
		}
		
		// Created after the widgets because it takes this composite, and queryReportPeriod below
		// goes through it.
		compositeCtrl = new MonFileSelectCompositeCtrl(this);
		
		// 获取报告期文件夹整理的数据
		this.queryReportPeriod();
		
		// 添加监听器
		this.addListener();
		textNameContent.setFocus();
		
		// Runs last because the selection it fires calls doingFilter, which needs the controller,
		// the grid filter and the listeners in place.
		setAreaTreeSelect();
	}

	/**
	 * Delegates loading of the report-period data to the controller. The reload button also calls
	 * this.
	 */
	public void queryReportPeriod() {
		this.compositeCtrl.queryReportPeriod();
	}
	
	/**
	 * create top area
	 * 
	 * @param parent
	 */
	private void createTopArea(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		// Ten columns hold the ten controls that createSearchArea adds (three label/input pairs,
		// three buttons and a checkbox), so they sit in one row.
		GridLayout glGroup = new GridLayout(10, false);
		glGroup.marginHeight = 0;
		glGroup.marginBottom = 4;
		group.setLayout(glGroup);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gridData);

		// 创建查询区
		createSearchArea(group);
	}

	/**
	 * create bottom area
	 * 
	 * @param parent
	 */
	private void createBottomArea(Composite parent) {
		
		// Month-file mode splits this area into region tree and grid. Other modes show the grid
		// alone, so treeViewer stays null.
		if (isMonFile) {
			HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL | SWT.LEFT);
			sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

			// 创建左边树
			createRadioComposite(sashForm);

			// 创建报告期正文table
			createTableAndPageBar(sashForm);

			// Weights 2 and 7 give the tree 2/9 of the width, about 22 percent, and the grid the
			// rest.
			sashForm.setWeights(new int[] { 2, 7 });

		} else {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout glComposite = new GridLayout();
			glComposite.marginWidth = 0;
			glComposite.marginHeight = 0;
			composite.setLayout(glComposite);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			// 创建报告期正文table
			createTableAndPageBar(composite);
		}
		
	}

	/**
	 * create radio composite
	 * 
	 * @param parent
	 */
	private void createRadioComposite(Composite parent) {

		// There is no SWT.MULTI style, so one item is selected at a time, which matches the
		// single-item check in the tree listener.
		treeViewer = new TreeViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		treeViewer.setLabelProvider(new AreaLabelProvider());
		// 基于树状结构的地区
		treeViewer.setContentProvider(new AreaContentProvider());
		treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Selects the first area, which is the all-areas root inserted by setDataToControl, then fires
	 * the tree's listeners by hand.
	 */
	private void setAreaTreeSelect() {
		// 如果tree没生成则直接return,下面的激活tree事件出错无法继续
		if(treeViewer == null){
			return;
		}
		List<Object> selectObj = new ArrayList<Object>();
		selectObj.add(areas.get(0));
		TreeSelection treeSelection = new TreeSelection(new TreePath(selectObj.toArray()));
		treeViewer.setSelection(treeSelection);
		// Setting a selection in code sends no SWT Selection event, so the listeners are notified
		// explicitly. The empty Event carries no item, which works because the listener reads the
		// tree's own selection.
		treeViewer.getTree().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Hides or shows a control and sets exclude so that GridLayout gives it no space. The control
	 * needs GridData layout data, and the parent reflows only on its next layout pass.
	 */
	private void enVisibleChildrenControl(Control control, boolean unVisible) {
		// 隐藏时同时排除出布局
		((GridData) control.getLayoutData()).exclude = unVisible;
		control.setVisible(!unVisible);
	}

	/**
	 * getAreaOptionByName
	 * 
	 * @param name
	 * @return
	 */
	private Option getAreaOptionByName(String name) {
		if (StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		for (Option op : areas) {
			if (name.equals(op.getName())) {
				return op;
			}
		}
		return null;
	}

	/**
	 * getAreaOptionByName
	 * 
	 * @param op
	 * @param name
	 * @return
	 */
	private OptionItem getAreaOptionByName(Option op, String name) {
		if (op == null || StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		for (OptionItem opi : op.getOptionItemList()) {
			if (name.equals(opi.getName())) {
				return opi;
			}
		}
		return null;
	}

	/**
	 * Inserts an all-areas root at index 0 of areas before using the list as tree input. Expanding
	 * to level 2 makes the children of each root visible.
	 */
	private void setDataToControl() {
		Option option = new Option("全部");
		areas.add(0, option);

		if (areas != null && !areas.isEmpty()) {
			treeViewer.setInput(areas);
			treeViewer.expandToLevel(2);
		}
	}

	/**
	 * create search area
	 * 
	 * @param parentComposite
	 */
	private void createSearchArea(Composite parentComposite) {
		Label lblYear = new Label(parentComposite, SWT.NONE);
		lblYear.setText("年 份");

		comboYear = new Combo(parentComposite, SWT.READ_ONLY);
		comboYear.setVisibleItemCount(10);
		comboYear.setLayoutData(new GridData(40, SWT.DEFAULT));
		comboYear.setItems(DateUtils.getComboYears());// add combo items
		comboYear.select(0);
		comboYear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 means no year filter; any other index takes the combo text as the year.
				// This listener is added before the one in addListener, so searchYear is updated
				// before the filter runs.
				if (comboYear.getSelectionIndex() == 0) {
					searchYear = "";
				} else {
					searchYear = comboYear.getText();
				}
			}
		});

		Label lblMonthOrQuarter = new Label(parentComposite, SWT.NONE);
		lblMonthOrQuarter.setText(isMonFile ? "月 份" : "季 度");

		cboMonthOrQuarter = new Combo(parentComposite, SWT.READ_ONLY);
		cboMonthOrQuarter.setVisibleItemCount(10);
		cboMonthOrQuarter.setLayoutData(new GridData(40, SWT.DEFAULT));
		// The same combo lists months in month-file mode and quarters otherwise.
		cboMonthOrQuarter.setItems(isMonFile ? DateUtils.MONTH_12_STRING_QI_YUE : DateUtils.QUARTER_STRING);
		cboMonthOrQuarter.select(0);

		Label label = new Label(parentComposite, SWT.NONE);
		label.setText("包含文字");

		textNameContent = new Text(parentComposite, SWT.BORDER);
		textNameContent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		buttonQuery = new Button(parentComposite, SWT.NONE);
		buttonQuery.setText("查 询");
		buttonReset = new Button(parentComposite, SWT.NONE);
		buttonReset.setText("重 置");
		buttonReload = new Button(parentComposite, SWT.NONE);
		buttonReload.setText("刷 新");
		
		// isDisplayPigonhole reads its state at call time, and toggling it refilters.
		buttonCheck = new Button(parentComposite, SWT.CHECK);
		buttonCheck.setText("显示归档信息价");
	}

	/**
	 * doingFilter
	 * 
	 */
	private void doingFilter() {
		// Drops any row selection left over from the previous filter.
		reportPeriodGridTreeViewer.getGrid().deselectAll();
		
		// When the year is set to all, the month or quarter combo is forced back to its first
		// entry.
		if (comboYear.getText().equals("全部")) {
			cboMonthOrQuarter.select(0);
		}
		
		// 装配对象
		compositeCtrl.assemblyFilterObj();
		
		// Passed again on every filter because the reset button replaces filterObject with a new
		// instance.
		monFileFilter.setFilterObject(filterObject);
		
		// In multi-check mode, checks made under the previous filter are cleared before the
		// refresh.
		if(isMultiCheck){
			// 全局清空被选中的项目
			compositeCtrl.unSelectAll();
		}
		// Scrolls to the top; refresh then reapplies the filter to the grid.
		reportPeriodGrid.setTopIndex(0);
		reportPeriodGridTreeViewer.refresh();

	}

	/**
	 * doing Reset
	 */
	private void doingReset() {
		// 比较麻烦，需要重置地区
		comboYear.select(0);
		cboMonthOrQuarter.select(0);
		textNameContent.setText("");

		// Only month-file mode has a tree. Collapsing and then expanding to level 2 restores its
		// starting shape, and multi-check mode also clears the tree selection.
		if (isMonFile) {
			treeViewer.collapseAll();
			treeViewer.expandToLevel(2);
			if(isMultiCheck){
				treeViewer.getTree().deselectAll();
			}
		}

		area = null;
	}

	/**
	 * create table & pagebar
	 * 
	 * @param parent
	 */
	private void createTableAndPageBar(Composite parent) {
		// grid table
		comTable = new Composite(parent, SWT.NONE);
		GridLayout glCmpreportPeriodTable = new GridLayout();
		glCmpreportPeriodTable.marginWidth = 0;
		glCmpreportPeriodTable.marginHeight = 0;
		comTable.setLayout(glCmpreportPeriodTable);
		comTable.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 创建表格查看器
		reportPeriodGridTreeViewer = new GridTreeViewer(comTable, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.CHECK);
		reportPeriodGrid = reportPeriodGridTreeViewer.getGrid();

		// 读取配置文件
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// The column layout comes from the scheme file chosen in the constructor.
		GridProperty gridProperty = columnPropertyPersistent.readScheme(TABLE_COLUMN_LAYOUT_FILE);
		// 获取基本数据模型 并注册
		ColumnGenerator columnGenerator = new ColumnGenerator(reportPeriodGridTreeViewer, gridProperty);
		// Cells of ReportPeriodDataModel are displayed through FormatDateDataViewer, which is
		// registered before the columns are generated.
		columnGenerator.registDataViewer(ReportPeriodDataModel.class, new FormatDateDataViewer());
		columnGenerator.generateColumns();
		
		//设置筛选对象
		monFileFilter = new MonFileFilter(this.filterObject);
		// The filter holds the constructor's filterObject until doingFilter passes in the current
		// one.
		reportPeriodGridTreeViewer.addFilter(monFileFilter);
		
		reportPeriodGridTreeViewer.setContentProvider(new CommonContentProvider());
		reportPeriodGrid.setLayoutData(new GridData(GridData.FILL_BOTH));

		reportPeriodGrid.setHeaderVisible(true);
		reportPeriodGrid.setLinesVisible(true);
		reportPeriodGrid.setRowHeaderVisible(true);
		reportPeriodGrid.setCellSelectionEnabled(false);
		
		// The links exist only in multi-check mode. addListener checks the same flag before wiring
		// them, because they stay null otherwise.
		if(isMultiCheck){
			createLinkArea();
		}
	}

	/**
	 * createLinkArea
	 */
	private void createLinkArea() {
		Composite composite = new Composite(comTable, SWT.NONE);
		composite.setLayoutData(new GridData());
		// Three columns, one for each link.
		composite.setLayout(new GridLayout(3, false));
		
		selectAll = new Link(composite, SWT.NONE);
		selectAll.setText("<a>全选</a>");
		
		unSelectAll = new Link(composite, SWT.NONE);
		unSelectAll.setText("<a>全不选</a>");

		deSelect = new Link(composite, SWT.NONE);
		deSelect.setText("<a>反选</a>");
	}

	/**
	 * add listener
	 */
	private void addListener() {
		/** 回车执行过滤，ESC 清理临时文件夹 */
		KeyAdapter keyAdapter = new KeyAdapter() {
			// Enter runs the filter and Escape deletes the system temporary file folder. The same
			// adapter serves the text box and both combos.
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.CR) {
					doingFilter();
				}
				if (e.character == SWT.ESC) {
					FileUtil.deleteFolder(SystemPathInfo.getSystemTmpFilePath());
				}
			}
		};
		textNameContent.addKeyListener(keyAdapter);
		/** combo 添加key */
		comboYear.addKeyListener(keyAdapter);
		cboMonthOrQuarter.addKeyListener(keyAdapter);

		SelectionAdapter selectionAdapter1 = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doingFilter();
			}
		};
		SelectionAdapter selectionAdapter2 = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Picking a month or quarter with the year set to all shows a notice and focuses
				// the year combo. The filter still runs, and doingFilter resets the period combo
				// to its first entry.
				if (comboYear.getText().equals("全部")) {
					DialogAssistant.openInfomation("请先选择具体的年份。");
					comboYear.forceFocus();
				}
				doingFilter();
			}
		};

		comboYear.addSelectionListener(selectionAdapter1);
		cboMonthOrQuarter.addSelectionListener(selectionAdapter2);

		buttonQuery.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doingFilter();
			}
		});

		buttonReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Order matters: the widgets are reset, a fresh filter object is created, and
				// doingFilter then hands that new instance to the filter.
				doingReset();
				// 重置会重新生成对象
				filterObject = new MonFileFilterObject(isMonFile);
				doingFilter();
			}
		});
		
		buttonCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doingFilter();
			}
		});
		
		buttonReload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resets the widgets and queries the data again without calling doingFilter.
				doingReset();
				queryReportPeriod();
			}
		});

		// 全选
		if(isMultiCheck){
			selectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					compositeCtrl.selectAll();
				}
			});

			unSelectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					compositeCtrl.unSelectAll();
				}
			});
		
			// 反选
			deSelect.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					compositeCtrl.deSelect();
				}
			});
		}
		else{
			
			// 给表格区加双击事件
			reportPeriodGrid.addMouseListener(new MouseAdapter(){
				// In single-selection mode, double-clicking a row confirms the owning dialog if
				// one has been set.
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					super.mouseDoubleClick(e);
					// The owning dialog must be a MonFileSelectionDialog, or the cast fails.
					if(motherDialog!=null){
						((MonFileSelectionDialog)motherDialog).okPressed();					
					}
				}
			});
		}
		if (isMonFile) {
			// The tree listener is added only when the tree exists.
			treeViewer.getTree().addSelectionListener(buildTreeSelection());
		}
	}

	/**
	 * Turns the selected tree node into region criteria and then filters. A city-level Option sets
	 * area and searchCity, with searchCity left empty for the two special root names. A child
	 * OptionItem takes its city from the parent node: parent "A" with child "B" gives searchCity
	 * "A", searchCountry "B" and area "AB".
	 */
	private SelectionAdapter buildTreeSelection() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] items = treeViewer.getTree().getSelection();
				// Acts only when exactly one item is selected.
				if (items != null && items.length == 1) {
					TreeItem treeItem = items[0];
					Object object = treeItem.getData();
					TreeItem item;
					Option option;
					if (object instanceof Option) {
						area = ((Option) object).getName();
						if ("海迈综合价".equals(area) || "全部".equals(area)) {
							searchCity = "";
						} else {
							searchCity = area;
						}
					} else if (object instanceof OptionItem) {
						item = treeItem.getParentItem();
						option = (Option) item.getData();
						searchCountry = ((OptionItem) object).getName();
						searchCity = option.getName();
						area = option.getName() + searchCountry;
					}
					doingFilter();
				}
			}
		};
	}

	public List<String> okPressed() {
		// The selected file names come from the controller.
		return compositeCtrl.okPressed();
	}

	public List<String> getLstFileNames() {
		return lstFileNames;
	}

	public List<String> getLstAddedMonFiles() {
		return lstAddedMonFiles;
	}

	public boolean isMonFile() {
		return isMonFile;
	}

	public GridTreeViewer getReportPeriodGridTreeViewer() {
		return reportPeriodGridTreeViewer;
	}

	public Grid getReportPeriodGrid() {
		return reportPeriodGrid;
	}

	public Combo getComboYear() {
		return comboYear;
	}

	public Combo getCboMonthOrQuarter() {
		return cboMonthOrQuarter;
	}

	public Text getTextNameContent() {
		return textNameContent;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public String getSearchYear() {
		return searchYear;
	}

	public void setSearchYear(String searchYear) {
		this.searchYear = searchYear;
	}

	public String getSearchCity() {
		return searchCity;
	}

	public void setSearchCity(String searchCity) {
		this.searchCity = searchCity;
	}

	public String getSearchCountry() {
		return searchCountry;
	}

	public void setSearchCountry(String searchCountry) {
		this.searchCountry = searchCountry;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public List<String> getSelectedPriceFileNames() {
		return selectedPriceFileNames;
	}

	public void setSelectedPriceFileNames(List<String> selectedPriceFileNames) {
		this.selectedPriceFileNames = selectedPriceFileNames;
	}

	public MonFileFilterObject getFilterObject() {
		return filterObject;
	}

	public void setFilterObject(MonFileFilterObject filterObject) {
		this.filterObject = filterObject;
	}

	public String getArea() {
		return area;
	}

	public boolean isMultiCheck() {
		return isMultiCheck;
	}

	public boolean isDisplayPigonhole(){
		// Reads the archive checkbox at call time rather than a stored flag.
		return this.buttonCheck.getSelection();
	}
	
	/**
	 * Needed for the double-click shortcut; until it is set, double-clicks do nothing.
	 */
	public void setMotherDialog(CommonDialog motherDialog) {
		this.motherDialog = motherDialog;
	}
	
}
