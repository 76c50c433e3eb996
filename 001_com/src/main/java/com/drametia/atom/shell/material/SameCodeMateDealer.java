/*
 * Resolves materials that share a code. genSameCodeProblemListings turns the code-keyed map given
 * at construction into a listing-quota-content tree for the user to pick materials in.
 * dealSameCodeMate then gives each confirmed material that differs from its content's current one
 * a new sub code, queues a replace adjustment per quota, sorts and applies them, and finally
 * renumbers same-code materials no quota uses and recalculates the project.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SameCodeMateDealer {
	
	/**
	 * Material groups looked up by the upper-cased key built in genFullMateCode.
	 */
	private Map<String, List<Material>> mateMap;

	public SameCodeMateDealer(Map<String, List<Material>> mateMap) {
		this.mateMap = mateMap;
	}
	
	/**
	 * 取同编码材料表项
	 * @param mate
	 * @return
	 */
	public List<Material> getSameCodeMateList(Material mate) {
		// Example: code C01 with sub code a gives key C01_A; a key absent from the map yields
		// null, not an empty list.
		String genFullMateCode = genFullMateCode(mate).toUpperCase();
		return mateMap.get(genFullMateCode);
	}
	/**
	 * 生成主材全编码
	 * @param mate
	 * @return
	 */
	private String genFullMateCode(Material mate) {
		return new StringBuilder(String.valueOf(mate.getCode())).append("_")
				.append(mate.getSubCode()).toString();
	}
	
	/**
	 * 处理同编码材料
	 * @param prj 项目
	 * @param pListings 存在同编码的清单列表
	 */
	public void dealSameCodeMate(Project prj, ProblemListing[] pListings){
		MaterialList materialList = prj.getMaterialList();
		// Highest sub code handed out per material code in this pass, shared across all contents
		// so numbers keep rising.
		Map<String, Integer> mateSubCodeMap = new HashMap <String, Integer>();
		Map<Quota, List<String>> quotaAdjMap = new HashMap <Quota, List<String>>();
		// Confirmed materials already renumbered, so one chosen by several contents is renumbered
		// once.
		Set<Material> dealMateSet = new HashSet <Material>();
		if(!CollectionUtil.isEmpty(pListings)){
			for(ProblemListing problemListing:pListings){
				List<ProblemQuota> pQuotas = problemListing.getQuotas();
				for(ProblemQuota problemQuota:pQuotas){
					List<ProblemContent> pContents = problemQuota.getContents();
					for(ProblemContent pContent:pContents){
						dealSameCodeMate(materialList, mateSubCodeMap, dealMateSet, quotaAdjMap,problemQuota, pContent);
					}
				}
			}
			// Sorting and the queued quota adjustments run only when problem listings were given;
			// the unreferenced pass below runs regardless.
			materialList.sort();
			doQuotaAdjust(quotaAdjMap);
		}
		dealNoRefSameCodeMate(prj, materialList);
	}

	/**
	 * 处理没有被引用的同编码主材
	 * @param materialList
	 */
	public void dealNoRefSameCodeMate(Project prj, MaterialList materialList) {
		// Keeps its own counter, separate from the one used for confirmed materials.
		Map<String, Integer> mateSubCodeMap = new HashMap <String, Integer>();
		Map<String, List<Material>> sameCodeGrp = materialList.getSameCodeMateList();
		if(sameCodeGrp.isEmpty()){
			return;
		}
		Set<String> keySet = sameCodeGrp.keySet();
		for(Iterator<String> iterator = keySet.iterator();iterator.hasNext();){
			String fullCode = iterator.next();
			List<Material> mateList = sameCodeGrp.get(fullCode);
			for(Material material:mateList){
				// Materials still used by a quota or a quota's content are left alone; only
				// unreferenced duplicates get fresh sub codes.
				if(containContentObserver(material)){
					continue;
				}
				
				String newMateSubCode = "";
				String code = material.getCode();
				//如果已有该主材处理点，获取该材料最大子号危 +1
				if(mateSubCodeMap.containsKey(code)){
					//取最大子号并+1
					Integer maxSubCode = mateSubCodeMap.get(code)+1;
					//更新最大子号
					mateSubCodeMap.put(code, maxSubCode);
					// Example: if genMaxSubCode first returned a string reading 3 for this code,
					// the next unreferenced material with that code gets formateSubCode(4), then
					// 5, and so on.
					newMateSubCode = materialList.formateSubCode(maxSubCode);
				}else{
					newMateSubCode = materialList.genMaxSubCode(code);
					// The string from genMaxSubCode must parse as an integer, or Integer.valueOf
					// throws NumberFormatException.
					mateSubCodeMap.put(code, Integer.valueOf(newMateSubCode));
				}
				material.setSubCode(newMateSubCode);
			}
		}
		// Re-sorts, recounts material quantities and recalculates the project; an empty group map
		// returns before any of this.
		materialList.sort();
		materialList.reStatisticMateQty();
		prj.calc();
		
	}

	/**
	 * 判断材料是否被定额或定额下的内容引用
	 * @param material
	 * @return 
	 */
	private boolean containContentObserver(Material material) {
		// Returns false for null; otherwise true as soon as an observer is a Quota, or a Content
		// whose owner is a Quota.
		if(material == null){
			return false;
		}
		List<IMessage> observerList = material.getObserverList();
		for(IMessage iMessage:observerList){
			if(iMessage instanceof Content){
				IBaseItem owner = ((Content) iMessage).getOwner();
				if(owner instanceof Quota){
					return true;
				}
			}else if(iMessage instanceof Quota){
				return true;
			}
		}
		return false;
	}

	/**
	 * 主材调整
	 * @param quotaAdjMap
	 */
	private void doQuotaAdjust(Map<Quota, List<String>> quotaAdjMap) {
		if(quotaAdjMap.isEmpty()){
			return;
		}
		for(Iterator<Quota> iterator = quotaAdjMap.keySet().iterator();iterator.hasNext();){
			Quota quota = iterator.next();
			List<String> exprs = quotaAdjMap.get(quota);
			if(CollectionUtil.isEmpty(exprs)){
				continue;
			}
			for(String expr:exprs){
				try {
					// A BusinessException on one expression is printed and the loop goes on with
					// the next expression.
					quota.addAdjust(expr, "", "");
				} catch (BusinessException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	private void dealSameCodeMate(MaterialList materialList,
			Map<String, Integer> mateSubCodeMap, Set<Material> dealMateSet,
			Map<Quota, List<String>> quotaAdjMap, ProblemQuota problemQuota,
			ProblemContent pContent) {
		Content oldContent = pContent.getContent();
		Material confirmMate = pContent.getConfirmMate();
		// Contents with no confirmation are skipped, as are those whose confirmation is still the
		// current material.
		if(confirmMate == null){
			return;
		}
		Material oldMate = oldContent.getMaterial();
		if(oldMate != confirmMate){
			//需要进行处理
			String newMateSubCode = "";
			String code = confirmMate.getCode();
			//如果已有该主材处理点，获取该材料最大子号危 +1
			if(mateSubCodeMap.containsKey(code)){
				//如果未被处理过
				if(!dealMateSet.contains(confirmMate)){
					//取最大子号并+1
					Integer maxSubCode = mateSubCodeMap.get(code)+1;
					//更新最大子号
					mateSubCodeMap.put(code, maxSubCode);
					newMateSubCode = materialList.formateSubCode(maxSubCode);
					dealMateSet.add(confirmMate);
				}else{
					// A material already renumbered keeps the sub code it got then, so every
					// content that chose it points at one number.
					newMateSubCode = confirmMate.getSubCode();
				}
			}else{
				// First material of this code: the number comes from the list's own maximum and
				// seeds the counter for later ones.
				newMateSubCode = materialList.genMaxSubCode(code);
				mateSubCodeMap.put(code, Integer.valueOf(newMateSubCode));
				//添加入处理过的主材
				dealMateSet.add(confirmMate);
			}
			confirmMate.setSubCode(newMateSubCode);
			//定额替换
			Quota quota = problemQuota.getQuota();
			List<String> adjList = null;
			if(!quotaAdjMap.containsKey(quota)){
				adjList = new ArrayList <String>();
				quotaAdjMap.put(quota, adjList);
			}else{
				adjList = quotaAdjMap.get(quota);
			}
			// The expression replaces the old material's code and sub code with the confirmed
			// material's code and new sub code; it is queued per quota and applied later in
			// doQuotaAdjust.
			String adjExpr = new AdjExprGenUtil().genReplaceSelectContent(oldMate.getCode(), oldMate.getSubCode(), confirmMate.getCode(), newMateSubCode);
			adjList.add(adjExpr);
		}
	}
	
	/**
	 * Builds one problem listing per quota that has a content observing a material in the map,
	 * wrapping the quota's owner cast to Listing; array order follows the HashMap and is not
	 * fixed.
	 */
	public ProblemListing[] genSameCodeProblemListings(){
		Iterator<String> iterator = mateMap.keySet().iterator();
		Map<Quota, ProblemListing> quotaMap = new HashMap <Quota, ProblemListing>();
		while(iterator.hasNext()){
			String code = iterator.next();
			List<Material> mates = mateMap.get(code);
			for(Material material:mates){
				List<IMessage> observerList = material.getObserverList();
				if(CollectionUtil.isEmpty(observerList)){
					continue;
				}
				for(IMessage iMessage:observerList){
					if(!(iMessage instanceof Content)){
						continue;
					}
					Content c = (Content)iMessage;
					if(!(c.getOwner() instanceof Quota)){
						continue;
					}
					Quota quota = (Quota) c.getOwner();
					ProblemListing problemListing = null;
					if(!quotaMap.containsKey(quota)){
						problemListing = new ProblemListing((Listing)quota.getOwner());
						quotaMap.put(quota, problemListing);
					}else{
						problemListing = quotaMap.get(quota);
					}
					// Node reuse in addProblemQuota and addProblemContent keeps a content reached
					// through several materials to a single row.
					ProblemQuota addProblemQuota = problemListing.addProblemQuota(quota);
					addProblemQuota.addProblemContent(c);
				}
			}
		}
		Collection<ProblemListing> values = quotaMap.values();
		return values.toArray(new ProblemListing[]{});
	}
}
