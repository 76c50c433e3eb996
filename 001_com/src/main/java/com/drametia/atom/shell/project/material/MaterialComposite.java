/*
 * Builds and runs a material list panel for the active project. It has a row of filter controls, a
 * search bar with an apply-range combo, a grid tree viewer of the project's materials (which may
 * share a sash with a price-search part), a strip of summary totals and a bottom toolbar. The
 * constructor makes the active project the costItem before building any control, because the tag
 * combo, the actions and the filters all read it. setCostItem then loads the project's material
 * list, passes the item id to the viewer and filters, re-sorts, and restores focus. Several
 * filters sit on the viewer together: a MaterialFilter for category and tag, a text search filter,
 * a chapter-type filter, and an optional quantity/price filter from a dialog. Batch actions from
 * the right-click menu and the toolbar start from getSelectMaterials and drop rows they cannot
 * handle. Most then ask for an ApplyRange, change the materials, recalculate the project and
 * refresh the grid.
 */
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
import com.drametia.atom.constants.application.MenuIdsDef;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.tagManager.EditTagDialog;
import com.drametia.atom.shell.tagManager.RemoveTagDialog;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.NumberUtil;
import java.util.ArrayList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialEdtingSupport;
import com.drametia.atom.shell.project.material.support.MaterialToolTip;
import com.drametia.atom.shell.quotaconv.EditBCPMaterialDialog;
import com.drametia.atom.shell.quotaconv.gj.GjContentsDialog;
import com.drametia.atom.shell.util.event.AtomShellEventUtil;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.tooltip.GridToolTip;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import java.util.Iterator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.jface.gridviewer.LazyFillGridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.IGridColumnSortEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import java.lang.reflect.InvocationTargetException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.atom.material.MaterialToolTipBody;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.ScrollBar;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.shell.project.material.materialcomposite.BaseMateTypeDialog;
import com.drametia.atom.shell.util.project.RestoreMateMainProTag;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import java.util.LinkedHashSet;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.atom.shell.ui.grid.ExcelExportByGivenProperty;
import com.drametia.basic.ui.grid.SimpleGridViewExcelExporter;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.project.material.pricefix.MatePriceFixDialog;
import com.drametia.atom.shell.project.material.support.ApplyRangeDialog;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.support.tools.FileUtil;
import java.io.File;
import org.eclipse.swt.widgets.FileDialog;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.DPIScaleUtils;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.basic.ui.util.ShellUtils;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * Material grid view with search, type and quantity/price filters, a summary row of totals, and a
 * tag menu for marking materials.
 * <p>
 * Grid view of the current project's materials, with the category/group filter combos, the range
 * combo and the right-click menu that changes material prices and flags in bulk.
 * <p>
 * Material list panel: shows the project's materials in a grid tree and runs batch edits (main
 * flag, provider, price, tags, recoding) on the selected rows.
 */
