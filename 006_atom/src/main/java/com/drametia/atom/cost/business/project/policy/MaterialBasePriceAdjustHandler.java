/*
 * Re-prices project materials from a base price list chosen by file name. The name held in
 * execBaseMonFileName is the switch that all methods share. getMateBasePrice builds a MonFile that
 * reads that name and returns the before-tax and after-tax prices for a code. A build points the
 * switch at the adjusted list, undo points it at the original list, and excute runs only while the
 * switch still equals the adjusted name.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

public class MaterialBasePriceAdjustHandler implements IPolicyTypeHandle {
	// 调整前基准工料单文件名
	private String baseMonFileName;
	// 调整后基准工料单文件名
	private String adjustMonFileName;
	// 执行政策时调整前基准工料单文件名
	private String execBaseMonFileName;

	@Override
	public void buildAdjustHandler(Project project, PolicyFile file) {
		BaseMonFilePolicyAdjust baseMonAdjust = file.getBaseMonAdjust();
		if (baseMonAdjust == null) {
			return;
		}

		baseMonFileName = baseMonAdjust.getBaseMonFileName();
		adjustMonFileName = baseMonAdjust.getAdjustMonFileName();
		// A build with a base-price adjustment makes the adjusted list active, so the next excute
		// goes ahead.
		execBaseMonFileName = adjustMonFileName;
	}

	@Override // 需要每一次修改基准市场价
	public boolean needReBuild(PolicyFile file) {
		return true;
	}

	@Override
	public void excute(Project project) {
		if (execBaseMonFileName == null || adjustMonFileName == null) {
			return;
		}
		// Once undo has switched to the original list, excute does nothing until the handler is
		// built again.
		if (!StringUtil.sameStr(execBaseMonFileName, adjustMonFileName)) {
			return;
		}
		execBaseMonFileName = adjustMonFileName;
		doMateBasePriceAdjust(project);
	}

	protected void doMateBasePriceAdjust(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (!materialList.hasChildren()) {
			return;
		}
		// 遍历所有子项
		List<BaseItem> children = materialList.getChildren();
		Material mate = null;
		for (BaseItem bmate : children) {
			// Every child is cast to Material. Market prices are recalculated once, after all
			// materials are updated.
			mate = (Material) bmate;
			updateMateBasePrice(project, mate);
		}
		project.getMaterialList().recalcMarketPrice();
	}

	@Override
	public void undoAdjustAll(Project project) {
		if (StringUtil.isStringEmptyOrNull(baseMonFileName)) {
			return;
		}
		execBaseMonFileName = baseMonFileName;
		doMateBasePriceAdjust(project);
	}

	@Override
	public void applyToCostQuota(Project project, boolean undo) {
		// 暂不处理
	}

	/**
	 * Returns (before-tax, after-tax) prices. A price string that is not a number becomes 0.
	 * Returns null for an empty code or for a code without a price record.
	 */
	public Tuple<Double, Double> getMateBasePrice(final String code) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			return null;
		}
		// The anonymous MonFile reads the name from execBaseMonFileName at call time, which is how
		// excute and undo query different lists.
		MonFile mon = new MonFile() {
			@Override
			public String getMonFileName() {
				return MaterialBasePriceAdjustHandler.this.execBaseMonFileName;
			}
		};
		mon.setjxtb(false);
		mon.setName(execBaseMonFileName);
		PeriodInfo periodInfo = mon.queryMarketPrice(code);
		if (periodInfo == null) {
			return null;
		}
		String befPriceStr = periodInfo.getBeforeTaxPrice();
		double newBasePrice = 0;
		if (NumberUtil.isDouble(befPriceStr)) {
			newBasePrice = Double.valueOf(befPriceStr);
		}
		String aftPriceStr = periodInfo.getPriceStr();
		double aftBasePrice = 0;
		if (NumberUtil.isDouble(aftPriceStr)) {
			aftBasePrice = Double.valueOf(aftPriceStr);
		}
		return new Tuple<Double, Double>(newBasePrice, aftBasePrice);
	}

	private void updateMateBasePrice(Project project, Material mate) {
		// 取原始价
		double basePrice = mate.getBasePrice();
		// Materials with a zero base price are skipped.
		if (NumberUtil.doubleIsZero(basePrice)) {
			return;
		}
		Tuple<Double, Double> priceTuple = getMateBasePrice(mate.getCode());
		if (priceTuple == null) {
			return;
		}
		String monCode = mate.getMonCode();
		// Materials with any mon code, including POLICY, or with a modified price only get a new
		// base price: after-tax under the 17JYJS cost quota, otherwise before-tax. Their market
		// prices stay as they are.
		if (monCode != null || "POLICY".equals(monCode) || mate.isPriceModified()) {
			if(project.is17JYJSCostQuota())
				mate.setBasePrice( priceTuple.right());
			else
				mate.setBasePrice(priceTuple.left());
			return;
		}

		// When the market price equals the after-tax market price, the after-tax price becomes
		// both base and market price; otherwise the before-tax price does. Both tax-specific
		// market prices are set either way.
		if (mate.getMarketPrice() == mate.getaTMarketPrice()) {
			mate.setBasePrice(priceTuple.right());
			mate.setMarketPrice(priceTuple.right());
			mate.setaTMarketPrice(priceTuple.right());
			mate.setbTMarketPrice(priceTuple.left());
		} else {
			mate.setBasePrice(priceTuple.left());
			mate.setMarketPrice(priceTuple.left());
			mate.setaTMarketPrice(priceTuple.right());
			mate.setbTMarketPrice(priceTuple.left());
		}
		// calcZZSRate runs only on this full-update path, not after the base-only update above.
		mate.calcZZSRate();
	}

}
