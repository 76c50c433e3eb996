/*
 * Builds trees of GJMBTreeNode from quotas and listings, and loads and caches the related models
 * from the GJMB service. A quota counts only when the service returns a GS model for its code and
 * quota definition, and a listing appears only when it holds such quotas. After the tree is built,
 * initGJMBModels fills each quota node with its GJ and MB models, and changeMbType later switches
 * their MB type through the same listing-then-quota walk. getGJMBQuota fills the static cache for
 * the given definition before turning each data row's cached models into GJMBQuota objects.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.shell.gjmb.GJMBData;
import com.drametia.atom.shell.gjmb.GJMBQuota;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GJMBAssistantUtil {
	
	/**
	 * Looked up once when the class loads and shared by all calls.
	 */
	private static IGJMBService service;
	

	/**
	 * Keyed by GJMB number followed directly by the definition, so number X1 with TJ05 gives
	 * X1TJ05; this class only adds entries and never removes them.
	 */
	private static Map<String, List<GJMBQuotaModel>> mapGJMBQuotaModel;
			
	static{
		service=ServiceFactory.createService(IGJMBService.class);
		mapGJMBQuotaModel=new HashMap<String, List<GJMBQuotaModel>>();
	}
	
	public static final String GJ="GJ";
	public static final String MB="MB";
	public static final String JMB="JMB";
	public static final String MMB="MMB";
	
	public static final String TJ05="TJ05";
	public static final String TJ02="TJ02";
	
	public static final String CS="0102";
	public static final String XJHNTGJ="010416001";
	public static final String YZGJGJ="010416002";
	
	public static boolean isGJMBQuota(Quota quota){
		GJMBQuotaGSModel model=service.getGJMBQuotaGSModel(quota.getCode(), quota.getQuotaDef());
		if(model==null){
			return false;
		}else{
			return true;
		}
	}

	
	public static List<GJMBTreeNode> initQuotaData(List<Quota> quotas){
		// Null or empty input yields null, not an empty list.
		if(CollectionUtil.isEmpty(quotas)){
			return null;
		}
		
		List<GJMBTreeNode> treeNodes05=new ArrayList<GJMBTreeNode>();
		List<GJMBTreeNode> treeNodes02=new ArrayList<GJMBTreeNode>();
		
		// Qualifying quotas are split by definition; any other definition is dropped.
		for (Quota quota : quotas) {
			if(isGJMBQuota(quota)){
				if(TJ05.equals(quota.getQuotaDef())){
					GJMBTreeNode node=new GJMBTreeNode(quota);
					treeNodes05.add(node);
				}
				
				if(TJ02.equals(quota.getQuotaDef())){
					GJMBTreeNode node=new GJMBTreeNode(quota);
					treeNodes02.add(node);
				}
					
			}
		}
		
		// TJ05 nodes take precedence: the TJ02 list is returned only when no TJ05 quota qualified,
		// so mixed input keeps only the TJ05 quotas.
		if(!CollectionUtil.isEmpty(treeNodes05)){
			return treeNodes05;
		}else{
			return treeNodes02;
		}
	}
	
	public static List<GJMBTreeNode> initLisingData(List<Listing> listings){
		if(CollectionUtil.isEmpty(listings)){
			return null;
		}
		
		List<GJMBTreeNode> treeNodes=new ArrayList<GJMBTreeNode>();
		
		for (Listing listing : listings) {
			List<Quota> quotas=listing.getChildrenByClass(Quota.class);
			List<GJMBTreeNode> quotaNodes=initQuotaData(quotas);
			if(!CollectionUtil.isEmpty(quotaNodes)){
				// A listing gets a node only if its child quotas produced nodes, which become the
				// node's children.
				GJMBTreeNode node=new GJMBTreeNode(listing);
				node.setChildren(quotaNodes);
				treeNodes.add(node);
			}
		}
		
		return treeNodes;
	}
	
	public static void initGJMBModels(List<GJMBTreeNode> nodes){
		for (GJMBTreeNode gjmbTreeNode : nodes) {
			// Listings with children are walked recursively; every other node, including a
			// childless listing, goes to the single-node overload, which ignores non-quota nodes.
			if(gjmbTreeNode.getCostItem() instanceof Listing
					&&gjmbTreeNode.hasChildren()){
				initGJMBModels(gjmbTreeNode.getChildren());
			}else{
				initGJMBModels(gjmbTreeNode);
			}
		}
	}
	
	public static void initGJMBModels(GJMBTreeNode node){
		
		if(node!=null&&node.getCostItem() instanceof Quota){
			
			Quota quota=(Quota)node.getCostItem();
			
			GJMBQuotaGSModel quotaGSModels=service.getGJMBQuotaGSModel(quota.getCode(), quota.getQuotaDef());
			
			// A quota without a GS model gets no GJ or MB models.
			if(quotaGSModels==null){
				return;
			}
			
			// setGJMBs is called before the GJ and MB number lists are read from the model.
			quotaGSModels.setGJMBs();
			
			List<String> gjs=quotaGSModels.getGjs();
			
			if(!CollectionUtil.isEmpty(gjs)){
				// Each list is loaded in one service call and tagged GJ or MB, together with the
				// quota's quantity.
				node.initGJMBModels(service.getGJMBModels(gjs),GJ,quota.getQty());
			}
			
			List<String> mbs=quotaGSModels.getMbs();
			if(!CollectionUtil.isEmpty(mbs)){
				node.initGJMBModels(service.getGJMBModels(mbs),MB,quota.getQty());
			}

		}
	}
	

	public static void initGJMBQuotaModel(List<GJMBData> gjmbDatas,String def){
		if(CollectionUtil.isEmpty(gjmbDatas)){
			return;
		}
		
		List<String> gjmbNos=new ArrayList<String>();
		
		for (GJMBData gjmbData : gjmbDatas) {
			String gjmbNo=gjmbData.getGJMBNo();
			if(StringUtil.isStringEmptyOrNull(gjmbNo)){
				continue;
			}

			// Only numbers not yet cached for this definition are requested, so repeat calls reach
			// the service only for new numbers.
			boolean contains = mapGJMBQuotaModel.containsKey(gjmbNo+def);
			if (!contains) {
				gjmbNos.add(gjmbNo);
			}
		}
		
		if(CollectionUtil.isEmpty(gjmbNos)){
			return;
		}
		
		// Returned models are grouped by their own number; a number with no returned model stays
		// uncached and is requested again on the next call.
		List<GJMBQuotaModel> gjmbgsModels = service.getGJMBGSModels(gjmbNos,def);
		if(CollectionUtil.isEmpty(gjmbgsModels)){
			return;
		}
		
		for (GJMBQuotaModel model : gjmbgsModels) {
			String gjmbNo=model.getGjmbNo();

			boolean contains = mapGJMBQuotaModel.containsKey(gjmbNo + def);
			if (contains) {
				mapGJMBQuotaModel.get(gjmbNo + def).add(model);
			} else {
				List<GJMBQuotaModel> models = new ArrayList<>();
				models.add(model);
				mapGJMBQuotaModel.put(gjmbNo + def, models);
			}
		}
	}
	
	public static List<GJMBQuota> getGJMBQuota(List<GJMBData> gjmbDatas,String def) {
		if(CollectionUtil.isEmpty(gjmbDatas)){
			return null;
		}
		
		initGJMBQuotaModel(gjmbDatas,def);
		List<GJMBQuota> gjmbQuotas = new ArrayList<>();

		for (GJMBData gjmbData : gjmbDatas) {
			
			List<GJMBQuota> initGJMBQuotas = initGJMBQuotaByGJMBNo(
					def, gjmbData);
			
			if(!CollectionUtil.isEmpty(initGJMBQuotas)){
				gjmbQuotas.addAll(initGJMBQuotas);
			}
		}
		
		return gjmbQuotas;
	}
	
	private static List<GJMBQuota> initGJMBQuotaByGJMBNo(String def,
			GJMBData gjmbData) {
		List<GJMBQuota> gjmbQuotas = new ArrayList<>();
		
		List<GJMBQuotaModel> models = mapGJMBQuotaModel.get(gjmbData
				.getGJMBNo() + def);

		// A row whose number has no cached models contributes nothing.
		if (CollectionUtil.isEmpty(models)) {
			return gjmbQuotas;
		}
		
		for (GJMBQuotaModel gjmbQuotaModel : models) {
			GJMBQuota gjmbQuota = new GJMBQuota();
			gjmbQuota.setModel(gjmbQuotaModel);
			
			// Each cached model becomes one GJMBQuota carrying the row's calculated quantity.
			gjmbQuota.setMbQty(gjmbData.getCalcQty());
			
			gjmbQuotas.add(gjmbQuota);
		}
		return gjmbQuotas;
	}
	
	public static void changeMbType(String mbType,List<GJMBTreeNode> treeNodes){
		for (GJMBTreeNode gjmbTreeNode : treeNodes) {
			if(gjmbTreeNode.getCostItem() instanceof Listing
					&&gjmbTreeNode.hasChildren()){
				changeMbType(mbType,gjmbTreeNode.getChildren());
			}else{
				// As in initGJMBModels, only quota nodes are switched.
				swtichMBType(mbType,gjmbTreeNode);
			}
		}
	}
	
	private static void swtichMBType(String mbType,GJMBTreeNode node){
		
		if(node!=null&&node.getCostItem() instanceof Quota){
			
			node.swtichMbs(mbType);
			
		}
	}
	
}
