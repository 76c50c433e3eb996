/*
 * Holds an ordered table of rules with a version and a name, where rule codes act as keys matched
 * without regard to case. addItem and mergeRule use indexOf so that no second rule with the same
 * code is added. assign and clone build copies whose items are new rule objects, while mergeRule
 * and addItem(Rule) store the caller's own rule objects.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 规则表
public class RuleList implements Cloneable{
	private String ver;
	private String name;
	/**
	 * setItems may replace this with null; size, indexOf, clone, mergeRule and findRule check for
	 * that case.
	 */
	private List<Rule> items = new ArrayList<Rule>();

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public List<Rule> getItems() {
		return items;
	}

	public void setItems(List<Rule> items) {
		this.items = items;
	}

	/**
	 * If the code already exists, the existing rule is returned unchanged and name is ignored;
	 * e.g. with "Abc" present, addItem("ABC", "x") returns that rule.
	 */
	public Rule addItem(String code, String name) {
		Rule result = null;
		int i = indexOf(code);
		if (i == -1) {
			result = createRule(code, name);
			items.add(result);
		} else {
			result = getItem(i);
		}
		return result;
	}

	/**
	 * An index outside 0..size-1 is ignored without error.
	 */
	public void delItem(int index) {
		if (isValidIndex(index))
			items.remove(index);
	}

	/**
	 * Returns null instead of throwing for an out-of-range index.
	 */
	public Rule getItem(int index) {
		Rule result = null;
		if (isValidIndex(index)) {
			result = items.get(index);
		}
		return result;
	}

	public int indexOf(String ruleCode) {
		int result = -1;
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		for (int i = 0; i < items.size(); i++) {
			Rule item = items.get(i);
			// The match ignores case and the first match wins; a null ruleCode matches nothing and
			// yields -1.
			if (item.getCode().equalsIgnoreCase(ruleCode)) {
				result = i;
				break;
			}
		}
		return result;
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		if (CollectionUtil.isEmpty(items)) {
			return 0;
		}
		return items.size();
	}

	public Rule createRule(String code, String name) {
		return new Rule(code, name);
	}

	private boolean isValidIndex(int index) {
		if (index > -1 && index < items.size()) {
			return true;
		} else {
			return false;
		}
	}

	public void assign(Object src) {
		if (!(src instanceof RuleList)) {
			return;
		}
		RuleList rules = (RuleList) src;
		this.ver = rules.ver;
		this.name = rules.name;
		// An empty source leaves this list's items untouched, although ver and name are still
		// overwritten.
		if (rules.size() > 0) {
			List<Rule> ruleList = new ArrayList<Rule>();
			Rule r = null;
			Iterator iterator = rules.getItems().iterator();
			Rule rule = null;
			while (iterator.hasNext()) {
				rule = (Rule) iterator.next();
				r = null;
				// A range rule gets a fresh RangeRule filled by assign; any other rule is cloned
				// and then assigned, falling back to a plain Rule if cloning is refused.
				if (rule instanceof RangeRule) {
					r = new RangeRule("", "");
				} else {
					try {
						r = rule.clone();
					} catch (CloneNotSupportedException e) {
						r = new Rule("", "");
					}
				}
				r.assign(rule);
				ruleList.add(r);
			}
			setItems(ruleList);
		}
	}

	public void useDefaultValue() {
		if (size() > 0) {
			for (Rule rule : items) {
				rule.useDefaultValue();
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public RuleList clone() throws CloneNotSupportedException {
		RuleList ruleList = (RuleList) super.clone();
		// super.clone shares the items reference, so a new list is built with each rule cloned; a
		// null list stays null.
		if (this.items != null) {
			ruleList.items = new ArrayList<Rule>();
			if (!this.items.isEmpty())
				for (Rule item : this.items)
					ruleList.items.add(item.clone());
		}
		return ruleList;
	}

	/**
	 * Merges by code: with this list as [A,B] and the argument as [B',C], overriding gives
	 * [A,B',C] and not overriding gives [A,B,C]. A replacement keeps the old position, and added
	 * rules are the argument's own objects.
	 */
	public RuleList mergeRule(RuleList ruleList, boolean overrideOldRule) {
		if (this.items == null) {
			this.items = new ArrayList<Rule>();
		}
		if ((ruleList != null) && (ruleList.size() > 0)) {
			for (Rule rule : ruleList.items) {
				int index = indexOf(rule.getCode());
				if (index >= 0) {
					if (overrideOldRule) {
						items.remove(index);
						items.add(index, rule);
					}
				} else {
					this.items.add(rule);
				}
			}
		}
		return this;
	}

	public Rule findRule(String ruleName) {
		if (items == null)
			return null;

		Iterator it = items.iterator();
		while (it.hasNext()) {
			Rule rule = (Rule) it.next();

			// Matches by exact, case-sensitive name and returns the first hit.
			if (ruleName.equals(rule.getName()))
				return rule;
		}
		return null;
	}
	
	public Rule addItem(Rule rule) {
		// Works like addItem(code, name), but stores the given object itself when its code is new.
		int i = indexOf(rule.getCode());
		if (i == -1) {
			items.add(rule);
			return rule;
		} else {
			return getItem(i);
		}
	}
}
