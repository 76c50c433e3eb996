/*
 * Supplies grid rows from a Material as its quota children, or as an empty array when it has none.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class GJQuotaContentProvider extends CommonContentProvider {

	@Override
	public Object[] getElements(Object input) {
		// Any input other than a Material falls back to the CommonContentProvider behaviour.
		if (input instanceof Material) {
			Material material = ((Material) input);
			List<BaseItem> quotaChildren = material.getQuotaChildren();
			if (CollectionUtil.isEmpty(quotaChildren)) {
				return new Object[0];
			}
			return quotaChildren.toArray(new Object[0]);
		}
		return super.getElements(input);
	}

}
