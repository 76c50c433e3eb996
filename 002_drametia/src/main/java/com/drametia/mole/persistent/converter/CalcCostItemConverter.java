/*
 * Writes a FlatCalcCostItem as one element, with its scalar state in attributes and its
 * expression, value set, conditions, audit and extended properties as child nodes, and rebuilds it
 * on read. Booleans are stored as T or F, blank numbers read as zero, and code and rate are set by
 * reflection on private fields declared in CostItem and CalcCostItem. Marshal and unmarshal
 * address attributes by index into PROPERTIES, so both must stay in step with that array's order.
 */
package com.drametia.mole.persistent.converter;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;

public class CalcCostItemConverter extends AbstractConverter implements Converter {

	/**
	 * The index order is fixed by marshal and unmarshal, e.g. index 8 "ra" is the rate. "remark"
	 * is read as an attribute here but written as a child node, which overrides it when present.
	 */
	private static final String[] PROPERTIES = new String[] { "expa", "sel", "tag", "id", "cd", "nm",
			"ttl", "cal", "ra", "dRa", "un", "sno", "lvl", "ctt", "wkc", "remark" };

	/**
	 * Looked up once per converter instance and made accessible so that unmarshal can write them
	 * directly.
	 */
	private Field codeField = null;
	private Field rateField = null;

	public CalcCostItemConverter() {
		Class<?> costItemClass = CostItem.class;
		Class<?> calcCostItemClass = CalcCostItem.class;
		try {
			codeField = costItemClass.getDeclaredField("code");
			codeField.setAccessible(true);
			rateField = calcCostItemClass.getDeclaredField("rate");
			rateField.setAccessible(true);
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
		FlatCalcCostItem fcci = (FlatCalcCostItem) source;
		// T or F is written here directly, matching the "T" checks in unmarshal.
		writer.addAttribute(PROPERTIES[0], fcci.isExpanded() ? "T" : "F");
		writer.addAttribute(PROPERTIES[1], fcci.isSelected() ? "T" : "F");
		writer.addAttribute(PROPERTIES[2], String.valueOf(fcci.getTag()));
		writer.addAttribute(PROPERTIES[3], String.valueOf(fcci.getId()));
		// A null code, name, units or sno writes no attribute and reads back as an empty string.
		writerStr(writer, PROPERTIES[4], fcci.getCode());
		writerStr(writer, PROPERTIES[5], fcci.getName());
		writer.addAttribute(PROPERTIES[6], String.valueOf(fcci.getTotal()));
		writer.addAttribute(PROPERTIES[7], fcci.isCalced() ? "T" : "F");
		writer.addAttribute(PROPERTIES[8], String.valueOf(fcci.getRate()));
		writer.addAttribute(PROPERTIES[9], String.valueOf(fcci.getDefaultRate()));
		writerStr(writer, PROPERTIES[10], fcci.getUnits());
		writerStr(writer, PROPERTIES[11], fcci.getSno());
		writer.addAttribute(PROPERTIES[12], String.valueOf(fcci.getLevel()));
		writer.addAttribute(PROPERTIES[13], String.valueOf(fcci.getCtrlTotal()));
		writer.addAttribute(PROPERTIES[14], StringUtil.getStringWhetherNull(fcci.getWorkContent()));
		// Not in PROPERTIES, so unmarshal reads it separately by name.
		writer.addAttribute("comment", StringUtil.getStringWhetherNull(fcci.getComment()));
		String remark = fcci.getRemark();
		if (!StringUtil.isStringEmptyOrNull(remark)) {
			writeNode(writer, "remark", remark);
		}
		// writeObj skips null sub-objects. The node names below must match the branches in
		// unmarshal, including "extendPros".
		writeObj(context, writer, "base", fcci.getBase());
		writeObj(context, writer, VALUESET_NODE_NAME, fcci.getResultValueSet());
		writeObj(context, writer, "condSet", fcci.getCondSet());
		writeObj(context, writer, "audit", fcci.getAudit());
		writeObj(context, writer, "extendPros", fcci.getExtendProps());
	}

	private void writeNode(HierarchicalStreamWriter writer, String nodeName, String value) {
		writer.startNode(nodeName);
		writer.setValue(value);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		FlatCalcCostItem fcci = new FlatCalcCostItem();
		String[] values = getPropertyValues(reader);
		String expa = values[0];
		// Any value other than T, including a missing attribute, collapses the item.
		if ("T".equals(expa)) {
			fcci.expand(false);
		}
		else {
			fcci.collapse(false);
		}
		fcci.setSelected("T".equals(values[1]));
		// A missing tag reads as "", becomes "0" and sets 0; non-numeric text throws
		// NumberFormatException.
		fcci.setTag(Integer.valueOf(procNumber(values[2])));
		fcci.setId(Long.valueOf(procNumber(values[3])));
		try {
			codeField.set(fcci, values[4]);
			rateField.set(fcci, Double.valueOf(procNumber(values[8])));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		fcci.setName(values[5]);
		fcci.setTotal(Double.valueOf(procNumber(values[6])));
		fcci.setCalced("T".equals(values[7]));
		fcci.setDefaultRate(Double.valueOf(procNumber(values[9])));
		fcci.setUnits(values[10]);
		fcci.setSno(values[11]);
		fcci.setLevel(Integer.valueOf(procNumber(values[12])));
		fcci.setCtrlTotal(Double.valueOf(procNumber(values[13])));
		// getPropertyValues never returns null entries, so these checks pass the values through
		// unchanged.
		fcci.setWorkContent(values[14] == null ? "" : values[14]);
		fcci.setRemark(values[15] == null ? "" : values[15]);
		fcci.setComment(readStrValue(reader, "comment"));
		// Children are handled in document order; a node with an unknown name is entered and left
		// without being read.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			Object current = fcci;
			String nodeName = reader.getNodeName();
			if ("base".equals(nodeName)) {
				Expression base = (Expression) context.convertAnother(current, Expression.class);
				fcci.setBaseExpression(base);
			}
			else if (VALUESET_NODE_NAME.equals(nodeName)) {
				ValueSet vs = (ValueSet) context.convertAnother(current, ValueSet.class);
				// The read set is added into the item's existing result set through addTo rather
				// than replacing it.
				vs.addTo(fcci.getResultValueSet());
			}
			else if ("condSet".equals(nodeName)) {
				CondSet cs = (CondSet) context.convertAnother(current, CondSet.class);
				fcci.setCondSet(cs);
			}
			else if ("audit".equals(nodeName)) {
				// Audit nodes are always read as NormalCalcCostItemAudit, whatever IAudit type was
				// written.
				IAudit audit = (IAudit) context.convertAnother(current, NormalCalcCostItemAudit.class);
				fcci.setAudit(audit);
			}
			else if ("remark".equals(nodeName)) {
				fcci.setRemark(reader.getValue());
			}
			else if ("extendPros".equals(nodeName)) {
				JSONObject extendProps = (JSONObject) context.convertAnother(current, JSONObject.class);
				fcci.setExtendProps(extendProps);
			}
			reader.moveUp();
		}
		return fcci;
	}

	@Override
	public boolean canConvert(Class type) {
		// Exact class match, so subclasses of FlatCalcCostItem fall to other converters.
		return FlatCalcCostItem.class.equals(type);
	}

}
