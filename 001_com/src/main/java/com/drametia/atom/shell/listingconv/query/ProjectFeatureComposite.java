/*
 * Builds and runs a panel for viewing and editing the ListingFeature rows of one Listing, in two
 * layouts stacked inside sashFormFeature: a text layout and a standard layout. The text layout is
 * a multi-line text box filled from listing.getFeatures(), two push buttons, option check boxes, a
 * two-column feature grid and an edit toolbar. The standard layout is a grid with an extra
 * isContain column shown as a check mark, plus its own toolbar. setListing stores the listing and
 * feeds the same feature list to both grids. Cell edits and isContain toggles write into the
 * ListingFeature objects, refresh the listing grid and both feature grids through refreshGrid, and
 * mark the active project view dirty. refreshCompositeStatus locks or unlocks every control at
 * once, and getFeatureGrid/getFeatureGridTreeViewer pick the grid from
 * listing.isFeatureStandardModel().
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.extend.clipboard.FeatureClipBoardManager;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureTableCommand;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.uimemento.CompositeUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.GridCompositeUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.TextMemento;
import com.drametia.atom.shell.util.inf.IProjectFeatureComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyCommandDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 项目特征编辑面板
 * 
 */
public class ProjectFeatureComposite extends CommandComposite implements IProjectFeatureComposite, SpecialCharObserver, IUIBackup {
	/**
	 * Column scheme for the text-layout grid, read in createGridTreeViewer; the columns it yields
	 * are kept in lstColumnProperty and indexed by focus column in insertSpecialChar.
	 */
	private static final String LAYOUT_FILE = "projectFeatureGridScheme.xml";
	/**
	 * Column scheme for the standard grid; it must define columns with the field names "name",
	 * "value" and "isContain", because those are fetched by name from the column generator's map.
	 */
	private static final String LAYOUT_FILE_STANDARD = "projectFeatureGridSchemeStandard.xml";
	/**
	 * Listing being shown, set only by setListing; null clears the text box and gives both grids
	 * null input. getInsertIndex, getFeatureGrid and getFeatureGridTreeViewer read it without a
	 * null check, so setListing with a listing must come first.
	 */
	private Listing listing;
    /**
     * setListingFeature2Text resets this to false before it rewrites the text box, so anything
     * reacting to that programmatic setText can tell it apart from a user edit; other code sets it
     * through setModifyByEdit.
     */
    private boolean isModifyByEdit;		// 判断文本中的模型是否在widgetText编辑事件中改变的，否则，通过selectionChange改变的
    
    // 文本模式下，项目特征表格
    private List<ColumnProperty> lstColumnProperty;
	/**
	 * Plain editing support for the text grid's "value" column, without the refresh and dirty-flag
	 * override the standard grid adds.
	 */
	private ProjectFeatureEditingSupport projectFeatureEditingSupport;
	private GridTreeViewer projectFeatureGridTreeViewer;
	/**
	 * Data viewer that maps ListingFeature fields to the text grid's cells; insertSpecialChar
	 * writes through it.
	 */
	private EasyCommandDataViewer easyDataViewer;
	private Grid projectFeatureGrid;
    /**
     * Assigned by setListing after both grids get their input; refreshGrid skips it while it is
     * null.
     */
    private GridTreeViewer listingGridTreeViewer;		// 清单表格，用于refresh重绘
    
    /** 项目特征文本框 */
	public Text txtProjectFeature;
	
	private ToolItem btnChangeModel;		// 项目特征表格标准或自定义模式切换
	private ToolItem btnSameCharacter;		// 相同项目特征
	private ToolItem btnInsert;			//插入
	private ToolItem btnAdd;			// 添加按钮
	private ToolItem btnDel;			// 删除按钮
	private ToolItem btnUp;			// 向上移动按钮
	private ToolItem btnDown;			// 向下移动按钮
	private ToolItem btnCopy;			// 复制按钮
	private ToolItem btnPast;			// 粘贴按钮
	private Button btnSingle;			// 单个
	private Button btnTotal;			// 全部
	private ToolItem btnQuotaName;			// 定额名称
	private ToolItem btnWorkContent;			// 工作内容
	private Button btnSeqNo;			// 特性序号
	private Button btnFeatureName; 		// 特征名称
	private Button btnDescription;		// 包含空描述的项目特征
	/**
	 * Built as a check button; its enabled state is set to btnSeqNo's selection each time btnSeqNo
	 * is clicked.
	 */
	private HButton btnLxXH;			// 序号项目特征序号从1开始
	
	/** 分隔面板，用于容纳项目特征 */
	private SashForm sashForm;				
	/**
	 * Outer sash holding sashForm (text layout) first and sashFormStd (standard layout) second;
	 * its weights decide which layout is visible.
	 */
	private SashForm sashFormFeature;
	/**
	 * Holds the standard layout; it shows only when sashFormFeature gives it a nonzero weight.
	 */
	private SashForm sashFormStd;
	
	// 标准模式下，插入
	private ToolItem btnInsertStd;
	// 标准模式下，添加按钮
	private ToolItem btnAddStd;
	// 标准模式下，删除
	private ToolItem btnDelStd;
	// 标准模式下，上移
	private ToolItem btnUpStd;
	// 标准模式下，下移
	private ToolItem btnDownStd;
	// 标准模式下，复制
	private ToolItem btnCopyStd;
	// 标准模式下，粘贴
	private ToolItem btnPastStd;
	// 标准模式和文本模式下切换
	private ToolItem btnChangeModelStd;
		
