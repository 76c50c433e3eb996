/*
 * XStream converter that writes a MaterialUsage's id-to-quantity map as one line of text in the
 * node and parses that line back into a fresh HashMap.
 */
package com.drametia.mole.persistent.converter;

import java.util.HashMap;
import java.util.Map;

import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a MaterialUsage as the text of its usage mapping, "id=qty" joined by ';' (for example
 * "12=1.5;40=0.25"), and reads it back. Pieces that do not parse are skipped.
 */
public class MaterialUsageConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[0];

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Map<Long, Double> mapping = ((MaterialUsage) source).getUsageMapping();
		// A null or empty map writes no text, which reads back as an empty map, not null.
		if (mapping == null || mapping.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, Double> entry : mapping.entrySet()) {
			// Entries with a null id or quantity are dropped because they cannot be written as
			// "id=qty".
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(';');
			}
			// Both parts use their default string forms; for example, the entry 12 → 1.5 becomes
			// "12=1.5". Very small quantities appear in exponent form, such as 1.0E-4, which
			// Double.valueOf still parses.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		writer.setValue(sb.toString());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		MaterialUsage usage = new MaterialUsage();
		String text = reader.getValue();
		Map<Long, Double> mapping = new HashMap<Long, Double>();
		if (text != null && !text.isEmpty()) {
			// Worked example: "12=1.5;x=2;=3;40" keeps only 12 → 1.5. "x=2" fails number parsing,
			// "=3" has '=' at index 0, and "40" has no '=' (index -1).
			for (String piece : text.split(";")) {
				int n = piece.indexOf('=');
				if (n <= 0) {
					continue;
				}
				try {
					// Each part is trimmed around '=', so "12 = 1.5" also parses. If an id appears
					// twice, the later piece overwrites the earlier one.
					mapping.put(Long.valueOf(piece.substring(0, n).trim()), Double.valueOf(piece.substring(n + 1).trim()));
				} catch (NumberFormatException e) {
					// skip
				}
			}
		}
		// The map is always set, even when empty, so the loaded usage never holds a null mapping.
		usage.setUsageMapping(mapping);
		return usage;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return MaterialUsage.class.equals(type);
	}
}
