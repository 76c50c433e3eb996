/*
 * Makes an undoable switch of whether a Listing is a main item. initialize keeps the target and
 * the boolean, execute writes that boolean, and undo writes its opposite instead of a value read
 * beforehand; both skip items that are not a Listing.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class ModifyMainCtrlItemCommand extends UndoableCommand implements IDataViewerCommand {
	private String desc="设置清单是否为主要项目";
	private BaseItem item;
	private boolean value;

	public void initialize(Object obj, String fieldName, Object value) {
		this.item = (BaseItem) obj;
		// The value must be a boxed Boolean, or this cast throws.
		this.value = (boolean) value;
	}

	private void setMainCtrlItem(boolean value) {
		if (!(item instanceof Listing)) {
			return;
		}
		Listing listing = (Listing) item;
		listing.setMainCtrlItem(value);

	}

	@Override
	public Result execute() {
		setMainCtrlItem(value);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return this.desc;
	}

	@Override
	public Result undo() {
		// Undo writes !value, so with value true it sets false whatever the flag held before
		// execute.
		setMainCtrlItem(!this.value);
		return Result.ok();
	}
}
