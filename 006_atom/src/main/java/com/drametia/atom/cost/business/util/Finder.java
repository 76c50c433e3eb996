/*
 * Finds descendants of a cost item by matching a property value, using JXPath over the item tree.
 * Each node class has a depth in LEVEL_MAPPING, and the path prefix is built by repeating a child
 * step once for each level between the root and the target type. The prefix gets a predicate that
 * compares the lower-cased property with the lower-cased value. Values joined by "|" are looked up
 * one by one and then unioned, or intersected for the not-contains search. Under a unit-cost root,
 * mixed results are cut down to the exact target class.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;

public class Finder {
	//多值的标记
	public static final String MULTI_VAL = "|";
	
	/**
	 * This is the regex form of MULTI_VAL; the pipe must be escaped because split takes a regular
	 * expression.
	 */
	public static final String MULTI_VAL_SPLIT = "\\|";
	
	/**
	 * Depth of each node type in the tree; the difference between two depths is the number of
	 * child steps in the search path.
	 */
	private static Map<Class<?>,Integer> LEVEL_MAPPING = new HashMap<Class<?>, Integer>();
	
	private static final String ITEMS_EXPRESSION = "/children";
	
	private static final String CAPTION_ITEMS_EXPRESSION = "/relatedChildren";
	
	private static final String EQUAL_EXPRESSION = "[%s=%s]";
	
	private static final String MATCHER_EXPRESSION = "[contains(%s,%s)]";
	
	private static final String NOTNULL_EXPRESSION = "[%s!='']"; 
	
	private static final String NOT_MATCH = "[not(contains(%s,%s))]";
	
	/**
	 * A Caption is not in LEVEL_MAPPING and is treated as sitting at depth 5, the same as
	 * GrpListing and StepCost.
	 */
	private static final int CAPTION_LEVEL = 5;
	
	static{
		LEVEL_MAPPING.put(Project.class, 1);
		LEVEL_MAPPING.put(SubProject.class, 2);
		LEVEL_MAPPING.put(UnitProject.class, 3);
		LEVEL_MAPPING.put(SpecListing.class, 4);
		//此处两个节点平行，所以使用一样的值
		LEVEL_MAPPING.put(GrpListing.class, 5);
		LEVEL_MAPPING.put(StepCost.class, 5);
		LEVEL_MAPPING.put(Listing.class, 6);
		LEVEL_MAPPING.put(Quota.class, 7);
		LEVEL_MAPPING.put(Content.class, 8);
	}
	
	public static boolean isMulti(String value){
		// The value must not be null.
		return value.contains(MULTI_VAL);
	}
	
	public static String[] getSplitValue(String value){
		return value.split(MULTI_VAL_SPLIT);
	}
	
	/**
	 * 查找所有匹配的子项，如果有混合类型就把混合的类型过滤了
	 * @param root
	 * @param targetType
	 * @param property
	 * @param value
	 * @return
	 */
	public static List<CostItem> findItemFullMatch(CostItem root,Class<?> targetType,String property,String value){
		// Each "|"-separated part is searched on its own, and the results are unioned; an item
		// found by several parts appears once, at its first position.
		if(isMulti(value)){
			String[] splits = getSplitValue(value);
			List<CostItem> result = new ArrayList<CostItem>();
			for(String split : splits){
				mergeResult(result, findItem(root, targetType, property, split,EQUAL_EXPRESSION));
			}
			return result;
		}else{
			return findItem(root, targetType, property, value,EQUAL_EXPRESSION);
		}
	}
	
	public static List<CostItem> findItemNotContains(CostItem root,Class<?> targetType,String property,String value){
		if(isMulti(value)){
			String[] splits = getSplitValue(value);
			List<CostItem> result = null;
			boolean first = true;
			// The results are intersected across parts, so an item is kept only if its property
			// contains none of the parts. The loop stops as soon as the intersection is empty.
			for(String split : splits){
				if(first){
					result = findItem(root, targetType, property, split,NOT_MATCH);
					first = false;
				}else{
					result = joinResult(result, findItem(root, targetType, property, split,NOT_MATCH));
				}
				if(CollectionUtil.isEmpty(result)){
					break;
				}
			}
			return result;
		}else{
			return findItem(root, targetType, property, value,NOT_MATCH);
		}
	}
	
	private static void mergeResult(List<CostItem> result,List<CostItem> find){
		for(CostItem costItem : find){
			if(!result.contains(costItem)){
				result.add(costItem);
			}
		}
	}
	
	/**
	 * Keeps the order of find, not of old.
	 */
	private static List<CostItem> joinResult(List<CostItem> old,List<CostItem> find){
		List<CostItem> result = new ArrayList<CostItem>();
		if(CollectionUtil.isEmpty(old) || CollectionUtil.isEmpty(find)){
			return result;
		}else{
			for(CostItem costItem : find){
				if(old.contains(costItem)){
					result.add(costItem);
				}
			}
		}
		return result;
	}
	
	public static List<CostItem> findItemPartMatch(CostItem root,Class<?> targetType,String property,String value){
		if(isMulti(value)){
			String[] splits = getSplitValue(value);
			List<CostItem> result = new ArrayList<CostItem>();
			for(String split : splits){
				mergeResult(result, findItem(root, targetType, property, split,MATCHER_EXPRESSION));
			}
			return result;
		}else{
			return findItem(root, targetType, property, value,MATCHER_EXPRESSION);
		}
	}
	
	public static List<CostItem> findItemNotNull(CostItem root,Class<?> targetType,String property){
		return findItem(root, targetType, property, null,NOTNULL_EXPRESSION);
	}
	
	private static List<CostItem> findItem(CostItem root,Class<?> targetType,String property,String value,String expression){
		if(root == null || property == null || targetType == null){
			return null;
		}
		// A null prefix means the target is above the root or either type is unknown, and the
		// search returns null.
		String prefix = buildPath(root.getClass(),targetType);
		if(prefix == null){
			return null;
		}
		// The path half is always null, so the predicate is the bare expression template applied
		// to the whole property string.
		String[] pathAndProperty = getPathAndProperty(property.trim());
		String predeicator = buildPredicator(pathAndProperty[0],expression);
		List<CostItem> items = selectNodes(root, pathAndProperty[1], value, prefix+predeicator);
		//如果是单价的话需要对子项过滤，因为可能混合导行或整理清单
		if(CostItemUtil.isUnitCost(root)){
			return doFilterType(items,targetType);
		}
		return items;
	}

	private static List<CostItem> doFilterType(List<CostItem> items,
			Class<?> targetType) {
		if(CollectionUtil.isEmpty(items)){
			return items;
		}
		// Only Listing and Quota targets are filtered, and only by exact class equality, so
		// subclasses are dropped; other targets pass through unchanged.
		if(targetType == Listing.class || targetType == Quota.class){
			List<CostItem> filterItems = new ArrayList<CostItem>();
			for(CostItem item : items){
				if(item.getClass() == targetType){
					filterItems.add(item);
				}
			}
			return filterItems;
		}
		return items;
	}

	private static List<CostItem> selectNodes(CostItem root, String property, String value,
			String xpath) {
		JXPathContext context = JXPathContext.newContext(root);
		// The value is bound as the JXPath variable $val and lower-cased to match the translate()
		// on the property side; a null value is bound as null.
		context.getVariables().declareVariable("val", value == null? value: value.toLowerCase());
		// For property "code", value "A1" and the equal template, the predicate becomes
		// [translate(code,'ABC…Z','abc…z')=$val] with $val = "a1". The not-null template has only
		// one placeholder, so the extra "$val" argument is ignored.
		return context.selectNodes(String.format(xpath,buildIgnorcaseMatchStr(property),"$val"));
	}
	
	/**
	 * 通过xpath表达式查找对象
	 */
	@SuppressWarnings("rawtypes")
	public static List findItemByXPath(Object root,String xpath){
		if(root == null || xpath == null){
			return null;
		}
		JXPathContext context = JXPathContext.newContext(root);
		return context.selectNodes(xpath);
	}
	
	//生成忽略大小写匹配验证
	private static String buildIgnorcaseMatchStr(String property){
		// translate() maps only the ASCII letters A–Z to lower case; other characters are compared
		// as they are.
		return String.format("translate(%s,%s,%s)", property,"'ABCDEFGHIJKLMNOPQRSTUVWXYZ'","'abcdefghijklmnopqrstuvwxyz'");
	}

	private static String buildPredicator(String path, String expression) {
		if(path == null){
			return expression;
		}
		return "["+path+expression+"]";
	}

	//返回第一个为扫描路径（当前不拆分，始终为null）
	//第二个为依据的属性，即传入的整个字符串
	private static String[] getPathAndProperty(String toScan) {
		String[] results = new String[2];
		results[1] = toScan;
		return results;
	}

	private static String buildPath(Class<?> start, Class<?> end) {
		if(!LEVEL_MAPPING.containsKey(start) || !LEVEL_MAPPING.containsKey(end)){
			if(start == Caption.class){
				return findByCaption(end);
			}else{
				return null;
			}
		}
		int startLevel = LEVEL_MAPPING.get(start).intValue();
		int endLevel = LEVEL_MAPPING.get(end).intValue();
		if(startLevel == endLevel){
			return ".";
		}
		StringBuilder sb = new StringBuilder();
		// For example, UnitProject (3) to Quota (7) gives "/children" four times; if the target is
		// shallower than the root, the result is null.
		int times = endLevel - startLevel;
		if(times < 0){
			return null;
		}
		for(int i=0;i<times;i++){
			sb.append(ITEMS_EXPRESSION);
		}
		return sb.toString();
	}

    /**
     * Same depth arithmetic as buildPath, but it starts from CAPTION_LEVEL and steps through
     * "/relatedChildren". For example, a Caption to a Quota gives two steps.
     */
    private static String findByCaption(Class<?> end) {
		if(!LEVEL_MAPPING.containsKey(end)){
			return null;
		}
		int startLevel = CAPTION_LEVEL;
		int endLevel = LEVEL_MAPPING.get(end).intValue();
		if(startLevel == endLevel){
			return ".";
		}
		StringBuilder sb = new StringBuilder();
		int times = endLevel - startLevel;
		if(times < 0){
			return null;
		}
		for(int i=0;i<times;i++){
			sb.append(CAPTION_ITEMS_EXPRESSION);
		}
		return sb.toString();
	}
	
	
	
}
