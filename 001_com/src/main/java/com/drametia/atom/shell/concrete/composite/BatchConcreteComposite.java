/*
 * Shows a check-box tree of quotas and their concrete contents so the user can pick which concrete
 * materials to convert in one batch. setInput receives a list of top-level CheckCostItem nodes
 * that wrap quotas. The content provider fills each node's children lazily, keeping only Content
 * rows whose material has a non-empty CType, and the viewer filter hides any other Content.
 * Editing a check cell goes through the CheckCostItem data viewer, which pushes the state down to
 * children and recomputes it upward, while the top check button sets the whole tree at once.
 * getSelection then reads the inputs back as quota-to-materials pairs.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * Description:[批量混凝土选择界面]
 */
public class BatchConcreteComposite extends CheckGridComposite {

    /**
     * 数据input
     */
    private List<CheckCostItem> inputs;

    /**
     * 获取所有选择的定额及其对应的混凝土明细
     * 
     * @return
     */
    public Tuples<Quota, List<Material>> getSelection() {
        // The result is created first, so callers get an empty Tuples rather than null when there
        // is no input.
        Tuples<Quota, List<Material>> result = new Tuples<>();
        if (CollectionUtil.isEmpty(inputs)) {
            return result;
        }
        // Only top-level nodes are walked, and each quota contributes its checked children. A
        // quota whose children are all unchecked is skipped, so it never appears with an empty
        // material list. The quota's own check flag is not read here.
        for (CheckCostItem item : inputs) {
            List<CheckCostItem> checkedItems = item.getCheckedItems();
            if (CollectionUtil.isEmpty(checkedItems) || CollectionUtil.isEmpty(checkedItems)) {
                continue;
            }
            // Maps each checked child to its wrapped Content through the "item" field and then to
            // that Content's "material" field; for example, two checked rows give a two-element
            // material list for that quota.
            List<Content> contents = CollectionUtil.getFieldList(checkedItems, "item", Content.class);
            List<Material> materials = CollectionUtil.getFieldList(contents, "material", Material.class);
            // The cast expects every top-level node to wrap a Quota, which the content provider
            // also expects.
            result.addTuple((Quota) item.getItem(), materials);
        }
        return result;
    }

