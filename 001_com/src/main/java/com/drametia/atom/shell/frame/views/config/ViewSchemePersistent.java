/*
 * Reads and writes view scheme files under the views/ directory through the inherited read and
 * write calls, with the XML names ViewsArrange and ViewItem mapped to their classes.
 */
package com.drametia.atom.shell.frame.views.config;

import com.drametia.atom.shell.util.persistent.AbstractPersistent;

/**
 * ViewSchemePersistent 
 * 描述: 对视图的方案进行持久化 <br>
 */
public class ViewSchemePersistent  extends AbstractPersistent {
	static final String DIR = "views/";

	@Override
	public void initXStream() {
		getStream().alias("ViewsArrange", ViewsArrange.class);
		getStream().alias("ViewItem", ViewItem.class);
	}

	/**
	 * readScheme(描述)
	 * 读取视图方案文件 <br>
	 * @param fileName
	 * @return
	 * <br>
	 */
	public Object readScheme(String fileName) {
		Object result = null;
		// A null or empty name returns null without reading; a read failure is printed and also
		// yields null.
		if (fileName == null || "".equals(fileName)) {
			return null;
		}
		// 获取持久化文件名称
		String filePath = DIR + fileName;

		try {
			result = read(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * writeScheme(描述)
	 * 写入视图方案文件 <br>
	 * @param obj
	 * @param fileName
	 * @return
	 * <br>
	 */
	public boolean writeScheme(Object obj,String fileName) {
		boolean result = false;
		
		String filePath = DIR + fileName;

		// Returns true only when write completes without throwing.
		try {
			write(obj,filePath);
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}
}
