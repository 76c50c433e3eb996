/*
 * Expands the project tree to one fixed depth, first collapsing everything so that branches opened
 * deeper before are closed again. It then tries to keep the element that was selected before the
 * action ran. If nothing was selected, or that element is no longer among the grid's items after
 * re-expansion, the selection falls back to the provider's project.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.shell.frame.project.ISimpleProjectTreeProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * ProjectTreeExpandAction.java
 * <p>
 * 展开tree的行为。此展开方式采用的是展开到某个指定的级次
 */
public class ProjectTreeExpandAction extends Action {
    /**
     * Depth passed unchanged to expandToLevel on every run.
     */
    private int level;

    private ISimpleProjectTreeProvider projectTreeComposite;

    /**
     * @param level 要展开到的级次
     */
    public ProjectTreeExpandAction(ISimpleProjectTreeProvider prjTreeProvider, String text, int level) {
        this.projectTreeComposite = prjTreeProvider;
        setText(text);
        this.level = level;
    }

    @Override
    public void run() {
        GridTreeViewer gridTreeViewer = projectTreeComposite.getGridTreeViewer();
        StructuredSelection selection = (StructuredSelection) gridTreeViewer.getSelection();
        Object selectData = null;
        if (selection != null)
            selectData = selection.getFirstElement();

        // Collapsing first makes the result exactly the requested depth, because expandToLevel
        // only opens items and never closes deeper ones.
        gridTreeViewer.collapseAll();
        gridTreeViewer.expandToLevel(level);

        if (selectData != null) {
            // The old selection is restored only if its element matches, by identity (==), the
            // data of an item in the grid after re-expansion.
            GridItem[] items = gridTreeViewer.getGrid().getItems();
            for (GridItem gridItem : items) {
                if (gridItem.getData() == selectData) {
                    gridTreeViewer.setSelection(new StructuredSelection(selectData));
                    return;
                }
            }
        }
        // Fallback when there was no selection or its element was not found: select the project
        // itself.
        gridTreeViewer.setSelection(new StructuredSelection(projectTreeComposite.getProject()));
    }
}
