/*
 * Lets the user browse the brand prices in a brand-price file, search them, and apply one to the
 * current material. The file name comes from the project's "usedBrandFile" parameter plus ".ppj",
 * and queryHelper serves every read from that file. The user picks a chapter in the lazily filled
 * tree or searches by keyword, and gets page 1 of matching rows. refreshGrid shows those rows, and
 * the page bar listener is replaced so paging repeats the same query. A double-click or OK leads
 * to selectBrandPrice, which asks for options in PPJpriceDialog and then calls apply. For a Quota,
 * apply issues undoable commands; for any other cost item, it runs ModifyMaterialHandler under a
 * progress dialog. A collapsible supplier panel and an optional extension tab share the same apply
 * path.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.material.ExpandPluginUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePriceUpUnitPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMaterialBrandCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceMateIncludeBCPCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceMateUnUnitPrjCommand;
import com.drametia.atom.shell.listingconv.query.ChapterLabelProvider;
import com.drametia.atom.shell.project.brand.SelectBrandFileDialog;
import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 查询ppj文件里的品牌价
 *
 */
public class PPJDialog extends CommonDialog {

	/**
	 * Column scheme read by generateGridTreeViewer to build the grid's columns and their styles.
	 */
	private static final String MATERIAL_GRID_SCHEME_XML = "brandDataModelGridScheme.xml";
	/**
	 * Appended to the stored brand file name to form the name given to queryHelper; a stored name
	 * "A" becomes "A.ppj".
	 */
	private static final String PPJFILE_POS = ".ppj";//$NON-NLS-1$ 品牌价文件后缀
	/**
	 * Built in the constructor and renamed in place by openSelectionBrandPriceDialog. The tree
	 * content provider, supplier tooltip and grid supplier column hold this same instance, so they
	 * follow a file change.
	 */
	private QueryBrandPriceHelper queryHelper;

	/**
	 * Must be non-null for selectBrandPrice and the apply methods. When null, getCurrentBrand
	 * returns "" and queryChapter4Location does nothing.
	 */
	private Material material;// 选中的Material对象

	private GridTreeViewer gridTreeViewer;
	private ColumnGenerator columnGenerator;
	private Grid grid;
	private TreeViewer chapterTreeViewer;
	private Tree chapterTree;
	private Combo cmbQuickSearch;
	private Button btnSearchByChapter;
	private Button btnSearchAll;
	/**
	 * Top-level chapter nodes of the tree. setChapterTreeInput ends the list with the "其它" node;
	 * expandTreeNode attaches children on demand.
	 */
	private List<TreeNode> input;
	private Text txtBrandPrice;
	private PageBarComposite pageBarComposite;
	/**
	 * Placeholder shown in the search combo while it is empty; searchByKey refuses it as a search
	 * key.
	 */
	private String toolTip = "名称、规格、品牌或拼音首字母";
	private CostItem currentItem;
	/**
	 * Brand file name without the ".ppj" suffix. While it is empty, treeViewerSelectionEvent and
	 * searchByKey do not query.
	 */
	private String selectedBrandFileName;
	private CTabFolder tabFolder;
	private IExpandExtend expand;
	/**
	 * Makes the extension tab call synExpandProjects only on the first visit to that tab.
	 */
	private boolean hadInitExpand = false;// 判断扩展标签是否已经初始化过
	private ModifyMaterialHandler mateHandler;// 用于修改材料
	private PPJSupplierToolTip ppjSupplierToolTip;
	/**
	 * Taken from the owning Project in the constructor. When true, okPressed tests the before-tax
	 * price instead of the normal price string.
	 */
	private boolean useBeforeTaxPrice = false;

	/**
	 * Passed unchanged to PPJpriceDialog.
	 */
	private boolean isGJContainRange;

	/**
	 * Two toggle headers that share one StackLayout, so only one is visible. The "show" header is
	 * on top while the supplier panel is closed; the "hide" header is on top while it is open.
	 */
	private Composite hideSupplierCmp;
	private Composite showSupplierCmp;
	/**
	 * Supplier panel created when shown and disposed when hidden, so it is null while closed.
	 */
	private Composite showComposite;

	/**
	 * Set only while the supplier panel exists. fillSupplierInfo does nothing when it is null.
	 */
	private SupplierComposite suComposite;

	/**
	 * material must be assigned before getCurrentBrand runs, because the file name is read from
	 * the material's project. A null currentItem leaves useBeforeTaxPrice false, but
	 * openSelectionBrandPriceDialog and apply later need a non-null currentItem.
	 */
	public PPJDialog(Shell parentShell, CostItem currentItem, Material material,
			boolean isGJContainRange) {
		super(parentShell);
		this.currentItem = currentItem;
		this.material = material;
		this.isGJContainRange = isGJContainRange;
		selectedBrandFileName = getCurrentBrand();
		// The helper opens with the project's current file; with no stored file the name is just
		// the suffix.
		queryHelper = new QueryBrandPriceHelper(selectedBrandFileName
				+ PPJFILE_POS);
		// The tax flag comes from the item's root, and only when that root is a Project.
		if (currentItem != null) {
			IBaseItem root = currentItem.getRoot();
			if (root instanceof Project) {
				useBeforeTaxPrice = ((Project) root).isUseBeforeTaxPrice();
			}
		}
		// One handler serves both apply paths: the progress path and the up-unit-project check in
		// applyBrandPriceInQuota.
		mateHandler = new ModifyMaterialHandler();
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The tab folder holds both tabs. Chapter location runs only after createTabFolder has
		// filled the tree through setChapterTreeInput.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		createTabFolder(container);
		// The brand tab is created first, so index 0 is always the local brand-price tab.
		tabFolder.setSelection(0);
		// Needs chapterTree and input, both of which exist once the tab folder has been built.
		queryChapter4Location();
		return container;
	}

