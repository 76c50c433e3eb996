/*
 * Sets a new unit price on a quota or a listing, then recalculates the whole project from the
 * item's root. When isModifyType is set, execute also switches the item's calc type to
 * CONSULTED_PRICE and, for a quota, turns reverse pricing off. undo puts back the saved price and,
 * in that mode, the saved type and the reverse flag. An item that is neither a Quota nor a Listing
 * gets no change and no description, but a recalculation still runs.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class ModifyListingQuotaPriceCommand extends UndoableCommand {
	private CostItem costItem;
	private Double newValue;
	private Double oldValue;
	private CalcType oldType;
	private boolean isModifyType;
	private String description;
	/**
	 * Read from the quota at construction, so undo restores the flag as it was before the first
	 * execute; it stays false for a listing.
	 */
	private boolean reversePrice;


	public ModifyListingQuotaPriceCommand(CostItem costItem, Double newValue, boolean isModifyType) {
		super();
		this.costItem = costItem;
		this.newValue = newValue;
		this.isModifyType = isModifyType;
		if (costItem instanceof Quota) {
			description = new StringBuilder("修改定额").append(((Quota) costItem).getName()).append("单价【")
					.append(((Quota) costItem).getPrice()).append("】->【").append(newValue).append("】").toString();
			reversePrice = ((Quota) costItem).isReversePrice();
		}
		else if (costItem instanceof Listing) {
			description = new StringBuilder("修改清单").append(((Listing) costItem).getName()).append("单价【")
					.append(((Listing) costItem).getPrice()).append("】->【").append(newValue).append("】").toString();
		}
	}

	@Override
	public Result execute() {
		if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			// oldValue and oldType are taken again on each execute, so a redo after undo reads the
			// values that undo restored.
			oldValue = quota.getPrice();
			if (isModifyType) {
				oldType = quota.getCalcType();
				quota.setCalcType(CalcType.CONSULTED_PRICE);
				quota.setReversePrice(false);
			}
			quota.setPrice(newValue);
		} else if (costItem instanceof Listing) {
			Listing listing = (Listing) costItem;
			oldValue = listing.getPrice();
			if (isModifyType) {
				oldType = listing.getCalcType();
				listing.setCalcType(CalcType.CONSULTED_PRICE);
			}
			listing.setPrice(newValue);
		}
		// execute and undo both end with a full project calc, so values derived from the price are
		// recomputed each way.
		recalc();
		return Result.ok();
	}

	private void recalc() {
		// The item's root must be a Project; any other root type fails this cast with
		// ClassCastException.
		Project root = (Project) costItem.getRoot();
		root.calc();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			if (isModifyType) {
				// The type and reverse flag are restored only when execute changed them, matching
				// the isModifyType branch there.
				quota.setCalcType(oldType);
				quota.setReversePrice(reversePrice);
			}
			quota.setPrice(oldValue);
		} else if (costItem instanceof Listing) {
			Listing listing = (Listing) costItem;
			if (isModifyType) {
				listing.setCalcType(oldType);
			}
			listing.setPrice(oldValue);
		}
		recalc();
		return Result.ok();
	}

}
