/*
 * Makes an undoable change to the control total of a Listing. initialize casts the target, keeps
 * the new value, reads the current total as oldValue and builds the description from the listing
 * code and both totals. execute and undo both go through setCtrlPrice, which writes the total,
 * with the new value and the old value in turn.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class ModifyCtrlTotalCommand extends UndoableCommand implements IDataViewerCommand {

	private String desc="修改清单控制合价";
	private BaseItem item;
	private double value;
	private double oldValue;

	public void initialize(Object obj, String fieldName, Object value) {
		this.item = (BaseItem) obj;
		// The value must be a boxed Double; any other type makes this cast throw.
		this.value = (double) value;
		// The cast to Listing throws for any other kind of BaseItem.
		Listing listing=(Listing) item;
		this.oldValue=listing.getCtrlTotal();
		desc="修改清单【"+listing.getCode()+"】的控制合价：从【"+this.oldValue+"】->【"+value+"】";
	}

	private void setCtrlPrice(double value) {
		// An item that is not a Listing is left unchanged, and the caller still gets success.
		if (!(item instanceof Listing)) {
			return;
		}
		Listing listing = (Listing) item;
		listing.setCtrlTotal(value);

	}

	@Override
	public Result execute() {
		setCtrlPrice(value);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return this.desc;
	}

	@Override
	public Result undo() {
		setCtrlPrice(this.oldValue);
		return Result.ok();
	}
}
