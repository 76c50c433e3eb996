/*
 * Comparator for BaseItem lists in which only pairs of Content items are ordered. Any pair with
 * another item type compares as equal.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;

import java.util.Comparator;

//仅比较Content节点，否则不做处理
//	1.若清单编码不同，按编码顺序排列（字符串order）
//	2.当编码相同情况下，以更短的子编码排前
//	3.若子编码长度也相同，按编码顺序排列（字符串order）

public class BCPContentComparator implements Comparator<BaseItem>{

	@Override
	public int compare(BaseItem first, BaseItem second) {
		if(!(first instanceof Content) || !(second instanceof Content)){
			return 0;
		}
		Content src = (Content)first;
		Content dest = (Content)second;
		// Codes compare ignoring case, so "a01" and "A01" fall through to the subcode checks.
		int comp = src.getCode().compareToIgnoreCase(dest.getCode()); 
		if(comp != 0){
			return comp;
		}
		// If either subcode is null, the items compare equal even when the other one has a
		// subcode.
		if(src.getSubCode() == null || dest.getSubCode() == null){
			return comp;
		}
		
		int lengthSrc = src.getSubCode().length();
		int lengthDest = dest.getSubCode().length();
		if(lengthSrc == lengthDest){
			comp = src.getSubCode().compareToIgnoreCase(dest.getSubCode());
		} else {
			// Example: subcodes "12" and "3" give 2 − 1 = 1, so "3" sorts first even though string
			// order would put it after.
			comp = lengthSrc - lengthDest;
		}
		return comp;
	}

}
