/*
 * Snapshots the control totals (ctrlTotal) of every CalcCostItem under one SpecListing's cost
 * tabs, together with that listing's "FX" group total, and later spreads each snapshotted total
 * over the matching items found across all SpecListings of the unit project. The constructor fills
 * the snapshot through backup. The static dealWithCtrlTotal is then run over a list of snapshots:
 * it groups the current items by the same code+"_"+costTab code key and hands each group to
 * distributeCtrlTotal and setCtrlTotal. Values are taken at construction time, so later edits to
 * the listing do not reach the snapshot.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 控制价格备份数据结构
 */
public class CtrlPriceBackupData {
	
	/**
	 * Number of decimal places kept when a share is rounded, 2 here.
	 */
	private static int DEFAULT_PRECISION = 2;//默认精度
	
	/** key: {@link CalcCostItem} code+"_"+costTab code, value: 控制总计 */
	private Map<String, Double> map;
	
	private UnitProject unitProject;
	
	/**
	 * The "FX" group total of the backed-up listing, read at construction; it is the denominator
	 * of every proportional share.
	 */
	private double grpListingTotal; 
	
	public CtrlPriceBackupData(UnitProject unitProject, SpecListing specListing) {
		this.unitProject = unitProject;
		
		GrpListing fx = (GrpListing)specListing.getObjectByName("FX"); //分项
		grpListingTotal = fx.getTotal();
		backup(specListing);
	}
	
	/**
	 * 备份数据
	 * @param specListing 特征-分部分项
	 */
	private void backup(SpecListing specListing) {
		// A fresh map is made on each call. A listing with no cost tabs leaves it empty, and
		// dealWithCtrlTotal then returns without changes because of its isMapEmpty check.
		map = new HashMap<String, Double>();
		List<CostTab> costTabList = CostLevelChangeUtil.getCostTabList(specListing);
		if(CollectionUtil.isEmpty(costTabList)) {
			return;
		}
		
		for(CostTab costTab : costTabList) {
			List<CalcCostItem> children = TypeCastUtil.filterAndCastToType(costTab.getChildren(), CalcCostItem.class);
			if(CollectionUtil.isEmpty(children)) {
				continue;
			}
			
			String costTabCode = costTab.getCode();
			for(CalcCostItem calcIssue : children) {
				String key = genKey(calcIssue.getCode(), costTabCode);
				// Items that share both code and cost tab code collapse to one key, so a later
				// item overwrites the earlier one's total.
				map.put(key, calcIssue.getCtrlTotal());
			}
		}
		
	}
	
	/**
	 * Builds the shared key: code "A1" and cost tab "T2" give "A1_T2". backup and
	 * collectAllCalcCostItem both use this form, so their lookups match.
	 */
	private static String genKey(final String code, final String costTabCode) {
		return new StringBuilder().append(code).append("_").append(costTabCode).toString();
	}
	
	
	/**
	 * 处理所有特征的控制总价
	 * @param datas
	 */
	public static void dealWithCtrlTotal(List<CtrlPriceBackupData> datas) {
		if(CollectionUtil.isEmpty(datas)) {
			return;
		}
		
		
		for(CtrlPriceBackupData data : datas) {
			dealWithCtrlTotal(data);
		}
		
	}
	
	/**
	 * 处理 {@code CalcCostItem} 控制总计
	 * @param data {@link CtrlPriceBackupData}
	 */
	private static void dealWithCtrlTotal(CtrlPriceBackupData data) {
		List<BaseItem> children = data.unitProject.getChildren();
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		
		//完全匹配的单项
		Map<String, Tuples<Double, CalcCostItem>> ctrlItemMap = new HashMap<String, Tuples<Double, CalcCostItem>>();
		// Grouping uses the unit project's current SpecListings. A key found in several listings
		// ends up with several items in one group, in the order the children and cost tabs are
		// visited, and that order decides which item takes the rounding residue.
		Map<String, Double> ctrlPriceMap = data.map;
		/**
		 * 遍历单位工程下的特征，收集备份中存在对应key的 {@link CalcCostItem}，并按照 code+"_"+costTab code 进行分组
		 */
		for(BaseItem bi : children) {
			if(!(bi instanceof SpecListing)) {
				continue;
			}
			
			SpecListing specListing = (SpecListing)bi;
			
			List<CostTab> costTabList = CostLevelChangeUtil.getCostTabList(specListing);
			if(CollectionUtil.isEmpty(costTabList)) {
				continue;
			}
			
			GrpListing fx = (GrpListing)specListing.getObjectByName("FX"); //分项
			// Each listing's own current "FX" total is stored with its items and becomes the
			// numerator of their share.
			double origGrpListingTotal = fx.getTotal();
			
			for(CostTab costTab : costTabList) {
				collectAllCalcCostItem(costTab, origGrpListingTotal, ctrlPriceMap, ctrlItemMap);
			}
		}
		
		//更新实际分配的控制总计
		if(CollectionUtil.isMapEmpty(ctrlItemMap) || CollectionUtil.isMapEmpty(ctrlPriceMap)) {
			return;
		}
		
		/**
		 *  控制总计不为0， 按比例分配,分配规则为：
		 *  原控制总计 * 分配比例（所在特征的分项合计 / 原分项合计) = 本单项控制总计
		 *  分配结果精度，小数位2位
		 *  如果余额不为0，则前项舍余直到最后一项合计合并到最后一项完成调平
		 */
		distributeCtrlTotal(ctrlPriceMap, data.grpListingTotal, ctrlItemMap);
		
	}
	
