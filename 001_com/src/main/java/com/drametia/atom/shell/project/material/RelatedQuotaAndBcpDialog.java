/*
 * Shows a material's code, name, spec, unit and market price, then tabs listing the quotas and the
 * semi-finished or component materials that reference it. The constructor collects both lists from
 * the material's observer list before any widget exists, and createDialogArea then builds a tab
 * only for a non-empty list. The quota tab's toolbar reaches back into this dialog through
 * RelatedQuotaCostItemComposite, which reads the quota viewer and its checked rows, and delQuota
 * removes rows from the same relatedQuotas list that the grid shows. Double-clicking a row in
 * either grid locates that item in its Project; the button bar exports the visible grid or jumps
 * back to the material.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.check.GridSortSupportUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.atom.shell.speclisting.ListingQuotaFeeTotalDialog;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** 查看用到了此人材机的定额列表 */
public class RelatedQuotaAndBcpDialog extends CommonDialog {

	/**
	 * Read-only fields, created in createMateInfoArea and filled once by fillMaterialInfo.
	 */
	private Text txtCode;// 编号
	private Text txtName;// 名称
	private Text txtCalcUnit;// 单位
	private Text txtMspec;// 规格
	private Text txtBasePrice;// 单价
	
	// 关联的人材机
	private Material material;
	
	// 关联的定额
	private List<Quota> relatedQuotas;
	// 关联的半成品
	private List<Material> relatedMaterials;
	/**
	 * Each viewer stays null unless its tab was created, so exportXLS and the composite's getters
	 * must handle null.
	 */
	private GridTreeViewer quotaGridTreeViewer;
	private GridTreeViewer bcpGridTreeViewer;
	
	/** 当前层的工程项 */
	private CostItem curLevelItem;
	
	private CTabFolder tabFolder;
	
	/**
	 * curLevelItem must be non-null because its id is read here. The lists are built now so that
	 * createDialogArea knows which tabs to create.
	 */
	public RelatedQuotaAndBcpDialog(Shell parentShell, Material material, CostItem curLevelItem) {
		super(parentShell);
		this.setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		this.material = material;
		this.curLevelItem = curLevelItem;
		genRelatedItems(curLevelItem.getId());
	}
	
