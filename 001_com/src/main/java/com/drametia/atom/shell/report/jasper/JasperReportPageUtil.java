/*
 * Changes a compiled Jasper report's page width and height by writing JRBaseReport's pageWidth and
 * pageHeight fields through reflection, and converts millimetres to pixels.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.support.tools.ClassUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseReport;

/**
 * 报表页设置 当前只实现修改页宽和页高
 * 
 */
public class JasperReportPageUtil {
	private static Map<String, Field> fields = new HashMap<String, Field>();
	private static boolean inited = false;
	static {
		Field fieldWidth = ClassUtil.findField(JRBaseReport.class, "pageWidth");
		Field fieldHeight = ClassUtil.findField(JRBaseReport.class,"pageHeight");
		// The map is filled and inited is set only when both fields are found; otherwise the map
		// stays empty.
		if (fieldWidth != null && fieldHeight != null) {
			fieldWidth.setAccessible(true);
			fields.put("width", fieldWidth);
			fieldHeight.setAccessible(true);
			fields.put("height", fieldHeight);
			inited = true;
		}
	}

	public static boolean findFields() {
		return inited;
	}

	public static void change(JasperReport report, int width, int height) {
		// Call this only after findFields() returns true; otherwise both lookups return null.
		// Access errors are printed, not rethrown.
		Field wid = fields.get("width");
		Field hei = fields.get("height");
		try {
			wid.set(report, width);
			hei.set(report, height);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static int MM2Pix(int mm, int pixPerInch) {
		// Truncates toward zero: 217 mm at 72 per inch gives 217 / 25.4 * 72 ≈ 615.1, which
		// becomes 615.
		return (int) (mm / 25.4 * pixPerInch);
	}

	public static void main(String[] args) {
		System.out.println(MM2Pix(217, 72));

	}
}
