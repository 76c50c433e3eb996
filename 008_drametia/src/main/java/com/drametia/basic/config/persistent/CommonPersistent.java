/*
 * Exports an object graph to a UTF-8 XML file through XStream. export builds a fresh XStream on
 * every call through getXStream, which subclasses extend to register aliases and converters; they
 * add extra class loaders through the addClassLoader hook. The XML declaration is written by hand
 * before XStream's output.
 */
package com.drametia.basic.config.persistent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * 以 XStream 把对象导出为 XML 文件（UTF-8，带 XML 声明）。
 * 子类在 {@link #getXStream()} 中登记别名与转换器，在 {@link #addClassLoader(CompositeClassLoader)} 中加入类加载器。
 */
public class CommonPersistent {

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	public CommonPersistent() {
	}

	/**
	 * 把对象写为 XML 文件，文件所在目录不存在时创建。
	 */
	public void export(Object obj, String fileName) throws IOException {
		XStream xs = getXStream();
		File file = new File(fileName);
		// The absolute form is needed because a bare name such as "out.xml" has no parent in its
		// relative form; in that case the parent is the working directory.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent.getPath());
		}
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			writer.write(XML_DECLARATION);
			xs.toXML(obj, writer);
		} catch (RuntimeException e) {
			throw new IOException("Cannot write " + fileName, e);
		}
	}

	/**
	 * 新的 XStream：不写引用，允许 com.drametia 的类，类加载器含本类的与 {@link #addClassLoader(CompositeClassLoader)} 加入的。
	 */
	protected XStream getXStream() {
		XStream xs = new XStream(new DomDriver("UTF-8"));
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		// With NO_REFERENCES an object reached twice is written out in full each time, not as a
		// reference path.
		xs.setMode(XStream.NO_REFERENCES);
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(CommonPersistent.class.getClassLoader());
		// The hook runs before setClassLoader, so any loaders it adds are already in place when
		// XStream uses the composite.
		addClassLoader(classLoader);
		xs.setClassLoader(classLoader);
		return xs;
	}

	/**
	 * 加入读写对象所需的类加载器；基类不加入。
	 */
	protected void addClassLoader(CompositeClassLoader classLoader) {
		// 子类按需加入
	}

	/**
	 * 登记转换器，后登记的优先。
	 */
	protected void configXStream(XStream xs, Converter[] converters) {
		// getXStream does not call this method; subclasses call it themselves. A null array
		// registers nothing.
		if (converters == null) {
			return;
		}
		for (Converter converter : converters) {
			xs.registerConverter(converter);
		}
	}
}
