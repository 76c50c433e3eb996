/*
 * Converts a quota's formula so that it no longer refers to QDL. Every QDL in the calculation and
 * sum text of its quantity expressions is replaced with the owning listing's quantity expression
 * text, and the quota is recalculated. initialize must run first: it sets the target and takes a
 * memento of the named field. execute records each replaced pair of texts in tupleMap or
 * sumTupleMap, with flags in exprMap or sumMap. undo restores the memento, writes the recorded
 * original texts back and recalculates. Objects that are not a Quota are left untouched.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将定额子目计算式中的QDL转换为所属清单的工程量表达式
 */
public class QuotaQDL2ListingQtyCommond extends UndoableCommand implements IDataViewerCommand {

	private Object object;
	private MementoUtil.DynamicMemento memento;
	private Map<QtyExpression, Tuple<String, String>> tupleMap = new HashMap<QtyExpression, Tuple<String, String>>();
	private Map<QtyExpression, Tuple<String, String>> sumTupleMap = new HashMap<QtyExpression, Tuple<String, String>>();
	private Map<QtyExpression, Boolean> exprMap = new HashMap<QtyExpression, Boolean>();
	private Map<QtyExpression, Boolean> sumMap = new HashMap<QtyExpression, Boolean>();

	@Override
	public Result execute() {
		this.setQDL2ListingQty(this.object);
		return Result.ok();
	}

	private void setQDL2ListingQty(Object object) {
		if (object instanceof Quota) {
			Quota quota = (Quota) object;
			Listing listing = (Listing) quota.getOwner();
			String listingQtyExpr = listing.getQtyExprStr();

			MultyFormula f = quota.getFormula();
			if (f == null || f.isFormulaEmpty()) {
				return;
			}

			List<QtyExpression> qtyList = f.getQtyExpressionList();
			boolean changed = false;
			for (QtyExpression qtyExpression : qtyList) {
				// Caption expressions are skipped here and in undo, so their text is never
				// converted or restored.
				if ((Object) qtyExpression instanceof CaptionQtyExpression) {
					continue;
				}
				String srcExpr = qtyExpression.getQtyExpr();
				String sum = qtyExpression.getSum();
				if ((!StringUtil.isStringEmptyOrNull(srcExpr)) && srcExpr.toUpperCase().contains("QDL")) {
					// Matching runs on the upper-cased text, so "qdl" matches too, and the stored
					// result is upper-cased. With the listing text "10+5", "QDL*2" becomes
					// "10+5*2".
					String targetExpr = srcExpr.toUpperCase().replaceAll("QDL", listingQtyExpr);
					qtyExpression.setQtyExpr(targetExpr);
					// The map holds one pair per expression for the calculation text. The sum's pair
					// is kept in its own map.
					tupleMap.put(qtyExpression, new Tuple<String, String>(srcExpr, targetExpr));
					changed = true;
					exprMap.put(qtyExpression, true);
				}

				if ((!StringUtil.isStringEmptyOrNull(sum)) && sum.toUpperCase().contains("QDL")) {
					String targetSum = sum.toUpperCase().replaceAll("QDL", listingQtyExpr);
					qtyExpression.setSum(targetSum);
					sumTupleMap.put(qtyExpression, new Tuple<String, String>(sum, targetSum));
					changed = true;
					sumMap.put(qtyExpression, true);
				}
			}
			//更新工程量
			if (changed) {
				// The quota is recalculated only when at least one text was replaced.
				quota.recalcQty();
			}
			return;
		}
	}

	@Override
	public Result undo() {
		// Without a prior initialize there is no memento, and undo reports failure without
		// touching the quota.
		if (memento == null) {
			return Result.fail("备份为空,撤销QDL转换为清单量");
		}
		// The memento covers only the field named in initialize. The texts are then restored from
		// the maps, keyed by the same expression objects, so this needs the formula to still hold
		// the objects that execute changed.
		MementoUtil.restore(object, memento);
		if (object instanceof Quota) {
			Quota quota = (Quota) object;
			MultyFormula f = quota.getFormula();
			if (f == null || f.isFormulaEmpty()) {
				return Result.ok();
			}

			List<QtyExpression> qtyList = f.getQtyExpressionList();
			boolean changed = false;
			for (QtyExpression qtyExpression : qtyList) {
				if ((Object) qtyExpression instanceof CaptionQtyExpression) {
					continue;
				}
				Tuple<String, String> tuple = tupleMap.get(qtyExpression);
				Tuple<String, String> sumTuple = sumTupleMap.get(qtyExpression);
				if (tuple != null || sumTuple != null) {
					Boolean expr = exprMap.get(qtyExpression);
					Boolean sum = sumMap.get(qtyExpression);
					if (expr == null) {
						expr = false;
					} else if (sum == null) {
						sum = false;
					}
					if (expr) {
						qtyExpression.setQtyExpr(tuple.left());
					}
					if (sum) {
						qtyExpression.setSum(sumTuple.left());
					}
					changed = true;
				}
			}
			//更新工程量
			if (changed) {
				quota.recalcQty();
			}
			return Result.ok();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "调整定额计算式QDL转换为清单量";
	}

	/**
	 * value is ignored. The memento is taken here, before execute, so it holds the state before
	 * conversion.
	 */
	@Override
	public void initialize(Object obj, String fieldName, Object value) {
		this.object = obj;

		this.backup(object, fieldName);
	}

	private void backup(Object obj, String fieldName) {
		List<String> fieldNames = CollectionUtil.createList(fieldName);
		this.memento = MementoUtil.memento(obj, fieldNames);
	}
}
