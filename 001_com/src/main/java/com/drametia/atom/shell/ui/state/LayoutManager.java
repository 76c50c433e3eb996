/*
 * Keeps layout ratios per key in memory for the whole application and saves them to an XML file in
 * the user data directory. The single instance reads the file once, when the class is initialized.
 * Reads fall back to the entry's own default or to 0.15. Writes accept only ratios from 0.05 to
 * 0.95 and set the modified flag. saveWhenModified writes the whole map back only if some write
 * changed a value. Reading and saving build the same ConfigAssistant setup, so the XML aliases
 * match in both directions.
 */
package com.drametia.atom.shell.ui.state;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LayoutManager {
	private static final String LAYOUT_XML = "Layout.xml";
	private static final float MIN_RATIO = 0.05f;
	private static final float MAX_RATIO = 0.95f;
	private static final float DEF_RATIO = 0.15f;
	private static LayoutManager INSTANCE = new LayoutManager();
	private Map<String, LayoutDesp> despMap;
	private boolean modified = false;

	private LayoutManager() {
		File file = getLayoutFile();
		if (!file.exists()) {
			despMap = new HashMap<String, LayoutDesp>();
			return;
		}
		ConfigAssistant assistant = createHelper();
		Object config = assistant.readConfig(file.getPath());
		// Anything read from the file that is not a map is ignored, and an empty map is used
		// instead.
		if (config instanceof Map) {
			despMap = (Map<String, LayoutDesp>) config;
		} else {
			despMap = new HashMap<String, LayoutDesp>();
		}
	}
	
	private File getLayoutFile() {
		return new File(SystemPathInfo.getUserDataFilePath(), LAYOUT_XML);
	}
	
	private ConfigAssistant createHelper() {
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.addLoaderByClass(LayoutManager.class);
		assistant.alias(LayoutDesp.class);
		assistant.attr(LayoutDesp.class).alias("ratio").alias("defRatio");
		return assistant;
	}
	
	public static LayoutManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * 返回布局比例
	 * @param groupKey 需要一个能唯一指定组件的键值
	 * @return
	 */
	public float getRatioByKey(String groupKey) {
		if (despMap.containsKey(groupKey)) {
			LayoutDesp desp = despMap.get(groupKey);
			float ratio = desp.getRatio();
			// A stored ratio of zero (within 1e-7) counts as unset, so the entry's default is
			// returned. For example, ratio 0 with defRatio 0.3 returns 0.3.
			if (Math.abs(ratio) < 0.0000001) {
				ratio = desp.getDefRatio();
			}
			return ratio;
		}
		// Keys with no entry get 0.15.
		return DEF_RATIO;
	}
	
	/**
	 * 判断相关的布局值是否有效
	 * @param ratio
	 * @return
	 */
	private boolean checkRatio(float ratio) {
		if (ratio >= MIN_RATIO && ratio <= MAX_RATIO) {
			return true;
		}
		return false;
	}
	
	/**
	 * 指定键保存比例
	 * @param groupKey
	 * @param ratio
	 */
	public void setRatioViaKey(String groupKey, float ratio) {
		// Empty or null keys, and ratios outside 0.05..0.95, are dropped silently. For example,
		// 0.97 is ignored and the old value is kept.
		if (StringUtil.isStringEmptyOrNull(groupKey)) {
			return;
		}
		if (!checkRatio(ratio)) {
			return;
		}
		LayoutDesp desp = null;
		if (despMap.containsKey(groupKey)) {
			desp = despMap.get(groupKey);
		}else {
			// A new entry takes its first accepted ratio as its default. Its ratio starts at 0, so
			// the equality check below never returns early for it.
			desp = new LayoutDesp();
			desp.setDefRatio(ratio);
		}
		float oldratio = desp.getRatio();
		// An unchanged value leaves the modified flag as it was, so no save is triggered.
		if (Math.abs(ratio - oldratio) < 0.0000001) {
			return;
		}
		modified = true;
		desp.setRatio(ratio);
		despMap.put(groupKey, desp);
	}
	
	/**
	 * 如果发生了更新保存数据到文件
	 */
	public void saveWhenModified() {
		if (!modified) {
			return;
		}
		ConfigAssistant assistant = createHelper();
		try {
			assistant.saveToXML(despMap, getLayoutFile().getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
