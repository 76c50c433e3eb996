/*
 * Tree node that wraps one cost item with a check flag, parent and child links, and two kinds of
 * GJMBData built from GJMBModel objects: a GJ list and MB data grouped by type. initGJMBModels
 * fills one side, the MB side through setMbMap, which also picks the group that is current in mbs.
 * getMbs(String) and swtichMbs later replace mbs with fresh wrappers of another group, and
 * getGJMBs hands out the GJ list or the current MB list.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.gjmb.GJMBData;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GJMBTreeNode {
	private boolean isChecked=true;
	private CostItem costItem;
	private List<GJMBTreeNode> children;
	private GJMBTreeNode owner;
	private List<GJMBData> gjs;
	private List<GJMBData> mbs;
	/**
	 * MB data grouped by GJMBData type; it is never reassigned, so successive setMbMap calls
	 * append to the same groups.
	 */
	private Map<String, List<GJMBData>> mbMap = new HashMap<String, List<GJMBData>>();
	
	private boolean isInitData = false;

	public GJMBTreeNode(CostItem costItem){
		this.costItem = costItem;
	}
	
	public boolean hasChildren() {
		return !CollectionUtil.isEmpty(children);
	}

	public List<GJMBTreeNode> getChildren() {
		return children;
	}
	
	/**
	 * Keeps the caller's list itself and points each child's owner back to this node.
	 */
	public void setChildren(List<GJMBTreeNode>children) {
		this.children = children;
		if(CollectionUtil.isEmpty(children)){ return; }
		for(GJMBTreeNode node : children){
			node.setOwner(this);
		}
	}
	
	public void addChild(GJMBTreeNode child){
		if(child == null){ return; }
		if(children == null){
			children = new ArrayList<GJMBTreeNode>();
		}
		children.add(child);
		child.setOwner(this);
	}
	
	public boolean hasParent() {
		if(owner != null){
			return true;
		}else{
			return false;
		}
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public boolean isChecked() {
		return isChecked;
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public GJMBTreeNode getOwner() {
		return owner;
	}
	
	public void setOwner(GJMBTreeNode owner) {
		this.owner = owner;
	}

	public List<GJMBData> getGjs() {
		return gjs;
	}

	public void setGjs(List<GJMBData> gjs) {
		this.gjs = gjs;
	}

	public List<GJMBData> getMbs() {
		return mbs;
	}
	
	/**
	 * Builds new GJMBData wrappers that share the models of the requested group but carry no
	 * copied quantity, makes them the current mbs and returns them; null when the group is absent
	 * or empty.
	 */
	public List<GJMBData> getMbs(String mbType) {
		if(mbMap==null){return null;}
		List<GJMBData> mblist = mbMap.get(mbType);
		if(CollectionUtil.isEmpty(mblist)){ return null; }
		List<GJMBData> clones = new ArrayList<GJMBData>();
		for(GJMBData gjmbData : mblist){
			GJMBData clone = new GJMBData();
			clone.setModel(gjmbData.getModel());
			clones.add(clone);
		}
		mbs = clones;
		return clones;
	}
	
	public void initGJMBModels(List<GJMBModel> gjmbModels, String gjmbType, double qty) {
		if(CollectionUtil.isEmpty(gjmbModels)){
			return;
		}
		List<GJMBData> datas = new ArrayList<GJMBData>();
		for(GJMBModel gjmbModel : gjmbModels){
			GJMBData gjmbData = new GJMBData();
			gjmbData.setModel(gjmbModel);
			datas.add(gjmbData);
		}

		if(CollectionUtil.isEmpty(datas)){ return; }
		
		// Only the first GJ entry gets the quantity; isInitData becomes true for any non-empty
		// model list, even when the type is neither GJ nor MB.
		if("GJ".equals(gjmbType)){
			setGjs(datas);
			datas.get(0).setQty(qty);
		}
		if("MB".equals(gjmbType)){
			setMbMap(datas, qty);
		}
		isInitData = true;
	}

	/**
	 * Needs a current mbs list, and quantities carry over by position: current quantities [5, 2]
	 * and a target group of three give wrappers with 5, 2 and a third left as a new GJMBData
	 * starts.
	 */
	public void swtichMbs(String mbType) {
		if(mbMap==null||mbs==null){return;}
		List<GJMBData> dataModels = mbMap.get(mbType);
		if(CollectionUtil.isEmpty(dataModels)){ return; }
		List<GJMBData> clones = new ArrayList<GJMBData>();
		for(GJMBData gjmbData : dataModels){
			GJMBData clone = new GJMBData();
			clone.setModel(gjmbData.getModel());
			clones.add(clone);
		}
		for(int i=0;i<dataModels.size()&&i<mbs.size();i++){
			double qty = mbs.get(i).getQty();
			clones.get(i).setQty(qty);
		}
		mbs = clones;
	}
	
	/**
	 * Groups entries by type, puts the quantity on the first entry of every group, then makes the
	 * JMB group current when present, otherwise MB. Example: types MB, MB, JMB with qty 5 give
	 * {MB:[a,b], JMB:[c]}; a and c get 5 and mbs becomes [c].
	 */
	public void setMbMap(List<GJMBData> mbs, double qty) {
		for(GJMBData gjmbData : mbs){
			if(!mbMap.containsKey(gjmbData.getType())){
				List<GJMBData> datas = new ArrayList<GJMBData>();
				datas.add(gjmbData);
				mbMap.put(gjmbData.getType(), datas);
				continue;
			}
			List<GJMBData> typeList = mbMap.get(gjmbData.getType());
			typeList.add(gjmbData);
		}
		
		Set<Map.Entry<String, List<GJMBData>>> entrySet = mbMap.entrySet();
		for(Map.Entry<String, List<GJMBData>> entry : entrySet){
			List<GJMBData> value = entry.getValue();
			if(!CollectionUtil.isEmpty(value)){
				value.get(0).setQty(qty);
			}
		}
		if(mbMap.containsKey("MB")){
			this.mbs = mbMap.get("MB");
		}
		if(mbMap.containsKey("JMB")){
			this.mbs = mbMap.get("JMB");
		}
	}

	public boolean isInitData() {
		return isInitData;
	}

	public List<GJMBData> getGJMBs(String gjmb) {
		if(StringUtil.isStringEmptyOrNull(gjmb)){
			return null;
		}
		if("GJ".equals(gjmb)){
			return gjs;
		}
		if("MB".equals(gjmb)){
			return mbs;
		}
		return null;
	}

	/**
	 * A non-quota node takes the definition from its first child, recursively down the first-child
	 * chain, and yields null when none is found.
	 */
	public String getQuotaDef() {
		if(costItem instanceof Quota){
			Quota quota = (Quota)costItem;
			return quota.getQuotaDef();
		}
		if(hasChildren()){
			return children.get(0).getQuotaDef();
		}
		return null;
	}

}
