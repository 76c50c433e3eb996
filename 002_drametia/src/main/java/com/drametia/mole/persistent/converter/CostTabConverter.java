/*
 * Writes a FlatCostTab as one element with scalar attributes, plus child nodes for the calculation
 * index, child items, value set, conditions, rate expressions, removed fee items, audit and
 * extended properties, and rebuilds it on read. Child items are read as a list, each is given the
 * tab as owner, and the list is stored by reflection into the private items field of BaseItem.
 * Extended properties travel as JSON text and are parsed back with fastjson.
 */
package com.drametia.mole.persistent.converter;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.CostTabAudit;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class CostTabConverter extends AbstractConverter implements Converter {

	/**
	 * Marshal and unmarshal use these by index, e.g. index 9 "maxnum" holds the maximum number.
	 */
	private static final String[] PROPERTIES = new String[] { "expa", "sel", "tag", "id", "cd", "nm", "ttl",
			"cal", "sumCode", "maxnum" };

	/**
	 * Resolved once per converter and made accessible so that addItems can assign the list
	 * directly.
	 */
	private Field itemField;

	public CostTabConverter() {
		try {
			itemField = BaseItem.class.getDeclaredField("items");
			itemField.setAccessible(true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		FlatCostTab ct = (FlatCostTab) source;
		writer.addAttribute(PROPERTIES[0], ct.isExpanded() ? "T" : "F");
		writer.addAttribute(PROPERTIES[1], ct.isSelected() ? "T" : "F");
		writer.addAttribute(PROPERTIES[2], String.valueOf(ct.getTag()));
		writer.addAttribute(PROPERTIES[3], String.valueOf(ct.getId()));
		writerStr(writer, PROPERTIES[4], ct.getCode());
		writerStr(writer, PROPERTIES[5], ct.getName());
		writer.addAttribute(PROPERTIES[6], String.valueOf(ct.getTotal()));
		writer.addAttribute(PROPERTIES[7], ct.isCalced() ? "T" : "F");
		writerStr(writer, PROPERTIES[8], ct.getAllSumCode());
		writer.addAttribute(PROPERTIES[9], String.valueOf(ct.getMaxNumber()));
		// Optional children are written only when present and restored by the matching name
		// branches in unmarshal.
		if (ct.getCalcIndex() != null) {
			writeObj(context, writer, "cIdx", ct.getCalcIndex());
		}
		// The children list goes under "items" and is converted by whatever converter the context
		// picks for its class.
		writeObj(context, writer, "items", ct.getChildren());
		writeObj(context, writer, VALUESET_NODE_NAME, ct.getResultValueSet());
		writeObj(context, writer, "condSet", ct.getCondSet());
		if (ct.getRateExprs() != null) {
			writeObj(context, writer, "rateExpr", ct.getRateExprs());
		}
		if (ct.getRemoveFeeItems() != null) {
			writeObj(context, writer, "removeFeeItems", ct.getRemoveFeeItems());
		}
		writeObj(context, writer, "audit", ct.getAudit());
		JSONObject extendProps = ct.getExtendProps();
		if (extendProps != null) {
			// Stored as the JSON string's text, which unmarshal reads with getValue; empty text
			// leaves the extended properties unset.
			writeObj(context, writer, "extendProps", extendProps.toJSONString());
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		FlatCostTab ct = new FlatCostTab();
		String[] values = getPropertyValues(reader);
		String expa = values[0];
		// Any value other than T collapses the tab.
		if ("T".equals(expa)) {
			ct.expand(false);
		}
		else {
			ct.collapse(false);
		}
		ct.setSelected("T".equals(values[1]));
		// Blank numbers read as 0; non-numeric text throws NumberFormatException.
		ct.setTag(Integer.valueOf(procNumber(procNumber(values[2]))));
		ct.setId(Long.valueOf(procNumber(values[3])));
		ct.setCode(values[4]);
		ct.setName(values[5]);
		ct.setTotal(Double.valueOf(procNumber(values[6])));
		ct.setCalced("T".equals(values[7]));
		ct.setAllSumCode(values[8]);
		ct.setMaxNumber(Integer.valueOf(procNumber(values[9])));
		// Children are dispatched by node name in document order; unknown names are entered and
		// skipped.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			Object current = ct;
			String nodeName = reader.getNodeName();
			if ("items".equals(nodeName)) {
				addItems(context, ct, current);
			}
			else if (VALUESET_NODE_NAME.equals(nodeName)) {
				ValueSet vs = (ValueSet) context.convertAnother(current, ValueSet.class);
				// Merged into the existing result set rather than replacing it.
				vs.addTo(ct.getResultValueSet());
			}
			else if ("condSet".equals(nodeName)) {
				CondSet cs = (CondSet) context.convertAnother(current, CondSet.class);
				ct.setCondSet(cs);
			}
			else if ("audit".equals(nodeName)) {
				// Always read as CostTabAudit, whatever IAudit type was written.
				IAudit audit = (IAudit) context.convertAnother(current, CostTabAudit.class);
				ct.setAudit(audit);
			}
			else if ("rateExpr".equals(nodeName)) {
				Map<String, String> rateExprs = (Map<String, String>) context.convertAnother(current, Map.class);
				ct.setRateExprs(rateExprs);
			}
			else if ("removeFeeItems".equals(nodeName)) {
				Map<String, String> removeFeeItems = (Map<String, String>) context.convertAnother(current,
						Map.class);
				ct.setRemoveFeeItems(removeFeeItems);
			}
			else if ("cIdx".equals(nodeName)) {
				int[] calcIdx = (int[]) context.convertAnother(current, int[].class);
				ct.setCalcIndex(calcIdx);
			}
			else if ("extendProps".equals(nodeName)) {
				String value = reader.getValue();
				if (!StringUtil.isStringEmptyOrNull(value)) {
					ct.setExtendProps(JSONObject.parseObject(value));
				}
			}
			reader.moveUp();
		}
		return ct;
	}

	private void addItems(UnmarshallingContext context, FlatCostTab ct, Object current) {
		// A null list leaves the items unchanged; otherwise each item's owner is set before the
		// list replaces the field's value.
		List<BaseItem> items = (List<BaseItem>) context.convertAnother(current, List.class);
		if (items != null) {
			for (BaseItem item : items) {
				item.setOwner(ct);
			}
			try {
				itemField.set(ct, items);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean canConvert(Class type) {
		// Exact class match only; subclasses are not handled here.
		return FlatCostTab.class.equals(type);
	}

}
