/*
 * A base data viewer that can answer history columns. A field name of the form "index->field"
 * picks a snapshot from psCache by index, finds the row item's record in it and reads the field
 * from that record. Any other field name goes to the inherited reader. Subclasses change how the
 * record is found by overriding getPSHisItem.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.persistent.ps.model.PSItem;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PSHistorySupportDataViewer extends AbstractDataViewer {

	/**
	 * Replaced by setPsCache. When it is null, no history values are produced.
	 */
	protected Map<Integer, PSDB> psCache = new HashMap<Integer, PSDB>();

	public void setPsCache(Map<Integer, PSDB> psCache) {
		this.psCache = psCache;
	}

	/**
	 * The default lookup matches a CostItem by id in the snapshot. Other item types give null.
	 */
	protected Object getPSHisItem(PSDB psdb, BaseItem curItem) {
		if (curItem instanceof CostItem) {
			CostItem cItem = (CostItem) curItem;
			long costID = cItem.getId();

			PSItem findItem = psdb.findItem(costID);
			return findItem;
		}
		return null;
	}

	/**
	 * Reads a history value from a field name of the form "index->field".
	 */
	protected Double getHisFiledValue(Object obj, String fieldName) {

		if (psCache == null) {
			return null;
		}

		if (!(obj instanceof BaseItem)) {
			return null;
		}
		BaseItem curItem = (BaseItem) obj;

		// "2->hj" splits into "2" and "hj". Names that do not split into exactly two parts are not
		// history fields. An index part that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		String[] hisValues = fieldName.split("->");

		if (hisValues.length != 2) {
			return null;
		}

		int index = Integer.valueOf(hisValues[0]);

		if (!psCache.containsKey(index)) {
			return null;
		}

		PSDB psdb = psCache.get(index);

		Object findItem = getPSHisItem(psdb, curItem);

		// When the snapshot exists but holds no record for the item, the cell shows 0 rather than
		// the item's own value.
		if (findItem == null) {
			return 0d;
		}

		// RATIO gives the record's hj as a percentage of the contract TOTAL, rounded to 2 places.
		// For example, hj 250 over a total of 1000 gives 25.0. A missing service or a zero total
		// gives 0.
		if (StringUtil.sameStr("RATIO", hisValues[1])) {

			double cTotal = 0;

			IProgressSettlementService service = ServiceFactory
					.createService(IProgressSettlementService.class);
			if (service != null) {
				cTotal = service.getContractDoubleProp(curItem, "TOTAL");
			}

			if (NumberUtil.doubleIsZero(cTotal)) {
				return 0d;
			}

			return FuncMath.roundFloatTo((Double) super.getFieldValue(findItem, "hj") * 100d / cTotal, 2);
		}

		// The cast expects the named field to be a Double or null.
		return (Double) super.getFieldValue(findItem, hisValues[1]);
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		return null;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			obj = node.getData();
		}

		Double hisValue = getHisFiledValue(obj, fieldName);

		if (hisValue != null) {
			return hisValue;
		}

		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		return null;
	}
}
