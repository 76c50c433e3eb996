/*
 * Builds the measure-item cost indicators for one cost item. It first looks up the indicator
 * groups of a template sheet through JJZBService. It then collects every Quota under the cost
 * item's StepCost children and adds each quota's total to the first matching group's
 * QtyCostIndicator. Finally it re-keys the result from group id to group name and adds one more
 * entry that sums seven named fee values. Each indicator holds an amount and that amount divided
 * by the indicator quantity, which comes from the listener, which also receives progress updates
 * during the quota loop.
 */
package com.drametia.atom.shell.exportei.generator;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.exportei.ExportEIUtils;
import com.drametia.atom.shell.exportei.QtyCostIndicator;
import com.drametia.atom.shell.exportei.composite.IExportJJZBListener;
import com.drametia.mole.commonservice.jjzb.JJZBService;
import com.drametia.mole.commonservice.jjzb.model.Group;
import com.drametia.mole.commonservice.jjzb.model.GroupQuota;
import com.drametia.mole.commonservice.jjzb.model.Sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 措施项目费指标
 */
public class StepCostIndicatorGenerator {
	
	/**
	 * Supplies the divisor used for every amount indicator and receives progress messages; it is
	 * used in each generate call, so it must not be null.
	 */
	private IExportJJZBListener indicatorQuantityListener;
	
	public StepCostIndicatorGenerator(IExportJJZBListener indicatorQuantityListener) {
		this.indicatorQuantityListener = indicatorQuantityListener;
	}
	
