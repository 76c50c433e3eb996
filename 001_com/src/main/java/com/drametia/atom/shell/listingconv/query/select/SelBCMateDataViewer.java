/*
 * Data viewer with no info provider that shows a material's own stored price in the price column
 * and passes every other field to SelMateDataViewer.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.transfer.listing.model.MaterialDataModel;

public class SelBCMateDataViewer extends SelMateDataViewer {

	public SelBCMateDataViewer() {
		// With a null provider, the parent returns null for market price and source cells, except
		// the fixed text for CB and J rows.
		super(null);
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (!(obj instanceof MaterialDataModel))
			return super.getFieldValue(obj, fieldName);
		MaterialDataModel model = (MaterialDataModel) obj;
		if ("price".equals(fieldName)) {
			return model.getPrice();
		}
		return super.getFieldValue(obj, fieldName);
	}
}
