/*
 * Adds the indicator summary JSON to an existing XML file. addGCTZ2File parses the file and finds
 * the first element with the given name, ignoring case and searching depth-first. It adds one GCTZ
 * element with a ZBXM element per JSON object, then rewrites the file in place. addItem recurses
 * through each object's items array, and every call adds a further GCTZ while keeping earlier
 * ones.
 */
package com.drametia.mole.zbfx.manager.xml;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 业绩备案 XML 文件处理：把工程特征（指标汇总）写入文件。
 */
public class XMLManager {

	/**
	 * 在文件中名为 nodeName 的节点（根节点或第一个同名下级节点）下加入 GCTZ 节点：每项指标一个 ZBXM 节点，
	 * 指标的文本、数值写为属性，下级指标（items）写为下级 ZBXM 节点
	 * 
	 * @throws DocumentException 文件不是 XML 或没有该节点
	 */
	public void addGCTZ2File(String path, String nodeName, JSONArray jsonArray) throws IOException, DocumentException {
		File file = new File(path);
		// A missing file is reported before any parsing.
		if (!file.isFile()) {
			throw new IOException("文件不存在：" + path);
		}
		SAXReader reader = new SAXReader();
		Document doc = reader.read(file);
		Element node = findNode(doc.getRootElement(), nodeName);
		if (node == null) {
			throw new DocumentException("文件中没有" + nodeName + "节点：" + path);
		}
		Element gctz = node.addElement("GCTZ");
		if (jsonArray != null) {
			for (Object object : jsonArray) {
				if (object instanceof JSONObject) {
					addItem(gctz, (JSONObject) object);
				}
			}
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The file keeps its declared encoding, or UTF-8 when it declares none.
		format.setEncoding(doc.getXMLEncoding() == null ? "UTF-8" : doc.getXMLEncoding());
		// Opening the stream empties the file, which is why the whole document is parsed and
		// changed in memory first.
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
	}

	private static Element findNode(Element element, String nodeName) {
		// The root is checked before its children, and names are compared without case.
		if (element.getName().equalsIgnoreCase(nodeName)) {
			return element;
		}
		for (Element child : element.elements()) {
			Element found = findNode(child, nodeName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void addItem(Element parent, JSONObject json) {
		Element item = parent.addElement("ZBXM");
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			Object value = entry.getValue();
			// Arrays are not written as attributes; items becomes child elements below. Example:
			// {name:"土石方", total:1200.5, items:[…]} gives a ZBXM with name and total attributes
			// and child ZBXM elements.
			if (value instanceof JSONArray) {
				continue;
			}
			// Null values are written as empty attributes, not left out.
			item.addAttribute(entry.getKey(), value == null ? "" : String.valueOf(value));
		}
		Object items = json.get("items");
		if (items instanceof JSONArray) {
			for (Object child : (JSONArray) items) {
				// Entries in items that are not objects are skipped.
				if (child instanceof JSONObject) {
					addItem(item, (JSONObject) child);
				}
			}
		}
	}
}
