package com.drametia.atom.shell.exportei.generator;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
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
 * Sums quota quantities and amounts into the groups a template sheet selects. Quotas that match no
 * selected group go to the "other" entry.
 */
public class GrpQtyIndicatorGenerator{

	/**
	 * 经济指标接口
	 */
	private IExportJJZBListener indicatorQuantityListener;

	/**
	 * 构造函数
	 * 
	 * @param indicatorQuantityListener
	 */
	public GrpQtyIndicatorGenerator(IExportJJZBListener indicatorQuantityListener) {
		this.indicatorQuantityListener = indicatorQuantityListener;
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : generateGrpQtyIndicator
	 * 说明 :生成分部分项工程量指标信息
	 * 参数 : Sheet, CostItem
	 * 返回值 : 工程量指标列表
	 * </pre>
	 * 
	 * @param templateSheet
	 * @param costItem
	 * @return
	 */
	public Map<String, QtyCostIndicator> generateGrpQtyIndicator(Sheet templateSheet,
			CostItem costItem) {

		String db4oPath = ExportEIUtils.getEIDB4OPath();

		// A null or empty group list, or a cost item without GrpListing children, returns null
		// instead of an empty map.
		List<String> lstGroupId = JJZBService.queryGroupIdBySheetId(templateSheet.getId(), db4oPath);

		if (lstGroupId == null || lstGroupId.size() == 0) {
			return null;
		}
		// 查询清单子项
		Class<?>[] grpListingTypes = new Class<?>[] { GrpListing.class };
		List<BaseItem> lstGrpListings = costItem.getChildItemByClass(grpListingTypes,
				grpListingTypes);

		if (lstGrpListings == null || lstGrpListings.isEmpty()) {
			return null;
		}
		Class<?>[] quotaTypes = new Class<?>[] { Quota.class };

		// 查询定额子项
		List<BaseItem> lstQuotas = new ArrayList<BaseItem>();
		// Quotas are gathered across all listings first so that the progress step can be based on
		// their total count.
		for (BaseItem grpListing : lstGrpListings) {
			// 查询该清单下的定额
			List<BaseItem> lstBaseItem = grpListing.getChildItemByClass(quotaTypes, quotaTypes);
			if (lstBaseItem == null || lstBaseItem.size() == 0) {
				continue;
			}
			// 把查询出的定额加到列表里
			lstQuotas.addAll(lstBaseItem);
		}

		// Counts the quotas processed since the last progress update.
		int count = 0;
		Map<String, QtyCostIndicator> mapGrpQtyIndicator = new HashMap<String, QtyCostIndicator>();

		// 初始化
		initGrpQtyIndicatorMap(mapGrpQtyIndicator, lstGroupId);
		for (BaseItem baseItem : lstQuotas) {

			count++;
			double indicatorQuantity = indicatorQuantityListener.getIndicatorQuantity();
			// Integer division triggers an update once the count reaches a tenth of the list, for
			// example every 25 quotas out of 250. With fewer than 10 quotas, every quota triggers
			// one. The list is never empty inside this loop, so the size is never 0.
			if (10 * count / lstQuotas.size() >= 1) {
				indicatorQuantityListener.updateProgress("分析分部分项工程费指标", 1);
				count = 0;
			}
			// 定额对象
			Quota quota = (Quota) baseItem;

			// 对应的清单模板在该定额下的分部信息
			List<GroupQuota> lstGroupQuota = JJZBService.queryGrpQuotas(quota.getQuotaDef(),
					quota.getCode(), db4oPath);
			// Always present, because initGrpQtyIndicatorMap adds the "other" key.
			QtyCostIndicator otherQtyCostIndicator = mapGrpQtyIndicator.get("other");
			// 判断是否有值
			if (lstGroupQuota != null) {
				// 取得配置分部id和模板选择的分部匹配的分部信息。
				GroupQuota groupQuota = getMatchGroupQuota(lstGroupId, lstGroupQuota);

				if (groupQuota != null) {
					// Never null, because the matched group number came from lstGroupId and every
					// id in it was seeded into the map.
					QtyCostIndicator qtyCostIndicator = mapGrpQtyIndicator.get(groupQuota
							.getGrpNo());
					// When the group does not add quantity, the quantity goes to "other" but the
					// amount still goes to the group.
					if (groupQuota.isIfAddQty()) {
						sumQtyIndicator(qtyCostIndicator, quota, groupQuota, indicatorQuantity);
					} else {
						sumQtyIndicator(otherQtyCostIndicator, quota, indicatorQuantity);
					}
					sumTotalIndicator(qtyCostIndicator, quota, indicatorQuantity);
					// Skips the fallback below so that the quota is counted only once.
					continue;
				}
			}
			sumQtyIndicator(otherQtyCostIndicator, quota, indicatorQuantity);
			sumTotalIndicator(otherQtyCostIndicator, quota, indicatorQuantity);
		}

		//转换为分部名称为key的map
		return convertGroupId2CroupName(mapGrpQtyIndicator);
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : initGrpQtyIndicatorMap
	 * 说明 : 初始分部分项工程费MAP
	 * 参数 : Map<String,QtyCostIndicator>, List<String>
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param mapGrpQtyIndicator
	 * @param lstGroupId
	 */
	private void initGrpQtyIndicatorMap(Map<String, QtyCostIndicator> mapGrpQtyIndicator,
			List<String> lstGroupId) {
		for (String groupId : lstGroupId) {
			// Every selected group starts with an empty indicator, so groups without quotas still
			// appear in the result.
			mapGrpQtyIndicator.put(groupId, new QtyCostIndicator());
		}
		mapGrpQtyIndicator.put("other", new QtyCostIndicator());
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : getMatchGroupQuota
	 * 说明 : 根据用户选择的分部id，取得和定额对应的分部信息
	 * 参数 : List<String>, List<GroupQuota>
	 * 返回值 : GroupQuota
	 * </pre>
	 * 
	 * @param lstGroupId
	 * @param lstGroupQuota
	 * @return
	 */
	private GroupQuota getMatchGroupQuota(List<String> lstGroupId, List<GroupQuota> lstGroupQuota) {
		// The first entry whose group is selected wins, so the order of lstGroupQuota decides
		// between several selected groups.
		for (GroupQuota groupQuota : lstGroupQuota) {
			if (lstGroupId.indexOf(groupQuota.getGrpNo()) >= 0) {
				return groupQuota;
			}
		}
		return null;
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : sumQtyIndicator
	 * 说明 :汇总工程量指标
	 * 参数 : QtyCostIndicator, Quota, GroupQuota, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param qtyCostIndicator
	 * @param quota
	 * @param groupQuota
	 * @param indicatorQuantity
	 */
	private void sumQtyIndicator(QtyCostIndicator qtyCostIndicator, Quota quota,
			GroupQuota groupQuota, double indicatorQuantity) {
		// 汇总工程量
		double sumQty = qtyCostIndicator.getQty() + quota.getQty() * groupQuota.getQtySumCoef();
		// The quantity is scaled by the group's coefficient; for example, 120 at coefficient 0.5
		// adds 60. The indicator is then recomputed from the running total each time.
		qtyCostIndicator.setQty(sumQty);

		// 工程量指标=工程量/指标数量
		if (indicatorQuantity != 0) {
			// For example, 60 over an indicator quantity of 2,000 gives 0.03.
			qtyCostIndicator.setQtyIndicator(sumQty / indicatorQuantity);
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : sumQtyIndicator
	 * 说明 :汇总工程量指标
	 * 参数 : QtyCostIndicator, Quota, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param qtyCostIndicator
	 * @param quota
	 * @param indicatorQuantity
	 */
	private void sumQtyIndicator(QtyCostIndicator qtyCostIndicator, Quota quota,
			double indicatorQuantity) {
		// 汇总工程量
		double sumQty = qtyCostIndicator.getQty() + quota.getQty();
		qtyCostIndicator.setQty(sumQty);

		// 工程量指标=工程量/指标数量
		if (indicatorQuantity != 0) {
			qtyCostIndicator.setQtyIndicator(sumQty / indicatorQuantity);
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : sumTotalIndicator
	 * 说明 :汇总造价指标
	 * 参数 : QtyCostIndicator, Quota, double
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param qtyCostIndicator
	 * @param quota
	 * @param indicatorQuantity
	 */
	private void sumTotalIndicator(QtyCostIndicator qtyCostIndicator, Quota quota,
			double indicatorQuantity) {
		// 汇总造价
		double sumTotal = qtyCostIndicator.getAmount() + quota.getTotal();
		qtyCostIndicator.setAmount(sumTotal);

		// 造价指标 = 金额/指标数量
		if (indicatorQuantity != 0) {
			qtyCostIndicator.setAmountIndicator(sumTotal / indicatorQuantity);
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : convertGroupId2CroupName
	 * 说明 :把分部id转成分部名称
	 * 参数 : Map<String,QtyCostIndicator>
	 * 返回值 : Map<String,QtyCostIndicator>
	 * </pre>
	 * 
	 * @param mapGrpQtyIndicator
	 * @return
	 */
	private Map<String, QtyCostIndicator> convertGroupId2CroupName(
			Map<String, QtyCostIndicator> mapGrpQtyIndicator) {
		Map<String, QtyCostIndicator> mapNewGrpQtyIndicator = new HashMap<String, QtyCostIndicator>();
		for (String groupId : mapGrpQtyIndicator.keySet()) {
			// "other" is renamed to "其他". Groups sharing a name, including one named "其他",
			// overwrite each other, and only one of them is kept.
			if (groupId.equals("other")) {
				mapNewGrpQtyIndicator.put("其他", mapGrpQtyIndicator.get(groupId));
				continue;
			}
			Group group = JJZBService.queryGroup(groupId, ExportEIUtils.getEIDB4OPath());
			// Groups that cannot be found are dropped from the result together with their totals.
			if (group != null) {
				mapNewGrpQtyIndicator.put(group.getName(), mapGrpQtyIndicator.get(groupId));
			}
		}
		return mapNewGrpQtyIndicator;
	}
}
