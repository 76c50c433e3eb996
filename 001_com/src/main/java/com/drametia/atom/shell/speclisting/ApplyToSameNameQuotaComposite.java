/*
 * Dialog body that lists candidate quotas in a checkable grid and lets the user pick which ones
 * receive the source quota. Rows pass through an ApplyToSameNameFilter whose range and code flag
 * follow the top-bar controls, and each change refreshes the grid, expands it and re-fires the
 * check button. The grid input switches between the flat quota list and virProject, a tree of
 * ApplyAdjTreeModel nodes that initTreeData builds from each quota's owner chain. Checking a quota
 * row adds it to the grid selection and unchecking removes it, so the selection is what the dialog
 * reads as the chosen quotas.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * 应用定额到相同名称单位的定额
 */
public class ApplyToSameNameQuotaComposite extends CheckGridComposite {

	private Button btnIngnore;

	private Button btnShowPrj;

	private Text txtPosition;

	private boolean isUnitCost;

	private boolean isQuotaCalType;

	private Quota quota;

	private List<Quota> quotas;

	private ApplyToSameNameFilter filter;

	// 项目结构
	private Project virProject;

	// 当前应用范围
	private CostItem currentPosition;

	private ApplySameQuotaPriceLabelProvider priceLabelProvider;
	
	private ApplySameQuotaPriceLabelProvider auditPriceLabelProvider;

	/**
	 * The label providers are only assigned in createLabelProvider, which is reached from
	 * createGridPart. That method must therefore already have run inside the super constructor, or
	 * the two setCurrentQuota calls below throw a NullPointerException.
	 */
	public ApplyToSameNameQuotaComposite(Composite parent, Quota quota, List<Quota> quotas) {

		super(parent, SWT.NONE, "sameNameQuotasGridScheme.xml");

		this.quota = quota;
		this.quotas = quotas;

		isUnitCost = CostItemUtil.isUnitCost(quota);
		isQuotaCalType = CostItemUtil.isQuotaPricingType(quota);

		virProject = new Project();

		priceLabelProvider.setCurrentQuota(quota);
		
		auditPriceLabelProvider.setCurrentQuota(quota);
				
	}

	public Composite createTopPart(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 5;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;

		composite.setLayout(layout);

		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnShowPrj = WidgetFactory.createCheckButton(composite, "显示工程节点", buildShowPrjListener());

		btnIngnore = WidgetFactory.createCheckButton(composite, "忽略有编码定额", buildIgnoreListener());

		createLabel(composite, "应用范围");

		// Read-only: the range text changes only through the range dialog or initRightData.
		txtPosition = new HText(composite, SWT.BORDER);
		txtPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPosition.setEditable(false);

		WidgetFactory.createButton(composite, "选择应用范围", buildSelectRangeListener());

		return composite;
	}