	// 标准模式下，表格列属性
	private List<ColumnProperty> lstColumnPropertyStd;
	// 标准模式下，项目特性表格
	private GridTreeViewer projectFeatureGridTreeViewerStd;
	// 标准模式下数据视图
	private ProjectFeatureTableDataViewer projectFeatureTableDataViewer;
	// 标准模式下，项目特征表格编辑
	private ProjectFeatureEditingSupport projectFeatureEditingSupportStd;
	// 标准模式下，项目特征表格
	private Grid projectFeatureGridStd;
	//包含数据列对号
	protected static final String RIGHT_TAG = "√";
    
    /**
     * Compared with the clicked column's header text in handleSelect, so it must equal the header
     * of the isContain column in the standard scheme.
     */
    private static final Object IS_CONTAINNAME = "显示";
    private boolean canModify = true;
	/**
	 * 构造函数
	 * 
	 * @param parent
	 * @param style
	 */
	public ProjectFeatureComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		// Zero margins let the outer sash fill the whole panel.
		setLayout(gridLayout);
		
		// 新建分隔面板，用于项目特征的容纳
		sashFormFeature = new SashForm(this, SWT.NONE);
		// Grabs both directions so the visible layout takes all space the parent gives.
		sashFormFeature.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// First child of sashFormFeature, so it takes the first weight, 100 at start.
		sashForm = new SashForm(sashFormFeature, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
		// Two columns: the text box area on the left and the narrow push-button column beside it.
		Composite cmpTextButton = new Composite(sashForm, SWT.NONE);
		GridLayout glCmpTextButton = new GridLayout(2, false);
		glCmpTextButton.marginWidth = 0;
		glCmpTextButton.marginHeight = 0;
		cmpTextButton.setLayout(glCmpTextButton);
	
		// 创建左侧工作内容文本框
		createWorkContentText(cmpTextButton);
		
		// 创建生成按钮区域
		createButton(cmpTextButton);
		
		// 创建右侧表格面板区域
		createRightComposite(sashForm);
		
		// Splits the text layout evenly between the text area and the right-hand grid panel.
		sashForm.setWeights(new int[] {50, 50});
		
		// 创建标准模式区域
		sashFormStd = new SashForm(sashFormFeature, SWT.HORIZONTAL);
		// Second child of sashFormFeature, so it takes the second weight.
		sashFormStd.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createStandardComposite(sashFormStd);
		// All width goes to the text layout; the standard layout stays at zero width until the
		// weights are changed through getSashFormFeature.
		sashFormFeature.setWeights(new int[] {100, 0});
		
		// Registers with the special-character dialog, which then calls insertSpecialChar for the
		// controls given by getObserverControl.
		SpecialCharDialog.getInstance().registerObserver(this);
	}

	/**
	 *  创建左侧工作内容文本框
	 * 
	 * @param parent
	 */
	private void createWorkContentText(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Tool items for layout switching, same-listing reference, quota name and work content;
		// this class attaches no selection listener to them.
		ToolBar toolBar = new HToolBar(composite, SWT.RIGHT | SWT.FLAT);
		btnChangeModel = WidgetFactory.createToolItem(toolBar, "表格模式", ShareIcons.getIcons("refresh.png"));
		btnChangeModel.setToolTipText("切换为表格模式");
		btnSameCharacter = WidgetFactory.createToolItem(toolBar, "引用相同清单", ShareIcons.getIcons("引用相同清单.png"));
		btnSameCharacter.setToolTipText("引用相同清单特征值");
		btnQuotaName = WidgetFactory.createToolItem(toolBar, "定额名称", ShareIcons.getIcons("定额名称.png"));
        btnQuotaName.setToolTipText("使用定额名称作为清单特征值");
        btnWorkContent = WidgetFactory.createToolItem(toolBar, "工作内容", ShareIcons.getIcons("工作内容.png"));
        btnWorkContent.setToolTipText("使用工作内容作为特征值");

		// Multi-line wrapping box; setListingFeature2Text fills it with one feature per line.
		txtProjectFeature = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		txtProjectFeature.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	}

