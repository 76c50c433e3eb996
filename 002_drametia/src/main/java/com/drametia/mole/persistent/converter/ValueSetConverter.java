/*
 * XStream converter that stores a ValueSet as node text. It relies on ValueSet.toString and
 * loadFromString using the same format.
 */
package com.drametia.mole.persistent.converter;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a ValueSet as the text of its values, "FLAG=value" joined by ';' (ValueSet.toString),
 * and reads it back with loadFromString. An empty set writes no text.
 */
public class ValueSetConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[0];

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Whatever toString produces is stored verbatim, so changing that format changes the file
		// format too.
		writer.setValue(((ValueSet) source).toString());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		ValueSet vs = new ValueSet();
		// The node text is passed unchanged; how empty text is handled is up to loadFromString.
		vs.loadFromString(reader.getValue());
		return vs;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return ValueSet.class.equals(type);
	}
}
