/*
 * Locks or unlocks each listing's price as its contract price through the progress settlement
 * service, then recalculates the owning project. The constructor records every listing's current
 * lock flag before anything runs. Undo therefore restores the flags as they were when the command
 * was built, not when it was executed.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class BatchLockLisingPriceAsConstractCommand extends UndoableCommand {

	private List<Listing> listings;
	/**
	 * Holds the lock flag for each listing, captured at construction. It stays null when the list
	 * is null or empty, and undo treats that as nothing to restore.
	 */
	private Map<Listing, Boolean> backStatus;
	private boolean locked;
	private IProgressSettlementService psService;
	
	public BatchLockLisingPriceAsConstractCommand(List<Listing> listings, boolean locked) {
		this.listings = listings;
		this.locked = locked;
		// 进度结算服务
		psService = ServiceFactory.createService(IProgressSettlementService.class);
		backupStatus();
	}
	
	private void backupStatus() {
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		backStatus = new HashMap<Listing, Boolean>();
		for (Listing listing : listings) {
			backStatus.put(listing, psService.isListingLockConstract(listing));
		}
	}

	@Override
	public Result execute() {
		if (CollectionUtil.isEmpty(listings)) {
			return Result.ok();
		}
		for (Listing listing : listings) {
			double price = psService.getContractDoubleProp(listing, "PRICE");
			// Locking skips any listing whose contract price is zero and leaves its flag
			// unchanged; unlocking applies to every listing regardless of price.
			if (locked && NumberUtil.doubleIsZero(price)) {
				continue;
			}
			psService.setListingLockConstract(listing, locked);
		}
		recalc();
		return Result.ok();
	}

	@Override
	public Result undo() {
		if (backStatus == null || backStatus.isEmpty()) {
			return Result.ok();
		}
		for (Listing listing : listings) {
			Boolean status = backStatus.get(listing);
			if (status == null) {
				continue;
			}
			psService.setListingLockConstract(listing, status);
		}
		recalc();
		return Result.ok();
	}
	
	private void recalc() {
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		// Only the root of the first listing is recalculated, so all listings are expected to sit
		// under that same project.
		Listing listing = listings.get(0);
		Project prj = (Project) listing.getRoot();
		prj.calc();
	}

	@Override
	public String getDescription() {
		return "批量锁定清单价为合同价";
	}

}
