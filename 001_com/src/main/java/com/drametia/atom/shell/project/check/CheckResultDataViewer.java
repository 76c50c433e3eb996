/*
 * Supplies grid cell values for check-result trees, answering getFieldValue for a row object and a
 * column name. Tree nodes are unwrapped to their data and Tuples to their right part. The value is
 * then chosen by type: cost items, CheckResultItem rows and materials each have their own column
 * mapping. Anything else falls back to EasyDataViewer.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

public class CheckResultDataViewer extends EasyDataViewer{
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// A null or empty column name gives an empty cell.
		if(fieldName == null || "".equals(fieldName))return null;
		Object element = obj;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			element = node.getData();
			List<TreeNode> children = node.getChildren();
			
			// A String node with children is a group heading. Its text gains the child count, so a
			// heading X with 4 children shows as X(4条).
			if (!CollectionUtil.isEmpty(children)) {
				if(element instanceof String) {
					element = new StringBuilder((String)element).append("(").append(children.size()).append("条)").toString();
				}
			}
		}
		// String data fills only the code column; every other column of that row is blank.
		if(element instanceof String) {
			if("code".equals(fieldName)) {
				return element;
			}else {
				return null;
			}
		}else 
		if(element instanceof Tuple) {
			element = ((Tuple)element).right();
		}
		// Order matters: a Material that is also a CostItem takes the getCostItemValue path, whose
		// price branch reads the market price.
		if(element instanceof CostItem) {
			return getCostItemValue(fieldName, element);
		}else if(element instanceof CheckResultItem) {
			return getResultItemValue(fieldName, element);
			
		}else if(element instanceof Material) {
			return this.getMateValue(fieldName, element);
		}
		return super.getFieldValue(element, fieldName);
	}
	
	private Object getMateValue(String fieldName, Object element){
		Material mate = (Material) element;
		if ("code".equals(fieldName)) {
			return mate.getDispCode();
		}
		return super.getFieldValue(element, fieldName);
	}

	private Object getResultItemValue(String fieldName, Object element) {
		CheckResultItem item = (CheckResultItem)element;
		if("code".equals(fieldName)) {
			return item.getCode();
		}else if("name".equals(fieldName)) {
			return item.getName();
		}else if("result".equals(fieldName)) {
			return item.getResult();
		}
		return super.getFieldValue(element, fieldName);
	}

	/**
	 * path comes from CostItemUtil.getPosition. Listings show their display code and full name.
	 * price covers Listing, Quota and Material, and qty covers Listing and Quota. Any other column
	 * or type falls back to EasyDataViewer.
	 */
	private Object getCostItemValue(String fieldName, Object element) {
		if("path".equals(fieldName)) {
			return CostItemUtil.getPosition((CostItem)element);
		}else if ("code".equals(fieldName)) {
			if (element instanceof Listing) {
				return ((Listing) element).getDispCode();
			}
			return super.getFieldValue(element, fieldName);
		} else if ("name".equals(fieldName)) {
			if (element instanceof Listing) {
				return ((Listing) element).getFullName();
			}
			return super.getFieldValue(element, fieldName);
		} else if ("price".equals(fieldName)) {
			if (element instanceof Listing) {
				return ((Listing) element).getPrice();
			}else if(element instanceof Quota) {
				return ((Quota)element).getPrice();
			}else if(element instanceof Material) {
				return ((Material)element).getMarketPrice();
			}
		}else if("qty".equals(fieldName)) {
			if (element instanceof Listing) {
				return ((Listing) element).getQty();
			}else if(element instanceof Quota) {
				return ((Quota)element).getQty();
			}
		}
		return super.getFieldValue(element, fieldName);
	}
	
}