	/**
	 *  创建生成按钮区域
	 * 
	 * @param parent
	 */
	private void createButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// Fills vertically so the inner button block can be centred against the text box height.
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));

        Composite cmpButton = new Composite(composite, SWT.NONE);
        GridLayout glCmpButton = new GridLayout();
        glCmpButton.marginWidth = 5;
        glCmpButton.verticalSpacing = 3;
        cmpButton.setLayout(glCmpButton);
        cmpButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        // One layout data object is set on both buttons: 40 pixels wide, centred, default height.
        GridData btnGridData = new GridData(40, SWT.DEFAULT);
        btnGridData.horizontalAlignment = SWT.CENTER;

        // Only the widget is built here; neither push button gets a listener in this class, and
        // both are reached through getBtnSingle and getBtnTotal.
        btnSingle = new Button(cmpButton, SWT.PUSH);
        btnSingle.setToolTipText("增加单个项目特征");
        btnSingle.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/单个.png"));
        btnSingle.setLayoutData(btnGridData);
        
        btnTotal = new Button(cmpButton, SWT.PUSH);
        btnTotal.setToolTipText("增加全部项目特征");
        btnTotal.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/全部.png"));
        btnTotal.setLayoutData(btnGridData);
	}
	
	/**
	 * 创建右侧表格面板区域
	 * 
	 * @param parent
	 */
	private void createRightComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout();
		glComposite.verticalSpacing = 0;
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);

		// Creation order sets row order in the single-column layout: check boxes on top, grid in
		// the middle, toolbar at the bottom.
		createCheckButton(composite);	// 包含特征序号等按钮
		createGridTreeViewer(composite);	// 项目特征表格
		createToolBar(composite);	// 新增，删除，上移，下移按钮
	}
	
	/**
	 * 创建工具栏
	 * 
	 * @param parent
	 */
	private void createToolBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		composite.setLayout(gridLayout);
		
		// Text-layout edit tools; refreshCompositeStatus and refreshCopyNPasteBtn manage their
		// enabled state.
		ToolBar toolBar = new ToolBar(composite, SWT.RIGHT | SWT.FLAT);
		btnInsert = WidgetFactory.createToolItem(toolBar, "插入", ShareIcons.getIcons("InsertSelect.png"));
		btnInsert.setToolTipText("插入项目特征");
		btnAdd = WidgetFactory.createToolItem(toolBar, "添加", ShareIcons.getIcons("添加.png"));
		btnAdd.setToolTipText("添加项目特征");
		btnDel = WidgetFactory.createToolItem(toolBar, "删除", ShareIcons.getIcons("delete.gif"));
		btnDel.setToolTipText("删除项目特征");
		btnCopy = WidgetFactory.createToolItem(toolBar, "复制", ShareIcons.getIcons("复制.png"));
		btnCopy.setToolTipText("复制项目特征");
		btnPast = WidgetFactory.createToolItem(toolBar, "粘贴", ShareIcons.getIcons("粘贴.png"));
		btnPast.setToolTipText("粘贴项目特征");
		btnUp = WidgetFactory.createToolItem(toolBar, "上移", ShareIcons.getIcons("上移.png"));
		btnUp.setToolTipText("向上移动");
		btnDown = WidgetFactory.createToolItem(toolBar, "下移", ShareIcons.getIcons("下移.png"));
		btnDown.setToolTipText("向下移动");
	}
	
	 /**
	 * 创建复选框区域
	 * 
	 * @param parent
	 */
	private void createCheckButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Five columns for four check boxes keeps them on one row.
		GridLayout glComposite = new GridLayout(5, false);
        glComposite.horizontalSpacing = 10;
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 2;
		composite.setLayout(glComposite);

		btnSeqNo = WidgetFactory.createCheckButton(composite, "包含特征序号", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Starting from 1 only matters when sequence numbers are included, so that option
				// is enabled only while btnSeqNo is checked.
				btnLxXH.setEnabled(btnSeqNo.getSelection());
			}
		});
		
		btnSeqNo.setToolTipText("生成的项目特征中包含特征序号");
		
		// No listener; its state is read through getBtnLxXH.
		btnLxXH = WidgetFactory.createCheckButton(composite, "序号从1开始", null);

		btnFeatureName = new Button(composite, SWT.CHECK);
		btnFeatureName.setText("包含特征名称");
		btnFeatureName.setToolTipText("生成的项目特征中包含特征名称");

		// When unchecked, addSingleFeatureCheck rejects a row whose second column is blank.
		btnDescription = new Button(composite, SWT.CHECK);
		btnDescription.setText("包含空描述的项目特征");
		btnDescription.setToolTipText("生成的项目特征中包含特征描述为空的项目特征");
	}

	/**
	 * 创建项目特征表格
	 * 
	 * @param parent 表格控件的父容器 
	 */
	private void createGridTreeViewer(Composite parent) {
		// 新建项目特征树表格
		projectFeatureGridTreeViewer = new GridTreeViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// 表格上的事件注册
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(projectFeatureGridTreeViewer);
        
        // 读取表格显示方案
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// 读入方案文件中的列属性
		GridProperty gridProperty = columnPropertyPersistent.readScheme(LAYOUT_FILE);

		// Kept for insertSpecialChar, which maps the grid's focus column to a field name through
		// this list.
		lstColumnProperty = gridProperty.getColumns();
		// 创建表格内部的列以及各列的数据视图
		ColumnGenerator columnGenerator = new ColumnGenerator(projectFeatureGridTreeViewer, gridProperty);
		
		// Registered for ListingFeature so generated columns read and write ListingFeature fields
		// by the field names in the scheme.
		easyDataViewer = new EasyCommandDataViewer();
        columnGenerator.registDataViewer(ListingFeature.class, easyDataViewer);
        
		// 项目特征表格添加内容，编辑，标签提供器的列
        columnGenerator.generateColumns();

		// 设置单元格编辑器和单元格标签的提供器
		projectFeatureEditingSupport = new ProjectFeatureEditingSupport(projectFeatureGridTreeViewer, "value", columnGenerator.getDataViewers());
		// The "value" column is looked up by field name; a scheme without it makes get return null
		// here.
		columnGenerator.getColumnViewers().get("value").setEditingSupport(projectFeatureEditingSupport);
		
		// 处理名称的编辑属性
		handleNameEditingSupport(columnGenerator, projectFeatureGridTreeViewer);
		// 处理名称列的LabelProvider
		handleNameLabelProvider(columnGenerator);
		
		// 设置表格内容提供器
		projectFeatureGridTreeViewer.setContentProvider(new CommonContentProvider());
		
		// 创建表格
		projectFeatureGrid = projectFeatureGridTreeViewer.getGrid();
		projectFeatureGrid.setLinesVisible(true);
		projectFeatureGrid.setHeaderVisible(true);
		// Cell selection makes getFocusCell return a column and a row, which insertSpecialChar,
		// addSingleFeatureCheck and getFocusItem rely on.
		projectFeatureGrid.setCellSelectionEnabled(true);
		projectFeatureGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 表格大小变化时按比例调整列宽
		projectFeatureGrid.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Grid grid = (Grid) e.widget;
				// Client width is cut into fifths and shared 2:3; e.g. width 500 gives a unit of
				// 100, so column 0 is 200 and column 1 is 300, and with width 503 the 3 leftover
				// pixels stay unused.
				int width = grid.getClientArea().width / 5;
				int columnCount = grid.getColumnCount();
				// Two ratios, so the text scheme must yield no more than two columns.
				int[] multi = {2, 3};
				for (int i = 0; i < columnCount; i++) {
					grid.getColumn(i).setWidth(width * multi[i]);
				}
			}
		});
		
	}

	/**
	 * 创建标准模式
	 * 
	 * @param parent
	 */
	private void createStandardComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout();
		glComposite.verticalSpacing = 0;
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		
		// Same top-to-bottom order as the text layout: switch bar, grid, toolbar.
		createStandardCheckButton(composite);	// 标准模式下模式切换按钮
		createStandardGridTreeViewer(composite);	// 标准模式下项目特征表格
		createStandardToolBar(composite);	// 标准模式下新增，删除，上移，下移按钮
	}
	
	/**
	 * 创建标准模式下按钮栏
	 * 
	 * @param parent
	 */
	private void createStandardToolBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		composite.setLayout(gridLayout);
		
		ToolBar toolBar = new ToolBar(composite, SWT.RIGHT | SWT.FLAT);
		// Standard-layout copies of the edit tools, locked and unlocked together with the
		// text-layout ones in refreshCompositeStatus.
		btnInsertStd = WidgetFactory.createToolItem(toolBar, "插入", ShareIcons.getIcons("InsertSelect.png"));
		btnInsertStd.setToolTipText("插入项目特征");
		btnAddStd = WidgetFactory.createToolItem(toolBar, "添加", ShareIcons.getIcons("添加.png"));
		btnAddStd.setToolTipText("添加项目特征");
		btnDelStd = WidgetFactory.createToolItem(toolBar, "删除", ShareIcons.getIcons("delete.gif"));
		btnDelStd.setToolTipText("删除项目特征");
		btnCopyStd = WidgetFactory.createToolItem(toolBar, "复制", ShareIcons.getIcons("复制.png"));
		btnCopyStd.setToolTipText("复制项目特征");
		btnPastStd = WidgetFactory.createToolItem(toolBar, "粘贴", ShareIcons.getIcons("粘贴.png"));
		btnPastStd.setToolTipText("粘贴项目特征");
		btnUpStd = WidgetFactory.createToolItem(toolBar, "上移", ShareIcons.getIcons("上移.png"));
		btnUpStd.setToolTipText("向上移动");
		btnDownStd = WidgetFactory.createToolItem(toolBar, "下移", ShareIcons.getIcons("下移.png"));
		btnDownStd.setToolTipText("向下移动");
	}
	
	/**
	 * 创建标准模式下模式切换按钮栏
	 * 
	 * @param parent
	 */
	private void createStandardCheckButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Five-column layout that holds only the toolbar with the switch item.
		GridLayout glComposite = new GridLayout(5, false);
		glComposite.horizontalSpacing = 10;
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 2;
		composite.setLayout(glComposite);
        
		//切换为文本模式
		ToolBar toolBar = new HToolBar(composite, SWT.RIGHT | SWT.FLAT);
		btnChangeModelStd = WidgetFactory.createToolItem(toolBar, "文本模式", ShareIcons.getIcons("refresh.png"));
		btnChangeModelStd.setToolTipText("切换为文本模式");
	}
	
	
	/**
	 * 创建标准模式下项目特征表格
	 * 
	 * @param parent 表格控件的父容器 
	 */
	private void createStandardGridTreeViewer(Composite parent) {
		// 新建项目特征树表格
		projectFeatureGridTreeViewerStd = new GridTreeViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// 表格上的事件注册
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(projectFeatureGridTreeViewerStd);
				
		// 读取表格显示方案
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// 读入方案文件中的列属性
		GridProperty gridProperty = columnPropertyPersistent.readScheme(LAYOUT_FILE_STANDARD);

		// Stored for callers through getLstColumnPropertyStd; insertSpecialChar uses only the
		// text-layout list.
		lstColumnPropertyStd = gridProperty.getColumns();
		// 创建表格内部的列以及各列的数据视图
		ColumnGenerator columnGenerator = new ColumnGenerator(projectFeatureGridTreeViewerStd, gridProperty);
		
		// Data viewer given this composite, registered for ListingFeature like the text grid's
		// viewer.
		projectFeatureTableDataViewer = new ProjectFeatureTableDataViewer(this);
		columnGenerator.registDataViewer(ListingFeature.class, projectFeatureTableDataViewer);
				
		// 项目特征表格添加内容，编辑，标签提供器的列
		columnGenerator.generateColumns();

		// 设置单元格编辑器和单元格标签的提供器        
		projectFeatureEditingSupportStd = new ProjectFeatureEditingSupport(projectFeatureGridTreeViewerStd, "value", columnGenerator.getDataViewers()) {
			// After each value write, the listing grid and both feature grids are refreshed, so
			// the text layout's grid shows the same change, and the active view is marked dirty.
			@Override
			public void setValue(Object element, Object value) {
				super.setValue(element, value);
				ProjectFeatureComposite.this.refreshGrid();
				// 设置为脏数据
				ProjectViewUtils.setActiveDirty(true);
			}
		};
		// Same lookup by field name as the text grid; the scheme must define "value".
		columnGenerator.getColumnViewers().get("value").setEditingSupport(projectFeatureEditingSupportStd);
				
		// 处理名称的编辑属性
		handleNameEditingSupport(columnGenerator, projectFeatureGridTreeViewerStd);
		// 处理名称的LabelProvider
		handleNameLabelProvider(columnGenerator);
		
		// 处理是否包含的编辑属性，显示为对号
		handleContainNameEditingSupport(columnGenerator, projectFeatureGridTreeViewerStd);
		// 处理是否包含的LabelProvider
		handleContainNameLabelProvider(columnGenerator);
		
		// 设置表格内容提供器
		projectFeatureGridTreeViewerStd.setContentProvider(new CommonContentProvider());
		
		// 创建表格
		projectFeatureGridStd = projectFeatureGridTreeViewerStd.getGrid();
		projectFeatureGridStd.setLinesVisible(true);
		projectFeatureGridStd.setHeaderVisible(true);
		// Cell selection here lets handleSelect receive the clicked column and row.
		projectFeatureGridStd.setCellSelectionEnabled(true);
		projectFeatureGridStd.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 表格大小变化时按比例调整列宽
		projectFeatureGridStd.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Grid grid = (Grid) e.widget;
				// Client width is cut into eighths and shared 2:5:1; e.g. width 800 gives 200, 500
				// and 100, with any remainder from the division left unused.
				int width = grid.getClientArea().width / 8;
				int columnCount = grid.getColumnCount();
				// Three ratios, so the standard scheme must yield no more than three columns.
				int[] multi = {2, 5, 1};
				for (int i = 0; i < columnCount; i++) {
					grid.getColumn(i).setWidth(width * multi[i]);
				}
			}
		});
		
	}

    /**
     * 点击“显示”列时切换项目特征是否包含
     */
    public void handleSelect(GridColumn column, GridItem gridItem) {
        // Clicks outside any column or row do nothing.
        if (column == null || gridItem == null) {
            return;
        }
        // Only a column whose header reads 显示 toggles; clicks in other columns are ignored.
        if (IS_CONTAINNAME.equals(column.getText())) {
            if (gridItem.getData() instanceof ListingFeature) {
                ListingFeature listingFeature = (ListingFeature) gridItem.getData();
                String oldName = listingFeature.getName();
                String oldValue = listingFeature.getValue();
                
                // Name and value are passed unchanged and only the negated isContain is new, so
                // the command flips inclusion; running it through execute keeps the change in the
                // command flow.
                ICommand command = new ModifyListingFeatureTableCommand(getListing(), listingFeature, oldName, oldValue, !listingFeature.isContain());
                this.execute(command);
			
                // Both grids are refreshed because they share the same feature list; refreshGrid
                // then also redraws the listing grid.
                this.projectFeatureGridTreeViewer.refresh();
                this.projectFeatureGridTreeViewerStd.refresh();
                this.refreshGrid();
                // The toggle changes data, so the active project view is marked dirty.
                ProjectViewUtils.setActiveDirty(true);
            }
        }
    }

    /**
	 * 处理名称列的LabelProvider
	 * 
	 * @param generator
	 */
	private void handleNameLabelProvider(ColumnGenerator generator) {
		Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
		// The scheme must define a "name" column, or get returns null here.
		GridViewerColumn contenViewerColumn = viewerColumnMap.get("name");		//特征名称列
        contenViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("name", generator.getDataViewers()) {
            @Override
            public Color getBackground(Object element) {
                if (element instanceof ListingFeature) {
                    ListingFeature feature = (ListingFeature) element;
                    // Features with isUser false get the non-editable background, matching canEdit
                    // in handleNameEditingSupport, which blocks editing their names.
                    if (!feature.isUser()) {
                        return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                    } else {
                        return super.getBackground(element);
                    }
                } else {
                    return super.getBackground(element);
                }
                
            }
        });
	}
	
	/**
	 * 处理是否包含的LabelProvider
	 * 
	 * @param generator
	 */
	private void handleContainNameLabelProvider(ColumnGenerator generator) {
		Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
		GridViewerColumn contenViewerColumn = viewerColumnMap.get("isContain");		//是否包含列
		// Plain label provider bound to the isContain field, with nothing overridden.
		contenViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("isContain", generator.getDataViewers()) {
		});
	}

	/**
     * 处理名称的编辑属性
     * 
     * @param generator
     */
    private void handleNameEditingSupport(ColumnGenerator generator, GridTreeViewer treeViewer) {
        Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
        GridViewerColumn contenViewerColumn = viewerColumnMap.get("name");
        contenViewerColumn.setEditingSupport(new DefaultEditingSupport(treeViewer, "name", generator.getDataViewers()) {
            // Names of ListingFeature rows can be edited only when isUser is true; other element
            // types fall back to the default rule.
            public boolean canEdit(Object element) {
                if (element instanceof ListingFeature) {
                    if (((ListingFeature) element).isUser()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return super.canEdit(element);
                }
            }
            
            @Override
            public void setValue(Object element, Object value) {
                // After the name is written, the listing grid and both feature grids are refreshed
                // and the view is marked dirty, as for value edits in the standard grid.
                super.setValue(element, value);
                ProjectFeatureComposite.this.refreshGrid();
                // 设置为脏数据
                ProjectViewUtils.setActiveDirty(true);
            }
		});
	}

    /**
     * 处理是否包含名称的编辑属性
     * 
     * @param generator
     */
    private void handleContainNameEditingSupport(ColumnGenerator generator, GridTreeViewer treeViewer) {
        Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
        GridViewerColumn contenViewerColumn = viewerColumnMap.get("isContain");
        contenViewerColumn.setEditingSupport(new DefaultEditingSupport(treeViewer, "isContain", generator.getDataViewers()) {
            public boolean canEdit(Object element) {
                // Never editable in place, so clicks do not open an editor; inclusion changes only
                // through handleSelect's command.
                return false;
            }

            public void setValue(Object element, Object value) {
                super.setValue(element, value);
            }

            // Maps the boolean to display text: true gives the check mark, false gives an empty
            // string.
            public Object getValue(Object element) {
                if (element instanceof ListingFeature) {
                    ListingFeature listFeature = (ListingFeature) element;
                    if (!listFeature.isContain()) {
                        return "";
                    } else {
                        return RIGHT_TAG;
                    }
                } else {
                    return super.getValue(element);
                }
            }
        });
    }

	/**
	 * 设置当前清单，并刷新项目特征列表
	 * 
	 * @param listing
	 */
	public void setListing(Listing listing, GridTreeViewer listingGridTreeViewer) {
		// The field is set first because both fill steps below read it.
		this.listing = listing;
		// 更新项目特征列表
		setListingFeature2Text();
		updateProjectFeatureGrid();
		// Stored after the grids are filled, so the listing viewer passed in is not refreshed
		// during this call.
		this.listingGridTreeViewer = listingGridTreeViewer;
	}

	/**
	 * 将清单的项目特征显示到文本框
	 */
	public void setListingFeature2Text() {
		isModifyByEdit = false;
		// A null listing, a null feature list or an empty one all clear the box.
		if (listing != null && listing.getFeatures() != null && listing.getFeatures().size() > 0) {
			List<String> lstFeature = listing.getFeatures();
			StringBuffer strbufFeature = new StringBuffer();
			for (String feature:lstFeature) {
				// Each feature is followed by CRLF, so ["A","B"] becomes "A\r\nB\r\n", with a
				// trailing line break.
				strbufFeature.append(feature + "\r\n");
			}
			
			txtProjectFeature.setText(strbufFeature.toString());
			
		} else {
			txtProjectFeature.setText("");
		}
	}
	
	/**
	 * 刷新项目特征的列表
	 */
	public void updateProjectFeatureGrid() {
		// Selection is cleared before new input so old row indices are not carried over to another
		// listing.
		projectFeatureGridTreeViewer.getGrid().deselectAll();
		if (listing != null) {
          projectFeatureGridTreeViewer.setInput(listing.getFeatureList());
		} else {
			projectFeatureGridTreeViewer.setInput(null);
		}
		
		projectFeatureGridTreeViewerStd.getGrid().deselectAll();
		if (listing != null) {
			// Both grids get the same list object, so an edit in one shows in the other after a
			// refresh.
			projectFeatureGridTreeViewerStd.setInput(listing.getFeatureList());
		} else {
			projectFeatureGridTreeViewerStd.setInput(null);
		}
	}
	
	@Override
	public void refreshCompositeStatus(boolean isLock) {
		// 项目特征文本框
		txtProjectFeature.setEditable(!isLock);
		if (isLock) {
			// Locked text gets the non-editable background; unlocked goes back to white.
			txtProjectFeature.setBackground(ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR));
		} else {
			txtProjectFeature.setBackground(ResourceManager.getColor(255, 255, 255));
		}
		// 按钮
        btnInsert.setEnabled(!isLock);
		btnAdd.setEnabled(!isLock);
		btnDel.setEnabled(!isLock);
		btnUp.setEnabled(!isLock);
		btnDown.setEnabled(!isLock);

        //复制和粘贴按钮
        if (isLock) {
            btnCopy.setEnabled(false);
            btnPast.setEnabled(false);
        } else {
            refreshCopyNPasteBtn();
        }

        // 项目特征表格
        projectFeatureGrid.setEnabled(!isLock);
        // Both grids are disabled together, whichever layout is visible.
        projectFeatureGridStd.setEnabled(!isLock);
		btnSingle.setEnabled(!isLock);	// 单一
		btnTotal.setEnabled(!isLock);	// 全部
		btnQuotaName.setEnabled(!isLock);
		btnWorkContent.setEnabled(!isLock);
		btnSameCharacter.setEnabled(!isLock);
		btnChangeModel.setEnabled(!isLock);

        // 项目特征表格  标准模式
        btnChangeModelStd.setEnabled(!isLock);

        btnInsertStd.setEnabled(!isLock);
        btnAddStd.setEnabled(!isLock);
		btnDelStd.setEnabled(!isLock);
		btnUpStd.setEnabled(!isLock);
		btnDownStd.setEnabled(!isLock);

		if (isLock) {
            // The standard grid is tinted like the locked text box; the text-layout grid keeps its
            // background.
            projectFeatureGridStd.setBackground(ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR));
		} else {
            projectFeatureGridStd.setBackground(ResourceManager.getColor(255, 255, 255));
		}

        //复制和粘贴按钮
        if (isLock) {
            btnCopyStd.setEnabled(false);
            btnPastStd.setEnabled(false);
        } else {
            // refreshCopyNPasteBtn sets both the text and standard copy/paste items, so this
            // second call repeats the first.
            refreshCopyNPasteBtn();
        }
	}

	/**
	 * Only the text box and the text-layout grid take special characters; the standard grid is not
	 * listed.
	 */
	public List<Control> getObserverControl() {
		List<Control> lstControls = new ArrayList<Control>();
		lstControls.add(txtProjectFeature);
		lstControls.add(projectFeatureGrid);
		
		return lstControls;
	}

	public void insertSpecialChar(Control control, String specialChar) {
		// Any Text control is routed to txtProjectFeature, the only Text listed by
		// getObserverControl.
		if (control instanceof Text) {
			SpecialCharUtils.insertSpecialChar(txtProjectFeature, specialChar);
		} else if (control instanceof Grid) {
			// Leaves the grid untouched when SpecialCharUtils decides the focus cell cannot take a
			// character.
			if (!SpecialCharUtils.canInsert(projectFeatureGrid, lstColumnProperty)) {
				return;
			}
			
			//  获取当前活动焦点
			Point point = projectFeatureGrid.getFocusCell();
			// The focus cell's x picks the scheme column, whose field name says which
			// ListingFeature field gets the character.
			ColumnProperty columnProperty = lstColumnProperty.get(point.x);
			String fieldName = columnProperty.getFieldName();
			SpecialCharUtils.insertSpecialChar(projectFeatureGrid, fieldName, easyDataViewer, specialChar);
			
			// 设置为脏数据
			projectFeatureGridTreeViewer.refresh();
			ProjectViewUtils.setActiveDirty(true);

		}
	}
	
    /**
     * 单个ADD按钮的检查
     * 
     * @return
     */
    public boolean addSingleFeatureCheck() {
    	Grid projectFeatureGrid = projectFeatureGridTreeViewer.getGrid();
        // Focus row y comes from the text-layout grid, whichever layout is visible.
        Point point = projectFeatureGrid.getFocusCell();
        // No focus cell, or a negative row, asks the user to pick a feature and fails.
        if (point == null || point.y < 0) {
            DialogAssistant.openInfomation("请选择项目特征！");
            return false;
        }

        GridItem selectItem = projectFeatureGrid.getItem(point.y);
        if (selectItem == null) {
            return false;
        }

        if (!btnDescription.getSelection()) {
            // Column 1 text is trimmed, so a row of spaces counts as empty and is rejected.
            if (selectItem.getText(1).trim().equals("")) {
                DialogAssistant.openInfomation("请输入特征描述！");
                return false;
            }
        }

        return true;
    }

    public GridItem getFocusItem() {
    	Grid projectFeatureGrid = projectFeatureGridTreeViewer.getGrid();
        Point point = projectFeatureGrid.getFocusCell();
        // Returns the focused row's item, or null when there is no focus cell.
        if (point != null && point.y >= 0) {
            return projectFeatureGrid.getItem(point.y);
        }
        return null;
    }

    public int focusColumnIndex() {
    	Grid projectFeatureGrid = projectFeatureGridTreeViewer.getGrid();
        Point point = projectFeatureGrid.getFocusCell();
        // Returns the focus cell's y, which is the row index, or -1 without a focus cell.
        if (point != null && point.y >= 0) {
            return point.y;
        }
        return -1;
    }

    public StringBuffer fillSingleFeatureContent(GridItem selectItem, int index, String format) {
        StringBuffer stringBuffer = new StringBuffer();
        if (btnSeqNo.getSelection()) {
            // The caller's format gets the index; e.g. with "%d." as the format and index 2 this
            // appends "2.".
            stringBuffer.append(String.format(format, index));
        }

        // The name and a colon are added only when the option is on and column 0 is not blank.
        if (btnFeatureName.getSelection() && !"".equals(selectItem.getText(0).trim())) {
            stringBuffer.append(selectItem.getText(0));
            stringBuffer.append(":");
        }
        // Column 1 text and CRLF always end the line; e.g. sequence on, "%d.", index 2, name
        // "Size", value "M20" gives "2.Size:M20\r\n".
        stringBuffer.append(selectItem.getText(1));
        stringBuffer.append("\r\n");
        return stringBuffer;
    }
    
    /**
     * 刷新界面
     */
    public void refreshGrid() {
		//刷新清单列表界面
		if (listingGridTreeViewer != null) {
			listingGridTreeViewer.refresh();
		}
		//刷新项目特征表格
		if (projectFeatureGridTreeViewer != null) {
			projectFeatureGridTreeViewer.refresh();
			projectFeatureGridTreeViewerStd.refresh();

		}
    }
    
	public GridItem[] getItems() {
		return projectFeatureGridTreeViewer.getGrid().getItems();
	}
	
	public GridItem[] getItemsStd() {
		return projectFeatureGridTreeViewerStd.getGrid().getItems();
	}

	public boolean isModifyByEdit() {
		return isModifyByEdit;
	}

	public Listing getListing() {
		return listing;
	}

	public ToolItem getBtnQuotaName() {
		return btnQuotaName;
	}

	public Button getBtnSeqNo() {
		return btnSeqNo;
	}

	public Button getBtnLxXH() {
		return btnLxXH;
	}

	public Button getBtnDescription() {
		return btnDescription;
	}

	public Text getTxtProjectFeature() {
		return txtProjectFeature;
	}

	public void setModifyByEdit(boolean isModifyByEdit) {
		this.isModifyByEdit = isModifyByEdit;
	}

	public Button getBtnSingle() {
		return btnSingle;
	}

	public Button getBtnTotal() {
		return btnTotal;
	}

	public ToolItem getBtnWorkContent() {
		return btnWorkContent;
	}

	public Button getBtnFeatureName() {
		return btnFeatureName;
	}

	public ToolItem getBtnInsert() {
		return btnInsert;
	}
	
	public ToolItem getBtnAdd() {
		return btnAdd;
	}

	public ToolItem getBtnDel() {
		return btnDel;
	}

	public ToolItem getBtnUp() {
		return btnUp;
	}
	
	public ToolItem getBtnDown() {
		return btnDown;
	}

    public ToolItem getBtnCopy() {
        return btnCopy;
    }

    public ToolItem getBtnPast() {
        return btnPast;
    }

	public GridTreeViewer getProjectFeatureGridTreeViewer() {
		return projectFeatureGridTreeViewer;
	}

	public Grid getProjectFeatureGrid() {
		return projectFeatureGrid;
	}
	
	public GridTreeViewer getFeatureGridTreeViewer() {
		// Chooses the viewer by the listing's mode flag, so a listing must be set.
		if (listing.isFeatureStandardModel()) {
			return projectFeatureGridTreeViewerStd;
		} else {
			return projectFeatureGridTreeViewer;
		}
	}
	
	public Grid getFeatureGrid() {
		if (listing.isFeatureStandardModel()) {
			return projectFeatureGridStd;
		} else {
			return projectFeatureGrid;
		}
	}

	@Override
	public IUIMemento backup() {
		// The snapshot covers only the text-layout grid and the text box; the standard grid is not
		// captured.
		CompositeUIMemento memento = new CompositeUIMemento();
		memento.add(new GridCompositeUIMemento(projectFeatureGridTreeViewer));
		memento.add(new TextMemento(txtProjectFeature));
		return memento;
	}

	public ToolItem getBtnSameCharacter() {
		return btnSameCharacter;
	}
	
	public ToolItem getBtnChangeModel() {
		return btnChangeModel;
	}
	
	public ToolItem getBtnChangeModelStd() {
		return btnChangeModelStd;
	}

	public Control getSashForm() {
		return sashForm;
	}

	public Control getSashFormStd() {
		return sashFormStd;
	}
	
	/**
	 * Returned as a SashForm so callers can change its weights to switch between the two layouts.
	 */
	public SashForm getSashFormFeature() {
		return sashFormFeature;
	}

	public List<ColumnProperty> getLstColumnProperty() {
		return lstColumnProperty;
	}

	public ProjectFeatureEditingSupport getProjectFeatureEditingSupport() {
		return projectFeatureEditingSupport;
	}

	public EasyCommandDataViewer getEasyDataViewer() {
		return easyDataViewer;
	}

	public GridTreeViewer getListingGridTreeViewer() {
		return listingGridTreeViewer;
	}

	public ToolItem getBtnInsertStd() {
		return btnInsertStd;
	}

	public ToolItem getBtnAddStd() {
		return btnAddStd;
	}

	public ToolItem getBtnDelStd() {
		return btnDelStd;
	}

	public ToolItem getBtnUpStd() {
		return btnUpStd;
	}

	public ToolItem getBtnDownStd() {
		return btnDownStd;
	}
	
	public ToolItem getBtnCopyStd() {
	    return btnCopyStd;
	}
	
	public ToolItem getBtnPastStd() {
	    return btnPastStd;
	}

	public List<ColumnProperty> getLstColumnPropertyStd() {
		return lstColumnPropertyStd;
	}

	public GridTreeViewer getProjectFeatureGridTreeViewerStd() {
		return projectFeatureGridTreeViewerStd;
	}

	public ProjectFeatureEditingSupport getProjectFeatureEditingSupportStd() {
		return projectFeatureEditingSupportStd;
	}

	public Grid getProjectFeatureGridStd() {
		return projectFeatureGridStd;
	}
    
    /**
     * 获取项目特征插入行索引
     * @return index，
     */
    public int getInsertIndex() {
        List<ListingFeature> featureList = listing.getFeatureList();
        // An empty or null feature list inserts at 0. This start value is kept when the list
        // is empty or no row is selected.
        int insertIndex = (CollectionUtil.isEmpty(featureList)? 0: featureList.size()) ;

        // Selection is read from the text-layout viewer in display order, and only the first
        // selected row counts.
        List<Integer> selectedIndex = GridUtil.getSelectedIndexByUIOrder(this.projectFeatureGridTreeViewer);
        if (!CollectionUtil.isEmpty(featureList) && !CollectionUtil.isEmpty(selectedIndex)) {
            insertIndex = selectedIndex.get(0).intValue();
            // A selection on row 0 becomes 1, so a selection-based insert never lands before the
            // first row; e.g. 4 features and no selection gives 4, rows 2 and 3 selected gives 2,
            // row 0 selected gives 1.
            if (insertIndex == 0) {
                insertIndex = 1;
            }
        }
        return insertIndex;
    }

    /**
     * 刷新复制和粘贴按钮状态
     */
    public void refreshCopyNPasteBtn() {
        // Without a listing, the button states are left as they are.
        if (listing == null) {
            return;
        }
        List<ListingFeature> featureList = listing.getFeatureList();
        // Copy is possible only when the listing has features.
        btnCopy.setEnabled(!CollectionUtil.isEmpty(featureList));

        // Paste depends on what FeatureClipBoardManager's shared instance holds, so it can be
        // enabled even when this listing is empty.
        List<ListingFeature> datas = FeatureClipBoardManager.getInstance().getDataFromClipBoard();
        btnPast.setEnabled(!CollectionUtil.isEmpty(datas));

        // The standard layout's items follow the same two conditions, so both layouts stay in
        // step.
        btnCopyStd.setEnabled(!CollectionUtil.isEmpty(featureList));
        btnPastStd.setEnabled(!CollectionUtil.isEmpty(datas));
    }
}
