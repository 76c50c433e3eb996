/*
 * Keeps an ordered list of survey items and acts as a script context, so expressions can look
 * values up by name. getValueByName answers from numeric items here and defers every other name to
 * the owner script. calcSurvey gathers the expression items, reorders them with a sorter keyed on
 * each item's expression text and name, then evaluates them in that order. Items added through add
 * point back to this survey, which is what their expression evaluation and hierarchy checks rely
 * on.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 调查信息类，存储项目调查信息的List
 */
public class Survey implements IScript, Cloneable, Serializable {

	private int version;
	
	private static final long serialVersionUID = 2002866645894284159L;

	/**
	 * Items are in display order; each item's level turns this flat list into a tree.
	 */
	private List<SurveyItem> surveyItems = new ArrayList<SurveyItem>();

	private IScript owner;

	public Survey(IScript owner) {
		this.owner = owner;
	}

	public IScript getOwner() {
		return owner;
	}

	public void setOwner(IScript owner) {
		this.owner = owner;
	}

	public List<SurveyItem> getSurveyItems() {
		return surveyItems;
	}

	public void add(SurveyItem item) {
		if (item == null)
			return;
		// The owner link is set before insertion; null items are ignored.
		item.setOwner(this);
		surveyItems.add(item);
	}

	public void add(int index, SurveyItem item) {
		if (item == null)
			return;

		item.setOwner(this);
		// An index out of range appends instead of throwing; an index equal to the size also
		// appends.
		if (index >= 0 && index <= surveyItems.size())
			surveyItems.add(index, item);
		else
			surveyItems.add(item);
	}

	/**
	 * 根据调查变量名称查找调差内容
	 * 
	 * @param name
	 *            调差变量名称
	 * @return 具体调差内容
	 */
	public SurveyItem getItemByName(String name) {
		if (getSurveyItems() == null || name == null) {
			return null;
		}
		for (SurveyItem item : getSurveyItems()) {
			// Names match case-insensitively, and the first match wins.
			if (name.equalsIgnoreCase(item.getName())) {
				return item;
			}
		}
		return null;
	}

	public void calcSurvey() {
		if (getSurveyItems() == null) {
			return ;
		}
		// This is null, not empty, when no item is an expression, so there is nothing to evaluate.
		List<SurveyItem> calcItemList = getCalcItemList();
		if(calcItemList == null){
			return ;
		}
		// The list is reordered in place by the sorter built below, before any expression is
		// evaluated.
		sortForCalc(calcItemList);
		for (SurveyItem item : calcItemList) {
			item.calcExpr();
		}
	}

