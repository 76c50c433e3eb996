/*
 * Turns a flat, ordered list of TZXM items into a tree of UI nodes by splitting each tzmc on dots.
 * A name without a dot becomes a leaf that holds its item. Each dotted name nests under group
 * nodes named after its prefix segments; group nodes carry a tzmc but no item. Only consecutive
 * items are merged, so a prefix that reappears after an unrelated name starts a second group.
 * addUIModel builds a single synthetic leaf and inserts it into an existing list by name.
 */
package com.drametia.atom.shell.yjba.grid.provider;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TZXMUIModel {
	
	/**
	 * This list stays null until addChild is first called. hasChildren treats null and empty
	 * alike, which is what marks a node as a leaf.
	 */
	private List<TZXMUIModel> items;
	
	private TZXM item;
	
	private String tzmc;
	
	public boolean hasChildren() {
		return !CollectionUtil.isEmpty(items);
	}
	
	
	public List<TZXMUIModel> getItems() {
		return items;
	}

	public void setItems(List<TZXMUIModel> items) {
		this.items = items;
	}

	public void addChild(TZXMUIModel subItem) {
		
		if (items == null) {
			items = new ArrayList<>();
		}
		
		items.add(subItem);
	}


	public TZXM getItem() {
		return item;
	}


	public void setItem(TZXM item) {
		this.item = item;
	}


	public String getTzmc() {
		return tzmc;
	}


	public void setTzmc(String tzmc) {
		this.tzmc = tzmc;
	}

	/**
	 * Every tzmc must be non-null. Example: the names ["a", "b.x", "b.y.z", "c"] give a leaf "a",
	 * then a group "b" holding leaf "x" and group "y" (which holds leaf "z"), then a leaf "c".
	 */
	public static List<TZXMUIModel> transUIModel(List<TZXM> curItems) {
		List<TZXMUIModel> result = new ArrayList<>();
		
		for(int i = 0; i < curItems.size(); ) {
			TZXM tzxm = curItems.get(i);
			String tzmc = tzxm.getTzmc();
			
			TZXMUIModel tzxmuiModel = new TZXMUIModel();
			if (!tzmc.contains(".")) {
				tzxmuiModel.setItem(tzxm);
				tzxmuiModel.setTzmc(tzmc);
				result.add(tzxmuiModel);
				i++;
				continue;
			}
			
			int firstIndex = tzmc.indexOf(".");
			String preFixTZ = tzmc.substring(0, firstIndex);
			tzxmuiModel.setTzmc(preFixTZ);
			// The index is not advanced here. The recursive call consumes the current item too and
			// returns the first index outside the group, so the loop resumes there.
			i = tansTreeUIModel(tzxmuiModel, curItems, preFixTZ + ".", i);
			result.add(tzxmuiModel);
		}
		
		return result;
	}
	
	// Groups the consecutive items sharing the prefix under curModel; returns the index of the first item not taken.
	private static int tansTreeUIModel(TZXMUIModel curModel, List<TZXM> curItems, String prefix, int startIndex ) {
		
		int i = startIndex;
		for(; i < curItems.size(); ) {
			TZXM tzxm = curItems.get(i);
			String tzmc = tzxm.getTzmc();
			
			if (!tzmc.startsWith(prefix)) {
				return i;
			}
			
			// Strips the accumulated prefix so child names are relative. With prefix "b.", the
			// name "b.y.z" becomes "y.z".
			tzmc = tzmc.substring(prefix.length());
			
			TZXMUIModel tzxmuiModel = new TZXMUIModel();
			curModel.addChild(tzxmuiModel);
			if (!tzmc.contains(".")) {
				tzxmuiModel.setItem(tzxm);
				tzxmuiModel.setTzmc(tzmc);
				i++;
				continue;
			}
			
			int firstIndex = tzmc.indexOf(".");
			String preFixTZ = tzmc.substring(0, firstIndex);
			tzxmuiModel.setTzmc(preFixTZ);
			// Prefixes accumulate for deeper levels: "b." plus "y" gives "b.y.", which still
			// matches full names such as "b.y.z".
			i = tansTreeUIModel(tzxmuiModel, curItems, prefix + preFixTZ + ".", i);
		}
		
		return i;
	}


	/**
	 * An item with options becomes a single-option-or-text widget; one without options becomes
	 * plain text. tznr takes defValue if it is an exact option. Otherwise it takes the first
	 * non-empty option containing defValue, so options ["steel frame", "concrete frame"] with
	 * defValue "concrete" give "concrete frame". If neither applies, tznr is left unset.
	 */
	public static void addUIModel(List<TZXMUIModel> uiModels, String addName, String beforeName, List<String> opts, String defValue) {
		TZXMUIModel tzxmuiModel = new TZXMUIModel();
		TZXM tzxm = new TZXM();
		tzxm.setOptions(opts);
		if (!CollectionUtil.isEmpty(opts)) {
			tzxm.setWidgetType("SINGLE_OPTION,TEXT");
		} else {
			tzxm.setWidgetType("TEXT");
		}
		tzxm.setTzmc(addName);
		
		
		if (opts != null && opts.contains(defValue)) {
			tzxm.setTznr(defValue);
		} else {
			if (!CollectionUtil.isEmpty(opts) && !StringUtil.isStringEmptyOrNull(defValue)) {
				for (String opt : opts) {
					if (StringUtil.isStringEmptyOrNull(opt)) {
						continue;
					}
					
					if (opt.contains(defValue)) {
						tzxm.setTznr(opt);
						break;
					}
				}
			}
		}
		
		tzxmuiModel.setItem(tzxm);
		tzxmuiModel.setTzmc(addName);
		
		// Reassigning addIndex also shrinks the loop bound, so the loop stops at the first model
		// whose tzmc matches beforeName and the new node is inserted before it. With no match, the
		// node is appended.
		int addIndex = uiModels.size();
		for(int i = 0 ; i < addIndex; i++) {
			TZXMUIModel model = uiModels.get(i);
			if (StringUtil.sameStr(beforeName, model.getTzmc())) {
				addIndex = i;
			}
		}
		uiModels.add(addIndex, tzxmuiModel);
	}
	
}
