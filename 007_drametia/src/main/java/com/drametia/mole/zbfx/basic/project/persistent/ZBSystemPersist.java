/*
 * Writes the project's listings to an XML file that ProjectXMLUtil.readProjectXML reads back. The
 * file has one root ZBProject element named after the project and one Listing element per listing.
 * Each Listing carries code, name, unit, qty, total, category and cs attributes. The single shared
 * instance holds no state.
 */
package com.drametia.mole.zbfx.basic.project.persistent;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 指标分析的工程数据导出：把工程的清单（编码、名称、单位、工程量、合价、指标计算类别、是否措施项目）
 * 写成清单文件，供指标分析读取。
 */
public class ZBSystemPersist {

	private static final ZBSystemPersist INSTANCE = new ZBSystemPersist();

	private ZBSystemPersist() {
	}

	public static ZBSystemPersist getZBSystemPersist() {
		return INSTANCE;
	}

	/**
	 * 导出工程清单
	 * 
	 * @param project 工程
	 * @param config 导出设置（是否导出清单等）
	 * @param path 清单文件
	 */
	public void exportBidList(Project project, ConvertConfig config, String path) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("ZBProject");
		// nvl turns null strings into "" so every attribute is always present for the reader.
		root.addAttribute("name", nvl(project.getName()));
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		if (listings != null) {
			for (Listing listing : listings) {
				Element element = root.addElement("Listing");
				element.addAttribute("code", nvl(listing.getCode()));
				element.addAttribute("name", nvl(listing.getName()));
				element.addAttribute("unit", nvl(listing.getCalcUnit()));
				// Numbers are written as their string form, and the reader parses them back as
				// doubles.
				element.addAttribute("qty", String.valueOf(listing.getQty()));
				element.addAttribute("total", String.valueOf(listing.getTotal()));
				element.addAttribute("zbjslb", nvl(listing.getZbjslb()));
				// cs is true when getOwnerByClass finds a StepCost owner. The reader uses this
				// flag to feed cs-only rules.
				element.addAttribute("cs", String.valueOf(listing.getOwnerByClass(StepCost.class) != null));
			}
		}
		File file = new File(path);
		// Parent folders are created first so the stream can open a path in a new folder.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// An existing file is overwritten. Try-with-resources closes the stream even when writing
		// fails.
		try (OutputStream out = new FileOutputStream(file)) {
			OutputFormat format = OutputFormat.createPrettyPrint();
			// Setting UTF-8 on the format keeps the declared encoding and the written bytes the
			// same.
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}
}
