package com.drametia.atom.shell.project.material;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.material.AddMaterialGroup;
import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.support.MaterialCodeEditingSupport;
import com.drametia.atom.shell.searchprice.extend.SearchPriceExtendManager;
import com.drametia.atom.shell.speclisting.filter.GridFilterManager;
import com.drametia.atom.shell.speclisting.filter.RCJCompositeGridFilterDialog;
import com.drametia.atom.shell.speclisting.filter.RCJGridFilter;
import com.drametia.atom.shell.ui.action.SetColorTagAction;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HLink;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	public static final String RCJTYPE = "类型";
	public static final String RCJCODE = "材料编码";
	private static final String RELA_QUOTA_ACTION_TEXT = "相关定额";
	private static final String EDIT_BCP_ACTION_TEXT = "编辑组成";
	private static final String MULTI_SET_MAIN = "批量设为主要";
	private static final String MULTI_UNSET_MAIN = "批量取消主要";
	private static final String AUTO_SET_MAIN = "自动勾选主要";
	private static final String MUTLI_REPLACE_CL = "替换材料";
	private static final String CANCEL_MUTLI_REPLACE_CL = "取消替换材料";
	private static final String SAVE_USER_MATE = "存为补充材料";
	private static final String BATCH_CL_ADJUST = "转换为一体化机械台班";
	private static final String CANCEL_UPDATE_MACHINE = "取消一体化机械台班";
	private static final String PRICE_FIX_MENUITEM = "设置全部材料价格下浮率";
	private static final String PRICE_FIX_SELECTED = "设置选中材料价格下浮率";
	private static final String LOWESTCTRL2BATCH_PRICE_MENUITEM = "最低控制价->材料单价";
	private static final String CTRL_PRICE_MENUITEM = "材料单价->控制价";
	private static final String CTRL2BATCH_PRICE_MENUITEM = "控制价->材料单价";
	private static final String CLEAR_CTRL_PRICE_MENUITEM = "清空控制价";
	private static final String AUDIT_OPERATOR_MENUITEM = "审核操作";
	private static final String CTRL_OPERATOR_MENUITEM = "控制价操作";
	private static final String TO_AUDIT_MENUITEM = "预转审(审后转为审前)";
	private static final String CLEAR_AUDIT_MENUITEM = "清空审前量价";
	protected static final String BATCH_SET_FXCOEF = "批量设置风险承包幅度";
	protected static final String BATCH_SET_STANDARDPRICE = "批量设置基准价";
	private static final String IMPORT_PRICE = "导入Excel价格";
	private static final String IMPORT_MAINMAT = "导入主要材料和设备";
	private static final String MOVE_UP = "上移";
	private static final String MOVE_DOWN = "下移";
	private ToolItem moveUpToolItem;
	private ToolItem moveDownToolItem;
	private List<ColumnProperty> columnList;
	private Map<Class<?>, AbstractDataViewer> dataViewers;
	private MaterialDataViewerEx materialDataViewer;
	private MaterialViewerComparator compatator;
	private MaterialFilter materialFilter;
	private RCJCompositeGridFilterDialog rcjCompositeGridFilterDialog;
	private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	private MaterialSearchComposite searchComposite;
	private MaterialSearchFilter filter1;
	private Map<String, Button> mateRCJMap;
	private Button btnAll;
	private Button btnMain;
	private Button btnJG;
	private Button btnZeroPrice;
	private Button btnErrorMonPrice;
	private Button btnUnuseMonPrice;
	private Button btnCustomGroup;
	private Link customGroupLink;
	private Object filterVariable = null;
	protected CostItem costItem;
	private long costItemID;
	private boolean isUseBefPrice = false;
	private double oldTotalPrice = 0.0;
	private Text txtBalance;
	private Text txtNewTotal;
	private Text txtOldTotal;
	private Text txtSelectMateAllQty;
	private Text txtSelectBTMateTotal;
	private Text txtSelectMateATTotal;
	private Text txtMainMateTotal;
	private Text txtMainMatePercent;
	private Composite cmpSumary;
	protected ColumnGenerator generator;
	protected MaterialCodeEditingSupport codeEditingSupport;
	private Combo rangeCombo;
	private Combo tagFilterCombo;
	public static final String APPLY_PROJECT = "应用到整个工程";
	public static final String APPLY_SUBPROJECT = "应用到单项工程";
	public static final String APPLY_UNITPROJECT = "应用到单位工程";
	public static final String APPLY_USER_DEFINE = "修改属性时询问";
	private Menu selectMenu;
	private Menu importMenu;
	private ToolBar mateToolBar;
	protected List<IMateEditingSupport> lockEdittingSupports;
	protected List<MaterialLabelProvider> lockLabelProviders;
	protected MateMarketPriceColLabelProvider marketPriceLabelProvider;
	protected MainMateColumnLabelProvider mainMateLabelProvider;
	private MaterialGroup materialGroup;
	private Button btnQPFilter;
	protected static final String USE_MONPRICE_MENUITEM = "批量使用信息价";
	private static final String BATCH_SET_MATETYPE = "批量设置材料类别";

	public HComposite getCompositeRange() {
		return compositeRange;
	}

	public Combo getCombo() {
		return combo;
	}

	public void setCombo(Combo combo) {
		this.combo = combo;
	}


	public ToolBar getMateToolBar() {
		return mateToolBar;
	}
	public MaterialComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout grly = new GridLayout(1, true);
		grly.marginHeight = 0;
		grly.marginWidth = 0;
		grly.verticalSpacing = 0;
		setLayout(grly);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		// costItem is assigned before createControls so it is already set while the controls are
		// built. setCostItem is called only afterwards, once the grid and viewers exist.
		this.costItem = project;
		createControls(this);
		setCostItem(project);
		// The popup menus are not children of this composite, so they are disposed here. Each is
		// checked for null because it may never have been built.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (null != selectMenu) {
					selectMenu.dispose();
				}
				if (null != importMenu) {
					importMenu.dispose();
				}
			}
		});

		// These two calls run only after createControls, because both work on the grid that
		// createOuterSash creates there.
		this.refreshGridSortStyle();
		SetColorTagAction.bindGrid(this.grid);
	}

	private void createControls(Composite parent) {
		createFilterButtons(parent);
		createSearchComposite(parent);
		createOuterSash(parent);
		createBottomComposite(parent);
		buildPopupMenu();
		// This reads grid.getMenu(), so it must follow buildPopupMenu.
		BaseUIFuncExtendUtil.buildGridPopMenu(this.grid.getMenu(), this, MaterialComposite.class.getName());
		// The search bar is created before the outer sash, so it can only be given the grid and
		// viewer here, after createOuterSash has made them.
		searchComposite.setGrid(grid);
		searchComposite.setGridTreeViewer(gridTreeViewer, materialDataViewer);

		searchComposite.setColumnProperties(generator.getColumnList());
		setGridTreeViewer(gridTreeViewer, materialDataViewer);
		addAction();
		addListener2Link();
	}

	// 外层sash，放置材料表格和询价工具
	private HSimpleSashForm outerSash;
	protected void createOuterSash(Composite parent) {
		outerSash = new HSimpleSashForm(parent, 1536);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(outerSash);
		createGridTreeViewer(outerSash);
		SearchPriceExtendManager.getInstance().addSearchPriceExtend(outerSash, gridTreeViewer);
		// The two weights assume the sash has exactly two children: the grid from
		// createGridTreeViewer and the part added by SearchPriceExtendManager. A third child would
		// make setWeights fail.
		outerSash.setWeights(new int[]{50,50});
		// SHOW_SEARCHPRICE defaults to true when unset. The check box in createConfigButton writes
		// the same parameter.
		if(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true)) {
			outerSash.resumeProjectTree();
		}else {
			outerSash.hideProjectTree();
		}
	}

	private HComposite compositeRange;
	protected Composite filterButtonContainer;
	protected Combo combo;
	private Label lblMateType;
	private Link mateTypeLink;
	//添加按标记过滤
	private Button btnTag;
	private MaterialTypeFilter typeFilter;

	protected Composite createFilterButtons(Composite parent) {

		filterButtonContainer = new HComposite(parent, 0);
		// Fifty columns keep every filter control on a single row. The twelve or so controls
		// created below leave plenty of room before they wrap.
		GridLayout radioBar = new GridLayout(50, false);
		radioBar.marginHeight = 0;
		filterButtonContainer.setLayout(radioBar);
		GridData grdt = new GridData(SWT.FILL, SWT.NONE, true, false);
		filterButtonContainer.setLayoutData(grdt);

		btnTag = new HButton(filterButtonContainer, SWT.RIGHT_TO_LEFT);
		btnTag.setText("标记");
		btnTag.setImage(ResourceManager.getImage(HSimpleSashForm.class, "icons/sashButtonBottom.png"));
		// The tag menu belongs to the shell rather than this composite, so it outlives the
		// composite unless the dispose listener below removes and disposes it.
		final Menu tagMenu = new Menu(getShell());
		btnTag.addSelectionListener(new SelectionAdapter(){ 
			@Override
			public void widgetSelected(SelectionEvent e) { 
				// toDisplay turns the button's own bottom-right corner into screen coordinates, so
				// the menu opens just below the button's right edge.
				tagMenu.setLocation(btnTag.toDisplay(btnTag.getBounds().width, btnTag.getBounds().height)); 
				tagMenu.setVisible(true); 
			} 
		});

		final MenuListener listener = buildTagMenuListener(tagMenu);
		tagMenu.addMenuListener(listener);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(null != tagMenu) {
					tagMenu.removeMenuListener(listener);
					tagMenu.dispose();
				}
			}
		});

		Label label1 = new Label(filterButtonContainer, SWT.NONE);
		label1.setText("按标记过滤");
		label1.setForeground(ColorUtils.COLOR_BLUE);

		tagFilterCombo = new Combo(filterButtonContainer, SWT.READ_ONLY);
		refreshTagCombo();
		tagFilterCombo.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				String tag = tagFilterCombo.getText();
				// "不过滤" and "全部标记" are the two fixed entries. Any other text is taken as a single
				// tag name. setFilterTag(false, null) turns tag filtering off, while (true, null)
				// matches every tagged row.
				if("不过滤".equals(tag)) {
					materialFilter.setFilterTag(false, null);
				}else if("全部标记".equals(tag)) {
					materialFilter.setFilterTag(true, null);
				}else {
					materialFilter.setFilterTag(true, tag);
				}
				gridRefresh();
			}
		});

		Label label = new HLabel(filterButtonContainer, 0);
		label.setText("材料分类");
		label.setForeground(ColorUtils.COLOR_BLUE);

		combo = new Combo(filterButtonContainer, SWT.READ_ONLY);
		addFilterComboItems();
		// A read-only combo has empty text until something is selected, so this normally selects
		// index 0, "全部".
		if (StringUtil.isEmpty(combo.getText())) {
			combo.select(0);
		}

		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				changeType(event);
			}
		});

		Button btnDefined = new HButton(filterButtonContainer, 0);
		btnDefined.setText("自定义分类");
		btnDefined.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				AddMaterialGroup dialog = new AddMaterialGroup(Display.getCurrent().getActiveShell(), materialGroup, MaterialComposite.this, costItem);
				dialog.open();
			}
		});

		// 添加材料类别
		lblMateType = new HLabel(filterButtonContainer, SWT.CENTER);
		lblMateType.setText("材料类别");
		lblMateType.setForeground(ColorUtils.COLOR_BLUE);

		mateTypeLink = new HLink(filterButtonContainer, SWT.CENTER);
		mateTypeLink.setText("<a>全部</a>");
		
		//Button for popdialog for project rcj edit and filter
		btnQPFilter = new HButton(filterButtonContainer, 0);
		btnQPFilter.setText("量价过滤");
		btnQPFilter.setImage(ShareIcons.getIcons("funnel.png"));
		btnQPFilter.addSelectionListener(buildPQFilterListener());

		Button toolItemCancelFilter = new HButton(filterButtonContainer, 0);
		toolItemCancelFilter.setText("取消过滤");
		toolItemCancelFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 of the tag combo is assumed to be the no-filter entry. Every filter is
				// reset here: tag, material type, category combo, and the RCJ_FILTER grid filter
				// added by 量价过滤.
				tagFilterCombo.select(0);
				materialFilter.setFilterTag(false, null);
				mateTypeLink.setText("<a>全部</a>");
				btnQPFilter.setImage(ShareIcons.getIcons("funnel.png"));
				btnQPFilter.setToolTipText("");
				typeFilter.setType("全部");
				combo.select(0);
				materialFilter.setFilterType(MaterialFilterType.NONE_FILTER, null);
				GridFilterManager.removeFilter(gridTreeViewer, RCJGridFilter.class, "RCJ_FILTER");
				// The link text and button image may have changed width, so the row is laid out
				// again.
				filterButtonContainer.layout();
			}
		});
		Button toolItemSort = new Button(filterButtonContainer, SWT.PUSH);
		toolItemSort.setText("排序设置");
		toolItemSort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MaterialSortDialog dialog = new MaterialSortDialog(getShell(), MaterialComposite.this);
				dialog.open();				
			}
		});	
		createConfigButton();
		return filterButtonContainer;
	}

	private void createConfigButton() {
		// 应用类型为3时不提供询价窗口开关
		if(ApplicationInfo.ApplicationType == 3) return;
		final Button btnShowSearchPriceComp = new Button(filterButtonContainer, SWT.CHECK);
		btnShowSearchPriceComp.setText("默认显示询价窗口");
		btnShowSearchPriceComp.setSelection(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true));
		btnShowSearchPriceComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnShowSearchPriceComp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The parameter is saved first and then read back, so the sash always follows the
				// stored value.
				GlobalParams.getParams().setBoolParam("SHOW_SEARCHPRICE", btnShowSearchPriceComp.getSelection());
				// The check box is created before createOuterSash runs, so outerSash may still be
				// null here.
				if(outerSash == null) return;
				if(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true)) {
					outerSash.resumeProjectTree();
				}else {
					outerSash.hideProjectTree();
				}
			}
		});
	}

	public Link getMateTypeLink() {
		return mateTypeLink;
	}

	public void setMateTypeLink(Link mateTypeLink) {
		this.mateTypeLink = mateTypeLink;
	}

	public Label getLblMateType() {
		return lblMateType;
	}

	public void setLblMateType(Label lblMateType) {
		this.lblMateType = lblMateType;
	}

	/**
	 * Index 0 must stay "全部", because the constructor and 取消过滤 both select index 0 to mean no
	 * category filter. Fixed entries come first, and project-defined names are appended after
	 * them.
	 */
	protected void addFilterComboItems() {
		combo.add("全部");
		combo.add("人工");
		combo.add("材料");
		combo.add("机械");
		combo.add("主材");
		combo.add("构件");
		combo.add("设备");
		combo.add("半成品");
		combo.add("商品砼");
		combo.add("全部材料设备");
		combo.add("构件组成");
		combo.add("主要");
		combo.add("甲供");
		combo.add("零价格");
		combo.add("有误信息价");
		combo.add("未使用信息价");
		combo.add("选中");
		
		// 读取工程参数中设置的材料类型名称
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		// A missing parameter gives an empty list and returns early. A stored value that is not a
		// List throws ClassCastException.
		List list = (List) project.getProjectParam().getObjectParam("MATERIAL_TYPE_NEME");
		if(CollectionUtil.isEmpty(list)) return;
		for (Object obj : list) {
			// Empty entries are skipped, and other values are shown through String.valueOf, so
			// non-string items still appear.
			if(StringUtil.isEmpty(obj)){
				continue;
			}
			combo.add(String.valueOf(obj));
		}
	}

	protected HComposite searchBar;
}
