/*
 * Composite undoable command that moves consulted-price quotas to reverse pricing. At construction
 * it creates one ReverseContentCommand per quota whose calc type is CONSULTED_PRICE, passing the
 * quota's current price and true; other quotas are skipped. execute runs the child commands in
 * list order, and undo runs each child's undo in that same order. Both return ok whatever the
 * children return. The description gets a batch prefix for more than one quota and stays null for
 * a null or empty list.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 议价->反算材料费命令
 */
public class ConsultedToReverseCommand extends UndoableCommand {
	private List<Quota> quotas;

	private String description;
	
	/**
	 * Built once at construction, so each child holds the price its quota had then.
	 */
	private List<ReverseContentCommand> commands = new ArrayList<>();
	
	public ConsultedToReverseCommand(List<Quota> quotas) {
		this.quotas = quotas;
		buildCommands();
	}
	
	private void buildCommands(){
		if(CollectionUtil.isEmpty(quotas)) return;
		
		this.description = "议价->反算材料费";
		if(quotas.size()>1){
			this.description  = new StringBuilder("批量")
			.append(description)
			.toString();
		}
		
		for(Quota quota : quotas){
			// Quotas with any other calc type get no child command and are left untouched by
			// execute and undo.
			if(quota.getCalcType() != CalcType.CONSULTED_PRICE) continue;
			ReverseContentCommand command = new ReverseContentCommand(quota, quota.getPrice(), true);
			commands.add(command);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		if(CollectionUtil.isEmpty(commands))
			return Result.ok();
		
		for(ReverseContentCommand command:commands){
			command.execute();
		}
		return Result.ok();
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.Command#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#undo()
	 */
	@Override
	public Result undo() {
		if(CollectionUtil.isEmpty(commands))
			return Result.ok();
		for(ReverseContentCommand command:commands){
			command.undo();
		}
		return Result.ok();
	}

}
