/*
 * An undoable command that zeroes the control price and control total and clears the main-control
 * flag for a batch of listings, undoing through a field memento.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class BatchClearCtrlPriceCommand extends UndoableCommand {
	private List<Listing> listings;
	private List<String> fields = CollectionUtil
			.createList("ctrlPrice", "ctrlTotal", "mainCtrlItem");
	private Tuples<Object, MementoUtil.DynamicMemento> memento;
	
	public BatchClearCtrlPriceCommand(List<Listing> listings) {
		this.listings = listings;
		// The memento is taken at construction, so the command should run right after it is built,
		// and the listed field names must match the properties that execute changes.
		this.memento = MementoUtil.memento(listings, this.fields);
	}

	@Override
	public Result execute() {
		for (Listing listing : listings) {
			listing.setCtrlPrice(0);
			listing.setCtrlTotal(0);
			listing.setMainCtrlItem(false);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "批量清空清单控制价";
	}

	@Override
	public Result undo() {
		MementoUtil.restore(memento);
		return Result.ok();
	}
}
