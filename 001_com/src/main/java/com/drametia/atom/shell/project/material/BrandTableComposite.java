/*
 * Shows a brand table (BrandTable of BrandDetail rows) in a Nebula GridTreeViewer, with a title
 * label above it, a button bar below it and a right-click menu on the grid. Insert, delete, paste,
 * Excel import and material selection all change brandTable directly, then refresh the viewer and
 * mark the active project view dirty through ProjectViewUtils. The material selection dialog and
 * the name-column cell editor hand chosen materials back through insertSelection. The shared
 * insertIndex and nextIndex fields are recomputed from the current selection just before they are
 * used. Row positions come from getInsertIndex: the index of the selected BrandDetail, the table
 * size when the creator row is selected, 0 for an empty table, and -1 otherwise.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.clipboard.BrandDetailClipBoardManager;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.util.grid.BrandTableContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.BrandTableCreatorDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.BrandTableDataViewer;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.shell.xls.dialog.ImportUserBrandDialog;
import com.drametia.atom.shell.xls.impl.BrandIdentify;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 品牌表Composite
 * 
 */
public class BrandTableComposite extends CommandComposite implements IRefreshable, ISelectionDialogReceiver,ICommonActionForView{
	
	/**
	 * The same scheme file is read to build the columns and is passed to the grid settings dialog,
	 * so both work on one column layout.
	 */
	private static final String LAYOUT_FILE ="brandTableGridScheme.xml";

	private Grid grid;
	private GridTreeViewer gridTreeViewer;
	/**
	 * openSelDialog, the cell editor and insertSelection all set this from getInsertIndex. REPLACE
	 * uses it as the row to overwrite, and INSERT increments it.
	 */
	private int insertIndex = 0;
	/**
	 * Target position for an INSERT in insertSelection, copied from insertIndex whenever that is
	 * recomputed.
	 */
	private int nextIndex = 0;
	
	/** grid 列数据生成器 */
	private ColumnGenerator generator;
	private BrandTableDataViewer brandTableDataViewer;
	private BrandTableCreatorDataViewer brandTableCreatorDataViewer;
	/**
	 * Null until createGridTreeViewer calls setBrandTable, which replaces null with a new empty
	 * BrandTable. After that it is never null.
	 */
	private BrandTable brandTable;
	
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public BrandTableComposite(Composite parent, int style) {
		super(parent, style);
		// Zero margins and spacing make the title, grid and button bar stack flush against each
		// other.
		GridLayout grly = new GridLayout(1, true);
		grly.marginHeight =0;
		grly.marginWidth =0;
		grly.verticalSpacing =0;
		this.setLayout(grly);
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Builds the title, then the grid, then the buttons, so they appear top to bottom in the
		// single-column layout.
		this.createControls(this);
	}

	/**
	 * 创建控件组
	 * @param parent
	 */
	private void createControls(Composite parent) {
		this.createTitle(parent);
		this.createGridTreeViewer(parent);
		this.createBottomComposite(parent);
		// Must run after createGridTreeViewer, because it reads the grid field to attach the menu.
		buildPopupMenu();
	}

