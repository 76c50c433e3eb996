/*
 * Reads and writes a list of name/code pairs in the XML file authorizedpersons.xml under the
 * system data directory. Both methods set up a ConfigAssistant the same way: a loader from this
 * class, then alias and auto-mark of OptionItem. That setup has to match between them, so a file
 * written by one can be read by the other. On reading, each pair's left side is the item's name
 * and its right side is its code.
 */
package com.drametia.atom.cost.extend.AccessControl;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuthorizedPersonManager {
	/**
	 * 读取历史数据
	 */
	public static Tuples<String, String> readHistoryData() {
		String configFile = SystemPathInfo.getSystemDataFilePath() + "authorizedpersons.xml";
		File file = new File(configFile);
		// A missing file gives null, not an empty collection, so callers must check for null
		// before using the result.
		if(!file.exists()) {
			return null;
		}
		ConfigAssistant cassistant = new ConfigAssistant();
		cassistant.addLoaderByClass(AuthorizedPersonManager.class);
		cassistant.alias(OptionItem.class);
		cassistant.autoMark(OptionItem.class);
		Object obj = cassistant.readConfig(configFile);
		// Any result that is not a List also gives null.
		if(obj instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<OptionItem> records = (List<OptionItem>) obj;
			Tuples<String, String> tuples = Tuples.create();
			for(OptionItem item : records) {
				tuples.add(item.getName(), item.getCode());
			}
			return tuples;
		}
		return null;
	}
	
	/**
	 * 保存数据
	 */
	public static void saveHistoryData(Tuples<String, String> datas) {
		// Null or empty input writes nothing, so an existing file keeps its old contents and
		// cannot be emptied through this method.
		if(datas == null || datas.isEmpty()) {
			return;
		}
		List<OptionItem> records = new ArrayList<OptionItem>();
		for(Tuple<String, String> tpl : datas) {
			OptionItem item = new OptionItem(tpl.right(), tpl.left());
			records.add(item);
		}
		String configFile = SystemPathInfo.getSystemDataFilePath() + "authorizedpersons.xml";
		ConfigAssistant cassistant = new ConfigAssistant();
		cassistant.addLoaderByClass(AuthorizedPersonManager.class);
		cassistant.alias(OptionItem.class);
		cassistant.autoMark(OptionItem.class);
		// A write failure is only printed, and the caller gets no sign that the save failed.
		try {
			cassistant.saveToXML(records, configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
