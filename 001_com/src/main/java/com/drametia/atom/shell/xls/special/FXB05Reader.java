/*
 * Reads rows from the given Excel contents and writes their quantity expressions onto the listings
 * and quotas under one parent cost item, then reports how many of each were changed. updateData
 * clears the per-call state and hands each sheet to FXB05Helper together with this reader. After
 * that, the two reader lists decide what is applied, with updateListings running before
 * updateQuota. Both passes share hasUpdates, so any item already written in this call is skipped
 * by every later row. Rows with an empty code are passed over.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.reportctrl.datasource.dataview.format.QuotaAdjustNoFormat;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入数据后直接更新定额和清单工程量
 */
public class FXB05Reader {

	/**
	 * Parent item whose listing and quota children are searched; each updateData call sets it
	 * before the update passes read it.
	 */
	private CostItem costItem;

	private List<ListingReader> listingReaders = new ArrayList<ListingReader>();

	private List<QuotaReader> quotaReaders = new ArrayList<QuotaReader>();

	private IProgressTool progressTool = new DefaultProgressTool();

	/**
	 * When true, a quota row must also carry a name that contains the quota's own name, on top of
	 * matching the code.
	 */
	private boolean matchQuotaName = true;//是否按清单子目名称含定额名称判断

	/**
	 * Items already written during the current updateData call, shared by both passes. A row is
	 * matched only against items not in here. So two rows with the same code update two different
	 * items in list order, and a third row with that code finds nothing if only two such items
	 * exist.
	 */
	private List<CostItem> hasUpdates = new ArrayList<CostItem>();

	public FXB05Reader(boolean matchQuotaName) {
		this.matchQuotaName = matchQuotaName;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

/**
 *
 * @param costItem 写入数据的父条目
 * @param contents 需要读取数据的excel
 * @return 更新结果描述
 */
	public String updateData(CostItem costItem, List<XlsContent> contents) {
		hasUpdates = new ArrayList<CostItem>();
		// Rows read by an earlier call are dropped so only the given sheets are applied.
		listingReaders = new ArrayList<ListingReader>();
		quotaReaders = new ArrayList<QuotaReader>();
		this.costItem = costItem;

		//读取数据
		for (XlsContent content : contents) {
			FXB05Helper.readExcel(this, content);
		}

		// With no rows read at all, both passes are skipped and the summary reports zero listings
		// and zero quotas.
		if (CollectionUtil.isEmpty(listingReaders) && CollectionUtil.isEmpty(quotaReaders)) {
			return getImportResult(0, 0);
		}
		int listingCount = updateListings();
		int quotaCount = updateQuota();
		return getImportResult(listingCount, quotaCount);
	}

	/**
	 * Matches each row to the first unwritten listing whose display code equals the row code
	 * exactly, sets that listing's quantity expression to the row's quantity, and returns how many
	 * listings were written. It returns 0 when there are no rows or no listings.
	 */
	private int updateListings() {
		int count = 0;
		List<Listing> listings = costItem.getChildrenByClass(Listing.class);
		if (CollectionUtil.isEmpty(listingReaders) || CollectionUtil.isEmpty(listings)) {
			return count;
		}
		int progressMaxCount = listingReaders.size();
		this.progressTool.startProgress(progressMaxCount);
		for (ListingReader reader : listingReaders) {
			String code = reader.getCode();
			if(StringUtil.isStringEmptyOrNull(code)){
				progressTool.updateProgress(1);
				continue;
			}
			for (Listing listing : listings) {
				if (hasUpdates.contains(listing)) {
					progressTool.updateProgress(1);
					continue;
				}
				String dispCode = listing.getDispCode();
				if (!code.equals(dispCode)) {
					progressTool.updateProgress(1);
					continue;
				}
				listing.setQtyExpr(reader.getQty());
				count++;
				hasUpdates.add(listing);
				progressTool.updateProgress(1);
				// Stopping at the first match means one row writes at most one listing.
				break;
			}
		}
		return count;
	}

	private int updateQuota() {
		int count = 0;
		List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotaReaders) || CollectionUtil.isEmpty(quotas)) {
			return count;
		}
		int progressMaxCount = quotaReaders.size();
		this.progressTool.startProgress(progressMaxCount);
		for (QuotaReader reader : quotaReaders) {
			String code = reader.getCode();
			String name = reader.getName();
			if(StringUtil.isStringEmptyOrNull(code)){
				progressTool.updateProgress(1);
				continue;
			}
			for (Quota quota : quotas) {
				if (hasUpdates.contains(quota)) {
					progressTool.updateProgress(1);
					continue;
				}
				// The compared code is the quota code followed by the formatted adjustment number,
				// and the number is added only when the adjustment is visible. A row code must
				// therefore include that suffix to hit an adjusted quota, and it must be the bare
				// code for any other quota.
				String adjustNo = "";
				if (quota.adjustVisible()) {
					adjustNo = new QuotaAdjustNoFormat().format(quota, "换算编号", quota.getAdjustNoString());
				}
				String dispCode = quota.getCode() + adjustNo;
				if (!code.equals(dispCode)) {
					progressTool.updateProgress(1);
					continue;
				}
				String quotaName = quota.getName();
				// For example, a row named "Excavate earth, manual" matches a quota named
				// "Excavate earth", while a row with an empty name never matches in this mode.
				if (matchQuotaName) {
					if (StringUtil.isEmpty(name) || !name.contains(quotaName)) {
						progressTool.updateProgress(1);
						continue;
					}
				}
				quota.setQtyExpr(reader.getQty());
				count++;
				hasUpdates.add(quota);
				progressTool.updateProgress(1);
				break;
			}
		}
		return count;
	}

	private String getImportResult(int listingCount, int quotaCount) {
		return String.format("更新完成，共更新%d条清单%d条定额", listingCount, quotaCount);
	}

	public List<QuotaReader> getQuotaReaders() {
		return quotaReaders;
	}

	public void setQuotaReaders(List<QuotaReader> quotaReaders) {
		this.quotaReaders = quotaReaders;
	}

	public void setListingReaders(List<ListingReader> listingReaders) {
		this.listingReaders = listingReaders;
	}

	/**
	 * Recreates the list when a setter has left it null, so a row can still be added.
	 */
	public void addListingReader(ListingReader listingReader) {
		if (listingReaders == null) {
			listingReaders = new ArrayList<ListingReader>();
		}
		listingReaders.add(listingReader);
	}

	public void addQuotaReader(QuotaReader quotaReader) {
		if (quotaReaders == null) {
			quotaReaders = new ArrayList<QuotaReader>();
		}
		quotaReaders.add(quotaReader);
	}
}
