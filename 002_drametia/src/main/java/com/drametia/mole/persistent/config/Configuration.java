/*
 * Loads XML descriptors listing parser entries into parserList, using its own XStream that maps
 * only Parser and ParsedField. config() then replays each entry onto another XStream as type
 * permissions, aliases, attribute mappings and omitted fields. The first load sets the list and
 * each later load appends to it, so setConfigFileFrom must run before config, which iterates
 * parserList.
 */
package com.drametia.mole.persistent.config;

import com.drametia.atom.cost.extend.init.CostExtendPlugin;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.InputStream;
import java.util.List;

public class Configuration {

	public static final String CONFIGURATION_FILE_PATH = "persistent/configuration.xml";

	/**
	 * Omitted for every configured type, in addition to any names listed in omittedFields.
	 */
	private static final String DEFAULT_OMITTED_FIELD = "owner";

	private List<Parser> parserList;

	/**
	 * The loader here must be non-null because it is dereferenced directly; only the stream
	 * overload accepts a null loader.
	 */
	public void setConfigFileFrom(String fileName, ClassLoader loader) {
		InputStream inputStream = loader.getResourceAsStream(fileName);
		setConfigFileFrom(inputStream, loader);
	}

	public void setConfigFileFrom(InputStream is, ClassLoader loader) {
		XStream configxs = new XStream();
		// Class names in type attributes resolve through the plugin loader, plus the caller's
		// loader when one is given.
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(CostExtendPlugin.class.getClassLoader());
		if (loader != null) {
			classLoader.add(loader);
		}
		configxs.setClassLoader(classLoader);
		configxs.allowTypes(new Class[] { Parser.class, ParsedField.class });
		configxs.alias("config", List.class);
		configxs.alias("parser", Parser.class);
		configxs.alias("parsedField", ParsedField.class);
		// These members are read from attributes, e.g. <parsedField name="x" alias="y"
		// attributed="true"/>.
		configxs.useAttributeFor(Parser.class, "type");
		configxs.useAttributeFor(Parser.class, "alias");
		configxs.useAttributeFor(ParsedField.class, "name");
		configxs.useAttributeFor(ParsedField.class, "alias");
		configxs.useAttributeFor(ParsedField.class, "attributed");
		if (parserList == null) {
			parserList = (List<Parser>) configxs.fromXML(is);
		}
		else {
			List<Parser> extendParserList = (List<Parser>) configxs.fromXML(is);
			// A null or empty extra list changes nothing, and a type listed in two files is
			// applied twice by config.
			if (extendParserList != null && !extendParserList.isEmpty()) {
				parserList.addAll(extendParserList);
			}
		}
	}

	public void config(XStream xs) {
		for (Parser parser : parserList) {
			// Entries without a type are skipped whole, including the default omitted field.
			if (parser.getType() == null) { continue; }
			xs.allowTypes(new Class[] { parser.getType() });
			if (parser.getAlias() != null && !"".equals(parser.getAlias().trim())) {
				xs.alias(parser.getAlias(), parser.getType());
			}
			if (parser.getFields() != null) {
				for (ParsedField field : parser.getFields()) {
					if (field.getName() == null) { continue; }
					if (field.isAttributed()) {
						xs.useAttributeFor(parser.getType(), field.getName());
						if (field.getAlias() != null && !"".equals(field.getAlias().trim())) {
							xs.aliasAttribute(parser.getType(), field.getName(), field.getAlias());
						}
						// Attributed fields skip the element alias below.
						continue;
					}
					if (field.getAlias() != null && !"".equals(field.getAlias().trim())) {
						xs.aliasField(field.getAlias(), parser.getType(), field.getName());
					}
				}
			}
			if (parser.getOmittedFields() != null && !"".equals(parser.getOmittedFields().trim())) {
				// For example, "a, b" omits fields a and b once each name is trimmed.
				String[] omitFields = parser.getOmittedFields().split(",");
				for (String omitField : omitFields) {
					xs.omitField(parser.getType(), omitField.trim());
				}
			}
			xs.omitField(parser.getType(), DEFAULT_OMITTED_FIELD);
		}
	}

}
