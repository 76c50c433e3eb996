package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.quota.composite.AbstractTableComboComposite;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * The combo composite for listing def code selection
 * 基于表格的下拉组合控件，展示清单库名称，但保存清单库的代码
 *
 */
public class ListingSelectComposite extends AbstractTableComboComposite {

    /**
     * Always black. isSpecItem below returns false for every item.
     */
    @Override
    public Color getSpecialColor(Object data) {
        // set the special color
        return ResourceManager.getColor(0, 0, 0);
    }

    @Override
    public boolean isSpecItem(Object data) {
        return false;
    }

    public ListingSelectComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Strings are shown as they are. Anything else goes through String.valueOf, so null shows as
     * "null".
     */
    @Override
    public String getDisplayText(Object data) {
        // return the field text
        if (data instanceof String) {
            return (String) data;
        }
        return String.valueOf(data);
    }

    /**
     * Changing the selection triggers nothing here.
     */
    @Override
    public void doSelectionChange() {
    }

    /**
     * get the definition code of listing by selection
     * @return listing definition code
     */
    public String getSelectListingDBDef() {
        // The list shows database names, and this maps the selected name back to its definition
        // code.
        return IListingService.ListingDBDef.getListingDBDefByName(this.getSelect());
    }

}
