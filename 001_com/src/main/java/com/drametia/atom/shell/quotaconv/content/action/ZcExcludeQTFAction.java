/*
 * Runs ListingGridCommonUtil's batch ZC disregard on the provider's current quota, with a message
 * built from that quota's code and name, then refreshes the table.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.atom.shell.speclisting.ListingGridCommonUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ZcExcludeQTFAction extends ContentTabAction {

	public ZcExcludeQTFAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
	}

	@Override
	public void run() {
		this.doDisregardZC();
	}

	@Override
	public String getText() {
		return "主材不计入其他材料费基数";
	}
	
	private void doDisregardZC() {
		Quota quota = this.contentTableProvider.getQuota();
		// The batch utility takes a list, so the single quota is wrapped in one.
		List<Quota> quotas = CollectionUtil.createList(quota);
		String dealMsg = String.format("定额【%s %s】主材不计入其他材料费基数", quota.getCode(), quota.getName());
		
		ListingGridCommonUtil.doBatchDisregardZC(this.contentTableProvider.getControl(), quotas, dealMsg);
		this.contentTableProvider.performRefresh();
	}

}
