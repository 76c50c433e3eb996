/*
 * Shows a project's equipment in a grid tree and hands the chosen rows to a selection receiver.
 * setCostItem is the entry point: it stores the cost item and updates the filters. It then
 * rebuilds the grid input from the owning project's equipment list through
 * VirtualEquipmentGenerator and focuses the first visible cell. refreshTable finds the item
 * selected in the project detail view and passes the matching spec listing to setCostItem.
 * Double-clicking sends the selected rows, in on-screen order, to the receiver, turning each
 * Equipment into a MaterialDataModel.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.UserEquipment16ContentProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.VirtualEquipmentGenerator;
import com.drametia.atom.shell.speclisting.filter.EquipmentGridFilter;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UserEquipment16Composite extends BaseGridComposite {
	
	private EquipmentDataViewer equipmentDataViewer;
	
	private CostItem costItem;
	
	private EquipCompositeCtrl ctrl;
	
	/**
	 * Added to the viewer once in setFilter; later cost items are pushed into this same filter
	 * rather than adding new ones.
	 */
	private EquipmentFilter equipmentFilter;
	
	/**
	 * Gets every row handed out by a double-click; while it is null, insertSelection does nothing.
	 */
	private ISelectionDialogReceiver selectionDialogReceiver;
	
	public UserEquipment16Composite(Composite parent, int style) {
		super(parent, "userEquipList16CostScheme.xml", style);
	}

	/**
	 * Only this constructor can add the toolbar part, and only when createBottom is true.
	 */
	public UserEquipment16Composite(Composite parent, boolean createBottom) {
		super(parent, "userEquipList16CostScheme.xml", SWT.NONE);
		
		if (createBottom) {
			createToolBarPart(this);
		}
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);

		// The filter is built with whatever costItem holds at this point, which may still be null;
		// setCostItem updates it later.
		setFilter();
		
		this.setContentProvider(new UserEquipment16ContentProvider());
		
		equipmentDataViewer = new EquipmentDataViewer();
		equipmentDataViewer.setCostItem(costItem);
        registDataViewer(equipmentDataViewer, new Class[] { UserEquipment.class });
        
        grid.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				doGridDoubleClickAction();
			}
		});
	}

	@Override
	protected void buildColumnGenerator() {
		super.buildColumnGenerator();
		// When ERP is off, the material properties from MaterialUtil are marked as unused fields
		// of the column generator.
		if (!GlobalParams.isErpEnable()){
			columnGenerator.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
	}

	public Composite createToolBarPart(final Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout mainLayout = LayOutUtil.createFillGridLayout();
		mainLayout.marginHeight = 4;
		mainLayout.numColumns = 2;
		cmpContainer.setLayout(mainLayout);
		
		HLabel lblMsg = new HLabel(cmpContainer, SWT.NONE);
		lblMsg.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblMsg.setForeground(ResourceManager.getColor(0, 0, 255));
		lblMsg.setText("以上设备为招标文件导入设备。");
		
		HText hText = new HText(cmpContainer, SWT.READ_ONLY | SWT.BORDER | SWT.RIGHT);
		hText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hText.setVisible(false);
		
		Composite cmpToolbar = new Composite(parent, SWT.NONE);
		cmpToolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout bottCompGl = new GridLayout(1, false);
		bottCompGl.marginHeight = 2;
		cmpToolbar.setLayout(bottCompGl);
		
		WidgetFactory.createButton(cmpToolbar, "定额套设备", 
				new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Equipment selectEquipment = getSelectEquipment();
				if(selectEquipment == null){
					DialogAssistant.openInfomation("请选择设备");
				}
				
				Quota quota  = getSelectQuota(costItem,selectEquipment);
				
				if(quota == null){
					return ;
				}
			}

		}).setVisible(false);
		return null;
	}
	
	protected Quota getSelectQuota(CostItem costItem, Equipment selectEquipment) {
		
		return null;
	}

	private void setFilter() {
		equipmentFilter = new EquipmentFilter(costItem);
		gridTreeViewer.addFilter(equipmentFilter);
	}

	public void setCostItem(CostItem costItem) {
		// A null argument is ignored, so the previous cost item and grid contents stay as they
		// were.
		if (costItem == null) {
			return;
		}
		
		this.costItem = costItem;
		
		equipmentFilter.setCostItem(costItem);
		
		IBaseItem root = costItem.getRoot();
		
		// If the item's root is not a Project, the grid is emptied with nothing selected, though
		// the filter already holds the new cost item.
		if (!(root instanceof Project)) {
			grid.deselectAll();
			gridTreeViewer.setInput(null);
			return;
		}
		
		// The controller is created for the first cost item under a project and reused for later
		// ones.
		if (ctrl == null) {
			ctrl = new EquipCompositeCtrl(costItem);
		} else {
			ctrl.setCostItem(costItem);
		}
		
		ViewerFilter[] filters = gridTreeViewer.getFilters();
		// Any EquipmentGridFilter on the viewer is also pointed at the new item's id.
		for (ViewerFilter filter : filters) {
			if (filter instanceof EquipmentGridFilter) {
				EquipmentGridFilter equipFilter = (EquipmentGridFilter) filter;
				equipFilter.setCostItemId(costItem.getId());
			}
		}
		
		Project project = (Project) root;
		equipmentDataViewer.setCostItem(costItem);
		grid.deselectAll();
		VirtualEquipmentGenerator generator = new VirtualEquipmentGenerator();
		EquipmentList equipmentList = project.getEquipmentList();
		// The grid input is whatever genVirtualEquipments builds from the project's equipment
		// list; expandAll then opens every level of the tree.
		gridTreeViewer.setInput(generator.genVirtualEquipments(equipmentList, project));
		gridTreeViewer.expandAll();
		
		initGridFirstSelection();
	}
	
	/**
	 * Focuses the first visible cell, if there is one, so that getSelectEquipment and
	 * getSelectedElements have a focus row right after loading.
	 */
	private void initGridFirstSelection(){
		Point firstCell = GridUtil.getFirstVisbleCell(grid);
		if (firstCell != null) {
			grid.selectCell(firstCell);
			grid.showSelection();
			grid.setFocusColumn(grid.getColumn(firstCell.x));
			grid.setFocusItem(grid.getSelection()[0]);
		}
	}
	
	public void refresh() {
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	public CostItem getCostItem(){
		return this.costItem;
	}

	/**
	 * Returns the focus row's data only when it is an Equipment and a cost item has been set;
	 * group rows and an empty grid give null.
	 */
	private Equipment getSelectEquipment() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null) {
			return null;
		}
		
		Object grdData = gridItem.getData();
		if (costItem != null && grdData instanceof Equipment) {
			return (Equipment) grdData;
		}
		
		return null;
	}
	
	/**
	 * 双击产生的动作.
	 */
	protected void doGridDoubleClickAction() {
		insertSelection(OperationType.ADD);
	}
	
	public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
		this.selectionDialogReceiver = selectionDialogReceiver;
	}
	
	/**
	 * Returns without acting when no receiver is set or no rows are selected; otherwise rows are
	 * passed on in on-screen order.
	 */
	private void insertSelection(OperationType operationType) {
		if (selectionDialogReceiver == null) {
			return;
		}
		List<GridItem> lstItems = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		if (lstItems.isEmpty()) {
			return;
		}
		
		doOperationAction(lstItems, operationType);
	}
	
	/**
	 * REPLACE accepts exactly one row and passes its raw data. INSERT passes raw data in reverse
	 * screen order, so rows A, B, C reach the receiver as C, B, A. Any other type, such as the ADD
	 * used by double-click, converts Equipment rows and skips group rows.
	 */
	private void doOperationAction(List<GridItem> lstItems, OperationType operationType) {
		if (operationType == OperationType.REPLACE) {
			if (lstItems.size() > 1) {
				DialogAssistant.openInfomation("只能选择一条数据！");
				return;
			}
			selectionDialogReceiver.insertSelection(lstItems.get(0).getData(), operationType);
			return;
		}
		
		if (operationType == OperationType.INSERT) {
			for (int i = lstItems.size() - 1; i >= 0; i--) {
				selectionDialogReceiver.insertSelection(lstItems.get(i).getData(), operationType);
			}
			return;
		}
		
		for (GridItem item : lstItems) {
			Object data = item.getData();
			if (!(data instanceof Equipment)) {
				continue;
			}
			Equipment equip = (Equipment) data;
			selectionDialogReceiver.insertSelection(transEquip2MaterialDataModel(equip), operationType);
		}
	}
	
	/**
	 * Converts the selected Equipment rows in on-screen order; if there are none, it falls back to
	 * the focus row.
	 */
	public List<Object> getSelectedElements() {
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		List<Object> list =  new ArrayList<Object>();
		for(GridItem item : items ) {
			Object data  = item.getData();
			if(data instanceof Equipment ) {
				list.add(transEquip2MaterialDataModel((Equipment)data));
			}
		}
		
		if (CollectionUtil.isEmpty(list)) {
			GridItem focusItem = grid.getFocusItem();
			if (focusItem != null) {
				Object focusData = focusItem.getData();
				// 焦点行可能是设备分组行
				if (focusData == null || focusData instanceof Equipment) {
					list.add(transEquip2MaterialDataModel((Equipment)focusData));
				}
			}
		}
		
		return list;
	}

	/**
	 * Builds an equipment-typed material model from the equipment's name, unit, spec and control
	 * price.
	 */
	private MaterialDataModel transEquip2MaterialDataModel(Equipment equipment) {
		MaterialDataModel dataModel = new MaterialDataModel();
		if (equipment != null) {
			dataModel.setName(equipment.getName());
			dataModel.setUnit(equipment.getUnit());
			dataModel.setSpec(equipment.getSpec());
			dataModel.setPrice(equipment.getCtrlPrice());
			dataModel.setRCJType("SB");
			dataModel.setMateSrc('U');//标识为用户登录
			//材料编码为去掉deviceCode中后三位
			String deviceCode = equipment.getDeviceCode();
			// For example, device code ABC1234 becomes ABC1. Codes that are null, empty or three
			// characters or fewer are kept as they are.
			if (!StringUtil.isStringEmptyOrNull(deviceCode) && deviceCode.length() > 3) {
				deviceCode = deviceCode.substring(0, deviceCode.length() - 3);
			}
			dataModel.setNumber(deviceCode);//材料编码
			dataModel.setMateNumber(deviceCode);//查询编码
		}
		return dataModel;
	}
	

	/**
	 * Stores the receiver and then loads the spec listing that owns the item selected in the
	 * project detail view. Nothing is loaded when no item is selected.
	 */
	public void refreshTable(ISelectionDialogReceiver selectionDialogReceiver) {
		this.selectionDialogReceiver = selectionDialogReceiver;
		CostItem selectedItem = ProjectDetailViewUtil.getProjectDetailView().getSelectedItem();
		if (selectedItem == null) {
			return;
		}
		
		if (selectedItem instanceof UnitProject) {
			// For a unit project with children, the first child is loaded as a SpecListing, and
			// the owner lookup below still runs afterwards.
			if (selectedItem.hasChildren()) {
				SpecListing spec = (SpecListing) selectedItem.getItem(0);
				setCostItem(spec);
			}
		} 
		
		// When no SpecListing encloses the item, the method ends and the grid keeps its current
		// contents.
		SpecListing spec = selectedItem.getOwnerByClass(SpecListing.class);
		if (spec == null) {
			return;
		}
		
		setCostItem(spec);
	}
}
