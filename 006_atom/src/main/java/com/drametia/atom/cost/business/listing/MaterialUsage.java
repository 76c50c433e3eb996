/*
 * Keeps a running quantity per numeric id. Every change is rounded with FuncMath.roundFloatTo at
 * ROUND_DEC, and an id is dropped once its total is within DELETE_LIMIT of zero, after which
 * getQty reports 0.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.script.FuncMath;

import java.util.HashMap;
import java.util.Map;

public class MaterialUsage {
	
	private static final double DELETE_LIMIT = 0.000001D;
	
	public static final int ROUND_DEC = -6;

	private Map<Long, Double> usageMapping = new HashMap<Long, Double>();

	/**
	 * flag holds dot-separated ids that each receive the same qty: "12.34" with 2.5 adds 2.5 to
	 * ids 12 and 34. A non-numeric part makes Long.valueOf throw, after the earlier ids were
	 * already updated.
	 */
	public void addQty(String flag, double qty) {

		if (flag == null)
			return;

		String[] ids = flag.split("\\.");

		qty = roundValue(qty);

		for (String idStr : ids) {

			long id = Long.valueOf(idStr);

			mofifyUsage(id, qty);

		}

	}

	public double getQty(long id) {
		
		double result = 0D;
		
		Double usage = usageMapping.get(id);
		if (usage != null) {
			result = usage;
		}
		return result;
		
		
	}

	private void mofifyUsage(long id, double qty) {

		Double usage = usageMapping.get(id);
		if (usage == null) {
			usage = qty;
		} else {
			usage = usage + qty;

		}
		
		usage = roundValue(usage);
		if (Math.abs(usage) < DELETE_LIMIT) {
			usageMapping.remove(id);
		} else {
			usageMapping.put(id, usage);
		}

	}

	private double roundValue(double usage) {
		return FuncMath.roundFloatTo(usage, ROUND_DEC);
	}

	public Map<Long, Double> getUsageMapping() {
		return usageMapping;
	}

	/**
	 * Adds each of other's totals into this one through the same rounding and removal rule.
	 */
	public void mergeUsage(MaterialUsage other) {
		if (other == null || other.usageMapping == null || other.usageMapping.isEmpty())
			return;

		for (Map.Entry<Long, Double> entry : other.usageMapping.entrySet()) {
			mofifyUsage(entry.getKey(), entry.getValue());
		}

	}

	public void clearUsage() {
		if (usageMapping != null) {
			usageMapping.clear();
		}
	}

	public void removeQty(long id) {

		if (usageMapping == null)
			return;
		usageMapping.remove(id);
	}

	/**
	 * Writes qty directly, skipping both rounding and the near-zero removal.
	 */
	public void setQty(long id, double qty) {
		if (usageMapping == null) {
			usageMapping = new HashMap<Long, Double>();
		}

		usageMapping.put(id, qty);

	}

	public void setUsageMapping(Map<Long, Double> usageMapping) {
		this.usageMapping = usageMapping;
	}

}