	/**
	 * A null inner result (no groups for the sheet, or no step costs) becomes an empty map, so the
	 * returned map always holds at least the "不可竞争费用" entry.
	 */
	public Map<String, QtyCostIndicator> generateStepCostIndicator(Sheet templateSheet, CostItem costItem) {
		Map<String, QtyCostIndicator> mapStepCostIndicator = generateStepCostIndicator(templateSheet.getId(), costItem);
		if (mapStepCostIndicator == null) {
			mapStepCostIndicator = new HashMap<String, QtyCostIndicator>();
		}
		
		addNonCompetitiveFee(mapStepCostIndicator, costItem);
		
		return mapStepCostIndicator;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, QtyCostIndicator> generateStepCostIndicator(String sheetId, CostItem costItem) {
		
		// The same database path is passed to every JJZBService query in this run.
		String db4oPath = ExportEIUtils.getEIDB4OPath();
		List<String> lstGroupId = JJZBService.queryGroupIdBySheetId(sheetId, db4oPath);
		if (lstGroupId == null || lstGroupId.size() == 0) {
			return null;
		}
		
		List<BaseItem> lstStepCosts = getStepCosts(costItem);
		if (lstStepCosts == null || lstStepCosts.isEmpty()) {
			return null;
		}
		
		// Quotas from all step costs are flattened into one list, so quotas are matched to groups
		// without regard to which step cost they came from.
		Class[] quotaTypes = {Quota.class};
		List<BaseItem> lstQuotas = new ArrayList<BaseItem>();
		for (BaseItem stepCost : lstStepCosts) {
			List<BaseItem> lstBaseItem = stepCost.getChildItemByClass(quotaTypes, quotaTypes);
			if (lstBaseItem == null || lstBaseItem.size() == 0) {
				continue;
			}
			lstQuotas.addAll(lstBaseItem);
		}
		
		int count = 0;
		// 项目费指标
		Map<String, QtyCostIndicator> mapStepCostIndicator = new HashMap<String, QtyCostIndicator>();
		// Every group id gets an indicator before the loop, so the get below finds one for any
		// group number that getMatchGroupQuota returns, because it returns only group numbers
		// contained in lstGroupId.
		initStepCostIndicatorMap(mapStepCostIndicator, lstGroupId);
		for (BaseItem baseItem : lstQuotas) {
			count++;
			// Integer division makes this fire once count reaches a tenth of the list size, for
			// example with 25 quotas 10*3/25 = 1, so progress advances every 3 quotas; with 10 or
			// fewer quotas it fires on every quota.
			if (10 * count / lstQuotas.size() >= 1) {
				indicatorQuantityListener.updateProgress("分析措施项目费指标", 1);
				count = 0;
			}
			Quota quota = (Quota)baseItem;
			List<GroupQuota> lstGroupQuota = JJZBService.queryGrpQuotas(quota.getQuotaDef(), quota.getCode(), db4oPath);
			if (lstGroupQuota == null) {
				continue;
			}
			// When a quota belongs to several of the sheet's groups, only the first in
			// lstGroupQuota's order receives its total.
			GroupQuota groupQuota = getMatchGroupQuota(lstGroupId, lstGroupQuota);
			if (groupQuota == null) {
				continue;
			}
			
			QtyCostIndicator qtyCostIndicator = mapStepCostIndicator.get(groupQuota.getGrpNo());
			sumTotalIndicator(qtyCostIndicator, quota);
		}
		
		// Groups with no quota keep a zero indicator and are still returned.
		return convertGroupId2CroupName(mapStepCostIndicator);
	}

	private void initStepCostIndicatorMap(Map<String, QtyCostIndicator> mapStepCostIndicator, List<String> lstGroupId) {
		for (String groupId : lstGroupId) {
			mapStepCostIndicator.put(groupId, new QtyCostIndicator());
		}
	}

	/**
	 * Linear scan; returns null when none of the quota's groups belongs to the sheet.
	 */
	private GroupQuota getMatchGroupQuota(List<String> lstGroupId, List<GroupQuota> lstGroupQuota) {
		for (GroupQuota groupQuota : lstGroupQuota) {
			if (lstGroupId.indexOf(groupQuota.getGrpNo()) >= 0) {
				return groupQuota;
			}
		}
		
		return null;
	}
	
	/**
	 * The amount indicator is recomputed from the running sum each time, so it always equals
	 * amount divided by quantity; for example totals 100 and 50 with quantity 30 give 150/30 = 5.
	 * With quantity 0 the indicator is left unset, and unlike the fee entry these values are not
	 * rounded.
	 */
	private void sumTotalIndicator(QtyCostIndicator qtyCostIndicator, Quota quota) {
		double indicatorQuantity = indicatorQuantityListener.getIndicatorQuantity();
		double sumTotal = qtyCostIndicator.getAmount() + quota.getTotal();
		qtyCostIndicator.setAmount(sumTotal);
		if (indicatorQuantity != 0) {
			qtyCostIndicator.setAmountIndicator(sumTotal / indicatorQuantity);
		}
	}
	
	/**
	 * Ids whose group is not found are dropped; if two ids share a name, the later one in the
	 * map's iteration overwrites the earlier.
	 */
	private Map<String, QtyCostIndicator> convertGroupId2CroupName(Map<String, QtyCostIndicator> mapStepCostIndicator) {
		
		Map<String, QtyCostIndicator> mapNewStepCostIndicator = new HashMap<String, QtyCostIndicator>();
		for(String groupId : mapStepCostIndicator.keySet()) {
			Group group = JJZBService.queryGroup(groupId, ExportEIUtils.getEIDB4OPath());
			if (group == null) {
				continue;
			}
			
			mapNewStepCostIndicator.put(group.getName(), mapStepCostIndicator.get(groupId));
		}
		
		return mapNewStepCostIndicator;
	}
	
	/**
	 * Both values are rounded to four decimals, and the fixed key overwrites any group whose name
	 * is the same.
	 */
	private void addNonCompetitiveFee(Map<String, QtyCostIndicator> mapStepCostIndicator, CostItem costItem) {
		QtyCostIndicator qtyCostIndicator = new QtyCostIndicator();
		double nonCompetitiveFee = sumNonCompetitiveFee(costItem);
		double indicatorQuantity = indicatorQuantityListener.getIndicatorQuantity();
		qtyCostIndicator.setAmount(roundFourDecimal(nonCompetitiveFee));
		if (indicatorQuantity != 0) {
			double amountIndicator = roundFourDecimal(nonCompetitiveFee / indicatorQuantity);
			qtyCostIndicator.setAmountIndicator(amountIndicator);
		}
		
		mapStepCostIndicator.put("不可竞争费用", qtyCostIndicator);
	}
	
	/**
	 * 获取措施项目
	 * @param costItem
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<BaseItem> getStepCosts(CostItem costItem) {
		// Only StepCost items are collected, and the same class array is passed as both filter
		// arguments.
		Class[] stepCostTypes = {StepCost.class};
		return costItem.getChildItemByClass(stepCostTypes, stepCostTypes);
	}
	
	/**
	 * Adds the totals of all step costs of the cost item; returns 0 when it has none.
	 */
	public double sumTotal(CostItem costItem) {
		double total = 0;
		List<BaseItem> lstStepCosts = getStepCosts(costItem);
		if (lstStepCosts == null || lstStepCosts.isEmpty()) {
			return total;
		}
		
		for (BaseItem baseItem : lstStepCosts) {
			StepCost stepCost = (StepCost)baseItem;
			total += stepCost.getTotal();
		}
		
		return total;
	}
	
	private double sumNonCompetitiveFee(CostItem costItem) {
		double nonCompetitiveFee = 0;
		List<BaseItem> lstStepCosts = getStepCosts(costItem);
		if (lstStepCosts == null || lstStepCosts.isEmpty()) {
			return nonCompetitiveFee;
		}
		
		for (BaseItem baseItem : lstStepCosts) {
			StepCost stepCost = (StepCost)baseItem;
			nonCompetitiveFee += sumNonCompetitiveFee(stepCost);
		}
		
		return nonCompetitiveFee;
	}
	
	/**
	 * Seven named values are added, and a value that is missing (null) counts as zero.
	 */
	private double sumNonCompetitiveFee(StepCost stepCost) {
		double nonCompetitiveFee = 0;
		// 环境保护费
		Double environmentalFee = stepCost.getValueByName("HJBHF");
		// 文明施工费
		Double civilConstructFee = stepCost.getValueByName("WMSGF");
		// 安全施工费
		Double securConstructFee = stepCost.getValueByName("AQSGF");
		// 临时设施费
		Double tempFacilityFee = stepCost.getValueByName("LSSSF");
		// 优质工程费
		Double highQualProjectFee = stepCost.getValueByName("YZGCZJF");
		 // 安全文明施工费
		Double aqwmsgFee = stepCost.getValueByName("AQWMSGF");
		 // 大型机械进出场及安拆费
		Double axjxFee = stepCost.getValueByName("DXJXJCF");
		
		nonCompetitiveFee += environmentalFee == null ? 0: environmentalFee.doubleValue();
		nonCompetitiveFee += civilConstructFee == null ? 0: civilConstructFee.doubleValue();
		nonCompetitiveFee += securConstructFee == null ? 0: securConstructFee.doubleValue();
		nonCompetitiveFee += tempFacilityFee == null ? 0: tempFacilityFee.doubleValue();
		nonCompetitiveFee += highQualProjectFee == null ? 0: highQualProjectFee.doubleValue();
		nonCompetitiveFee += aqwmsgFee == null ? 0: aqwmsgFee.doubleValue();
		nonCompetitiveFee += axjxFee == null ? 0: axjxFee.doubleValue();
		
		return nonCompetitiveFee;
	}
	
	private double roundFourDecimal (double doubleNum) {
		// For example 1.23456 becomes 12345.6, which rounds to 12346 and divides back to 1.2346.
		return Math.round(doubleNum * 10000) / 10000d;
	}
}
