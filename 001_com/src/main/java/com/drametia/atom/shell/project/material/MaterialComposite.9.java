package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Material list panel: shows the project's materials in a grid tree and runs batch edits (main
 * flag, provider, price, tags, recoding) on the selected rows.
 */
public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver,
        IRefreshFuncStatus,IGridTreeViewerProvider{
	private Map<Class<?>,AbstractDataViewer> dataViewers;
	private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	private Button btnCustomGroup;
	private Link customGroupLink;
	
	public Button getGroup() {
		return btnCustomGroup;
    }
	public Link getGroupName() {
		return customGroupLink;
    }
	protected CostItem costItem;

	public class MaterialLabelProvider extends DefaultColumnLabelProvider{
		private boolean canEdit = true;
		private MaterialComposite materialComposite;
		public MaterialLabelProvider(String fieldName,
				Map<Class<?>, AbstractDataViewer> cellLabelProvider,MaterialComposite materialComposite) {
			super(fieldName, dataViewers);
			this.materialComposite = materialComposite;
		}

		/**
		 * Order matters: a theme background wins over everything, then a panel-wide read-only
		 * state, then the per-field locks of the material.
		 */
		@Override
        public Color getBackground(Object element) {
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

				// The provider column is also shown as read-only whenever the panel is filtered to
				// component contents, even if the material itself is unlocked.
				if (StringUtil.sameStr("mateProvName", this.getFieldName())
						&& (mate.isProvLocked() || materialComposite.getFilter() == MaterialFilterType.GJ_CONTAINS)) {
					return getUneditableColor();
				}
			}
			return super.getBackground(element);
		}

		private Color getUneditableColor() {
			ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
			RGB rgb = csp.getBackgroundRGB();
			return ResourceManager.getColor(rgb);
		}

		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}

		/**
		 * isJg is checked before isMainMate, so a material that is both gets the first colour.
		 */
		@Override
		public Color getForeground(Object element) {
			if (element instanceof Material) {
				Material mate = (Material) element;
				if (mate.isJg()) {
					return ResourceManager.getColor(new RGB(149,42,149));
				}else if(mate.isMainMate()){
					return ResourceManager.getColor(new RGB(0,150,150));
				}
			}
			return super.getForeground(element);
		}
	}
	
	/**
	 * Returns null when the cost item's root is not a Project; callers must handle that.
	 */
	public List<SortInfo> getSortInfoList(){
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project project = (Project) root;
			return project.getMaterialList().getSortInfoList();
		}
		return null;
	}
	
	/**
	 * Does nothing when the root is not a Project.
	 */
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
		// Matches open shells by the exact title text, so only one related-quota dialog is shown
		// at a time; the check works only while that dialog keeps this title.
		if(hasOpened()) {
			return;
		}
		RelatedQuotaAndBcpDialog dialog = new RelatedQuotaAndBcpDialog(Display.getCurrent().getActiveShell(), mate,costItem);
		dialog.open();
	}
	public boolean hasOpened() {
		Shell[] shells = Display.getDefault().getShells();
		for (Shell shell : shells) {
			if("查看相关定额子目".equals(shell.getText())) {
				return true;
			}
		}
		return false;
	}

	public List<Material> getSelectMaterials() {
		List<Material> selectMates = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, Material.class);
		return selectMates;
	}
	
	/**
	 * With single-select style the grid's own selection is used; otherwise rows flagged isSelected
	 * are collected, and hidden rows are skipped even when flagged.
	 */
	private List<Material> getSelectMatesWithoutFocus(){
		boolean multySelectModel = GlobalParams.getParams().getBoolParam("GRID_MULTY_SELECTION_STYLE", true);
		List<Material> list = new ArrayList<Material>();
		if(!multySelectModel) {
			for (GridItem gridItem : grid.getSelection()) {
			Object gData = gridItem.getData();
			if(gData instanceof Material) {
				list.add((Material)gData);
			}
		}
			return list;
		}
		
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
			// The lock flag is read from the first selected material's project, so all selected
			// materials are taken to share that project.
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
	
	/**
	 * Clears the ZD mark only in S-listing projects and only from ZD items that are not main
	 * materials, so unsetting the main flag also drops ZD.
	 */
	private void seMaterialZD(Material material, Project project) {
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
		// Filtering runs before the empty check, so a selection made up only of reverse materials
		// shows the reverse-material message instead of the generic one.
		boolean found = filterMaterial(selectMates);
		String message = "请选择材料后操作";
		if (found) {
			message = ReverseCLFUtil.CHANGE_PROVIDER_MESSAGE + ",请选择其他材料后操作";
		}
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation(message);
			return;
		}

		String info = String.format("选中的%d条材料的供方将设置为【%s】", selectMates.size(), getMateProvName(provider));

		List<Material> materials = getBCPFirsttMaterials(selectMates);

		ApplyRange range = getApplyRange("确定将" + info + "，请选择应用范围；否则请选择取消。");
		if (range == null) {
			return;
		}
		
		try {
			ProgressDialog progress = new ProgressDialog(getShell(), "修改材料中");
			progress.setCancelable(false);
			// Runs in a forked thread and cannot be cancelled, so the edit is never left half done
			// by the user.
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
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
		if (dialog.open() == Window.OK) {
			this.reCalcMaterial();
			gridRefresh();
		}
	}

	/**
	 * Stable partition: rows with children come first, each group keeping its selection order.
	 * Example: [a, B*, c, D*] becomes [B*, D*, a, c].
	 */
	private List<Material> getBCPFirsttMaterials(List<Material> selectMates) {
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

	/**
	 * The passed list is changed in place: component materials are removed from it after being
	 * applied to the whole project, whatever range was chosen.
	 */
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
		// Component materials are taken out here, so the range loop and the quota re-run below
		// only see the remaining materials.
		Iterator<Material> iterator = materials.iterator();
		while (iterator.hasNext()) {
			Material mate = iterator.next();
			if (MaterialUtil.isGJMaterial(mate)) {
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
			if(handler.checkValue(material, value, handler.getField(prop))) {
				config.setMate(material);
				handler.modifyRangeMateProp(config);
			}
			// Progress advances once per material, also for those that checkValue skips.
			monitor.worked(1);
		}
		// Compacting and recalculating run once after all changes, not once per material.
		handler.reRunQuotaAdjusts(materials, prop, costItem);
		materialList.compactMaterialList();
		project.calc();
	}

	private void doQuickTag(final char character) {
		TagItem tag = TagManager.getTagItemByShortKey(character);
		if (tag != null) {
			this.doTag(tag);
		}
	}

	private void doTag(TagItem tag) {
		List<Material> selectMates = getSelectMaterials();
		// A null tag gives the same message as an empty selection.
		if (CollectionUtil.isEmpty(selectMates) || tag == null) {
			DialogAssistant.openInfomation("请选择要标记的材料");
			return;
		}
		for (Material mate : selectMates) {
			mate.setTagID(tag.getTagID());
		}
		refreshTagCombo();
		GridUtil.refreshGrid(gridTreeViewer);
	}

	@Override
	public void performRefresh() {
		// Refreshing reloads the panel by setting the same cost item again.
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
		// Recoding happens only after the user confirms; the view is then marked dirty so the
		// change gets saved.
		MateCodeUtil.recodeMaterial(project.getMaterialList(), materials);
		gridRefresh();
		ProjectViewUtils.setActiveDirty(true);
	}

	/**
	 * 过滤回收材料
	 */
	protected boolean filterMaterial(List<Material> materials) {
		boolean result = false;
		Iterator<Material> iterator = materials.iterator();
		while (iterator.hasNext()) {
			Material mate = iterator.next();
			if (ReverseCLFUtil.isReverseMate(mate)) {
				iterator.remove();
				result = true;
				break;
			}
		}
		return result;
	}
	private Combo rangeCombo;
	
	/**
	 * Builds the labelled read-only range combo; changing its selection stores the chosen range
	 * through setApplyParam.
	 */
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
		// Width is 100 scaled to the screen DPI; -1 is SWT.DEFAULT, so the height stays natural.
		rangeCombo.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), -1));
		setRangeInfo();
		rangeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setApplyParam();
			}
		});
	}
	private HComposite compositeRange;

	/**
	 * Legend for the price colours and fonts used in the grid; the yellow-background entry is text
	 * only and sets no colour itself.
	 */
	protected void createColorHintLabels(Composite parent) {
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

}
