/*
 * Wraps one XStream instance and a composite class loader to write configuration objects as XML
 * and read them back. Callers first register aliases, attribute fields, omitted fields and
 * implicit collections through the chaining methods, then call saveToXML or readConfig; a
 * registration affects only the reads and writes made after it. getDefault hands out one shared
 * instance, so registrations from different callers add up on the same XStream.
 */
package com.drametia.basic.config.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * XML 配置文件助手：登记类的别名、属性与省略的字段，再把对象写成 XML 或从 XML 读回。
 * <p>
 * 基于 XStream。登记方法都返回助手本身，可以连写，例如
 * {@code ca.addLoaderByClass(Rule.class).autoAlias(Rule.class).addImplicitCollection(Rule.class, "items")}。
 * 写文件时使用 UTF-8，带 XML 声明。
 */
public class ConfigAssistant {

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Created lazily by getDefault and never reset.
	 */
	private static ConfigAssistant defaultAssistant;

	private final XStream xstream;

	/**
	 * Starts with this class's loader; addLoaderByClass adds more, so classes from other loaders
	 * can be found when reading.
	 */
	private final CompositeClassLoader classLoader = new CompositeClassLoader();

	public ConfigAssistant() {
		xstream = new XStream(new DomDriver("UTF-8"));
		// Default security plus the com.drametia wildcard limits which types fromXML will create;
		// other types must be allowed through addLoaderByClass or alias.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.drametia.**" });
		xstream.setMode(XStream.NO_REFERENCES);
		classLoader.add(ConfigAssistant.class.getClassLoader());
		xstream.setClassLoader(classLoader);
	}

	/**
	 * 共用的默认助手：各调用者的登记都加在同一个实例上。
	 */
	public static synchronized ConfigAssistant getDefault() {
		// Because the method is synchronized, concurrent first calls still create only one default
		// instance.
		if (defaultAssistant == null) {
			defaultAssistant = new ConfigAssistant();
		}
		return defaultAssistant;
	}

	/**
	 * 读取时也用这些类的类加载器查找类（插件中的类）。
	 */
	public ConfigAssistant addLoaderByClass(Class<?>... classes) {
		for (Class<?> cls : classes) {
			// Classes from the bootstrap loader report a null loader and add no loader, but they
			// are still allowed as types.
			if (cls.getClassLoader() != null) {
				classLoader.add(cls.getClassLoader());
			}
			xstream.allowTypes(new Class[] { cls });
		}
		return this;
	}

	/**
	 * 类在 XML 中以简单类名为元素名。
	 */
	public ConfigAssistant alias(Class<?> cls) {
		return alias(cls, cls.getSimpleName());
	}

	/**
	 * 类在 XML 中以 name 为元素名。
	 */
	public ConfigAssistant alias(Class<?> cls, String name) {
		// An alias alone would not let a class outside the allowed wildcard be read back, so the
		// class is also allowed here.
		xstream.allowTypes(new Class[] { cls });
		xstream.alias(name, cls);
		return this;
	}

	/**
	 * 类在 XML 中以简单类名为元素名（同 {@link #alias(Class)}）。
	 */
	public ConfigAssistant autoAlias(Class<?> cls) {
		return alias(cls);
	}

