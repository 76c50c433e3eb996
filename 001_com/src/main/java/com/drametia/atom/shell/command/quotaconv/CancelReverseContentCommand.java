/*
 * Undoable command that turns off reverse pricing on a batch of quotas and can restore it. At
 * construction it records, in a map, the current price of each quota whose isReversePrice is true;
 * other quotas are skipped. execute clears the flag on each recorded quota. undo sets the flag
 * back and writes the recorded price. With a null or empty list the map stays empty, both calls
 * return ok, and the description stays null.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 取消反算材料费价差命令
 */
public class CancelReverseContentCommand extends UndoableCommand {
	private List<Quota> quotas;

	private String description;
	
	/**
	 * A quota object repeated in the list keeps a single entry, so it is restored once.
	 */
	private Map<Quota,Double> oldPriceMap = new HashMap<>();
	
	/**
	 * @param quotas 要取消反算的定额
	 */
	public CancelReverseContentCommand(List<Quota> quotas) {
		this.quotas = quotas;
		buildDeleteCommand();
	}
	
	/**
	 * 方法说明：记录已反算的定额及其原价格
	 */
	private void buildDeleteCommand(){
		if(CollectionUtil.isEmpty(quotas)) return;
		
		this.description = "取消反算材料费";
		// The batch prefix counts every quota passed, not only the reverse-priced ones.
		if(quotas.size()>1){
			this.description  = new StringBuilder("批量")
			.append(description)
			.toString();
		}
		
		for(Quota quota : quotas){
			if(!quota.isReversePrice()) continue;
			//说明原来已反算
			oldPriceMap.put(quota, quota.getPrice());
		}
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		Set<Map.Entry<Quota, Double>> entrySet = oldPriceMap.entrySet();
		for(Map.Entry<Quota,Double> entry:entrySet){
			Quota quota = entry.getKey();
			//取消反算价差
			quota.setReversePrice(false);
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
		// Restores prices captured at construction, not prices at execute time.
		Set<Map.Entry<Quota, Double>> priceSet = oldPriceMap.entrySet();
		for(Map.Entry<Quota,Double> entry:priceSet){
			Quota quota = entry.getKey();
			Double value = entry.getValue();
			//反算价差
			quota.setReversePrice(true);
			//恢复原价格
			quota.setPrice(value);
		}
		return Result.ok();
	}

}
