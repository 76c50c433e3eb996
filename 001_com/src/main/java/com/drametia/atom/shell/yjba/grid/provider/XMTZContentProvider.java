/*
 * Supplies tree content from TZXMUIModel nodes. A GCTZ input is first converted with
 * TZXMUIModel.transUIModel. At each level, group nodes are returned as themselves and leaves are
 * replaced by their TZXM item. hasChildren is true for any TZXMUIModel, so only groups expand and
 * the TZXM leaves report no children. getChildren assumes its argument is a TZXMUIModel.
 */
package com.drametia.atom.shell.yjba.grid.provider;

import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XMTZContentProvider extends CommonContentProvider {


	@Override
	public Object[] getChildren(Object parentElement) {
		TZXMUIModel uiModel = (TZXMUIModel) parentElement;
		List<TZXMUIModel> items = uiModel.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return new Object[0];
		}
		List<Object> result = transModel2Show(items);
		return result.toArray(new Object[0]);
	}

	public boolean hasChildren(Object element) {
		
		return element instanceof TZXMUIModel;
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof GCTZ) {
			GCTZ gctz = (GCTZ) input;
			input = TZXMUIModel.transUIModel(gctz.getTzxms());
		}
		
		// Inputs that are not collections are handled as follows: arrays are returned as they are,
		// and anything else yields no rows.
		if (!(input instanceof List) && !(input instanceof Collection)) {
			if (input instanceof Object[]) return (Object[]) input;
			return new Object[0];
		}

		Collection<?> items = (Collection<?>) input;
		List<Object> result = transModel2Show(items);
		return result.toArray(new Object[0]);
	}

	/**
	 * Each element must be a TZXMUIModel or the cast fails. Groups stay wrapped so the viewer can
	 * expand them.
	 */
	protected List<Object> transModel2Show(Collection<?> items) {
		List<Object> result = new ArrayList<>();
		for (Object object : items) {
			TZXMUIModel uiModel = (TZXMUIModel) object;
			if (uiModel.hasChildren()) {
				result.add(object);
			} else {
				result.add(uiModel.getItem());
			}
		}
		return result;
	}

}
