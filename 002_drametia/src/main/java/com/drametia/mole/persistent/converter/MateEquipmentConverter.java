/*
 * XStream converter that writes a MateEquipment field by field through reflection, leaving out
 * static, transient and material fields. getFields collects the writable fields of the class and
 * its superclasses once per call. marshal writes each one as a child node. unmarshal reads the
 * children back by node name into a new instance. markMateCodes runs before any field is read, so
 * the codes written reflect the bound material.
 */
package com.drametia.mole.persistent.converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * The bound material belongs to the project's material list, which is stored in its own file, so
 * a MateEquipment is written without it: the material's codes are recorded first (markMateCodes)
 * and every other field is written as a child node named after the field. Reading restores those
 * fields; the material is bound again by its codes.
 */
public class MateEquipmentConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[0];

	/** 不写入文件的字段 */
	private static final String MATERIAL_FIELD = "material";

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	/**
	 * Walks from MateEquipment up to, but not including, Object, so inherited fields are saved
	 * too. setAccessible is needed because the fields are usually private. The list is rebuilt on
	 * every marshal and unmarshal.
	 */
	private static List<Field> getFields() {
		List<Field> fields = new ArrayList<Field>();
		// Subclass fields come before superclass fields; if a superclass declares a field with the
		// same name, findField returns the subclass one.
		for (Class<?> cls = MateEquipment.class; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || MATERIAL_FIELD.equals(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Linear search by name; returns null for an unknown node name, which unmarshal then skips.
	 */
	private static Field findField(List<Field> fields, String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		MateEquipment equipment = (MateEquipment) source;
		// With no material bound, markMateCodes is not called and the codes already held by the
		// equipment are written unchanged.
		if (equipment.getMaterial() != null) {
			equipment.markMateCodes();
		}
		try {
			for (Field field : getFields()) {
				writeObj(context, writer, field.getName(), field.get(equipment));
			}
		} catch (IllegalAccessException e) {
			throw new ConversionException(e);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		MateEquipment equipment = new MateEquipment();
		List<Field> fields = getFields();
		// Children are matched by name, so their order in the file does not matter and names that
		// are no longer fields are ignored. Every moveDown is paired with a moveUp, including for
		// skipped nodes, so the reader stays on the right level.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			Field field = findField(fields, reader.getNodeName());
			if (field != null) {
				// convertAnother needs a reference type, so a primitive field type is swapped for
				// its wrapper; for example, an int field is read as Integer and field.set unboxes
				// it again.
				Class<?> type = field.getType().isPrimitive() ? boxed(field.getType()) : field.getType();
				Object value = context.convertAnother(equipment, type);
				try {
					field.set(equipment, value);
				} catch (IllegalAccessException e) {
					throw new ConversionException(e);
				}
			}
			reader.moveUp();
		}
		return equipment;
	}

	/**
	 * Maps each primitive type to its wrapper; char is the only primitive not listed, so it falls
	 * through to Character.
	 */
	private static Class<?> boxed(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return MateEquipment.class.equals(type);
	}
}
