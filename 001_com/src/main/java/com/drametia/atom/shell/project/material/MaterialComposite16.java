/*
 * Adds batch VAT-rate adjustment, tax-inclusive and pre-tax price columns, and quota-dependent
 * columns to the material grid inherited from MaterialComposite. buildPopupMenu inserts a menu
 * item whose selection runs batchSetZZSRate. That method filters the selection, opens
 * BatchSetZZSRateDialog, and hands the rounded rate and decimal count to calcBMarcketPrice or
 * calcAMarcketPrice. Both update materials in place, then call reCalcMaterial and gridRefresh.
 * customizeLabelProvider fills priceLabelProviders, which changeEditStatus later keeps in step
 * with marketPriceLabelProvider. Most methods require costItem's root to be a Project.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.project.material.materialcomposite.MateBATPriceEditingSupport;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialDateEdittingSupport;
import com.drametia.atom.shell.quotaconv.EditBCPMaterialDialog;
import com.drametia.atom.shell.quotaconv.EditJXMaterialDialog;
import com.drametia.atom.shell.quotaconv.gj.GjContentsDialog;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 新的定额类型（营改增之前的定额类型）定额工料机调整界面
 */
public class MaterialComposite16 extends MaterialComposite {
	/**
	 * Text of the inserted popup item; the same string is never looked up again.
	 */
	private static final String BATCH_SET_ZZSRATE = "批量调整增值税税率";

	/**
	 * Stays null if buildPopupMenu finds no item with the anchor text; createMenuListener still
	 * passes it to WidgetFactory.setEnable.
	 */
	private MenuItem miBatchSetZZS;

	/** 价格类标签绘制器 */
	protected List<MateBAPriceColLabelProvider> priceLabelProviders;
	/** 风险幅度系数标签绘制器 */
	protected DefaultColumnLabelProvider fxCoefLabelProvider;

	public MaterialComposite16(Composite parent, int style) {
		super(parent, style);
	}

	protected String getGridSchemeFile() {
		return "materialGridScheme16.xml";
	}

	protected void createOuterSash(Composite parent) {
		// When ApplicationInfo.ApplicationType is 3, the grid tree viewer is built directly in
		// parent and the superclass sash layout is skipped.
		if (ApplicationInfo.ApplicationType == 3) {
			createGridTreeViewer(parent);
		} else {
			super.createOuterSash(parent);
		}
	}

	/**
	 * 根据含税价按照输入的增值税率重新计算不含税价
	 * 
	 * @param selectMates
	 *            要重新计算的材料
	 * @param rate
	 *            输入的增值税率
	 * @param dec
	 *            保留小数的位数
	 */
	private void calcBMarcketPrice(List<Material> selectMates, double rate, int dec) {
		// An empty selection or a root that is not a Project changes nothing and skips the
		// recalculation and refresh.
		if (CollectionUtil.isEmpty(selectMates)) {
			return;
		}
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}

		List<Material> cbList = new ArrayList<Material>();
		for (Material material : selectMates) {
			// Materials of RCJ type CB or G do not get the entered rate; they are collected and
			// only run calcMarketPrice once every other material has been updated.
			if ("CB".equals(material.getRCJType()) || "G".equals(material.getRCJType())) {
				cbList.add(material);
				continue;
			}
			// newMate is the same object as material, so every setter below modifies the selected
			// material itself.
			Material newMate = material;
			double aTMarketPrice = material.getaTMarketPrice();
			// 根据输入的税率计算不含税价
			double price = FuncMath.roundFloatTo(aTMarketPrice / (1 + rate / 100), dec);
			newMate.setbTMarketPrice(price);
			newMate.setATMarketPrice_zzsRate(aTMarketPrice, rate);

			// 非17JYJS定额时同步修改行情价
			if (!((Project) root).is17JYJSCostQuota()) {
				newMate.setMarketPrice(price, false);
			}
		}

		for (Material material : cbList) {
			material.calcMarketPrice();
		}

