/*
 * Adds a toggleable keyword search bar to the project tree. Matching project names are highlighted
 * by the tree's name cell renderer, and the bar's move buttons step through the matches, expanding
 * and selecting each one. The first checked run inserts the bar just after the tree's toolbar;
 * later runs only show or hide it through setSearchVisible. Each keyword change rebuilds the match
 * list so that it starts at the current selection.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSearchComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 搜索树节点
 */
public class HighLightKeyWordAction extends ProjectTreeAction {

    /**
     * Created on the first checked run and reused until it is disposed. It is null before that,
     * and setSearchVisible tolerates the null.
     */
    private HSearchComposite cmpSearch;

    public HighLightKeyWordAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setImageDescriptor(ShareIcons.getImageDesc("search.png"));
        setToolTipText("搜索工程树节点");
    }

    @Override
    public int getStyle() {
        // As a check box action, run reads isChecked to decide whether to show or hide the bar.
        return AS_CHECK_BOX;
    }

    @Override
    public void run() {
        ProjectTreeComposite cmpPrjTree = (ProjectTreeComposite) prjTreeProvider;
        if (!isChecked()) {
            setSearchVisible(cmpPrjTree, false);
            return;
        }
        // An existing bar is only shown again, so its widgets are built just once.
        if (cmpSearch != null && !cmpSearch.isDisposed()) {
            setSearchVisible(cmpPrjTree, true);
            return;
        }
        Control[] children = cmpPrjTree.getChildren();

        // All children move into a temporary composite and then back one by one, so each is
        // appended again in its old order. The bar is created on the tree right after the toolbar
        // returns, which places it between the toolbar and the controls that follow.
        HComposite cmpTemp = new HComposite(cmpPrjTree, SWT.NONE);
        cmpTemp.setLayout(new GridLayout());
        for (Control control : children) {
            if (!control.isDisposed())
                control.setParent(cmpTemp);
        }
        for (Control control : children) {
            control.setParent(cmpPrjTree);
            if (control instanceof ToolBar) {
                cmpSearch = new HSearchComposite(cmpPrjTree, "请输入要查找的工程名称……", true) {

                    // Matches for the last keyword. The list is empty for an empty keyword, and
                    // doMove reads entry current - 1.
                    private List<BaseItem> allTreeItems = null;

                    @Override
                    protected void doClose() {
                        // Unchecks the action as well as hiding the bar, so the next click checks
                        // it again and shows the bar.
                        setSearchVisible(cmpPrjTree, false);
                        setChecked(false);
                    }

                    @Override
                    protected void doKeyWordChange(String text) {
                        cmpPrjTree.getPrjNameCellRender().setKeyword(text);
                        cmpPrjTree.getGrid().redraw();
                        if (StringUtil.isStringEmptyOrNull(text)) {
                            allTreeItems = new ArrayList<>();
                        } else {
                            Project project = prjTreeProvider.getProject();
                            allTreeItems = getAllTreeItems(project);
                            allTreeItems = filter(allTreeItems, text);
                        }
                        setTotal(allTreeItems.size());
                        super.doKeyWordChange(text);
                    }

                    @Override
                    protected void doMove(boolean up) {
                        super.doMove(up);
                        // current 0 means no match is selected. Otherwise current is 1-based, so 1
                        // picks the first list entry.
                        if (current == 0)
                            return;
                        BaseItem baseItem = allTreeItems.get(current - 1);
                        List<BaseItem> expandItems = buildExpandPath(baseItem);
                        // The ancestors are expanded first, so the item is visible when it is
                        // selected and revealed.
                        if (!CollectionUtil.isEmpty(expandItems))
                            cmpPrjTree.getGridTreeViewer().expandToLevel(new TreePath(expandItems.toArray()), 1);
                        cmpPrjTree.getGridTreeViewer().setSelection(new StructuredSelection(baseItem), true);
                    }

                };
                // setSearchVisible casts this layout data to GridData to toggle exclude, so it
                // must stay a GridData.
                cmpSearch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                cmpSearch.forceFocus();
            }
        }
        cmpTemp.dispose();
        cmpPrjTree.layout(true);
    }

    /**
     * Returns the ancestors to expand, root first, without the item itself; recursion stops at a
     * Project. GrpListing and StepCost skip their direct owner and use the owner's owner. For an
     * item under unit U, under subproject S, under project P, the result is [P, S, U].
     */
    private List<BaseItem> buildExpandPath(BaseItem selItem) {
        List<BaseItem> result = new ArrayList<>();
        if (selItem instanceof Project)
            return result;
        BaseItem owner = (BaseItem) selItem.getOwner();
        if (selItem instanceof GrpListing || selItem instanceof StepCost) {
            owner = (BaseItem) owner.getOwner();
        }
        result.addAll(buildExpandPath(owner));
        result.add(owner);
        return result;
    }

    /**
     * Rotates the list to start at the first selected item, then keeps only items whose non-empty
     * name contains key, case-sensitively, so matches run on from the selection and wrap around.
     * With [P, A, B, C] and B selected, the order becomes [B, C, P, A]. If the selection is a
     * Project, sits at index 0 or is absent, the given list itself is filtered. Every item must be
     * a CostItem.
     */
    private List<BaseItem> filter(List<BaseItem> items, String key) {
        CostItem selItem = prjTreeProvider.getFirstSelectItem();
        List<BaseItem> procItmes = items;
        if (!(selItem instanceof Project)) {
            int indexOf = items.indexOf(selItem);
            if (indexOf > 0) {
                procItmes = new ArrayList<>();
                procItmes.addAll(items.subList(indexOf, items.size()));
                procItmes.addAll(items.subList(0, indexOf));
            }
        }
        Iterator<BaseItem> iterator = procItmes.iterator();
        while (iterator.hasNext()) {
            CostItem next = (CostItem) iterator.next();
            String name = next.getName();
            if (StringUtil.isStringEmptyOrNull(name)) {
                iterator.remove();
                continue;
            }
            if (!name.contains(key))
                iterator.remove();
        }
        return procItmes;
    }

    /**
     * 获取所有树节点
     */
    private List<BaseItem> getAllTreeItems(Project project) {
        // Non-unit-cost projects list the project first, then its SubProject, UnitProject and
        // SpecListing items. Unit-cost projects walk the tree, and a null result becomes an empty
        // list.
        List<BaseItem> treeItems = null;
        if (!project.isUnitCost()) {
            treeItems = project.getChildItemByClass(new Class[]{SubProject.class, UnitProject.class, SpecListing.class});
            treeItems.add(0, project);
        } else {
            treeItems = getUnitTreeItems(project);
            if (treeItems == null)
                treeItems = new ArrayList<>();
        }
        return treeItems;
    }

    /**
     * Depth-first walk. A node with nothing beneath it returns null and drops out, itself
     * included. GrpListing and StepCost yield themselves plus their CalcUtil items. A SpecListing
     * is left out, but its descendants are kept.
     */
    private List<BaseItem> getUnitTreeItems(CostItem cItem) {
        if (cItem instanceof GrpListing || cItem instanceof StepCost) {
            List<CostItem> subItems = CalcUtil.getItems(cItem, 0);
            if (CollectionUtil.isEmpty(subItems)) return null;
            subItems.add(0, cItem);
            return CollectionUtil.castUp(subItems, BaseItem.class);
        }
        List<BaseItem> treeItems = new ArrayList<>();
        if (!(cItem instanceof SpecListing)) {
            treeItems.add(cItem);
        }
        if (!cItem.hasChildren()) return null;
        for (BaseItem bItem : cItem.getChildren()) {
            List<BaseItem> subItems = getUnitTreeItems((CostItem) bItem);
            if (CollectionUtil.isEmpty(subItems))
                continue;
            treeItems.addAll(subItems);
        }
        return treeItems;
    }

    /**
     * exclude stops a hidden bar from taking layout space. The highlight keyword is cleared on
     * both show and hide.
     */
    private void setSearchVisible(ProjectTreeComposite cmpPrjTree, boolean visible) {
        if (cmpSearch != null && !cmpSearch.isDisposed()) {
            GridData layoutData = (GridData) cmpSearch.getLayoutData();
            layoutData.exclude = !visible;
            cmpSearch.setVisible(visible);
            cmpPrjTree.layout(true);
            cmpPrjTree.getPrjNameCellRender().setKeyword(null);
        }
    }
}
