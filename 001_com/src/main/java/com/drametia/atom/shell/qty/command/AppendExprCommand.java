/*
 * An undoable command that adds template expressions to a MultyFormula. In append mode they go
 * after the current rows. In replace mode the command first saves clones of the current rows and
 * clears the formula. Caption rows are skipped both when saving old rows and when adding template
 * rows. When the base class provides a quotaQtyCommand, execute and undo delegate to it instead,
 * and the base quota quantity sync runs after either path.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 追加或替换为计算式模板
 */
public class AppendExprCommand extends QtyCommonCommand{
	private List<QtyExpression> qtyExpList;
	private List<QtyExpression> qtyExpListOld;
	private String description;
	/**
	 * True appends to the existing rows. False replaces them and fills qtyExpListOld so undo can
	 * restore them.
	 */
	private boolean isAppend;
	public AppendExprCommand(CostItem item, MultyFormula formula,List<QtyExpression> qtyExpList,String tabName,boolean isAppend){
		super(item, formula);
		this.qtyExpList = qtyExpList;
		this.isAppend = isAppend;
		setQuotaQtyExpr();
		if(this.isAppend){
			description = new StringBuilder("追加计算式模板:[").append(tabName).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}else{
			description = new StringBuilder("替换为计算式模板:[").append(tabName).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	
	private void setQuotaQtyExpr() {
	}


	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public Result execute() {
		if (quotaQtyCommand==null) {
			if(!CollectionUtil.isEmpty(qtyExpList)){
				if(!this.isAppend){
					// Clones are taken before removeAll so undo can restore the old rows. A row
					// whose clone throws is printed and left out of the restore.
					qtyExpListOld = new ArrayList<QtyExpression>();
					for(QtyExpression qtyExpression:formula.getQtyExpressionList()){
						if(qtyExpression instanceof CaptionQtyExpression){
							continue;
						}
						try {
							qtyExpListOld.add(qtyExpression.clone());
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
					
					formula.removeAll();
				}
				for(QtyExpression qtyExpression:qtyExpList){
					if(qtyExpression instanceof CaptionQtyExpression){
						continue;
					}
					formula.add(qtyExpression);
				}
				
				calcNotify();
			}
		} else {
			quotaQtyCommand.execute();
		}
		// Runs on both paths, including when qtyExpList is empty and the formula was untouched.
		executeQuotaQty();
		return Result.ok();
	}

	@Override
	public Result undo() {
		if (quotaQtyCommand==null) {
			if(!CollectionUtil.isEmpty(qtyExpList)){
				// The same template objects added in execute are removed. In replace mode the
				// saved clones are then added back in their original order.
				for(QtyExpression qtyExpression:qtyExpList){
					formula.remove(qtyExpression);
				}
				if(!this.isAppend){
					for(QtyExpression qtyExpression:qtyExpListOld){
						if(qtyExpression instanceof CaptionQtyExpression){
							continue;
						}
						formula.add(qtyExpression);
					}
				}
				calcNotify();
			}
		} else {
			quotaQtyCommand.undo();
		}
		undoQuotaQty();
		return Result.ok();
	}

}
