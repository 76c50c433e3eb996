/*
 * Opens the batch feature dialog for listings. The listings are either gathered under a cost item,
 * found by search, or taken from a selection. An empty result shows an information message instead
 * of the dialog.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.speclisting.BatchSetFeatureDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class BatchSetFeatureAction {

	public void setFeature(Shell shell,CostItem item) {
		List<Listing> listings = getListings(item);
        setListingFeatures(shell, item, listings);
	}
	public void setSearchFeature(Shell shell,List<Listing> selectItems) {
        // Search results belong to no single node, so the dialog gets a null item.
        setListingFeatures(shell, null, selectItems);
	}
	protected void setListingFeatures(Shell shell, CostItem item, List<Listing> listings) {
        // A null list counts as empty, so a null item passed to setFeature ends here with the
        // message.
        if (CollectionUtil.isEmpty(listings)) {
            showMessageWhenEmpty(shell, "当前节点下没有清单，无法批量设置清单项目特征。");
            return;
        }
        BatchSetFeatureDialog dialog=new BatchSetFeatureDialog(shell, listings);
        dialog.setItem(item);
        dialog.open();
    }
    public List<Listing> getListings(CostItem item) {
        if (item == null) {
            // Returns null rather than an empty list, and callers must treat both as empty.
            return null;
        }
        List<BaseItem> children = null;
        // A Caption supplies its related children. Other items are searched for Listing children.
        // Both are narrowed to Listing.
        if (item instanceof Caption) {
            children = item.getRelatedChildren();
        } else {
            Class[] types = {Listing.class};
            children = item.getChildItemByClass(types, types);
        }
        return TypeCastUtil.filterAndCastToType(children, Listing.class);
    }

	public void setFeature(Shell shell, List<BaseItem> items){
		List<Listing> listings = TypeCastUtil.filterAndCastToType(items, Listing.class);
        // This relies on filterAndCastToType returning a non-null list.
        if (listings.isEmpty()) {
            showMessageWhenEmpty(shell, "请选择要设置项目特征的清单。");
            return;
        }
        BatchSetFeatureDialog dialog = new BatchSetFeatureDialog(shell, listings);
        // This path never calls setItem, so the dialog has no owning item.
        dialog.open();
	}
	
	private void showMessageWhenEmpty(Shell shell, String message) {
        DialogAssistant.openInfomation(message);
    }

}
