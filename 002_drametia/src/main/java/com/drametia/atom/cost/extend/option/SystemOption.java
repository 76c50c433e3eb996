/*
 * Process-wide registry of named option lists, kept in a static map shared by all callers.
 * loadOptionLists reads an XML file through ConfigAssistant, mapping OptionList, Option and
 * OptionItem with implicit collections, and registers each list under its own name; the other
 * methods read names out of a registered list. Registration is first-wins, so lists must be loaded
 * before lookups, and a later list whose name is already taken is ignored.
 */
package com.drametia.atom.cost.extend.option;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.basic.config.xml.ConfigAssistant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 系统选项类 */
public class SystemOption {
	/** 系统选项列表 */
	private static HashMap<String,OptionList> gSystemOptionList = new HashMap<String,OptionList>();
	/** 系统选项文件(程序目录下) */
	public static final String OPTION_FILE = "option/SystemOption.xml";
	
	/**
	 * 加载系统选项文件：文件中的每个选项列表按其名称添加
	 * @param filePath	文件路径
	 */
	public static void loadOptionLists(String filePath){
		ConfigAssistant assistant = new ConfigAssistant().autoMark(OptionList.class, Option.class, OptionItem.class)
				.addImplicitCollection(OptionList.class, "optionList").addImplicitCollection(Option.class, "optionItemList");
		// A result that is not a List registers nothing; every element of a List result is cast to
		// OptionList.
		Object lists = assistant.readConfig(filePath);
		if(lists instanceof List){
			for(Object obj : (List<?>)lists){
				OptionList optionList = (OptionList)obj;
				addOptionList(optionList.getName(), optionList);
			}
		}
	}
	
	/**
	 * 获取选项列表
	 * @param name	名称
	 */
	public static OptionList getOptionList(String name){
		return gSystemOptionList.get(name);
	}
	/**
	 * 添加条件选项列表
	 * @param name		选项列表名称
	 * @param obj		选项对象
	 */
	public static void addOptionList(String name, OptionList obj){
		// First registration wins: a name already mapped to a non-null list keeps its old value.
		if(gSystemOptionList.get(name)==null) gSystemOptionList.put(name, obj);
	}
	/**
	 * 获取选项列表项名称数组
	 * @param optionList		选项列表对象
	 * @return					名称数组
	 */
	public static String[] getOptionNames(OptionList optionList){
		// A null list gives null here, whereas getOptionItems gives an empty array for a null list
		// or an unknown option name.
		if(optionList==null) return null;
		String[] result = new String[optionList.subSize()];
		for(int i=0;i<optionList.subSize();i++){
			Option option = optionList.getOption(i);
			result[i] = option.getName();
		}
		return result;
	}
	/**
	 * 获取选项子项名称数组
	 * @param optionList		选项列表对象
	 * @param name				选项对象名称
	 * @return					子目名称数组
	 */
	public static String[] getOptionItems(OptionList optionList, String name){
		if(optionList!=null){
			Option option = optionList.getOptionByName(name);
			if(option!=null){
				List<String> stringList = new ArrayList<String>();
				option.getNameList(stringList);
				// The names collected by getNameList become the result; the array passed in is
				// only sized from the option's subSize.
				return stringList.toArray(new String[option.subSize()]);
			}
		}
		return new String[0];
	}
}
