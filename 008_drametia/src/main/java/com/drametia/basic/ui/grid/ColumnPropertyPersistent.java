/*
 * Loads and saves grid schemes as XML. Reading tries the user's saved copy, then bundled
 * class-path resources, then falls back to an empty scheme. Callers therefore always get a
 * non-null GridProperty whose id is the requested name and from which the unused fields have been
 * removed. Saving and deleting touch only the user copy, so after a delete the next read falls
 * back to the bundled scheme. Any parse failure becomes null and triggers the next fallback.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 表格方案（列设置）的读取与保存。
 * <p>
 * 方案是一个 XML 文件：
 * <pre>
 * &lt;grid id="xxxScheme.xml"&gt;
 *   &lt;column fieldName="code" title="编码" width="80" visible="true" editable="true"
 *           editorContext="" type="java.lang.String" group="" styleName="" alignment="left"/&gt;
 * &lt;/grid&gt;
 * </pre>
 * 读取时先找用户保存过的方案（用户目录下 .drametia/gridscheme），没有再读程序自带的方案
 * （类路径上的 gridscheme/方案名 或 方案名）。用户在列设置中修改后用 {@link #saveScheme} 保存到用户目录。
 */
public class ColumnPropertyPersistent {

	/** 用户方案的目录 */
	public static final String USER_SCHEME_DIR = System.getProperty("user.home") + File.separator + ".drametia"
			+ File.separator + "gridscheme";

	/** 类路径上程序自带方案的目录 */
	public static final String SCHEME_RESOURCE_DIR = "gridscheme/";

	/** 读取时不要的字段，这些列不生成 */
	private Set<String> unUseFields = new HashSet<String>();

	public void setUnUseFields(Set<String> unUseFields) {
		// The given set is kept by reference, so later changes to it affect subsequent reads.
		this.unUseFields = unUseFields == null ? new HashSet<String>() : unUseFields;
	}

	/**
	 * 读取表格方案
	 *
	 * @param schemeName 方案文件名
	 */
	public GridProperty readScheme(String schemeName) {
		return readScheme(null, schemeName);
	}

	/**
	 * 读取某个类所属的表格方案：用户保存的方案按类分开存放，程序自带的方案按名称读取
	 */
	public GridProperty readScheme(Class<?> belongCls, String schemeName) {
		GridProperty gridProperty = null;
		File userFile = getUserSchemeFile(belongCls, schemeName);
		// A user file that is unreadable or malformed yields null here. Reading then continues
		// with the bundled resource instead of failing.
		if (userFile != null && userFile.isFile()) {
			gridProperty = read(userFile);
		}
		if (gridProperty == null) {
			gridProperty = readResource(belongCls, schemeName);
		}
		if (gridProperty == null) {
			gridProperty = new GridProperty();
		}
		// The id always becomes schemeName, overriding any id attribute stored in the XML.
		gridProperty.setId(schemeName);
		removeUnUseFields(gridProperty);
		return gridProperty;
	}

	/**
	 * 读取插件自带的表格方案（不读用户保存的方案）：先按类所在包找，再按类路径根找
	 */
	public GridProperty readPluginScheme(Class<?> pluginClass, String schemeName) {
		GridProperty gridProperty = readResource(pluginClass, schemeName);
		if (gridProperty == null) {
			gridProperty = new GridProperty();
		}
		gridProperty.setId(schemeName);
		removeUnUseFields(gridProperty);
		return gridProperty;
	}

	/**
	 * 保存某个类所属的用户表格方案
	 */
	public void saveScheme(Class<?> belongCls, String schemeName, GridProperty gridProperty) throws IOException {
		File file = getUserSchemeFile(belongCls, schemeName);
		if (file == null) {
			throw new IOException("方案名为空");
		}
		File dir = file.getParentFile();
		// An existing directory skips mkdirs. If mkdirs returns false, the save fails before any
		// file is opened.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("不能创建目录：" + dir);
		}
		// Opening the stream truncates the file, so a write that fails part-way leaves a partial
		// file. A later read may reject that file and fall back to the bundled scheme.
		OutputStream out = new FileOutputStream(file);
		try {
			write(gridProperty, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 删除用户的表格方案，恢复为程序自带的方案
	 */
	public boolean deleteUserScheme(Class<?> belongCls, String schemeName) {
		File file = getUserSchemeFile(belongCls, schemeName);
		return file != null && file.isFile() && file.delete();
	}

	private File getUserSchemeFile(Class<?> belongCls, String schemeName) {
		if (schemeName == null || schemeName.trim().length() == 0) {
			return null;
		}
		// Only the last path component is kept, for example "conf/orderScheme.xml" becomes
		// "orderScheme.xml". The user file therefore sits directly in the scheme directory, or in
		// a subdirectory named by the class's fully qualified name.
		String name = new File(schemeName).getName();
		if (belongCls != null) {
			return new File(new File(USER_SCHEME_DIR, belongCls.getName()), name);
		}
		return new File(USER_SCHEME_DIR, name);
	}

	private GridProperty readResource(Class<?> pluginClass, String schemeName) {
		if (schemeName == null || schemeName.trim().length() == 0) {
			return null;
		}
		Class<?> cls = pluginClass == null ? ColumnPropertyPersistent.class : pluginClass;
		// Three lookups in order: relative to the class's package (or absolute if the name starts
		// with a slash), then under /gridscheme/ at the class-path root, then the bare name at the
		// root. For example, "a.xml" with a class in package p tries p/a.xml, /gridscheme/a.xml
		// and /a.xml.
		String[] candidates = { schemeName, "/" + SCHEME_RESOURCE_DIR + schemeName, "/" + schemeName };
		for (String candidate : candidates) {
			InputStream in = cls.getResourceAsStream(candidate);
			// When the plugin class cannot see a resource, the same name is retried through this
			// class, always as an absolute path.
			if (in == null && cls != ColumnPropertyPersistent.class) {
				in = ColumnPropertyPersistent.class.getResourceAsStream(candidate.startsWith("/") ? candidate : "/" + candidate);
			}
			if (in != null) {
				try {
					// The first resource found is returned even if it fails to parse and gives
					// null, so the later candidates are not tried in that case.
					return read(in);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// 关闭失败不影响已读出的方案
					}
				}
			}
		}
		return null;
	}

	private GridProperty read(File file) {
		try {
			InputStream in = new java.io.FileInputStream(file);
			try {
				return read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 从 XML 读出表格方案；格式不对时返回 null
	 */
	public GridProperty read(InputStream in) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// Any document containing a DOCTYPE declaration then fails to parse and returns null
			// like other malformed input, as does a parser that does not support this feature.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			Element root = doc.getDocumentElement();
			GridProperty gridProperty = new GridProperty();
			if (root.hasAttribute("id")) {
				gridProperty.setId(root.getAttribute("id"));
			}
			// Column elements are found at any depth in document order, and that order becomes the
			// column order.
			NodeList nodes = root.getElementsByTagName("column");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					gridProperty.getColumns().add(readColumn((Element) node));
				}
			}
			return gridProperty;
		} catch (Exception e) {
			return null;
		}
	}

