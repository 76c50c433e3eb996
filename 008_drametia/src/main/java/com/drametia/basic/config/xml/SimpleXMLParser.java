/*
 * Reads every element with a given tag from an XML file and turns each one into a new instance,
 * copying chosen attributes into fields by reflection. parse builds a DOM and creates one object
 * per matching element through the no-arg constructor. It then walks the attribute-to-field pairs
 * and converts each attribute's trimmed text with convert before setting it through ClassUtil.
 */
package com.drametia.basic.config.xml;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * 把 XML 中的同名元素读成对象：元素的属性按对照表写入对象的字段。
 */
public class SimpleXMLParser {

	private SimpleXMLParser() {
	}

	/**
	 * 读取文件中全部名为 elementName 的元素，每个元素新建一个 cls 的实例（无参构造）。
	 * @param attrFields 属性名到字段名的对照，按顺序
	 * @param fieldTypes 与对照同序的值类型（String、Integer、Long、Double、Boolean），属性文字按此类型转换；
	 *            缺少的属性不写入字段
	 * @return 对象，按元素的顺序；文件不存在或不能解析时为空列表
	 */
	public static <T> List<T> parse(String filePath, String elementName, Class<T> cls, Tuples<String, String> attrFields,
			Class<?>[] fieldTypes) {
		List<T> result = new ArrayList<T>();
		File file = new File(filePath);
		if (!file.isFile()) {
			return result;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing together with refusing any DOCTYPE stops the parser from loading
			// external entities or expanding entity definitions found in the file.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			NodeList nodes = document.getElementsByTagName(elementName);
			// setAccessible allows classes whose no-arg constructor is private; a class with no
			// such constructor throws here, and the result stays an empty list.
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				T obj = constructor.newInstance();
				int index = 0;
				for (Tuple<String, String> attrField : attrFields) {
					// Types pair with attrFields by position, and pairs beyond a null or short
					// fieldTypes stay strings; with three pairs and fieldTypes {Integer.class},
					// only the first is converted.
					Class<?> type = fieldTypes != null && index < fieldTypes.length ? fieldTypes[index] : String.class;
					// The index advances before the skips below, so later pairs keep the type at
					// their own position.
					index++;
					if (!element.hasAttribute(attrField.left())) {
						continue;
					}
					Field field = ClassUtil.findField(cls, attrField.right());
					if (field == null) {
						continue;
					}
					ClassUtil.setValue(obj, attrField.right(), convert(element.getAttribute(attrField.left()).trim(), type));
				}
				result.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static Object convert(String text, Class<?> type) {
		if (type == Integer.class || type == int.class) {
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text, which
			// aborts the parse loop.
			return Integer.valueOf(text);
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(text);
		}
		if (type == Boolean.class || type == boolean.class) {
			// Boolean.valueOf never throws: only "true", in any case, gives true, and any other
			// text gives false.
			return Boolean.valueOf(text);
		}
		// Any other type, including String, keeps the trimmed text as it is.
		return text;
	}
}
