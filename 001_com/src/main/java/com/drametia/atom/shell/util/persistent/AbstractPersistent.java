/*
 * Reads and writes plugin resource files as UTF-8 XML through one XStream instance per object. The
 * constructor creates the XStream, allows deserialization only of types under com.drametia, and
 * gives it a class loader built from the plugin class. It then calls initXStream so a subclass can
 * register its mappings before read or write is used; the subclass's own field initializers have
 * not run yet at that point. read parses a resource stream, and write resolves the same kind of
 * resource path to a local file and overwrites it.
 */
package com.drametia.atom.shell.util.persistent;

import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

/**
 * 描述:
 * 基于XStream的插件资源文件读写基类
 *
 */
public abstract class AbstractPersistent {

	/**
	 * 首先声明一个XStream对象
	 */
	private XStream strem;

	/**
	 * 设置ClassLoader后由子类通过initXStream配置XStream。
	 */
	public AbstractPersistent() {
		super();

		strem=new XStream();
		// XStream refuses to build any type outside this wildcard, so classes from other packages
		// fail in read.
		strem.allowTypesByWildcard(new String[] { "com.drametia.**" });

		//设置ClassLoader
		CompositeClassLoader classloader=new CompositeClassLoader();
		classloader.add(AtomShellPlugin.class.getClassLoader());
		strem.setClassLoader(classloader);

		initXStream();
	}

	public XStream getStream() {
		return strem;
	}

	public abstract void initXStream();


	public Object read(String filePath) throws Exception {
		Object result=null;
		InputStream in=ResourceManager.getFileAsInputStream(AtomShellPlugin.class, filePath);
		InputStreamReader reader=new InputStreamReader(in, "UTF-8");
		result=getStream().fromXML(reader);
		reader.close();
		return result;
	}

	public void write(Object obj, String filePath) throws Exception {
		if (obj == null) {
			return;
		}
		URL url=ResourceManager.getResource(AtomShellPlugin.class, filePath);
			// Turns a bundle resource URL into a file: URL, so that its path can be opened with
			// FileOutputStream.
			url=FileLocator.toFileURL(url);
			//注意文件是否被锁
			String file=url.getPath();

			Writer writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			getStream().toXML(obj, writer);
			writer.close();

	}

}
