/*
 * XStream converter that reads element text into a java.util.Date with the pattern yyyy-M-d;
 * writing produces no output.
 */
package com.drametia.atom.cost.extend.policy;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConveter implements Converter {
	private static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-M-d");
	
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
	}
	

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String value = reader.getValue();
		Date date = null;
		try {
			// Text that does not parse yields null instead of an exception, so the mapped field is
			// left null.
			date = FORMAT.parse(value);
		} catch (ParseException e) {
		}
		return date;
	}

	public boolean canConvert(Class type) {
		// Matches only the exact Date class, not subclasses.
		if (java.util.Date.class == type) 
		{
			return true;
		} else 
		{
			return false;
		}
	}
}
