/*
 * Tree content provider for rules. A RuleList's items are the top rows, and a Rule's items are its
 * children. When showAll is turned off and a CondSet is set, child rules are filtered by the
 * condition value for each rule's code.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 规则设置TreeViewer ContentProvider
 */
public class RuleContentProvider implements ITreeContentProvider {
	/**是否显示所有条件*/
	private boolean showAll=true;
	/**条件集*/
	private CondSet condSet;

	public void setCondSet(CondSet condSet) {
		this.condSet = condSet;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}
	
	public boolean isShowAll() {
		return showAll;
	}

	@Override
	public Object[] getChildren(Object parent) {
		if(parent instanceof Rule){
			Rule rule = (Rule)parent;
			return dataFillter(rule.getItems()).toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof RuleList){
			RuleList ruleList = (RuleList)element;
			return ruleList.size()>0;
		}else if(element instanceof Rule){
			Rule rule = (Rule)element;
			return rule.branchSize()>0;
		}
		return false;
	}

	@Override
	public Object[] getElements(Object parent) {		
		if (!hasChildren(parent)) {
			return new Object[0];
		}

		if(parent instanceof RuleList){
			RuleList ruleList = (RuleList)parent;
			// Top-level rules from a RuleList are never filtered; only a Rule's items pass through
			// dataFillter.
			return ruleList.getItems().toArray();
		}else if (parent instanceof Rule) {
			Rule rule = (Rule)parent;
			return dataFillter(rule.getItems()).toArray();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}
	
	private List<Rule> dataFillter(List<Rule> list){
		List<Rule> result = list;
		// When no filtering applies, the same list object is returned, not a copy.
		if(showAll||condSet==null ||list==null){
			return result;
		}
		result = new ArrayList<>();
		for (Rule rule : list) {
			String rs = condSet.getCondValue(rule.getCode());
			// A rule is dropped when the condition for its code has a value that differs from the
			// rule's name, unless the rule is named ELSE. Rules whose code has no value are kept.
			// For example, if the code's value is A, rules named A and ELSE stay and rule B is
			// dropped.
			if(rs!=null && !rs.equals(rule.getName())){
				if("ELSE".equals(rule.getName())){
					result.add(rule);
				}
				continue;
			}
			result.add(rule);
		}
		return result;
	}

}
