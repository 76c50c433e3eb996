/*
 * Loads the indicator rule trees from XML and caches them by path string for the life of the
 * singleton. getSumList reads a file on its first request and resolves relative paths against the
 * system data folder. readSummary builds Summary or SLSummary nodes recursively from element names
 * and attributes. The cached lists are returned live, so a caller's changes show in later calls.
 */
package com.drametia.mole.zbfx.util;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 指标汇总规则管理：读取指标规则文件（系统数据目录下，如 rule/ZBRULE.xml），按文件缓存。
 * <p>
 * 规则文件中每个 Summary 元素为一个指标，SLSummary 元素为数量指标：属性 name 指标名称、codes 以逗号分隔的
 * 清单编码前缀、cs 是否只统计措施项目、jldw 计量单位；子元素为下级指标。
 */
public class SummaryManager {

	private static final SummaryManager INSTANCE = new SummaryManager();

	/**
	 * The key is the path exactly as passed, so a relative path and its absolute form are cached
	 * apart. The empty list for a missing file is cached too, so a file added later is not seen.
	 */
	private final Map<String, List<Summary>> cache = new HashMap<String, List<Summary>>();

	private SummaryManager() {
	}

	public static SummaryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 读取指标规则
	 * 
	 * @param rulePath 规则文件（相对系统数据目录）
	 * @return 顶层指标；文件不存在时为空列表
	 * @throws DocumentException 规则文件格式错误
	 */
	public synchronized List<Summary> getSumList(String rulePath) throws DocumentException {
		List<Summary> list = cache.get(rulePath);
		if (list == null) {
			// A parse error propagates before anything is cached, so the next call tries again.
			list = readRule(getRuleFile(rulePath));
			cache.put(rulePath, list);
		}
		return list;
	}

	private static File getRuleFile(String rulePath) {
		File file = new File(rulePath);
		// Absolute paths are used as they are.
		if (file.isAbsolute()) {
			return file;
		}
		return new File(SystemPathInfo.getSystemDataFilePath(), rulePath);
	}

	private static List<Summary> readRule(File file) throws DocumentException {
		List<Summary> list = new ArrayList<Summary>();
		if (!file.isFile()) {
			return list;
		}
		SAXReader reader = new SAXReader();
		Document doc = reader.read(file);
		// Only Summary and SLSummary children of the root are kept; other elements are dropped
		// along with their subtrees.
		for (Element element : doc.getRootElement().elements()) {
			Summary summary = readSummary(element);
			if (summary != null) {
				list.add(summary);
			}
		}
		return list;
	}

	private static Summary readSummary(Element element) {
		Summary summary;
		if ("SLSummary".equals(element.getName())) {
			SLSummary sl = new SLSummary();
			sl.setJldw(element.attributeValue("jldw"));
			summary = sl;
		} else if ("Summary".equals(element.getName())) {
			summary = new Summary();
		} else {
			return null;
		}
		summary.setName(element.attributeValue("name"));
		// A missing cs attribute means false.
		summary.setCs(Boolean.parseBoolean(element.attributeValue("cs")));
		String codes = element.attributeValue("codes");
		if (codes != null) {
			// Example: codes="0101, 0102,,0103" gives the prefixes 0101, 0102 and 0103.
			for (String code : codes.split(",")) {
				if (!code.trim().isEmpty()) {
					summary.getCodes().add(code.trim());
				}
			}
		}
		// Child elements become sub-rules; children with other names are skipped.
		for (Element child : element.elements()) {
			Summary item = readSummary(child);
			if (item != null) {
				summary.getItems().add(item);
			}
		}
		return summary;
	}
}
