package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	/**
	 * The range texts below are compared with the combo's displayed text, so they must stay
	 * identical to the items given to rangeCombo.
	 */
	private static final String APPLY_RANGE_KEY = "修改材料应用范围";
	private static final String CURRENT_ITEM = "应用到单项工程";
	private static final String CURRENT_GC_ITEM = "应用到单位工程";
	private static final String CURRENT_PROJECT = "应用到整个工程";
	private static final String USERDEFINE = "修改属性时询问";
	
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
     * 材料过滤器
     */
    private MaterialFilter materialFilter;
	private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;
	
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	/**
	 * 筛选
	 */
	private Object filterVariable = null;
	
	/**
	 * 本界面对应的工料机汇总
	 */
	protected CostItem costItem;
	/**
	 * 费用条目ID
	 */
	private long costItemID;
	/**
     * 表格的列生成
     */
    protected ColumnGenerator generator;
    private Combo rangeCombo;
    private Combo tagFilterCombo;
    
    private ToolBar mateToolBar;
   
	/**
	 * 控制材料条目中备注信息等是否可以编辑
	 */
	protected List<IMateEditingSupport> lockEdittingSupports;
	
	
	/**
	 * Both the single-item and unit-project choices are stored as APPLY_CURRENT_ITEM; only the
	 * whole-project and ask-on-edit choices get their own values. getRangeIndex reads this value
	 * back.
	 */
	protected void setApplyParam() {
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
	
	/**
	 * Entry 0 is always whole-project and the last entry always ask-on-edit; the middle entry
	 * depends on the cost item's type.
	 */
	protected String[] getRangeItems() {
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
	
	/**
	 * The returned index must match the order built by getRangeItems: a Project offers two
	 * entries, everything else three, so the same stored value maps to a different index. A
	 * missing or unknown value selects entry 0.
	 */
	private int getRangeIndex() {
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
		
		CostControlExecuteAction.addGridTreeViewer(gridTreeViewer);
		CostControlExecuteAction.addDataViewer(gridTreeViewer, dataViewers);
		CostControlExecuteAction.addGridViewerColumn(generator.getGridViewerColumnList(),gridTreeViewer);
		CostControlExecuteAction.addColumnProperty(columnList,gridTreeViewer);
		// The root must be a Project; these calls set up the cost-control actions for this grid
		// and its columns.
		CostControlExecuteAction.changeVisible(((Project)costItem.getRoot()).isInModel());
		CostControlExecuteAction.changeLockState(((Project)costItem.getRoot()).isControlPriceEditable());
		
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
	}
	
	public void switchFuncStatus() {
		ProjectExtendUtil.processDiscountMatePrice(ProjectHelperManager.getInstance().getActiveProject(), mateToolBar, gridTreeViewer);
	}
	
	@Override
	public Composite getCurrentComposite() {
		return grid;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		if (element instanceof GridItem) {
			element = ((GridItem) element).getData();
		}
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
		// A material already matching the model is looked for first; a new one is built from the
		// model only when none is found.
		if (element instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) element;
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
		// Same code and sub-code, ignoring case, means replacing the material with itself, so
		// nothing is done.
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
		
		// A dialog result of 1 is treated as cancel.
		ApplyRange applyRange = dialog.open() == 1 ? null : dialog.getApplyRange();
		if (applyRange == null) {
			return;
		}
		Tuples<Material, Material> tuples = Tuples.create();
		tuples.add(material, newMaterial);
		boolean isModifyBCP = dialog.isModifyBCP();
		doingReplaceMate(applyRange, tuples, isModifyBCP);
		// Material prices are recalculated before the refresh so the grid shows the replaced
		// material's prices; the new material is then selected.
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
			// Failures in the batch replace are only printed, so the caller still recalculates and
			// refreshes afterwards.
			progressDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// The total is unknown, so the monitor shows no percentage.
					monitor.beginTask("正在执行材料替换… …", IProgressMonitor.UNKNOWN);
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
		List<IMessage> obList = material.getObserverList();
		if (CollectionUtil.isEmpty(obList)) {
			return false;
		}
		for (IMessage message : obList) {
			// Going through Object keeps this check compiling even if Content is not declared as
			// an IMessage.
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

	/**
	 * If the new material has no row after the refresh, for example because a filter hides it,
	 * nothing is selected.
	 */
	public void refreshNSel(Material newMaterial) {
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
	
	/**
	 * Menu items are found by their displayed text, so renaming a label silently stops its
	 * enabling here.
	 */
	protected void createMenuListener(Menu menu) {
		Material mate = getCurrentMaterial();
		MenuItem[] mitems = menu.getItems();
		MenuItem relaQuota = null;
		MenuItem editBCP = null;
		MenuItem saveAs = null;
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
				menuItem.setEnabled(mate == null ? false : !mate.isQtyLocked());
			}else if ("批量设置风险承包幅度".equals(text) || "批量设置基准价".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is17CostQuota());
			}else if ("导入Excel价格".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is16Or17CostQuota());
			}else if ("导入主要材料和设备".equals(text)) {
				menuItem.setEnabled(((Project)costItem.getRoot()).is17CostQuota());
			}
		}
		// These three depend only on whether a material is selected, so they are set after
		// scanning every item.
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
	
	/**
	 * A null range means the user cancelled. A whole-project range undoes the adjustment on every
	 * quota of the root project; any other range only on quotas under this cost item.
	 */
	private void cancelUpdateMachine() {
		 ApplyRange applyRange = getApplyRange("确定取消一体化机械台班，请选择应用范围，否则点取消。");
		 if (applyRange == null) {
			 return;
		 }
		 List<Quota> quotas = null;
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
		 // The project is recalculated before the refresh so the grid shows the restored values.
		 recalc();
		 gridTreeViewer.refresh();
	}
	
	/**
	 * 重新计算整个工程
	 */
	protected void recalc() {
		// Nothing is calculated when the root is not a Project.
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
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			MaterialList materialList = project.getMaterialList();
			// Material prices are updated first so the following project calculation uses them.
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
		// The selection is cleared first, and the tree is expanded again after the refresh.
		grid.deselectAll();
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
	}
	/**
	 * The list always starts with the no-filter and all-tags entries, followed by each distinct
	 * non-empty tag ID in material order.
	 */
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
		// The previous choice is kept when it still exists. Otherwise entry 0 is chosen and a
		// Selection event is sent by hand, because select() does not notify listeners and the
		// filter would not be applied again.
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
	
	/**
	 * With nothing selected, the clipboard is left unchanged and no notice is shown.
	 */
	private void doCopySelectContent() {
		String selectionTexts = grid.getSelectionTexts();
		if (StringUtil.isStringEmptyOrNull(selectionTexts)) {
			return;
		}
		EventUtil.addContent2SysClipboard(selectionTexts);
		Notifier.notifyInfo(getShell(), "选择单元格内容已复制到系统剪切板");
		
	}
}
