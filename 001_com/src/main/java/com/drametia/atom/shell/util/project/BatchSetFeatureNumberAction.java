/*
 * Opens the dialog that numbers listing features, for the listings under one cost item or for a
 * selection. It shows an information message when no listing is found.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.speclisting.BatchSetFeatureNumberDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class BatchSetFeatureNumberAction {

	public void setFeatureNumber(Shell shell,CostItem item) {
		// A null item returns silently, without the empty-listing message.
		if (item == null) {
			return;
		}
		List<BaseItem> children = null;
		// A Caption supplies its related children. Other items are searched for Listing children.
		// Both are then filtered to Listing instances.
		if (item instanceof Caption) {
			children = item.getRelatedChildren();
		} else {
			Class[] types = {Listing.class};
			children = item.getChildItemByClass(types, types);
		}
		List<Listing> listings = TypeCastUtil.filterAndCastToType(children, Listing.class);
        if (listings.isEmpty()) {
            showMessageWhenEmpty(shell, "当前节点下没有清单，无法设置清单项目特征序号。");
            return;
        }
        BatchSetFeatureNumberDialog dialog=new BatchSetFeatureNumberDialog(shell, listings);
        dialog.setItem(item);
        dialog.open();
	}

	public void setFeatureNumber(Shell shell, List<BaseItem> items){
		// Selected items that are not listings are discarded before the dialog opens.
		List<Listing> listings = TypeCastUtil.filterAndCastToType(items, Listing.class);
        if (listings.isEmpty()) {
            showMessageWhenEmpty(shell, "请选择要设置项目特征序号的清单。");
            return;
        }
        BatchSetFeatureNumberDialog dialog = new BatchSetFeatureNumberDialog(shell, listings);
        // Unlike the node-based overload, no item is set on the dialog here.
        dialog.open();
	}
	
	private void showMessageWhenEmpty(Shell shell, String message) {
        DialogAssistant.openInfomation(message);
    }

}
