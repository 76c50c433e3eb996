/*
 * Writes one feature as NAME, DESCRIPTION (taken from its value), TYPE and DATATYPE child nodes.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.cost.business.jjzb.JJZBFeature;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class JJZBFeatureConvert extends JJZBConvert {
	public JJZBFeatureConvert(JJZBConvertContext context) {
		super(context);
	}

	@Override
	public boolean canConvert(Class cls) {
		// Matches the exact class only, so subclasses are not handled by this converter.
		if (cls == JJZBFeature.class) {
			return true;
		}
		return false;
	}

	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		JJZBFeature feature = (JJZBFeature)obj;
		writeValueNode(writer, "NAME", feature.getName());
		writeValueNode(writer, "DESCRIPTION", feature.getValue());
		writeValueNode(writer, "TYPE", feature.getType());
		// Upper-cased simple class name of the value class, e.g. a Double value class gives
		// DOUBLE.
		writeValueNode(writer, "DATATYPE", feature.getValueCls().getSimpleName().toUpperCase());
	}
}
