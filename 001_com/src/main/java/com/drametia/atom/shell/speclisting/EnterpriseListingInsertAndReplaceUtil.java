/*
 * Builds enterprise-listing cost items from an EnterpriseListingDataModel. It first resolves a
 * ListingDataModel: it queries the shared static listingService by system DB key and number, and
 * falls back to one generated from the enterprise model. ListingInsertAndReplaceUtil then adds,
 * inserts or replaces the listing through a dialog. Only a resulting Listing is kept; it gets the
 * model's listing definition and then updateListing stamps enterprise attributes, features and
 * work contents onto it. The order matters: resolve the model, run the dialog, set the definition,
 * then update.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseListingInsertAndReplaceUtil {
	private static IListingService listingService = ServiceFactory.createService(IListingService.class);
	//句号
	public static String SPILT_CHAR = "。";
	/**
	 * Returns a list with at most one Listing; it stays empty when operateType is neither ADD nor
	 * INSERT or when the dialog does not produce a Listing.
	 */
	public static List<CostItem> addEnterpriseListing(Object data,EnterpriseListingDataModel dataModel,OperateType operateType){
		List<CostItem> costItems = new ArrayList<CostItem>();
		//查询到对应企业清单
		String sysDBkey = dataModel.getSysDBkey();
		ListingDataModel listingDataModel = getListingDataModel(dataModel,sysDBkey);
		CostItem item = null;
		if(OperateType.ADD == operateType){
			//清单 添加事件A
		 	item = ListingInsertAndReplaceUtil.addDataViaDialog(data, listingDataModel);
		}else if(OperateType.INSERT == operateType){
			//清单 插入事件A
			item = ListingInsertAndReplaceUtil.insertDataViaDialog(data, listingDataModel);
		}
		if(item instanceof Listing){
			Listing listing = (Listing)item;
			listing.setListingDef(dataModel.getListingDef());
			updateListing(listing, dataModel);
			costItems.add(listing);
			return costItems;
		}
		return costItems;
	}
	/**
	 * Writes the inner code and five attributes under the "ENTERPRISE_KEY" group and marks the
	 * listing as enterprise data. Features and work contents are replaced only when the model has
	 * text for them, so empty text leaves the listing's existing values in place.
	 */
	private static void updateListing(Listing enterpriseListing,EnterpriseListingDataModel dataModel) {
		enterpriseListing.setInnerCode(dataModel.getInerCode());
		enterpriseListing.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_CALC_RULE", dataModel.getCalcRule()); 
		enterpriseListing.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_SIGN", dataModel.getSign());
		enterpriseListing.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_SOURCE", dataModel.getSource());
		enterpriseListing.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_SYSDBKEY", dataModel.getSysDBkey());
		enterpriseListing.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_CHAPTER_CODE", dataModel.getSectionCode());
		enterpriseListing.setEnterpriseData(true);
		//update feature
		updateListingFeatureList(enterpriseListing,dataModel);
		//update workcontents
		updateListingWorkContents(enterpriseListing,dataModel);
	}
	/**
	 * 更新项目特征
	 * @param listing
	 * @param dataModel
	 */
	private static void updateListingFeatureList(Listing listing, EnterpriseListingDataModel dataModel) {
		// Feature text is one string of items separated by full stops; empty or null text returns
		// early and keeps the current feature list.
		String feature = dataModel.getFeature();
		if(StringUtil.isEmpty(feature)){
			return;
		}
		// String.split takes a regex, but the full stop has no special meaning in one, so this
		// splits on each full stop and drops trailing empty pieces: "A。B。" gives ["A","B"].
		String[] features = feature.split(SPILT_CHAR);
		List<ListingFeature> feaList = new ArrayList<ListingFeature>();
		for(int index = 0;index<features.length;index++){
			ListingFeature lf = new ListingFeature();
			// Codes are 1-based in split order, so "A。B" yields code 1 "A" and code 2 "B".
			lf.setCode(index + 1);
			lf.setName(features[index]);
			if(listing.isFeatureStandardModel()){
				lf.setContain(true);
			}else{
				lf.setContain(false);
			}
			feaList.add(lf);
		}
		listing.setFeatureList(feaList);
		// Only the standard feature model also regenerates the listing's feature text, with
		// numbering, from the new list; otherwise only the list is replaced.
		if(listing.isFeatureStandardModel()){
			ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
			listing.setFeatures(listingFeatureUtil.getFeatureWithNumber(listing.getFeatureList()));
		}
	}

	/**
	 * 更新具体工作内容
	 * @param listing
	 * @param dataModel
	 */
	private static void updateListingWorkContents(Listing listing,EnterpriseListingDataModel dataModel){
		String workContent = dataModel.getWorkcontent();
		if(StringUtil.isEmpty(workContent)){
			return;
		}
		// Same full-stop split as features, so "X。Y" becomes the two work contents "X" and "Y".
		String[] contents = workContent.split(SPILT_CHAR);
		listing.setWorkContents(CollectionUtil.asList(contents));
	}
	/**
	 * Returns null when data is not a Listing or the dialog returns no Listing. The old sub code
	 * is recycled and cleared before the dialog, so it is gone even when the replace yields
	 * nothing.
	 */
	public static CostItem replaceEnterpriseListing(Object data,EnterpriseListingDataModel dataModel){
		if(data instanceof Listing){
			Listing listing = (Listing)data;
			listing.recyleListingSubCode();
			listing.setSubCode(null);
			String sysDBkey = dataModel.getSysDBkey();
			ListingDataModel listingDataModel = getListingDataModel(dataModel,sysDBkey);
			 CostItem item = ListingInsertAndReplaceUtil.replaceDataViaDialog(listing, listingDataModel);
			 if(item instanceof Listing){
				 listing = (Listing)item;
				 listing.setListingDef(dataModel.getListingDef());
				 updateListing(listing, dataModel);
				 return listing;
			 }
			 return null;
		}
		return null;
	
	}
	
	/**
	 * A non-empty key queries the service first; when the key is empty or the query returns null,
	 * a model is generated from the enterprise data with its listing definition cleared.
	 */
	private static ListingDataModel getListingDataModel(
			EnterpriseListingDataModel dataModel, String sysDBkey) {
		ListingDataModel listingDataModel = null;
		if(!StringUtil.isEmpty(sysDBkey)){
			listingDataModel = listingService.queryListingDetail(sysDBkey,dataModel.getNumber());
		}
		if(listingDataModel == null){
			listingDataModel = ListingUtil.genListingDataModel(dataModel);
			listingDataModel.setListingDef(null);	
		}
		return listingDataModel;
	}
}
