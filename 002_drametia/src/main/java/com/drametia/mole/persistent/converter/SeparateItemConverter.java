/*
 * XStream converter that writes an item of the separately stored cost-item class as just its id
 * attribute. On reading, it creates a blank instance of that class carrying only the id.
 */
package com.drametia.mole.persistent.converter;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.mole.persistent.project.persist.separate.PersistConstant;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Items stored in their own files (PersistConstant.SEPARATE_CLASS) are written in the project
 * file as their id only. Reading gives an empty item with that id, which SeparatePersist replaces
 * by the item loaded from its own file.
 */
public class SeparateItemConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[] { "id" };

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Only the id is written; every other field of the item is left out of this file.
		writer.addAttribute(PROPERTIES[0], String.valueOf(((CostItem) source).getId()));
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		CostItem item;
		try {
			// SEPARATE_CLASS must have an accessible no-argument constructor. Any reflective
			// failure is rethrown as IllegalStateException, which stops the load.
			item = (CostItem) PersistConstant.SEPARATE_CLASS.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// If the id attribute does not give a number after procNumber, Long.parseLong throws
		// NumberFormatException.
		item.setId(Long.parseLong(procNumber(readStrValue(reader, PROPERTIES[0]))));
		return item;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		// Only the exact separately stored class is claimed; its subclasses go through other
		// converters.
		return PersistConstant.SEPARATE_CLASS.equals(type);
	}
}
