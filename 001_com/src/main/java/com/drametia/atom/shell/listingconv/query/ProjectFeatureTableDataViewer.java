/*
 * Grid data viewer for a table of listing features: it shows the "isContain" column as a check
 * mark and turns edits to the name and value columns into ModifyListingFeatureTableCommand objects
 * run through the inherited execute. The listing and feature fields are set from outside through
 * the setters. The edit path reads the listing from the composite instead, so the composite must
 * be set, by the constructor or setComposite, before any name or value edit arrives. Every other
 * field and column falls through to EasyDataViewer.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureTableCommand;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class ProjectFeatureTableDataViewer extends EasyDataViewer {
    protected ProjectFeatureComposite composite;
    protected ListingFeature listingFeature;
    protected Listing listing;
    /**
     * Check-mark text shown in the "isContain" column for a feature whose contain flag is set.
     */
    protected static final String RIGHT_TAG = "√";

    /**
     * @return the formula
     */
    public ListingFeature getFormula() {
        return listingFeature;
    }

    /**
     * @param formula the formula to set
     */
    public void setFormula(ListingFeature formula) {
        this.listingFeature = formula;
    }

    /**
     * Returns the listing field typed as CostItem; it stays null until setItem is called.
     */
    public CostItem getItem() {
        return listing;
    }

    public void setItem(Listing item) {
        this.listing = item;
    }

    public ProjectFeatureTableDataViewer() {
        super();
    }

    public ProjectFeatureTableDataViewer(ProjectFeatureComposite composite) {
        super();
        this.composite = composite;
    }

    public void setComposite(ProjectFeatureComposite composite) {
        this.composite = composite;
    }

    @Override
    public Object getFieldValue(final Object obj, final String fieldName) {
        if (fieldName == null) {
            return null;
        }
        // The column name is matched ignoring case; any non-feature row or other column goes to
        // the superclass.
        if ("isContain".
                equalsIgnoreCase(fieldName) && obj instanceof ListingFeature) {
            final ListingFeature feature = (ListingFeature) obj;
            // A CaptionQtyExpression row always gets a blank cell, even when its contain flag is
            // true; other features show the mark only when contained.
            if (!(obj instanceof CaptionQtyExpression)) {
                if (feature.isContain()) {
                    return RIGHT_TAG;
                }
            }
            return "";
        }
        return super.getFieldValue(obj, fieldName);
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object , java.lang.String, java.lang.Object)
     */
    @Override
    public AbstractDataViewer.RefreshType setFieldValue(final Object obj, final String fieldName, final Object element) {
        if (obj instanceof ListingFeature) {
            final ListingFeature oldlistFeature = (ListingFeature) obj;
            final String oldName = oldlistFeature.getName();
            final String oldValue = oldlistFeature.getValue();
            boolean isContain = oldlistFeature.isContain();
            // element must be non-null because toString is called on it; trimming makes "  abc "
            // count as equal to a stored "abc".
            final String newData = element.toString().trim();
            // A name edit builds the command from the new name plus the unchanged value and
            // contain flag, and refreshes only this cell; unchanged text skips the command and
            // reaches the superclass.
            if ("name".equalsIgnoreCase(fieldName) && isChanged(newData, oldlistFeature.getName())) {
                execute(new ModifyListingFeatureTableCommand(composite.getListing(), oldlistFeature, newData, oldValue, isContain));

                return AbstractDataViewer.RefreshType.CELL;
            }

            // A value edit mirrors the name case: the old name and contain flag travel with the
            // new value.
            if ("value".equalsIgnoreCase(fieldName) && isChanged(newData, oldlistFeature.getValue())) {
                execute(new ModifyListingFeatureTableCommand(composite.getListing(), oldlistFeature, oldName, newData, isContain));
                return AbstractDataViewer.RefreshType.CELL;
            }

        }
        // Reached for non-feature rows, other columns, or text equal to the stored value.
        return super.setFieldValue(obj, fieldName, element);
    }

    /**
     * A null original counts as empty, so "" against null is unchanged while "x" against null is
     * changed.
     */
    private boolean isChanged(String newString, final String origString) {
        if (origString == null) {
            return !newString.equals("");
        }
        return !newString.equals(origString);
    }

    /**
     * Delegates unchanged to the superclass; the override only carries the restriction
     * suppression.
     */
    @SuppressWarnings("restriction")
    @Override
    public Result execute(final ICommand command) {
        return super.execute(command);
    }

}