	/**
	 * 每个类以简单类名为元素名，并把其（含父类的）简单类型字段（基本类型及其包装类、字符串、枚举）写为属性。
	 */
	public ConfigAssistant autoMark(Class<?>... classes) {
		for (Class<?> cls : classes) {
			alias(cls);
			// Walks up to Object but not including it, and marks each field on the class that
			// declares it, because XStream names a field by its declaring class.
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Static, transient and synthetic fields are skipped because they are not part
					// of the written form.
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
						continue;
					}
					if (isSimpleType(field.getType())) {
						xstream.useAttributeFor(c, field.getName());
					}
				}
			}
		}
		return this;
	}

	private static boolean isSimpleType(Class<?> type) {
		// Number types count only from java.lang: Integer or Double qualify, while BigDecimal from
		// java.math does not. Since && binds tighter than ||, the package test applies only to the
		// Number check.
		return type.isPrimitive() || type.isEnum() || type == String.class || type == Boolean.class
				|| type == Character.class || Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.");
	}

	/**
	 * 字段 fieldName 在 XML 中以 alias 为名。
	 */
	public ConfigAssistant aliasField(Class<?> cls, String fieldName, String alias) {
		xstream.aliasField(alias, cls, fieldName);
		return this;
	}

	/**
	 * 字段 fieldName 写为属性，属性名为 alias。
	 */
	public ConfigAssistant aliasAttr(Class<?> cls, String fieldName, String alias) {
		xstream.useAttributeFor(cls, fieldName);
		// useAttributeFor must come first so the field is written as an attribute; aliasAttribute
		// then only renames it.
		xstream.aliasAttribute(cls, fieldName, alias);
		return this;
	}

	/**
	 * 字段 fieldName 写为属性。
	 */
	public ConfigAssistant useAttr(Class<?> cls, String fieldName) {
		xstream.useAttributeFor(cls, fieldName);
		return this;
	}

	/**
	 * 逐个登记类的属性字段，如 {@code attr(LayoutDesp.class).alias("ratio").alias("defRatio")}。
	 */
	public AttrMarker attr(Class<?> cls) {
		// Each call returns a new marker bound to cls; the marker writes into this assistant's
		// XStream.
		return new AttrMarker(cls);
	}

	/**
	 * 不写、也不读字段 fieldName。
	 */
	public ConfigAssistant omitField(Class<?> cls, String fieldName) {
		xstream.omitField(cls, fieldName);
		return this;
	}

	/**
	 * 集合字段 fieldName 的元素直接写在对象的元素之下，不另包一层。
	 */
	public ConfigAssistant addImplicitCollection(Class<?> cls, String fieldName) {
		xstream.addImplicitCollection(cls, fieldName);
		return this;
	}

	/**
	 * 读取 XML 文件；文件不存在或不能解析时为 null。
	 */
	public Object readConfig(String filePath) {
		// A null path returns null instead of reaching the File constructor.
		return filePath == null ? null : readConfig(new File(filePath));
	}

	/**
	 * 读取 XML 文件；文件不存在或不能解析时为 null。
	 */
	public Object readConfig(File file) {
		// Missing files and directories both return null without printing anything.
		if (file == null || !file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			// The stream is closed here by try-with-resources, while the InputStream overload
			// leaves closing to its caller.
			return readConfig(in);
		} catch (IOException e) {
			System.err.println("Cannot read " + file.getPath());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从流中读取 XML（按 UTF-8），不关闭流；不能解析时为 null。
	 */
	public Object readConfig(InputStream in) {
		if (in == null) {
			return null;
		}
		return readConfig(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * 从字符流中读取 XML，不关闭流；不能解析时为 null。
	 */
	public Object readConfig(Reader reader) {
		if (reader == null) {
			return null;
		}
		try {
			// XStream reports parse errors and disallowed or unknown types as runtime exceptions;
			// they are printed and turned into null, so a failure looks the same to callers as an
			// empty result.
			return xstream.fromXML(reader);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把对象写为 XML 文件（UTF-8），文件所在目录不存在时创建。
	 */
	public void saveToXML(Object obj, String filePath) throws IOException {
		saveToXML(obj, new File(filePath));
	}

	/**
	 * 把对象写为 XML 文件（UTF-8），文件所在目录不存在时创建。
	 */
	public void saveToXML(Object obj, File file) throws IOException {
		// The absolute form gives a bare file name the working directory as its parent, so the
		// folder check still works.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent.getPath());
		}
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			writer.write(XML_DECLARATION);
			xstream.toXML(obj, writer);
		} catch (RuntimeException e) {
			// Wrapping keeps the declared IOException as the single failure type; the file may
			// already be partly written.
			throw new IOException("Cannot write " + file.getPath(), e);
		}
	}

	/**
	 * 登记一个类的属性字段。
	 */
	public class AttrMarker {

		private final Class<?> cls;

		AttrMarker(Class<?> cls) {
			this.cls = cls;
		}

		/**
		 * 字段 fieldName 写为属性。
		 */
		public AttrMarker alias(String fieldName) {
			// Marks the field as an attribute under its own field name and returns this marker so
			// more fields can be chained.
			xstream.useAttributeFor(cls, fieldName);
			return this;
		}
	}
}
