/*
 * Imports quota rows from one or more sheets and attaches new quotas under the project's listings
 * whose display code matches a listing row's code. importData stores the project and options,
 * parses every sheet with FXBHelper, flattens the parsed listing rows, and collects listings from
 * the project's GrpListing items. It then calls matchListings, which builds each quota through the
 * two applayQuota overloads. Every early exit reports a count of 0, and the reported count is the
 * number of quotas created.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 按清单编码将11表中的定额导入到对应清单下
 */
public class FXB11Reader {
	private Project project;

	private List<SpecListingReader> readers = new ArrayList<SpecListingReader>();

	private FXB11Context context;

	private IProgressTool progressTool = new DefaultProgressTool();

	/**
	 * Name-and-unit strategy picked from the context at the start of each importData call; the
	 * second applayQuota uses it.
	 */
	private FXBHelper.PropHandler handler = null;

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public String importData(Project project, List<XlsContent> contents, FXB11Context context) {
		this.project = project;
		this.context = context;
		handler = context.isChangeQuotaProp() ? FXBHelper.PropHandler.USE_STANDARD : FXBHelper.PropHandler.STAY_SAME;

		// Rows from a previous import are dropped, so only the sheets given now are processed.
		readers.clear();
		for (XlsContent content : contents) {
			readers.addAll(FXBHelper.getFXB11Data(content, context.isCaptionType()));
		}

		if (CollectionUtil.isEmpty(readers)) {
			return getImportResult(0);
		}

		List<ListingReader> listingReaders = getListingReaders();
		if (CollectionUtil.isEmpty(listingReaders)) {
			return getImportResult(0);
		}

		// Only GrpListing items found under the project are searched for listings.
		Class[] classType = { GrpListing.class };
		List<CostItem> groups = TypeCastUtil.filterAndCastToType(
				project.getChildItemByClass(classType, classType), CostItem.class);
		if (CollectionUtil.isEmpty(groups)) {
			return getImportResult(0);
		}
		List<Listing> listings = getListings(groups);
		if (CollectionUtil.isEmpty(listings)) {
			return getImportResult(0);
		}

		int count = matchListings(listingReaders, listings);
		return getImportResult(count);
	}

	private int matchListings(List<ListingReader> listingReaders, List<Listing> listings) {
		int count = 0;
		// The progress total has one step per listing row plus one per quota row, because
		// applayQuota advances progress once for each quota it creates.
		int progressMaxCount = listingReaders.size();
		for (ListingReader reader : listingReaders) {
			progressMaxCount += reader.getQuotas().size();
		}
		this.progressTool.startProgress(progressMaxCount);
		for (ListingReader reader : listingReaders) {
			String code = reader.getCode();
			// For example, "10101001001" becomes "010101001001"; codes of any other length are
			// compared unchanged.
			if (context.isFixWidth11Listing() && code != null && code.length() == 11) {
				code = "0" + code;
			}
			if (StringUtil.isStringEmptyOrNull(code)) {
				progressTool.updateProgress(1);
				continue;
			}
			for (Listing listing : listings) {
				String dispCode = listing.getDispCode();
				if (code.equals(dispCode)) {
					int quotaCount = applayQuota(reader, listing);
					count += quotaCount;
					// Only the first listing with that display code receives the quotas; later
					// listings sharing the code are not touched.
					break;
				}
			}
			progressTool.updateProgress(1);
		}

		return count;
	}

	/**
	 * Creates one quota for each quota row, attaches it to the listing and returns how many were
	 * created; an empty row list gives 0.
	 */
	private int applayQuota(ListingReader reader, Listing listing) {
		int count = 0;
		List<QuotaReader> quotas = reader.getQuotas();
		if (CollectionUtil.isEmpty(quotas)) {
			return count;
		}
		for (QuotaReader quotaReader : quotas) {
			Quota quota = new Quota();
			String code = FXBHelper.getQuotaCode(quotaReader.getCode(), this.context.getEscapeStr());
			quota.setCode(code);
			quota.setCalcUnit(quotaReader.getCalcUnit());
			// Empty quantities are read as "0". A numeric listing quantity is multiplied directly,
			// so "12.5" and "2" give "12.5*2". Any other expression is wrapped in parentheses
			// first, so "3+4" and "2" give "(3+4)*2" = 14 rather than "3+4*2" = 11.
			String listExprStr = listing.getQtyExprStr().equals("") ? "0" : listing.getQtyExprStr();
			String qtyExprStr = quotaReader.getQty().equals("") ? "0" : quotaReader.getQty();
			String newQtyExp = null;
			if (NumberUtil.isDouble(listExprStr)) {
				newQtyExp = listExprStr + "*" + qtyExprStr;
			} else {
				newQtyExp = "(" + listExprStr + ")*" + qtyExprStr;
			}
			quota.setQtyExpr(newQtyExp);
			listing.add(quota);
			this.applayQuota(code, quotaReader.getName(), quota);
			count++;
			progressTool.updateProgress(1);
		}
		return count;
	}

	/**
	 * 生成定额内容，名称，单位等
	 */
	private void applayQuota(String code, String name, Quota quota) {
		// The quota model is looked up by code, using the context's special spec and whether the
		// project is a 17 cost quota project.
		boolean is17CostQuota = CostQuotaUtil.is17CostQuota(project);
		QuotaDataModel qdm = FXBHelper.getQuotaModelByCode(code, this.context.getSpecialSpec(), is17CostQuota);
		quota.setQuotaDef(qdm.getSpec());
		quota.setWorkCode(qdm.getWorkCode());
		// The flag passed is true when the model has no number or when canAssembleQuota rejects
		// the model for this project.
		FXBHelper.generateQuotaContent(quota, qdm.getNumber() == null || !ListingInsertAndReplaceUtil.canAssembleQuota(project, qdm));
		handler.setName(quota, name, qdm);
		handler.setUnit(quota, quota.getCalcUnit(), qdm);

		// The stone type change runs only for quotas that have concrete material.
		if(!ConcreteAdjustDealer.getInstance().getConcreteMaterial(quota).isEmpty()){
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
		}
	}

	/**
	 * Gathers, in group order, the listings that getChildrenByClass returns for each group; groups
	 * with none add nothing.
	 */
	private List<Listing> getListings(List<CostItem> groups) {
		List<Listing> listings = new ArrayList<Listing>();
		for (CostItem costItem : groups) {
			List<Listing> children = costItem.getChildrenByClass(Listing.class);
			if (CollectionUtil.isEmpty(children)) {
				continue;
			}
			listings.addAll(children);
		}
		return listings;
	}

	/**
	 * Flattens the listing rows of every parsed sheet into one list in sheet order.
	 */
	private List<ListingReader> getListingReaders() {
		List<ListingReader> listingReaders = new ArrayList<ListingReader>();
		for (SpecListingReader reader : readers) {
			List<ListingReader> listings = reader.getListings();
			if (CollectionUtil.isEmpty(listings)) {
				continue;
			}
			listingReaders.addAll(listings);
		}
		return listingReaders;
	}

	private String getImportResult(int count) {
		return String.format("导入完成，共导入%d条定额", count);
	}

}
