/*
 * XStream converter that stores fastjson objects and arrays as the node's text, with no
 * attributes. On reading, the type the field expects, not the text, decides whether an object or
 * an array is returned.
 */
package com.drametia.mole.persistent.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a fastjson JSONObject or JSONArray as its JSON text and parses it back into the same
 * kind. Empty text reads as an empty object or array.
 */
public class JSONConverter extends AbstractConverter implements Converter {

	/**
	 * No attributes are used; the whole value is the node's text.
	 */
	private static final String[] PROPERTIES = new String[0];

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.setValue(((JSON) source).toJSONString());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String text = reader.getValue();
		// getRequiredType is the type expected at this node, so a JSONArray field yields an array
		// and everything else yields an object.
		boolean isArray = JSONArray.class.isAssignableFrom(context.getRequiredType());
		if (text == null || text.trim().isEmpty()) {
			// Blank or missing text gives a new empty container rather than null, so the field is
			// never left unset after loading.
			return isArray ? new JSONArray() : new JSONObject();
		}
		return isArray ? JSON.parseArray(text) : JSON.parseObject(text);
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		// Only the exact classes match, so subclasses of JSONObject or JSONArray are not handled
		// by this converter.
		return JSONObject.class.equals(type) || JSONArray.class.equals(type);
	}
}
