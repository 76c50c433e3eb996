/*
 * Applies rebar template selections as an undoable command. The first execute optionally deletes
 * the given quotas. Then, for each GJMBListing, it either reuses the entry's listing or creates a
 * new one under its owner from the listing database, and adds the quotas from the entry's quota
 * map with their quantities. Every listing and quota it creates goes into addItems, and backup
 * wraps them in a CostItemDeleteCommand alongside a DeleteCaptionCommand for the given captions.
 * Later undo and execute calls only replay those sub-commands in opposite directions, so backup
 * must follow the first apply.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.gjmb.GJMBListing;
import com.drametia.atom.shell.gjmb.GJMBQuotaDataModel;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 钢筋模板应用命令
 */
public class GJMBCommand extends UndoableCommand {
	/**选定的钢筋清单模板列表*/
	private List<GJMBListing> gjmbListings;
	/**删除的钢筋模板属性定额列表*/
	private List<BaseItem> deleteQuotas;
	/**删除的钢筋模板属性标题列表*/
	private List<Caption> captions;
	/**
	 * Every listing and quota created by the first execute, in creation order; backup hands this
	 * list to the delete command used by undo and redo.
	 */
	private List<BaseItem> addItems = new ArrayList<BaseItem>();
	private String description;
	/**
	 * Null until the first execute finishes; execute uses it to tell the first run, which applies
	 * the template, from a redo.
	 */
	private CostItemDeleteCommand deleteCommand;
	/**
	 * Set only when deleteQuotas is non-empty, so undo and redo check it for null.
	 */
	private CostItemDeleteCommand deleteQuotaCommand;
	/**删除钢筋模板属性标题的命令*/
	private DeleteCaptionCommand captionCommand;
	
	private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

	public GJMBCommand(List<GJMBListing> gjmbItems, List<BaseItem> deleteQuotas, List<Caption> captions) {
		this.gjmbListings = gjmbItems;
		this.deleteQuotas = deleteQuotas;
		this.captions = captions;
		buildDescription();
	}

	/**
	 * 描述
	 */
	private void buildDescription(){
		description = "钢筋模板估算";
		
	}

	@Override
	public Result undo() {
		// Undo runs each sub-command in the opposite sense: executing deleteCommand removes the
		// created items, undoing deleteQuotaCommand puts the deleted quotas back, and executing
		// captionCommand deletes the captions.
		if(deleteCommand != null){
			deleteCommand.execute();
		}
		if(deleteQuotaCommand != null){
			deleteQuotaCommand.undo();
		}
		
		if(captionCommand != null){
			captionCommand.execute();
		}
		return Result.ok();
	}

	@Override
	public Result execute() {
		if(deleteCommand == null){
			applayGJMB();
			backup();
		}else{
			// Redo undoes the caption deletion, deletes the chosen quotas again, then restores the
			// created items; captionCommand needs no null check here because backup always sets it
			// together with deleteCommand.
			captionCommand.undo();
			if(deleteQuotaCommand != null){
				deleteQuotaCommand.execute();
			}
			deleteCommand.undo();
		}
		return Result.ok();
	}
	
	/**
	 * 备份删除操作
	 */
	private void backup(){
		deleteCommand = new CostItemDeleteCommand(addItems);
		captionCommand = new DeleteCaptionCommand(captions, true);
	}
	
	/**
	 * 应用钢筋模板，创建钢筋清单
	 */
	private void applayGJMB() {
		// The chosen quotas are deleted before any listing is built, even when there are no
		// template listings to apply.
		if (!CollectionUtil.isEmpty(deleteQuotas)) {
			deleteQuotaCommand = new CostItemDeleteCommand(deleteQuotas);
			deleteQuotaCommand.execute();
		}
		
		if(CollectionUtil.isEmpty(gjmbListings)){
			return;
		}
		for (GJMBListing gjmbListing : gjmbListings) {
			applayGJMB(gjmbListing);
		}
	}

	/**
	 * 为gjmbListing添加子项
	 * @param gjmbListing
	 */
	private void applayGJMB(GJMBListing gjmbListing) {
		Listing listing = gjmbListing.getListing();
		// Without an existing listing, a new one is created under the owner by listing number; a
		// missing owner or a blank number skips this template entry.
		if (listing == null) {
			CostItem owner = gjmbListing.getOwner();
			String listingNo = gjmbListing.getListingNo();
			if (owner == null || StringUtil.isStringEmptyOrNull(listingNo)) {
				return;
			}
			ListingDataModel listingModel = queryListing(owner, listingNo);
			// When the database has no name for that number, the model gets an empty name and the
			// requested number, so the created listing still carries the number.
			if(StringUtil.isStringEmptyOrNull(listingModel.getName())){
				listingModel.setName("");
				listingModel.setNumber(listingNo);
			}
			CostItem addListing = ListingInsertAndReplaceUtil.addDataViaDialog(owner, listingModel);
			// A null result means no listing was added, so no quotas are generated for this entry.
			if (addListing == null) {
				return;
			}
			addListing.setTag(TagDef.LISTING_GEN_BY_GJMB);
			addItems.add(addListing);
			addQuotas(addListing, gjmbListing);
		} else {
			addQuotas(listing, gjmbListing);
		}
	}

