/*
 * Produces cell values for material rows. It turns the type code into text and asks an
 * ISelMateInfoProvider for the base price, market price and price source. Other fields go to
 * EasyDataViewer.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;

public class SelMateDataViewer extends EasyDataViewer {

	private ISelMateInfoProvider mateInfoProvider;

	public SelMateDataViewer(ISelMateInfoProvider mateInfoProvider) {
		this.mateInfoProvider = mateInfoProvider;
	}

	public void setMateInfoProvider(ISelMateInfoProvider mateInfoProvider) {
		this.mateInfoProvider = mateInfoProvider;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Rows that are not materials show nothing, and a null field name returns the row object
		// itself.
		if (!(obj instanceof MaterialDataModel))
			return null;
		Object returnObj = obj;

		if (fieldName == null)
			return returnObj;
		if ("rcjType".equals(fieldName)) {
			return MaterialTypeUtil.getTypeText(((MaterialDataModel) obj).getRCJType());
		}
		if ("price".equals(fieldName)) {
		    MaterialDataModel model = (MaterialDataModel) obj;
			if (mateInfoProvider == null)
				return null;
			// When no base price is found, the price field falls past the later checks to the
			// parent viewer.
			Double price = mateInfoProvider.queryBasePrice((model).getNumber());
			if (price != null)
				return price;
		}
		if ("monPrice".equalsIgnoreCase(fieldName)) {
			// CB类材料或有内容的J类材料不显示选用价格；否则实时查询该条材料的信息价
			MaterialDataModel model = (MaterialDataModel) obj;
			if ("CB".equals(model.getRCJType())
					|| ("J".equals(model.getRCJType()) && model.isHasContent()))
				return null;
			if (mateInfoProvider == null)
				return null;
			Double queryMonPrice = mateInfoProvider.queryMonPrice(model.getNumber());
			// A null price is returned as is, and a zero price is shown as empty.
			if (queryMonPrice == null)
				return queryMonPrice;
			if (NumberUtil.doubleIsZero(queryMonPrice))
				return null;
			return queryMonPrice;
		}
		if ("monSource".equalsIgnoreCase(fieldName)) {
			// CB类材料或有内容的J类材料显示“自动汇总”；否则实时查询该条材料的价格来源
			MaterialDataModel model = (MaterialDataModel) obj;
			// This check comes before the provider check, so these rows show the fixed text even
			// when no provider is set.
			if ("CB".equals(model.getRCJType())
					|| ("J".equals(model.getRCJType()) && model.isHasContent()))
				return "自动汇总";
			if (mateInfoProvider == null)
				return null;
			return mateInfoProvider.querySource(model.getNumber());
		}
		return super.getFieldValue(obj, fieldName);

	}

}
