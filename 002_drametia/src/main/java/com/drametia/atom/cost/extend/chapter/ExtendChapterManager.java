/*
 * Loads the first-level chapter definitions for a project's cost quota rule and caches them by
 * rule name. On a cache miss, it looks for a fixed structure XML file in a subfolder beside the
 * rule's file. It then reads ExtendChapter entries from that file through ConfigAssistant, with a
 * fixed set of attributes, and stores the resulting list under the rule name.
 */
package com.drametia.atom.cost.extend.chapter;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入对应定额规则的第一级章节定义
 */
public class ExtendChapterManager {

	/** 实例 */
	private static ExtendChapterManager instance;

	/**
	 * 单例接口
	 */
	public static ExtendChapterManager getInstance() {
		if (instance == null) {
			instance = new ExtendChapterManager();
		}
		return instance;
	}

	/**
	 * key：定额规则名称 value：章节
	 */
	private Map<String, List<ExtendChapter>> chaptersMap = new HashMap<String, List<ExtendChapter>>();

	public List<ExtendChapter> loadChapters(Project project) {

		String ctname = project.getCostQuota().getName();
		List<ExtendChapter> chapters = chaptersMap.get(ctname);
		// A null or empty cached list counts as a miss. A rule with no structure file therefore
		// looks the file up again on every call, and the null result is stored each time.
		if (CollectionUtil.isEmpty(chapters)) {
			String path = this.getChapterPath(ctname);
			chapters = this.readChapter(path);
			chaptersMap.put(ctname, chapters);
			return chapters;
		}
		return chapters;
	}

	private String getChapterPath(String ruleName) {
		File rule = CostQuotaUtil.getCostQuotaFilePath(ruleName);
		File file = new File(rule.getParent(), "工程结构/工程结构.xml");
		// Returns null when the file is absent. readChapter then returns null without touching
		// ConfigAssistant.
		if (!FileUtil.fileExist(file))
			return null;
		else
			return file.getPath();
	}

	@SuppressWarnings("unchecked")
	private List<ExtendChapter> readChapter(String path) {

		if (StringUtil.isStringEmptyOrNull(path))
			return null;

		ConfigAssistant asst = ConfigAssistant.getDefault();
		// The class and its seven attributes are registered on the shared default assistant before
		// reading. readConfig's result is cast to the list type without a check.
		asst.addLoaderByClass(new Class[] { ExtendChapter.class });
		asst.autoMark(new Class[] { ExtendChapter.class });
		asst.useAttr(ExtendChapter.class, "name").useAttr(ExtendChapter.class, "code")
				.useAttr(ExtendChapter.class, "fullName").useAttr(ExtendChapter.class, "innerCode")
				.useAttr(ExtendChapter.class, "unit").useAttr(ExtendChapter.class, "memo")
				.useAttr(ExtendChapter.class, "type");

		return (List<ExtendChapter>) asst.readConfig(path);
	}


}