	/**
	 * 生成定额
	 * @param qOwner
	 * @param gjmbListing
	 */
	private void addQuotas(CostItem qOwner, GJMBListing gjmbListing) {
		List<GJMBQuotaDataModel> queryQuotas = queryQuotas(gjmbListing);
		if (CollectionUtil.isEmpty(queryQuotas)) {
			return;
		}
		for (GJMBQuotaDataModel quotaModel : queryQuotas) {
			// Quotas that fail to add are skipped; the rest are tagged, given the template
			// quantity and recorded for undo.
			CostItem addQuota = ListingInsertAndReplaceUtil.addDataViaDialog(qOwner, quotaModel.getModel());
			if (addQuota == null) {
				continue;
			}
			addQuota.setTag(TagDef.QUOTA_GEN_BY_GJMB);
			((Quota) addQuota).setQty(String.valueOf(StringUtil.formatDecimalByDef(Double.valueOf(quotaModel.getQty()))));
			addItems.add(addQuota);
		}
	}

	/**
	 * 按"定额编号&定额库"键查询定额，按定额编号排序
	 * @param gjmbListing
	 * @return 定额列表，无定额映射时返回null
	 */
	private List<GJMBQuotaDataModel> queryQuotas(GJMBListing gjmbListing) {

		Map<String, Double> quotaMap = gjmbListing.getQuotaMap();
		if (quotaMap == null || quotaMap.isEmpty()) {
			return null;
		}

		List<GJMBQuotaDataModel> models = new ArrayList<GJMBQuotaDataModel>();
		
		Set<Map.Entry<String, Double>> entrySet = quotaMap.entrySet();
		for (Map.Entry<String, Double> entry : entrySet) {
			String key = entry.getKey();
			Double value = entry.getValue();
			// Entries with a blank key, a null quantity or a zero quantity produce no quota.
			if (StringUtil.isStringEmptyOrNull(key) || value == null || NumberUtil.doubleIsZero(value)) {
				continue;
			} else {
				// Keys have the form quota number & quota library, so a key such as A-1&L gives
				// quotaNo A-1 and library L; a key with any other number of parts is skipped.
				String[] split = key.split("&");
				if (split.length != 2) {
					continue;
				}
				GJMBQuotaDataModel quotaModel = queryQuota(split[1], split[0], value);
				if (quotaModel == null) {
					continue;
				}
				models.add(quotaModel);
			}
		}
		Comparator<GJMBQuotaDataModel> comparator = new Comparator<GJMBQuotaDataModel>() {
			@Override
			public int compare(GJMBQuotaDataModel arg0, GJMBQuotaDataModel arg1) {
				if(arg0 == null || arg1 == null){
					return 0;
				}
				// Sorting by quota code makes quotas get added in code order whatever the map's
				// iteration order; null models never reach this list because null results from
				// queryQuota are skipped.
				return arg0.getQuotaCode().compareTo(arg1.getQuotaCode());
			}
		};
        Collections.sort(models, comparator);
        return models;
	}

	private GJMBQuotaDataModel queryQuota(String def, String quotaNo, double qty) {
		// Returns null when the library has no such quota, and the caller skips that entry.
		QuotaDataModel quotaModel = quotaService.queryQuotaDetail(def, quotaNo);
		if (quotaModel == null) {
			return null;
		}
		GJMBQuotaDataModel gjmbModel = new GJMBQuotaDataModel();
		gjmbModel.setModel(quotaModel);
		gjmbModel.setQty(qty);
		return gjmbModel;
	}

	private ListingDataModel queryListing(CostItem owner, String listingCode) {
		IListingService listingService = ServiceFactory.createService(IListingService.class);
		// The listing library is resolved for the given owner through ProjectHelperManager, so the
		// lookup follows the owner rather than a fixed database.
		IListingService.ListingDBDef listingDB = ProjectHelperManager.getListingDBDef(owner);
		return listingService.queryListingDetail(listingDB.getListingDBDef(), listingCode);
	}

	@Override
	public String getDescription() {
		return description;
	}

}
