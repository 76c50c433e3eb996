/*
 * Write-only XStream converter base: as it stands it accepts no class, writes nothing and refuses
 * to read, so subclasses must override canConvert and marshal before it has any effect.
 */
package com.drametia.basic.config.persistent;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 导出用的 XStream 转换器的基类：子类说明能转换的类（{@link #canConvert(Class)}）并写出对象
 * （{@link #marshal(Object, HierarchicalStreamWriter, MarshallingContext)}）。
 * 基类不转换任何类，也不支持读回。
 */
public class CommonConvert implements Converter {

	public CommonConvert() {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls) {
		// Returning false means XStream never picks this converter for any type.
		return false;
	}

	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		// 基类不写出内容
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Reading back is never supported, even in subclasses that do not override this method.
		throw new UnsupportedOperationException(getClass().getName() + " only writes");
	}

	/**
	 * 写一个只含文字的元素，如 {@code <NAME>value</NAME>}；null 写为空元素。
	 */
	protected void writeValueNode(HierarchicalStreamWriter writer, String name, String value) {
		writer.startNode(name);
		// A null value is written as an empty string, so the element is still written, with no
		// text.
		writer.setValue(value == null ? "" : value);
		writer.endNode();
	}
}