    /**
     * @param parent
     */
    public BatchConcreteComposite(Composite parent) {
        // The grid columns come from the named scheme file passed to the parent grid composite.
        super(parent, SWT.NONE, "concreteQuotaGridScheme.xml");
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#createGridPart(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createGridPart(Composite parent) {
        super.createGridPart(parent);
        grid.setRowHeaderVisible(false);
        // Rows are kept unless they wrap a Content whose material has an empty or null CType;
        // quota rows and anything that is not a CheckCostItem always pass. This is the same CType
        // rule applied when children are added in setContentProvider.
        gridTreeViewer.addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof CheckCostItem) {
                    CheckCostItem checkCostItem = (CheckCostItem) element;
                    if (checkCostItem.getItem() instanceof Content) {
                        Content content = (Content) checkCostItem.getItem();
                        Material material = content.getMaterial();
                        // getMaterial() is used without a null check, so every Content shown here
                        // is expected to carry a material.
                        return (!StringUtil.isStringEmptyOrNull(material.getCType()));
                    }
                }
                return true;
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#createBottomPart(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Composite createBottomPart(Composite parent) {
        // No bottom composite is created for this grid.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#createTopPart(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Composite createTopPart(Composite parent) {
        // Holds the single select-all check box. setInput reads btnCheck, so this part must be
        // built before any input is set.
        Composite cmpContainer = new HComposite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpContainer.setLayout(new GridLayout(1, false));
        btnCheck = new HButton(cmpContainer, SWT.CHECK);
        btnCheck.setText("全选/取消选择");
        btnCheck.addSelectionListener(buildCheckAdpater());
        return cmpContainer;
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.atom.shell.costtab.dialog.CheckGridComposite#buildCheckAdpater()
     */
    @Override
    protected SelectionAdapter buildCheckAdpater() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The button's new state is applied to every node at every depth, then the viewer
                // is refreshed so the check cells redraw. With no inputs nothing happens.
                boolean status = btnCheck.getSelection();
                if (!CollectionUtil.isEmpty(inputs)) {
                    setDataCheck(inputs, status);
                    gridTreeViewer.refresh();
                }
            }
        };
    }

    /**
     * 设置数据的选中状态
     * 
     * @param datas
     * @param check
     */
    private void setDataCheck(List<CheckCostItem> datas, boolean check) {
        // Depth-first walk. It relies on getItems never returning null, which holds because
        // CheckCostItem initialises its list and offers no setter for it; an empty list ends the
        // recursion.
        for (CheckCostItem checkCostItem : datas) {
            checkCostItem.setCheck(check);
            setDataCheck(checkCostItem.getItems(), check);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#setDataViewer()
     */
    @Override
    public void setDataViewer() {
        // Quota rows get a plain viewer. CheckCostItem rows are forwarded to these per-class
        // viewers by looking up the wrapped item's runtime class.
        columnGenerator.registDataViewer(Quota.class, new EasyDataViewer());
        columnGenerator.registDataViewer(Content.class, new ContentDataViewer() {

            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                // The code column shows the display code instead of the raw field; every other
                // field uses ContentDataViewer unchanged.
                if ("code".equals(fieldName)) {
                    Content content = (Content) obj;
                    return content.getDispCode();
                }
                return super.getFieldValue(obj, fieldName);
            }
        });
        columnGenerator.registDataViewer(CheckCostItem.class, new EasyDataViewer() {

            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                CheckCostItem chkCostItem = (CheckCostItem) obj;
                // The check column is answered from the wrapper's own flag. All other columns go
                // to the viewer registered for the wrapped item's class; for example, a wrapped
                // Quota is answered by the EasyDataViewer registered above.
                if ("check".equals(fieldName)) {
                    return chkCostItem.isCheck();
                }
                CostItem item = chkCostItem.getItem();
                AbstractDataViewer dataViewer = getDataViewer(obj);
                if (dataViewer != null) {
                    return dataViewer.getFieldValue(item, fieldName);
                }
                return super.getFieldValue(obj, fieldName);
            }

            private AbstractDataViewer getDataViewer(Object obj) {
                CheckCostItem chkCostItem = (CheckCostItem) obj;
                CostItem item = chkCostItem.getItem();
                // May return null when no viewer is registered for that class. In that case the
                // callers fall back to the plain viewer on the wrapper itself.
                return columnGenerator.getDataViewer(item.getClass());
            }

            @Override
            public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                CheckCostItem chkCostItem = (CheckCostItem) obj;
                // A check edit sets this node, pushes the value to all descendants, then
                // recomputes the ancestors. Children must be set before parents because
                // setParentCheck reads isChildrenChecked. TABLE requests a full refresh so the
                // other changed rows repaint too.
                if ("check".equals(fieldName)) {
                    // The editor value is expected to be a Boolean; a null would fail when it is
                    // unboxed into setCheck.
                    Boolean check = (Boolean) element;
                    chkCostItem.setCheck(check);
                    setChildrenCheck(chkCostItem, check);
                    setParentCheck(chkCostItem, check);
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

    /**
     * 向上同步父节点的选中状态
     * 
     * @param chkCostItem
     * @param check
     */
    protected void setParentCheck(CheckCostItem chkCostItem, boolean check) {
        // Unchecking clears every ancestor up to the root. Checking marks a parent only when all
        // of its children are now checked, and it stops climbing at the first parent with an
        // unchecked child. For example, checking the last unchecked of three materials checks the
        // quota, but checking the first of three does not.
        CheckCostItem parent = chkCostItem.getParent();
        if (parent == null) {
            return;
        }
        if (!check) {
            parent.setCheck(false);
            setParentCheck(parent, false);
        } else {
            if (!parent.isChildrenChecked()) {
                return;
            }
            parent.setCheck(true);

            setParentCheck(parent, true);
        }
    }

    /**
     * 向下设置所有子节点的选中状态
     * 
     * @param chkCostItem
     * @param check
     */
    protected void setChildrenCheck(CheckCostItem chkCostItem, boolean check) {
        // Sets every descendant to the same state, depth first; nodes with no children end the
        // recursion.
        List<CheckCostItem> items = chkCostItem.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (CheckCostItem item : items) {
            item.setCheck(check);
            setChildrenCheck(item, check);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#setContentProvider()
     */
    @Override
    public void setContentProvider() {
        // A quota node's children are built on the first request and then cached in the node. Once
        // chkParent has any items they are reused, and the quota's children are not read again.
        gridTreeViewer.setContentProvider(new CommonContentProvider() {

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof CheckCostItem) {
                    CheckCostItem chkParent = (CheckCostItem) parentElement;
                    CostItem item = chkParent.getItem();
                    // Each CheckCostItem asked for children is treated as wrapping a Quota whose
                    // children are all Content. Only a Content whose material has a non-empty
                    // CType becomes a child node.
                    List<BaseItem> children = ((Quota) item).getChildren();
                    if (!CollectionUtil.isEmpty(children)) {
                        if (CollectionUtil.isEmpty(chkParent.getItems())) {
                            for (BaseItem baseItem : children) {
                                Content content = (Content) baseItem;
                                if (!StringUtil.isStringEmptyOrNull(content.getMaterial().getCType())) {
                                    chkParent.addSubItem((CostItem) baseItem);
                                }
                            }
                        }
                    }
                    // If no child qualifies, the list stays empty, an empty array is returned, and
                    // the build is retried on the next call.
                    return chkParent.getItems().toArray();
                }
                return super.getChildren(parentElement);
            }

            @Override
            public boolean hasChildren(Object element) {
                // Any wrapped Quota reports children even when none pass the CType test; Content
                // rows are leaves.
                if (element instanceof CheckCostItem) {
                    CostItem item = ((CheckCostItem) element).getItem();
                    if (item instanceof Quota) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.grid.BaseGridComposite#setInput(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setInput(Object data) {
        // Input that is not a List yields an empty list. A List is used as given without checking
        // its elements, so each element must be a CheckCostItem.
        inputs = new ArrayList<>();
        if (data instanceof List) {
            inputs = (List<CheckCostItem>) data;
        }
        super.setInput(inputs);
        // Expanding everything calls getChildren for each quota, so the child nodes exist before
        // the user edits anything.
        gridTreeViewer.expandAll();
        // The select-all box reflects the top-level flags only. An empty input counts as all
        // checked, so the box starts selected.
        btnCheck.setSelection(isAllDataItemChecked());
    }

    /**
     * 所有顶层数据是否都已选中
     * 
     * @return
     */
    private boolean isAllDataItemChecked() {
        // Returns false at the first unchecked top-level node; children are not examined.
        for (CheckCostItem chkItem : inputs) {
            if (!chkItem.isCheck()) {
                return false;
            }
        }
        return true;
    }

}
