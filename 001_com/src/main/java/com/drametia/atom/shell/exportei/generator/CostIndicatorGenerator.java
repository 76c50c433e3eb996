package com.drametia.atom.shell.exportei.generator;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.exportei.CostIndicator;
import com.drametia.atom.shell.exportei.EIConstants;
import com.drametia.atom.shell.exportei.composite.IExportJJZBListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <pre>
 * 类名 : CostIndicatorGenerator
 * 说明 : 经济指标生成器
 * </pre>
 */
public class CostIndicatorGenerator {

	/**
	 * 经济指标接口
	 */
	private IExportJJZBListener indicatorQuantityListener;

	/**
	 * 构造函数
	 * 
	 * @param indicatorQuantityListener
	 */
	public CostIndicatorGenerator(IExportJJZBListener indicatorQuantityListener) {
		this.indicatorQuantityListener = indicatorQuantityListener;
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : generateCostIndicatorList
	 * 说明 :根据CostItem，生成经济指标信息
	 * 参数 : CostItem
	 * 返回值 : List<CostIndicator>
	 * </pre>
	 * 
	 * @param costItem
	 * @return
	 */
	public List<CostIndicator> generateCostIndicatorList(CostItem costItem) {

		// Stays 0 until the "TOTAL" entry is reached. Entries placed before it in ITEM_NAMES
		// therefore get no cost share and no fee rates, while later entries divide by the project
		// total.
		double totalAmount = 0;

		List<CostIndicator> lstCostIndicator = new ArrayList<CostIndicator>();

		for (int i = 0; i < EIConstants.ITEM_NAMES.length; i++) {

			CostIndicator costIndicator = new CostIndicator();

			costIndicator.setName(EIConstants.ITEM_NAMES[i]);

			// This is read again for every entry. A zero quantity leaves the unit indicator unset.
			double indicatorQuantity = indicatorQuantityListener.getIndicatorQuantity();

			if (EIConstants.ITEM_NAMES[i].equals("TOTAL")) {

				// 取得工程总造价
				totalAmount = costItem.getTotal();
				double amount = costItem.getTotal();

				// 设置金额、单方指标、造价占比
				setAmount(costIndicator, amount, indicatorQuantity, totalAmount);

				// 设置各取费规则费率
				setProjectFeeRateDetail(costIndicator, costItem, totalAmount);

			} else {
				// A missing value counts as 0, and setAmount then leaves every amount field of
				// this entry unset.
				Double value = costItem.getValueByName(EIConstants.ITEM_NAMES[i]);
				double amount = value != null ? value : 0;
				// 设置金额、单方指标、造价占比
				setAmount(costIndicator, amount, indicatorQuantity, totalAmount);
			}

			// 取得分项和措施的所有取费明细
			if (EIConstants.ITEM_NAMES[i].equals("FXHJ") || EIConstants.ITEM_NAMES[i].equals("CSHJ")) {
				// "FXHJ" reads the "FX" object and "CSHJ" reads the "CS" object. If neither is
				// found, the fee rates are skipped.
				IScript script = getIScript(costItem, EIConstants.ITEM_NAMES[i]);
				// 设置各取费规则费率
				setFeeRateDetail(costIndicator, script, totalAmount);
			}
			lstCostIndicator.add(costIndicator);
		}
		return lstCostIndicator;
	}

	/**
	 * <pre>
	 * 函数名 : getIScript
	 * 说明 :取得分项和措施的行
	 * 参数 : CostItem, String
	 * 返回值 : IScript
	 * </pre>
	 * 
	 * @param costItem
	 * @param itemName
	 * @return
	 */
	private IScript getIScript(CostItem costItem, String itemName) {
		IScript script = null;
		if (costItem != null) {
			if (itemName.equals("FXHJ")) {
				script = costItem.getObjectByName("FX");
			} else if (itemName.equals("CSHJ")) {
				script = costItem.getObjectByName("CS");
			}
		}
		return script;
	}

	/**
	 * <pre>
	 * 函数名 : setAmount
	 * 说明 :设置各金额。单方指标、造价占比
	 * 参数 : CostIndicator, double, double, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param costIndicator
	 * @param amount
	 * @param indicatorQuantity
	 * @param totalAmount
	 */
	private void setAmount(CostIndicator costIndicator, double amount, double indicatorQuantity, double totalAmount) {
		// A zero amount leaves the amount, unit indicator and cost share all unset rather than
		// setting them to 0.
		if (amount != 0) {
			costIndicator.setAmount(amount);
			// For example, an amount of 5,000,000 over an indicator quantity of 2,000 gives a unit
			// indicator of 2500.0.
			if (indicatorQuantity != 0) {
				// 单方指标 = 合计/指标数量
				costIndicator.setUnitIndicator(roundFourDecimal(amount / indicatorQuantity));
			}
			if (totalAmount != 0) {
				// 造价占比 = 合计/总价
				costIndicator.setTotalCostRate(roundFourDecimal(amount / totalAmount));
			}
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : setProjectFeeRateDetail
	 * 说明 :设置工程总造价各取费规则费率
	 * 参数 : CostIndicator, CostItem, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param costIndicator
	 * @param costItem
	 * @param totalAmount
	 */
	private void setProjectFeeRateDetail(CostIndicator costIndicator, CostItem costItem, double totalAmount) {
		// The project total is the divisor, so each rate is that fee's share of the whole cost;
		// for example, labor of 300,000 out of 1,000,000 gives 0.3.
		if (costItem != null && totalAmount != 0) {
			Double laborFee = costItem.getValueByName("RGFHJ");
			Double materialFee = costItem.getValueByName("CLFHJ");
			Double machineFee = costItem.getValueByName("JXFHJ");
			Double manageFee = costItem.getValueByName("QGF");
			Double profit = costItem.getValueByName("LR");

			if (laborFee != null) {
				costIndicator.setLaborFeeRate(roundFourDecimal(laborFee / totalAmount));
			}
			if (materialFee != null) {
				costIndicator.setMaterialFeeRate(roundFourDecimal(materialFee / totalAmount));
			}
			if (machineFee != null) {
				costIndicator.setMachineFeeRate(roundFourDecimal(machineFee / totalAmount));
			}
			if (manageFee != null) {
				costIndicator.setManageFeeRate(roundFourDecimal(manageFee / totalAmount));
			}
			if (profit != null) {
				costIndicator.setProfitRate(roundFourDecimal(profit / totalAmount));
			}
			// 其它费率 = 1 - 各费率之和
			costIndicator.setOtherRate(getOtherRate(costIndicator));
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : setFeeRateDetail
	 * 说明 :设置金额所包含的取费明细费率
	 * 参数 : CostIndicator, IScript, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param costIndicator
	 * @param script
	 * @param totalAmount
	 */
	private void setFeeRateDetail(CostIndicator costIndicator, IScript script, double totalAmount) {
		// The divisor is still the project total, not this component's own amount, so these rates
		// are shares of the whole project cost.
		if (script != null && totalAmount != 0) {
			Double laborFee = script.getValueByName("RGFHJ");
			Double materialFee = script.getValueByName("CLFHJ");
			Double machineFee = script.getValueByName("JXFHJ");
			Double manageFee = script.getValueByName("QGF");
			Double profit = script.getValueByName("LR");

			if (laborFee != null) {
				costIndicator.setLaborFeeRate(roundFourDecimal(laborFee / totalAmount));
			}
			if (materialFee != null) {
				costIndicator.setMaterialFeeRate(roundFourDecimal(materialFee / totalAmount));
			}
			if (machineFee != null) {
				costIndicator.setMachineFeeRate(roundFourDecimal(machineFee / totalAmount));
			}
			if (manageFee != null) {
				costIndicator.setManageFeeRate(roundFourDecimal(manageFee / totalAmount));
			}
			if (profit != null) {
				costIndicator.setProfitRate(roundFourDecimal(profit / totalAmount));
			}

			// The other rate here covers everything outside this component's five fees, including
			// the other components.
			costIndicator.setOtherRate(getOtherRate(costIndicator));
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : getOtherRate
	 * 说明 :其它费率 = 1-人工费率-材料费率-机械费率-管理费率-利润率
	 * 参数 : CostIndicator
	 * 返回值 : Double
	 * </pre>
	 * 
	 * @param costIndicator
	 * @return
	 */
	private Double getOtherRate(CostIndicator costIndicator) {

		// Unset rates count as 0. The rates are already rounded to four places, so the other rate
		// absorbs their rounding; for example, 0.3, 0.4, 0.05, 0.1 and 0.05 leave 0.1.
		Double laborRate = costIndicator.getLaborFeeRate() == null ? 0 : costIndicator
				.getLaborFeeRate();
		Double materialRate = costIndicator.getMaterialFeeRate() == null ? 0 : costIndicator
				.getMaterialFeeRate();
		Double machineRate = costIndicator.getMachineFeeRate() == null ? 0 : costIndicator
				.getMachineFeeRate();
		Double manageRate = costIndicator.getManageFeeRate() == null ? 0 : costIndicator
				.getManageFeeRate();
		Double profitRate = costIndicator.getProfitRate() == null ? 0 : costIndicator
				.getProfitRate();
		return 1 - laborRate - materialRate - machineRate - manageRate - profitRate;
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : roundFourDecimal
	 * 说明 :把双精度的数，保留四位小数
	 * 参数 : double
	 * 返回值 : double
	 * </pre>
	 * 
	 * @param doubleNum
	 * @return
	 */
	private double roundFourDecimal(double doubleNum) {
		// Math.round rounds halves upward. For example, 0.123456 becomes 1234.56, then 1235, then
		// 0.1235.
		return Math.round(doubleNum * 10000) / 10000.0;
	}
}
