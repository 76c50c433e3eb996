/*
 * Maps grid columns to values for CostItemWithChoose rows. The checked column reads and writes the
 * row's own flag. Other columns read from the wrapped cost item: names of listings and quotas get
 * their tag ID in front, and unit, price and type for contents come from their material. Columns
 * with no special case, and contents with no material, fall back to the EasyDataViewer lookup on
 * the unwrapped cost item.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

/**
 * @描述 带选择结果的Grid显示辅助类
 *
 */
public class SearchResultChooseDataViewer extends EasyDataViewer
{

	@Override
	public Object getFieldValue(Object obj, String property) {
		// Any other row type causes a ClassCastException.
		CostItemWithChoose costItemWithChoose = (CostItemWithChoose) obj;
		CostItem costItem = costItemWithChoose.getCostItem();
		// Only "checked" is matched ignoring case, and every other column name must match exactly.
		if("checked".equalsIgnoreCase(property)) {
			return costItemWithChoose.getChecked();
		}else if("dispCode".equals(property)){
			return costItem.getDispCode();
		} else if ("name".equals(property)) {
			//清单和定额加上序号显示
			if(costItem instanceof Listing || costItem instanceof Quota){
				// The tag ID goes in front of the name, e.g. tag 3 and name Wall give "3Wall"; a
				// null tag ID is passed through getStringWhetherNull first.
				return new StringBuilder(StringUtil.getStringWhetherNull(costItem.getTagID()))
					.append(costItem.getDispName()).toString();
			}
			return costItem.getDispName(); 
		} else if ("position".equals(property)) {
			return CostItemUtil.getPosition(costItem);
		} else if("features".equals(property)) {
			if(costItem instanceof Listing) {
				return ((Listing) costItem).getFeature();
			}
			return ""; 
		} else if("calcUnit".equals(property)) {
			// For items that are not Content, this branch and the price and type branches fall
			// through to the super lookup at the end.
			if(costItem instanceof Content) {
				Material material = ((Content)costItem).getMaterial();
				if(material == null) {
					return super.getFieldValue(costItem, property);
				}
				return material.getCalcUnit();
			}
		} else if("price".equals(property)) {
			if(costItem instanceof Content) {
				Material material = ((Content)costItem).getMaterial();
				if(material == null) {
					return super.getFieldValue(costItem, property);
				}
				return material.getMarketPrice();
			}
		} else if("qty".equals(property)) {
			// IFormulaProvider is tested first, so an item that is also a Content shows getQty
			// rather than getCalcAllQty.
			if(costItem instanceof IFormulaProvider) {
				return ((IFormulaProvider) costItem).getQty();
			} else if(costItem instanceof Content) {
				return ((Content) costItem).getCalcAllQty();
			}
		} else if("RCJType".equals(property)) {
			if(costItem instanceof Content) {
				Material material = ((Content)costItem).getMaterial();
				if(material == null) {
					return super.getFieldValue(costItem, property);
				}
				return StringUtil.getStringWhetherNull(MaterialTypeUtil.getTypeText(material.getRCJType()));
			}
		}
		// The unwrapped cost item is passed rather than the row, so the base lookup reads the
		// item's own properties.
		return super.getFieldValue(costItem, property);
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String property, Object value) {
		CostItemWithChoose costItemWithChoose = (CostItemWithChoose) obj;
		if("checked".equalsIgnoreCase(property)) {
			if(value instanceof Boolean){
				costItemWithChoose.setChecked((Boolean)value);
				return AbstractDataViewer.RefreshType.CELL;
			}
		}
		return AbstractDataViewer.RefreshType.NONE;
	}

}
