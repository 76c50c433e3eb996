/*
 * Helpers shared by attribute-based converters. A subclass lists its attribute names in a fixed
 * order and reads them back as an array in the same order, with absent attributes as empty
 * strings.
 */
package com.drametia.mole.persistent.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public abstract class AbstractConverter {

	protected static final String VALUESET_NODE_NAME = "rvs";

	protected abstract String[] getProperties();

	String[] getPropertyValues(HierarchicalStreamReader reader) {
		String[] properties = getProperties();
		String[] values = new String[properties.length];
		for (int i = 0; i < properties.length; i++) {
			String value = reader.getAttribute(properties[i]);
			if (value == null) {
				value = "";
			}
			values[i] = value;
		}
		return values;
	}

	/**
	 * Only the empty string becomes "0"; other non-numeric text passes through and fails in the
	 * caller's number parsing.
	 */
	String procNumber(String value) {
		if ("".equals(value)) { return "0"; }
		return value;
	}

	/**
	 * A null value writes no attribute, which reads back as an empty string.
	 */
	void writerStr(HierarchicalStreamWriter writer, String name, String value) {
		if (value == null) { return; }
		writer.addAttribute(name, value);
	}

	/**
	 * A null object writes no node at all.
	 */
	void writeObj(MarshallingContext context, HierarchicalStreamWriter writer, String nodeName, Object obj) {
		if (obj != null) {
			writer.startNode(nodeName);
			context.convertAnother(obj);
			writer.endNode();
		}
	}

	public String readStrValue(HierarchicalStreamReader reader, String name) {
		String value = reader.getAttribute(name);
		return value == null ? "" : value;
	}

	/**
	 * Absent or unparseable text yields 0.0.
	 */
	public double readDecValue(HierarchicalStreamReader reader, String name) {
		String value = readStrValue(reader, name);
		double doubleValue = 0.0d;
		try {
			doubleValue = Double.valueOf(value);
		} catch (NumberFormatException e) {
			// ignore
		}
		return doubleValue;
	}

}
