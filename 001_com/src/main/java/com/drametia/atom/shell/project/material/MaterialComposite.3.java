package com.drametia.atom.shell.project.material;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialEdtingSupport;
import com.drametia.atom.shell.project.material.support.MaterialCodeEditingSupport;
import com.drametia.atom.shell.project.material.support.MaterialToolTip;
import com.drametia.atom.shell.quotaconv.EditBCPMaterialDialog;
import com.drametia.atom.shell.quotaconv.gj.GjContentsDialog;
import com.drametia.atom.shell.util.event.AtomShellEventUtil;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.grid.tooltip.GridToolTip;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.jface.gridviewer.LazyFillGridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.IGridColumnSortEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	
	private ToolItem moveUpToolItem;
	private ToolItem moveDownToolItem;
	private List<ColumnProperty> columnList;
	private Map<Class<?>, AbstractDataViewer> dataViewers;
	private MaterialDataViewerEx materialDataViewer;
	private MaterialViewerComparator compatator;
	private MaterialFilter materialFilter;
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	private Map<String, Button> mateRCJMap;
	private Button btnAll;
	private Button btnMain;
	private Button btnJG;
	private Button btnZeroPrice;
	private Button btnErrorMonPrice;
	private Button btnUnuseMonPrice;
	
    
    /**生成右键的“设为”供应商菜单
     */
    private MenuListener buildMateProvMenuListener(final Menu provMenu) {
        return new MenuListener() {
        	/**缓存需要显示在右键菜单上的供应商列表
        	 * 
        	 */
			List<MenuItem> subMenuList=new ArrayList<MenuItem>();
        	
			@Override
			public void menuHidden(MenuEvent e) {
				
			}
			@Override
			public void menuShown(MenuEvent e) {
				//添加之前删除之前生成的供应商菜单
				if(!subMenuList.isEmpty()) {
					MenuItem mItem;
					// Items built on the previous showing are disposed before new ones are added,
					// so each opening lists the current providers exactly once. The cache is
					// cleared afterwards so disposed items are never touched again.
					for(int i=subMenuList.size()-1;i>=0;i--) { 
						mItem=subMenuList.get(i);
						mItem.dispose();
					}
					subMenuList.clear();
				}
				// The root is cast to Project without a check, so this menu requires a project
				// root.
				Project root=(Project) costItem.getRoot();
				//获取支持材料分类的“供应商分类”信息
				Tuples<String, MateProvider> mateProvider = MateProviderUtil.getMateProvider(root.getProjectParam());
				// With no providers, the menu keeps none of the old items and gets no new ones.
				if (mateProvider.isEmpty() ) {
					return;
				}
				Iterator<Tuple<String, MateProvider>> it=mateProvider.iterator();
				while(it.hasNext()) {
					Tuple<String, MateProvider> tuple=it.next();
					final MenuItem mItem = new MenuItem(provMenu, SWT.NONE);
					mItem.setText("设为"+tuple.left());
					mItem.setData(tuple);
					mItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// The provider comes from the tuple captured for this item. After
							// changing the selected materials, the active project is marked dirty.
							multiChangeProv((MateProvider) tuple.right());
							ProjectViewUtils.getActiveProject().setDirty(true);
						}
					});
					subMenuList.add(mItem);
				}
			}
        };
    }
	// 创建单线分隔符
	private void createTobHSeparator(Composite parent) {
		Label lblSeparate = new HLabel(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gdSeparate = new GridData(GridData.FILL_HORIZONTAL);
		gdSeparate.verticalIndent = 3;
		lblSeparate.setLayoutData(gdSeparate);	
	}
	
	public void disSelectSysRadioButton(){
		this.btnAll.setSelection(false);
		// The RCJ button map may be null or empty, but the fixed buttons must already exist.
		if ((mateRCJMap!=null) && mateRCJMap.size()>0){
			Iterator<String> iter = mateRCJMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Button btn = (Button) mateRCJMap.get(key);
				btn.setSelection(false);
			}	
		}
		this.btnMain.setSelection(false);
		this.btnJG.setSelection(false);
		this.btnZeroPrice.setSelection(false);
		this.btnErrorMonPrice.setSelection(false);
		this.btnUnuseMonPrice.setSelection(false);
	}
	
	
	protected String getGridSchemeFile() {
		return "materialGridScheme.xml";
	}
	
	protected Composite createGridTreeViewer(Composite parent){
		Composite container = new HComposite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, true));
		GridLayout bodyLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(bodyLayout);
		gridTreeViewer = new LazyFillGridTreeViewer(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		grid = gridTreeViewer.getGrid();
		
		
		buildGridListener();
		
		grid.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));
		compatator = new MaterialViewerComparator();
		gridTreeViewer.setComparator(compatator);
		GridProperty gridProperty = getColumnProperty();
		columnList=gridProperty.getColumns();
		generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		dataViewers = generator.getDataViewers();
		materialDataViewer = createDataViewer();
		generator.registDataViewer(Material.class, materialDataViewer);
				
		// 没有开通ERP选项的单位，移除ERP供用户使用的项目
		if ( ! GlobalParams.isErpEnable() ){
			generator.setUnUseFields( MaterialUtil.getMateUnuseProp() );
		}
		
		//后续生成列
		generator.generateColumns();
		// This runs after generateColumns because it walks the grid's existing columns. With no
		// columns, no sort handlers are attached.
		setGridSortEvent(grid);
		// 必须在生成之后才能获取的 GUI 类的设置
		grid.setItemHeight( ThemeManager.getGridUIProvider().getGridItemHeight() );		
		grid.setColumnHeaderMovable(true);
		
		// Column viewers exist only after generation. "dispCode" must be in the scheme, since it
		// is looked up without a null check. The other fields are skipped when absent.
		customizeEdtingSupport(generator);
		
		gridTreeViewer.setContentProvider(new MaterialContentProvider());
		materialFilter = new MaterialFilter(MaterialFilterType.NONE_FILTER, null);
		gridTreeViewer.addFilter(materialFilter);
		customizeLabelProvider(generator);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		
		Map<String,GridViewerColumn> curColumns=generator.getColumnViewers();
		if (curColumns!=null){
			for (Iterator<String> iterator = curColumns.keySet().iterator(); iterator.hasNext();) {
				GridViewerColumn viewerColumn = (GridViewerColumn) curColumns	.get(((String) iterator.next()));
				viewerColumn.getColumn().addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e){
						super.widgetSelected(e);
					}
				});				
			}
		}
		
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(true);			
		grid.setRowHeaderVisible(true);
	    grid.setRowHeaderRenderer(new MaterialGridRowRender());
	    buildGridTip(grid);
	    
	    gridTreeViewer.getGrid().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// This runs on every repaint of the grid.
				writingPriceInfo();
			}
	    });
	    
	    MultiSelectBaseItemGridBuilder.buildGrid(gridTreeViewer, "选");

	    // This defaults to true. When it is off, the "selected" column added just above by
	    // MultiSelectBaseItemGridBuilder is hidden.
	    boolean multySelectModel = GlobalParams.getParams().getBoolParam("GRID_MULTY_SELECTION_STYLE", true);
	    grid.setRowMutliSelection(multySelectModel);
	    if ( ! multySelectModel ){
	    	grid.setColumnVisibleByField(false,new String[]{"selected"});
	    }
	    
	    grid.setGridCornerSelectSupport(new MaterialGridCornerSelectSupport());
		
		return container;
	}
	
	@Override
	public ColumnGenerator getColumnGenerator(){
		return generator;
	}
	
	
	protected GridProperty getColumnProperty() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(getGridSchemeFile());
		return gridProperty;
	}

	
	protected MaterialDataViewerEx createDataViewer() {
		return new MaterialDataViewerEx();
	}
	
	
	public void refreshGridSortStyle(){
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns))
			return;

		// Every arrow is cleared first, so columns missing from the stored sort list show no
		// arrow.
		for (GridColumn column : columns) {
			column.setSort(SWT.NONE);
		}

		List<SortInfo> sortInfoList = getSortInfoList();
		if (CollectionUtil.isEmpty(sortInfoList))
			return;

		for (SortInfo sortInfo: sortInfoList) {
			for (GridColumn column : columns) {
				String columnTitle = getColumnTitle(column);
				
				// Titles are compared with any group prefix included. Only the first column with a
				// matching title gets the arrow.
				if (sortInfo.getText().equals(columnTitle)){
					String sortType = sortInfo.getSortType();
					int style = SWT.NONE;
					// This mapping is the inverse of the one in the sort event, where SWT.UP is
					// stored as "降". Both places must change together, or the header arrow will
					// disagree with the stored sort.
					if (sortType.equals("降"))
						style = SWT.UP;
					else 
						style = SWT.DOWN;
										
					column.setSort(style);
					break;
				}
			}
		}
		
	}
	
	
	private void setGridSortEvent(final Grid grid){
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns)){
			return;
		}
		
		for (final GridColumn column : columns) {
			column.setSortEvent(new IGridColumnSortEvent() {		
				public void sort(int style) {		
					// Other columns lose their arrow first, so only the clicked column shows a
					// sort state.
					clearColumnSortStyle(grid, column);
					
					// The shared list is emptied before the new entry is added, so only one
					// column's sort is ever kept. A null list is replaced by a fresh one.
					List<SortInfo> sortInfoList = getSortInfoList();
					if (sortInfoList == null){
						sortInfoList = new ArrayList<SortInfo>();
					} else {
						sortInfoList.clear();
					} 
					grid.deselectAll();
					// 当点击3次后，去掉自定义的排序
					if (style == SWT.NONE){
						resetSortInfo(sortInfoList);
						gridTreeViewer.refresh();
						return;				
					}
					SortInfo sortInfo = new SortInfo();
					int indexOf = grid.indexOf(column);
					sortInfo.setNo(indexOf);
					sortInfoList.add(sortInfo);
					
					String title = getColumnTitle(column);
					sortInfo.setText(title);
					String sortType = "升";
					// SWT.UP is saved as "降" and anything else as "升". refreshGridSortStyle reads
					// these values back, so both must stay in step.
					if (style == SWT.UP){
						sortType = "降";
					}
					sortInfo.setSortType(sortType);
					resetSortInfo(sortInfoList);
				
				
					gridTreeViewer.refresh();
				}
			});		
		}
	}
	
	
	public String getColumnTitle(GridColumn column){
		String title = column.getText();
		
		GridColumnGroup columnGroup = column.getColumnGroup();
		if (columnGroup != null){
			// A column "B" inside group "A" yields "A.B". Stored sort entries must use this same
			// form to match.
			title = columnGroup.getText() + "." + title;
		}
		return title;
	}
	
	private void clearColumnSortStyle(Grid grid, GridColumn curColumn){
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns))
			return;

		for (GridColumn column : columns) {
			if (column != curColumn) {
				column.setSort(SWT.NONE);
			}
		}
	}
	

	
	private void hideXMPriceDiffColumnIfNeed(ColumnGenerator columnGenerator) {
		GridViewerColumn gridTypeViewerColumn = (GridViewerColumn)columnGenerator.getColumnViewers().get("xmCompareType");
		GridViewerColumn gridPriceViewerColumn = (GridViewerColumn)columnGenerator.getColumnViewers().get("xmComparePrice");
		// Both price-difference columns must exist. Their visibility changes only when the root is
		// a Project.
		if ( ( gridTypeViewerColumn == null) || ( gridPriceViewerColumn == null) ){
			return ;
		}
		
		// Both columns follow the project's isXMRGPriceDiff flag together.
		IBaseItem root = costItem.getRoot();
		if ( root instanceof Project ){
			Project project = (Project)root;			
			boolean isXmPriceDiff = project.isXMRGPriceDiff();
			gridTypeViewerColumn.getColumn().setVisible(isXmPriceDiff);
			gridPriceViewerColumn.getColumn().setVisible(isXmPriceDiff);
		}
	}

	
	protected CostItem costItem;
	
	private long costItemID;
	protected ColumnGenerator generator;
	protected MaterialCodeEditingSupport codeEditingSupport;
	protected List<IMateEditingSupport> lockEdittingSupports;
	
	protected void customizeEdtingSupport(ColumnGenerator generator) {
		Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();
		lockEdittingSupports=new ArrayList<IMateEditingSupport>();
		// 材料编码
		codeEditingSupport=new MaterialCodeEditingSupport(gridTreeViewer, "dispCode", generator.getDataViewers());
		columnViewers.get("dispCode").setEditingSupport(codeEditingSupport);
		// 材料名称
		defineEditingSupport("name", columnViewers, generator);
		// 规格型号
		defineEditingSupport("mspec", columnViewers,generator);
		// 单位
		defineEditingSupport("calcUnit", columnViewers,generator);
		// 市场价
		defineEditingSupport("marketPrice", columnViewers,generator);
		// 供应商
		defineEditingSupport("mateProvName", columnViewers,generator);
		// 送审供应商
		defineEditingSupport("materialAudit.auditProvider", columnViewers,generator);
		// 送审单价
		defineEditingSupport("materialAudit.auditPrice", columnViewers,generator);
		// 合价
		defineEditingSupport("materialAudit.auditTotalPrice", columnViewers,generator);
		// 工程量
		defineEditingSupport("materialAudit.auditQty", columnViewers,generator);
		// 差额合计
		defineEditingSupport("materialAudit.totalDiff", columnViewers,generator);
		// 人材机类型
		defineEditingSupport("RCJType", columnViewers,generator);
		// 市场性质
		defineEditingSupport("compareType", columnViewers,generator);
		// 政府价
		defineEditingSupport("comparePrice", columnViewers,generator);
		// 项目性质
		defineEditingSupport("xmCompareType", columnViewers,generator);
		// 项目价
		defineEditingSupport("xmComparePrice", columnViewers,generator);
		// 材料类型
		defineEditingSupport("mateType", columnViewers,generator);
		// 标签
		defineEditingSupport("mateTag", columnViewers,generator);
	}	
	
	protected void defineEditingSupport(String fieldName, Map<String, GridViewerColumn> columnViewers,ColumnGenerator generator) {
		MaterialEdtingSupport editingSupport = new MaterialEdtingSupport(gridTreeViewer, fieldName,generator.getDataViewers(), this);
		GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
		// Fields absent from the scheme get no editing support and are not added to
		// lockEdittingSupports.
		if (gridViewerColumn == null)
			return;
		gridViewerColumn.setEditingSupport(editingSupport);
		this.lockEdittingSupports.add(editingSupport);
	}
	
	
	private void buildGridListener() {
		grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {				
				// Move up and move down react only while their tool items are enabled. After that
				// come quick tag, then copy; any other key falls through to the default handling.
				if (WidgetFactory.isEnable(moveUpToolItem) && EventUtil.isMoveUpKeyEvent(e)) {
					doMove(true);
				} else if (WidgetFactory.isEnable(moveDownToolItem)&& EventUtil.isMoveDownKeyEvent(e)) {
					doMove(false);
				} else if (AtomShellEventUtil.isQuickTagEvent(e)) {
					doQuickTag(e.character);
				} else if (EventUtil.isCopyKeyEvent(e)) {
			        doCopySelectContent();
				} else {
					super.keyPressed(e);
				}
				
			}
		});		
	}
	private void buildGridTip(Grid grid) {
		
		GridToolTip tip = new GridToolTip("材料价格合计", grid){
			@Override
			public void createTipArea(Composite parent) {
				List<Material> selectMates = getSelectMaterials();
				// No tip content is built when no material is selected.
				if ( ! CollectionUtil.isEmpty(selectMates) ){
					MaterialTipComposite tipComp = new MaterialTipComposite(parent,SWT.NONE,selectMates, costItemID);
				}
			}
		};
				
		grid.setCustomToolTip(true);
		MaterialToolTip toolTip = new MaterialToolTip(grid, 6, false);
	}
	
	
	protected Material getCurrentMaterial() {
		// Returns null when there is no focus row or when the focus row does not hold a Material.
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null)
			return null;
		if (!(gridItem.getData() instanceof Material))
			return null;
		return (Material) gridItem.getData();
	}
	
	
	protected boolean canEdit(Material mate) {
		if (mate != null) {
			// A material is editable only when it has content or is a composite type. Null is
			// never editable.
			if (!mate.hasContent() && !CostItemUtil.isCompsiteType(mate))
				return false;
			return true;
		}
		return false;
	}
	
	protected void handleEditBCP() {
		
		Material mate = getCurrentMaterial();		
		// Checks run in this order: a usable selection, then the price lock, then the choice
		// between the component dialog and the semi-finished-material dialog.
		if ( ( mate == null) || ! canEdit(mate)) {
			DialogAssistant.openInfomation("请选择要编辑的半成品/商品砼/构件");
			return;
		}
		
		if (mate.isLocked()){
			DialogAssistant.openInfomation("要编辑的半成品/商品砼/构件的价格被锁定，无法编辑！");
			return;
		}
		if (MaterialUtil.isGJMaterial(mate)) {
			GjContentsDialog dialog = new GjContentsDialog(getShell(), mate, costItem);
			// The grid is refreshed only when the dialog closes with OK.
			if (dialog.open() == Dialog.OK) {
				refreshGrid(mate);
			}

		} else {
			EditBCPMaterialDialog dialog = new EditBCPMaterialDialog(getShell(), this.costItem, mate, this.getApplyRange());
			if (dialog.open() == Dialog.OK) {
				refreshGrid(mate);
			}
		}

	}	
	
	
	protected void refreshGrid(Material mate) {

		int colIndex = 0;
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = (focusColumn == null) ? colIndex : grid.indexOf(focusColumn);

		// The focus column index is read before any change; it defaults to 0 when there is no
		// focus column. Selection is cleared even when the method returns early because the root
		// is null.
		grid.deselectAll();

		Project project = (Project) this.costItem.getRoot();
		if (project == null) {
			return;
		}

		// Resetting the input rebuilds the rows, so the row for this material is found again and
		// reselected in the remembered column. If it is no longer present, nothing stays selected.
		gridTreeViewer.setInput(project.getMaterialList());
		GridItem gridItem = GridUtil.findItem(grid, mate);
		if (gridItem != null) {
			grid.deselectAll();
			GridUtil.selectGridItem(gridTreeViewer, grid.indexOf(gridItem),	colIndex);
		}
	}	
	
	
}
