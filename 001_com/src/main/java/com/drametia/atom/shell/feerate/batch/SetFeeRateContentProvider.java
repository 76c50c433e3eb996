/*
 * Supplies the tree for the fee-rate grid: a RuleClassification's rule list forms the top rows,
 * and RuleList and Rule nodes expose their items as children. Each method tests the types in the
 * same order, classification then RuleList then Rule, so that order decides which branch handles
 * an object. No state is held, so dispose and inputChanged do nothing.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleClassification;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SetFeeRateContentProvider implements ITreeContentProvider {
	@Override
	public Object[] getChildren(Object parent) {
		if (parent instanceof RuleClassification) {
			RuleClassification classification = (RuleClassification) parent;
			List<Rule> ruleLists = classification.getRuleList();
			if (CollectionUtil.isEmpty(ruleLists)){
				return new Object[0];
			}
			return ruleLists.toArray();
		}else if (parent instanceof RuleList) {
			RuleList ruleList = (RuleList) parent;

			List<Rule> items = ruleList.getItems();
			if (CollectionUtil.isEmpty(items)){
				return new Object[0];
			}
			return items.toArray();
		}else if (parent instanceof Rule) {
			Rule rule = (Rule) parent;

			List<Rule> items = rule.getItems();
			if (CollectionUtil.isEmpty(items)){
				return new Object[0];
			}
			return items.toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof RuleClassification) {
			RuleClassification classification = (RuleClassification) element;
			List<Rule> ruleLists = classification.getRuleList();
			return !CollectionUtil.isEmpty(ruleLists);
		}else if (element instanceof RuleList) {
			RuleList ruleList = (RuleList) element;
			if (ruleList.size()>0){
				return true;
			}
			return false;
		}else if (element instanceof Rule) {
			Rule rule = (Rule) element;
			if (rule.branchSize()>0){
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public Object[] getElements(Object parent) {
		if (!hasChildren(parent)) {
			return new Object[0];
		}
		if (parent instanceof RuleClassification) {
			RuleClassification classification = (RuleClassification) parent;
			List<Rule> ruleLists = classification.getRuleList();
			return ruleLists.toArray();
		}else if (parent instanceof RuleList) {
			RuleList ruleList = (RuleList) parent;
			return ruleList.getItems().toArray();
		}else if (parent instanceof Rule) {
			Rule rule = (Rule) parent;
			return rule.getItems().toArray();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
