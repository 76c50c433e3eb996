/*
 * Parses XML text with dom4j's SAXReader and looks up elements by name anywhere in the tree. Both
 * readers call parse, which returns null for blank or unparsable text. They then call collect,
 * which walks the tree depth-first so that matches come out in document order.
 */
package com.drametia.support.tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 从 XML 文本中读取元素的值（dom4j）。
 */
public class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * 每个名称取文档中第一个同名元素的文字（去首尾空白）；没有该元素的名称不在结果中。
	 * 文本为空或不能解析时为空的 Map。
	 */
	public static Map<String, String> readFrom(String xml, List<String> names) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Document document = parse(xml);
		if (document == null || names == null) {
			return result;
		}
		for (String name : names) {
			List<Element> found = new ArrayList<Element>();
			collect(document.getRootElement(), name, found);
			if (!found.isEmpty()) {
				// Only the first match in document order counts; a name listed twice maps to the
				// same value once.
				result.put(name, found.get(0).getTextTrim());
			}
		}
		return result;
	}

	/**
	 * 文档中每个名为 elementName 的元素转为一个 Map：属性名与子元素名到其值（子元素取文字，去首尾空白）。
	 * 文本为空或不能解析时为空列表。
	 */
	public static List<Map<String, String>> readFrom(String xml, String elementName) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Document document = parse(xml);
		if (document == null) {
			return result;
		}
		List<Element> found = new ArrayList<Element>();
		collect(document.getRootElement(), elementName, found);
		// Nested matches are collected too, so an element inside another element of the same name
		// also yields its own map.
		for (Element element : found) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Attribute attribute : element.attributes()) {
				values.put(attribute.getName(), attribute.getValue());
			}
			for (Element child : element.elements()) {
				// Children are added after attributes, so a child with the same name as an
				// attribute overwrites it; among repeated child names the last text wins.
				values.put(child.getName(), child.getTextTrim());
			}
			result.add(values);
		}
		return result;
	}

	private static void collect(Element element, String name, List<Element> found) {
		if (element == null) {
			return;
		}
		// Names must match exactly, including case.
		if (element.getName().equals(name)) {
			found.add(element);
		}
		for (Element child : element.elements()) {
			collect(child, name, found);
		}
	}

	private static Document parse(String xml) {
		if (StringUtil.isStringEmptyOrNull(xml)) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			// This feature makes the parser reject any document with a DOCTYPE declaration;
			// setFeature can itself throw SAXException, which is caught below.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(new StringReader(xml));
		} catch (DocumentException | org.xml.sax.SAXException e) {
			// Failures are printed and turned into null, so callers get an empty result rather
			// than an exception.
			e.printStackTrace();
			return null;
		}
	}
}
