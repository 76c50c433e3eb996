/*
 * Applies a reference listing's quota pricing to a target listing as an undoable command. The
 * constructor snapshots the target's current children, features and work contents. The first
 * execute runs RefListingZJDealer, and runs an audit calculation when the active project is
 * auditing and needCalc is set. The first undo deletes every child not in the snapshot through a
 * CostItemDeleteCommand and keeps it; later redo undoes that delete and re-copies features and
 * work contents through refType. Each undo then restores features and work contents from the
 * snapshot.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.RefListingZJDealer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Descrption: 组价命令
 *
 */
public class ListingZJCommand extends UndoableCommand {

	private Listing desListing;
	private Listing refListing;
	private List<String> oldFeatures = new ArrayList<String>();
	/**
	 * Holds the list returned by getChildren at construction; its items are copied into
	 * backupQuotas straight away.
	 */
	private List<BaseItem> oldChildren = new ArrayList<BaseItem>();
	private List<QuotasOfSameListing> refQuotas;
	private RefListingZJDealer.ListingFeaturRefType refType;
	private boolean redoFallEff;
	private String description;
	/**
	 * Children present before the first execute; any child outside this set counts as added by the
	 * command.
	 */
	private Set<BaseItem> backupQuotas;
	/**
	 * When false, neither the dealer, the delete command nor the audit step is asked to
	 * recalculate.
	 */
	private boolean needCalc = true;

	private CostItemDeleteCommand costItemDeleteCommand;
	
	private List<String> oldWorkContents = new ArrayList<String>();
	
	public ListingZJCommand(Listing desListing , Listing refListing, List<QuotasOfSameListing> refQuotas, RefListingZJDealer.ListingFeaturRefType refType, boolean redoFallEff){
		this.desListing = desListing;
		this.refListing = refListing;
		this.refQuotas = refQuotas;
		this.refType = refType;
		this.redoFallEff = redoFallEff; 
		oldFeatures = new ArrayList<String>();
		oldWorkContents = new ArrayList<String>();
		if(desListing != null){
			// A null target skips all backups, so backupQuotas stays null.
			oldChildren = desListing.getChildren();
			backup(desListing);
		}
	}
	
	public ListingZJCommand(Listing desListing , Listing refListing, List<QuotasOfSameListing> refQuotas, RefListingZJDealer.ListingFeaturRefType refType, boolean redoFallEff, boolean needCalc) {
		this(desListing, refListing, refQuotas, refType, redoFallEff);
		this.needCalc = needCalc;
	}

	private void backup(Listing oldListing) {
		backupChildren();
		backupFeatures(oldListing);
		backupWorkContents(oldListing);
	}
	private void backupWorkContents(Listing oldListing){
		if(CollectionUtil.isEmpty(oldListing.getWorkContents())){
			return;
		}
		for(String name : oldListing.getWorkContents()){
			oldWorkContents.add(name);
		}
	}
	private void backupFeatures(Listing oldListing){
		if(CollectionUtil.isEmpty(oldListing.getFeatures())){
			return;
		}
		for(String feature : oldListing.getFeatures()){
			oldFeatures.add(feature);
		}
	}

	private void backupChildren() {
		backupQuotas = new HashSet<BaseItem>();
		if(CollectionUtil.isEmpty(oldChildren)){
			return;
		}
		for(BaseItem baseItem : oldChildren){
			backupQuotas.add(baseItem);
		}
	}

	@Override
	public Result execute() {
		// Redo path: undoing the stored delete restores the added quotas. Features and work
		// contents are then applied again from refListing when a refType is set.
		if(costItemDeleteCommand != null){
			costItemDeleteCommand.undo();
			if(refType != null){
				refType.setFeature(refListing, desListing);
				refType.setWorkContents(refListing, desListing);
			}
			return Result.ok();
		}
		RefListingZJDealer dealer = new RefListingZJDealer();
		dealer.setNeedCalc(needCalc);
		dealer.setProgressTool(this.getProgressTool());
		dealer.refListingQuotas(desListing, refListing, refQuotas, refType, redoFallEff);
		Project project = ProjectViewUtils.getActiveProject();
		// The audit is recalculated only for a project that is in auditing and only when needCalc
		// is true.
		if(project.isInAuditing() && needCalc){
			project.calcAudit();
		}
		buildDescription();
		return Result.ok();
	}

	private void buildDescription() {
		// The description is built only by the first execute, so getDescription returns null
		// before then.
		description = String.format("清单[%s]套用组价", desListing.getCode());

	}

	@Override
	public Result undo() {
		if(costItemDeleteCommand != null){
			costItemDeleteCommand.execute();
		}else{
			removeAddQuota();
		}
		// New lists are handed over, so later edits to the listing leave the snapshots untouched.
		desListing.setFeatures(cloneFeature());
		desListing.setWorkContents(cloneWorkContents());
		return Result.ok();
	}
	
	private List<String> cloneWorkContents(){
		List<String> list = new ArrayList<String>();
		list.addAll(oldWorkContents);
		return list;
	}
	
	private List<String> cloneFeature(){
		List<String> list = new ArrayList<String>();
		list.addAll(oldFeatures);
		return list;
	}
	
	private void removeAddQuota(){
		List<BaseItem> addItems = new ArrayList<BaseItem>();
		List<BaseItem> children = desListing.getChildren();
		// With no children, no delete command is created. The next execute therefore runs the
		// dealer again, and the next undo searches again.
		if(CollectionUtil.isEmpty(children)){
			return;
		}
		for(BaseItem baseItem : children){
			// Set lookup against the snapshot: for example, with old children A and B and current
			// children A, B and C, only C is deleted.
			if(backupQuotas.contains(baseItem)){
				continue;
			}
			addItems.add(baseItem);
		}
		costItemDeleteCommand = new CostItemDeleteCommand<BaseItem>(addItems, needCalc);
		costItemDeleteCommand.setProgressTool(this.getProgressTool());
		costItemDeleteCommand.execute();
	}
	
	
	@Override
	public String getDescription() {
		return description;
	}
	
	
	@Override
	public void setProgressTool(IProgressTool progressTool) {
		super.setProgressTool(progressTool);
		// Passes the tool on to the delete command once it exists, so undo and redo report
		// progress through the same tool.
		if(costItemDeleteCommand != null){
			costItemDeleteCommand.setProgressTool(progressTool);
		}
	}

}