	private ColumnProperty readColumn(Element e) {
		ColumnProperty column = new ColumnProperty();
		column.setFieldName(attr(e, "fieldName"));
		column.setTitle(attr(e, "title"));
		String width = attr(e, "width");
		if (width != null) {
			try {
				column.setWidth(Integer.parseInt(width.trim()));
			} catch (NumberFormatException ex) {
				// 宽度不对用默认宽度
			}
		}
		String visible = attr(e, "visible");
		// A missing visible attribute means visible. Any value other than "true"
		// (case-insensitive) hides the column.
		column.setVisible(visible == null || Boolean.parseBoolean(visible.trim()));
		// String.valueOf turns a missing attribute into "null", which parses as false, so editable
		// defaults to false.
		column.setEditable(Boolean.parseBoolean(String.valueOf(attr(e, "editable")).trim()));
		column.setEditorContext(attr(e, "editorContext"));
		String type = attr(e, "type");
		if (type != null) {
			column.setType(toClass(type.trim()));
		}
		column.setGroup(attr(e, "group"));
		column.setStyleName(attr(e, "styleName"));
		column.setAlignment(attr(e, "alignment"));
		return column;
	}

	private static Class<?> toClass(String name) {
		if (name.length() == 0) {
			return null;
		}
		String[] shortNames = { "String", "Double", "Integer", "Long", "Boolean", "Float", "Date" };
		for (String s : shortNames) {
			// Short names match case-insensitively, so "double" becomes java.lang.Double and
			// "date" becomes java.util.Date. Any other name must be a fully qualified class name,
			// or the type becomes null.
			if (s.equalsIgnoreCase(name)) {
				name = "Date".equals(s) ? "java.util.Date" : "java.lang." + s;
				break;
			}
		}
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static String attr(Element e, String name) {
		if (!e.hasAttribute(name)) {
			return null;
		}
		String value = e.getAttribute(name);
		// Empty attributes count as absent, so an empty string saved by write reads back as null.
		return value.length() == 0 ? null : value;
	}

	/**
	 * 把表格方案写为 XML
	 */
	public void write(GridProperty gridProperty, OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("grid");
			if (gridProperty.getId() != null) {
				root.setAttribute("id", gridProperty.getId());
			}
			doc.appendChild(root);
			for (ColumnProperty column : gridProperty.getColumns()) {
				Element e = doc.createElement("column");
				setAttr(e, "fieldName", column.getFieldName());
				setAttr(e, "title", column.getTitle());
				// Width, visible and editable are always written. Null strings are omitted and
				// read back as null.
				e.setAttribute("width", String.valueOf(column.getWidth()));
				e.setAttribute("visible", String.valueOf(column.isVisible()));
				e.setAttribute("editable", String.valueOf(column.isEditable()));
				setAttr(e, "editorContext", column.getEditorContext());
				setAttr(e, "type", column.getType() == null ? null : column.getType().getName());
				setAttr(e, "group", column.getGroup());
				setAttr(e, "styleName", column.getStyleName());
				setAttr(e, "alignment", column.getAlignment());
				root.appendChild(e);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("保存表格方案失败", e);
		}
	}

	private static void setAttr(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	private void removeUnUseFields(GridProperty gridProperty) {
		if (unUseFields.isEmpty()) {
			return;
		}
		// Changes the scheme's column list in place. Columns without a field name are never
		// removed.
		gridProperty.getColumns().removeIf(c -> c.getFieldName() != null && unUseFields.contains(c.getFieldName()));
	}
}
