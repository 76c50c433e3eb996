/*
 * Changes the calculation unit of several listings by building one ModifyCalcUnitCommand per
 * listing and running or undoing those commands in list order. It also keeps a project parameter,
 * keyed by the first listing's code, in step with the new unit.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量修改实体清单上算量单位
 */
public class BatchModifyCalcUnitCommand extends UndoableCommand {

	private String description;
	private List<Listing> listings;
	private String fieldName;
	private Object value;
	private List<ModifyCalcUnitCommand> commands;
	private IProjectParam param;
	private String defUnit;
	
	public BatchModifyCalcUnitCommand(List<Listing> listings, String fieldName, Object value, Project project) {
		this.listings = listings;
		this.fieldName = fieldName;
		this.value = value;
		this.param = project.getProjectParam();
		// The listing list must be non-empty. The parameter stored under the first listing's code
		// is taken as the default unit and kept so undo can restore it.
		defUnit = param.getStringParam(listings.get(0).getCode());
		initCommands();
		StringBuffer sb = new StringBuffer("批量修改清单");
		sb.append("单位为[").append(String.valueOf(value).trim()).append("]");
		description = sb.toString();
	}
	
	@SuppressWarnings("rawtypes")
	private void initCommands() {
		if (commands == null) {
			commands = new ArrayList<ModifyCalcUnitCommand>();
		}
		for (Listing listing : listings) {
			ModifyCalcUnitCommand command = new ModifyCalcUnitCommand();
			command.initialize(listing, fieldName, value);
			commands.add(command);
		}
	}

	@Override
	public Result execute() {
		for (ModifyCalcUnitCommand command : commands) {
			command.execute();
		}
		// The project parameter is rewritten only when a default unit already existed and differs
		// from the new value. The value is cast to String here.
		if (!StringUtil.isStringEmptyOrNull(defUnit) && !StringUtil.sameStr(defUnit, (String) value)) {
			param.setStringParam(listings.get(0).getCode(), (String) value);
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		for (ModifyCalcUnitCommand command : commands) {
			command.undo();
		}
		if (!StringUtil.isStringEmptyOrNull(defUnit) && !StringUtil.sameStr(defUnit, (String) value)) {
			param.setStringParam(listings.get(0).getCode(), defUnit);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

}
