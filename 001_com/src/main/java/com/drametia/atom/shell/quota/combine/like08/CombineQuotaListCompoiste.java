/*
 * Shows a checkable tree of candidate quotas, each wrapped in a CheckCostItem whose sub-items are
 * filled on demand with the quota's contents whose material type is "Z" or "SB". setInput stores
 * the rows in inputs, which getChecked, the header check-button listener and isAllDataItemChecked
 * all read, so setInput must run before them. For a CheckCostItem row, reading or writing the
 * "check" field touches the wrapper's own flag, and every other field is passed to the viewer
 * registered for the wrapped item's class. This is how quota and content columns reuse the Quota
 * and Content viewers.
 */
package com.drametia.atom.shell.quota.combine.like08;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.concrete.composite.CheckCostItem;
import com.drametia.atom.shell.concrete.composite.ParentCheckCellRender;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class CombineQuotaListCompoiste extends CheckGridComposite {

    /**
     * Top-level rows from the last setInput call; null until setInput has run, and the methods
     * that iterate it depend on that order.
     */
    private List<CheckCostItem> inputs;

    public CombineQuotaListCompoiste(Composite parent) {
        super(parent, SWT.NONE, "sameQuotaCodeGridScheme.xml");
    }

    @Override
    public void createGridPart(Composite parent) {
        super.createGridPart(parent);

        //设置父节点勾选框的渲染器
        columnGenerator.getColumnViewers().get("check").getColumn().setCellRenderer(new ParentCheckCellRender());
    }

    /**
     * Scans only the top-level rows, so checked content rows under a quota are not collected; the
     * result is the checked quotas in input order.
     */
    public List<CheckCostItem> getChecked() {

        List<CheckCostItem> result = new ArrayList<>();
        for(CheckCostItem item : inputs) {
            if(item.isCheck()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Copies the header button's new state to every row and loaded sub-row, then refreshes so the
     * check cells redraw; with no input nothing changes.
     */
    protected SelectionAdapter buildCheckAdpater() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                boolean status = btnCheck.getSelection();
                if(!CollectionUtil.isEmpty(inputs)) {
                    setDataCheck(inputs, status);
                    gridTreeViewer.refresh();
                }
            }
        };
    }

    /**
     * Depth-first recursion through getItems, so a quota's content rows follow its flag, but only
     * those already added by getChildren.
     */
    private void setDataCheck(List<CheckCostItem> datas, boolean check) {

        for(CheckCostItem checkCostItem : datas){
            checkCostItem.setCheck(check);

            setDataCheck(checkCostItem.getItems(), check);
        }
    }

    /**
     * The column generator chooses a viewer by the row object's class; the CheckCostItem viewer
     * below looks up the other two by the wrapped item's class.
     */
    public void setDataViewer() {
        columnGenerator.registDataViewer(Quota.class, new EasyDataViewer(){
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if ("qty".equals(fieldName)) {
                    Quota quota = (Quota) obj;
                    return quota.getQty();
                }

                return super.getFieldValue(obj, fieldName);
            }
        });

        columnGenerator.registDataViewer(Content.class, new ContentDataViewer(){
            @Override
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

        columnGenerator.registDataViewer(CheckCostItem.class, new EasyDataViewer() {

            public Object getFieldValue(Object obj, String fieldName) {
                CheckCostItem  chkCostItem = (CheckCostItem) obj;

                if ("check".equals(fieldName)) {
                    return chkCostItem.isCheck();
                }

                // Any field other than "check" is read from the wrapped item, not the wrapper,
                // e.g. "qty" on a quota row reaches quota.getQty() through the Quota viewer.
                CostItem item = chkCostItem.getItem();
                AbstractDataViewer dataViewer = getDataViewer(obj);
                // If no viewer is registered for the wrapped item's class, the generic lookup runs
                // on the wrapper itself.
                if (dataViewer != null) {
                    return dataViewer.getFieldValue(item, fieldName);
                }

                return super.getFieldValue(obj, fieldName);
            }

            private AbstractDataViewer getDataViewer(Object obj){
                CheckCostItem chkCostItem = (CheckCostItem) obj;
                CostItem item = chkCostItem.getItem();
                return columnGenerator.getDataViewer(item.getClass());
            }

            public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                CheckCostItem chkCostItem = (CheckCostItem) obj;

                // A check edit stores the Boolean on the wrapper and asks for a whole-table
                // refresh.
                if ("check".equals(fieldName)) {
                    Boolean check = (Boolean) element;
                    chkCostItem.setCheck(check);
                    return AbstractDataViewer.RefreshType.TABLE;
                }

                CostItem item = chkCostItem.getItem();
                AbstractDataViewer dataViewer = getDataViewer(obj);
                if (dataViewer != null) {
                    return dataViewer.setFieldValue(item, fieldName, element);
                }
                return super.setFieldValue(obj, fieldName, element);
            }
        });
    }

    public void setContentProvider() {

        gridTreeViewer.setContentProvider(new CommonContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {

                if(parentElement instanceof CheckCostItem){

                    CheckCostItem chkParent = (CheckCostItem) parentElement;
                    CostItem item = chkParent.getItem();
                    // Casts the wrapped item to Quota, so every CheckCostItem row handed here must
                    // wrap a Quota.
                    List<BaseItem> children = ((Quota)item).getChildren();

                    // Sub-items are added only while the wrapper has none, so repeated calls from
                    // refresh or expand add no duplicates. For example, a quota with contents of
                    // types Z, SB and one other type gets two sub-items on the first call, and
                    // later calls return the same two. If nothing matches, the scan repeats on
                    // each call.
                    if(!CollectionUtil.isEmpty(children) && CollectionUtil.isEmpty(chkParent.getItems())) {
                        for (BaseItem baseItem : children) {
                            Content content = (Content) baseItem;
                            if (isZCorSB(content)) {
                                chkParent.addSubItem(content);
                            }
                        }
                    }

                    return chkParent.getItems().toArray();
                }
                return super.getChildren(parentElement);
            }


            private boolean isZCorSB(Content content) {

                if ("Z".equals(content.getMaterial().getRCJType()) || "SB".equals(content.getMaterial().getRCJType()))
                    return true;
                return false;
            }

            // Any wrapper around a Quota reports children, even one with no Z or SB contents, so
            // its expander may open onto an empty list.
            public boolean hasChildren(Object element) {

                if (element instanceof CheckCostItem) {
                    CostItem costItem = ((CheckCostItem) element).getItem();
                    if (costItem instanceof Quota) {
                        return true;
                    }

                }

                return false;
            }
        });
    }

    @Override
    public void setInput(Object data) {

        // A non-List argument leaves an empty list, so the grid is empty and the header shows
        // checked, because isAllDataItemChecked returns true when there are no rows.
        inputs = new ArrayList<>();
        if(data instanceof List){
            inputs = (List)data;
        }
        super.setInput(inputs);
        // Expanding calls getChildren for each quota, which loads the content sub-items before any
        // check toggling reaches them.
        gridTreeViewer.expandAll();

        btnCheck.setSelection(isAllDataItemChecked());
    }

    /**
     * Checks only the top-level rows and returns true for an empty list.
     */
    private boolean isAllDataItemChecked() {

        for(CheckCostItem chkItem : inputs) {
            if (!chkItem.isCheck()) return false;
        }

        return true;
    }
}
