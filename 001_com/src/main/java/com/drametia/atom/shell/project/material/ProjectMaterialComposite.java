/*
 * Shows the active project's material list in a tree grid. Radio buttons narrow the list by
 * material type, main, JG or ZB, and a search bar sits above the grid. An optional vertical
 * operation toolbar and an optional add, insert and replace context menu are also built. Radio
 * handlers write the shared filter and filterVal fields, and refreshTable pushes them into
 * materialFilter and reloads the project's materials through setCostItem. When a SelectionDialog
 * is present, default selection and menu clicks go to that dialog. Otherwise the selected rows go
 * to the ISelectionDialogReceiver, which must be set or nothing is delivered.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.listingconv.query.OperationToolBar;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.quotaconv.EditBCPMaterialComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 工料机选择窗体
 */
public class ProjectMaterialComposite extends Composite implements IQuotaRelativeComposite {

	// 结果栏列布局文件
	private static final String LAYOUT_FILE = "projectMaterialGridScheme.xml";

	/**
	 * Gets the chosen rows. While it is null, insertSelection returns without doing anything.
	 */
	private ISelectionDialogReceiver selectionDialogReceiver;
	/**
	 * When non-null, grid double-click and menu actions are handed to this dialog instead of the
	 * receiver.
	 */
	private SelectionDialog dialog;//多选弹框

	// 材料过滤
	private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;
	/**
	 * Null for the all, main, JG and ZB filters, a single type code for most type buttons, and a
	 * Set holding "Z" and "CZ" for the Z button. It reaches materialFilter only when refreshTable
	 * runs.
	 */
	private Object filterVal = null;

	protected GridTreeViewer materialGridTreeViewer; // 结果栏
	private Grid materialGrid; // 结果栏
	private MaterialDataViewerEx materialDataViewer;
	/**
	 * Created in createTable with NONE_FILTER. Its type is updated in refreshTable and its project
	 * id in setCostItem.
	 */
	private MaterialFilter materialFilter;
	/**
	 * Keeps the last non-null cost item, because setCostItem(null) does not clear it. changeType
	 * refreshes only when it is set.
	 */
	private CostItem costItem;

	private Button btnAll;
	private Button btnMain;
	private Button btnJG;
	private Button btnZB;
	/**
	 * Maps each RCJ type code to its radio button, so the "Z" button can be found after the loop
	 * and given its own listener.
	 */
	private Map<String,Button> mateTypeMap;
	
	private OperationToolBar toolBar;
	// 可选参数
	private OptionParams optionParams;
	//材料搜索页
	private MaterialSearchComposite searchComposite;

	private ColumnGenerator columnGenerator;
	
	/**
	 * Operation type used when there is no toolbar. It defaults to ADD.
	 */
	private OperationType opType = OperationType.ADD;
	
	public ProjectMaterialComposite(Composite parent, int style, 
			OptionParams optionParams) {
		// With no dialog, actions go straight to the selection receiver.
		this(parent, style, null, optionParams);
	}

	public ProjectMaterialComposite(Composite parent, int style, SelectionDialog dialog, 
			OptionParams optionParams) {
		super(parent, style);
		this.dialog = dialog;
		this.optionParams = optionParams;
		
		GridLayout glThis = new GridLayout();

		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		glThis.marginTop = 2;
		glThis.horizontalSpacing = 2;
		glThis.verticalSpacing = 2;

		// The second column holds the other rows, so the vertical toolbar sits to their left.
		if (optionParams.hasToolBar()) {
			glThis.numColumns = 2;
		}
		setLayout(glThis);

		// Must come before addListener, which uses materialGrid created here.
		createControls(this);

		addListener();
	}


	/**
	 * 创建选择窗口内容
	 * 
	 * @param parent
	 */
	private void createControls(Composite parent) {

		if(optionParams.hasToolBar()){
			toolBar = new OperationToolBar(parent, SWT.NULL, SWT.VERTICAL);
			GridData gdToolBar = new GridData(GridData.FILL_VERTICAL);
			// Spans four rows to match the four controls created after it: the button composite,
			// the separator, the search composite and the grid.
			gdToolBar.verticalSpan = 4;
			toolBar.setLayoutData(gdToolBar);
		}

		createButtons(parent);

		createSearchComposite(parent);
		
		createTable(parent);
		
		// The search composite is created before the table but can only be wired here, once the
		// grid, viewer and columns exist.
		searchComposite.setGrid(materialGrid);
		searchComposite.setGridTreeViewer(materialGridTreeViewer, materialDataViewer);
		searchComposite.setColumnProperties(columnGenerator.getColumnList());
	}

