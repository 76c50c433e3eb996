/*
 * Options kept in ascending order of upper-cased name, so that indexOf can binary search.
 * appendOption inserts each new option at its sorted place and rejects names that match
 * case-insensitively. getOptionByName instead scans linearly with exact, case-sensitive equality.
 * indexOf relies on any list given to setOptionList already being in this order.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * option列表，按名称排序
 * option->optionitem
 */
public class  OptionList {

	private static final long serialVersionUID = -1091084111777040440L;
	private String name;

	public String getName() {
		return name;
	}

	protected String version;

	protected List<Option> optionList;

	public OptionList() {

		optionList = new ArrayList<Option>();	
	}

	public void setOptionList(List<Option> optionList) {
		// The old list object is emptied before being replaced, which also empties it for anyone
		// else holding a reference to it.
		if (this.optionList != null) {
			this.optionList.clear();
		}
		this.optionList = optionList;
	}

	/**
	 * Upper-casing makes every sorted comparison case-insensitive. A null name stays null, and the
	 * compareTo call that follows then throws NullPointerException.
	 */
	protected String tranOptionName(String optionName) {

		return optionName != null ? optionName.toUpperCase() : null;
	}

	protected Option createOption(String name) {

		return new Option(name);
	}

	/**
	 * 函数说明：在optionList中按名称二分查找位置索引
	 * 传入参数：
	 * 	1.name：条件名称
	 *	2.left：列表中欲进行比较的开始位置索引
	 *	3.right：列表中欲进行比较的中止位置索引
	 * 返回参数：
	 *	返回0-n表示找到name在选项数组中的位置索引，返回-1表示没找到。
	 * */
	private int findIndex(String name, int left, int right) {

		Option tmpOption;
		String oName;
		int rs, index;

		// An empty range means not found. An empty list gives right = -1 and so returns -1.
		if(left < 0 || right < 0 || right < left)
			return -1;
		
		// Take [A,C,E] and search "D". The middle is 1 ("C"), and rs > 0, so the search moves to
		// range 2..2. "E" gives rs < 0, and since right == left the result is -1.
		index = (left + right) / 2;
		
		tmpOption = optionList.get(index);
		oName = tmpOption.name;
		rs = tranOptionName(name).compareTo(tranOptionName(oName));
		if(rs == 0)
			return index;

		if(right == left)
			return -1;

		if(rs < 0)
			return findIndex(name, left, index - 1);
		else
			return findIndex(name, index + 1, right);
	}

	/**
	 * 函数说明：在optionList中进行添加的位置索引
	 * 传入参数：
	 * 	1.name：条件名称
	 *	2.left：optList中欲进行比较的开始位置索引
	 *	3.right：optList中欲进行比较的中止位置索引
	 * 返回参数：
	 *	返回0-n表示找到name在选项数组中的位置索引，返回-1表示要添加的项已存在。
     * 	传入参数的合法性在本函数中就不进行检查，由调用者自己保证
     *
	 * */
	private int findAppendIndex(String name, int left, int right) {

		Option tmpOption;
		int index, rs;
		int result = -1;

		//传入参数检查
		if(left < 0) left = 0;
		// optionList.get still needs at least one element, which is why appendOption handles the
		// empty list before calling this.
		if(right < left || right < 0) right = left; //适用于表中没有记录的情况
		index = (left + right) / 2;
		tmpOption = optionList.get(index);
		rs = tranOptionName(name).compareTo(tranOptionName(tmpOption.name));

		// A single remaining element decides the slot: before it (left), after it (left+1), or -1
		// when equal. Take [B,D] and append "C". Index 0 ("B") gives rs > 0, the range becomes
		// 1..1, and "D" gives rs < 0, so the slot is 1 and the result is [B,C,D].
		if(left == right) {
			if(rs < 0)
				result = left;
			else if(rs > 0)
				result = left + 1;
			return result;
		}

		if(rs == 0)
			return -1;
		
		// When index-1 falls below left, the range check above resets right to left, so that
		// element is compared again to pick the slot.
		if(rs < 0)
			return findAppendIndex(name, left, index-1);
		else
			return findAppendIndex(name, index+1, right);
	}

	/**
	 * 函数说明：在optionList中插入一个option
	 * 传入参数：
	 * 	1.option:条件实例
	 * 返回参数：
 	 *	返回-1为传入参数错误或已存在，0-n表示option在option数组中的位置索引。
	 * */
	protected int appendOption(Option option) {
		
		int index;
		if(option == null)
			return -1;
		
		if(optionList.size() == 0) {
			optionList.add(option);
			return 0;
		}

		index = findAppendIndex(option.name, 0, optionList.size()-1);
		// -1 means the name matched an existing option case-insensitively, so nothing is inserted.
		if(index != -1)
			optionList.add(index, option);
		return index;
	}

	public Option getOption(int index) {
		
		Option result = null;
		result = index >= 0 && index < optionList.size() ? optionList.get(index) : null;
		return result;
	}
	
	public Option addOption(String name) {

		Option result = null;
		// Returns null for a blank name and for a case-insensitive duplicate.
		if (name == null || "".equals(name.trim()))
			return result;

		result = createOption(name);
		if(appendOption(result) >= 0)
			return result;
		else
			return null;
	}

	public void delete(String name) {
	
		int index = indexOf(name);
		if (index != -1) {
			delete(index);
		}
	}

	public void delete(int index) {

		if (index >= 0 && index < optionList.size())
			optionList.remove(index);
	}

	private Option findOption(String name) {
		
		if(name == null) return null;
		for(Option option: optionList) {
			// Exact, case-sensitive match. getOptionByName("abc") misses an option named "ABC",
			// while indexOf("abc") finds it.
			if(name.equals(option.getName()))
				return option;
		}
		return null;
	}

	/**
	 * 在选项数组中找到条件名所在整数索引位置,列表按条件名称排序,采用二分查找
	 * 传入参数：
	 * 	1.name：输入名
	 * 返回参数：
	 *	返回0-n表示找到name在选项数组中的位置索引，返回-1表示没在选项数组里中找到它。
     * 	传入参数的合法性在本函数中就不进行检查，由调用者自己保证
     *
	 * */
	public int indexOf(String name){
		
		return findIndex(name, 0, optionList.size()-1);
	}

	public Option getOptionByName(String name) {
		
		Option result = null;
		result = findOption(name);
		return result;
	}
	
	public void clear() {
		
		optionList.clear();
	}

	public int subSize() {

		return optionList.size();
	}
	
	/**
	 * 根据类型获取列表
	 * 传入参数
	 * 	1.type 类型
	 * 返回参数
	 *	返回同类型列表
	 * */
	public List<Option> getOptionListByType(String type){
 		// An empty list returns null, not an empty result. On a non-empty list a null type throws
 		// NullPointerException at the equals call.
 		if(optionList == null||optionList.size() == 0){
			return  null;
		}
		List<Option> result = new ArrayList<Option>();
		for(Option o : optionList){
			if(type.equals(o.type))
				result.add(o);
		}
		return result;
	}
}
