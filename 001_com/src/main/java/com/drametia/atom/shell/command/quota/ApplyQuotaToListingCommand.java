/*
 * Copies a source listing's chosen quotas onto many target listings as one undoable step. The
 * first execute builds, runs and records a list of steps. For each target there is an optional
 * delete of its existing quotas, then a ListingZJCommand that applies the pricing. Redo reruns the
 * same steps in order and undo runs them backwards. The current progress tool is handed to each
 * step every time.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.speclisting.RefListingZJDealer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Descrption: 应用组价到清单命令<br>
 * 把来源清单下选中的定额套用到每一条目标清单：不保留原定额时先删除目标清单下的定额，
 * 再按 {@link ListingZJCommand} 套用组价。按清单调整时，每条目标清单的系数（{@link #setListingMapCoef}）
 * 乘到定额的系数上。撤销按相反顺序撤销每一步，重做再次执行这些步骤。
 */
public class ApplyQuotaToListingCommand extends UndoableCommand {

	/** 目标清单 */
	private List<Listing> desListings;
	/** 来源清单 */
	private Listing refListing;
	/** 要套用的定额 */
	private List<QuotasOfSameListing> refQuotas;
	/**
	 * Passed unchanged to each ListingZJCommand.
	 */
	private RefListingZJDealer.ListingFeaturRefType refType;
	/** 引用的定额是否重算落地 */
	private boolean redoFallEff;
	/** 是否按清单调整工程量 */
	private boolean adjByListing;
	/** 是否保留目标清单原有定额 */
	private boolean remainOldQuota;
	/** 目标清单 -> 清单工程量系数 */
	private Map<Listing, Expression> listingMapCoef;

	/** 第一次执行时建立的步骤，重做时依次再执行 */
	private List<UndoableCommand> steps;

	/**
	 * Fixed in the constructor from the source code and the number of targets, so later changes to
	 * the target list do not alter it.
	 */
	private String description;

	public ApplyQuotaToListingCommand(List<Listing> desListings, Listing refListing, List<QuotasOfSameListing> refQuotas,
			RefListingZJDealer.ListingFeaturRefType refType, boolean redoFallEff, boolean adjByListing, boolean remainOldQuota) {
		this.desListings = desListings;
		this.refListing = refListing;
		this.refQuotas = refQuotas;
		this.refType = refType;
		this.redoFallEff = redoFallEff;
		this.adjByListing = adjByListing;
		this.remainOldQuota = remainOldQuota;
		this.description = String.format("清单[%s]的组价应用到%d条清单", refListing.getCode(), desListings.size());
	}

	public void setListingMapCoef(Map<Listing, Expression> listingMapCoef) {
		this.listingMapCoef = listingMapCoef;
	}

	@Override
	public Result execute() {
		// A non-null steps list means this is a redo, so the recorded steps are rerun instead of
		// new ones being built.
		if (steps != null) {
			for (UndoableCommand step : steps) {
				step.setProgressTool(getProgressTool());
				step.execute();
			}
			return Result.ok();
		}
		steps = new ArrayList<UndoableCommand>();
		for (Listing desListing : desListings) {
			// Only Quota children are deleted and other kinds of child stay; a target with no
			// quotas gets no delete step.
			if (!remainOldQuota) {
				List<BaseItem> oldQuotas = new ArrayList<BaseItem>();
				for (BaseItem child : desListing.getChildren()) {
					if (child instanceof Quota) {
						oldQuotas.add(child);
					}
				}
				if (!oldQuotas.isEmpty()) {
					CostItemDeleteCommand<BaseItem> delete = new CostItemDeleteCommand<BaseItem>(oldQuotas, desListing);
					delete.setProgressTool(getProgressTool());
					delete.execute();
					steps.add(delete);
				}
			}
			// Each target gets its own quota models, because the coefficient can differ from one
			// target to another.
			ListingZJCommand zj = new ListingZJCommand(desListing, refListing, getQuotaModels(desListing), refType, redoFallEff);
			zj.setProgressTool(getProgressTool());
			zj.execute();
			steps.add(zj);
		}
		return Result.ok();
	}

	/**
	 * 按清单调整时，定额模型复制一份，系数乘以目标清单的系数；否则原样使用。
	 */
	private List<QuotasOfSameListing> getQuotaModels(Listing desListing) {
		// The shared source models are returned unchanged unless the command adjusts by listing
		// and a coefficient expression exists for this target.
		if (!adjByListing || listingMapCoef == null || !listingMapCoef.containsKey(desListing)) {
			return refQuotas;
		}
		double listingCoef = listingMapCoef.get(desListing).getValue();
		List<QuotasOfSameListing> models = new ArrayList<QuotasOfSameListing>();
		for (QuotasOfSameListing model : refQuotas) {
			try {
				QuotasOfSameListing copy = (QuotasOfSameListing) model.clone();
				Double coef = model.getCoef();
				// A missing model coefficient counts as 1. For example, coefficient 2 with target
				// coefficient 1.5 gives 3, and a null coefficient gives 1.5. The change is made on
				// the copy, so the shared source models stay as they were.
				copy.setCoef((coef == null ? 1d : coef) * listingCoef);
				models.add(copy);
			} catch (CloneNotSupportedException e) {
				// If cloning fails, the original model is used without the target's coefficient.
				models.add(model);
			}
		}
		return models;
	}

	@Override
	public Result undo() {
		// An undo before any execute does nothing.
		if (CollectionUtil.isEmpty(steps)) {
			return Result.ok();
		}
		for (int i = steps.size() - 1; i >= 0; i--) {
			UndoableCommand step = steps.get(i);
			step.setProgressTool(getProgressTool());
			step.undo();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
