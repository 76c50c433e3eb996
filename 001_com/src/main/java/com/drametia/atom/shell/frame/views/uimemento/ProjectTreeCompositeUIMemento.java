/*
 * Remembers the project tree's first selected cost item, together with the selected row's parent
 * row and its position under that parent. On restore it either reselects that item or, when the
 * item has no owner, selects a nearby row. Child mementos run only on the reselection path.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;

public class ProjectTreeCompositeUIMemento extends CompositeUIMemento {

    private static final int SPECLISTING_LEVEL=4;

    private ProjectTreeComposite projectTreeComposite;
    private CostItem item;
    private GridItem parentTreeItem;
    /**
     * Stays 0 when nothing is selected or the selected row has no parent.
     */
    private int index;

    public ProjectTreeCompositeUIMemento(ProjectTreeComposite projectTreeComposite) {
        this.projectTreeComposite = projectTreeComposite;
        this.item = projectTreeComposite.getFirstSelectItem();
        GridItem[] selections = projectTreeComposite.getGrid().getSelection();
        GridItem treeItem = CollectionUtil.isEmpty(selections) ? null : selections[0];
        if (treeItem != null) {
            this.parentTreeItem = treeItem.getParentItem();
            if (parentTreeItem == null) {
                return;
            }
            this.index = parentTreeItem.indexOf(treeItem);
        }
    }


    @Override
    public void restore() {
        projectTreeComposite.clearLastSelection();

        GridTreeViewer treeViewer = projectTreeComposite.getGridTreeViewer();
        // 1.容错
        treeViewer.refresh();
        // An item that still has an owner is expanded to, selected by value, and then followed by
        // the child mementos.
        if (item.getOwner() != null) {
            treeViewer.expandToLevel(item, SPECLISTING_LEVEL);
            // 2.设置selection
            treeViewer.setSelection(new StructuredSelection(item));
            // 3.  刷新 projecttabcomposite 包含的相关页面
            super.restore();
        } else {
            // Without a saved parent row, related views other than the report are refreshed
            // instead of selecting anything.
            if(parentTreeItem==null){
                // 刷新所有相关的页面
                ProjectViewUtils.refreshViewsExceptReport();
                return ;
            }
            GridItem selectItem = null;
            // Index 0 falls back to the parent row. Index 3, for example, selects the sibling at
            // position 2, the row just above the old one.
            if (index == 0) {
                selectItem = parentTreeItem;
            } else if (index > 0) {
                selectItem = parentTreeItem.getItem(index - 1);
            }
            TreeSelection selection = new TreeSelection(new TreePath(new Object[]{selectItem.getData()}));
            treeViewer.setSelection(selection);
        } 
    }


}