	public SelectionListener buildSelectRangeListener() {

		return new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doSelectionPosition();
			}
		};

	}

	/**
	 * The range dialog is seeded from the focused row's cost item, or from the active project when
	 * no row has focus. A focused row that holds neither a CostItem nor an ApplyAdjTreeModel
	 * leaves costItem null, and no dialog opens.
	 */
	protected void doSelectionPosition() {

		Project virtualPrj = new Project();

		GridItem focusItem = grid.getFocusItem();

		CostItem costItem = null;
		if (focusItem == null) {

			costItem = ProjectHelperManager.getInstance().getActiveProject();
		} else {
			Object data = focusItem.getData();

			if (data instanceof ApplyAdjTreeModel) {
				costItem = (CostItem) ((ApplyAdjTreeModel) data).getBaseItem();
			} else if (data instanceof CostItem) {
				costItem = (CostItem) data;
			}
		}

		if (costItem != null) {

			// Only that item's project is placed in a fresh virtual project, so the range is
			// picked inside one project.
			virtualPrj.add(SameListingUitl.getProject(costItem));

			SelectListingRangeDialog dialog = new SelectListingRangeDialog(getShell(), virtualPrj);
			int ok = dialog.open();
			// Cancel leaves the range, the text and the filter untouched.
			if (ok == Window.OK) {
				currentPosition = dialog.getSelectedItem();
				txtPosition.setText(getPosition(dialog.getSelectedItem()));
				filter.setCurrentPosition(currentPosition);
				refreshQuotas();
			}
		}

	}

	/**
	 * Builds a slash path from the root owner down to the item by prepending each owner's display
	 * name. For a unit-cost item, SpecListing owners are skipped: an item Wall under SpecListing S
	 * under project P gives P/S/Wall, or P/Wall when the item is a unit cost. A null item gives an
	 * empty string.
	 */
	private String getPosition(CostItem item) {

		if (item == null) {
			return "";
		}

		boolean isUnitCost = CostItemUtil.isUnitCost(item);
		
		String result = item.getDispName();

		CostItem owner = (CostItem) item.getOwner();

		while (owner != null) {
			
			if(owner instanceof SpecListing && isUnitCost){
				owner = (CostItem) owner.getOwner();
				continue;
			}
			
			result = new StringBuilder(String.valueOf(owner.getDispName())).append("/").append(result).toString();
			owner = (CostItem) owner.getOwner();
		}

		return result;
	}

	/**
	 * Called after each filter change. Re-firing the check button's Selection event makes its
	 * listeners run again over the rows left after filtering.
	 */
	private void refreshQuotas() {

		GridUtil.refreshGrid(gridTreeViewer);

		gridTreeViewer.expandAll();

		// 触发勾选按钮的选中事件
		getBtnCheck().notifyListeners(SWT.Selection, new Event());
	}

	private SelectionListener buildShowPrjListener() {

		return new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doShowPrjChapter();
			}
		};
	}

	public void createGridPart(Composite parent) {
		
		// The later steps fetch the check, price and audit price columns from columnGenerator by
		// key; a missing key gives a null column and a NullPointerException.
		super.createGridPart(parent);
		
		setCellRenderer();

		createGridFilter();
		
		//设置单价列的labelProvider
		createLabelProvider();
		
		addGridEvent();
	}

	private void createLabelProvider(){
		
		// The price and audit price columns each get their own provider, and the constructor hands
		// both of them the source quota.
		priceLabelProvider = new ApplySameQuotaPriceLabelProvider("price", columnGenerator.getDataViewers());
		GridViewerColumn column = columnGenerator.getColumnViewers().get("price");
		column.setLabelProvider(priceLabelProvider);
		
		auditPriceLabelProvider = new ApplySameQuotaPriceLabelProvider("audit.auditPrice", columnGenerator.getDataViewers());
		GridViewerColumn auditPriceColumn = columnGenerator.getColumnViewers().get("audit.auditPrice");
		auditPriceColumn.setLabelProvider(auditPriceLabelProvider);
	}

	private void setCellRenderer() {
		
		// The check column draws its boxes with QuotaCheckCellRender, so the grid's own checkbox
		// painting is turned off.
		GridViewerColumn column = columnGenerator.getColumnViewers().get("check");
		column.getColumn().setCellRenderer(new QuotaCheckCellRender());
		
		grid.setPaintCheckBox(false);

	}

	private void addGridEvent() {

		buildDoubleClickListener();

		buildAddClickListener();
	}
	
	private void buildAddClickListener(){
		
		grid.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				// Only check toggles are handled here; plain row clicks fall through.
				if (event.detail == SWT.CHECK) {

					GridItem gridItem = (GridItem) event.item;
					boolean checked = gridItem.getChecked();
					
					// Unchecking a row removes it from the selection, which keeps selection and
					// checks in step.
					if(!checked){
						int index = findGridItemIndex(grid.getItems(), gridItem);
						grid.deselect(index);
						return;
					}
					
					Object object = gridItem.getData();
					if(object instanceof Quota){
						// The checked row is put first, and the existing selection is kept without
						// duplicates. setSelection then replaces the whole selection with this
						// list.
						List<GridItem> list = new ArrayList<GridItem>();
						
						list.add(gridItem);
						GridItem[] items = grid.getSelection();
						if(!CollectionUtil.isEmpty(items)){
							for(GridItem item : items){
								if(!list.contains(item)){
									list.add(item);
								}
							}
						}
						grid.setSelection(list.toArray(new GridItem[]{}));
						
						return;
					}
					
					// Rows whose data is not a Quota cannot stay checked.
					gridItem.setChecked(false);
				}
			}
		});
	}
	
	/**
	 * Finds the item by identity. Returns -1 for an empty array, a null item or no match.
	 */
	private int findGridItemIndex(GridItem[] items, GridItem item){
		
		if(CollectionUtil.isEmpty(items) || item == null){
			return -1;
		}
		
		int idx = -1;
		for(int index = 0;index < items.length;index++){
			
			GridItem gridItem = items[index];
			if(gridItem == item){
				idx = index;
				break;
			}
		}
		
		return idx;
	}
	
	private void buildDoubleClickListener() {

		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {

				GridItem[] items = grid.getSelection();
				// Locating needs exactly one selected row, and only quota rows are located.
				if (items.length != 1) {
					return;
				}

				GridItem item = items[0];
				Object object = item.getData();

				if (object instanceof Quota) {

					CostItem costItem = (CostItem) object;

					IBaseItem parent = costItem.getRoot();
					// A quota whose root is no longer a Project is treated as removed, and the
					// user is asked to run the search again.
					if (!(parent instanceof Project)) {
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
						return;
					}

					// Locator jumps to the quota inside its project by following the quota's ID
					// path.
					Locator.locateItem((Project) parent, costItem.getIDPath());
				}

			}

		});
	}

	private void createGridFilter() {
		filter = new ApplyToSameNameFilter();
		gridTreeViewer.addFilter(filter);
	}

	/**
	 * Every displayed model class gets an ApplyToSameNameDataViewer. SpecListing rows are
	 * registered only for quotas that are not unit costs, in line with getPosition skipping
	 * SpecListing owners for unit costs.
	 */
	public void setDataViewer() {

		columnGenerator.registDataViewer(Quota.class, new ApplyToSameNameDataViewer());

		columnGenerator.registDataViewer(Caption.class, new ApplyToSameNameDataViewer());

		columnGenerator.registDataViewer(StepCost.class, new ApplyToSameNameDataViewer());

		columnGenerator.registDataViewer(GrpListing.class, new ApplyToSameNameDataViewer());

		columnGenerator.registDataViewer(Listing.class, new ApplyToSameNameDataViewer());

		if (!isUnitCost) {
			columnGenerator.registDataViewer(SpecListing.class, new ApplyToSameNameDataViewer());
		}

		getColumnGenerator().registDataViewer(ApplyAdjTreeModel.class, new ApplyToSameNameDataViewer());
	}

	
	public void setContentProvider() {

		gridTreeViewer.setContentProvider(new ApplySameQuotaContentProvider(isUnitCost, isQuotaCalType));
	}
	
	public Composite createBottomPart(Composite parent) {
		
		Composite composite = super.createBottomPart(parent);
		createBottomToolBar(composite);
		return composite;
	}
	
	protected void createBottomToolBar(Composite container) {
		
		GridLayout layout = (GridLayout) container.getLayout();
		// Widens the inherited bottom layout by two columns so the hint label fits on the same
		// row.
		layout.numColumns += 2;
		// 提示
		Label label = new Label(container, SWT.NONE);
		label.setText("提示：双击或回车定位到选中定额 ； 单价高于当前单价显示红色，低于当前单价显示蓝色");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	private SelectionListener buildIgnoreListener() {

		return new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doIgnoreQuotas();
			}

		};
	}

	/**
	 * Copies the ignore checkbox state into the filter and filters again; while it is on, quotas
	 * that already have a code are hidden.
	 */
	protected void doIgnoreQuotas() {

		boolean isIngnore = btnIngnore.getSelection();

		filter.setIgnoreHasNo(isIngnore);

		refreshQuotas();
	}


	/**
	 * Sets the default state: the range is the source quota's root, the ignore box is on, and the
	 * flat quota list is the input. setCurrentQuota comes before setCurrentPosition because the
	 * filter removes the current quota while it computes the range's quotas. After the check
	 * button is selected and fired, the first row is selected.
	 */
	public void initRightData() {

		currentPosition = (CostItem) quota.getRoot();
		txtPosition.setText(getPosition(currentPosition));
		btnIngnore.setSelection(true);
		filter.setCurrentQuota(quota);
		filter.setCurrentPosition(currentPosition);
		filter.setIgnoreHasNo(true);
		
		// Cleared before the new input is set, so no earlier selection stands for checked quotas.
		grid.deselectAll();
		
		gridTreeViewer.setInput(quotas);
		gridTreeViewer.expandAll();

		getBtnCheck().setSelection(true);

		// 触发勾选按钮的选中事件
		getBtnCheck().notifyListeners(SWT.Selection, new Event());

		GridUtil.selectGridItem(gridTreeViewer, 0, 0);
	}

	/**
	 * Builds the tree shown when project nodes are on: each quota and all of its owners become
	 * shared ApplyAdjTreeModel nodes. Only the first node that wraps a Project is then added to
	 * virProject. With no quotas, virProject stays empty.
	 */
	public void initTreeData() {

		List<ApplyAdjTreeModel> models = new ArrayList<ApplyAdjTreeModel>();

		for (Quota quota : quotas) {

			genTreeModel(quota, models, null);
		}

		if(CollectionUtil.isEmpty(models)){
			return;
		}
		
		for (ApplyAdjTreeModel model : models) {
			if (model.getBaseItem() instanceof Project) {
				virProject.add(model);
				break;
			}
		}

	}

	
	/**
	 * Walks up from costItem, creating one model per item and hanging the model from the level
	 * below (children) under it. When an item already has a model, the child is attached and the
	 * walk stops, because that item's ancestors were built earlier. With quotas Q1 and Q2 under
	 * listing L in project P, Q1 creates Q1, L and P, while Q2 creates only its own node and
	 * attaches it to L.
	 */
	private void genTreeModel(CostItem costItem, List<ApplyAdjTreeModel> models, ApplyAdjTreeModel children) {

		if (costItem == null) {
			return;
		}

		ApplyAdjTreeModel ownerModel = null;
		if(!CollectionUtil.isEmpty(models)){
			for (ApplyAdjTreeModel model : models) {
				if (costItem == model.getBaseItem()) {
					ownerModel = model;

					if (children != null) {
						ownerModel.add(children);
					}

					return;
				}
			}
		}
		

		ownerModel = new ApplyAdjTreeModel();
		ownerModel.setBaseItem(costItem);
		models.add(ownerModel);

		ownerModel.setName(costItem.getDispName());
		ownerModel.setCode(costItem.getDispCode());

		if (children != null) {
			ownerModel.add(children);
		}

		// The walk ends at the first owner that is not a CostItem.
		if (costItem.getOwner() instanceof CostItem) {
			genTreeModel((CostItem) costItem.getOwner(), models, ownerModel);
		}
	}

	/**
	 * Swaps the grid input between the flat quota list and the virProject tree. The selection is
	 * cleared first because it stands for the checked quotas; then the grid is expanded, the first
	 * row is selected and the check button is fired again.
	 */
	protected void doShowPrjChapter() {
		boolean isShow = btnShowPrj.getSelection();

		grid.deselectAll();
		if (!isShow) {
			gridTreeViewer.setInput(quotas);
		} else {
			gridTreeViewer.setInput(virProject);
		}

		gridTreeViewer.expandAll();
		
		GridUtil.selectGridItem(gridTreeViewer, 0, 0);
		
		// 触发勾选按钮的选中事件
		getBtnCheck().notifyListeners(SWT.Selection, new Event());

		
	}

}