	private void createTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);  
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(Display.getCurrent()
				.getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT)); 
		GridData gdTabFolder = new GridData(GridData.FILL_BOTH);
		// Minimum height hint; FILL_BOTH lets the tab area grow with the resizable shell.
		gdTabFolder.heightHint = 200;
		tabFolder.setLayoutData(gdTabFolder);
		createBrandPart(tabFolder); // 创建"材料品牌价"标签 
		// Adds a second tab only when an extension plug-in is present. okPressed and the tab
		// listener assume index 1 is that tab.
		createExpandBrandPart(tabFolder); // 创建"海迈造价业务系统品牌价"标签
	}

	/**
	 * 创建"海迈造价业务系统品牌价"标签
	 * 
	 * @param tabFolder
	 */
	// ------------- 扩展品牌价插件标签 begin -----------------
	private void createExpandBrandPart(CTabFolder tabFolder) {
		// No extension means no second tab, so the index-1 branches are never reached.
		expand = ExpandPluginUtil.getExpandInf();
		if (expand == null)
			return;

		CTabItem tabItm = new CTabItem(tabFolder, SWT.NONE); 
		tabItm.setText("海迈造价业务系统品牌价"); 
		expand.createMainArea(tabFolder, SWT.NONE);
		// The extension builds its own composite under the folder, and that composite becomes the
		// tab's content.
		tabItm.setControl(expand.getBrandComposite());

		// Default selection in the extension grid (double-click or Enter) goes through
		// doApplyBrandPrice, the same path as the local grid.
		expand.getBrandGrid().addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				doApplyBrandPrice(expand.getBrandGrid());
			}
		});

		// Syncs the extension's projects lazily on first visit, so opening the dialog does not pay
		// that cost.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = tabFolder.getSelectionIndex();
				if (index == 1 && !hadInitExpand) {// 扩展标签
					expand.synExpandProjects(); // 同步扩展工程
					hadInitExpand = true;
				}
			}
		});
	}

	// ------------- 扩展品牌价插件标签 end -----------------

	/**
	 * 创建"材料品牌价"标签
	 * 
	 * @param tabFolder
	 */
	private void createBrandPart(CTabFolder tabFolder) {
		CTabItem tabItm = new CTabItem(tabFolder, SWT.NONE);
		tabItm.setText("材料品牌价"); 

		// One container holds the file selector row above a horizontal sash with the chapter tree
		// and the data grid.
		Composite container = new Composite(tabFolder, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		createBrandPriceComposite(container); // 创建选择 使用品牌价 界面

		HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.LEFT | SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createChapterPart(sashForm); // 创建章节部分
		createDataPart(sashForm); // 创建主体部分
		// Tree and grid share the width 25:75.
		sashForm.setWeights(new int[] {25, 75});

		tabItm.setControl(container);
	}

	/**
	 * 根据材料Code 定位到对应的章节
	 */
	private void queryChapter4Location() {
		// Locates the material's chapter by code prefix. For example, code "0101003" finds
		// top-level chapter "01", then its child "0101", which gets selected. If nothing is
		// selected afterwards, the first top-level chapter is selected so the grid still loads.
		if (material == null)
			return;
		String key = material.getCode();
		if (StringUtil.isStringEmptyOrNull(key))
			return;
		TreeItem[] items = chapterTree.getItems();
		// Starts at level 1, the top of the tree; expandTreeNode descends to level 2 at most.
		expandTreeNode(items, input, key, 1); // 先向下展开好树，然后进行章节定位选中
		ISelection selection = chapterTreeViewer.getSelection();
		if (selection.isEmpty() && !CollectionUtil.isEmpty(input)) {
			// 找不到章节定位，则默认选中第一个章节
			chapterTreeViewer.setSelection(new StructuredSelection(input.get(0)));
		}
	}

	/**
	 * 根据指定的编码展开并选中对应的树节点
	 * 
	 * @param treeItems
	 *            章节树Item
	 * @param treeNodes
	 *            章节树Node
	 * @param key
	 *            章节编码
	 * @param level
	 *            展开的等级（层数）
	 */
	private void expandTreeNode(TreeItem[] treeItems,
			List<TreeNode> treeNodes, String key, int level) {
		// Pairs tree items with tree nodes by index at one level. A node matches when its chapter
		// code is a prefix of key. At level 1 the loop goes on after a match, so every matching
		// top-level chapter is loaded and expanded. At level 2 the first match is selected and the
		// loop stops.
		if (CollectionUtil.isEmpty(treeItems))
			return;
		for (int i = 0; i < treeItems.length; i++) {
			TreeItem treeItem = treeItems[i];
			TreeNode treeNode = treeNodes.get(i);
			if (treeNode == null)
				continue;
			Chapter chapter = (Chapter) treeNode.getData();
			String chapterCode = chapter.getChapterCode();
			// Prefix test: key "0101003" matches chapter codes "01" and "0101" but not "02".
			if (key.startsWith(chapterCode)) {
				if (level == 2) {
					chapterTreeViewer.setSelection(new StructuredSelection(
							treeNode));
					break;
				}
				// Children are fetched from the file only for matching chapters. They are stored
				// on the node before the viewer expands it, and the recursion then pairs them with
				// the newly created child items.
				List<TreeNode> subNodes = queryHelper.getChapterTreeData(treeNode);
				treeNode.setChildren(subNodes);
				chapterTreeViewer.expandToLevel(treeNode, 1);
				expandTreeNode(treeItem.getItems(), subNodes, key, level + 1);
			}
		}
	}

	/**
	 * 创建选择 使用品牌价 界面
	 * 
	 * @param searchBar
	 */
	private void createBrandPriceComposite(Composite searchBar) {
		// Row with a label, a read-only field showing the current file, and a button that opens
		// the file chooser.
		Group brandPriceGroup = new Group(searchBar, SWT.NONE);
		brandPriceGroup.setLayout(new GridLayout(3, false));
		brandPriceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		HLabel lblBrandPrice = new HLabel(brandPriceGroup, SWT.NONE);
		lblBrandPrice.setText("当前品牌价："); 
		txtBrandPrice = new HText(brandPriceGroup, SWT.READ_ONLY | SWT.BORDER);
		// Same value the constructor used, read again from the project parameter.
		txtBrandPrice.setText(getCurrentBrand());
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 400;
		txtBrandPrice.setLayoutData(layoutData);
		txtBrandPrice.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);
		HButton btnBrandPrice = new HButton(brandPriceGroup, SWT.NONE);
		btnBrandPrice.setText("选择品牌价"); 
		btnBrandPrice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openSelectionBrandPriceDialog();
			}
		});
	}

	/**
	 * 获取当前使用的品牌价文件
	 * 
	 * @return 品牌价文件名
	 */
	private String getCurrentBrand() {
		// Returns "" when there is no material, when the material's root is not a Project, or when
		// the parameter is missing. Otherwise returns the stored name trimmed, so " A " gives "A".
		if (material == null)
			return "";
		IBaseItem root = material.getRoot();
		if (!(root instanceof Project))
			return "";
		Project project = (Project) root;
		IProjectParam projectParam = project.getProjectParam();
		String brand = projectParam
				.getStringParam("usedBrandFile");
		if (brand == null)
			return "";
		return brand.trim();
	}

	/**
	 * 保存选择的品牌价文件
	 * 
	 * @param brandFile
	 */
	private void setCurrentBrand(String brandFile) {
		// Writes the choice back to the project parameter, so a later dialog on this project
		// starts with the same file. Does nothing in the same cases where getCurrentBrand returns
		// "".
		if (material == null)
			return;
		IBaseItem root = material.getRoot();
		if (!(root instanceof Project))
			return;
		Project project = (Project) root;
		IProjectParam projectParam = project.getProjectParam();
		projectParam.setStringParam("usedBrandFile",
				brandFile);
	}

	/**
	 * 打开对话框给用户选择品牌价
	 */
	protected void openSelectionBrandPriceDialog() {
		// Casts currentItem's root to Project, so it assumes a Project root. The chooser is seeded
		// with the project's survey area and city. Cancel or an empty choice leaves the helper,
		// the field and the project unchanged.
		Project prj = (Project) currentItem.getRoot();
		SelectBrandFileDialog dialog = new SelectBrandFileDialog(getShell(),
				prj.getSurveyArea(), prj.getSurveyCity());
		if (dialog.open() != Window.OK) {
			return;
		}
		selectedBrandFileName = dialog.getSelectedBrandFile();
		if (StringUtil.isStringEmptyOrNull(selectedBrandFileName)) // 判空
			return;
		txtBrandPrice.setText(selectedBrandFileName);
		queryHelper
				.setFileName(selectedBrandFileName + PPJFILE_POS);
		setCurrentBrand(selectedBrandFileName);
		// The tree is reloaded before the grid, so treeViewerSelectionEvent reads the new tree and
		// falls back to its first item when nothing is selected.
		setChapterTreeInput(); // 刷新章节树
		treeViewerSelectionEvent(); // 刷新表体数据
	}

	/**
	 * 主体部分
	 * 
	 * @param parent
	 */
	private void createDataPart(Composite parent) {
		// Data column from top to bottom: the brand-price grid, the page bar, then the supplier
		// toggle area.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glThis = new GridLayout(1, false);
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		container.setLayout(glThis);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// viewer
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		GridData gdTable = new GridData(GridData.FILL_BOTH);
		gdTable.horizontalSpan = 2;
		grid.setLayoutData(gdTable);
		grid.setToolTipText("供选择的材料品牌价列表\n可以双击选择"); 

		// Double-click applies the clicked row; mouse-down refreshes the open supplier panel from
		// the focused row.
		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				doApplyBrandPrice(grid);
			}
			@Override
			public void mouseDown(MouseEvent e) {
				fillSupplierInfo();
			}
		});

		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		// Whole rows are selected rather than cells; selectBrandPrice and doApplyBrandPrice read
		// grid.getSelection().
		grid.setCellSelectionEnabled(false);
		generateGridTreeViewer(BrandDataModel.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// The "supplier" column holds a supplier code that is resolved to a name through
				// queryHelper; an unknown code shows "".
				if ("supplier".equals(fieldName)) { // 处理供应商信息填充
					BrandDataModel model = ((BrandDataModel) obj);
					Supplier supplierInfo = queryHelper.getSupplierInfo(model.getSupplierCode());
					if (supplierInfo == null) {
						return "";
					}
					return supplierInfo.getName();
				}
				return super.getFieldValue(obj, fieldName);
			}
			

		}, MATERIAL_GRID_SCHEME_XML);
		// Grid input is the list built by refreshGrid, or null when there are no rows.
		gridTreeViewer.setContentProvider(new CommonContentProvider());

		pageBarComposite = new PageBarComposite(container, SWT.NONE);
		GridData gdPageBarComposite = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gdPageBarComposite.horizontalSpan = 2;
		pageBarComposite.setLayoutData(gdPageBarComposite);
		
		// 增加tool提示信息
		grid.setCustomToolTip(false); 
		// The grid's custom tooltip is turned off before PPJSupplierToolTip is attached to the
		// same grid and helper.
		ppjSupplierToolTip = new PPJSupplierToolTip(queryHelper, grid, 6, false);
		
		// 供应商信息加载
		Composite showDetailCmp = createSupplierInfoPart(container);
		GridData gridData=new GridData();
		gridData.horizontalIndent=5;
		gridData.verticalIndent=5;
		
		showDetailCmp.setLayoutData(gridData);
	}
	
	/**
	 * Stack container holding both toggle headers; it starts with the "show" header on top, so the
	 * panel is closed. The panel itself is created in parent, the data container, not inside the
	 * stack.
	 */
	private Composite createSupplierInfoPart(final Composite parent){
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		StackLayout deTailLayout=new StackLayout();
		cmpcontainer.setLayout(deTailLayout);
		
		hideSupplierCmp=createHideSupplier(cmpcontainer,deTailLayout);
		// parent is passed as detailParent, so showing the panel adds it to the data container
		// below this stack.
		showSupplierCmp= createShowSupplier(parent,cmpcontainer,deTailLayout);
		deTailLayout.topControl=showSupplierCmp;
		return cmpcontainer;
	}
	
	/**
	 * Up-arrow button and blue label, both of which close the panel through hideSelectSupplier.
	 */
	private Composite createHideSupplier(final Composite parent,final StackLayout deTailLayout){
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout(2,false);
		cmpContainer.setLayout(layout);
		SelectionAdapter hideQuotaAdapter = buildHideSupplierAdapter(parent,deTailLayout);
		WidgetFactory.createButton(cmpContainer, "", SWT.ARROW | SWT.UP, null, hideQuotaAdapter);
		
		HLabel lblCaption= new HLabel(cmpContainer, SWT.NONE);
		lblCaption.setForeground(ResourceManager.getColor(0, 0, 255));
		lblCaption.setText("隐藏供应商信息");
		lblCaption.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseDown(MouseEvent e) {
				hideSelectSupplier(parent, deTailLayout);
			}});
		return cmpContainer;
	}
	
	private SelectionAdapter buildHideSupplierAdapter(final Composite parent,final StackLayout deTailLayout){
		 return new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					hideSelectSupplier(parent, deTailLayout);
				}
			};
	}
	
	/**
	 * Disposes the panel, then puts the "show" header back on top and lays out the stack container
	 * so the swap appears.
	 */
	private void hideSelectSupplier(final Composite parent,final StackLayout deTailLayout){
		doHideSelectSupplier();
		deTailLayout.topControl=showSupplierCmp;
		parent.layout();
	}
	
	private void doHideSelectSupplier(){
		// A null or disposed panel makes a second hide do nothing, so the shell is not shrunk
		// twice.
		if (showComposite==null || showComposite.isDisposed()) {
			return;
		} 
			showComposite.dispose();
			showComposite=null;
			// Clearing suComposite stops fillSupplierInfo from writing to a disposed panel. The
			// -110 undoes the +110 from doShowSelectSupplier.
			suComposite=null;
			adjustBoundle(-110);
	}
	
	/**
	 * Builds the panel in the data container, stretches it across the width, and makes the shell
	 * 110 pixels taller.
	 */
	private void doShowSelectSupplier(final Composite parent){
		showComposite= createSelectSupplierPart(parent);
		showComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		adjustBoundle(110);
	}
	
	private Composite createSelectSupplierPart(final Composite parent){
		Composite cmpcontainer = new HComposite(parent, SWT.NONE);
		cmpcontainer.setLayout(LayOutUtil.createFillGridLayout());
		// suComposite is set before fillSupplierInfo, so the panel opens already filled with the
		// focused row's supplier.
		suComposite = new SupplierComposite(cmpcontainer);
		suComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		//填充初始化数据
		fillSupplierInfo();
		return cmpcontainer;
	}
	
	/**
	 * Changes only the shell height and keeps x, y and width. A 650-pixel shell becomes 760 on
	 * show and 650 again on hide.
	 */
	private void adjustBoundle(int adjNum){
		Rectangle bounds = getShell().getBounds();
		getShell().setBounds(bounds.x, bounds.y, bounds.width,
				bounds.height+adjNum);
		
	}
	
	/**
	 * Down-arrow button and blue label, both of which open the panel through showSelectSupplier.
	 * detailParent is where the panel goes; parent is the stack container.
	 */
	private Composite createShowSupplier(final Composite detailParent,final Composite parent,final StackLayout deTailLayout){
			Composite cmpContainer = new Composite(parent, SWT.NONE);
			GridLayout layout=new GridLayout(2,false);
			cmpContainer.setLayout(layout);
			WidgetFactory.createButton(cmpContainer, "",
					SWT.ARROW | SWT.DOWN, null,
					buildShowSupplierAdapter(detailParent, parent, deTailLayout));
			HLabel lblCaption= new HLabel(cmpContainer, SWT.NONE);
			lblCaption.setForeground(ResourceManager.getColor(0, 0, 255));
			lblCaption.setText("显示供应商信息");
			lblCaption.addMouseListener(new MouseAdapter(){

				@Override
				public void mouseDown(MouseEvent e) {
					showSelectSupplier(detailParent, parent, deTailLayout);
				}});
			return cmpContainer;
	}
	
	private SelectionAdapter buildShowSupplierAdapter(final Composite detailParent,final Composite parent,final StackLayout deTailLayout){
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				showSelectSupplier(detailParent, parent, deTailLayout);
			}
		};
	}
	
	/**
	 * Creates the panel, then puts the "hide" header on top so the next click closes it;
	 * layout(true) refreshes the stack container.
	 */
	private void showSelectSupplier(final Composite detailParent,final Composite parent,final StackLayout deTailLayout){
		doShowSelectSupplier(detailParent);
        deTailLayout.topControl=hideSupplierCmp;
        parent.layout(true);
	}

	/**
	 * 生成 TableViewer 的列
	 * 
	 * @param modelClass
	 * @param dataViewer
	 * @param schemeName
	 */
	private void generateGridTreeViewer(Class<BrandDataModel> modelClass,
			AbstractDataViewer dataViewer, String schemeName) {
		// Reads the scheme, registers the data viewer for the model class, and creates the
		// columns. Each column then gets a ControlCompositeLabelProvider, with the scheme's style
		// name when one is set. With no columns it returns before any label provider is attached.
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(schemeName); // 读列定义
		columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		List<ColumnProperty> columnList = gridProperty.getColumns();
		columnGenerator.registDataViewer(modelClass, dataViewer);// 列构造
		columnGenerator.generateColumns();// 生成columns
		Map<String, GridViewerColumn> colViewers = columnGenerator
				.getColumnViewers();
		if (colViewers.isEmpty())
			return;

		for (Map.Entry<String, GridViewerColumn> colViewer : colViewers.entrySet()) {
			String fieldName = colViewer.getKey();
			String defStyle = getColumnStyle(columnList, fieldName);// 配置的列样式
			ControlCompositeLabelProvider labelProv = new ControlCompositeLabelProvider(
					fieldName, gridTreeViewer, columnGenerator.getDataViewers());
			if (defStyle != null)
				labelProv.setStyleName(defStyle);
			colViewer.getValue().setLabelProvider(labelProv);
		}
	}

	/**
	 * 获取配置的列样式
	 * 
	 * @param colList
	 * @param fieldName
	 * @return
	 */
	private String getColumnStyle(List<ColumnProperty> colList,
			String fieldName) {
		// Linear search by field name; the first match wins. Returns null for a null or empty list
		// or an unknown field, and then no style is set.
		if (colList == null || colList.isEmpty())
			return null;
		for (ColumnProperty colP : colList) {
			if (fieldName.equals(colP.getFieldName()))
				return colP.getStyleName();
		}
		return null;
	}

	/**
	 * 选择品牌价动作
	 * 
	 * @param grid
	 */
	protected void selectBrandPrice(Grid grid) {
		// Guards in order: a row is selected, the first selected row holds a BrandDataModel, and
		// the material price is not locked. Each failing guard shows a message and keeps this
		// dialog open.
		if (grid.getSelectionCount() < 1) { // 是否有选择
			DialogAssistant.openInfomation("请选择品牌价"); 
			return;
		}
		GridItem[] items = grid.getSelection();
		GridItem item = items[0];
		if (!(item.getData() instanceof BrandDataModel)) {
			DialogAssistant.openInfomation("请选择品牌价"); 
			return;
		}
		if (material.isLocked()) {
			DialogAssistant.openInfomation(String.format("材料[%s]价格被锁，无法应用品牌价。", material.getName())); 
			return;
		}
		// The option dialog supplies the apply range, whether to apply to BCP, and whether to keep
		// the name and spec; Cancel leaves this dialog open.
		PPJpriceDialog dialog = new PPJpriceDialog(grid.getShell(), currentItem, material,
				(BrandDataModel) item.getData(), isGJContainRange);
		if (dialog.open() != Window.OK)
			return;

		// Keeping the name and spec means not applying the brand's name and spec, hence the
		// negation. The brand source is always "" here.
		apply((BrandDataModel) item.getData(), dialog.getApplyRange(), dialog.isNeedApplyToBCP(),
				!dialog.isKeepNameSpec(), ""); 
		// Calls the parent's okPressed directly to close with OK; calling this class's override
		// would run its selection checks again.
		super.okPressed();
	}

	/**
	 * 应用品牌价修改材料
	 * 
	 * @param brand
	 * @param range
	 * @param needsApplyToBCP
	 * @param applyNameAndSPec
	 * @param brandSource
	 */
	private void apply(BrandDataModel brand, ApplyRange range, boolean needsApplyToBCP,
			boolean applyNameAndSPec, String brandSource) {
		// A Quota takes the command path. Any other non-null item takes the handler path under a
		// progress dialog. A null currentItem applies nothing.
		if (currentItem instanceof Quota) {
		// 修改定额子目材料 -------------- begin
			applyBrandPriceInQuota(brand, range, needsApplyToBCP, applyNameAndSPec, brandSource);
		} else if (currentItem instanceof CostItem) {
			applyBrandPriceWithProgress(brand, range, needsApplyToBCP, applyNameAndSPec, brandSource);
		}
		// 修改定额子目材料 -------------- end
	}

	private void applyBrandPriceWithProgress(final BrandDataModel brand, final ApplyRange range,
			final boolean needsApplyToBCP, final boolean applyNameAndSpec, String brandSource) {
		// Describes the change for ModifyMaterialHandler: the target material, where to apply, the
		// BCP flag, the brand used, and whether the brand's name and spec replace the material's.
		final ModifyMaterialHandler.ChangeInfo info = new ModifyMaterialHandler.ChangeInfo(material);
		info.applyIn(currentItem, range, needsApplyToBCP);
		info.useFrom(brandSource, brand);
		info.useBrandNameAndSpec(applyNameAndSpec);
		ProgressDialog dialog = new ProgressDialog(getShell(),
				"应用品牌价中……");
		try {
			// The task has no known length, so the monitor uses UNKNOWN. Exceptions from the run
			// are printed and not rethrown, so selectBrandPrice still closes the dialog.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("应用品牌价中……", IProgressMonitor.UNKNOWN);
					mateHandler.changeMaterial(info);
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
	 * 应用品牌价 修改材料
	 * 
	 * @param brand
	 * @param range
	 * @param needsApplyToBCP
	 * @param applyNameAndSPec
	 * @param brandSource
	 */
	private void applyBrandPriceInQuota(BrandDataModel brand, ApplyRange range, boolean needsApplyToBCP,
			boolean applyNameAndSPec, String brandSource) {
		// Builds the same ChangeInfo as the progress path. Here it decides between the
		// up-unit-project command and a generated brand material.
		ModifyMaterialHandler.ChangeInfo info = new ModifyMaterialHandler.ChangeInfo(material);
		info.applyIn(currentItem, range, needsApplyToBCP);
		info.useFrom(brandSource, brand);
		info.useBrandNameAndSpec(applyNameAndSPec);
		// Goes to applyUpUnitPrjRange only when all three hold: the handler reports the range as
		// an up-unit-project range, the material is a system custom material, and the name and
		// spec are kept.
		if (mateHandler.isUpUnitPrj(range) && MaterialUtil.isSysCustomMate(material) && !applyNameAndSPec) {
			applyUpUnitPrjRange(info);
			return;
		}
		// A null brand material means the handler produced nothing to substitute, so nothing is
		// applied.
		Material brandMaterial = mateHandler.genBrandMaterial(info);
		if (brandMaterial == null)
			return;
		// QUOTA range replaces the material in the current quota only. Wider ranges replace it in
		// every quota under the range's owner.
		if (range == ApplyRange.QUOTA) {
			ICommand command = new ReplaceMateIncludeBCPCommand(
					(Quota) currentItem, brandMaterial, material, needsApplyToBCP);
			execute(command);
		} else {
			applyQuotaInRange(brandMaterial, range, needsApplyToBCP);
		}
	}

	/**
	 * 修改上级工程范围的材料信息
	 * 
	 * @param info
	 */
	private void applyUpUnitPrjRange(ModifyMaterialHandler.ChangeInfo info) {
		// The formatted price is used both in the undo description and as the lookup value for
		// materials that already carry it.
		String value = StringUtil.formatDecimalByDef(info.getBrand().getPrice());
		MacroCommand batchCommand = new MacroCommand("");
		batchCommand.setDescription("应用品牌价【" + value + "】");

		// Candidates matching the material and price are filtered by the handler against the
		// current material before use.
		List<Material> materials = mateHandler.getMaterialsByMainPro(material, value);
		mateHandler.removeUselessMaterial(materials, material);

		// If a candidate remains, the first one replaces the material, and its brand's trademark
		// and factory are then set. Both commands sit in one macro, so one undo reverts both. With
		// no candidate, the price is changed through ModifyMatePriceUpUnitPrjCommand instead.
		if (!CollectionUtil.isEmpty(materials)) {
			MaterialConfig config = new MaterialConfig();
			config.setCostItem(currentItem);
			config.setMate(material);
			config.setNewMate(materials.get(0));
			config.setApplyToBCP(info.isNeedsApplyToBCP());
			config.setRange(info.getRange());
			batchCommand.addCommands(new UndoableCommand[] {new ReplaceMateUnUnitPrjCommand(config)});
			Brand brand = new Brand();
			brand.setTradeMark(info.getBrand().getTradeMark());
			brand.setFactory(info.getBrand().getFactory());
			batchCommand.addCommands(new UndoableCommand[] {new ModifyMaterialBrandCommand(config.getNewMate(), brand)});

		} else {
			ModifyMatePriceUpUnitPrjCommand command = new ModifyMatePriceUpUnitPrjCommand((Quota) currentItem,
					material, value, info.getRange(), info.isNeedsApplyToBCP());
			command.setInfo(info);
			batchCommand.addCommands(new UndoableCommand[] {command});
		}
		// Runs the whole batch as one undoable step.
		execute(batchCommand);
	}

	/**
	 * 按范围修改材料
	 *
	 * @param brandMaterial
	 * @param range
	 * @param needsApplyToBCP
	 */
	private void applyQuotaInRange(Material brandMaterial, ApplyRange range, boolean needsApplyToBCP) {
		// Finds the ancestor whose class the range names. If it is not a CostItem, nothing is
		// applied.
		BaseItem owner = currentItem.getOwnerItemByClass(range.getRangeClassType());
		if (!(owner instanceof CostItem))
			return;
		// The material's observers lead to its Content entries, whose owners are the quotas that
		// use it; with no observers there is nothing to replace.
		List<IMessage> observerList = material.getObserverList();
		if (CollectionUtil.isEmpty(observerList)) {
			return;
		}
		// Quotas are kept when their ID path starts with the owner's. With owner path "P/U1",
		// quota "P/U1/Q3" is kept and "P/U2/Q1" is skipped.
		String ownerPath = ((CostItem) owner).getIDPath();
		// A set, so a quota with several contents for this material gets only one command.
		// Iteration order is that of HashSet, so command order is not fixed.
		Set<Quota> set = new HashSet<Quota>();
		for (IMessage message : observerList) {
			if (!((Object) message instanceof Content)) {
				continue;
			}
			Content content = (Content) (Object) message;
			IBaseItem parent = content.getOwner();
			if (!(parent instanceof Quota)) {
				continue;
			}
			Quota quota = (Quota) parent;
			if (set.contains(quota) || !quota.getIDPath().startsWith(ownerPath)) {
				continue;
			}
			set.add(quota);
		}
		if (set.isEmpty()) {
			return;
		}
		// One replace command per collected quota, grouped in one macro so they undo together.
		MacroCommand batchCommand = new MacroCommand("批量替换材料");
		for (Quota quota : set) {
			UndoableCommand command = new ReplaceMateIncludeBCPCommand(quota, brandMaterial, material,
					needsApplyToBCP);
			batchCommand.addCommands(new UndoableCommand[] {command});
		}
		execute(batchCommand);
	}

	/**
	 * 章节部分
	 * 
	 * @param parent
	 */
	private void createChapterPart(Composite parent) {
		// Two-column container: the tree spans both columns, then the radio group, then the combo
		// and the search icon button share a row.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glThis = new GridLayout(2, false);
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		container.setLayout(glThis);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		createChapterTreeViewer(container);
		createSearchPart(container);
	}

	/**
	 * 章节树
	 * 
	 * @param container
	 */
	private void createChapterTreeViewer(Composite container) {
		// A virtual tree with hash lookup; setChapterTreeInput sets its top-level item count
		// explicitly.
		chapterTreeViewer = new TreeViewer(container, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		chapterTree = chapterTreeViewer.getTree();
		chapterTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		chapterTreeViewer.setContentProvider(new BrandPriceChapterContentProvider(
				queryHelper, chapterTreeViewer));
		chapterTreeViewer.setLabelProvider(new ChapterLabelProvider());
		chapterTreeViewer.setUseHashlookup(true);
		setChapterTreeInput();
	}

	/**
	 * 设置章节树数据
	 */
	protected void setChapterTreeInput() {
		// A null parent asks the helper for the top-level chapters of the current file. Called
		// when the tree is built and again after each file change.
		input = queryHelper.getChapterTreeData(null);
		createVirtualTreeNode(); // 虚拟节点 -- 其它
		// The virtual tree is told its top-level count explicitly, and that count is 0 when input
		// is null.
		chapterTreeViewer.setInput(input);
		chapterTree.setItemCount(input != null ? input.size() : 0);
		chapterTreeViewer.addSelectionChangedListener(buildChapterSelectiongListener());
		// Focuses the tree so keyboard navigation starts there.
		chapterTree.forceFocus();
	}

	/**
	 * 创建虚拟树节点
	 */
	private void createVirtualTreeNode() {
		// Catch-all "其它" chapter with an empty code, appended last. This requires input to be
		// non-null.
		TreeNode virtualTreeNode = new TreeNode();
		Chapter virtualChapter = new Chapter();
		virtualChapter.setChapterName("其它"); 
		virtualChapter.setChapterCode("");
		virtualTreeNode.setData(virtualChapter);
		input.add(virtualTreeNode);
	}

	/**
	 * 在筛选章节里查询
	 */
	protected void searchPPJInfoByChapter() {
		// Loads page 1 of the selected chapter, using the page bar's row count; the page listener
		// is not changed here.
		String chapterCode = getCurrentChapterCode();
		IResponseDataNPage dataNPage = queryHelper.queryListByChapter(chapterCode, new RequestPage(
				pageBarComposite.getRowCount(), 1));
		refreshGrid(dataNPage);
	}

	/**
	 * 章节选择监听
	 * 
	 * @return
	 */
	private ISelectionChangedListener buildChapterSelectiongListener() {
		return new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				treeViewerSelectionEvent();
			}
		};
	}

	/**
	 * 章节树选择事件
	 */
	private void treeViewerSelectionEvent() {
		// Without a file no query runs, and the supplier refresh at the end is skipped as well.
		if (StringUtil.isStringEmptyOrNull(selectedBrandFileName))
			return;
		if (chapterTreeViewer.getSelection() instanceof TreeSelection) {
			TreeSelection select = (TreeSelection) chapterTreeViewer.getSelection();
			Object node = select.getFirstElement();
			// With no selection, the first tree item's node is used, so a file change still shows
			// data.
			if (node == null && chapterTree.getItemCount() > 0) {// 无选中时取第一个章节
				node = chapterTree.getItem(0).getData();
			}

			if (node instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) node;
				Chapter chapter = (Chapter) treeNode.getData();
				String chapterCode = chapter.getChapterCode();
				// Always starts at page 1. The page bar is then rebound so its buttons page
				// through this chapter.
				IResponseDataNPage dataNPage = queryHelper.queryListByChapter(chapterCode,
						new RequestPage(pageBarComposite.getRowCount(), 1));
				refreshGrid(dataNPage);
				addListenerAfterSelectChapter(chapterCode);
			}
		}
		//同步刷新供应商信息
		 fillSupplierInfo();
	}

	/**
	 * 根据当前章节增加监听
	 * 
	 * @param chapterCode
	 */
	private void addListenerAfterSelectChapter(final String chapterCode) {
		// Replaces the page bar's listener, so paging queries the chapter chosen last and not an
		// earlier search. For example, on page 3 of 5, "next" asks for page 4 and "previous" for
		// page 2. "Last" asks for page 5 only when not already there. "Go to" skips the current
		// page. Changing the row count restarts at page 1.
		pageBarComposite.removePageSelectionListener();
		pageBarComposite.addPageSelectionListener(new IPageSelectionListener() {
			public void firstPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
						pageBarComposite.getRowCount(), 1)));
			}

			public void previousPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
						pageBarComposite.getRowCount(), pageBarComposite.getCurrentPage() - 1)));
			}

			public void nextPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
						pageBarComposite.getRowCount(), pageBarComposite.getCurrentPage() + 1)));
			}

			public void lastPageSelection(PageBarComposite pageBarComposite) {
				int totalPage = pageBarComposite.getTotalPage();
				if (totalPage != pageBarComposite.getCurrentPage())
					refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
							pageBarComposite.getRowCount(), totalPage)));
			}

			public void gotoPageSelection(PageBarComposite pageBarComposite) {
				int toPage = pageBarComposite.getGotoPage();
				if (toPage != pageBarComposite.getCurrentPage()) {
					refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
							pageBarComposite.getRowCount(), toPage)));
				}
			}

			public void rowCountSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.queryListByChapter(chapterCode, new RequestPage(
						pageBarComposite.getRowCount(), 1)));
			}
		});
	}

	/**
	 * 根据查询接口增加监听
	 * 
	 * @param key
	 * @param selectChapterCode
	 */
	private void addListenerAfterQuickSearch(final String key, final String selectChapterCode) {
		// Same paging rules as addListenerAfterSelectChapter, but every page repeats the keyword
		// search. A null selectChapterCode searches all chapters.
		pageBarComposite.removePageSelectionListener();
		pageBarComposite.addPageSelectionListener(new IPageSelectionListener() {
			public void firstPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
						.getRowCount(), 1)));
			}

			public void previousPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
						.getRowCount(), pageBarComposite.getCurrentPage() - 1)));
			}

			public void nextPageSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
						.getRowCount(), pageBarComposite.getCurrentPage() + 1)));
			}

			public void lastPageSelection(PageBarComposite pageBarComposite) {
				int totalPage = pageBarComposite.getTotalPage();
				if (totalPage != pageBarComposite.getCurrentPage())
					refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
							.getRowCount(), totalPage)));
			}

			public void gotoPageSelection(PageBarComposite pageBarComposite) {
				int toPage = pageBarComposite.getGotoPage();
				if (toPage != pageBarComposite.getCurrentPage()) {
					refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
							.getRowCount(), toPage)));
				}
			}

			public void rowCountSelection(PageBarComposite pageBarComposite) {
				refreshGrid(queryHelper.search(key, selectChapterCode, new RequestPage(pageBarComposite
						.getRowCount(), 1)));
			}
		});
	}

	/**
	 * 刷新表体表体数据
	 * 
	 * @param dataNPage
	 */
	private void refreshGrid(IResponseDataNPage dataNPage) {
		// A null response empties the grid and shows page 0 of 0. Otherwise the page numbers come
		// from the response and the rows go through cloneDatas.
		if (dataNPage == null) {
			pageBarComposite.setCurrentPage(0);
			pageBarComposite.setTotalPage(0);
			gridTreeViewer.setInput(null);
		} else {
			pageBarComposite.setCurrentPage(dataNPage.getResponsePage()
					.getCurrentPage());
			pageBarComposite.setTotalPage(dataNPage.getResponsePage()
					.getTotalPage());
			List<BrandDataModel> newDatas = cloneDatas(dataNPage);
			gridTreeViewer.setInput(newDatas);
		}
		// Refresh makes the grid redraw with the new input.
		gridTreeViewer.refresh();
	}

	/**
	 * 品牌价拷贝
	 *
	 * @param dataNPage
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<BrandDataModel> cloneDatas(IResponseDataNPage dataNPage) {
		// Returns null for missing or empty data, which clears the grid. If a clone fails, the
		// rows cloned so far are returned: with 3 rows and a failure on the second, the list holds
		// 1.
		List<BrandDataModel> originDatas = (List) dataNPage
				.getData();
		if (CollectionUtil.isEmpty(originDatas))
			return null;
		List<BrandDataModel> newDatas = new ArrayList<BrandDataModel>(
				originDatas.size());
		try {
			for (BrandDataModel origin : originDatas)
				newDatas.add(origin.clone());
			return newDatas;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return newDatas;
	}

	/**
	 * 创建搜索面板
	 * 
	 * @param container
	 */
	private void createSearchPart(Composite container) {
		// Two radio buttons: "搜索全部" is selected by default, and "只搜索当前章节" limits searchByKey to
		// the selected chapter.
		Group group = new Group(container, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		btnSearchAll = new Button(group, SWT.RADIO);
		btnSearchAll.setText("搜索全部"); 
		btnSearchAll.setSelection(true);

		btnSearchByChapter = WidgetFactory.createRadioButton(group, "只搜索当前章节", null);
		cmbQuickSearch = new Combo(container, SWT.BORDER);
		// The combo starts with the placeholder; focus handling clears it and puts it back.
		cmbQuickSearch.setText(toolTip);
		cmbQuickSearch.setToolTipText("按回车键进行查询"); 
		cmbQuickSearch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSearchButtonListener(container);

	}

	/**
	 * 给查询按钮绑定监听事件
	 * 
	 * @param container
	 */
	private void addSearchButtonListener(Composite container) {
		// Enter releases a search; the icon button added below does the same.
		cmbQuickSearch.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.character == SWT.CR) {
					searchByKey();
				}
			}
		});
		cmbQuickSearch.addFocusListener(new FocusListener() {
			// Focus gain clears the combo, including any key typed before. Focus loss with an
			// empty combo shows the placeholder again.
			public void focusGained(FocusEvent e) {
				cmbQuickSearch.setText("");
			}
			public void focusLost(FocusEvent e) {
				if ("".equals(cmbQuickSearch.getText())) {
					cmbQuickSearch.setText(toolTip);
				}
			}
		});
		WidgetFactory.createButton(container, "",
				ResourceManager.getImage("icons/s_search.gif"),
				new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						searchByKey();
					}
				});
	}

	/**
	 * 查询当前章节的品牌价
	 * 
	 * @return
	 */
	private String getCurrentChapterCode() {
		// Returns "" when nothing is selected or the selected data is not a Chapter. The cast
		// assumes the viewer returns a TreeSelection.
		Object firstElement = ((TreeSelection) chapterTreeViewer.getSelection()).getFirstElement();
		if (firstElement instanceof TreeNode) {
			Object data = ((TreeNode) firstElement).getData();
			if (data instanceof Chapter) {
				return ((Chapter) data).getChapterCode();
			}
		}
		return "";
	}

	@Override
	protected void okPressed() {
		// Uses the extension grid when tab index 1 is selected, and the local grid otherwise. The
		// row checked is the grid's focus item, not its selection.
		GridItem item = null;
		Grid grid  = null;
		if(this.tabFolder.getSelectionIndex()==1){
			grid  = expand.getBrandGrid();
			item = grid.getFocusItem();
		}else{
			grid = this.grid;
			item = grid.getFocusItem();
		}
		if (item == null) {
			DialogAssistant.openInfomation("请选择品牌价"); 
			return;
		}
		// Cast assumes the focused row's data is a BrandDataModel; with null data nothing happens.
		BrandDataModel dataModel = (BrandDataModel) item.getData();
		if (dataModel != null) {
			// The price tested follows the project's tax setting. If it is empty, OK does nothing
			// and the dialog stays open. Double-click instead fills empty prices with "0.0" first.
			String priceStr = useBeforeTaxPrice ? dataModel.getBeforeTaxPrice() : dataModel.getPriceStr();
			if(!StringUtil.isStringEmptyOrNull(priceStr)){
				this.selectBrandPrice(grid);
			}
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("查询材料品牌价"); 
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		// Default size of 1024 by 650 pixels; the shell is resizable, and the supplier panel adds
		// or removes 110 pixels.
		return new Point(1024, 650);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * 按关键字查询材料
	 */
	private void searchByKey() {
		String input = cmbQuickSearch.getText();
		// A null text counts as empty. The trimmed key is compared with the placeholder and
		// rejected if they match or if it is empty.
		String key = input == null ? "" : input.trim();// 若改动则，需改下面判空代码
		if (toolTip.equals(key) || StringUtil.isStringEmptyOrNull(key))
			return;
		// New keys go to the top of the combo's history, even if the search then stops because no
		// file is chosen.
		if (cmbQuickSearch.indexOf(key) < 0) {
			cmbQuickSearch.add(key, 0);
		}
		if (StringUtil.isStringEmptyOrNull(selectedBrandFileName)) {
			DialogAssistant.openInfomation("请选择品牌价文件"); 
			return;
		}
		String chapterCode = getCurrentChapterCode();
		// The radio state decides the chapter filter: the current chapter code, or null for all
		// chapters.
		String selectChapterCode = btnSearchByChapter.getSelection() ? chapterCode : null;
		IResponseDataNPage dataNpage = queryHelper.search(key, selectChapterCode, new RequestPage(
				pageBarComposite.getRowCount(), 1));
		refreshGrid(dataNpage);
		// Rebinds paging to this key and chapter filter.
		addListenerAfterQuickSearch(key, selectChapterCode);
	}

	/**
	 * 双击应用品牌价
	 * 
	 * @param grid
	 */
	private void doApplyBrandPrice(Grid grid) {
		// Uses the first selected row, and stops when there is no selection or no data.
		GridItem[] selectItems = grid.getSelection();
		if (CollectionUtil.isEmpty(selectItems))
			return;
		BrandDataModel dataModel = (BrandDataModel) selectItems[0].getData();
		if (dataModel == null)
			return;
		// Empty normal or before-tax prices are set to "0.0" on the row object, so
		// selectBrandPrice can go ahead with a zero price.
		if (StringUtil.isStringEmptyOrNull(dataModel.getPriceStr()))
			dataModel.setPriceStr("0.0");
		if (StringUtil.isStringEmptyOrNull(dataModel.getBeforeTaxPrice()))
			dataModel.setBeforeTaxPrice("0.0");
		selectBrandPrice(grid);
	}
	
	// 填充供应商信息
	private void fillSupplierInfo(){
		// Always reads the local grid, even when the extension tab is active. A closed panel does
		// nothing. No focused row or non-brand data clears the panel by passing null. Otherwise
		// the row's supplier code is looked up through queryHelper.
		GridItem focusItem = grid.getFocusItem();
		if(suComposite == null){
			return;
		}
		if(focusItem == null){
			suComposite.fillSupplierInfo(null);
			return;
		}
		Object data = focusItem.getData();
		if(!(data instanceof BrandDataModel )){
			suComposite.fillSupplierInfo(null);
			return;
		}
		// 加载数据
		BrandDataModel model = (BrandDataModel)data;
		suComposite.fillSupplierInfo(queryHelper.getSupplierInfo(model.getSupplierCode()));
	}

}
