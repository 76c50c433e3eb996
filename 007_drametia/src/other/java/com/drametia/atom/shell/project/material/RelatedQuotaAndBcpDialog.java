/*
 * Shows, for one material, the quotas and the semi-finished or component materials that reference
 * it, and lets the user jump from any row to that item in the project. The constructor collects
 * both lists from the material's observers before any widget exists. createDialogArea then builds
 * a read-only info strip and adds a tab only for each non-empty list. Both tabs share
 * initGridTreeViewer for flat, whole-row, sortable grids, and double-clicking a row locates it
 * through Locator. Extra buttons jump to the material on the RCJ page or open AdjustRCJDialog for
 * every related quota.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.check.GridSortSupportUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 说明：显示同一半成品下的相关的定额子目{@link Quota}
 */

public class RelatedQuotaAndBcpDialog extends CommonDialog {
	// 界面：材料信息
	private Text txtCode;
	private Text txtName;
	private Text txtCalcUnit;
	private Text txtMspec;
	/**
	 * Despite its name, this field is filled from getMarketPrice in fillMaterialInfo.
	 */
	private Text txtBasePrice;
	// 材料
	private Material material;
	// 相关子目
	private List<Quota> relatedQuotas;
	// 相关半成品及构件
	private List<Material> relatedMaterials;

	// 界面：子目表格
	private GridTreeViewer quotaGridTreeViewer;
	// 界面：人材机表格
	private GridTreeViewer bcpGridTreeViewer;

	// 当前层子目
	private CostItem curLevelItem;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 * @param material
	 *            {@link Material}
	 * @param curLevelItem
	 *            当前层{@link CostItem}
	 */
	public RelatedQuotaAndBcpDialog(Shell parentShell, Material material, CostItem curLevelItem) {
		// genRelatedItems must run here, before createDialogArea, because the tab folder adds each
		// tab only if its list is non-empty. curLevelItem is dereferenced at once, so it must not
		// be null; material may be null.
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		this.material = material;
		this.curLevelItem = curLevelItem;
		genRelatedItems(curLevelItem.getId());
	}

	/**
	 * 生成材料{@link Material}相关的子目{@link Quota}
	 * 
	 * @param costItemID
	 *            子目ID
	 */
	private void genRelatedItems(long costItemID) {
		// Both lists are created before the null checks, so they are never null. A null material
		// or null observer list leaves them empty, and the dialog then shows no tabs.
		relatedQuotas = new ArrayList<Quota>();
		relatedMaterials = new ArrayList<Material>();
		if (this.material == null) {
			return;
		}
		List<IMessage> observers = this.material.getObserverList();
		if (observers == null) {
			return;
		}
		// Only Content observers count, and each one is sorted by its owner: a Quota always goes
		// in, a Material or a ComponentQuota's owning Material goes in only when in use, and other
		// owners are dropped. Nothing is de-duplicated, so two Contents with the same owner add it
		// twice.
		for (IMessage message : observers) {
			if (!(message instanceof Content)) {
				continue;
			}
			Content c = (Content) message;
			IBaseItem owner = c.getOwner();
			if (owner instanceof Quota) {// 子目
				relatedQuotas.add((Quota) owner);
			} else if (owner instanceof Material) {// 子目下的半成品
				Material bcpMate = (Material) owner;
				// A material whose getAllQty for this cost item is zero by doubleIsZero is
				// skipped, so only materials used at this level appear. Quotas get no such
				// quantity filter.
				if (NumberUtil.doubleIsZero(bcpMate.getAllQty(costItemID))) {
					continue;
				}
				relatedMaterials.add(bcpMate);
			} else if (owner instanceof ComponentQuota) {// 构件
				ComponentQuota quota = (ComponentQuota) owner;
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

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridLayout layout = new GridLayout();
		// The new GridLayout is thrown away; the parent's own layout is changed. Its column count
		// is raised by one because this button is made with new Button, not createButton.
		// createButton below counts its own column.
		layout = (GridLayout) parent.getLayout();
		layout.numColumns = layout.numColumns + 1;
		Button button = new Button(parent, SWT.PUSH);
		button.setText("返回人材机");
		button.setFont(JFaceResources.getDialogFont());
		// The button has no dialog button ID, so pressing it runs jumptoRCJ and leaves the dialog
		// open.
		button.addSelectionListener(buildjumptoRCJListener());
		setButtonLayoutData(button);
		// 关闭
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}

	public SelectionListener buildjumptoRCJListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				jumptoRCJ();
			}
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		createMateInfoArea(container);

		CTabFolder tf = new HCTabFolder(container, SWT.BORDER | SWT.FLAT);
		tf.setSimple(false);
		tf.setLayout(new GridLayout());
		tf.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Quotas are added first, so when both lists exist, index 0 is the quota tab. With
		// neither, the folder stays empty and no selection is set.
		if (!CollectionUtil.isEmpty(relatedQuotas)) {
			createQuotaTabItem(tf);
		}
		if (!CollectionUtil.isEmpty(relatedMaterials)) {
			createMateTabItem(tf);
		}
		if (!CollectionUtil.isEmpty(tf.getItems())) {
			tf.setSelection(0);
		}
		return container;
	}