	/**
	 * 创建右键
	 */
	private void buildPopupMenu() {
		// Insert, delete and import reuse the same adapter factories as the bottom buttons, so the
		// menu and the buttons behave the same. Each call builds a fresh listener.
		Menu menu = new Menu(grid);
		grid.setMenu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("插入");
		menuItem.setImage(ShareIcons.getIcons("添加.png"));
		menuItem.addSelectionListener(insertAdapter());
		MenuItem menuItem1 = new MenuItem(menu, SWT.CASCADE);
		menuItem1.setText("删除");
		menuItem1.setImage(ShareIcons.getIcons("delete.gif"));
		menuItem1.addSelectionListener(delAdpater());
		MenuItem menuItem2 = new MenuItem(menu, SWT.CASCADE);
		menuItem2.setText("导入Excel");
		menuItem2.setImage(ShareIcons.getIcons("import.gif"));
		menuItem2.addSelectionListener(importBrandExcel());
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem menuItem3 = new MenuItem(menu, SWT.CASCADE);
		menuItem3.setText("全部选中");
		menuItem3.addSelectionListener(selectedAll());
		MenuItem menuItem4 = new MenuItem(menu, SWT.CASCADE);
		menuItem4.setText("取消选择");
		menuItem4.addSelectionListener(deseleedctAll());
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem menuItem5 = new MenuItem(menu,SWT.CASCADE);
		menuItem5.setText("表格设置");
		menuItem5.setImage(ShareIcons.getIcons("GridSetting.png"));
		menuItem5.addSelectionListener(gridSet());
	}

	
	/**
	 * 表格设置dialog
	 * @return
	 */
	private SelectionAdapter gridSet() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Gets the viewer and LAYOUT_FILE, so the column settings edited here match the
				// scheme read when the grid was built.
				GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), gridTreeViewer,LAYOUT_FILE);
				dialog.open();
			}
		};
	}
	
	/**
	 * 取消选择
	 * @return
	 */
	private SelectionAdapter deseleedctAll() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				grid.deselectAll();
			}
		};
	}
	
	/**
	 * 全部选中
	 * @return
	 */
	private SelectionAdapter selectedAll() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				grid.selectAll();
			}
		};
	}

	/**
	 * 弹出材料选择dialog
	 * @return
	 */
	private SelectionAdapter openDialogAdpater() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openSelDialog(OperationType.ADD);
			}
		};
		
	}
	/**
	 * 弹出材料选择dialog
	 * @param operationType
	 */
	public void openSelDialog(OperationType operationType) {
		// A result of -1 means the table has rows but no BrandDetail or creator row is selected.
		// In that case the dialog is not opened.
		insertIndex = getInsertIndex();
		if (insertIndex < 0) {
			openInformation("请先选择行！");
			return;
		}
		nextIndex = insertIndex;
		// Registers this composite as the receiver, so the materials picked in the dialog arrive
		// through insertSelection with the given operation type.
		SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.PROJECT_MATERIAL,operationType);
		dialog.setSelectionDialogReceiver(this);
		dialog.open();
	}

	/**
	 * 删除adapter
	 * @return
	 */
	private SelectionAdapter delAdpater() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				delete();
			}
		};
	}
	
	/**
	 * 插入adapter
	 * 
	 * @return
	 */
	private SelectionAdapter insertAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInsert();
				// Marks the view dirty after the click, whether or not doInsert added a row.
				ProjectViewUtils.setActiveDirty(true);
			}
		};
	}
	
	/**
	 * 插入新行
	 */
	public void doInsert() {
		// Example: with rows A, B and C and B selected, index is 1; with the creator row selected
		// it is 3; with an empty table it is 0.
		int index = this.getInsertIndex();
		if (index < 0) {
			this.openInformation("请选择要插入的行！");
			return;
		}
		// The row number is captured before the refresh and reselected afterwards, so the
		// selection stays at the same grid position, not with the same object.
		int selectionIndex = grid.getSelectionIndex();
		BrandDetail brandDetail =new BrandDetail();
		brandDetail.setName("新材料");
		// New rows start with the fixed name "新材料" and are then edited through the name column.
		brandTable.insert(index, brandDetail);
		grid.deselectAll();
		gridTreeViewer.refresh();
		grid.setSelection(selectionIndex);
	}
	
	
	/**
	 * 品牌大类导入Excel
	 * 
	 * @return
	 */
	private SelectionAdapter importBrandExcel() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog gets the live brandTable and a BrandIdentify. The viewer is refreshed
				// and the view marked dirty only when the dialog closes with OK.
				ImportUserBrandDialog dialog = new ImportUserBrandDialog(Display.getCurrent().getActiveShell(), brandTable, new BrandIdentify());
				if (dialog.open() == Dialog.OK) {
					GridUtil.refreshGrid(gridTreeViewer);
					ProjectViewUtils.setActiveDirty(true);
				}
			}
		};
	}
	
	/**
	 * 添加grid key事件（包括删除）
	 * @param grid
	 */
	private void addGridEvent(Grid grid) {
		grid.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Delete is matched on the DEL character. Copy and paste detection is left to
				// EventUtil.
				if (e.character == SWT.DEL) {
					delete();
				}else if(EventUtil.isCopyKeyEvent(e)){
					doCopy();
				}else if(EventUtil.isPasteKeyEvent(e)){
					doPaste();
				}
			}
		});
	}

	private void delete() {
		// getSelectedItems returns null, not an empty list, when the table is empty or no
		// BrandDetail is selected.
		List<BrandDetail> brandDetails = getSelectedItems();
		if(CollectionUtil.isEmpty(brandDetails)){
			openInformation("请选择要删除的行！");
			return;
		}
		// The selected row number is taken before removal, so after the refresh the same position
		// is selected again.
		int	selectionIndex= grid.getSelectionIndex();
		// Nothing is removed unless the user confirms.
		if (openConfirm("确定删除？")) {
			if (CollectionUtil.isEmpty(brandDetails)) {
				return;
			}
			for (BrandDetail brandDetail : brandDetails) {
				// Rows are removed by object, one per selected BrandDetail, so a multi-row
				// selection that is not contiguous works.
				brandTable.remove(brandDetail);
			}
			grid.deselectAll();
			gridTreeViewer.refresh();
			grid.setSelection(selectionIndex);
			ProjectViewUtils.setActiveDirty(true);
		}
	}
	
	/**
	 * 拿到选中行的索引
	 * @return
	 */
	private int getInsertIndex() {
		// An empty table yields 0, so insert and material selection work with no selection at all.
		if (brandTable.size() <= 0) {
			return 0;
		}
		// Only the first selected item decides the index, even when several rows are selected.
		GridItem item = GridUtil.getFirstSelectItem(gridTreeViewer);
		if (item != null) {
			Object obj = item.getData();
			if (obj instanceof BrandDetail) {// 点击到的是具体的品牌大类
				return brandTable.indexOf((BrandDetail) obj);
			} else if (obj instanceof GridItemCreator) {// 点击到的是creator，则放到最后一行
				return brandTable.size();
			}
		}
		// Reached when nothing is selected or the selected row holds neither a BrandDetail nor the
		// creator.
		return -1;
	}
	
	/**
	 * 拿到选中行的数据
	 * @return
	 */
	private List<BrandDetail> getSelectedItems() {
		if (brandTable.size() <= 0) {
			return null;
		}
		List<BrandDetail> list = new ArrayList<BrandDetail>();
		// Rows are taken in on-screen order, and any creator row in the selection is skipped.
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		for (GridItem item : items) {
			if (item.getData() instanceof BrandDetail) {
				list.add((BrandDetail) item.getData());
			}
		}
		if (!list.isEmpty()) {
			return list;
		}
		return null;
	}
	

	/**
	 * 创建底部按钮的编辑区
	 * 
	 * @param parent
	 */
	private void createBottomComposite(Composite parent) {
		Composite container = new Composite(parent, SWT.BORDER);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Six columns, one for each of the six buttons, keep them in a single row.
		GridLayout bodyLayout = new GridLayout(6, false);
		bodyLayout.marginLeft = 2;
		bodyLayout.horizontalSpacing = 2;
		container.setLayout(bodyLayout);

		Button insertBtn = new Button(container, SWT.NONE);
		insertBtn.setText("插入");
		insertBtn.addSelectionListener(insertAdapter());

		Button delBtn = new Button(container, SWT.NONE);
		delBtn.setText("删除");
		delBtn.addSelectionListener(delAdpater());
		
		Button showDialogBtn = new Button(container, SWT.NONE);
		showDialogBtn.setText("选择材料");
		showDialogBtn.addSelectionListener(openDialogAdpater());
		
		Button importExcelBtn = new Button(container, SWT.NONE);
		importExcelBtn.setText("导入Excel");
		importExcelBtn.addSelectionListener(importBrandExcel());
		
		Button copyBtn = new Button(container, SWT.NONE);
		copyBtn.setText("复制");
		copyBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopy();
			}
		});
		
		Button pasteBtn = new Button(container, SWT.NONE);
		pasteBtn.setText("粘贴");
		pasteBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				doPaste();
			}
		});
	}
	
	/**
	 * 粘贴行
	 */
	protected void doPaste() {
		// The clipboard comes from BrandDetailClipBoardManager.getInstance, so rows copied
		// elsewhere through the same manager can be pasted here.
		if(BrandDetailClipBoardManager.getInstance().isEmpty()){
			openInformation("未复制品牌信息，无法粘贴！");
			return;
		}
		GridItem firstSelectItem = GridUtil.getFirstSelectItem(gridTreeViewer);
		// Stays -1 when nothing or only the creator row is selected, which makes the paste append
		// at the end.
		int index=-1;
		if(firstSelectItem!=null&&(firstSelectItem.getData() instanceof BrandDetail)){
			index=brandTable.indexOf((BrandDetail)firstSelectItem.getData());
		}
		List<BrandDetail> toPaste = BrandDetailClipBoardManager.getInstance().getDataFromClipBoard();
		try {
			if(index==-1){
				for(BrandDetail brandDetail : toPaste){
					// Each row is cloned, so the table never holds the clipboard's own objects and
					// repeated pastes give independent rows.
					this.brandTable.add(brandDetail.clone());
				}
			}else{
				for(BrandDetail brandDetail : toPaste){
					this.brandTable.insert(index,brandDetail.clone());
					// Advancing the index keeps clipboard order. Example: selected row at 2 and
					// clipboard [X, Y] gives X inserted at 2 and Y at 3.
					index=index+1;
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		this.gridTreeViewer.refresh();
		ProjectViewUtils.setActiveDirty(true);
	}
	/**
	 * 复制行
	 */
	protected void doCopy() {
		List<GridItem> selectedItemsByUIOrder = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		List<BrandDetail> selectItems = new ArrayList<BrandDetail>();
		// Only BrandDetail rows are copied; a selected creator row is ignored.
		if(!CollectionUtil.isEmpty(selectedItemsByUIOrder)){
			for(GridItem gridItem : selectedItemsByUIOrder){
				if(gridItem.getData() instanceof BrandDetail){
					selectItems.add((BrandDetail)gridItem.getData());
				}
			}
		}
		if(CollectionUtil.isEmpty(selectItems)){
			this.openInformation("请选择要复制的品牌信息！");
			return;
		}
		// Hands the selected rows to the clipboard manager.
		BrandDetailClipBoardManager.getInstance().addSrcsToClipBoard(selectItems);
	}
	
	/**
	 * 创建标题
	 * 
	 * @param parent
	 */
	private void createTitle(Composite parent) {
		Composite container = new Composite(parent, SWT.BORDER);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout bodyLayout = new GridLayout();
		container.setLayout(bodyLayout);
		Label title = new Label(container, SWT.NONE);
		title.setText("主要材料设备品牌选用表");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalAlignment = SWT.CENTER;
		title.setLayoutData(gridData);
		FontData fontData = title.getFont().getFontData()[0];
		fontData.height = 13f;
		fontData.setStyle(SWT.BOLD);
		// The title font is taken from ResourceManager using the current font's name, at size 13
		// and bold.
		Font boldFont = ResourceManager.getFont(fontData.getName(), 13, SWT.BOLD);
		title.setFont(boldFont);
	}

	/**
	 * 创建表格
	 * @param parent
	 * @return
	 */
	private Composite createGridTreeViewer(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout bodyLayout =LayOutUtil.createFillGridLayout();
		container.setLayout(bodyLayout);
		
		// initGrid must run first, because the column generator needs gridTreeViewer.
		this.initGrid(container);
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(LAYOUT_FILE);
		generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// Columns must exist before createEditingSupport, which looks up the "name" column viewer.
		generator.generateColumns();
		this.createEditingSupport();
		// At construction the field is still null, so this installs a new empty BrandTable. The
		// creator viewer does not exist yet, so setBrandTable skips it.
		this.setBrandTable(brandTable);
		// The creator data viewer keeps its own reference to the table. Later setInputData calls
		// update it through setBrandTable.
		brandTableCreatorDataViewer=new BrandTableCreatorDataViewer(brandTable);
		brandTableDataViewer=new BrandTableDataViewer();
		// Data viewers are registered by row class: one for ordinary BrandDetail rows and one for
		// the GridItemCreator row.
		generator.registDataViewer(BrandDetail.class, brandTableDataViewer);
		generator.registDataViewer(GridItemCreator.class, brandTableCreatorDataViewer);
		gridTreeViewer.setContentProvider(new BrandTableContentProvider());
		gridTreeViewer.setInput(brandTable);
		return container;
	}
	

	/**
	 * 初始化表格
	 * @param container
	 */
	private void initGrid(Composite container) {
		// SWT.MULTI allows the multi-row selections used by delete and copy.
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		addGridEvent(grid);
		
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		// Cell selection matches the way insertSelection puts focus on a single cell of the new
		// row.
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);
	}

	/**
	 * 设置grid内容
	 * @param brandTable
	 */
	public void setInputData(BrandTable brandTable) {
		// A null argument becomes a new empty table, and the creator viewer is pointed at the same
		// table before the viewer input is reset.
		brandTable=this.setBrandTable(brandTable);
		gridTreeViewer.setInput(brandTable);
	}
	
	/**
	 * 设置品牌表
	 * @param brandTable
	 */
	private BrandTable setBrandTable(BrandTable brandTable) {
		if(null==brandTable){
			brandTable=new BrandTable();
		}
		this.brandTable=brandTable;
		// Null only during the first call from createGridTreeViewer, before the creator viewer is
		// created.
		if(null!=this.brandTableCreatorDataViewer){
			this.brandTableCreatorDataViewer.setBrandTable(brandTable);
		}
		return brandTable;
	}


	@Override
	public void performRefresh() {
		
	}


	/**
	 * 创建表格编辑
	 */
	@SuppressWarnings("rawtypes")
	private void createEditingSupport() {
		// Only the "name" column gets this editing support; the other columns keep what
		// ColumnGenerator gave them.
		final String fieldName = "name";
		(generator.getColumnViewers().get(fieldName)).setEditingSupport(new DefaultEditingSupport(gridTreeViewer, fieldName,generator.getDataViewers()) {
			private AddMateCellEditor cellEditor = null;
			
			@Override
			public CellEditor getCellEditor(Object element) {
				// BrandDetail rows and the creator row share one AddMateCellEditor. It opens in
				// REPLACE mode on an existing row and in ADD mode on the creator row.
				if ((element instanceof BrandDetail || element instanceof GridItemCreator)&&"name".equals(super.getFieldName())) {
					// Created once and registered with the viewer once, then reused for every
					// later edit.
					if (cellEditor == null) {
						cellEditor = new AddMateCellEditor(grid, BrandTableComposite.this);
						gridTreeViewer.addNewCellEditor(cellEditor);
					}
					// Records the row position before editing starts, so a replace from the editor
					// knows which row to overwrite.
					insertIndex = getInsertIndex();	
					nextIndex=insertIndex;
					if (element instanceof BrandDetail) {
						cellEditor.setOperationType(OperationType.REPLACE);
					} else if (element instanceof GridItemCreator) {
						cellEditor.setOperationType(OperationType.ADD);
					} 
					return cellEditor;
				} else {
					// Any other element resets both indices to 0 and falls back to the default
					// editor.
					insertIndex = 0;
					nextIndex = 0;
				}
				return super.getCellEditor(element);
			}
		});
		
	}

	@Override
	public Composite getCurrentComposite() {
		return null;
	}

	/**
	 * 导入选中记录
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// Recomputes both indices from the selection at call time, overriding the values set when
		// the dialog or editor was opened.
		insertIndex = getInsertIndex();
		nextIndex = insertIndex;
		BrandDetail brandDetail= null;
		// A GridItem is unwrapped to its data, so callers may pass either the grid row or the
		// model object.
		if(element instanceof GridItem){
			GridItem gi= (GridItem)element;
			element=gi.getData();
		}
		// A MaterialDataModel gives name, spec, unit and price. A Material also gives its market
		// price, plus brand trade mark and factory when it has a brand. Any other type adds
		// nothing.
		if (element instanceof MaterialDataModel) {
			MaterialDataModel materialDataModel = (MaterialDataModel) element;
			brandDetail =new BrandDetail();
			brandDetail.setName(materialDataModel.getName());
			brandDetail.setMspec(materialDataModel.getSpec());
			brandDetail.setCalcUnit(materialDataModel.getUnit());
			brandDetail.setPrice(materialDataModel.getPrice());
		}else if(element instanceof Material){
			Material material =(Material)element;
			brandDetail =new BrandDetail();
			brandDetail.setName(material.getName());
			brandDetail.setMspec(material.getMspec());
			brandDetail.setCalcUnit(material.getCalcUnit());
			brandDetail.setPrice(material.getMarketPrice());
			if(material.getBrand()!=null){
				brandDetail.setBrandName(material.getBrand().getTradeMark());
				brandDetail.setFactory(material.getBrand().getFactory());
			}
		}
		if (brandDetail != null) {
			if (operationType == OperationType.ADD) {
				// ADD always appends, whatever the selection.
				brandTable.add(brandDetail);
			} else if (operationType == OperationType.INSERT && nextIndex >= 0) {
				// INSERT places the row at nextIndex and bumps only insertIndex, so nextIndex is
				// unchanged.
				insertIndex=insertIndex+1;
				brandTable.insert(nextIndex, brandDetail);
			} else if (operationType == OperationType.REPLACE && insertIndex >= 0) {
				// Example: with three rows and the creator row selected, insertIndex is 3, which
				// is not below 3, so the user is asked to pick a row and nothing changes.
				if (insertIndex >= brandTable.size()) {
					openInformation("请选择要替换的行！");
					return 0;
				}
				// Replace removes the row at insertIndex and inserts the new row at the same
				// position.
				brandTable.remove(insertIndex);
				brandTable.insert(insertIndex, brandDetail);
			}
			grid.deselectAll();
			gridTreeViewer.refresh();
			// Finds the grid item for the new row, scrolls it into view and focuses it. It then
			// clears the row selection and selects only the cell in the first visible column.
			GridItem targetItem = GridUtil.findItem(grid, brandDetail);
			if (targetItem != null) {
				grid.deselectAll();
				grid.showItem(targetItem);
				grid.setFocusItem(targetItem);
				grid.select(grid.indexOf(targetItem));
				grid.deselectAll();
				int index = grid.indexOf(targetItem);
				grid.selectCell(new Point(GridUtil.getFirstVisbleColumn(grid), index));
			}
		}
		// The return value is always 0.
		return 0;
	
	}

	/**
	 * 执行操作
	 */
	@Override
	public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
		// Only DELETE, ADD and INSERT are handled; any other action id does nothing.
		if(commonActionIdEnum.equals(CommonActionIdEnum.DELETE)){
			this.delete();
		}else if(commonActionIdEnum.equals(CommonActionIdEnum.ADD)){
			this.openSelDialog(OperationType.ADD);
		}else if(commonActionIdEnum.equals(CommonActionIdEnum.INSERT)){
			this.doInsert();
		}
	}

	/**
	 * 构建按钮状态
	 */
	@Override
	public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
		// Up and down are reported as disabled; add, insert and delete are enabled.
		Map<CommonActionIdEnum, Boolean> result = new HashMap<CommonActionIdEnum, Boolean>();
		result.put(CommonActionIdEnum.UP, false);
		result.put(CommonActionIdEnum.DOWN, false);
		result.put(CommonActionIdEnum.ADD, true);
		result.put(CommonActionIdEnum.INSERT, true);
		result.put(CommonActionIdEnum.DELETE, true);
		return result;
	}
	
	

}
