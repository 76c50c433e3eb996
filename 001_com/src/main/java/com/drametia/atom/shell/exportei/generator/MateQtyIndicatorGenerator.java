/*
 * Computes material quantity indicators for a template sheet. The sheet's material group ids are
 * looked up, each material in the root project's material list is matched by code to the group
 * entries that add quantity, and its total quantity times each entry's coefficient is summed per
 * group. The group-id keys are then replaced by group names, and each sum is divided by the area
 * when the area is non-zero. The group map is seeded with zeros before summing, and the
 * code-to-group mapping is built once, so the material loop makes no service queries.
 */
package com.drametia.atom.shell.exportei.generator;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.exportei.ExportEIUtils;
import com.drametia.mole.commonservice.jjzb.JJZBService;
import com.drametia.mole.commonservice.jjzb.model.MatGrp;
import com.drametia.mole.commonservice.jjzb.model.MatGrpMat;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MateQtyIndicatorGenerator{

	/**
	 * 
	 * <pre>
	 * 函数名 : generateMaterialQtyIndicator
	 * 说明 :生成材料指标信息
	 * 参数 : Sheet, CostItem, double
	 * 返回值 : 材料工程量指标列表
	 * </pre>
	 * 
	 * @param templateSheet
	 * @param costItem
	 * @param area
	 * @return
	 */
	public Map<String, Double> generateMaterialQtyIndicator(Sheet templateSheet, CostItem costItem,
			double area) {
		String db4oPath = ExportEIUtils.getEIDB4OPath();
		//查询模板对应的材料组id
		List<String> lstMaterialGroupId = JJZBService.queryMaterialGroupIdBySheetId(
				templateSheet.getId(), db4oPath);
		// Null rather than an empty map means there is nothing to report; the same happens below
		// when the root is not a Project or its material list has no children.
		if (lstMaterialGroupId == null || lstMaterialGroupId.size() == 0) {
			return null;
		}

		// Materials come from the whole project's material list, but each quantity is later read
		// for this cost item's id through getAllQty.
		IBaseItem baseItem = costItem.getRoot();
		if (baseItem == null || !(baseItem instanceof Project)) {
			return null;
		}
		Project project = (Project) baseItem;
		MaterialList materialList = project.getMaterialList();

		List<BaseItem> lstBaseItem = materialList.getChildren();
		if (lstBaseItem == null || lstBaseItem.size() == 0) {
			return null;
		}

		//保存材料指标的map
		Map<String, Double> mapMaterialQtyIndicator = new HashMap<String, Double>();
		//初始化map
		initMaterialQtyIndicatorMap(mapMaterialQtyIndicator, lstMaterialGroupId);

		//建立材料和他所有对应组的映射
		Map<String, Set<MatGrpMat>> codeGrpMapping = buildCodeGrpMapping(lstMaterialGroupId,db4oPath);

		// The cast below assumes every child of the material list is a Material.
		for (BaseItem item : lstBaseItem) {
			//当前材料对象
			Material material = (Material) item;

			// A material whose code is in no selected group adds nothing; a code listed in several
			// groups is added to each of them.
			Set<MatGrpMat> mats = codeGrpMapping.get(material.getCode());
			if(mats==null){
				continue;
			}
			addMatsToQtyMap(costItem, material, mats, mapMaterialQtyIndicator);
		}
		return convertMaterialGroupId2CroupName(mapMaterialQtyIndicator,area);
	}

	/**
	 * 把材料的量按组汇总到材料指标map中
	 * @param costItem
	 * @param material
	 * @param mats
	 * @param mapMaterialQtyIndicator
	 */
	private void addMatsToQtyMap(CostItem costItem, Material material, Set<MatGrpMat> mats,
			Map<String, Double> mapMaterialQtyIndicator) {
		for(MatGrpMat matGrpMat:mats){
			// The stored sum is unboxed, so the group number needs an entry seeded by
			// initMaterialQtyIndicatorMap. Example: sum 3.0, coefficient 2 and all quantity 5 give
			// 3.0 + 2 × 5 = 13.0.
			Double sumMaterial = mapMaterialQtyIndicator.get(matGrpMat.getMatGrpNo());
			sumMaterial = sumMaterial + matGrpMat.getQtySumCoef() * material.getAllQty(costItem.getId());
			mapMaterialQtyIndicator.put(matGrpMat.getMatGrpNo(), sumMaterial);
		}
	}

	/**
	 * 建立材料和他所有对应组的映射
	 * @param lstMaterialGroupId
	 * @param db4oPath
	 * @return
	 */
	private Map<String, Set<MatGrpMat>> buildCodeGrpMapping(List<String> lstMaterialGroupId,
			String db4oPath) {
		Map<String, Set<MatGrpMat>> map = new HashMap<String,Set<MatGrpMat>>();
		for(String groupId : lstMaterialGroupId){
			List<MatGrpMat> groups = JJZBService.queryAllAddQtyMatGrpMats(groupId, true, db4oPath);
			// A group with no entries is skipped and keeps its seeded zero.
			if (groups==null) {
				continue;
			}
			addGroupToMap(groups,map);
		}
		return map;
	}

	/**
	 * 按材料编号把组材料加入映射
	 * @param groups
	 * @param map
	 */
	private void addGroupToMap(List<MatGrpMat> groups, Map<String, Set<MatGrpMat>> map) {
		for(MatGrpMat matGrpMat:groups){
			// Entries are indexed by material number so the main loop can look them up by the
			// material's code.
			Set<MatGrpMat> groupNos = map.get(matGrpMat.getmNo());
			if(groupNos == null){
				groupNos =  new HashSet<MatGrpMat>();
				map.put(matGrpMat.getmNo(), groupNos);
			}
			groupNos.add(matGrpMat);
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : initMaterialQtyIndicatorMap
	 * 说明 :初始化材料指标MAP
	 * 参数 : Map<String,Double>, List<String>
	 * 返回值 : void
	 * </pre>
	 * 
	 * @param mapMaterialQtyIndicator
	 * @param lstMaterialGroupId
	 */
	private void initMaterialQtyIndicatorMap(Map<String, Double> mapMaterialQtyIndicator,
			List<String> lstMaterialGroupId) {
		// Because of this seeding, groups that match no material still appear in the result with
		// zero.
		for (String materialGroupId : lstMaterialGroupId) {
			mapMaterialQtyIndicator.put(materialGroupId, 0.0);
		}
	}

	/**
	 * 
	 * <pre>
	 * 函数名 : convertMaterialGroupId2CroupName
	 * 说明 :把map key为material group的id，转成以分部名称
	 * 参数 : Map<String,Double>, double
	 * 返回值 : Map<String,Double>
	 * </pre>
	 * 
	 * @param mapMaterialQtyIndicator
	 * @param area
	 * @return
	 */
	private Map<String, Double> convertMaterialGroupId2CroupName(
			Map<String, Double> mapMaterialQtyIndicator, double area) {
		// For a zero area the raw sums are kept; otherwise each becomes a per-area figure, e.g.
		// 120 over an area of 60 gives 2.0.
		boolean needsCalc = !NumberUtil.doubleIsZero(area);
		Map<String, Double> mapNewMaterialQtyIndicator = new HashMap<String, Double>();
		for (String materialGroupId : mapMaterialQtyIndicator.keySet()) {
			MatGrp matGrp = JJZBService.queryMatGrp(materialGroupId, ExportEIUtils.getEIDB4OPath());
			// Groups the service cannot resolve are dropped, and groups sharing a name overwrite
			// one another.
			if (matGrp != null) {
				Double qty = mapMaterialQtyIndicator.get(materialGroupId);
				if(needsCalc && qty!=null){
					qty = qty/area;
				}
				mapNewMaterialQtyIndicator.put(matGrp.getName(), qty);
			}
		}
		return mapNewMaterialQtyIndicator;
	}
}