	/**
	 * 创建材料表签
	 * 
	 * @param tf
	 */
	private void createMateTabItem(CTabFolder tf) {
		CTabItem cTabItem = new CTabItem(tf, SWT.FLAT);
		cTabItem.setText("相关半成品及构件");
		Composite composite = new Composite(tf, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		bcpGridTreeViewer = new GridTreeViewer(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		bcpGridTreeViewer.getGrid().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Columns, data viewer and content provider must exist before setInput supplies the rows.
		initGridTreeViewer(Material.class, bcpGridTreeViewer, "relatedMateGridScheme.xml");
		bcpGridTreeViewer.setInput(relatedMaterials);
		Grid grid = bcpGridTreeViewer.getGrid();
		// 定位
		bcpGridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				// The grid's own selection is read, not the event's; anything other than exactly
				// one row is ignored.
				GridItem[] items = grid.getSelection();
				if (items.length != 1) {
					return;
				}
				GridItem item = items[0];
				BaseItem gridCostItem = (BaseItem) item.getData();
				// A root that is not a Project means the row is detached from the project tree.
				// The user is asked to search again rather than locate stale data.
				IBaseItem parent = gridCostItem.getRoot();
				if (!(parent instanceof Project)) {
					DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
					return;
				}
				Locator locator = new Locator();
				// Locates the material on the RCJ page under the current level's ID path, the same
				// call jumptoRCJ makes for the dialog's own material.
				locator.locateRCJ((Project) parent, curLevelItem.getIDPath(), gridCostItem);
			}
		});
		cTabItem.setControl(composite);
	}

	/**
	 * 创建材料信息界面
	 * 
	 * @param parent
	 */
	private void createMateInfoArea(Composite parent) {
		Composite container = new HComposite(parent, SWT.BORDER);
		// Six columns give two rows of three. Code, name (its text spanning 3) fill the first row,
		// since 1+1+1+3 = 6. Spec, unit and price pairs fill the second.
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
		// Must follow creation of every Text, since fillMaterialInfo writes into them.
		fillMaterialInfo();
	}

	/**
	 * 填充材料信息
	 */
	private void fillMaterialInfo() {
		if (material == null) {
			return;
		}
		// getStringWhetherNull keeps nulls out of Text.setText, which SWT rejects.
		txtCode.setText(StringUtil.getStringWhetherNull(material.getDispCode()));
		txtName.setText(StringUtil.getStringWhetherNull(material.getName()));
		txtCalcUnit.setText(StringUtil.getStringWhetherNull(material.getCalcUnit()));
		txtMspec.setText(StringUtil.getStringWhetherNull(material.getMspec()));
		double price = this.material.getMarketPrice();
		// The primitive price is shown unrounded; for example 12.5 becomes "12.5".
		txtBasePrice.setText(String.valueOf(price));
	}

	/**
	 * 创建相关子目签
	 * 
	 * @param tf
	 */
	private void createQuotaTabItem(CTabFolder tf) {
		// 是否存在施工合同
		IProgressSettlementService psService = (IProgressSettlementService) ServiceFactory
				.createService(IProgressSettlementService.class);
		// The contract check uses the active project, not the material's root.
		boolean hasContract = psService.hasContract(ProjectViewUtils.getActiveProject());

		CTabItem cTabItem = new CTabItem(tf, SWT.FLAT);
		cTabItem.setText("相关定额");
		final Composite composite = new Composite(tf, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label label = new Label(composite, SWT.NONE);
		label.setText("提示：双击或回车定位到选定定额");
		// 提示
		label.setForeground(ResourceManager.getColor(0, 0, 255));
		if (!hasContract) {// 不存在施工合同则显示入口
			// 调整人材机
			Button btnAdjustRCJ = new HButton(composite, SWT.NONE);
			btnAdjustRCJ.setText("调整人材机");
			btnAdjustRCJ.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			btnAdjustRCJ.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					adjustRCJ();
				}
			});
		} else {
			// An empty label takes the place of the adjust button, so the first row still holds
			// two cells. This keeps the grid below starting on its own row.
			new HLabel(composite, SWT.NONE);
		}
		quotaGridTreeViewer = new GridTreeViewer(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final Grid grid = quotaGridTreeViewer.getGrid();
		// Spans both columns under the hint row.
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		initGridTreeViewer(Quota.class, quotaGridTreeViewer, "relatedQuotaGridScheme.xml");
		// 定位
		quotaGridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				GridItem[] items = grid.getSelection();
				if (items.length != 1) {
					return;
				}
				GridItem item = items[0];
				// Quota rows are treated as CostItem, and only their ID path is located, with no
				// RCJ lookup.
				CostItem costItem = (CostItem) item.getData();
				IBaseItem parent = costItem.getRoot();
				if (!(parent instanceof Project)) {
					DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
					return;
				}
				// 子目只需要定位子目
				Locator.locateItem((Project) parent, costItem.getIDPath());
			}
		});
		quotaGridTreeViewer.setInput(relatedQuotas);
		// Custom tooltips are enabled on the grid before RelatedQuotaToolTip attaches to it.
		grid.setCustomToolTip(true);
		new RelatedQuotaToolTip(grid, 6, false);
		cTabItem.setControl(composite);
	}

	/**
	 * 调整人材机
	 */
	private void adjustRCJ() {
		// The button only exists on the quota tab, which needs a non-empty list, so this return is
		// a guard.
		if (CollectionUtil.isEmpty(relatedQuotas)) {
			return;
		}
		// 重新计算人材机
		AdjustRCJDialog dialog = new AdjustRCJDialog(getShell(), relatedQuotas.toArray(new Quota[0]));
		dialog.open();
		// The focused project tab is refreshed after open() returns, so any adjustment made in the
		// dialog shows there.
		ProjectViewUtils.refreshFocusTabItem();
	}

	/**
	 * 转到人材机分页并定位到半成品
	 */
	private void jumptoRCJ() {
		if (this.material == null) {
			DialogAssistant.openInfomation("没有材料，无法定位");
			return;
		}
		// The RCJ location uses the current level's ID path; the project comes from the material's
		// root.
		String idPath = this.curLevelItem.getIDPath();
		Project project = (Project) this.material.getRoot();
		Locator locator = new Locator();
		locator.locateRCJ(project, idPath, this.material);
	}

	/**
	 * 初始化表格(不能编辑)
	 * 
	 * @param type
	 * @param gridTreeViewer
	 * @param schemePath
	 */
	private void initGridTreeViewer(Class<?> type, final GridTreeViewer gridTreeViewer, String schemePath) {
		Grid grid = gridTreeViewer.getGrid();
		grid.setRowHeaderVisible(true);
		// Whole-row selection is what the double-click handlers rely on when they read
		// grid.getSelection.
		grid.setCellSelectionEnabled(false); // 设置不可选择单元格，整行选择。
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);

		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Each grid reads its own column scheme file, so the quota and material grids can differ
		// in columns.
		GridProperty gridProperty = columnPersist.readScheme(schemePath);

		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		generator.generateColumns();
		// RelatedItemDataViewer is registered for the row type (Quota or Material) and is given
		// this dialog's material, so cell values can be computed relative to it.
		generator.registDataViewer(type, new RelatedItemDataViewer(this.material));
		gridTreeViewer.setContentProvider(new ViewContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				// No element has children, so the tree viewer shows a flat list of the input rows.
				return false;
			}
		});
		// 支持排序
		GridSortSupportUtil sortSupport = new GridSortSupportUtil();
		sortSupport.supportColumnSort(generator);
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 690 by 550 pixels; the shell style set in the constructor still
		// allows resizing and maximizing.
		return new Point(690, 550);
	}

}