	/**
	 *  控制总计不为0， 按比例分配,分配规则为：
	 *  原控制总计 * 分配比例（所在特征的分项合计 / 原分项合计) = 本单项控制总计
	 *  分配结果精度，小数位2位
	 *  如果余额不为0，则舍余直到最后一项合计合并到最后一项完成调平
	 * @param ctrlPriceMap
	 * @param origGrpListingTotal
	 * @param ctrlItemMap 
	 */
	private static void distributeCtrlTotal(Map<String, Double> ctrlPriceMap,double origGrpListingTotal,Map<String, Tuples<Double, CalcCostItem> > ctrlItemMap) {
		Set<Map.Entry<String, Tuples<Double, CalcCostItem> > > entrySet = ctrlItemMap.entrySet();
		for(Map.Entry<String, Tuples<Double, CalcCostItem> > entry : entrySet) {
			String key = entry.getKey();
			Double ctrlTotal = ctrlPriceMap.get(key);
			// A backed-up total that NumberUtil treats as zero is skipped, so the group's items
			// keep their current ctrlTotal.
			if(NumberUtil.doubleIsZero(ctrlTotal)) {//不存在0
				continue;
			}
			
			setCtrlTotal(entry.getValue(), ctrlTotal, origGrpListingTotal);
		}
	}
	
	/**
	 * 对ctrlTotal按各单项所在特征的分项合计占原分项合计(origGrpListingTotal)的比例分配到每个单项的控制价格(ctrlTotal)， 精度为小数点后2位
	 * @param tuples 分配比例， 以及原单项造价信息key-{@link Double}-所在特征的分项合计 value-{@link CalcCostItem}
	 * @param ctrlTotal 控制总计
	 * @param origGrpListingTotal 原分项合计
	 */
	private static void setCtrlTotal(Tuples<Double, CalcCostItem> tuples, double ctrlTotal, double origGrpListingTotal) {
		int size = tuples.size();
		// A single matching item gets the whole backed-up total, without applying its listing's
		// ratio.
		if(size == 1) {
			Tuple<Double, CalcCostItem> tuple = tuples.get(0);
			CalcCostItem calctem = tuple.right();
			calctem.setCtrlTotal(ctrlTotal);
			
			return;
		}
		
		//原单位造价总计为0，则平均分配
		if(NumberUtil.doubleIsZero(origGrpListingTotal)){//原单位总价为0，则平均分配，小数点精度2，不足则在最后一项补充
			// Equal split when the base is zero. For 100 over 3 items, 33.333… is cut to 33.33 for
			// the first two, and the last gets 100 − 66.66 = 33.34, so the sum stays 100.
			double value = ctrlTotal / size;
			double aveCtrlTotal = FuncMath.roundFloorTo(value, DEFAULT_PRECISION);
			
			double lastCtrlTotal = ctrlTotal - aveCtrlTotal * (size-1);
			
			for(int i = 0; i < size-1; i++) {
				CalcCostItem calctem = tuples.get(i).right();
				calctem.setCtrlTotal(aveCtrlTotal);
			}
			
			//末尾补充
			CalcCostItem calctem = tuples.get(size-1).right();
			calctem.setCtrlTotal(lastCtrlTotal);
			
			return ;
		}
		
		
		// 原单位总价不为0，则按比例进行， 小数点精度2，不足则在最后一项补充
		double tempCtrlSum = 0;// 临时保存控制价格累计
		for (int i = 0; i < size - 1; i++) {
			Tuple<Double, CalcCostItem> tuple = tuples.get(i);
			CalcCostItem calctem = tuple.right();

			// Share = own listing's FX total / original FX total × backed-up total. For example,
			// 100 / 300 × 100 = 33.333…, which is cut to 33.33.
			double value = FuncMath.roundFloorTo(tuple.left() / origGrpListingTotal * ctrlTotal, DEFAULT_PRECISION);// 向下取位2
			calctem.setCtrlTotal(value);

			tempCtrlSum += value;
		}

		// 将余额补充到最后一项
		double residueValue = FuncMath.roundFloatTo(ctrlTotal - tempCtrlSum, DEFAULT_PRECISION);
		CalcCostItem calctem = tuples.get(size - 1).right();
		calctem.setCtrlTotal(residueValue);
	}
	
	/**
	 * 收集所有算量单项
	 * @param costTab
	 * @param total 所在特征的分项合计
	 * @param ctrlPriceMap 备份的控制总计
	 * @param ctrlItemMap 备份中存在对应key的 {@link CalcCostItem}, 以 code+"_"+costTab code 分组 
	 */
	private static void collectAllCalcCostItem(final CostTab costTab, final double total, Map<String, Double> ctrlPriceMap, Map<String, Tuples<Double, CalcCostItem> > ctrlItemMap) {
		List<CalcCostItem> children = TypeCastUtil.filterAndCastToType(costTab.getChildren(), CalcCostItem.class);
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		
		String costTabCode = costTab.getCode();
		for(CalcCostItem calcCostItem : children) {
			String key = genKey(calcCostItem.getCode(), costTabCode);
			// Items whose key has no snapshot entry are not collected and keep their current
			// ctrlTotal.
			if(!ctrlPriceMap.containsKey(key)) {
				continue;
			}
			
			Tuples<Double, CalcCostItem> items = ctrlItemMap.get(key);//数据格式{@link Double} 总计  {@link CalcCostItem} 当前项
			if (items == null) {
				items = Tuples.<Double, CalcCostItem>create();
				ctrlItemMap.put(key, items);
			} 
			items.add(total, calcCostItem);
			
		}
	}

}
