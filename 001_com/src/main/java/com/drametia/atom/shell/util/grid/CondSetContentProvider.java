/*
 * Supplies a CondSet's conditions to a JFace viewer as a flat list with no tree levels. Any
 * condition whose name equals one fixed literal is left out. Input that is not a CondSet, or a
 * CondSet whose condition list is null, yields an empty array.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 项目的条件设置
 */
public class CondSetContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof CondSet) {
			CondSet cs = (CondSet) inputElement;
			if (cs.getCondList() != null) {
				return filterFBMJ(cs.getCondList());
			}
		}
		return new Object[0];
	}

	private Object[] filterFBMJ(List<Cond> list) {
		List<Cond> newList = new ArrayList<>();
		for (Cond cond : list) {
			// StringUtil.sameStr compares the literal with the condition name. Matching conditions
			// are skipped, and the rest keep their original order in a new array.
			if (StringUtil.sameStr("发包面积", cond.getName())) {
				continue;
			}
			newList.add(cond);
		}
		return newList.toArray();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