	/**
	 * 创建定额 材料列表
	 * 
	 * @param parent
	 */
	private void createTable(Composite parent) {
		
		if(optionParams.isMulti()){
			// Allows multiple selection only when the options ask for it. The empty
			// hookEditingSupport override installs no editing support on the grid.
			materialGridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI) {
				protected void hookEditingSupport(Control control) {}
			};
		}else{
			materialGridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL) {
				protected void hookEditingSupport(Control control) {}
			};
		}
		
		materialGrid = materialGridTreeViewer.getGrid();
		materialDataViewer = new MaterialDataViewerEx();
		
		// Starts unfiltered, matching the initially selected "all" button.
		materialFilter = new ZBMaterialFilter(MaterialFilterType.NONE_FILTER,null);
		
		generateGridTreeViewer();
		
		materialGridTreeViewer.setContentProvider(new MaterialContentProvider());
		materialGridTreeViewer.addFilter(materialFilter);

		materialGrid.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));// 充满整个grid

		materialGrid.setHeaderVisible(true);
		materialGrid.setLinesVisible(true);
		materialGrid.setRowHeaderVisible(true);
		materialGrid.setCellSelectionEnabled(true);

		materialGrid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());

		// 添加栏目菜单
		if(optionParams.hasMenuBar()){
			addMenu2Grid();
		}
	}
	
    /**
     * 生成结果栏的列
     */
    private void generateGridTreeViewer() {
    	ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
    	
    	// The column scheme comes from LAYOUT_FILE. Outside ERP mode, the material fields from
    	// MaterialUtil are excluded from the generated columns.
    	GridProperty gridProperty = columnPropertyPersistent.readScheme(LAYOUT_FILE);
    	columnGenerator = new ColumnGenerator(materialGridTreeViewer, gridProperty);
        columnGenerator.registDataViewer(Material.class, materialDataViewer);
        
        if(!GlobalParams.isErpEnable()){
            columnGenerator.setUnUseFields(MaterialUtil.getMateUnuseProp());
        }
        
        columnGenerator.generateColumns();
        
        Map<String, GridViewerColumn> mapColumnViewers = columnGenerator.getColumnViewers();
    	// Gives each generated column a label provider, using the style name that the scheme
    	// assigns to that field, if any.
    	if (!mapColumnViewers.isEmpty()) {
	    	for (Map.Entry<String, GridViewerColumn> columnViewer : mapColumnViewers
					.entrySet()) {
	    		String fieldName = columnViewer.getKey();
	    		String columnStyle = getColumnStyle(gridProperty.getColumns(), fieldName);
	    		
	    		ControlCompositeLabelProvider labelProvider = new ControlCompositeLabelProvider(fieldName, materialGridTreeViewer, columnGenerator.getDataViewers());
	    		if (columnStyle != null){
	    			labelProvider.setStyleName(columnStyle);
	    		}
	    		
	    		columnViewer.getValue().setLabelProvider(labelProvider);
			}
    	}
    }
    
    /**
     * Linear search for the style name of fieldName. The first matching column wins, and null
     * means no list or no match.
     */
    private String getColumnStyle(List<ColumnProperty> lstColumnProps, String fieldName){
    	if (lstColumnProps == null || lstColumnProps.isEmpty()){
    		return null;
    	}
    	
    	for (ColumnProperty columnProp : lstColumnProps) {
			if (fieldName.equals(columnProp.getFieldName())){
				return columnProp.getStyleName();
			}
		} 
    	
    	return null;
    }

	/**
	 * 给结果栏添加增加/插入/替换菜单
	 */
	private void addMenu2Grid() {
		// The menu belongs to the grid, so it is disposed explicitly when this composite is
		// disposed.
		final Menu menu = new Menu(materialGrid);
		MenuItem menuAdd = new MenuItem(menu, SWT.NONE); // 增加
		menuAdd.setText(" 增加  ");
		menuAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.ADD);
			}
		});
		MenuItem menuInsert = new MenuItem(menu, SWT.NONE); // 插入
		menuInsert.setText(" 插入  ");
		menuInsert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.INSERT);
			}
		});
		MenuItem menuReplace = new MenuItem(menu, SWT.NONE); // 替换
		menuReplace.setText(" 替换  ");
		menuReplace.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.REPLACE);
			}
		});
		
		// 清理
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				menu.dispose();
			}
		});

		materialGrid.setMenu(menu);
	}
	
	private void addListener() {
		materialGrid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				doGridDoubleClickAction();
			}
		});
	}
	
	/**
	 * Runs on default selection, such as a double-click. With a dialog, the dialog confirms.
	 * Otherwise the toolbar's operation type is used, or opType when there is no toolbar.
	 */
	protected void doGridDoubleClickAction() {
		if(dialog != null){
			dialog.okPressed();
		}else{
			insertSelection(toolBar!=null?toolBar.getOperationType():getOpType());
		}
	}

	private void doMenuClickAction(OperationType operationType){
		if(dialog != null){
			dialog.insertSelection(operationType);
		}else{
			insertSelection(operationType);
		}
	}

	/**
	 * Returns silently when there is no receiver or no selected row. Rows are taken in their
	 * on-screen order.
	 */
	private void insertSelection(OperationType operationType) {
		if(selectionDialogReceiver == null){
			return;
		}
		
		List<GridItem> lstItems = GridUtil.getSelectedItemsByUIOrder(materialGridTreeViewer);
		if(lstItems.isEmpty()){
			return;
		}
		
		doOperationAction(lstItems, operationType);
	}
	
	/**
	 * REPLACE accepts exactly one row and shows a message otherwise. INSERT walks the rows
	 * backwards, so rows A, B, C are sent as C, B, A. If the receiver puts each one before the
	 * same position, they end up as A, B, C. Any other type, ADD included, sends the rows in
	 * on-screen order.
	 */
	private void doOperationAction(List<GridItem> lstItems, OperationType operationType) {
		if (operationType == OperationType.REPLACE) {
			if (lstItems.size() > 1){
				DialogAssistant.openInfomation("只能选择一条数据！");
				return;
			}

			selectionDialogReceiver.insertSelection(lstItems.get(0).getData(), operationType);
		}else if (operationType == OperationType.INSERT) {
			for (int i = lstItems.size() - 1; i >= 0; i--) {
				selectionDialogReceiver.insertSelection(lstItems.get(i).getData(), operationType);
			}
		}else{
			for (GridItem item : lstItems) {
				selectionDialogReceiver.insertSelection(item.getData(), operationType);
			}
		}
	}

	/**
	 * 创建按钮区域
	 * 
	 * @param parent
	 */
	private void createButtons(final Composite parent) {

		Composite cmpButton = new Composite(parent, SWT.NONE);
		// Twenty columns keep all the radio buttons in one row.
		GridLayout glCmpButton = new GridLayout(20, false);
		glCmpButton.marginWidth = 0;
		glCmpButton.marginHeight = 0;
		cmpButton.setLayout(glCmpButton);
		cmpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnAll = new Button(cmpButton, SWT.RADIO);
		btnAll.setText("全部");
		btnAll.setSelection(true);
		
		btnAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					filter = MaterialFilterType.NONE_FILTER;
					filterVal = null;

					changeType(e);
			}
		});

		// 人材机基本分类按钮
		mateTypeMap = new HashMap<String,Button>();
		// One radio button per RCJ type code, labelled with that type's text.
		String[] rcjType = MaterialTypeUtil.RCJ_TYPE;
		if(rcjType != null && rcjType.length > 0){
			for (String rcj : rcjType) {
				Button btn = new Button(cmpButton, SWT.RADIO);
				btn.setText(MaterialTypeUtil.getTypeText(rcj));
				
				mateTypeMap.put(rcj, btn);
				
				// "Z" gets no single-value listener here, because it receives the set-based
				// listener below.
				if(!"Z".equalsIgnoreCase(rcj)){
					btn.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
								filter = MaterialFilterType.RCJ_FILTER;
								filterVal = rcj;
								
	                            changeType(e);
						}
					});
				}
			}
		}
		// "Z" 类按钮同时过滤 "Z" 与 "CZ"
		Button btn = mateTypeMap.get("Z");
		// Needs MaterialTypeUtil.RCJ_TYPE to contain "Z", otherwise btn is null here.
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					filter = MaterialFilterType.RCJ_FILTER;
					
					Set<String> filterValues = new HashSet<String>();
					filterValues.add("Z");
					filterValues.add("CZ");
					filterVal = filterValues;
					
                    changeType(e);
			}
		});

		// 主要材料
		btnMain = new Button(cmpButton, SWT.RADIO);
		btnMain.setText("主要");
		
		btnMain.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					filter = MaterialFilterType.MAIN_FILTER;
					filterVal = null;

					changeType(e);
			}
		});

		// 甲供 分类
		btnJG = new Button(cmpButton, SWT.RADIO);
		btnJG.setText("甲供");
		
		btnJG.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
					filter = MaterialFilterType.JG_FILTER;
					filterVal = null;

					changeType(e);
			}

		});
		
		// 招标 分类
		btnZB = new Button(cmpButton, SWT.RADIO);
		btnZB.setText("招标");
		
		btnZB.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
					filter = MaterialFilterType.ZB_FILTER;
					filterVal = null;

					changeType(e);
			}

		});
	}
	
	/**
	 * 创建搜索区域
	 * 
	 * @param parent
	 */
	private void createSearchComposite(Composite parent) {
		Label lblSeparate = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gdSeparate = new GridData(GridData.FILL_HORIZONTAL);
		lblSeparate.setLayoutData(gdSeparate);
		
		// Overrides the list of column names offered to the search filter.
		searchComposite = new MaterialSearchComposite(parent, SWT.NONE){
			@Override
			public String[] getFilterColumnNames() {
				return new String[]{"全部列","材料编码","材料名称","材料规格","单位","供方","信息价来源","品牌","厂家"};
			}
			
		};
		GridData gdSearchComposite = new GridData(GridData.FILL_HORIZONTAL);
		gdSearchComposite.horizontalIndent = 5;
		searchComposite.setLayoutData(gdSearchComposite);
	}

	/**
	 * Clears the selection first. When the cost item's root project exists, its id goes to the
	 * data viewer and the filter, and its material list becomes the input. In every other case the
	 * input is set to null.
	 */
	public void setCostItem(CostItem costItem) {
		materialGridTreeViewer.getGrid().deselectAll();
		if (costItem != null) {
			this.costItem = costItem;
			Project project = (Project) costItem.getRoot();
			if (project != null) {
				materialDataViewer.setId(project.getId());
				materialFilter.setId(project.getId());
				materialGridTreeViewer.setInput(project.getMaterialList());
				return;
			}
		}
		materialGridTreeViewer.setInput(null);
	}

	/**
	 * SWT radio buttons fire a selection event for both the button being cleared and the one being
	 * chosen. The getSelection check makes the refresh run once, for the chosen button only.
	 */
	private void changeType(SelectionEvent event) {
		Button button = (Button)event.widget;
		if (button.getSelection() && costItem != null) {
			Project project = (Project) costItem.getRoot();
			if (project != null) {
				refreshTable();
			}
		}
	}

	/**
	 * 刷新信息
	 */
	public void refreshTable() {
		// Applies the current filter with quantity filtering off, then reloads from the active
		// project. With no active project the grid is emptied.
		materialFilter.setFilterType(filter, filterVal);
		materialFilter.setFilterQty(false);
		ProjectHelper projHelper = ProjectHelperManager
				.getInstance().getActiveProjectHelper();
		if (projHelper != null) {
			setCostItem(projHelper.getProject());
		}else{
			setCostItem(null);
		}
	}

	public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
		this.selectionDialogReceiver = selectionDialogReceiver;
	}
	
	/**
	 * Returns the row data in on-screen order, and an empty list, never null, when nothing is
	 * selected.
	 */
	public List<Object> getSelectedElements(){
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(materialGridTreeViewer);
		List<Object> result = new ArrayList<Object>();
		if(CollectionUtil.isEmpty(items)){
			return result;
		}
		
		for(GridItem gridItem : items){
			result.add(gridItem.getData());
		}
		
		return result;
	}

	public MaterialFilter getMaterialFilter() {
		return materialFilter;
	}

	/**
	 * Delivers only the row at the grid's selection index, only to an EditBCPMaterialComposite
	 * receiver, and with a null operation type. Any exception is printed and swallowed.
	 */
	public void handSelectButton() {
		try {
			int index = materialGrid.getSelectionIndex();
			if (index != -1) {
				GridItem item = materialGrid.getItem(index);
				Object data = item.getData();
				if (selectionDialogReceiver != null && selectionDialogReceiver instanceof EditBCPMaterialComposite) {
					selectionDialogReceiver.insertSelection(data, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void setObserverContainer(GrpListingComposite observerContainer) {
		
	}
	
	@Override
	public void setQuota(Quota quota) {
		// The quota argument is ignored. The grid is only refreshed.
		refreshTable();
		
	}


	public void setOpType(OperationType opType) {
		this.opType = opType;
	}

	/**
	 * Lazily resets a null opType, which setOpType allows, back to ADD.
	 */
	public OperationType getOpType() {
		if(opType==null){
			opType = OperationType.ADD;
		}
		return opType;
	}

	public OperationType getOperationType() {
		// The toolbar's type takes precedence. Without a toolbar the raw opType is returned, which
		// may be null.
		return toolBar!=null?toolBar.getOperationType():opType;
	}
	
	/**
	 * Null becomes ADD, and the toolbar, if any, is kept in sync with opType.
	 */
	public void setOperationType(OperationType operationType){
		if(operationType==null){
			operationType = OperationType.ADD;
		}
		this.opType = operationType;
		if(toolBar!=null){
			toolBar.setOperationType(operationType);
		}
	}
}
