/*
 * Groups several adjustments into one expression. Each child's toExpr output is joined with ";",
 * and the batch remark, if any, goes in front.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量调整
 */
public class BatchAdjust extends AbstractAdjust{
	
	private List<AbstractAdjust> adjustModels;
	public List<AbstractAdjust> getAdjustModels() {
		return adjustModels;
	}
	public void setAdjustModels(List<AbstractAdjust> adjustModels) {
		// Makes this batch the owner of each child. A null or empty list is stored without further
		// work.
		this.adjustModels = adjustModels;
		if(CollectionUtil.isEmpty(adjustModels)){
			return ;
		}
		for(AbstractAdjust adjust : adjustModels){
			adjust.setOwner(this);
		}
	}
	
	@Override
	public boolean isBatchAdjust(){
		return true;
	}
	
	@Override
	public String toExpr() {
		// No children gives null rather than an empty string.
		if(CollectionUtil.isEmpty(adjustModels))
			return null;
		List<String> exprs = new ArrayList<String>();
		for(AbstractAdjust model : adjustModels){
			exprs.add(model.toExpr());
		}
		String expr =StringUtil.join(exprs, ";");
		if(!StringUtil.isStringEmptyOrNull(this.getRemark())) {
			expr = "#" + this.getRemark() + ";" + expr;
		}
		return expr;
	}
	
	public String toExpr(String adjExpr, int replaceIndex){
		if(CollectionUtil.isEmpty(adjustModels))
			return null;
		List<String> exprs = new ArrayList<String>();
		for(AbstractAdjust model : adjustModels){
			exprs.add(model.toExpr());
		}
		// Edits only the list built here, not adjustModels. Example: children A, B, C with index 1
		// give "A;X;C" for "X" and "A;C" for empty text. An out-of-range index changes nothing.
		if(replaceIndex >= 0 && exprs.size() > replaceIndex){
			if(StringUtil.isEmpty(adjExpr)){
				//如果没有表达式，则移除该项，否则直接替换
				exprs.remove(replaceIndex);
			}else{
				exprs.set(replaceIndex, adjExpr);
			}
		}
		String expr =StringUtil.join(exprs, ";");
		if(!StringUtil.isStringEmptyOrNull(this.getRemark())) {
			expr = "#" + this.getRemark() + ";" + expr;
		}
		return expr;
	}
}