	/** 生成关联的定额、人材机、(相关的半成品) */
	private void genRelatedItems(long costItemID) {
		// Both lists are non-null after this, even when material is null, so the sum helpers and
		// delQuota can iterate them without a null check.
		relatedQuotas = new ArrayList<Quota>();
		relatedMaterials = new ArrayList<Material>();
		if (material == null) {
			return;
		}
		List<IMessage> observers = material.getObserverList();
		if (observers == null) {
			return;
		}
		// Only Content observers count, and the type of the content's owner decides which list the
		// item joins. A material reached through several contents is added once per content,
		// because neither list is deduplicated.
		for (IMessage message : observers) {
			if (!(message instanceof Content)) {
				continue;
			}
			Content c = (Content) message;
			IBaseItem owner = c.getOwner();
			if (owner instanceof Quota) {
				// 定额
				relatedQuotas.add((Quota)owner);
			} else if (owner instanceof Material) {
				// 半成品（人材机）
				Material bcpMate = (Material) owner;
				// A semi-finished material whose total quantity for this cost item is zero is left
				// out. For example, getAllQty returning 0.0 means it never appears in the tab.
				if (NumberUtil.doubleIsZero(bcpMate.getAllQty(costItemID))) {
					// 清单工程量为0
					continue;
				}
				relatedMaterials.add(bcpMate);
			} else if (owner instanceof ComponentQuota) {
				// 构件定额
				ComponentQuota quota = (ComponentQuota) owner;
				// For a component quota, the material that owns it is listed rather than the quota
				// itself. The same zero-quantity filter applies.
				IBaseItem quotaOwner = quota.getOwner();
				if (quotaOwner instanceof Material) {
					Material gjMate = (Material) quotaOwner;
					if (NumberUtil.doubleIsZero(gjMate.getAllQty(costItemID))) {
						continue;
					}
					relatedMaterials.add(gjMate);
				}
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("查看相关定额子目");
	}

	/** 创建按钮条的按钮 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The client ids +1 and +2 are dispatched in buttonPressed. Creation order sets the
		// left-to-right order in the bar.
		this.createButton(parent, IDialogConstants.CLIENT_ID + 2, "导出Excel", false);
		this.createButton(parent, IDialogConstants.CLIENT_ID + 1, "返回人材机", false);
		this.createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMateInfoArea(container);
		
		// 创建选项卡
		tabFolder = new HCTabFolder(container, SWT.FLAT | SWT.BORDER);
		tabFolder.setSimple(false);
		tabFolder.setLayout(new GridLayout());
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 创建表格
		if (!CollectionUtil.isEmpty(relatedQuotas)) {
			// 相关定额选项卡
			createQuotaTabItem(tabFolder);
		}
		if (!CollectionUtil.isEmpty(relatedMaterials)) {
			// 相关半成品选项卡
			createMateTabItem(tabFolder);
		}
		// With no tabs nothing is selected, and exportXLS then returns without exporting.
		if (!CollectionUtil.isEmpty(tabFolder.getItems())) {
			tabFolder.setSelection(0);
		}
		return container;
	}

	/** 创建相关半成品(人材机)选项卡 */
	private void createMateTabItem(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.FLAT);
		tabItem.setText("相关半成品及构件");
		
		Composite mateComposite = new Composite(tabFolder, SWT.NONE);
		mateComposite.setLayout(new GridLayout());
		mateComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 表格
		bcpGridTreeViewer = new GridTreeViewer(mateComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		bcpGridTreeViewer.getGrid().setLayoutData(new GridData(GridData.FILL_BOTH));
		// 初始化表格
		initGridTreeViewer(Material.class, bcpGridTreeViewer, "relatedMateGridScheme.xml");
		bcpGridTreeViewer.setInput(relatedMaterials);
		// 双击定位
		final Grid grid = bcpGridTreeViewer.getGrid();
		bcpGridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Only a single selected row triggers locating.
				GridItem[] items = grid.getSelection();
				if (items.length != 1) {
					return;
				}
				GridItem item = items[0];
				BaseItem gridCostItem = (BaseItem) item.getData();
				// An item whose root is no longer a Project is treated as deleted, and the user is
				// asked to search again.
				IBaseItem parent = gridCostItem.getRoot();
				if (!(parent instanceof Project)) {
					DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
					return;
				}
				// Locates the material in the material view under the current level's id path.
				new Locator().locateRCJ((Project) parent, curLevelItem.getIDPath(), gridCostItem);
			}
		});
		tabItem.setControl(mateComposite);
	}
	
	/** 创建材料信息区域 */
	private void createMateInfoArea(Composite parent) {
		Composite container = new HComposite(parent, SWT.BORDER);
		// Six columns: row one is code label and text, name label, and name text spanning three.
		// Row two is the spec, unit and price label/text pairs.
		container.setLayout(new GridLayout(6, false));
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 编号
		Label lblCode = new Label(container, SWT.NONE);
		lblCode.setText("编号");
		txtCode = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 名称
		Label name_lbl = new Label(container, SWT.NONE);
		name_lbl.setText("名称");
		txtName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// 规格
		Label mspec_lbl = new Label(container, SWT.NONE);
		mspec_lbl.setText("规格");
		txtMspec = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtMspec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 单位
		Label calcUnit_lbl = new Label(container, SWT.NONE);
		calcUnit_lbl.setText("单位");
		txtCalcUnit = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtCalcUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 价格
		Label basePrice_lbl = new Label(container, SWT.NONE);
		basePrice_lbl.setText("价格");
		txtBasePrice = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.RIGHT);
		txtBasePrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fillMaterialInfo();
	}

	/** 填充材料信息 */
	private void  fillMaterialInfo() {
		if (material == null) {
			return;
		}
		txtCode.setText(StringUtil.getStringWhetherNull(material.getDispCode()));
		txtName.setText(StringUtil.getStringWhetherNull(material.getName()));
		txtCalcUnit.setText(StringUtil.getStringWhetherNull(material.getCalcUnit()));
		txtMspec.setText(StringUtil.getStringWhetherNull(material.getMspec()));
		// The market price is shown as the raw double text, without the rounding used for the
		// quota totals.
		double price = material.getMarketPrice();
		txtBasePrice.setText(String.valueOf(price));
	}

	/** 计算指定人材机所用到的定额工程量汇总 */
	private double getAllQuotaQty() {
		// Plain sums over relatedQuotas. An empty list gives 0.
		double result = 0;
		for (Quota quota : relatedQuotas) {
			result += quota.getQty();
		}
		return result;
	}
	
	/** 计算指定人材机所用到的定额合价汇总 */
	private double getAllQuotaHJ() {
		double result = 0;
		for (Quota quota : relatedQuotas) {
			result += quota.getTotal();
		}
		return result;
	}
	
	/** 创建定额选项卡 */
	private void createQuotaTabItem(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.FLAT);
		tabItem.setText("相关定额");
		// 内容
		Composite parent = new Composite(tabFolder, SWT.NONE);
		// Zero spacing stacks the summary row, toolbar and grid tightly in one column.
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(parent);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);
		
		Composite quotaComposite = new Composite(parent, SWT.NONE);
		// Five columns: two label/text pairs and the right-aligned button composite.
		quotaComposite.setLayout(new GridLayout(5, false));
		quotaComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// 定额工程量
		Label label = new Label(quotaComposite, SWT.NONE);
		label.setText("定额工程量汇总：");
		label.setForeground(ResourceManager.getColor(0, 0, 0xFF));
		final Text txtQuotaQty = new HText(quotaComposite, SWT.BORDER | SWT.READ_ONLY | SWT.RIGHT);
		GridData gd = new GridData(150, SWT.DEFAULT);
		txtQuotaQty.setLayoutData(gd);
		// Both totals are computed once when the tab is built. They are not refreshed by delQuota
		// or by adjustRCJ.
		txtQuotaQty.setText(StringUtil.formatDecimalByDef(
				FuncMath.roundFloatTo(getAllQuotaQty(),
				3)));
		// 合价
		Label label2 = new Label(quotaComposite, SWT.NONE);
		label2.setText("定额合价汇总：");
		label2.setForeground(ResourceManager.getColor(0, 0, 0xFF));
		final Text txtQuotaTotal = new HText(quotaComposite, SWT.BORDER | SWT.READ_ONLY | SWT.RIGHT);
		GridData gd2 = new GridData(150, SWT.DEFAULT);
		txtQuotaTotal.setLayoutData(gd2);
		txtQuotaTotal.setText(StringUtil.formatDecimalByDef(
				FuncMath.roundFloatTo(getAllQuotaHJ(),
						3)));
		
		Composite btnCom = new HComposite(quotaComposite, SWT.NONE);
		btnCom.setLayoutData(new GridData(SWT.END ,SWT.CENTER, true, false));
		btnCom.setLayout(LayOutUtil.createFillGridLayout(2));
		
		// 费用汇总按钮
		final Button btnFeeAll = new HButton(btnCom, SWT.NONE);
		btnFeeAll.setText("费用汇总");
		btnFeeAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The fee summary gets an empty first list and the related quotas as its second
				// argument.
				ListingQuotaFeeTotalDialog dialog = new ListingQuotaFeeTotalDialog(getShell(),
						new ArrayList<>(), relatedQuotas);
				dialog.open();
			}
		});
		
		// 调整人材机
		final Button btnAdjustRCJ = new HButton(btnCom, SWT.NONE);
		btnAdjustRCJ.setText("调整人材机");
		btnAdjustRCJ.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				adjustRCJ();
			}
		});
		
		// 工具条
		RelatedQuotaCostItemComposite relatedQuotaCostItemComposite = new RelatedQuotaCostItemComposite(RelatedQuotaAndBcpDialog.this);
		// The composite looks up the quota viewer through the dialog on each call, so it works
		// even though quotaGridTreeViewer is only assigned below.
		RelatedQuotaToolBarComposite quotaToolBarComposite = new RelatedQuotaToolBarComposite(parent, relatedQuotaCostItemComposite);
		// 表格
		quotaGridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final Grid grid = quotaGridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		// 初始化表格
		initGridTreeViewer(Quota.class, quotaGridTreeViewer, "relatedQuotaGridScheme.xml");
		// 双击定位到分部分析
		grid.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				GridItem[] items = grid.getSelection();
				if (items.length != 1) {
					return;
				}
				// 事件发生处的坐标
				Point point = new Point(e.x, e.y);
				// Nothing is located if the double-click lands outside any column or on the check
				// column. It also does nothing on a column with an empty header, because
				// String.contains("") is always true.
				GridColumn column = grid.getColumn(point);
				if (column == null || "勾选".contains(column.getText())) {
					return;
				}
				GridItem item = items[0];
				// Rows of this grid hold CostItem data, since the input is relatedQuotas.
				CostItem costItem = (CostItem) item.getData();
				IBaseItem parent = costItem.getRoot();
				if (!(parent instanceof Project)) {
					DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
					return;
				}
				// Jumps to the quota by its id path in the project tree.
				Locator.locateItem((Project) parent, costItem.getIDPath());
			}
		});
		
		quotaGridTreeViewer.setInput(relatedQuotas);
		// 设置自定义tooltip
		grid.setCustomToolTip(true);
		new RelatedQuotaToolTip(grid, 6, false);
		tabItem.setControl(parent);
		// The toolbar is wired only after the viewer exists. The project comes from curLevelItem's
		// root, which is cast to Project.
		quotaToolBarComposite.setGridTreeViewer(quotaGridTreeViewer);
		quotaToolBarComposite.setProject((Project) curLevelItem.getRoot());
	}

	/** 调整人材机 */
	private void adjustRCJ() {
		// Without related quotas there is nothing to adjust, so no dialog opens.
		if (CollectionUtil.isEmpty(relatedQuotas)) {
			return;
		}
		// The adjust dialog receives an array copy of the current quota list. After it closes, the
		// focused tab in the main view is refreshed.
		AdjustRCJDialog dialog = new AdjustRCJDialog(getShell(), relatedQuotas
				.toArray(new Quota[] {}));
		dialog.open();
		// 刷新
		ProjectViewUtils.refreshFocusTabItem();
	}

	/** 返回到人材机窗口 */
	private void jumptoRCJ() {
		if (material == null) {
			DialogAssistant.openInfomation("没有材料，无法定位");
			return;
		}
		// The material is located under the current level's id path, inside the Project that is
		// the material's root.
		String idPath = curLevelItem.getIDPath();
		Project project = (Project) material.getRoot();
		new Locator().locateRCJ(project, idPath, material);
		
	}

	/** 初始化表格 */
	private void initGridTreeViewer(Class<?> type ,GridTreeViewer gridTreeViewer, String schemePath) {
		Grid grid = gridTreeViewer.getGrid();
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(false);
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);

		// 创建列
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column layout comes from the named scheme file. The data viewer for the given row type
		// is built with this dialog's material.
		GridProperty gridProperty = columnPersist
				.readScheme(schemePath);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		generator.generateColumns();
		generator.registDataViewer(type, new RelatedItemDataViewer(material));

		// 这里要设置内容器
		gridTreeViewer.setContentProvider(new ViewContentProvider() {

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

		});
		// Column sorting is attached after the columns exist.
		new GridSortSupportUtil().supportColumnSort(generator);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(790, 550);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The client ids match the buttons created in createButtonsForButtonBar. Every other id,
		// including cancel, goes to the default handling.
		if (buttonId == IDialogConstants.CLIENT_ID + 1) {
			// 返回人材机
			jumptoRCJ();
		} else if (buttonId == IDialogConstants.CLIENT_ID + 2) {
			// 导出Excel
			exportXLS();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void exportXLS() {
		CTabItem tab = tabFolder.getSelection();
		if (tab == null) {
			return;
		}
		// The grid is chosen by tab title, which must equal the text set in createQuotaTabItem.
		// Any other selected tab exports the semi-finished grid.
		if ("相关定额".equals(tab.getText())) {
			// 定额
			if (quotaGridTreeViewer != null) {
				GridUtil.grid2Excel(quotaGridTreeViewer.getGrid());
			}
		} else {
			// 半成品（人材机）
			if (bcpGridTreeViewer != null) {
				GridUtil.grid2Excel(bcpGridTreeViewer.getGrid());
			}
		}
	}

	/**
	 * Used by RelatedQuotaCostItemComposite. It returns null when no quota tab was built.
	 */
	public GridTreeViewer getQuotaGridTreeViewer() {
		return quotaGridTreeViewer;
	}

	/** 删除(从定额表格中删除选中的) */
	public void delQuota(List<CostItem> quotas) {
		// Does nothing when either list is empty. Otherwise it removes the given items from the
		// shared list that the grid displays.
		if (CollectionUtil.isEmpty(relatedQuotas) || CollectionUtil.isEmpty(quotas)) {
			return;
		}
		// Removal uses equals, so every occurrence of a removed item in relatedQuotas is dropped.
		relatedQuotas.removeAll(quotas);
		quotaGridTreeViewer.getGrid().deselectAll();//refresh（）方法不会更新复选框的选择状态
		quotaGridTreeViewer.refresh();
	}
	
}
