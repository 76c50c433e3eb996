/*
 * XStream converter that keeps an Expression's text, last value and calculated flag as three
 * attributes on one node. marshal writes them through AbstractConverter's writer helpers and
 * unmarshal reads them back into a new Expression with the same flag.
 */
package com.drametia.mole.persistent.converter;

import com.drametia.atom.core.costlib.script.Expression;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes an Expression as attributes: "e" the expression text, "v" the last value and "c" whether
 * that value is current (T/F). Reading restores all three, so a calculated value is not
 * recalculated on load.
 */
public class ExpressionConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[] { "e", "v", "c" };

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Expression exp = (Expression) source;
		writerStr(writer, PROPERTIES[0], exp.getExpr());
		// The value is written with String.valueOf and read back with readDecValue, so the two
		// formats must stay compatible.
		writer.addAttribute(PROPERTIES[1], String.valueOf(exp.getValue()));
		writer.addAttribute(PROPERTIES[2], exp.isCalced() ? "T" : "F");
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Expression exp = new Expression();
		exp.setExpr(readStrValue(reader, PROPERTIES[0]));
		exp.setValue(readDecValue(reader, PROPERTIES[1]));
		// Only an exact "T" counts as calculated; a missing attribute or any other text reads as
		// not calculated.
		exp.setCalced("T".equals(reader.getAttribute(PROPERTIES[2])));
		return exp;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return Expression.class.equals(type);
	}
}
