/*
 * Saves and loads object graphs as compact UTF-8 XML through XStream. The static block builds one
 * shared Configuration from the default descriptor and one shared composite class loader, and
 * registerConfig and registerClassLoader extend them. Each save or load that has no explicit
 * XStream builds a fresh one via getXStream, so registrations take effect for instances built
 * afterwards.
 */
package com.drametia.mole.persistent.config;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.extend.init.CostExtendPlugin;
import com.drametia.mole.persistent.converter.CalcCostItemConverter;
import com.drametia.mole.persistent.converter.CostTabConverter;
import com.drametia.mole.persistent.converter.ExpressionConverter;
import com.drametia.mole.persistent.converter.FallEffectLinkConverter;
import com.drametia.mole.persistent.converter.JSONConverter;
import com.drametia.mole.persistent.converter.MateEquipmentConverter;
import com.drametia.mole.persistent.converter.ValueSetConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PersistentUtil {

	/**
	 * XStream output carries no declaration, so saveToXML writes this first, matching the writer's
	 * UTF-8 encoding.
	 */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private static Configuration config;
	private static CompositeClassLoader classLoader;
	static {
		// Reads the descriptor through Configuration's own loader, so it does not depend on
		// classLoader being built yet.
		initDefaultConfig();
		classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());
		classLoader.add(CostExtendPlugin.class.getClassLoader());
	}

	private static void initDefaultConfig() {
		config = new Configuration();
		config.setConfigFileFrom(Configuration.CONFIGURATION_FILE_PATH, PersistentUtil.class.getClassLoader());
	}

	public static void registerClassLoader(ClassLoader newClassLoader) {
		classLoader.add(newClassLoader);
	}

	/**
	 * Appends the file's parsers to the shared list; config is already set by the static block, so
	 * the null branch is only a guard.
	 */
	public static void registerConfig(String fileName, ClassLoader newClassLoader) {
		if (config == null) {
			config = new Configuration();
		}
		config.setConfigFileFrom(fileName, newClassLoader);
	}

	public static XStream getXStream() {
		// CompactWriter emits no indentation or line breaks.
		XStream xs = new XStream(new XppDriver() {
			@Override
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CompactWriter(out);
			}
		});
		xs.setClassLoader(classLoader);
		// Security defaults come first, then all com.drametia types are allowed; config.config also
		// allows each configured type.
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		// Without references, an object reached twice is written in full each time and read back
		// as separate copies.
		xs.setMode(XStream.NO_REFERENCES);
		// Booleans are written as T and F, and the false argument makes reading compare them
		// without regard to case.
		xs.registerConverter(new BooleanConverter("T", "F", false));
		xs.registerConverter(new JSONConverter());
		xs.registerConverter(new CostTabConverter());
		xs.registerConverter(new CalcCostItemConverter());
		xs.registerConverter(new ExpressionConverter());
		xs.registerConverter(new ValueSetConverter());
		xs.registerConverter(new FallEffectLinkConverter());
		xs.registerConverter(new MateEquipmentConverter());

		// 参数解析处理
		config.config(xs);
		return xs;
	}

	/**
	 * 持久化到XML
	 * 
	 * @throws IOException
	 */
	public static void saveToXML(Object obj, File fileName) throws IOException {
		XStream xs = getXStream();
		saveToXML(obj, xs, fileName);
	}

	/**
	 * The file is created or overwritten; the writer is closed even if toXML throws, and the
	 * exception still propagates.
	 */
	public static void saveToXML(Object obj, XStream xs, File fileName) throws IOException {
		Writer writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"),
					24 * 1024);
			writer.write(XML_DECLARATION);
			xs.toXML(obj, writer);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public static Object loadFromXML(File fileName) throws IOException {
		XStream xs = getXStream();
		return loadFromXML(xs, fileName);
	}

	/**
	 * Any failure while opening or parsing prints the file name and stack trace and yields null,
	 * so callers must check for null; only closing can throw IOException.
	 */
	public static Object loadFromXML(XStream xs, File fileName) throws IOException {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(fileName));
			return xs.fromXML(is);
		} catch (Exception e) {
			System.out.println(fileName);
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Closes the passed stream through its buffered wrapper even on failure; unlike the File
	 * overload, parse errors propagate.
	 */
	public static Object loadFromXML(InputStream is) throws IOException {
		XStream xs = getXStream();
		Object result = null;
		try {
			is = new BufferedInputStream(is);
			result = xs.fromXML(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return result;
	}

}
