/*
 * A named option holding an ordered list of code/name items. Codes must be non-blank and unique.
 * Code lookups go through tranOptCode, and name2Code goes through tranOptName. Both return their
 * input unchanged here, so subclasses can redefine how matching works. indexOfName compares with
 * StringUtil.sameStr instead.
 */
package com.drametia.atom.core.costlib.condition;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Option {
	private static final long serialVersionUID = -5477620699185414289L;

	public String getCode() {
		return code;
	}

	public List<OptionItem> getOptionItemList() {
		return optionItemList;
	}

	protected String code;


	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	protected String type;

	public String getName() {
		return name;
	}

	protected String name;
	protected List<OptionItem> optionItemList;

	public Option(String name) {

		this.name = name;
		optionItemList = new ArrayList<OptionItem>();
	}

	/**
	 * Overridable hook applied to both sides of every code comparison in indexOf.
	 */
	protected String tranOptCode(String code) {
		
		return code;
	}
	
	protected String tranOptName(String name) {
		
		return name;
	}
	
	protected OptionItem createOptionItem(String code, String name) {
		
		return new OptionItem(code, name);
	}

	/**
	 * 添加选项项
	 * 返回参数：
	 *	返回0-n表示添加后的位置索引，返回-1表示已存在，返回-2表示代码为空。
	 */
	public int addOptionItem(String code, String name) {

		int result = -1;
		if (code == null || "".equals(code.trim()))
			return -2;
		// The result stays -1 when the code already exists, so the caller can tell this case apart
		// from a blank code (-2).
		if (indexOf(code) < 0) {
			if (optionItemList.add(createOptionItem(code, name)))
				result = optionItemList.size() - 1;
		}

		return result;
	}

	public int indexOf(String code) {
		
		int result = -1;
		if (code == null || "".equals(code.trim()))
			return result;

		for (int i=0; i<optionItemList.size(); i++) {
			OptionItem item = optionItemList.get(i);
			// Both the stored code and the searched code pass through the hook before equals, so
			// the hook decides which codes count as the same.
			if(tranOptCode(item.code).equals(tranOptCode(code))){
				result = i;
				break;
			}
		}

		return result;
	}

	public OptionItem getOptionItem(int index) {

		return (index >= 0 && index < optionItemList.size()) ? optionItemList.get(index) : null;
	}

	public void delOptionItem(String code) {

		int index = indexOf(code);
		if(index >= 0)
			optionItemList.remove(index);
	}
	
	public int subSize() {
		
		return optionItemList.size();
	}
	
	public void clear() {
		
		optionItemList.clear();
	}

	/**
	 * 代码转换为名称
	 * @param code:代码
	 * @return String：找到则返回名称；找不到则返回null
	 */
	public String code2Name(String code) {
		
		int index = indexOf(code);
		if (index >= 0) {
			OptionItem item =optionItemList.get(index);
			return item.name;
		}
		return null;
	}

	/**
	 * 条件名转换为条件代码
	 * @param name:名称
	 * @return String：返回查找到的代码
	 */
	public String name2Code(String name) {
		
		String result = null;
		if(subSize() > 0) {
			for(OptionItem item : optionItemList) {
				// Linear scan that returns the code of the first item whose translated name
				// matches, or null.
				if(tranOptName(item.name).equals(tranOptName(name))) {
					result = item.code;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Appends into the caller's list and returns that list's total size, not the number added. A
	 * list already holding 2 entries, plus 3 codes, returns 5.
	 */
	public int getCodeList(List<String> stringList) {

		for(OptionItem item: optionItemList) {
			stringList.add(item.code);
		}
		return stringList.size();
	}
	
	public int getNameList(List<String> stringList) {
		
		for(OptionItem item: optionItemList) {
			stringList.add(item.name);
		}
		return stringList.size();
	}

	/**
	 * 在选项数组中找到条件名所在整数索引位置
	 * 传入参数：
	 * 	1.name：输入名
	 * 返回参数：
	 *	返回0-n表示找到name在选项数组中的位置索引，返回-1表示没在选项数组里找到它。
	 */
	public int indexOfName(String name) {

		int result = -1;
		if (name == null || "".equals(name.trim()))
			return result;

		for (int i=0; i<optionItemList.size(); i++) {
			OptionItem item = optionItemList.get(i);
			// StringUtil.sameStr is used here, not tranOptName, so a subclass's name translation
			// does not affect this lookup.
			if(StringUtil.sameStr(item.name, name)){
				result = i;
				break;
			}
		}

		return result;
	}
}
