/*
 * Read-only tree that shows quotas with their content rows whose material type is "Z" or "SB", and
 * has no top or bottom part. Viewers are registered for Quota and Content in the same way as in
 * the candidate grid, so both trees show the same columns. Children are recomputed from the
 * quota's Content children on every call rather than cached.
 */
package com.drametia.atom.shell.quota.combine.like08;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 描述: 定额含量显示树
 */
public class QuotaContentTreeComposite extends BaseGridComposite {



    /**
     * The scheme comes before the style in the superclass call.
     */
    public QuotaContentTreeComposite(Composite parent, int style, String scheme) {
        super(parent, scheme, style);
    }

    @Override
    public Control createTopPart(Composite parent) {

        // No control is supplied for the top area.
        return null;
    }


    public void setDataViewer() {
        columnGenerator.registDataViewer(Quota.class, new EasyDataViewer(){
            public Object getFieldValue(Object obj, String fieldName) {
                if ("qty".equals(fieldName)) {
                    Quota quota = (Quota) obj;
                    return quota.getQty();
                }

                return super.getFieldValue(obj, fieldName);
            }
        });

        columnGenerator.registDataViewer(Content.class, new ContentDataViewer(){
            public Object getFieldValue(Object obj, String fieldName) {
                // The code column shows the display code, qty shows the calculated quantity, and
                // price shows the material's market price.
                if ("code".equals(fieldName)) {
                    Content content = (Content) obj;
                    return content.getDispCode();
                }

                if ("qty".equals(fieldName)) {
                    Content content = (Content) obj;
                    return content.getCalcQty();
                }
                if ("price".equals(fieldName)) {
                    Content content = (Content) obj;
                    return content.getMaterial().getMarketPrice();
                }

                return super.getFieldValue(obj, fieldName);
            }
        });
    }

    public void setContentProvider() {

        gridTreeViewer.setContentProvider(new CommonContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {

                if (parentElement instanceof Quota) {
                    Quota quota = (Quota)parentElement;
                    // Asks only for Content-class children, then keeps those whose material type
                    // is "Z" or "SB". For example, three contents typed Z, SB and another type
                    // yield two rows.
                    List<BaseItem> children = quota.getChildItemByClass(new Class[]{Content.class});
                    List<Content> list = new ArrayList<>();
                    for(BaseItem child : children) {

                        Content content = (Content) child;
                        if("Z".equals(content.getMaterial().getRCJType()) || "SB".equals(content.getMaterial().getRCJType()))
                            list.add(content);

                    }

                    // A fresh array is built on each call, so later changes to the quota's
                    // contents appear on the next refresh.
                    return list.toArray();
                }

                return super.getChildren(parentElement);
            }

            // Every Quota reports children, even when the filter leaves none; all other elements
            // are leaves.
            public boolean hasChildren(Object element) {

                if (element instanceof Quota) {

                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public Composite createBottomPart(Composite parent) {

        // No control is supplied for the bottom area.
        return null;
    }
}