public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	public static final String RCJTYPE = "类型";
	public static final String RCJCODE = "材料编码";
	/**
	 * Menu item captions. The menu builders and createMenuListener write these same texts as
	 * literals, and createMenuListener finds items by caption, so a caption changed in one place
	 * must also be changed in the other or enable/disable matching stops working.
	 */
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
	/**
	 * Toolbar items for moving a row up or down. The grid key listener honours the move shortcuts
	 * only while the matching item is enabled, so disabling an item also disables its keyboard
	 * shortcut.
	 */
	private ToolItem moveUpToolItem;
	private ToolItem moveDownToolItem;
	
	/**
	 * 表格的列
	 */
	private List<ColumnProperty> columnList;
    /**
     * 表格的数据类型，一种包含子项，一种为最底层的材料等
     */
    private Map<Class<?>, AbstractDataViewer> dataViewers;
    /**
     * 顶层材料
     */
    private MaterialDataViewerEx materialDataViewer;
	/**
	 * Comparator set on the viewer in createGridTreeViewer; every gridTreeViewer.refresh re-sorts
	 * the rows through it.
	 */
	private MaterialViewerComparator compatator;
    /**
     * 材料过滤器
     */
    private MaterialFilter materialFilter;
	/**
	 * Last quantity/price filter dialog. It is created anew on each click of the filter button and
	 * kept only so its result text can be read back after it closes.
	 */
	private RCJCompositeGridFilterDialog rcjCompositeGridFilterDialog;
    
    
    
    /**
     * Current category filter kind, set by changeType or groupMaterialFilter. GJ_CONTAINS here
     * does more than filter: getApplyRange returns COMPONENT, main-flag and provider changes are
     * refused, and provider cells are shown as not editable.
     */
    private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;

	//数据
	protected GridTreeViewer gridTreeViewer;
	/**
	 * The Nebula grid behind gridTreeViewer; selection, focus and cell helpers in this class act
	 * on it directly rather than through the viewer.
	 */
	protected Grid grid;
	private MaterialSearchComposite searchComposite;
	/**
	 * Text search filter. It is created once in setGridTreeViewer and bound to the data viewer
	 * passed there.
	 */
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
	/**
	 * 筛选
	 */
	private Object filterVariable = null;
	
	/**
	 * 本界面对应的工料机汇总
	 */
	protected CostItem costItem;
	
	/**
	 * Id of costItem, taken in setCostItem. It goes to the data viewer, the filters, the summary
	 * and the exporters so that quantities are read with getAllQty for this item.
	 */
	private long costItemID;

    /**
     * The project's before-tax price switch, read in setCostItem. genData uses it to decide which
     * period price is offered as the information price.
     */
    private boolean isUseBefPrice = false;
	/**
	 * Project total taken at the last setCostItem. writingPriceInfo shows it as the original total
	 * and shows the difference between it and the live total.
	 */
	private double oldTotalPrice = 0.0;
	
	//summary composite
	private Text txtBalance;
	private Text txtNewTotal;
	private Text txtOldTotal;
	
	//选中总用量、合价
	private Text txtSelectMateAllQty;
	private Text txtSelectBTMateTotal;
	private Text txtSelectMateATTotal;
	
	//主材合计
	private Text txtMainMateTotal;
	/**
	 * Share of main materials in the material cost, in percent; refreshMainMateInfo shows it red
	 * at 70 or below.
	 */
	private Text txtMainMatePercent;
	/**
	 * Inner summary composite. While it is null, writingPriceInfo does nothing, which covers any
	 * paint of the grid before createBottomComposite has run.
	 */
	private Composite cmpSumary;
	/**
     * 表格的列生成
     */
    protected ColumnGenerator generator;

  //材料编码编辑支持
  protected MaterialCodeEditingSupport codeEditingSupport;

  // 范围选择的combo
  private Combo rangeCombo;
	/**
	 * Tag filter choices: a no-filter entry, an all-tagged entry, then each distinct tag id found
	 * on the project's materials. refreshTagCombo rebuilds the list whenever tags change.
	 */
	private Combo tagFilterCombo;
	/**
	 * Public captions of the apply-range choices. The same texts are held again in the private
	 * constants used by getRangeItems, and the range code compares the combo text against them.
	 */
	public static final String APPLY_PROJECT = "应用到整个工程";
	public static final String APPLY_SUBPROJECT = "应用到单项工程";
	public static final String APPLY_UNITPROJECT = "应用到单位工程";
	public static final String APPLY_USER_DEFINE = "修改属性时询问";
	/**
	 * Drop-down menus created on the shell rather than on this composite, so they outlive it
	 * unless the constructor's dispose listener disposes them.
	 */
	private Menu selectMenu;
	private Menu importMenu;
	private ToolBar mateToolBar;
   
	/**
	 * 控制材料条目中备注信息等是否可以编辑
	 */
	protected List<IMateEditingSupport> lockEdittingSupports;
  //添加锁定列Color提供列表
  protected List<MaterialLabelProvider> lockLabelProviders;
  //刷新市场价时，需要一起设置
  protected MateMarketPriceColLabelProvider marketPriceLabelProvider;
	protected MainMateColumnLabelProvider mainMateLabelProvider;
	private MaterialGroup materialGroup;
	/**
	 * Quantity/price filter button. Its funnel icon and tooltip show whether a quantity/price
	 * condition is currently active.
	 */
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
		// The active project becomes costItem before any control is built, since createControls
		// reads costItem (tag combo, addAction, filters) while it builds.
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		this.costItem = project;
		createControls(this);
		// setCostItem runs after createControls because it needs the grid, the filters and the
		// range combo. It loads the material list, restores focus and fills the range combo.
		setCostItem(project);
		// selectMenu and importMenu are owned by the shell, so they are disposed here together
		// with this composite.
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

		// Shows the sort arrows recorded in the project's sort info; this can only happen once the
		// columns exist.
		this.refreshGridSortStyle();
		SetColorTagAction.bindGrid(this.grid);
	}

	private void createControls(Composite parent) {
		// The order matters. The filter bar and search bar are created first so they lay out above
		// the grid. The sash creates the grid, the viewer and MaterialFilter. The bottom part
		// creates the summary texts that writingPriceInfo fills. The popup menu needs the grid to
		// exist.
		createFilterButtons(parent);
		createSearchComposite(parent);
		createOuterSash(parent);
		createBottomComposite(parent);
		buildPopupMenu();
		// Extension menu entries are added after buildPopupMenu, so they follow the built-in
		// items.
		BaseUIFuncExtendUtil.buildGridPopMenu(this.grid.getMenu(), this, MaterialComposite.class.getName());
		searchComposite.setGrid(grid);
		// The search part is wired to the viewer only here, after the grid and the material data
		// viewer exist.
		searchComposite.setGridTreeViewer(gridTreeViewer, materialDataViewer);

		searchComposite.setColumnProperties(generator.getColumnList());
		// Registers the search and chapter-type filters on the viewer, next to the MaterialFilter
		// added during grid creation.
		setGridTreeViewer(gridTreeViewer, materialDataViewer);
		// Registers the viewer with the cost-control and audit actions. costItem's root must be a
		// Project here, since addAction casts it.
		addAction();
		addListener2Link();
	}

	// 外层sash，放置材料表格和询价工具
	private HSimpleSashForm outerSash;
	protected void createOuterSash(Composite parent) {
		outerSash = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(outerSash);
		createGridTreeViewer(outerSash);
		// An extension may add a price-search part as a second child of the sash, next to the grid
		// container.
		SearchPriceExtendManager.getInstance().addSearchPriceExtend(outerSash, gridTreeViewer);
		// The two weights are for the grid from createGridTreeViewer and the part added by
		// SearchPriceExtendManager; with no search-price extension the grid stands alone.
		if (outerSash.getWeights().length == 2) {
			outerSash.setWeights(new int[]{50,50});
		}
		// SHOW_SEARCHPRICE (default true) decides whether the second part starts shown; the check
		// box from createConfigButton toggles the same parameter later.
		if(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true)) {
			outerSash.resumeProjectTree();
		}else {
			outerSash.hideProjectTree();
		}
	}

	private HComposite compositeRange;
	protected Composite filterButtonContainer;
  // 分类选择 下拉框
  protected Combo combo;
	private Label lblMateType;
	private Link mateTypeLink;
	//添加按标记过滤
	private Button btnTag;
	/**
	 * Chapter-code filter driven by the type link. It is created in setGridTreeViewer, so handlers
	 * that use it only work after createControls has finished.
	 */
	private MaterialTypeFilter typeFilter;

	protected Composite createFilterButtons(Composite parent) {

		filterButtonContainer = new HComposite(parent, SWT.NONE);
		// Fifty columns give every control in the bar its own cell on a single row.
		GridLayout radioBar = new GridLayout(50, false);
		radioBar.marginHeight = 0;
		filterButtonContainer.setLayout(radioBar);
		GridData grdt = new GridData(SWT.FILL, SWT.NONE, true, false);
		filterButtonContainer.setLayoutData(grdt);

		btnTag = new HButton(filterButtonContainer, SWT.RIGHT_TO_LEFT);
		btnTag.setText("标记");
		btnTag.setImage(ResourceManager.getImage(HSimpleSashForm.class, "icons/sashButtonBottom.png"));
		// The tag menu is owned by the shell, so the dispose listener below removes its listener
		// and disposes it along with this composite.
		final Menu tagMenu = new Menu(getShell());
		btnTag.addSelectionListener(new SelectionAdapter(){ 
			@Override
			public void widgetSelected(SelectionEvent e) { 
				// Opens the menu at the button's bottom-right corner, converted to display
				// coordinates.
				tagMenu.setLocation(btnTag.toDisplay(btnTag.getBounds().width, btnTag.getBounds().height)); 
				tagMenu.setVisible(true); 
			} 
		});

		// The listener rebuilds the tag items each time the menu opens, so newly defined tags
		// appear without rebuilding the button.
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
		// Filled before the selection listener below is attached. Its select-and-notify call for a
		// missing old choice therefore reaches no listener yet, which matters because
		// materialFilter only exists after createOuterSash.
		refreshTagCombo();
		tagFilterCombo.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				String tag = tagFilterCombo.getText();
				// The first two entries are fixed choices: no filtering, or any tagged material.
				// Any other text is a tag id to match exactly.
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

		Label label = new HLabel(filterButtonContainer, SWT.NONE);
		label.setText("材料分类");
		label.setForeground(ColorUtils.COLOR_BLUE);

		combo = new Combo(filterButtonContainer, SWT.READ_ONLY);
		// Fixed category entries come first, then project-defined names. changeType treats any
		// entry it does not know as a custom group name.
		addFilterComboItems();
		// A read-only combo starts with no selection, so the first entry (all) is chosen.
		if (StringUtil.isEmpty(combo.getText())) {
			combo.select(0);
		}

		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				changeType(event);
			}
		});

		Button btnDefined = new HButton(filterButtonContainer, SWT.NONE);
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
		// The text is wrapped in an anchor so the whole label is clickable; addListener2Link opens
		// the type chooser from it.
		mateTypeLink.setText("<a>全部</a>");
		
		//Button for popdialog for project rcj edit and filter
		btnQPFilter = new HButton(filterButtonContainer, SWT.NONE);
		btnQPFilter.setText("量价过滤");
		btnQPFilter.setImage(ShareIcons.getIcons("funnel.png"));
		btnQPFilter.addSelectionListener(buildPQFilterListener());

		Button toolItemCancelFilter = new HButton(filterButtonContainer, SWT.NONE);
		toolItemCancelFilter.setText("取消过滤");
		toolItemCancelFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resets each filter source in turn: the tag combo and tag filter, the type link
				// and type filter, the quantity/price icon and tooltip, the category combo with
				// MaterialFilter, and the RCJ grid filter. The text search filter is left as it
				// is.
				tagFilterCombo.select(0);
				materialFilter.setFilterTag(false, null);
				mateTypeLink.setText("<a>全部</a>");
				btnQPFilter.setImage(ShareIcons.getIcons("funnel.png"));
				btnQPFilter.setToolTipText("");
				typeFilter.setType("全部");
				combo.select(0);
				materialFilter.setFilterType(MaterialFilterType.NONE_FILTER, null);
				// Removes the RCJ grid filter registered on the viewer under this class and key.
				GridFilterManager.removeFilter(gridTreeViewer, RCJGridFilter.class, "RCJ_FILTER");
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
		// The check box starts from the stored parameter, with the same default of true used when
		// the sash is built.
		btnShowSearchPriceComp.setSelection(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true));
		btnShowSearchPriceComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnShowSearchPriceComp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The choice is stored first, so the read below returns the new value.
				GlobalParams.getParams().setBoolParam("SHOW_SEARCHPRICE", btnShowSearchPriceComp.getSelection());
				// Guards against a click before createOuterSash has assigned outerSash.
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

	protected void addFilterComboItems() {
		// Each fixed text here must match a branch in changeType; a text without a branch falls
		// through to the custom group branch.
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
		// Extra entries come from the project parameter holding material type names. A missing or
		// empty list adds nothing, and empty values are skipped.
		List list = (List) project.getProjectParam().getObjectParam("MATERIAL_TYPE_NEME");
		if(CollectionUtil.isEmpty(list)) return;
		for (Object obj : list) {
			if(StringUtil.isEmpty(obj)){
				continue;
			}
			combo.add(String.valueOf(obj));
		}
	}

	protected HComposite searchBar;
	
	private SelectionListener buildPQFilterListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only a Button source is handled, because its icon and tooltip are updated below.
				Widget w = e.widget;
				if(!(w instanceof Button)){
					return ;
				}
				Button btn = (Button) w;
				
				IBaseItem root = costItem.getRoot();
				// The dialog needs the root Project; with any other root the click does nothing.
				if(root instanceof Project){
					rcjCompositeGridFilterDialog = new RCJCompositeGridFilterDialog(getShell(), (Project)root, gridTreeViewer, costItem);
				}else{
					return;
				}
				
				// On cancel the button keeps its previous icon and tooltip.
				if(rcjCompositeGridFilterDialog.open() != Window.OK){
					return ;
				}
				String txtQtyPrice = rcjCompositeGridFilterDialog.getTxtQtyPrice();
				// An empty result text means no condition and gives the plain funnel icon.
				// Otherwise the funnel-plus icon is shown and the text becomes the tooltip.
				if(StringUtil.isStringEmptyOrNull(txtQtyPrice)){
					btn.setImage(ShareIcons.getIcons("funnel.png"));
				}else{
					btn.setImage(ShareIcons.getIcons("funnel--plus.png"));
				}
				
				btn.setToolTipText(StringUtil.getStringWhetherNull(txtQtyPrice));
				// -1 moves focus to the first visible cell of the newly filtered grid.
				initGridSelection(-1);
			}
		};
	}
	
	protected void addListener2Link(){
		mateTypeLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MateTypeSelectDialog dialog = new MateTypeSelectDialog(getShell());
				
				if(dialog.open() != Window.OK){
					return ;
				}
				
				String type = dialog.getType();
				String chapterCode = dialog.getChapterCode();
				
				// Choosing the chapter already in effect changes nothing, so the refresh and focus
				// reset are skipped.
				if(StringUtil.sameStr(chapterCode, typeFilter.getChapterCode())){
					return ;
				}
				
				mateTypeLink.setText("<a>"+type+"</a>");
				// pack and layout let the bar resize to fit the new link text.
				filterButtonContainer.pack();
				filterButtonContainer.layout();
				// The filter is keyed by chapter code, while the link shows the readable type
				// name.
				typeFilter.setType(chapterCode);
				gridRefresh();
				
				initGridSelection(-1);
			}
		});
	}
	
	public void setGridTreeViewer(GridTreeViewer gridTreeViewer,AbstractDataViewer dataViewer){
		// The search and type filters are created on first use and then kept; each call binds the
		// search filter to the given data viewer.
		this.gridTreeViewer = gridTreeViewer;
		//设定具体的搜索功能
		if(filter1 == null){
			filter1 = new MaterialSearchFilter();
		}
		
		if(this.typeFilter == null){
			this.typeFilter = new MaterialTypeFilter();
		}
		
		filter1.setDataViewer(dataViewer);
		gridTreeViewer.addFilter(filter1);
		gridTreeViewer.addFilter(this.typeFilter);
	}
	
	private void initGridSelection(int searchColumnNo){
		//设定当前select item
		
		if(grid.getItemCount() <= 0){
			return ;
		}
		
		// Nothing is focused in an empty grid, which has already returned above.
		Point focusCell = null;
		
		// -1 picks the first visible cell. A value of 0 or more picks that column on the first
		// row, e.g. 2 gives cell (2,0).
		if(searchColumnNo == -1){
			//设定第一行的位置到选择项
			focusCell = GridUtil.getFirstVisbleCell(grid);
		}
	
		if(searchColumnNo >=0){
			focusCell = new Point(searchColumnNo, 0);
		}
			
		// The cell is selected, scrolled into view, and set as both focus column and focus item,
		// so keyboard navigation starts there.
		if(focusCell != null){
			grid.selectCell(focusCell);
			grid.showSelection();
			grid.setFocusColumn(grid.getColumn(focusCell.x));
			grid.setFocusItem(grid.getItem(focusCell.y));
		}
		
	}

	private void createSumPart(Composite parent) {
		// Outer holder only; the real summary composite is created inside it and stored in the
		// cmpSumary field, not in this local.
		Composite cmpSumary = new HComposite(parent,SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		cmpSumary.setLayoutData(gridData);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 5;
		cmpSumary.setLayout(layout);

		createMateSumary(cmpSumary);
	}

	/**
	 * 创建汇总
	 * @param parent
	 */
	private void createMateSumary(Composite parent) {
		cmpSumary = new HComposite(parent, SWT.NONE);
		cmpSumary.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout createFillGridLayout = LayOutUtil.createFillGridLayout();
		// Twelve columns fit all six label/text pairs on one row: original total, current total,
		// difference, selected quantity, selected before-tax total and selected after-tax total.
		createFillGridLayout.numColumns = 12;
		createFillGridLayout.horizontalSpacing = 5;
		createFillGridLayout.marginWidth = 10;
		cmpSumary.setLayout(createFillGridLayout);
		
		Label lblOldTitle = new HLabel(cmpSumary, SWT.NONE);
		lblOldTitle.setText("原总造价：");
		
		txtOldTotal = new HText(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtOldTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtOldTotal.setEditable(false);
		txtOldTotal.setBackground(ResourceManager.getColor(255, 250, 205));
		

		Label lblNewTitle = new HLabel(cmpSumary, SWT.NONE);
		lblNewTitle.setText("现总造价：");
		
		txtNewTotal = new HText(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtNewTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtNewTotal.setEditable(false);
		txtNewTotal.setBackground(ResourceManager.getColor(255, 250, 205));

		Label lblBlanceTitle = new HLabel(cmpSumary, SWT.NONE);
		lblBlanceTitle.setText("增减：");
		
		txtBalance = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtBalance.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The difference text is drawn in red.
		final Color color = ResourceManager.getColor(255, 0, 0);
		txtBalance.setForeground(color);

		txtBalance.setEditable(false);
		txtBalance.setBackground(ResourceManager.getColor(255, 250, 205));
		
		//选中材料总用量
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料总用量：");
		
		txtSelectMateAllQty = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectMateAllQty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectMateAllQty.setEditable(false);
		txtSelectMateAllQty.setBackground(ResourceManager.getColor(255, 250, 205));

		//选中材料合计(税前)
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料税前合价：");
		
		txtSelectBTMateTotal = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectBTMateTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectBTMateTotal.setEditable(false);
		txtSelectBTMateTotal.setBackground(ResourceManager.getColor(255, 250, 205));
		
		//选中材料合计(税后)
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料税后合价：");
		
		txtSelectMateATTotal = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectMateATTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectMateATTotal.setEditable(false);
		txtSelectMateATTotal.setBackground(ResourceManager.getColor(255, 250, 205));
	}
	
	protected void writingPriceInfo(){
		if(cmpSumary == null){
			return ;
		}
		
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			return ;
		}
		
		Project project = (Project)root;
		
		// isAfter16 chooses between separate before-tax and after-tax selection totals and a
		// single total at the market price.
		boolean isAfter16 = CostQuotaUtil.isAfterCostQuotaYear(project, 2016);
		
		//总造价合计
		double newTotalPrice = project.getTotal();
		
		// The current total is read live from the project while oldTotalPrice was fixed at the
		// last setCostItem, so the difference shows the change since then, e.g. 1000 and 1012.5
		// give 12.5.
		txtOldTotal.setText(StringUtil.formatDecimalByDef(oldTotalPrice));
		txtOldTotal.redraw();
		txtNewTotal.setText(StringUtil.formatDecimalByDef(newTotalPrice));
		txtNewTotal.redraw();
		
		txtBalance.setText(StringUtil.formatDecimalKeep3Digits(newTotalPrice
				- oldTotalPrice));
		txtBalance.redraw();
		
		//选中材料的用量
		List<Material> selectMaterials = getSelectMaterials();
		
		// This method runs on every grid paint, so the selection totals below always follow the
		// current selection.
		double qty = 0;
		double btTotal = 0;
		double atTotal = 0;
		
		if(isAfter16){
			// Each selected material adds its total quantity for costItemID times a unit price,
			// e.g. quantity 2.5 at before-tax 40 and after-tax 45.2 adds 100 and 113 to the two
			// totals.
			for(Material material : selectMaterials){
				qty = qty + material.getAllQty(costItemID);
				
				btTotal = btTotal + material.getbTMarketPrice()*material.getAllQty(costItemID);
				atTotal = atTotal + material.getaTMarketPrice()*material.getAllQty(costItemID);
			}
		}else{
			//16以前，价格为合价
			for(Material material : selectMaterials){
				qty = qty + material.getAllQty(costItemID);
				//市场价统一
				atTotal = atTotal + material.getMarketPrice()*material.getAllQty(costItemID);
			}
		}

		// Quantity is rounded to 3 decimals and money to 2 before display.
		qty = FuncMath.roundFloatTo(qty, 3);
		btTotal = FuncMath.roundFloatTo(btTotal, 2);
		atTotal = FuncMath.roundFloatTo(atTotal, 2);
		
		txtSelectMateAllQty.setText(StringUtil.formatDecimalByDef(qty));
		
		//2016以前只出现一个合计（以税后计）
		if(isAfter16){
			txtSelectBTMateTotal.setText(StringUtil.formatDecimalByDef(btTotal));
		}else{
			// In the older mode only one total exists, so the before-tax box is blanked.
			txtSelectBTMateTotal.setText("");
		}
		
		txtSelectMateATTotal.setText(StringUtil.formatDecimalByDef(atTotal));
		
		//主材合计
		refreshMainMateInfo();

		// The main-material figures in the bottom toolbar are refreshed just before this redraw.
		cmpSumary.redraw();
	}

	/**
	 * 主要信息合计
	 */
	private void refreshMainMateInfo() {
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			return ;
		}
		
		Project prj = (Project) root;
		
		MainMateNSBUtil zyclsbUtil = new MainMateNSBUtil();
		
		// clf is the project's material cost, and total the main material and equipment cost, both
		// as computed by MainMateNSBUtil.
		double clf = zyclsbUtil.getProjectCLF(costItem);
		double total = zyclsbUtil.getZYCLSBF(prj, false);
		
		txtMainMateTotal.setText(StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, 2)));
		// A zero material cost leaves the percent empty instead of dividing by zero.
		if(NumberUtil.doubleIsZero(clf)){
			txtMainMatePercent.setText("");
		}else{
			// Percent with two decimals, e.g. total 35000 over clf 50000 gives 70.0, which is at
			// the threshold and so shown red.
			double rate = FuncMath.roundFloatTo(total / clf * 100, 2);
			txtMainMatePercent.setText(StringUtil.formatDecimalByDef(rate));
			txtMainMatePercent.setForeground(ResourceManager.getSystemColor(rate <= 70 ?  SWT.COLOR_RED : SWT.COLOR_BLACK));
		}
	}

	protected void createSearchComposite(Composite parent) {
		
		createTobHSeparator(parent);
		
		searchBar = new HComposite(parent, SWT.NONE);
		final GridData gdSearchComposite = new GridData(GridData.FILL_HORIZONTAL);
		searchBar.setLayoutData(gdSearchComposite);
		// The search bar holds the range part, the search composite and the colour hint labels on
		// one row.
		searchBar.setLayout(new GridLayout(10, false));

		createRangeCombo(searchBar);

		// Created through an overridable factory, so subclasses can supply a search part with
		// other filter columns.
		searchComposite = createMaterialSearchComposite();
		createColorHintLabels(searchBar);
	}
	
	protected MaterialSearchComposite createMaterialSearchComposite(){
		MaterialSearchComposite searchCompsite = new MaterialSearchComposite(searchBar, SWT.NONE){
			@Override
			public String[] getFilterColumnNames() {
				// Column choices offered by the search box; the first entry means all columns.
				return new String[]{"全部列","材料编码","材料名称","材料规格","单位","信息价"};
			}
		};
		
		return searchCompsite;
	}
	
	/**
	 * 创建标记Menu的监视器
	 * @param tagMenu
	 * @return
	 */
	private MenuListener buildTagMenuListener(final Menu tagMenu) {
		final MenuListener menuListener = new MenuListener() {
			// Items added on the last showing. They are disposed and rebuilt on each menuShown so
			// the tag list is always current.
			List<MenuItem> subMenuList = new ArrayList<MenuItem>();
			public void menuShown(MenuEvent e) {
				// Items are disposed from the end of the list back, then the list is emptied.
				if (!subMenuList.isEmpty()) {
					// 动态的删除
					for (int i = subMenuList.size() - 1; i >= 0; i--) {
						final MenuItem mItem = subMenuList.get(i);
						mItem.dispose();
					}
					
					subMenuList.clear();
				}

				// 按快捷键排序的标记
				final List<TagItem> tagList = TagManager
						.getTagListOrderByShortKey();
				
				// With no tags defined, only the separator and the management items are built.
				if (!tagList.isEmpty()) {
					for (final TagItem tagItem : tagList) {
						final MenuItem mItem = new MenuItem(tagMenu, SWT.NONE);
						mItem.setText(MenuIdsDef.buildMenuLabel("标记为:"
								+ tagItem.getTagID(), null, tagItem.getShortKeyDisp()));

						// The tag is stored on the item and read back when it is chosen.
						mItem.setData(tagItem);
						mItem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent event) {
								doTag((TagItem)mItem.getData());
								// The project is marked dirty here; doTag itself does not do that.
								ProjectViewUtils.getActiveProject().setDirty(true);
							}

						});
						subMenuList.add(mItem);
					}
				}
				// The separator is tracked as well, so it is removed with the rest on the next
				// showing.
				subMenuList.add(new MenuItem(tagMenu, SWT.SEPARATOR));
				
				MenuItem menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("管理标记...");
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						EditTagDialog dialog = new EditTagDialog(getShell());
						dialog.open();
					}
				});
				subMenuList.add(menuItem);
				
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("删除选中对象的标记");
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						List<Material> selectMates = getSelectMaterials();
						if(CollectionUtil.isEmpty(selectMates)){
							DialogAssistant.openInfomation("请选择要删除标记的材料");
							return ;
						}
						
						// Clearing sets the tag id to null on each selected material. The tag
						// combo is then rebuilt, which resets the tag filter if the chosen tag no
						// longer exists.
						for(Material mate : selectMates){
							mate.setTagID(null);
						}
						
						refreshTagCombo();
						GridUtil.refreshGrid(gridTreeViewer);
						ProjectViewUtils.setActiveDirty(true);
						
					}
				});
				subMenuList.add(menuItem);
				
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("清空工程所有材料标记");
				subMenuList.add(menuItem);
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evnet) {
						boolean openConfirm = MessageDialog.openConfirm(getShell(), "删除标记", "确定清空工程所有材料标记？");
						if(!openConfirm){
							return ;
						}
						
						if(costItem == null){
							return ;
						}
						
						// Clears every child of the project's material list, not only rows visible
						// under the current filters.
						IBaseItem root = costItem.getRoot();
						if(root instanceof Project){
							MaterialList mateList = ((Project)root).getMaterialList();
							if(!CollectionUtil.isEmpty(mateList.getChildren())){
								for(BaseItem bItem : mateList.getChildren()){
									bItem.setTagID(null);
								}
							}
						}
						
						refreshTagCombo();
						GridUtil.refreshGrid(gridTreeViewer);
						ProjectViewUtils.setActiveDirty(true);
					}
				});
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("清空材料的指定标记");
				subMenuList.add(menuItem);
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evnet) {
						//打开指定的标记删除Dialog
						IBaseItem root = costItem.getRoot();
						if(root instanceof Project){
						
	                        // okPressed is overridden so the dialog itself does the clearing, and
	                        // it closes only after the user confirms.
	                        RemoveTagDialog dialog = new RemoveTagDialog(getShell(),(Project)root) {
	                        	protected void okPressed() {
	                        		List<TagItem> checkedTags = this.getCheckedTags();
	                        		
	                        		if(CollectionUtil.isEmpty(checkedTags)){
	                        			openInformation("请选择需要清空的标记项");
	                        			return ;
	                        		}
	                        		
	                        		List<String> tagIDs = new ArrayList<String>();
	                        		String tagStr = "";
	                        		for(TagItem tagItem : checkedTags){
	                        			String tagID = tagItem.getTagID();
	                        			tagIDs.add(tagID);
	                        			// An ampersand tag id is shown in the message in its
	                        			// full-width form.
	                        			if("&".equals(tagID)){
	                        				tagID = "＆";
	                        			}
	                        			// Joins the names with the Chinese enumeration comma, e.g.
	                        			// tags A and B give "A、B".
	                        			if(StringUtil.isStringEmptyOrNull(tagStr)){
	                        				tagStr = tagID;
	                        			}else{
	                        				tagStr += "、" + tagID;
	                        			}
	                        		}
	                        		
	                        		boolean openConfirm = openConfirm("是否需要清空材料中的以下标记：\n" + tagStr);
	                        		if(!openConfirm){
	                        			return ;
	                        		}
	                        		
	                        		MaterialList mateList = project.getMaterialList();
	                        		boolean isDirty = false;
	        						if(!CollectionUtil.isEmpty(mateList.getChildren())){
	        							for(BaseItem bItem : mateList.getChildren()){
	        								String tagID = bItem.getTagID();
	        								if(StringUtil.isStringEmptyOrNull(tagID)){
	        									continue;
	        								}
	        								
	        								// Only materials whose tag id is one of the checked
	        								// ids are cleared. isDirty limits the refresh and
	        								// dirty flag to cases where something changed.
	        								if(tagIDs.contains(tagID)){
	        									isDirty = true;
	        									bItem.setTagID(null);
	        								}
	        							}
	        						}
	        						
	        						if(isDirty){
	        							refreshTagCombo();
	        							GridUtil.refreshGrid(gridTreeViewer);
	        							ProjectViewUtils.setActiveDirty(true);
	        						}
	        						
	                        		// super.close() shuts the dialog without running the base
	                        		// okPressed.
	                        		super.close();
	                        	}
	                        	   
								protected void configureShell(Shell newShell) {
	                        		super.configureShell(newShell);
	                        		newShell.setText("清空材料的指定标记");
	                        	}
	                        };
	                        
	                        dialog.open();
						}
					}
				});
			}

			@Override
			public void menuHidden(MenuEvent e) {
				
			}
			
		};
		return menuListener;
	}
	
    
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
					for(int i=subMenuList.size()-1;i>=0;i--) { 
						mItem=subMenuList.get(i);
						mItem.dispose();
					}
					subMenuList.clear();
				}
				// The root is cast to Project directly, so this menu expects a project root.
				Project root=(Project) costItem.getRoot();
				//获取支持材料分类的“供应商分类”信息
				Tuples<String, MateProvider> mateProvider = MateProviderUtil.getMateProvider(root.getProjectParam());
				// Provider kinds come from the project parameters as name/provider pairs; with
				// none configured the submenu stays empty.
				if (mateProvider.isEmpty() ) {
					return;
				}
				Iterator<Tuple<String, MateProvider>> it=mateProvider.iterator();
				while(it.hasNext()) {
					Tuple<String, MateProvider> tuple=it.next();
					final MenuItem mItem = new MenuItem(provMenu, SWT.NONE);
					// Each item shows "set as" with the provider's name and applies the paired
					// provider to the selection.
					mItem.setText("设为"+tuple.left());
					mItem.setData(tuple);
					mItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							multiChangeProv(tuple.right());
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
		if ((mateRCJMap!=null) && mateRCJMap.size()>0){
			Iterator<String> iter = mateRCJMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Button btn = mateRCJMap.get(key);
				btn.setSelection(false);
			}	
		}
		this.btnMain.setSelection(false);
		this.btnJG.setSelection(false);
		this.btnZeroPrice.setSelection(false);
		this.btnErrorMonPrice.setSelection(false);
		this.btnUnuseMonPrice.setSelection(false);
	}
	
	
	/**
	 * Column scheme file read by getColumnProperty and passed to the grid settings dialog;
	 * subclasses can override it to use a different layout.
	 */
	protected String getGridSchemeFile() {
		return "materialGridScheme.xml";
	}
	
	protected Composite createGridTreeViewer(Composite parent){
		Composite container = new HComposite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, true));
		GridLayout bodyLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(bodyLayout);
		// Lazy-fill viewer with multi-row selection, both scrollbars and a border.
		gridTreeViewer = new LazyFillGridTreeViewer(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		grid = gridTreeViewer.getGrid();
		
		
		// The key listener is bound as soon as the grid exists.
		buildGridListener();
		
		grid.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));
		compatator = new MaterialViewerComparator();
		gridTreeViewer.setComparator(compatator);
		// Columns come from the saved scheme; the generator builds the viewer columns and data
		// viewers from it.
		GridProperty gridProperty = getColumnProperty();
		columnList=gridProperty.getColumns();
		generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		dataViewers = generator.getDataViewers();
		// Material rows use the data viewer made by createDataViewer, registered for Material, so
		// subclasses can swap it.
		materialDataViewer = createDataViewer();
		generator.registDataViewer(Material.class, materialDataViewer);
				
		// 没有开通ERP选项的单位，移除ERP供用户使用的项目
		if ( ! GlobalParams.isErpEnable() ){
			// Marks the ERP-only material fields as unused so their columns are not generated.
			generator.setUnUseFields( MaterialUtil.getMateUnuseProp() );
		}
		
		//后续生成列
		generator.generateColumns();
		// Sort events can only be attached once the columns exist.
		setGridSortEvent(grid);
		// 必须在生成之后才能获取的 GUI 类的设置
		grid.setItemHeight( ThemeManager.getGridUIProvider().getGridItemHeight() );		
		grid.setColumnHeaderMovable(true);
		
		// Editors and label providers are attached after column generation, because both look the
		// columns up by field name.
		customizeEdtingSupport(generator);
		
		gridTreeViewer.setContentProvider(new MaterialContentProvider());
		// MaterialFilter starts unfiltered; changeType, groupMaterialFilter and the tag combo
		// adjust it later.
		materialFilter = new MaterialFilter(MaterialFilterType.NONE_FILTER, null);
		gridTreeViewer.addFilter(materialFilter);
		customizeLabelProvider(generator);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		
		Map<String,GridViewerColumn> curColumns=generator.getColumnViewers();
		if (curColumns!=null){
			for (Iterator<String> iterator = curColumns.keySet().iterator(); iterator.hasNext();) {
				GridViewerColumn viewerColumn = curColumns	.get((iterator.next()));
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
	    
	    // The summary texts are refreshed on every paint of the grid, so selection changes and
	    // recalculations show there without explicit calls.
	    gridTreeViewer.getGrid().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				writingPriceInfo();
			}
	    });
	    
	    // Adds the multi-select support with the given caption; getSelectMaterials reads the
	    // selection back through the same builder.
	    MultiSelectBaseItemGridBuilder.buildGrid(gridTreeViewer, "选");

	    // With GRID_MULTY_SELECTION_STYLE off (default on), row multi-selection is disabled and
	    // the "selected" column is hidden.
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
		return columnPersist.readScheme(getGridSchemeFile());
	}

	
	protected MaterialDataViewerEx createDataViewer() {
		return new MaterialDataViewerEx();
	}
	
	
	public void refreshGridSortStyle(){
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns))
			return;

		// All arrows are cleared first, so only columns named in the sort info show one.
		for (GridColumn column : columns) {
			column.setSort(SWT.NONE);
		}

		List<SortInfo> sortInfoList = getSortInfoList();
		if (CollectionUtil.isEmpty(sortInfoList))
			return;

		for (SortInfo sortInfo: sortInfoList) {
			for (GridColumn column : columns) {
				String columnTitle = getColumnTitle(column);
				
				// Columns are matched by title including any group prefix, as getColumnTitle
				// builds it, which is also how setGridSortEvent records them.
				if (sortInfo.getText().equals(columnTitle)){
					String sortType = sortInfo.getSortType();
					int style = SWT.NONE;
					// A descending entry shows SWT.UP, matching setGridSortEvent, which records
					// SWT.UP as descending.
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
	
	
	/**
	 * Each column's header sort is replaced by this handler, which stores the choice on the
	 * project instead of sorting in the viewer.
	 */
	private void setGridSortEvent(final Grid grid){
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns)){
			return;
		}
		
		for (final GridColumn column : columns) {
			column.setSortEvent(new IGridColumnSortEvent() {		
				public void sort(int style) {		
					clearColumnSortStyle(grid, column);
					
					// A header sort keeps only one entry. An existing stored list is cleared and
					// reused; a missing one is replaced by a new list.
					List<SortInfo> sortInfoList = getSortInfoList();
					if (sortInfoList == null){
						sortInfoList = new ArrayList<SortInfo>();
					} else {
						sortInfoList.clear();
					} 
					// The selection is dropped because the rows are about to be reordered.
					grid.deselectAll();
					// 当点击3次后，去掉自定义的排序
					if (style == SWT.NONE){
						// An empty list restores the default order from the sort indexes.
						resetSortInfo(sortInfoList);
						gridTreeViewer.refresh();
						return;				
					}
					SortInfo sortInfo = new SortInfo();
					// Records the column index, its full title and the direction, e.g. an UP click
					// on column "Price" under group "Audit" stores title "Audit.Price" with the
					// descending type.
					int indexOf = grid.indexOf(column);
					sortInfo.setNo(indexOf);
					sortInfoList.add(sortInfo);
					
					String title = getColumnTitle(column);
					sortInfo.setText(title);
					String sortType = "升";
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
	
	
	/**
	 * e.g. column "Price" in group "Audit" gives "Audit.Price"; columns without a group give their
	 * own text.
	 */
	public String getColumnTitle(GridColumn column){
		String title = column.getText();
		
		GridColumnGroup columnGroup = column.getColumnGroup();
		if (columnGroup != null){
			title = columnGroup.getText() + "." + title;
		}
		return title;
	}
	
	/**
	 * The clicked column keeps the arrow the grid has just set; all others are cleared.
	 */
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
	

	
	/**
	 * Both columns must exist. They are shown only when project.isXMRGPriceDiff() is true, and
	 * left as they are for a non-project root.
	 */
	private void hideXMPriceDiffColumnIfNeed(ColumnGenerator columnGenerator) {
		GridViewerColumn gridTypeViewerColumn = columnGenerator.getColumnViewers().get("xmCompareType");
		GridViewerColumn gridPriceViewerColumn = columnGenerator.getColumnViewers().get("xmComparePrice");
		if ( ( gridTypeViewerColumn == null) || ( gridPriceViewerColumn == null) ){
			return ;
		}
		
		IBaseItem root = costItem.getRoot();
		if ( root instanceof Project ){
			Project project = (Project)root;			
			boolean isXmPriceDiff = project.isXMRGPriceDiff();
			gridTypeViewerColumn.getColumn().setVisible(isXmPriceDiff);
			gridPriceViewerColumn.getColumn().setVisible(isXmPriceDiff);
		}
	}
	
	protected void customizeEdtingSupport(ColumnGenerator generator) {
		Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();
		// A new list each time, so changeEditStatus can switch every editor in one pass.
		lockEdittingSupports=new ArrayList<IMateEditingSupport>();
		// 材料编码
		codeEditingSupport=new MaterialCodeEditingSupport(gridTreeViewer, "dispCode", generator.getDataViewers());
		// The code column gets its own editor; it is looked up without a null check, so the scheme
		// needs a dispCode column.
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
		// Fields absent from the scheme are skipped, so optional columns need no guard at the call
		// sites.
		if (gridViewerColumn == null)
			return;
		gridViewerColumn.setEditingSupport(editingSupport);
		this.lockEdittingSupports.add(editingSupport);
	}
	
	
	private void buildGridListener() {
		grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {				
				// The move shortcuts act only while the matching toolbar item is enabled. Next
				// come the quick-tag keys, then copy; any other key goes to the default handler.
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
				// The tip body is built only when materials are selected; with none selected the
				// area stays empty.
				List<Material> selectMates = getSelectMaterials();
				if ( ! CollectionUtil.isEmpty(selectMates) ){
					MaterialTipComposite tipComp = new MaterialTipComposite(parent,SWT.NONE,selectMates, costItemID);
				}
			}
		};
				
		grid.setCustomToolTip(true);
		MaterialToolTip toolTip = new MaterialToolTip(grid, 6, false);
	}
	
	
	/**
	 * Uses the focused row, not the selection. Returns null when nothing is focused or when the
	 * row's data is not a Material.
	 */
	protected Material getCurrentMaterial() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null)
			return null;
		if (!(gridItem.getData() instanceof Material))
			return null;
		return (Material) gridItem.getData();
	}
	
	
	/**
	 * A material's composition can be edited when it has content or is a composite type; null
	 * gives false.
	 */
	protected boolean canEdit(Material mate) {
		if (mate != null) {
			if (!mate.hasContent() && !CostItemUtil.isCompsiteType(mate))
				return false;
			return true;
		}
		return false;
	}
	
	protected void handleEditBCP() {
		
		Material mate = getCurrentMaterial();		
		if ( ( mate == null) || ! canEdit(mate)) {
			DialogAssistant.openInfomation("请选择要编辑的半成品/商品砼/构件");
			return;
		}
		
		if (mate.isLocked()){
			DialogAssistant.openInfomation("要编辑的半成品/商品砼/构件的价格被锁定，无法编辑！");
			return;
		}
		// Components open their own content dialog. Other composites open the composition dialog
		// with getApplyRange(), which is null in ask mode.
		if (MaterialUtil.isGJMaterial(mate)) {
			GjContentsDialog dialog = new GjContentsDialog(getShell(), mate, costItem);
			// The grid is reloaded and refocused only when the dialog ends with OK.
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
		// Remembers the focused column index (0 if none), so the same column is selected again
		// after reloading.
		colIndex = (focusColumn == null) ? colIndex : grid.indexOf(focusColumn);

		grid.deselectAll();

		Project project = (Project) this.costItem.getRoot();
		if (project == null) {
			return;
		}

		// Setting the input again rebuilds every row; the material is then found and selected in
		// the remembered column.
		gridTreeViewer.setInput(project.getMaterialList());
		GridItem gridItem = GridUtil.findItem(grid, mate);
		if (gridItem != null) {
			grid.deselectAll();
			GridUtil.selectGridItem(gridTreeViewer, grid.indexOf(gridItem),	colIndex);
		}
	}
	/**
	 * Unlike getApplyRange(String), the ask mode returns null here instead of opening a dialog. An
	 * item that is no listing, unit project or subproject also gives null under the current-item
	 * choice. e.g. a UnitProject with the unit choice gives UNITPROJECT.
	 */
	protected ApplyRange getApplyRange() {
		String text = rangeCombo.getText();
		if(StringUtil.sameStr("修改属性时询问", text)) {
			return null;
		}
		else if(StringUtil.sameStr("应用到整个工程", text)) {
			return ApplyRange.PROJECT;
		}
		else {
			if(costItem instanceof SpecListing || costItem instanceof UnitProject)
				return ApplyRange.UNITPROJECT;
			else if(costItem instanceof SubProject){
				return ApplyRange.SUBPROJECT;
			}
			else 
				return null;
		}
	}
	/**
	 *构造底部区域（合计与材料工具条）
	 * @param parent
	 */
	protected void createBottomComposite(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = LayOutUtil.createFillGridLayout();
		composite.setLayout(glComposite);
		GridData gdComposite = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gdComposite);
		createSumPart(composite);
		createMateToolBarPart(composite);
	}

	private void handleCombineMates() {
		Project project = (Project)costItem.getRoot();
		if(project == null) {
			return;
		}
		MaterialCombineWizard wizard = new MaterialCombineWizard(project);
		MaterialCombineWizardDialog dialog = new MaterialCombineWizardDialog(this.getShell(),wizard);
		dialog.setPageSize(750, 500);
		// The wizard dialog is modal. After it closes, the selection is cleared and the viewer
		// refreshed whatever the outcome.
		dialog.open();		
		this.gridTreeViewer.getGrid().deselectAll();
		this.gridTreeViewer.refresh();
	}
	
	private void createMateToolBarPart(Composite parent) {
		Composite cmpContainer = new HComposite(parent,SWT.NONE);
		GridData gdCmpContainer = new GridData(GridData.FILL_HORIZONTAL);
		cmpContainer.setLayoutData(gdCmpContainer);
		GridLayout createFillGridLayout = LayOutUtil.createFillGridLayout();
		// Six columns: the toolbar plus the five controls of the main-material total part.
		createFillGridLayout.numColumns = 6;
		cmpContainer.setLayout(createFillGridLayout);
		createMateToolBar(cmpContainer);	
		createMateToolBarRightPart(cmpContainer);
	}
	
	/**
	 * 构造材料编辑右侧工具条顺行合计
	 * @param cmpContainer
	 */
	protected void createMateToolBarRightPart(Composite cmpContainer) {
		new HLabel(cmpContainer, SWT.NONE).setText("主要材料设备合计：");

		// Fixed at 90 wide; refreshMainMateInfo fills it.
		txtMainMateTotal = new Text(cmpContainer, SWT.RIGHT | SWT.BORDER);
		txtMainMateTotal.setLayoutData(new GridData(90, SWT.DEFAULT));
		txtMainMateTotal.setEditable(false);
		txtMainMateTotal.setBackground(ResourceManager.getColor(255, 250, 205));

		new HLabel(cmpContainer, SWT.NONE).setText("占材料费:");
		txtMainMatePercent = new Text(cmpContainer, SWT.RIGHT | SWT.BORDER);
		txtMainMatePercent.setLayoutData(new GridData(40, SWT.DEFAULT));
		txtMainMatePercent.setEditable(false);

		new HLabel(cmpContainer, SWT.NONE).setText("%");
	}
	
	/**
	 * 构造选择菜单
	 * @param selectMenu
	 */
	private void buildSelectMenu(Menu selectMenu) {
		MenuItem miSelectAll = new MenuItem(selectMenu, SWT.NONE);
		miSelectAll.setText("全选");					
		miSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.selectAll();
            }
        }); 
		MenuItem miReverseSelectAll = new MenuItem(selectMenu, SWT.NONE);
		miReverseSelectAll.setText("反选");					
		miReverseSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.reverseSelectAll();
            }
        }); 		
	}

	/**
	 * 构造导入材料菜单
	 * @param importMenu
	 */
	private void buildImportMenu(Menu importMenu, Project project) {
		MenuItem miImportPrice = new MenuItem(importMenu, SWT.NONE);
		miImportPrice.setText("导入Excel价格");					
		miImportPrice.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	createExcelDialog();
            }
        }); 
	
		MenuItem miImportStandardPrice = new MenuItem(importMenu, SWT.NONE);
		miImportStandardPrice.setText("导入主要材料和设备");					
		miImportStandardPrice.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	createExcelDialogEx();
            }
        }); 	
	}
	
	
	private void createMateToolBar(Composite parent) {
		mateToolBar = new ToolBar(parent,  SWT.RIGHT | SWT.FLAT);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mateToolBar.setLayoutData(gridData);

		final ToolItem tiSelect = new ToolItem(mateToolBar, SWT.DROP_DOWN);
		tiSelect.setText("选择");
		// Owned by the shell and disposed in the constructor's dispose listener.
		selectMenu = new Menu(this.getShell());

		tiSelect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only the arrow opens the menu, under the item; a click on the item body does
				// nothing.
				if (event.detail == SWT.ARROW) {
					Rectangle bounds = tiSelect.getBounds();
					Point point = mateToolBar.toDisplay(bounds.x, bounds.y+ bounds.height);
					selectMenu.setLocation(point);
					selectMenu.setVisible(true);
				}
				else
					if (event.detail == SWT.NONE) {
					}
			}
		});	
		buildSelectMenu(selectMenu);

		ToolItem tiDeSelect = new ToolItem(mateToolBar, SWT.PUSH);
		tiDeSelect.setText("全不选");
		tiDeSelect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.deselectRowSelection();
            }
        }); 
		
		
		ToolItem toolItemRelativeQuota = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemRelativeQuota.setText("相关定额");				
		toolItemRelativeQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleRelaQuota();
            }
        }); 	
		
		ToolItem toolItemEditBCP = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemEditBCP.setText("编辑组成");				
		toolItemEditBCP.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleEditBCP();
            }
        }); 	
		
		ToolItem toolCombineMates = new ToolItem(mateToolBar, SWT.PUSH);
		toolCombineMates.setText("整理合并材料");				
		toolCombineMates.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleCombineMates();
            }
        }); 
		
		ToolItem toolItemSaveUser = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemSaveUser.setText("存为补充材料");				
		toolItemSaveUser.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleSaveUserMate();
            }
        }); 
        
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		final ToolItem tiImport = new ToolItem(mateToolBar, SWT.DROP_DOWN);
		tiImport.setText("导入");
		importMenu = new Menu(this.getShell());
		// The enable states of the import items are recomputed each time the menu opens, using the
		// same routine as the grid popup menu.
		importMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
            	createMenuListener(importMenu);
            }
        });
		
		tiImport.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle bounds = tiImport.getBounds();
					// The import menu opens at the item's bottom-right corner.
					Point point = mateToolBar.toDisplay(bounds.x + bounds.width, bounds.y+ bounds.height);
					importMenu.setLocation(point);
					importMenu.setVisible(true);
				}
				else
					if (event.detail == SWT.NONE) {
					}
			}
		});	
		buildImportMenu(importMenu, project);
		
		ToolItem tooItemPPJ = new ToolItem(mateToolBar, SWT.PUSH);
		tooItemPPJ.setText("查询品牌价");				
		tooItemPPJ.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	openPPJDialog();
            }
        
        }); 	
		
		moveUpToolItem = WidgetFactory.createToolItem(mateToolBar, "上移", SWT.PUSH, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doMove(true);
			}
		});
		// The tooltips name the shortcuts; buildGridListener recognises the keys through
		// EventUtil.
		moveUpToolItem.setToolTipText("上移(Ctrl+U)");
		moveDownToolItem = WidgetFactory.createToolItem(mateToolBar, "下移", SWT.PUSH, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doMove(false);
			}
		});
		moveDownToolItem.setToolTipText("下移(Ctrl+I)");
		
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		// An extension may add discount-price tools for the active project here; switchFuncStatus
		// calls the same routine again later.
		ProjectExtendUtil.processDiscountMatePrice(activeProject,mateToolBar,  gridTreeViewer);		
		
        // A disabled blank item serves as a spacer before the extension tools.
        ToolItem toolItem = new ToolItem(mateToolBar, SWT.PUSH);
        toolItem.setText(" ");
        toolItem.setEnabled(false);
		
		BaseUIFuncExtendUtil.buildToolBar(this, mateToolBar, getClass().getName());       							
	}

	protected void doMove(boolean isUp) {
		int colIndex  = 0 ;
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn) ;
		Material material = this.getCurrentMaterial();
		if(material == null)
			return ;
		GridItem curItem = GridUtil.getItemByData(grid, material);
		int curIndex = gridTreeViewer.getGrid().getIndexOfItem(curItem);
		int targetIndex = isUp ? curIndex -1 : curIndex + 1;
		// Moving above the first row or below the last row does nothing.
		if(targetIndex < 0 || targetIndex > gridTreeViewer.getGrid().getItemCount() -1) {
			return; 
		}
		GridItem tagtiem = gridTreeViewer.getGrid().getItem(targetIndex); 
		Material tagMaterial = (Material)tagtiem.getData(); 
		
		// Swaps the two materials' sort indexes, e.g. indexes 5 and 6 trade places.
		int targetSortIndex = tagMaterial.getSortIndex();
		int sortIndex = material.getSortIndex();
		material.setSortIndex(targetSortIndex);
		tagMaterial.setSortIndex(sortIndex);						
		// Any header sort is replaced by a single ascending sort on the order column, so the
		// swapped indexes decide the row order.
		List<SortInfo> sortInfoList = getSortInfoList();
		if(sortInfoList == null) {
			sortInfoList = new ArrayList<SortInfo>();
		}
		else {
			sortInfoList.clear();
		}
		SortInfo sortInfo = newSortInfo();
		sortInfoList.add(sortInfo);
		this.resetSortInfo(sortInfoList);
		GridUtil.refreshGrid(gridTreeViewer);	
		this.grid.showItem(tagtiem);
	}

	/**
	 * Ascending sort entry for the order column at position 0, used after manual moves.
	 */
	private SortInfo newSortInfo() {
		SortInfo sortInfo = new SortInfo();
		String columnTitle = "顺序";
		sortInfo.setText(columnTitle);
		sortInfo.setNo(0);
		sortInfo.setSortType("升");
		return sortInfo;
	}
		
	private void createExcelDialog() {
		MaterialExcelDialog dialog = new MaterialExcelDialog(getShell(),this);
		dialog.open();
	}

	
	private void createExcelDialogEx() {
		MaterialExcelDialogEx dialog = new MaterialExcelDialogEx(getShell(),this);
		dialog.open();
	}
	
	private void doFixZCSB_BT_AT_Price() {
		if(costItem == null)
			return ;
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return ;
		MaterialList materialList = ((Project)root).getMaterialList();
		// Nothing to check in an empty material list.
		if(materialList.subSize() == 0) {
			return ;
		}
		boolean find = false;
		for (Material mate : materialList.getChildrenByClass(Material.class)) {
			// 只修正主材(Z)和设备(SB)
			if(!"Z".equals(mate.getRCJType()) && !"SB".equals(mate.getRCJType())) {
				continue;
			}
			// Main materials and equipment whose before-tax price already equals the market price
			// are left alone.
			if(NumberUtil.sameDouble(mate.getbTMarketPrice(), mate.getMarketPrice())) {
				continue;
			}
			// Derives the before-tax and after-tax prices again from the market price.
			mate.synDefBATMarketPrice(mate.getMarketPrice());
			find = true;
		}
		if(find) {
			gridRefresh();
			openInformation("主材设备含税价格、不含税价格已修正！");
		}
		else {
			openInformation("没有材料需要修正。");
		}
		
	}
	
	protected void doUpdateUserMatePrice() {
		// Filled by checkUpdateUserMates inside the progress run and read after the dialog closes.
		final Tuples<Material,MaterialDataModel> result = Tuples.create();
		try {
			ProgressDialog progress = new ProgressDialog(this.getShell(), "更新补充材料价格");
			progress.setCancelable(false);
			// Runs forked and cannot be cancelled. Exceptions are only printed, and whatever was
			// collected is still used.
			progress.run(true, false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在检查材料… …", -1);
					checkUpdateUserMates(result);
					monitor.done();
				}});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// An empty result gives an information message instead of the update dialog.
		if(result.size() > 0) {
			this.dealUpdateUserMate(result);
		}
		else {
			openInformation("工程中没有找到匹配的补充材料库材料");
		}		
	}

	private void dealUpdateUserMate(Tuples<Material, MaterialDataModel> result) {
		if(costItem == null)
			return ;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			UpdateUserMatePriceDialog dialog = new UpdateUserMatePriceDialog(this.getShell(), result, (Project)root);
			// Cancelling the dialog leaves the grid as it was.
			if(dialog.open() == Window.OK) {
				this.gridRefresh();				
			}
		}
	}

	protected void checkUpdateUserMates(Tuples<Material,MaterialDataModel> result) {
		IBaseItem root = this.costItem == null ? null :this.costItem.getRoot();
		if(!(root instanceof Project)) {
			return ;
		}
		Project project = (Project)root;
		if(   project.getMaterialList().subSize() == 0) {
			return ;
		}
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		List<Material> materialList = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
		for (Material material : materialList) {
			// Skips system materials, and materials whose total quantity and SPT quantity under id
			// 0 are both zero.
			if(material.getMateSrc() == MateSource.SYSMate || (NumberUtil.doubleIsZero(material.getAllQty(0L)) && NumberUtil.doubleIsZero(material.getSptQty(0L)) ))
				continue;	
			// Looks the code up in the destination given by current('C'); only the first match is
			// paired with the material.
			List<MaterialDataModel> model = service.queryMaterialsByCode(material.getCode(),MateDestUtil.current('C'));
			if(CollectionUtil.isEmpty(model)) {
				continue ;
			}
			result.add(material, model.get(0));
		}
	}
	
	protected void doCalcTaxAction() {
		Material mate = this.getCurrentMaterial();
		if(mate == null) {
			DialogAssistant.openInfomation("请选择材料");
			return;
		}	
		// Without a TaxType option list the dialog is not offered.
		OptionList list = SystemOption.getOptionList("TaxType");
		if(list == null)
			return ;
		CalcTaxDialog dialog = new CalcTaxDialog(this.getShell(),mate, list.getOptionByName("TaxType"));
		int returnValue = dialog.open();
		if(returnValue == Dialog.OK) {
			GridUtil.refreshGrid(this.gridTreeViewer);
		}
	}
	
	private void handleSaveUserMate() {
		Material mate = this.getCurrentMaterial();
		if(mate == null) {
			DialogAssistant.openInfomation("请选择材料");
			return;
		}	
		// Reverse-calculated materials cannot be saved; the utility's message is shown instead.
		if(ReverseCLFUtil.isReverseMate(mate)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.SAVE_USER_MESSAGE);
			return ;
		}
		SaveUserMaterialDialog dialog = new SaveUserMaterialDialog(this.getShell(), mate);
		dialog.open();
	}

  public void setCostItem(CostItem costItem) {
    // A null item is ignored and the current content stays.
    if (costItem == null) {
      return;
    }

    this.costItem = costItem;
    refreshTagCombo();  // 刷新材料标注下列列表

    IBaseItem root = costItem.getRoot();
    // For an item whose root is not a Project, the grid is emptied and nothing else is set.
    if (!(root instanceof Project)) {
      grid.deselectAll();
      gridTreeViewer.setInput(null);
      return;
    }

    // 记录当前焦点列和焦点行数据
    GridColumn focusColumn = grid.getFocusColumn();
    if (focusColumn == null) {
      focusColumn = GridUtil.getFirstVisibleColumn(grid);
    }
    GridItem curFocusItem = grid.getFocusItem();

    Object focusData = null;
    if (curFocusItem != null) {
      focusData = curFocusItem.getData();
    }

    // Project 强转
    Project project = (Project) root;

    // 不含税价开关
    isUseBefPrice = project.isUseBeforeTaxPrice();
    // 增加一个值浮率列显示的影藏和显示
    setPriceFixRateColVisible(project);

    // The same id goes to the data viewer, to MaterialFilter and to each RCJ grid filter, so all
    // of them read quantities for this item.
    costItemID = costItem.getId();
    // 在所有的Viewer里设置
    materialDataViewer.setId(costItemID);
    // 在过滤器里设置
    materialFilter.setId(costItemID);
    // 设置所有用到的过滤器里
    ViewerFilter[] filters = gridTreeViewer.getFilters();
    if (CollectionUtil.isEmpty(filters)) {
    } else {
      for (ViewerFilter filter : filters) {
        if (filter instanceof RCJGridFilter) {
          RCJGridFilter rcjFilter = (RCJGridFilter) filter;
          rcjFilter.setCosItemId(costItemID);
        }
      }
    }

    // The selection is cleared and the scrollbar reset before new input is loaded.
    grid.deselectAll();

    // 滚动条回到顶部
    ScrollBar verticalBar = grid.getVerticalBar();
    // The vertical bar may be absent, so it is checked first.
    if (verticalBar != null) {
      verticalBar.setSelection(0);
    }

    // 对材料重排序
    resetMaterialsSortIndex(costItem);

    // Input is set after resorting, so the rebuilt rows see the new sort indexes.
    gridTreeViewer.setInput(project.getMaterialList());
    // 给编码编辑器设置数据
    if (this.codeEditingSupport != null) {
      this.codeEditingSupport.setList(project.getMaterialList());
      this.codeEditingSupport.setId(costItemID);
    }
    // Focus returns to the earlier row data and column when they are still present and visible.
    setGridSelection(focusColumn, focusData);
    // The baseline for the summary's original total is taken after loading; later recalculations
    // show against it.
    oldTotalPrice = project.getTotal();
    // 处理信息价调差价格列是否显示
    hideXMPriceDiffColumnIfNeed(generator);

    //设置范围数据
    setRangeInfo(); // 设置范围下拉框的model
  }

  /**
   * 对材料数据重排序
   * @param costItem
   */
  protected void resetMaterialsSortIndex(CostItem costItem) {
    MaterialComparatorUtil.resetMaterialsSortIndex(costItem);
  }

  /**
   * 设置范围
   */
  protected void setRangeInfo() {
    // Rebuilt on each setCostItem, because the choices depend on what kind of item costItem is.
    this.rangeCombo.setItems(this.getRangeItems());
    this.rangeCombo.select(this.getRangeIndex());
  }

  /**
   * 设置单元格选中
   *
   * @param focusColumn
   * @param focusData
   */
  private void setGridSelection(GridColumn focusColumn, Object focusData) {
    // 获取上次按下停留的行号
    GridItem newFocusItem = null;
    if (focusData != null) {
      newFocusItem = GridUtil.findItem(grid, focusData);

      if (newFocusItem != null) {
        // A row hidden by the filters counts as not found.
        if (!newFocusItem.isVisible()) {
          newFocusItem = null;
        }
      }
    }

    // Falls back to the first row, or to none in an empty grid.
    if (newFocusItem == null) {
      newFocusItem = getGridFirstSelectAndFocusItem();
    }
    if (newFocusItem != null) {
      grid.showItem(newFocusItem);
      grid.setFocusItem(newFocusItem);
    }

    // 得到上次按下鼠标的单元格
    if (focusColumn != null && focusColumn.isVisible()) {
      // The old column is restored only when it is still visible.
      grid.setFocusColumn(focusColumn);
    }

    // 分析单元格对应表格的哪个单元格，并使其选中
    Point focusCell = grid.getFocusCell();
    if (focusCell != null) {
      grid.selectCell(focusCell);
      // An empty Selection event lets listeners react to the restored cell.
      grid.notifyListeners(SWT.Selection, new Event());
    }
  }

  private GridItem getGridFirstSelectAndFocusItem() {
    if (grid.getItemCount() > 0) {
      return grid.getItem(0);
    }
    return null;
  }

  /**
   * 改变编辑状态
   */
  protected void changeEditStatus() {
    // 清单项下不可编辑
    boolean canEdit = false;
    // Everything is read-only under a SpecListing item and editable under any other item.
    if (costItem instanceof SpecListing) {
      canEdit = false;
    } else {
      canEdit = true;
    }
    // The code editor and the market-price label provider are not in these lists, so they are
    // switched separately below.
    for (IMateEditingSupport support : this.lockEdittingSupports) {
      support.setCanEdit(canEdit); // 设置编辑状态
    }
    // 材料编码
    this.codeEditingSupport.setCanEdit(canEdit);
    // 添加锁定列Color提供列表
    for (MaterialLabelProvider labelProvider : this.lockLabelProviders) {
      labelProvider.setCanEdit(canEdit);
    }
    // 刷新市场价时，需要一起设置
    this.marketPriceLabelProvider.setCanEdit(canEdit);
  }

  // 增加一个值浮率列显示的影藏和显示
  private void setPriceFixRateColVisible(Project project) {
    // The rate column is looked up by its title, shown only when the project has a price-fix file
    // name, and ignored when missing.
    GridColumn column = grid.getColumn("下浮率(%)");
    if (column == null) {
      return;
    }
    column.setVisible(!(StringUtil.isStringEmptyOrNull(project
        .getMatePriceFixFileName())));
  }

  /**
   * 更改材料类型需要事件
   *
   * @param event
   */
  protected void changeType(SelectionEvent event) {
    Combo cbo = (Combo) event.widget;
    String text = cbo.getText();
    // 全部
    if ("全部".equals(text)) {
      filter = MaterialFilterType.NONE_FILTER;
      filterVariable = null;
    } else if ("人工".equals(text)) { // 人工
      // Type entries map to type codes, e.g. the labour entry gives {R}, and the
      // all-materials-and-equipment entry gives six codes.
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("R");
      filterVariable = filterVals;
    } else if ("材料".equals(text)) { // 材料
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("C");
      filterVariable = filterVals;
    } else if ("机械".equals(text)) { // 机械
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("J");
      filterVariable = filterVals;
    } else if ("主材".equals(text)) { // 主材
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("Z");
      filterVariable = filterVals;
    } else if ("设备".equals(text)) { // 设备
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("SB");
      filterVariable = filterVals;
    } else if ("构件".equals(text)) { // 构件
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("G");
      filterVariable = filterVals;
    } else if ("半成品".equals(text)) { // 半成品
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("CB");
      filterVariable = filterVals;
    } else if ("商品砼".equals(text)) {  // 商品砼
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("CS");
      filterVariable = filterVals;
    } else if ("全部材料设备".equals(text)) { // 材料设备
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("C");
      filterVals.add("Z");
      filterVals.add("CS");
      filterVals.add("CB");
      filterVals.add("G");
      filterVals.add("SB");
      filterVariable = filterVals;
    } else if ("构件组成".equals(text)) { // 构件组成
      filter = MaterialFilterType.GJ_CONTAINS;
      filterVariable = null;
    } else if ("主要".equals(text)) { // 主要
      filter = MaterialFilterType.MAIN_FILTER;
      filterVariable = null;
    } else if ("甲供".equals(text)) { // 甲供
      filter = MaterialFilterType.JG_FILTER;
      filterVariable = null;
    } else if ("零价格".equals(text)) { // 零价格
      filter = MaterialFilterType.ZERO_PRICE;
      filterVariable = null;
    } else if ("有误信息价".equals(text)) { // 错误信息价
      filter = MaterialFilterType.ERROR_MONPRICE;
      filterVariable = null;
    } else if ("未使用信息价".equals(text)) { // 未使用信息价
      filter = MaterialFilterType.UNUSE_MONPRICE;
      filterVariable = null;
    } else if ("选中".equals(text)) { // 选中
      filter = MaterialFilterType.SELECTED_FILTER;
      filterVariable = null;
    } else { // 分类
      // Any other text is a custom group name. groupMaterialFilter applies and refreshes it, and
      // the common steps below then apply the same kind and value again.
      String name = combo.getText();
      groupMaterialFilter(name);
    }
    // 当costItem不为空时才进行filter的设定
    if (costItem != null) {
      Project project = (Project) costItem.getRoot();
      if (project == null) {
        return;
      }
      // 设置filtertype
      materialFilter.setFilterType(filter, filterVariable);
      // The data viewer also receives the kind, not only the filter.
      materialDataViewer.setFilter(filter);
      // 刷新grid
      gridRefresh();
    }
    // 加自动选择行的功能
    MaterialToolTipBody.close(1);
    // 如果有内容的话选择并focus其中第一个行
    initGridFirstSelection();
  }

  /**
   * 材料数据过滤
   *
   * @param name
   */
  public void groupMaterialFilter(String name) {
    // 按分组过滤
    Project project = CostAuditExecuteAction.getCurrentProject();
    // The group is looked up by name in the project returned by CostAuditExecuteAction.
    MaterialGroup materialGroup =
        project.getMaterialGroupManager().getMaterialGroup(name);
    this.filter = MaterialFilterType.GROUP;
    this.filterVariable = materialGroup;
    // 设置filtertype
    materialFilter.setFilterType(filter, filterVariable);
    // 刷新grid
    gridRefresh();
    // 如果有内容的话选择并focus其中第一个行
    initGridFirstSelection();
  }

  /**
   * 如果有内容的话选择并focus其中第一个行
   */
  protected void initGridFirstSelection(){
    // Same effect as initGridSelection(-1): the first visible cell is selected, shown and focused.
    if (grid.getItemCount() > 0) {
      Point firstCell = GridUtil.getFirstVisbleCell(this.grid);
      if (firstCell != null) {
        grid.selectCell(firstCell);
        grid.showSelection();
        grid.setFocusColumn(grid.getColumn(firstCell.x));
        grid.setFocusItem(grid.getItem(firstCell.y));
      }
    }
  }

  /**
   * 生成弹出菜单
   */
  protected void buildPopupMenu() {
    Menu menu = new Menu(grid);  // 菜单
    grid.setMenu(menu);

    // Enable states are recomputed on each showing from the focused material and the project's
    // modes.
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        createMenuListener(menu); // 创建
      }
    });

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        menu.dispose();
      }
    });

    // 设置标注
    createTagMenuItem(menu);
    // 重报价
    createReQuotaMenuItem(menu);
    // 补充报价
    createEditBCPMenuItem(menu);
    // 保存材料匹配关系
    createSaveMateMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 调整价格
    createAjustPricMenuItem(menu);
    // 使用信息价
    createUseMonPriceMenuItem(menu);

    //信息价锁价
    createMiPriceFix(menu);
    //选中信息价锁价
    createSelMiPriceFix(menu);

    // 调整控制价
    createCtrlPriceMenu(menu);
    // 审核操作
    createAuditOperatorMenu(menu);
    // 查找波段
    createSearchBandMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 设为主要
    createSetMainMenuItem(menu);
    // 批量设置基准价
    createSetStandardPrice(menu);
    // 批量设置风险承包幅度
    createSetMainMateFXCoef(menu);

    createSeparatorMenuItem(menu);

    // 锁定材料价格
    createLockMateMenuItem(menu);
    // 设为人材机
    createSetMateRCJTypeMenuItem(menu);
    // 设为甲供
    createSetMateProvMenuItem(menu);
    // 设置材料类型
    createSetMateTypeMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 点选组价替换
    createMulRepMateMenuItem(menu);
    // 取消材料点选组价替换
    createCancelRepMateMenuItem(menu);
    // 设为补充报价
    createSetBCMateMenuItem(menu);

    // 更新在用机械
    createUpdateMachineMenuItem(menu);
    // 取消在用机械
    createCancelMachineMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 更新材料单价
    createUpdateMatePriceMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 设置
    createGridSetMenuItem(menu);
    // 锁定拖拽
    createLockMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 材料价格汇总表
    createExportExcelMenuItem(menu);

    // 导出选中材料
    createExportSelectMaterialMenuItem(menu);
  }

  /**
   * 批量设置基准价（当前）
   */
  protected void createSetStandardPrice(Menu menu) {
    MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
    menuItem.setText("批量设置基准价");

    Menu priceMenu = new Menu(menu);
    menuItem.setMenu(priceMenu);
    priceMenu.addMenuListener(buildStandardPriceMenuListener(priceMenu));
  }

  private MenuListener buildStandardPriceMenuListener(Menu lockMenu) {
    return new MenuListener() {
      // 用来装载子菜单对象
      List<MenuItem> subMenuList = new ArrayList<MenuItem>();

      @Override
      public void menuShown(MenuEvent e) {
        // 如果列表不为空，表示已经存在了
        if (!subMenuList.isEmpty()) {
          for (int i = subMenuList.size() - 1; i >= 0; i--) {
            MenuItem mItem = subMenuList.get(i);
            mItem.dispose();
          }
          subMenuList.clear();
        }
        // One item per price kind from getLockType, e.g. information price followed by "->base
        // price".
        String[] lockType = getLockType();
        for (final String type : lockType) {
          final MenuItem mItem = new MenuItem(lockMenu, SWT.NONE);
          mItem.setText(type + "->基准价");
          mItem.setData(type);      // 设置类型
          mItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
              multiSetStandardPrice(type);
            }
          });
          subMenuList.add(mItem);
        }
      }

      @Override
      public void menuHidden(MenuEvent e) {
      }
    };
  }

  /**
   * 获取可设为基准价的价格类型：信息价，不含税价，含税价，控制价
   */
  protected String[] getLockType() {
    // Overridable list of price kinds; multiSetStandardPrice matches the same texts.
    String[] lockType = {"信息价", "不含税价", "含税价", "控制价"};
    return lockType;
  }

  protected void multiSetStandardPrice(String type) {
    List<Material> selectMates = getSelectMaterials();
    // Keeps only main, non-reverse materials. found tells whether reverse ones were removed, which
    // decides the message if nothing is left.
    boolean found = filterMainMaterial(selectMates);
    String message = "请选择主要材料设备后操作";
    if (found) {
      message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
    }
    if (CollectionUtil.isEmpty(selectMates)) {
      DialogAssistant.openInfomation(message);
      return;
    }
    // Copies the chosen price into the base price: information, before-tax, after-tax or FJ
    // control price. An unknown kind changes nothing.
    for (Material material : selectMates) {
      if (StringUtil.sameStr("信息价", type)) {
        material.setStandardPrice(material.getMonPrice());
      } else if (StringUtil.sameStr("不含税价", type)) {
        material.setStandardPrice(material.getbTMarketPrice());
      } else if (StringUtil.sameStr("含税价", type)) {
        material.setStandardPrice(material.getaTMarketPrice());
      } else if (StringUtil.sameStr("控制价", type)) {
        material.setStandardPrice(material.getFjCtrlPrice());
      }
    }
    // 刷新
    gridRefresh();
  }

  /**
   * 批量设置主要材料风险承包幅度
   */
  private void createSetMainMateFXCoef(Menu menu) {
    MenuItem menuItem = new MenuItem(menu, SWT.NONE);
    menuItem.setText("批量设置风险承包幅度");
    menuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        batchSetMainMateFXCoef();
      }
    });
  }

  /**
   * 批量设置主要材料风险承包幅度
   */
  protected void batchSetMainMateFXCoef() {
    List<Material> selectMates = getSelectMaterials();
    boolean found = filterMainMaterial(selectMates);
    String message = "请选择主要材料设备后操作";
    if (found) {
      message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
    }
    if (CollectionUtil.isEmpty(selectMates)) {
      DialogAssistant.openInfomation(message);
      return;
    }
    // Cancel returns null and non-numeric text is ignored, so in both cases nothing changes.
    String coef = getCoef();
    if (coef == null) {
      return;
    }
    if (!NumberUtil.isDouble(coef)) {
      return;
    }
    for (Material material : selectMates) {
      // The same entered value, rounded by FuncMath, is written to every remaining material.
      material.setFxCoef(
          FuncMath.roundFloatTo(Double.valueOf(coef), -6)
      );
    }

    gridRefresh();
  }

  /**
   * 获取输入的系数
   */
  protected String getCoef() {
    // 系数文本输入框
    InputCommonDialog input =
        new InputCommonDialog(getShell(), "调整风险承包幅度", "请输入调整幅度(%):", "5",
            new IInputValidator() {
              @Override
              public String isValid(String newText) {
                // Returns a hint for any non-numeric text and null for any number.
                if (!NumberUtil.isDouble(newText)) {
                  return "请输入幅度值，风险承包幅度控制在±5%以内";
                }
                return null;
              }
            });

    if (input.open() == Window.OK) {
      return input.getValue();
    }

    return null;
  }


  /**
   * 只保留主要材料并去除反算材料，去除过反算材料时返回true
   */
  protected boolean filterMainMaterial(List<Material> materials) {
    boolean result = false;
    Iterator<Material> iterator = materials.iterator();
    while (iterator.hasNext()) {
      Material mate = iterator.next();
      // Removes rows in place through the iterator, so the caller's list changes, e.g. [reverse,
      // main, plain] leaves [main] and returns true.
      if (ReverseCLFUtil.isReverseMate(mate)) {
        iterator.remove();
        result = true;
      } else if (!mate.isMainMate()) {
        iterator.remove();
      }
    }
    return result;
  }

  /**
   * 添加批量锁定材料价格的popupmenu项目
   */
  private void createLockMateMenuItem(Menu menu) {

    MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
    menuItem.setText("批量锁定材料价格");

    Menu lockMenu = new Menu(menu);
    menuItem.setMenu(lockMenu);
    lockMenu.addMenuListener(buildLockMateMenuListener(lockMenu));
  }

    private MenuListener buildLockMateMenuListener(Menu lockMenu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                // Two fixed choices, lock and unlock, rebuilt on each showing like the other
                // submenus.
                String[] types = new String[]{"锁定", "解锁"};

                for (String type : types) {
                    MenuItem mItem = new MenuItem(lockMenu, SWT.NONE);
                    mItem.setText(type);
                    mItem.setData(type);

                    mItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            multiLockMate(type);
                        }

                    });

                    subMenuList.add(mItem);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    private void multiLockMate(String type) {
        List<Material> selectMates = getSelectMaterials();
        // Reverse materials and CB and G rows are dropped before locking.
        boolean found = filterBCPNGJMate(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        // Any type other than the lock text unlocks.
        boolean locked = StringUtil.sameStr("锁定", type);
        for (Material material : selectMates) {
            material.setLocked(locked);
        }
        gridRefresh();
    }

    protected void createSetMateTypeMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("批量设置材料类别");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                batchSetMateType();
            }
        });
    }

    protected void batchSetMateType() {
        List<Material> selectMates = getSelectMaterials();
        boolean found = filterMaterial(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        // Materials with children come first in the list.
        List<Material> materials = getBCPFirsttMaterials(selectMates);
        BaseMateTypeDialog dialog = new BaseMateTypeDialog(getShell()) {

            @Override
            protected List<?> getInputData() {
                // Offers chapter types when the project has no price-fix file, and the price-fix
                // entries otherwise; a non-project root offers null.
                IBaseItem root = MaterialComposite.this.costItem.getRoot();
                if (root instanceof Project) {
                    Project project = (Project) root;
                    String fixFileName = project.getMatePriceFixFileName();
                    if (StringUtil.isStringEmptyOrNull(fixFileName)) {
                        return MateTypeManager.getManager().getChapter(project);
                    } else {
                        return project.getMatePriceFixList();
                    }
                }
                return null;
            }
        };
        if (dialog.open() == Dialog.OK) {
            Object selObj = dialog.getSelObj();
            for (Material material : materials) {
                // System materials keep their type.
                if (material.getMateSrc() == MateSource.SYSMate) {
                    continue;
                }
                // A chapter sets the type code; a price-fix entry applies its rate to the
                // material.
                if (selObj instanceof Chapter) {
                    String chapterCode = ((Chapter) selObj).getChapterCode();
                    material.setType(chapterCode);
                } else if (selObj instanceof MatePriceFix) {
                    MatePriceFix matePriceFix = (MatePriceFix) selObj;
                    matePriceFix.setMateFixRate(material);
                }
            }
            // The project is recalculated before the grid refresh, so the new figures show.
            recalc();
            gridRefresh();
        }
    }

    private void createSetMateRCJTypeMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("批量设置人材机类型");

        Menu typeMenu = new Menu(menu);
        menuItem.setMenu(typeMenu);
        typeMenu.addMenuListener(buildMateTypeMenuListener(typeMenu));
    }

    private MenuListener buildMateTypeMenuListener(Menu typeMenu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                // Display names come from MaterialTypeUtil, and each becomes a "set as" item.
                String[] displayRcjType = MaterialTypeUtil.DISPLAY_RCJ_BBHGJ;
                if (CollectionUtil.isEmpty(displayRcjType)) {
                    return;
                }

                for (final String displayRcj : displayRcjType) {
                    MenuItem mItem = new MenuItem(typeMenu, SWT.NONE);
                    mItem.setText("设为" + displayRcj);

                    mItem.setData(displayRcj);

                    mItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            multiChangeMateType(displayRcj);
                            ProjectViewUtils.getActiveProject().setDirty(true);
                        }

                    });

                    subMenuList.add(mItem);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    private void multiChangeMateType(final String displayRcj) {
        List<Material> selectMates = getSelectMaterials();
        boolean found = filterMaterial(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PROVIDER_MESSAGE + ",请选择其他材料后操作";
        }
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        String info = String.format("选中的%d条材料的类型将设置为【%s】", selectMates.size(), displayRcj);
        final List<Material> materials = getBCPFirsttMaterials(selectMates);
        // null from the range prompt means the user cancelled.
        final ApplyRange range = getApplyRange("确定将" + info + "，请选择应用范围；否则请选择取消。");
        if (range == null) {
            return;
        }
        try {
            ProgressDialog progress = new ProgressDialog(getShell(), "修改材料中");
            progress.setCancelable(false);
            // Runs forked and cannot be cancelled. Work is the material count plus 10, and
            // multiChangeMatePro reports one unit per material that is not a component.
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("批量设置材料类型 → " + displayRcj, materials.size() + 10);

                    multiChangeMatePro("rcj", displayRcj, materials, range, monitor);

                    monitor.done();

                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The grid is refreshed even if the run threw, since exceptions are only printed.
        gridRefresh();
    }

    private void createUseMonPriceMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("批量使用信息价");
        menuItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                useMonPrice();
            }
        });
    }

    protected void useMonPrice() {
        List<Material> selectMates = getSelectMaterials();
        // Drops reverse materials and CB and G rows, then locked materials and quota labour
        // materials.
        boolean found = filterBCPNGJMate(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        filterLockedMate(selectMates);
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        for (Material m : selectMates) {
            double price = m.getMonPrice();
            // An information price within 1e-7 of zero is treated as missing and leaves the market
            // price unchanged.
            if (Math.abs(price) < 1e-7) {
                continue; // 信息价为0，则不修改市场价格
            }
            m.setMarketPrice(price);
        }
        // Composite and component prices are recalculated before the project total.
        reCalcMaterial();
        gridRefresh();
    }

    protected boolean filterBCPNGJMate(List<Material> materials) {
        boolean result = false;
        Iterator<Material> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Material mate = iterator.next();
            // Returns true only when reverse materials were removed; CB and G rows are removed
            // silently.
            if (ReverseCLFUtil.isReverseMate(mate)) {
                iterator.remove();
                result = true;
                continue;
            }
            if ("CB".equals(mate.getRCJType())
                    || "G".equals(mate.getRCJType())) {
                iterator.remove();
            }
        }
        return result;
    }

    protected boolean filterLockedMate(List<Material> materials) {
        boolean result = false;
        Iterator<Material> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Material mate = iterator.next();
            if (ReverseCLFUtil.isReverseMate(mate)) {
                iterator.remove();
                result = true;
                continue;
            }
            // e.g. [locked, reverse, free] leaves [free] and returns true.
            if (mate.isLocked() || mate.isQuotaRGFMaterial()) {
                iterator.remove();
            }
        }
        return result;
    }

    private void createUpdateMatePriceMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("更新材料");

        Menu updatePriceMenu = new Menu(menu);
        menuItem.setMenu(updatePriceMenu);
        updatePriceMenu.addMenuListener(buildUpdateMatePriceMenuListener(updatePriceMenu));
    }

    private MenuListener buildUpdateMatePriceMenuListener(final Menu menu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                // The first item comes from the overridable restoreSystemMate, which also
                // registers it for disposal.
                restoreSystemMate(menu, subMenuList);

                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("批量修正材料信息价");
                menuItem.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        // true limits the correction to the selected materials.
                        MaterialComposite.this.restoreMateMonPrice(true);
                        gridTreeViewer.refresh();
                    }

                });
                subMenuList.add(menuItem);

                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("更新为补充材料库价格");
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        doUpdateUserMatePrice();
                    }
                });
                subMenuList.add(menuItem);

                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("修正含税、不含税价格为0的主材设备");
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        doFixZCSB_BT_AT_Price();
                    }
                });
                subMenuList.add(menuItem);
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    protected void restoreSystemMate(Menu menu, List<MenuItem> subMenuList) {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText("批量恢复系统材料");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                MaterialComposite.this.restoreSysMate();
                gridTreeViewer.refresh();
            }
        });
        subMenuList.add(menuItem);
    }

    protected void restoreSysMate() {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        materials = getSelectMaterials();
        if (CollectionUtil.isEmpty(materials)) {
            this.openInformation("请选择要恢复的材料！");
            return;
        }
        // Runs RestoreMateMainProTag over the selected materials in the UI thread, then reports
        // completion.
        RestoreMateMainProTag restoreMatePriceOp = new RestoreMateMainProTag(project, materials);
        restoreMatePriceOp.run();
        this.openInformation("恢复完成！");
    }

    private void restoreMateMonPrice(boolean selected) {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        // false would take every material of the project instead of the selection.
        if (selected) {
            materials = getSelectMaterials();
            if (CollectionUtil.isEmpty(materials)) {
                this.openInformation("请选择要调整的材料！");
                return;
            }
        } else {
            materials = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
        }
        final Tuples<Material, List<MonInfo>> tuples = Tuples.create();
        // Candidates are collected under a progress dialog; only materials passing checkProjectPro
        // get an entry.
        initRestoreMateData(materials, tuples);
        if (tuples.isEmpty()) {
            this.openInformation("没有可修正信息价的材料");
            return;
        }
        doRestoreMateMonPrice(tuples);
    }

    private void initRestoreMateData(final List<Material> materials, final Tuples<Material, List<MonInfo>> tuples) {
        try {
            ProgressDialog progress = new ProgressDialog(getShell(), "初始化数据");
            progress.setCancelable(false);
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在初始化数据… …", IProgressMonitor.UNKNOWN);
                    doInitRestoreMates(materials, tuples);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void doInitRestoreMates(List<Material> materials, Tuples<Material, List<MonInfo>> tuples) {
        if (CollectionUtil.isEmpty(materials)) {
            return;
        }
        for (Material material : materials) {
            // Each passing material is paired with its price options; a null list from getMonInfo
            // is stored as is.
            if (checkProjectPro(material)) {
                List<MonInfo> fields = getMonInfo(material);
                tuples.addTuple(material, fields);
            }
        }
    }

    private List<MonInfo> getMonInfo(Material material) {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }
        // A linked set keeps first-seen order and drops codes repeated across unit projects.
        Set<String> monCodeSet = new LinkedHashSet<String>();
        genUnitProjects(material, monCodeSet);
        if (monCodeSet.isEmpty()) {
            return null;
        }
        List<MonInfo> fields = new ArrayList<MonInfo>();
        MaterialPriceSrcs mpriceSrcs = ((Project) root).getMaterialList().getMpriceSrcs();
        for (Iterator<String> iterator = monCodeSet.iterator(); iterator.hasNext();) {
            String monCode = iterator.next();
            MonInfo data = genData(monCode, material.getCode(), mpriceSrcs);
            if (data == null) {
                continue;
            }
            fields.add(data);
        }
        // The first option found is pre-checked, e.g. with codes [A, B] both found, A starts
        // checked.
        if (fields.size() > 0) {
            fields.get(0).setChecked(true);
        }
        return fields;
    }

    private MonInfo genData(String monCode, String code, MaterialPriceSrcs mpriceSrcs) {
        if (StringUtil.isStringEmptyOrNull(monCode)) {
            return null;
        }
        // A missing file or a missing price period for the code gives null, and getMonInfo skips
        // that code.
        MonFile monFile = mpriceSrcs.getMonFile(monCode);
        if (monFile == null) {
            return null;
        }
        PeriodInfo periodInfo = monFile.queryMarketPrice(code);
        if (periodInfo == null) {
            return null;
        }
        // The price string is parsed before the mode check; a non-numeric after-tax price leaves
        // price null, which skips the period only when the after-tax price is the one wanted.
        Double price = null;
        if (NumberUtil.isDouble(periodInfo.getPriceStr())) {
            price = Double.valueOf(periodInfo.getPriceStr());
        }
        String befPriceStr = periodInfo.getBeforeTaxPrice();
        // Before-tax mode needs the before-tax string to be present; the other mode needs a parsed
        // after-tax price.
        if (isUseBefPrice) {
            if (befPriceStr == null) {
                return null;
            }
        }else {
            if (price == null) {
                return null;
            }
        }
        // A non-numeric before-tax string becomes 0.0.
        double befPrice = 0.0;
        if (NumberUtil.isDouble(befPriceStr)) {
            befPrice = Double.valueOf(befPriceStr);
        }
        // e.g. after-tax "113" and before-tax "100": before-tax mode offers 100, the other mode
        // 113, and both values are stored on the entry.
        double monPrice = isUseBefPrice ? befPrice : price;
        MonInfo field = new MonInfo(false, monCode, monPrice);
        field.setSource(periodInfo.getSource());
        field.setAfterTaxPrice(price == null ? 0.0 : price);
        field.setBeforeTaxPrice(befPrice);
        return field;
    }

	/** 收集材料所关联单位工程的代码（递归处理由材料组成的材料） */
	private void genUnitProjects(Material material, Set<String> monCodeSet) {
		List<IMessage> observers = material.getObserverList();
		if (CollectionUtil.isEmpty(observers)) {
			return;
		}
		for (IMessage iMessage : observers) {
			// A content owned by a quota leads to that quota's unit project; a content owned by
			// another material recurses into that material's observers.
			if (iMessage instanceof Content) {
				Content content = (Content) iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota) {
					Quota quota = (Quota) owner;
					UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
					addUnitProjectMoncodes(monCodeSet, unitProject);
				} else if (owner instanceof Material) {
					genUnitProjects((Material) owner, monCodeSet);
				}
			} else if (iMessage instanceof Quota) {
				Quota quota = (Quota) iMessage;
				UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
				addUnitProjectMoncodes(monCodeSet, unitProject);
			}
		}

	}

	private void addUnitProjectMoncodes(Set<String> monCodeSet, UnitProject unitProject) {
		// Codes from both getJxtbList and getMonList are added.
		List<String> jxtbList = unitProject.getJxtbList();
		if (!CollectionUtil.isEmpty(jxtbList)) {
			monCodeSet.addAll(jxtbList);
		}

		List<String> monList = unitProject.getMonList();
		if (!CollectionUtil.isEmpty(monList)) {
			monCodeSet.addAll(monList);
		}
	}

	private void doRestoreMateMonPrice(Tuples<Material, List<MonInfo>> tuples) {
		RestoreMateMonPriceDialog dialog = new RestoreMateMonPriceDialog(getShell(), tuples);
		dialog.open();
	}

	/**
	 * 校验项目级优化对应的材料是否是新的发布库数据
	 * 
	 * @param mate 材料
	 * @return true--是新材料，false--否
	 */
	private boolean checkProjectPro(Material mate) {
		// Composite materials, policy-adjusted materials and supplementary materials are excluded.
		if (StringUtil.sameStr("CB", mate.getRCJType()) || StringUtil.sameStr("政策调整", mate.getSource())
				|| "POLICY".equals(mate.getMonCode()) || isBCMate(mate)) {
			return false;
		}
		// Only project materials are checked against the library given by current('S'); a match
		// needs the first hit's name, spec and unit to equal the material's.
		if (mate.getMateSrc() == MateSource.ProjectMate) {
			IMaterialService materialService = ServiceFactory
					.createService(IMaterialService.class);
			// 读取发布库
			List<MaterialDataModel> queryMaterialsByCode = materialService.queryMaterialsByCode(mate.getCode(),
					MateDestUtil.current('S'));
			if (!CollectionUtil.isEmpty(queryMaterialsByCode)) {
				// 数据相同为新材料
				MaterialDataModel matePub = queryMaterialsByCode.get(0);
				if (StringUtil.sameStr(matePub.getName(), mate.getName())
						&& StringUtil.sameStr(matePub.getSpec(), mate.getMspec())
						&& StringUtil.sameStr(matePub.getUnit(), mate.getCalcUnit())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 判断是否是补充材料 */
	private boolean isBCMate(Material mate) {
		// 补充材料
		if (mate.isMateContainFlag("MPMODIFIED") || (mate.getMateSrc() == MateSource.ProjectMate
				&& mate.getMateCode() != null && mate.getMateCode().startsWith("B"))) {
			// Supplementary when flagged MPMODIFIED, or when it is a project material whose code
			// starts with B.
			return true;
		}
		return false;
	}

	private void createSetMateProvMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置供方");

		Menu provMenu = new Menu(menu);
		menuItem.setMenu(provMenu);
		provMenu.addMenuListener(buildMateProvMenuListener(provMenu));
	}

	private void createExportSelectMaterialMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("导出选中材料");
		Menu subMenu = new Menu(menu);
		menuItem.setMenu(subMenu);
		createExportUserMaterialMenuItem(subMenu);
		createExportXMCSMenuItem(subMenu);
	}

	private void createExportUserMaterialMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("造价业务系统模版");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportUserMaterial();
			}
		});
	}

	private void createExportXMCSMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("厦门财审缺项材料选用审批表(含税)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportXMCSMaterial(true);
			}
		});

		menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("厦门财审缺项材料选用审批表(不含税)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportXMCSMaterial(false);
			}
		});
	}

	private void exportXMCSMaterial(boolean atTax) {
		// Uses checked rows in multi-select mode, or the grid selection otherwise; the focus row
		// alone does not count.
		List<Material> selectMates = getSelectMatesWithoutFocus();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("未选中材料，请勾选需要导出的材料");
			return;
		}
		String name = null;
		if (atTax) {
			name = "(含税)";
		} else {
			name = "(不含税)";
		}
		// The default name is the form title plus a tax suffix; openExportExcelDialog puts the
		// item name in front.
		String fileName = "厦门市财政投资建设项目缺项材料选用审批表" + name;
		String filePath = openExportExcelDialog(fileName);

		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		XMCSExcelExporter eportExcel = new XMCSExcelExporter(selectMates, atTax, costItemID);
		eportExcel.export(filePath);
	}

	private void createExportExcelMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("导出Excel");
		menuItem.setImage(ShareIcons.getIcons("r_excel.png"));
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportExcel();
			}
		});
	}

	private void createUpdateMachineMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("转换为一体化机械台班");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				replaceMaterial();
				gridTreeViewer.refresh();
			}
		});
	}

	private void createCancelMachineMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("取消一体化机械台班");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelUpdateMachine();
			}
		});
	}

	private void createSearchBandMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("查询品牌价");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openPPJDialog();
			}
		});
	}

	private void createAjustPricMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("批量调整材料单价");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangePrice();
			}
		});
	}

	// 设置补充材料编码
	private void createSetBCMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("批量转换为补充编码");
		menuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				recodeBCMate();
			}
		});
	}

	private void createSetMainMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置主要材料");
		Menu subMenu = new Menu(menu);
		menuItem.setMenu(subMenu);
		MenuItem item1 = new MenuItem(subMenu, SWT.NONE);
		item1.setText("自动勾选主要");
		item1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Project project = (Project) costItem.getRoot();
				if (project == null) {
					return;
				}
				// Automatic selection is refused while the project locks the main column.
				if (project.isModelMainMateLock()) {
					openInformation("主要列被锁定，请先解锁！");
					return;
				}
				AutoSetMainMateDialog dialog = new AutoSetMainMateDialog(getShell(), project);
				dialog.open();
				gridTreeViewer.refresh();
				ProjectViewUtils.setActiveDirty(true);
			}
		});
		MenuItem item = new MenuItem(subMenu, SWT.NONE);
		item.setText("批量设为主要");
		item.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangeMain(true);
				ProjectViewUtils.setActiveDirty(true);
			}
		});
		item = new MenuItem(subMenu, SWT.NONE);
		item.setText("批量取消主要");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangeMain(false);
				ProjectViewUtils.setActiveDirty(true);
			}
		});
	}

	protected void createLockMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("锁定/解锁列");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Locks or unlocks the columns of the current cell selection.
				ColumnLocknUnlock columnLocknUnlock = new ColumnLocknUnlock(gridTreeViewer, columnList, dataViewers);
				columnLocknUnlock.locknUnlockColumn(gridTreeViewer.getGrid().getCellSelection());
			}
		});
	}

	private void createGridSetMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "复制选择单元格内容", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopySelectContent();
			}
		});

		WidgetFactory.createMenuItem(menu, "表格设置", ShareIcons.getIcons("GridSetting.png"), new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doGroupConfig();
			}
		});

	}

	protected void doGroupConfig() {
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(getShell(), gridTreeViewer, getGridSchemeFile());
		dialog.open();
	}

	private void createSeparatorMenuItem(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	private void createSaveMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("存为补充材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSaveUserMate();
			}
		});
	}

	// 相关定额
	private void createReQuotaMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("相关定额");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRelaQuota();
			}
		});
	}

	private void createEditBCPMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("编辑组成");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditBCP();
			}
		});
	}

	private void createTagMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("标记");

		Menu tagMenu = new Menu(menu);
		menuItem.setMenu(tagMenu);
		tagMenu.addMenuListener(buildTagMenuListener(tagMenu));
	}

	private void createMulRepMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("替换材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchReplaceMate();
			}
		});
	}

	private void createCancelRepMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("取消替换材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelBatchReplaceMate();
			}
		});
	}

	private void cancelBatchReplaceMate() {
		List<Material> materials = getSelectMaterials();
		if (CollectionUtil.isEmpty(materials)) {
			DialogAssistant.openInfomation("请选择需要取消替换的材料。");
			return;

		}
		ApplyRange applyRange = getApplyRange("确定取消替换材料，请选择应用范围，否则点取消。");
		if (applyRange == null) {
			return;
		}

		// The project is recalculated and the viewer refreshed after cancelling.
		MaterialReplaceUtil.cancelBatchReplaceMate(materials, costItem, applyRange);
		recalc();
		gridTreeViewer.refresh();
	}

	private void batchReplaceMate() {
		Material mate = getCurrentMaterial();
		if (mate == null) {
			DialogAssistant.openInfomation("请选择要替换的材料");
			return;
		}
		if (ReverseCLFUtil.isReverseMate(mate)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
			return;
		}
		if (StringUtil.sameStr("G", mate.getRCJType())) {
			DialogAssistant.openInfomation("构件不允许替换材料");
			return;
		}

		// Opens the system material chooser in replace mode; the chosen material comes back
		// through insertSelection on this receiver.
		SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL,
				OperationType.REPLACE, mate);
		dialog.setSelectionDialogReceiver(this);
		dialog.open();
	}

	private void exportExcel() {
		String filePath = openExportExcelDialog(null);

		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		// Exports what the viewer shows, with its current filters and columns.
		SimpleGridViewExcelExporter eportExcel = new SimpleGridViewExcelExporter(gridTreeViewer);
		eportExcel.export(filePath);

	}

	private void exportUserMaterial() {
		List<Material> selectMates = getSelectMatesWithoutFocus();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("未选中材料，请勾选需要导出的材料");
			return;
		}
		String filePath = openExportExcelDialog(null);

		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		ExcelExportByGivenProperty eportExcel = new ExcelExportByGivenProperty(selectMates);
		// No workbook means there is nothing to write.
		if (eportExcel.getWb() == null) {
			return;
		}
		eportExcel.export(filePath);
	}

    private String openExportExcelDialog(String defName) {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("导出Excel到");
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] {"*.xls"});
        dialog.setFilterNames(new String[] {"Excel文件(*.xls)"});
        if(costItem!=null && !StringUtil.isStringEmptyOrNull(costItem.getName())) {
            // e.g. item "Tower" with no default name suggests "Tower" followed by the
            // material-table suffix.
            dialog.setFileName(costItem.getName() + (defName == null ? "材料表":defName));
        }
        // Returns null when cancelled; callers check for an empty path.
        return dialog.open();
    }

    private String changeMenuMatePriceName( String oldName) {
        // Replaces the generic unit-price word with the project's price name: market price by
        // default, or for 16/17 quota projects the after-tax price under 17JYJS and the before-tax
        // price otherwise.
        if(oldName.contains("材料单价") && costItem != null) {
            String priceName = "市场价";

            IBaseItem root = costItem.getRoot();
            if(root instanceof Project) {
                Project project = (Project) root;
                if(project.is16Or17CostQuota()) {
                    priceName = project.is17JYJSCostQuota() ? "含税价" : "不含税价";
                }
            }
            return oldName.replace("材料单价", priceName);
        }
        return oldName;
    }
    private void createCtrlPriceMenu(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("控制价操作");
        Menu mnCtrl = new Menu(menu);
        menuItem.setMenu(mnCtrl);
        // 材料单价到控制价
        final MenuItem miPri2Ctrl = new MenuItem(mnCtrl, SWT.NONE);
        miPri2Ctrl.setText(changeMenuMatePriceName("材料单价->控制价"));
        miPri2Ctrl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyFjCtrlPrice();
            }
        });
        // 控制价到材料单价
        final MenuItem miCtrl2Pri = new MenuItem(mnCtrl, SWT.NONE);
        miCtrl2Pri.setText(changeMenuMatePriceName("控制价->材料单价"));
        miCtrl2Pri.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyFJCtrlPrice2MarketPrice();
            }
        });


        // 最低控制价到材料单价
        final MenuItem miLowCtrl2Pri = new MenuItem(mnCtrl, SWT.NONE);
        miLowCtrl2Pri.setText(changeMenuMatePriceName("最低控制价->材料单价"));
        miLowCtrl2Pri.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyBatchPrice();
            }
        });

        // 菜单显示时按当前工程刷新价格名称
        mnCtrl.addMenuListener(new MenuListener() {

            @Override
            public void menuShown(MenuEvent e) {
                // Captions are refreshed on each showing, because the price name depends on the
                // current project.
                miPri2Ctrl.setText(changeMenuMatePriceName("材料单价->控制价"));
                miCtrl2Pri.setText(changeMenuMatePriceName("控制价->材料单价"));
                miLowCtrl2Pri.setText(changeMenuMatePriceName("最低控制价->材料单价"));
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }
        });
        menuItem = new MenuItem(mnCtrl, SWT.NONE);
        menuItem.setText("清空控制价");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearFjCtrlPrice();
            }
        });
    }



    private void createAuditOperatorMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("审核操作");
        Menu auditMenu = new Menu(menu);
        menuItem.setMenu(auditMenu);
        createToAudit(auditMenu);
        createClearAudit(auditMenu);
    }

    private void createClearAudit(Menu menu){
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("清空审前量价");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyClearAudit();
            }
        });
    }

    protected void applyClearAudit() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)){
            return;
        }
        for (Material material : materials) {
            MaterialAudit materialAudit = material.getMaterialAudit();
            if(materialAudit == null){
                continue;
            }
            // Materials without audit data are skipped; the others lose their audit data entirely.
            material.setMaterialAudit(null);
        }
        gridRefresh();
        ProjectViewUtils.setActiveDirty(true);
    }

    private void createToAudit(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("预转审(审后转为审前)");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyToAudit();
            }
        });
    }

    private void applyToAudit() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)){
            return;
        }
        for (Material material : materials) {
            MaterialAudit materialAudit = material.getMaterialAudit();
            // Creates audit data where it is missing, merges each usage kind into it, then copies
            // the current market price and provider as the audit values.
            if(materialAudit == null){
                materialAudit = new MaterialAudit();
                material.setMaterialAudit(materialAudit);
            }
            material.mergeAuditDirectUsage();
            material.mergeAuditBCPUsage();
            material.mergeAuditJXUsage();
            material.mergeAuditSPTUsage();
            materialAudit.setAuditPrice(material.getMarketPrice());
            materialAudit.setAuditProvider(material.getMateProv());
        }
        gridRefresh();
        ProjectViewUtils.setActiveDirty(true);
    }

    private void applyFjCtrlPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        // Copies the market price into the FJ control price of each non-reverse selected material.
        for(Material material : materials) {
            double marketPrice = material.getMarketPrice();
            material.setFjCtrlPrice(marketPrice);
        }
        gridRefresh();
    }

    private List<Material> collectBatchOptMaterial() {
        // 选中材料
        List<Material> materials = getSelectMaterials();
        // Returns null when nothing remains; the message names reverse materials if any were
        // removed.
        boolean found = filterMaterial(materials);
        String message = "请选择材料后操作";
        if(found) {
            message = ReverseCLFUtil.CONTRL_PRICE_MESSAGE +",请选择其他材料后操作";
        }
        if(CollectionUtil.isEmpty(materials)) {
            DialogAssistant.openInfomation(message);
            return null;
        }
        return materials;
    }

    private void applyBatchPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            double ctrlPrice = material.getCtrlPrice();
            // A zero control price counts as unset, so the market price stays.
            if(NumberUtil.doubleIsZero(ctrlPrice)) {
                continue;
            }
            material.setMarketPrice(ctrlPrice);

        }
        reCalcMaterial();
        gridRefresh();
    }
    private void applyFJCtrlPrice2MarketPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            double fjCtrlPrice = material.getFjCtrlPrice();
            // A zero FJ control price counts as unset, so the market price stays.
            if(NumberUtil.doubleIsZero(fjCtrlPrice)) {
                continue;
            }
            material.setMarketPrice(fjCtrlPrice);

        }
        reCalcMaterial();
        gridRefresh();
    }

    public void clearFjCtrlPrice() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        // Applies to every selected material, reverse ones included, without recalculation.
        for(Material material : materials) {
            material.setFjCtrlPrice(0d);
        }
        gridRefresh();
    }

    public void gridRefresh(){
        // The selection is cleared before the refresh.
        grid.deselectAll();
        gridTreeViewer.refresh();
    }

    private void createMiPriceFix(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("设置全部材料价格下浮率");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openMatePriceFixDialog(true);
            }
        });
    }

    protected void openCancelLimitPriceDialog() {
        // Whether a policy file exists in the quota path decides between the policy dialog and a
        // notice.
        File file = FileUtil.build(SystemPathInfo.getCostQuatoFilePath(), "限价政策", "厦建价[2021]11号.pol");
        boolean exists  = file.exists();
        if(!exists) {
            DialogAssistant.openInfomation("根据厦建价[2021]11号通知，限价控制线标准已终止执行。");
            return;
        }
        SimpleViewPolicyDialog dialog = new SimpleViewPolicyDialog(getShell());
        dialog.open();
    }

    private void createSelMiPriceFix(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("设置选中材料价格下浮率");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openMatePriceFixDialog(false);
            }
        });
    }

    private void openMatePriceFixDialog(boolean applyAll) {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if(!(root instanceof Project)) {
            return;
        }
        // Nothing happens for free users.
        if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser()){
            return ;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        if(!applyAll) {
            materials = getSelectMaterials();
            if(CollectionUtil.isEmpty(materials)){
                openInformation("请选择要调整的材料！");
                return;
            }
            // A single refused selection stops here; checkMate has already shown why.
            if(!checkMate(materials)){
                return ;
            }
        }else {
            materials = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
        }
        MatePriceFixDialog matePriceFixDialog = new MatePriceFixDialog(getShell(), project,materials);
        matePriceFixDialog.open();
        // The rate column may appear or disappear once a price-fix file is set.
        setPriceFixRateColVisible(project);
        gridTreeViewer.refresh();
    }

    private boolean checkMate(List<Material> materials) {
        // Only a single selected machine row with children is refused, since its price is summed
        // from its parts; two or more rows are not checked.
        if(materials.size()>1){
            return true;
        }
        Material material = materials.get(0);
        if("J".equals(material.getRCJType()) && material.hasChildren()) {
            DialogAssistant.openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用限价。", material.getName()));
            return false;
        }
        return true;
    }

    private void replaceMaterial() {
        List<Material> mates = MaterialReplaceUtil.getCurrentLevelMates(costItem);
        if(CollectionUtil.isEmpty(mates)) {
            DialogAssistant.openInfomation("无需要转换的机械台班");
            return;
        }
        Tuples<Material, MaterialDataModel> materialsNeedIntegrated = MaterialReplaceUtil.getMaterialsNeedIntegrated(mates,costItem);
        if(CollectionUtil.isTuplesEmpty(materialsNeedIntegrated)) {
            DialogAssistant.openInfomation("无需要转换的机械台班");
            return;
        }
        UpdateMachineDialog dialog = new UpdateMachineDialog(costItem,materialsNeedIntegrated,getShell());
        // Any result but cancel goes on to the range prompt.
        if(dialog.open() != Window.CANCEL) {
            ApplyRange applyRange = getApplyRange("请选择应用范围");
            if (applyRange == null) {
                return;
            }
            MaterialReplaceUtil.doBatchReplaceMaterials(materialsNeedIntegrated, applyRange, costItem);
        }
    }

    private void openPPJDialog(){
        GridItem item = this.grid.getFocusItem();
        if(item != null && item.getData() instanceof Material){
            Material mate = (Material) item.getData();
            if(!canApplyPPJ(mate)){
                return ;
            }
            // The last argument tells the dialog that the component-contents filter is active.
            PPJDialog ppjDialog = new PPJDialog(getShell(),costItem,(Material)item.getData(), MaterialFilterType.GJ_CONTAINS.equals(filter));
            if(ppjDialog.open() == Window.OK) {
                this.performRefresh();
            }
        }else {
            DialogAssistant.openInfomation("请选择材料");
        }
    }

    private boolean canApplyPPJ(Material mate) {
        if(ReverseCLFUtil.isReverseMate(mate)){
            DialogAssistant.openInfomation(ReverseCLFUtil.BRAND_PRICE_MESSAGE);
            return false;
        }
        if("J".equals(mate.getRCJType()) && mate.hasChildren()) {
            DialogAssistant.openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用品牌价。", mate.getName()));
            return false;
        }
        return true;
    }

    /**
     * 应用范围
     * @param applyMessage 询问应用范围时的提示信息
     * @return 应用范围，取消时为null
     */
    public ApplyRange getApplyRange(String applyMessage) {
        // Under the component-contents filter the range is always the component, and no prompt is
        // shown.
        if(MaterialFilterType.GJ_CONTAINS.equals(this.filter)) {
            return ApplyRange.COMPONENT;
        }
        String text = rangeCombo.getText();
        // 应用范围为询问时,弹出对话框选择
        if("修改属性时询问".equals(text)) {
            ApplyRangeDialog applyRangeDialog = new ApplyRangeDialog(getShell(),"询问应用范围", 2,applyMessage,costItem);
            // Return code 1 is taken as cancel and gives null.
            return applyRangeDialog.open() == 1 ? null : applyRangeDialog.getApplyRange();
        }
        // 应用范围为整个工程
        if("应用到整个工程".equals(text)) {
            return ApplyRange.PROJECT;
        }
        if(costItem instanceof SpecListing || costItem instanceof UnitProject) {
            return ApplyRange.UNITPROJECT;
        }
        // Other item kinds fall back to the whole project.
        if(costItem instanceof SubProject) {
            return ApplyRange.SUBPROJECT;
        }
        // 其他的
        return ApplyRange.PROJECT;
    }

    protected void customizeLabelProvider(ColumnGenerator generator) {
        GridViewerColumn mateTypeColumn = generator.getColumnViewers().get("mateType");
        if(mateTypeColumn != null){
            mateTypeColumn.setLabelProvider(new DefaultColumnLabelProvider("mateType",generator.getDataViewers()) {
                @Override
                public String getStyleName(Object element) {
                    Material mate = (Material) element;
                    // System and reverse materials show the type cell as not editable.
                    if(mate.getMateSrc() == MateSource.SYSMate || ReverseCLFUtil.isReverseMate(mate)){
                        return "UNEDITABLE_CELL";
                    }
                    return "REGULAR_CELL";
                }
            });
        }
        GridViewerColumn marketPriceColumn = generator.getColumnViewers().get("marketPrice");
        // Kept so changeEditStatus can switch it; the marketPrice column must exist in the scheme.
        marketPriceLabelProvider = new MateMarketPriceColLabelProvider("marketPrice",generator.getDataViewers());
        marketPriceColumn.setLabelProvider(marketPriceLabelProvider);
        // Filled by defineLabelProvider for the fields below that exist.
        lockLabelProviders = new ArrayList<>();
        defineLabelProvider("dispCode",generator);
        defineLabelProvider("name",generator);
        defineLabelProvider("mspec",generator);
        defineLabelProvider("calcUnit",generator);
        defineLabelProvider("mateProvName",generator);
        defineLabelProvider("RCJType",generator); // 材料类型
        defineLabelProvider("compareType",generator); // 对比方式
        defineLabelProvider("comparePrice",generator); // 对比价
        defineLabelProvider("xmCompareType",generator); // 对比方式
        defineLabelProvider("xmComparePrice",generator); // 对比价
        defineLabelProvider("brand.tradeMark",generator); // 品牌
        defineLabelProvider("brand.factory",generator); // 厂家
        GridViewerColumn mainMateColumn = generator.getColumnViewers().get("mainMate");
        if(mainMateColumn != null){
            mainMateLabelProvider = new MainMateColumnLabelProvider("mainMate",generator.getDataViewers(),this);
            mainMateColumn.setLabelProvider(mainMateLabelProvider);
        }
    }

    protected void defineLabelProvider(String fieldName, ColumnGenerator generator){
        // Fields missing from the scheme get no provider and are not tracked.
        MaterialLabelProvider labelProvider = new MaterialLabelProvider(fieldName,generator.getDataViewers(),this);
        GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(fieldName);
        if(gridViewerColumn == null){
            return ;
        }
        gridViewerColumn.setLabelProvider(labelProvider);
        lockLabelProviders.add(labelProvider);
    }

    public GridTreeViewer getMaterialGridTreeViewer() {
        return gridTreeViewer;
    }


    @Override
    public Composite getContainer() {
        return this.filterButtonContainer;
    }
	
	public Button getGroup() {
		return btnCustomGroup;
    }
	public Link getGroupName() {
		return customGroupLink;
    }

	public class MaterialLabelProvider extends DefaultColumnLabelProvider{
		/**
		 * Set false under a SpecListing; every cell then uses the uneditable background.
		 */
		private boolean canEdit = true;
		private MaterialComposite materialComposite;
		public MaterialLabelProvider(String fieldName,
				Map<Class<?>, AbstractDataViewer> cellLabelProvider,MaterialComposite materialComposite) {
			super(fieldName, dataViewers);
			this.materialComposite = materialComposite;
		}

		@Override
        public Color getBackground(Object element) {
			// A theme colour for the element wins over all the rules below.
			IGridUIService gridUIProvider = ThemeManager.getGridUIProvider();
			Color result = gridUIProvider.getBackground(element);
			if(result != null) {
				return result;
			}
			if(!canEdit) {
				return getUneditableColor();
			}
			if (element instanceof Material) {
				Material mate = (Material) element;
				// Codes of system materials, names, specs and units of main-locked materials,
				// types of type-locked materials, and providers of provider-locked rows or under
				// the component filter all get the uneditable colour.
				if (StringUtil.sameStr("dispCode", this.getFieldName()) && mate.getMateSrc() == MateSource.SYSMate) {
					return getUneditableColor();
				}
				if ((StringUtil.sameStr("name", this.getFieldName()) 
						|| StringUtil.sameStr("mspec", this.getFieldName())
						|| StringUtil.sameStr("calcUnit", this.getFieldName()))
						&& mate.isMainLocked()) {
					return getUneditableColor();
				}
				if (StringUtil.sameStr("RCJType", this.getFieldName()) && mate.isRcjLocked()) {
					return getUneditableColor();
				}

				if (StringUtil.sameStr("mateProvName", this.getFieldName())
						&& (mate.isProvLocked() || materialComposite.getFilter() == MaterialFilterType.GJ_CONTAINS)) {
					return getUneditableColor();
				}
			}
			return super.getBackground(element);
		}

		private Color getUneditableColor() {
			// The colour comes from the theme's UNEDITABLE_CELL style, the same style name the
			// type column uses.
			ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
			RGB rgb = csp.getBackgroundRGB();
			return ResourceManager.getColor(rgb);
		}

		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}

		@Override
		public Color getForeground(Object element) {
			if (element instanceof Material) {
				Material mate = (Material) element;
				// JG materials take the first colour and main materials the second; JG wins when
				// both apply.
				if (mate.isJg()) {
					return ResourceManager.getColor(new RGB(149,42,149));
				}else if(mate.isMainMate()){
					return ResourceManager.getColor(new RGB(0,150,150));
				}
			}
			return super.getForeground(element);
		}
	}
	
	public List<SortInfo> getSortInfoList(){
		// null when the root is not a Project; callers then create their own list.
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project project = (Project) root;
			return project.getMaterialList().getSortInfoList();
		}
		return null;
	}
	
	public void setSortInfoList(List<SortInfo> sortInfoList){
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project project = (Project) root;
			project.getMaterialList().setSortInfoList(sortInfoList);
		}
	}

	private void handleRelaQuota() {
		Material mate = getCurrentMaterial();
		if (mate == null) {
			DialogAssistant.openInfomation("请选择一条材料后再查看。");
			return;
		}
		// If a related-quota window is already open, no second one is opened.
		if(hasOpened()) {
			return;
		}
		RelatedQuotaAndBcpDialog dialog = new RelatedQuotaAndBcpDialog(Display.getCurrent().getActiveShell(), mate,costItem);
		dialog.open();
	}
	public boolean hasOpened() {
		// Matches any shell of the display by its exact title text.
		Shell[] shells = Display.getDefault().getShells();
		for (Shell shell : shells) {
			if("查看相关定额子目".equals(shell.getText())) {
				return true;
			}
		}
		return false;
	}

	public List<Material> getSelectMaterials() {
		// Material rows selected through the multi-select support; callers prune this list in
		// place.
		return MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, Material.class);
	}
	
	private List<Material> getSelectMatesWithoutFocus(){
		boolean multySelectModel = GlobalParams.getParams().getBoolParam("GRID_MULTY_SELECTION_STYLE", true);
		List<Material> list = new ArrayList<Material>();
		// Without multi-select mode the plain grid selection is used.
		if(!multySelectModel) {
			for (GridItem gridItem : grid.getSelection()) {
			Object gData = gridItem.getData();
			if(gData instanceof Material) {
				list.add((Material)gData);
			}
		}
			return list;
		}
		
		// In multi-select mode, only checked materials on visible rows are returned.
		for (GridItem gridItem : grid.getItems()) {
			if(!gridItem.isVisible()) {
				continue;
			}
			Object gData = gridItem.getData();
			if(gData instanceof Material) {
				Material material = (Material)gData;
				if(material.isSelected()) {
					list.add(material);
				}
			}
		}
		return list;
	}

	private void multiChangeMain(boolean flag) {
		if (this.filter == MaterialFilterType.GJ_CONTAINS) {
			DialogAssistant.openInfomation("构件组成不可设置为主要材料");
			return;
		}
		List<Material> selectMates = getSelectMaterials();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("请选择材料后操作");
			return;
		}
		Material aMate = selectMates.get(0);
		IBaseItem root = aMate.getRoot();
		if (root instanceof Project) {
			// The project parameter MATERIAL_MAIN_LOCK (default false) blocks any change.
			boolean lock = ((Project)root).getProjectParam().getBoolParam("MATERIAL_MAIN_LOCK", false);
			if (lock) {
				DialogAssistant.openInfomation("主要列被锁定，请先解锁");
				return;
			}
		}

		boolean needCalc = false;
		for (Material material : selectMates) {
			if (MaterialUtil.onlyReGJContent(material)) {
				continue;// 跳过回收构件、或者定额回收构件
			}
			// 含回收构件内容的材料，另作处理
			if (MaterialUtil.hasReGJContent(material)) {
				ModifyMaterialHandler handler = new ModifyMaterialHandler();
				// A copy without the composition is made and flagged instead; that changes
				// quantities, so a recalculation follows.
				Material newMate = handler.modifyMateWithOutBCP(material, String.valueOf(0));
				newMate.setMainMate(flag);
				this.seMaterialZD(newMate,(Project)root);
				needCalc = true;
			} else {
				material.setMainMate(flag);
				this.seMaterialZD(material, (Project)root);
			}
		}
		if (needCalc) {
			this.recalc();
		}
		gridTreeViewer.refresh();
	}
	
	private void seMaterialZD(Material material, Project project) {
		// Only for listing-calc projects: a ZD item that ends up not main loses its ZD flag; in
		// every other case nothing changes.
		if(!project.isSListingCalcType() || !material.isZDItem() || material.isMainMate()) {
			return;
		}
		material.setZD(false);
	}

	private void multiChangeProv(MateProvider provider) {
		if (filter == MaterialFilterType.GJ_CONTAINS) {
			DialogAssistant.openInfomation("构件组成不可设置供方");
			return;
		}
		
		List<Material> selectMates = getSelectMaterials();
		boolean found = filterMaterial(selectMates);
		String message = "请选择材料后操作";
		if (found) {
			message = ReverseCLFUtil.CHANGE_PROVIDER_MESSAGE + ",请选择其他材料后操作";
		}
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation(message);
			return;
		}

		// The count is taken after reverse materials were removed, e.g. 3 selected with 1 reverse
		// reports 2.
		String info = String.format("选中的%d条材料的供方将设置为【%s】", selectMates.size(), getMateProvName(provider));

		List<Material> materials = getBCPFirsttMaterials(selectMates);

		ApplyRange range = getApplyRange("确定将" + info + "，请选择应用范围；否则请选择取消。");
		if (range == null) {
			return;
		}
		
		try {
			ProgressDialog progress = new ProgressDialog(getShell(), "修改材料中");
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Work is the material count plus 10, with one unit reported per material that
					// is not a component.
					monitor.beginTask("批量设置材料供方 → " + getMateProvName(provider), materials.size() + 10);
					multiChangeMatePro("gf", getMateProvName(provider), materials, range, monitor);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		gridRefresh();
	}

	private String getMateProvName(MateProvider provider) {
		Project root = (Project) costItem.getRoot();
		return MateProviderUtil.getMateProviderName(root.getProjectParam(), provider);
	}

	private void multiChangePrice() {
		List<Material> selectMates = getSelectMaterials();
		// Locked materials, quota labour materials and reverse materials are excluded.
		boolean found = this.filterLockedMate(selectMates);
		String message = "请选择材料后操作";
		if (found) {
			message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
		}
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation(message);
			return;
		}
		
		// 有子项的材料排在前面
		List<Material> materials = getBCPFirsttMaterials(selectMates);
		MultiplyPriceDialog dialog = new MultiplyPriceDialog(getShell(), costItem, materials);
		// Prices are recalculated only when the dialog ends with OK.
		if (dialog.open() == Window.OK) {
			this.reCalcMaterial();
			gridRefresh();
		}
	}

	private List<Material> getBCPFirsttMaterials(List<Material> selectMates) {
		// A stable split, e.g. [a, B, c, D] where B and D have children gives [B, D, a, c].
		List<Material> materials = new ArrayList<>(selectMates.size());
		List<Material> commons = new ArrayList<>();
		for (Material mate : selectMates) {
			if(mate.hasChildren()) {
				materials.add(mate);
			}else {
				commons.add(mate);
			}
		}
		materials.addAll(commons);
		return materials;
	}

	private void multiChangeMatePro(String prop, String value, List<Material> materials, ApplyRange range,
			IProgressMonitor monitor) {
		if (costItem == null) {
			return;
		}
		if (!(costItem.getRoot() instanceof Project)) {
			return;
		}
		Project project = (Project) costItem.getRoot();
		MaterialList materialList = project.getMaterialList();

		// 构件材料按整个项目修改，并从待处理列表中移除
		ModifyMaterialHandler handler = new ModifyMaterialHandler();
		Iterator<Material> iterator = materials.iterator();
		while (iterator.hasNext()) {
			Material mate = iterator.next();
			if (MaterialUtil.isGJMaterial(mate)) {
				// Component materials are applied project-wide with composition included, and
				// removed from the list so the loop below skips them.
				MaterialConfig config = new MaterialConfig();
				config.setCostItem(costItem);
				config.setProp(prop);
				config.setMate(mate);
				config.setRange(ApplyRange.PROJECT);
				config.setValue(value);
				config.setApplyToBCP(true);
				handler.modifyRangeProjectMate(config, false);
				iterator.remove();
			}
		}
		// 循环处理范围
		MaterialConfig config = new MaterialConfig();
		config.setCostItem(costItem);
		config.setProp(prop);
		config.setRange(range);
		config.setApplyToBCP(true);
		config.setValue(value);
		for (Material material : materials) {
			// Only materials passing checkValue are modified, but each one counts a unit of
			// progress.
			if(handler.checkValue(material, value, handler.getField(prop))) {
				config.setMate(material);
				handler.modifyRangeMateProp(config);
			}
			monitor.worked(1);
		}
		// Quota adjustments are rerun, the list is compacted and the project recalculated once at
		// the end.
		handler.reRunQuotaAdjusts(materials, prop, costItem);
		materialList.compactMaterialList();
		project.calc();
	}

	private void doQuickTag(final char character) {
		// Keys without a tag do nothing.
		TagItem tag = TagManager.getTagItemByShortKey(character);
		if (tag != null) {
			this.doTag(tag);
		}
	}

	private void doTag(TagItem tag) {
		List<Material> selectMates = getSelectMaterials();
		if (CollectionUtil.isEmpty(selectMates) || tag == null) {
			DialogAssistant.openInfomation("请选择要标记的材料");
			return;
		}
		// Overwrites any earlier tag; the project is not marked dirty here.
		for (Material mate : selectMates) {
			mate.setTagID(tag.getTagID());
		}
		refreshTagCombo();
		GridUtil.refreshGrid(gridTreeViewer);
	}

	@Override
	public void performRefresh() {
		// Reloads everything by running setCostItem again with the same item.
		setCostItem(this.costItem);
	}

	private void recodeBCMate() {
		if (costItem == null) {
			return;
		}
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		List<Material> materials = getSelectMaterials();
		boolean found = filterMaterial(materials);
		String message = "请选择要将编码转换为补充编码的材料";
		if (found) {
			message = ReverseCLFUtil.REPLACE_BC_MESSAGE + ",请选择其他材料后操作";
		}
		if (CollectionUtil.isEmpty(materials)) {
			DialogAssistant.openInfomation(message);
			return;
		}
		if (!DialogAssistant.openConfirm("确定将选中材料的编码转换为补充编码？")) {
			return;
		}
		// Codes are changed within the project's material list.
		MateCodeUtil.recodeMaterial(project.getMaterialList(), materials);
		gridRefresh();
		ProjectViewUtils.setActiveDirty(true);
	}

	/**
	 * 过滤回收材料
	 */
	protected boolean filterMaterial(List<Material> materials) {
		boolean result = false;
		// Removes only reverse materials and returns whether any were found.
		Iterator<Material> iterator = materials.iterator();
		while (iterator.hasNext()) {
			Material mate = iterator.next();
			if (ReverseCLFUtil.isReverseMate(mate)) {
				iterator.remove();
				result = true;
			}
		}
		return result;
	}
	
	protected void createRangeCombo(Composite searchBar) {
		compositeRange = new HComposite(searchBar, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		compositeRange.setLayout(layout);
		HLabel label = new HLabel(compositeRange, SWT.NONE);
		label.setText("应用范围");
		label.setForeground(ColorUtils.COLOR_BLUE);
		rangeCombo = new Combo(compositeRange, SWT.READ_ONLY);
		// Width is 100 scaled to the screen DPI; the height stays natural.
		rangeCombo.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), SWT.DEFAULT));
		// costItem is already the project from the constructor, so the range items can be built
		// here.
		setRangeInfo();
		rangeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setApplyParam();
			}
		});
	}

	protected void createColorHintLabels(Composite parent) {
		// The hint labels use 9-point fonts, with bold for the modified-price hint.
		Font font = ResourceManager.getFont("宋体", 9, SWT.NONE);
		HLabel lbBase = new HLabel(parent, SWT.NONE);
		lbBase.setText("蓝色-无综合价而采用基价的价格");
		lbBase.setForeground(ColorUtils.COLOR_BLUE);
		lbBase.setFont(font);

		HLabel lbModified = new HLabel(parent, SWT.NONE);
		lbModified.setText("粗体-修改过的价格  ");
		lbModified.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));

		HLabel lbFix = new HLabel(parent, SWT.NONE);
		lbFix.setText("红色-低于下浮率的价格  ");
		lbFix.setFont(font);
		lbFix.setForeground(ColorUtils.COLOR_RED);

		Label lbCtrl = new HLabel(parent, SWT.NONE);
		lbCtrl.setText("黄色背景-低于最低控制价的价格  ");
		lbCtrl.setFont(font);
	}
	/**
	 * Same texts as the public APPLY_ constants; the range methods compare the combo text against
	 * these.
	 */
	private static final String APPLY_RANGE_KEY = "修改材料应用范围";
	private static final String CURRENT_ITEM = "应用到单项工程";
	private static final String CURRENT_GC_ITEM = "应用到单位工程";
	private static final String CURRENT_PROJECT = "应用到整个工程";
	private static final String USERDEFINE = "修改属性时询问";
	
	
	protected void setApplyParam() {
		// Stores a mode key rather than the text: whole project, ask, or current item for any
		// other choice.
		GlobalParams params = GlobalParams.getParams();
		String text = rangeCombo.getText();
		if (CURRENT_PROJECT.equals(text)) {
			params.setProperty(APPLY_RANGE_KEY, ("APPLY_PROJECT_RANGE"));
		}else if (USERDEFINE.equals(text)) {
			params.setProperty(APPLY_RANGE_KEY, ("APPLY_USER_DEFINE"));
		}else {
			params.setProperty(APPLY_RANGE_KEY, ("APPLY_CURRENT_ITEM"));
		}
	}
	
	protected String[] getRangeItems() {
		// e.g. a SubProject gives [whole project, subproject, ask]; a Project gives only [whole
		// project, ask].
		if (costItem instanceof Project) {
			return new String[] {CURRENT_PROJECT, USERDEFINE};
		}else {
			String[] items = new String[3];
			items[0] = CURRENT_PROJECT;
			if (costItem instanceof SpecListing || costItem instanceof UnitProject) {
				items[1] = CURRENT_GC_ITEM;
			}else if (costItem instanceof SubProject) {
				items[1] = CURRENT_ITEM;
			}
			items[2] = USERDEFINE;
			return items;
		}
	}
	
	private int getRangeIndex() {
		// e.g. a stored current-item mode gives index 1 for a unit project and 0 for the project
		// itself; an unknown value gives 0.
		String property = GlobalParams.getParams().getProperty(APPLY_RANGE_KEY);
		if ("APPLY_PROJECT_RANGE".equals(property)) {
			return 0;
		}else if ("APPLY_CURRENT_ITEM".equals(property)){
			return (costItem instanceof Project) ? 0 : 1;
		}else if ("APPLY_USER_DEFINE".equals(property)){
			return (costItem instanceof Project) ? 1 : 2;
		}else {
			return 0;
		}
	}
	
	/**
	 * 再次修改接口修改价格情况
	 */
	public void modifyOtherSysPro(Material mate, String fieldName, String value) {}
	
	
	private void addAction() {
		
		// Shares the viewer, data viewers, columns and column properties with the cost-control
		// action.
		CostControlExecuteAction.addGridTreeViewer(gridTreeViewer);
		CostControlExecuteAction.addDataViewer(gridTreeViewer, dataViewers);
		CostControlExecuteAction.addGridViewerColumn(generator.getGridViewerColumnList(),gridTreeViewer);
		CostControlExecuteAction.addColumnProperty(columnList,gridTreeViewer);
		// Cost-control columns follow the project's model state and control-price lock.
		CostControlExecuteAction.changeVisible(((Project)costItem.getRoot()).isInModel());
		CostControlExecuteAction.changeLockState(((Project)costItem.getRoot()).isControlPriceEditable());
		
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
	}
	
	public void switchFuncStatus() {
		// Runs the discount-price extension again for the active project.
		ProjectExtendUtil.processDiscountMatePrice(ProjectHelperManager.getInstance().getActiveProject(), mateToolBar, gridTreeViewer);
	}
	
	@Override
	public Composite getCurrentComposite() {
		return grid;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// Chooser results may arrive as grid items; their data is used instead.
		if (element instanceof GridItem) {
			element = ((GridItem) element).getData();
		}
		// Replace and link share the same checks and differ only in the confirm text; other
		// operation types do nothing and still return 0.
		if (operationType == OperationType.REPLACE) {
			Material mate = getCurrentMaterial();
			if (mate == null) {
				return -1;
			}
			if (ReverseCLFUtil.isReverseMate(mate)) {
				DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
				return -1;
			}
			doReplaceOperator(element, mate, operationType);
		}else if (operationType == OperationType.LINK) {
			Material mate = getCurrentMaterial();
			if (mate == null) {
				return -1;
			}
			if (ReverseCLFUtil.isReverseMate(mate)) {
				DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
				return -1;
			}
			doReplaceOperator(element, mate, operationType);
		}	
		return 0;
	}
	
	private void doReplaceOperator(Object element, Material material, OperationType operationType) {
		Material newMaterial = null;
		if (element instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) element;
			// A library model is first added to the list; if that gives nothing, a replacement is
			// built from the old material.
			newMaterial = ExternalMateAddUtil.preAddMateModel2MaterialList(costItem, model);
			if (newMaterial == null) {
				Project project = (Project) costItem.getRoot();
				MaterialList materialList = project.getMaterialList();
				newMaterial = MaterialReplaceUtil.getNewMaterial(material, model, costItem, materialList);
			}
		}else if (element instanceof Material) {
			newMaterial = (Material) element;
			if (ReverseCLFUtil.isReverseMate(newMaterial)) {
				DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
				return;
			}
		}
		// Same code and sub-code, ignoring case, means there is nothing to replace.
		if (newMaterial == null || sameMate(material, newMaterial)) {
			return;
		}
		String message = "";
		if (operationType == OperationType.LINK) {
			message = new StringBuilder("确认将材料[").append(material.getName()).append("]关联到[").append(newMaterial.getName()).append("]?").toString();
		}else {
			message = new StringBuilder("确认将材料[").append(material.getName()).append("]替换为[").append(newMaterial.getName()).append("]?").toString();
		}
		ReplaceMatesConfirmDialog dialog = new ReplaceMatesConfirmDialog(ShellUtils.getActiveShell(),
				message, hasBCP(material), costItem, rangeCombo.getText());
		
		// Return code 1 is cancel.
		ApplyRange applyRange = dialog.open() == 1 ? null : dialog.getApplyRange();
		if (applyRange == null) {
			return;
		}
		Tuples<Material, Material> tuples = Tuples.create();
		tuples.add(material, newMaterial);
		boolean isModifyBCP = dialog.isModifyBCP();
		doingReplaceMate(applyRange, tuples, isModifyBCP);
		reCalcMaterial();
		refreshNSel(newMaterial);
	}
	
	private boolean sameMate(Material oldMate, Material newMate) {
		if (StringUtil.sameStrIgnoreCase(oldMate.getCode(), newMate.getCode())
				&& StringUtil.sameStrIgnoreCase(oldMate.getSubCode(), newMate.getSubCode())) {
			return true;
		}
		return false;
	}
	
	private void doingReplaceMate(ApplyRange applyRange, Tuples<Material, Material> tuples, boolean isModifyBCP) {
		ProgressDialog progressDialog = new ProgressDialog(getShell(), "材料替换");
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在执行材料替换… …", IProgressMonitor.UNKNOWN);
					// Runs forked without a cancel option; exceptions are only printed.
					MaterialReplaceUtil.batchReplaceMaterials(tuples, applyRange, costItem, isModifyBCP);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断材料是否有组成纳入
	 */
	private boolean hasBCP(Material material) {
		// True when any content observing the material belongs to another material.
		List<IMessage> obList = material.getObserverList();
		if (CollectionUtil.isEmpty(obList)) {
			return false;
		}
		for (IMessage message : obList) {
			if ((Object) message instanceof Content) {
				Content content = (Content) (Object) message;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Material) {
					return true;
				}
			}
		}
		return false;
	}

	public void refreshNSel(Material newMaterial) {
		// After refreshing, the new material is focused, scrolled to and selected if it is
		// visible.
		gridRefresh();
		GridItem findItem = GridUtil.findItem(grid, newMaterial);
		if (findItem == null) {
			return;
		}
		grid.setFocusItem(findItem);
		grid.showItem(findItem);
		int index = grid.indexOf(findItem);
		grid.select(index);
	}
	
	protected void createMenuListener(Menu menu) {
		Material mate = getCurrentMaterial();
		MenuItem[] mitems = menu.getItems();
		MenuItem relaQuota = null;
		MenuItem editBCP = null;
		MenuItem saveAs = null;
		// Items are found by caption, so captions built elsewhere must keep the same text, e.g.
		// the control-price submenu is enabled only in model mode.
		for (MenuItem menuItem : mitems) {
			String text = menuItem.getText();
			if ("相关定额".equals(text)) {
				relaQuota = menuItem;
			}else if ("编辑组成".equals(text)) {
				editBCP = menuItem;
			}else if ("存为补充材料".equals(text)) {
				saveAs = menuItem;
			}else if ("审核操作".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).isInAuditing());
			}else if ("控制价操作".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).isInModel());
			}else if ("取消一体化机械台班".equals(text) || "转换为一体化机械台班".equals(text)) {
				menuItem.setEnabled(!((Project)costItem.getRoot()).is17CostQuota());
			}else if ("替换材料".equals(text)) {
				// Replacement is disabled when nothing is focused or when the material's quantity
				// is locked.
				menuItem.setEnabled(mate == null ? false : !mate.isQtyLocked());
			}else if ("批量设置风险承包幅度".equals(text) || "批量设置基准价".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is17CostQuota());
			}else if ("导入Excel价格".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is16Or17CostQuota());
			}else if ("导入主要材料和设备".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is17CostQuota());
			}
		}
		if (relaQuota != null) {
			relaQuota.setEnabled(mate != null);
		}
		if (editBCP != null) {
			editBCP.setEnabled(mate != null && (mate.hasContent() || mate.hasQuota()));
		}
		if (saveAs != null) {
			saveAs.setEnabled(mate != null);
		}
	}
	
	private void cancelUpdateMachine() {
		 ApplyRange applyRange = getApplyRange("确定取消一体化机械台班，请选择应用范围，否则点取消。");
		 if (applyRange == null) {
			 return;
		 }
		 List<Quota> quotas = null;
		 // The project range undoes the adjustment on every quota of the project; other ranges
		 // only on the quotas under costItem.
		 if (applyRange == ApplyRange.PROJECT) {
			 quotas = ((Project)costItem.getRoot()).getChildrenByClass(Quota.class);
		 }else {
			 quotas = costItem.getChildrenByClass(Quota.class);
		 }
		 
		 if (CollectionUtil.isEmpty(quotas)) {
			 return;
		 }
		 for (Quota quota : quotas) {
			QuotaAdjustUtil.undoQuotaStdAjust(quota, "一体化机械替换");
		 }
		 recalc();
		 gridTreeViewer.refresh();
	}
	
	/**
	 * 重新计算整个工程
	 */
	protected void recalc() {
		// Recalculates only when the root is a Project.
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			project.calc();
		}
	}
	
	
	/**
	 * 重新计算材料表中的材料价格，再重新计算整个工程
	 */
	protected void reCalcMaterial() {
		// Market and component prices are recalculated before the project total.
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			MaterialList materialList = project.getMaterialList();
			if (materialList != null) {
				materialList.recalcMarketPrice();
				materialList.recalcGJMatePrice();
			}
			project.calc();
		}
	}
	
	
	@Override
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}
	
	public void switchAudit(boolean inAudit) {}
	
	
	public void resetSortInfo(List<SortInfo> sortInfoList) {
		// Stores the list on the project, updates the header arrows, and recomputes the sort
		// indexes, in that order.
		setSortInfoList(sortInfoList);
		refreshGridSortStyle();
		resetMaterialsSortIndex(costItem);
	}
	public CostItem getCostItem() {
		return costItem;
	}

	public Combo getRangeCombo() {
		return rangeCombo;
	}

	public ColumnGenerator getGenerator() {
		return generator;
	}

	public List<IMateEditingSupport> getEdittingSupports() {
		return lockEdittingSupports;
	}
	@Override
	public void refreshAll() {
		// The selection is cleared, the viewer refreshed, and all nodes expanded.
		grid.deselectAll();
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
	}
	protected void refreshTagCombo() {
		String oldSelect = tagFilterCombo.getText();
		List<String> tags = new ArrayList<>();
		tags.add("不过滤");
		tags.add("全部标记");
		if (costItem != null) {
			IBaseItem root = costItem.getRoot();
			if (root instanceof Project) {
				Project project = (Project) root;
				MaterialList materialList = project.getMaterialList();
				if (materialList.subSize() > 0) {
					List<Material> allMates = materialList.getChildrenByClass(Material.class);
					for (Material material : allMates) {
						String tagID = material.getTagID();
						if (!StringUtil.isStringEmptyOrNull(tagID) && !tags.contains(tagID)) {
							tags.add(tagID);
						}
					}
				}
			}
		}
		tagFilterCombo.setItems(tags.toArray(new String[0]));
		// The old choice is kept if its tag still exists. Otherwise the first entry is selected
		// and a Selection event is sent, so the tag filter is cleared as well.
		int idx = tags.indexOf(oldSelect);
		if (idx >= 0) {
			tagFilterCombo.select(idx);
		}else {
			tagFilterCombo.select(0);
			tagFilterCombo.notifyListeners(SWT.Selection, new Event());
		}
	}

	public MaterialFilterType getFilter() {
		return filter;
	}

	public void setFilter(MaterialFilterType matefilter) {
		this.filter = matefilter;
	}

	public Object getFilterVariable() {
		return filterVariable;
	}

	public void setFilterVariable(Object filterVariable) {
		this.filterVariable = filterVariable;
	}

	public MaterialFilter getMaterialFilter() {
		return materialFilter;
	}

	public void setMaterialFilter(MaterialFilter materialFilter) {
		this.materialFilter = materialFilter;
	}

	public MaterialDataViewerEx getMaterialDataViewer() {
		return materialDataViewer;
	}

	public void setMaterialDataViewer(MaterialDataViewerEx materialDataViewer) {
		this.materialDataViewer = materialDataViewer;
	}

	public List<ColumnProperty> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<ColumnProperty> columnList) {
		this.columnList = columnList;
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	public void setDataViewers(Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.dataViewers = dataViewers;
	}

	public Grid getGrid() {
		return grid;
	}

	public long getCostItemID() {
		return costItemID;
	}

	@Override
	public void refreshFuncStatus() {
		switchFuncStatus();
	}
	
	private void doCopySelectContent() {
		// Nothing is copied when the selection text is empty.
		String selectionTexts = grid.getSelectionTexts();
		if (StringUtil.isStringEmptyOrNull(selectionTexts)) {
			return;
		}
		EventUtil.addContent2SysClipboard(selectionTexts);
		Notifier.notifyInfo(getShell(), "选择单元格内容已复制到系统剪切板");
		
	}
}