	/**
	 * 获取需要计算的表达式列表
	 * 
	 * @return 需要计算的表达式列表
	 */
	private List<SurveyItem> getCalcItemList() {
		List<SurveyItem> result = null;
		for (SurveyItem item : getSurveyItems()) {
			if (item.getClassType() == SurveyItem.ClassType.EXPRESSION) {
				if (result == null)
					result = new ArrayList<SurveyItem>();
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * 对表达式项进行排序
	 * 
	 * @param list
	 *            需要排序的集合，排序后结果同样保存在该集合中
	 */
	private void sortForCalc(List<SurveyItem> list) {
		if (list == null || list.size() == 0) {
			return;
		}

		AbstractSorter<SurveyItem> sorter = buildSorter(list);
		sorter.outputSortedItems(list);
	}

	/**
	 * 构建排序辅助对象
	 * 
	 * @param list 需要排序的表达式项
	 * @return 排序辅助对象
	 */
	@SuppressWarnings("serial")
	private AbstractSorter<SurveyItem> buildSorter(List<SurveyItem> list) {
		AbstractSorter<SurveyItem> result = null;

		result = new AbstractSorter<SurveyItem>(list) {

			@Override
			public String getItemToken(SurveyItem item) {
				// The sorter's token for an item is its raw expression text.
				return item.getEditValue();
			}

			@Override
			public int indexOfItem(String token, List<SurveyItem> cciList) {
				if (token == null) {
					return -1;
				}
				for (int i = 0; i < cciList.size(); i++) {
					SurveyItem item = cciList.get(i);
					// Matching here is exact and case-sensitive, unlike getItemByName.
					if (token.equals(item.getName())) {
						return i;
					}
				}
				return -1;
			};
		};

		return result;
	}

	@Override
	public IScript getObjectByName(String name) {
		if (getOwner() != null) {
			return getOwner().getObjectByName(name);
		} else {
			return null;
		}
	}

	@Override
	public Double getValueByName(String name) {
		SurveyItem surveyItem = getItemByName(name);
		// Only EXPRESSION and FLOAT items answer locally. Unknown names, and names of other types
		// such as a STRING item, fall through to the owner, or give null without one.
		if (surveyItem == null
				|| (surveyItem.getClassType() != SurveyItem.ClassType.EXPRESSION && surveyItem
						.getClassType() != SurveyItem.ClassType.FLOAT)) {
			if (getOwner() == null) {
				return null;
			}
			return getOwner().getValueByName(name);
		} else {
			return surveyItem.getFloatValue();
		}
	}

	/**
	 * 加入到集合
	 */
	public void addToSummary(IValueSet valueSet) {
		if (surveyItems == null || valueSet == null) {
			return;
		}
		for (SurveyItem surItem : surveyItems) {
			// Only flagged items are added, and setAddToSummary only lets numeric types be
			// flagged.
			if (surItem.isAddToSummary()) {
				valueSet.add(surItem.getName(), surItem.getFloatValue());
			}
		}
	}

	@Override
	public void getVariables(VariableMap varMap) {
		if (surveyItems == null) {
			return;
		}

		for (SurveyItem surItem : surveyItems) {
			// These are the same numeric types that getValueByName answers for, so each advertised
			// variable resolves here.
			if (surItem.getClassType() != SurveyItem.ClassType.EXPRESSION
					&& surItem.getClassType() != SurveyItem.ClassType.FLOAT) {
				continue;
			}

			SimpleVariable sVar = new SimpleVariable();
			sVar.setCode(surItem.getName());
			sVar.setDescription(surItem.getName());
			sVar.setVarType(IVariable.VarType.NUMBER);
			varMap.put(sVar);
		}

	}

	@Override
	public Survey clone() throws CloneNotSupportedException {
		// The copy is detached from the owner and gets its own list of item clones. Those clones
		// have a null owner because they are appended directly rather than through add.
		Survey survey = (Survey) super.clone();
		survey.owner = null;
		if (surveyItems != null) {
			survey.surveyItems = new ArrayList<SurveyItem>();
			if (surveyItems.isEmpty()) {
				return survey;
			}
			for (SurveyItem item : surveyItems) {
				survey.surveyItems.add(item.clone());
			}
		}
		return survey;
	}

	/**
	 * 删除所有给定名称的调差项
	 * @param itemName 给定名称
	 */
	public void removeItemByName(String itemName) {
		if (CollectionUtil.isEmpty(surveyItems)) {
			return;
		}
		Iterator<SurveyItem> item = surveyItems.iterator();
		while (item.hasNext()) {
			SurveyItem surveyItem = item.next();
			// Matching is case-sensitive, and every match is removed, not just the first.
			if (itemName.equals(surveyItem.getName())) {
				item.remove();
			}
		}
	}

	/**
	 * 根据调查项名称获取索引值
	 * 
	 * @param itemName
	 *            给定名称
	 * @return int:查找到的第一个调查项的索引值 ,没有返回-1
	 */
	public int indexOf(String itemName) {
		if (StringUtil.isStringEmptyOrNull(itemName)) {
			return -1;
		}

		if (CollectionUtil.isEmpty(surveyItems)) {
			return -1;
		}

		// The lookup is case-insensitive; the position is then found for that exact item.
		SurveyItem item = this.getItemByName(itemName);
		if (item == null) {
			return -1;
		}

		return surveyItems.indexOf(item);
	}

	/**
	 * 是否包含给定名称调查项
	 * 
	 * @param itemName 给定名称
	 * @return boolean:true|false
	 */
	public boolean contains(String itemName) {
		// True when indexOf finds the name, so it follows the same case-insensitive lookup.
		if (this.indexOf(itemName) != -1) {
			return true;
		} else {
			return false;
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