		// Recalculation and refresh run once after all materials change, not per material.
		reCalcMaterial();
		gridRefresh();

	}

	/**
	 * 根据不含税价按照输入的增值税率重新计算含税价
	 * 
	 * @param selectMates
	 *            要重新计算的材料
	 * @param rate
	 *            输入的增值税率
	 * @param dec
	 *            保留小数的位数
	 */
	private void calcAMarcketPrice(List<Material> selectMates, double rate, int dec) {
		if (CollectionUtil.isEmpty(selectMates)) {
			return;
		}
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}

		List<Material> cbList = new ArrayList<Material>();
		for (Material material : selectMates) {
			if ("CB".equals(material.getRCJType()) || "G".equals(material.getRCJType())) {
				cbList.add(material);
				continue;
			}
			Material newMate = material;
			// 根据输入的税率计算含税价
			Project project = (Project) root;

			double bTMarketPrice = material.getbTMarketPrice();
			// Works in the reverse direction, from the pre-tax price, e.g. bT 100, rate 9, dec 2
			// gives 100 * 1.09 = 109.00; calcZZSRate then runs against the new tax-inclusive
			// price.
			double price = FuncMath.roundFloatTo(bTMarketPrice * (1 + rate / 100), dec);
			newMate.setaTMarketPrice(price);

			newMate.calcZZSRate();

			// 17JYJS定额时同步修改行情价
			if (project.is17JYJSCostQuota()) {
				newMate.setMarketPrice(price, false);
			}
		}

		for (Material material : cbList) {
			material.calcMarketPrice();
		}

		reCalcMaterial();
		gridRefresh();

	}

	public Material cloneGJMaterial(Material mate) {
		// Expects the root to be a Project; the cast is not guarded.
		Project project = (Project) costItem.getRoot();
		String idPath = project.getIDPath();
		ModifyMaterialHandler handler = new ModifyMaterialHandler();
		MaterialList mateList = project.getMaterialList();

		// The copy is made without children and keeps the original's mateSrc. changeMate then
		// works on the pair for the current ID path.
		Material newMate = mateList.cloneMaterialNoChildren(mate);
		newMate.setMateSrc(mate.getMateSrc());

		MaterialUtil.changeMate(mate, newMate, idPath, false);
		// If the original has no apply range, the handler records one for the pair and the copy is
		// limited to this path. The path is then removed from the original in either case.
		if (mate.getApplyRange() == null || mate.getApplyRange().isEmpty()) {
			handler.addApplyRange(mate, newMate, idPath);
			newMate.addApplyRange(idPath);
		}

		handler.removeApplyRange(mate, idPath);

		return newMate;
	}

	/**
	 * 批量调整增值税税率
	 */
	protected void batchSetZZSRate() {
		List<Material> selectMates = getSelectMaterials();
		// The returned flag only chooses which message appears if filtering leaves nothing. Locked
		// materials are removed after that, so they also count toward an empty result.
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

		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		// 弹出增值税率调整框
		BatchSetZZSRateDialog dialog = new BatchSetZZSRateDialog(getShell(), (Project) root);
		if (dialog.open() == Window.OK) {
			// The dialog's rate is rounded to zero decimal places before use, so both calc methods
			// see a whole-number percentage.
			double rate = FuncMath.roundFloatTo(dialog.getRate(), 0); // 新增值税率
			int priceDec = dialog.getPriceDec(); // 保留小数的位数

			// 调整含税价计算不含税价，调整不含税价计算含税价
			BatchSetZZSRateDialog.BatchSetZZSType type = dialog.getType();
			switch (type) {
			case CALCBEFORETAX:
				calcBMarcketPrice(selectMates, rate, priceDec);
				break;
			case CALCAFTERTAX:
				calcAMarcketPrice(selectMates, rate, priceDec);
				break;
			// Any other dialog type closes without changing prices.
			default:
				break;
			}
		}
	}

	@Override
	protected void buildPopupMenu() {
		super.buildPopupMenu();
		Menu menu = grid.getMenu();
		// index counts items before the anchor, so the new item is inserted directly above the one
		// with that text. Without a match, no item is created.
		int index = 0;
		for (MenuItem mItem : menu.getItems()) {
			if ("批量使用信息价".equals(mItem.getText())) {
				createZZSRateMenuItem(menu, index);
				break;
			}

			index++;
		}
	}

	/**
	 * 增值税率调整
	 * 
	 * @param menu
	 *            右键菜单
	 * @param index
	 *            菜单在item中的位置
	 */
	private void createZZSRateMenuItem(Menu menu, int index) {
		miBatchSetZZS = new MenuItem(menu, SWT.NONE, index);
		miBatchSetZZS.setText(BATCH_SET_ZZSRATE);
		miBatchSetZZS.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetZZSRate();
			}
		});
	}

	/**
	 * 设置含税价、不含税价等列的标签绘制器
	 */
	protected void customizeLabelProvider(ColumnGenerator generator) {
		super.customizeLabelProvider(generator);

		// Rebuilt on every call, so changeEditStatus only sees the providers from the latest
		// column generation.
		priceLabelProviders = new ArrayList<MateBAPriceColLabelProvider>();
		priceLabelProvider("bTMarketPrice", generator);
		priceLabelProvider("aTMarketPrice", generator);

		// 基准单价，确认单价，风险幅度系数标签绘制器
		fxCoefLabelProvider("fxCoef", generator);
		otherLabelProvider("standardPrice", generator);
		otherLabelProvider("confirmPrice", generator);
	}

	private void priceLabelProvider(String fieldName, ColumnGenerator generator) {
		GridViewerColumn aMarketPriceColumn = generator.getColumnViewers().get(fieldName);
		// A column absent from the grid scheme is skipped and never added to priceLabelProviders.
		if (aMarketPriceColumn == null) {
			return;
		}

		MateBAPriceColLabelProvider priceLabelProvider = new MateBAPriceColLabelProvider(fieldName,
				generator.getDataViewers());
		aMarketPriceColumn.setLabelProvider(priceLabelProvider);
		priceLabelProviders.add(priceLabelProvider);
	}

	/**
	 * 风险幅度系数标签绘制器
	 */
	protected void fxCoefLabelProvider(String fieldName, ColumnGenerator generator) {
		GridViewerColumn aFxCoefColumn = generator.getColumnViewers().get(fieldName);
		if (aFxCoefColumn == null) {
			return;
		}
		fxCoefLabelProvider = new MateFxCoefColLabelProvider(fieldName, generator.getDataViewers());
		aFxCoefColumn.setLabelProvider(fxCoefLabelProvider);
	}

	/**
	 * 非主材显示为不可编辑样式的标签绘制器
	 */
	protected void otherLabelProvider(String fieldName, ColumnGenerator generator) {
		GridViewerColumn aColumn = generator.getColumnViewers().get(fieldName);
		if (aColumn != null) {
			aColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, generator.getDataViewers()) {

				// Non-main materials get the UNEDITABLE_CELL style and main materials get
				// REGULAR_CELL.
				public String getStyleName(Object element) {
					Material mate = (Material) element;
					if (!mate.isMainMate()) {
						return "UNEDITABLE_CELL";
					} else {
						return "REGULAR_CELL";
					}
				}
			});
		}
	}

	protected void customizeEdtingSupport(ColumnGenerator generator) {
		super.customizeEdtingSupport(generator);

		Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();

		// Uses this class's two-argument overload, which registers the editor for locking; the
		// three fields below use a three-argument overload instead.
		defineEditingSupport("bTMarketPrice", columnViewers);
		defineEditingSupport("aTMarketPrice", columnViewers);

		// 基准单价，确认单价，风险幅度系数可编辑
		defineEditingSupport("fxCoef", columnViewers, generator);
		defineEditingSupport("standardPrice", columnViewers, generator);
		defineEditingSupport("confirmPrice", columnViewers, generator);

		// 供货时间列编辑
		String supplyFieldName = "supplyTime";
		GridViewerColumn gridViewerColumn = columnViewers.get(supplyFieldName);
		// Without a supplyTime column, only the date editor is skipped; every other editor is
		// already installed.
		if (gridViewerColumn == null) {
			return;
		}

		gridViewerColumn.setEditingSupport(new MaterialDateEdittingSupport(gridTreeViewer, supplyFieldName, generator
				.getDataViewers()));
	}

	private void defineEditingSupport(String fieldName, Map<String, GridViewerColumn> columnViewers) {
		// Uses the generator field, not a parameter, so it depends on that field being set before
		// customizeEdtingSupport runs.
		MateBATPriceEditingSupport editingSupport = new MateBATPriceEditingSupport(gridTreeViewer, fieldName,
				generator.getDataViewers(), this);
		GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
		if (gridViewerColumn == null) {
			return;
		}
		gridViewerColumn.setEditingSupport(editingSupport);

		// Only editors attached to an existing column join lockEdittingSupports.
		lockEdittingSupports.add(editingSupport);
	}

	@Override
	protected void createMenuListener(Menu menu) {
		// Enablement is recomputed from the current root's quota type every time this runs, after
		// the superclass wiring.
		super.createMenuListener(menu);

		// 增值税税率调整仅在16或17定额时可用
		WidgetFactory.setEnable(miBatchSetZZS, ((Project) costItem.getRoot()).is16Or17CostQuota());
	}

	/**
	 * 设置可/不可编辑材料价格，设置不同材料价格标签绘制器的编辑功能
	 */
	protected void changeEditStatus() {
		super.changeEditStatus();

		if (CollectionUtil.isEmpty(priceLabelProviders)) {
			return;
		}

		// Mirrors the market-price column's edit flag onto the pre-tax and tax-inclusive columns.
		for (MateBAPriceColLabelProvider labelProvider : priceLabelProviders) {
			labelProvider.setCanEdit(marketPriceLabelProvider.isCanEdit());
		}
	}

	public void setCostItem(CostItem costItem) {
		super.setCostItem(costItem);
		// 17定额时显示风险幅度、基准单价、确认单价列
		setFxCoefColVisible(costItem, "风险幅度(%)");
		setFxCoefColVisible(costItem, "基准单价");
		setFxCoefColVisible(costItem, "确认单价");

		// Header recalculation and redraw are needed because the three calls above may change
		// column visibility.
		grid.recalculateHeader();
		grid.redraw();
	}

	/**
	 * 设置列的显示与隐藏
	 */
	private void setFxCoefColVisible(CostItem costItem, String colName) {
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			// A non-Project root clears the selection and the viewer input. Since this runs once
			// per column name, that happens three times.
			grid.deselectAll();
			gridTreeViewer.setInput(null);
			return;
		}

		Project project = (Project) root;
		GridColumn column = grid.getColumn(colName);
		if (column == null) {
			return;
		}

		// Shown only for 17 quotas and hidden otherwise, so switching projects toggles the column
		// both ways.
		column.setVisible(project.is17CostQuota());
	}

	/**
	 * 材料使用信息价
	 */
	protected void useMonPrice() {
		List<Material> selectMates = getSelectMaterials();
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
			// A monthly price within 1e-7 of zero is treated as absent, and that material keeps
			// its current prices.
			if (Math.abs(price) < 1.0e-7) {
				continue;
			}

			// The market price is set first, and the pre-tax and tax-inclusive values are read
			// from the material only after that.
			m.setMarketPrice(price, false);
			m.setbTMarketPrice(m.getBeforeTaxPrice());
			m.setaTMarketPrice(m.getAfterTaxPrice());
		}

		reCalcMaterial();
		gridRefresh();
	}

	@Override
	protected void handleEditBCP() {
		Material mate = getCurrentMaterial();
		if (mate != null && canEdit(mate)) {
			// A locked material is rejected before either dialog opens.
			if (mate.isLocked()) {
				DialogAssistant.openInfomation("要编辑的半成品/商品砼/构件/机械的价格被锁定，无法编辑！");
				return;
			}
			// GJ materials use GjContentsDialog. Otherwise RCJ type J uses EditJXMaterialDialog
			// and all others EditBCPMaterialDialog; both receive the current apply range.
			if (MaterialUtil.isGJMaterial(mate)) {
				GjContentsDialog dialog = new GjContentsDialog(getShell(), mate, costItem);
				if (dialog.open() == Window.OK) {
					refreshGrid(mate);
				}
			} else {
				EditBCPMaterialDialog dialog = null;

				if ("J".equals(mate.getRCJType())) {
					dialog = new EditJXMaterialDialog(getShell(), costItem, mate, getApplyRange());
				} else {
					dialog = new EditBCPMaterialDialog(getShell(), costItem, mate, getApplyRange());
				}

				if (dialog.open() == Window.OK) {
					refreshGrid(mate);
				}
			}
		} else if (mate != null && "J".equals(mate.getRCJType())) {
			DialogAssistant.openInfomation("您选择的机械没有组成，无法编辑！");
		} else {
			DialogAssistant.openInfomation("请选择要编辑的半成品/商品砼/构件/机械");
		}
	}
}
