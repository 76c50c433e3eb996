/*
 * Shows a project's cost hierarchy as a checkable tree grid with an adjustment check in column 4,
 * plus expand, collapse and a low-listing filter. setDataViewer and setContentProvider install the
 * cell viewer and the tree shape, and createGridPart adds the check listener, label providers and
 * filter. setProject then wraps the project in a virtual root, loads it, checks every item, passes
 * the source totals to the data viewer and collapses to a default depth. setProject needs
 * setDataViewer to have run first, and the filter checkbox needs the filter created in
 * createGridPart.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.yjtj.grid.PreviewCostContentProvider;
import com.drametia.atom.shell.yjtj.grid.PreviewCostDataViewer;
import com.drametia.atom.shell.yjtj.grid.PreviewCostFilter;
import com.drametia.atom.shell.yjtj.grid.PreviewCostLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

public class PreviewCostComposite extends CheckGridComposite {

    private Project project;

    private PreviewCostDataViewer dataviewer;

    private PreviewCostFilter vFilter;

    public PreviewCostComposite(Composite parent) {
        super(parent, SWT.NONE, "previewCostScheme.xml");
    }

    /**
     * Registers one data viewer for all the listed row classes, from projects down to quotas.
     * Until this runs the dataviewer field is null, and setProject would fail on it.
     */
    public void setDataViewer() {
        dataviewer = new PreviewCostDataViewer();
        registDataViewer(dataviewer, new Class<?>[] {Project.class, SubProject.class, UnitProject.class, SpecListing.class, StepCost.class, GrpListing.class, Caption.class, FlatCalcCostItem.class, Listing.class, Quota.class});
    }

    /**
     * The provider's inputChanged takes the virtual root's first child as its preview project,
     * whose flags decide the shape of the tree.
     */
    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new PreviewCostContentProvider());
    }

    public void setProject(Project project, Map<Long, Double> srcValueMap) {
        this.project = project;

        // The provider lists an element's children, so wrapping the project makes the project
        // itself the top row.
        Project virtualRoot = new Project();
        virtualRoot.add(project);
        setInput(virtualRoot);

        initCheckedItems(true);

        dataviewer.setSrcTotalMap(srcValueMap);

        // Relies on the project field set above, since collapseLevel reads its unit-cost flag.
        collapseLevel();
    }

    /**
     * 刷新Grid
     */
    public void refreshAll() {
        grid.deselectAll();
        gridTreeViewer.refresh();
    }

    /**
     * Sets the column 4 check on every top-level item and, through checkedItems, on all their
     * descendant items. An empty grid changes nothing.
     */
    @Override
    public void initCheckedItems(boolean status) {
        GridItem[] items = grid.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (GridItem item : items) {
            checkedItems(item, status);
        }
    }

    private void checkedItems(GridItem item, boolean status) {
        // Column 4 is the adjustment check, and the selection listener reads the same index.
        item.setChecked(4, status);
        GridItem[] items = item.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (GridItem gridItem : items) {
            checkedItems(gridItem, status);
        }
    }

    /**
     * Runs super.createGridPart first so the grid exists before the listener, label providers and
     * filter are attached to it.
     */
    @Override
    public void createGridPart(Composite parent) {
        super.createGridPart(parent);
        addGridListener();

        customLabelProvider();

        vFilter = new PreviewCostFilter();
        addFilter(new ViewerFilter[] {vFilter});
    }

    /**
     * Gives every non-null column viewer a PreviewCostLabelProvider built from its column key and
     * all registered data viewers. With no columns nothing changes.
     */
    private void customLabelProvider() {
        Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
        if (columnViewers == null || columnViewers.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, GridViewerColumn>> entrySet = columnViewers.entrySet();
        for (Map.Entry<String, GridViewerColumn> entry : entrySet) {
            GridViewerColumn column = entry.getValue();
            if (column == null) {
                continue;
            }
            column.setLabelProvider(new PreviewCostLabelProvider(entry.getKey(), columnGenerator.getDataViewers()));
        }
    }

    private void addGridListener() {
        grid.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only checkbox clicks matter, and the click must be in the column titled 调整. The
                // new state is then read from column 4, not from event.index.
                if (event.detail != SWT.CHECK) {
                    return;
                }
                GridColumn column = grid.getColumn(event.index);
                if (column == null) {
                    return;
                }
                if (!StringUtil.sameStr("调整", column.getText())) {
                    return;
                }
                GridItem gridItem = (GridItem) event.item;
                boolean checked = gridItem.getChecked(4);
                // 其子项应为同一状态，所以是递归的
                checkedItems(gridItem, checked);
            }
        });

    }

    /**
     * Builds a two-column strip: the expand and collapse toolbar on the left and, aligned to the
     * end, the low-listing checkbox with a red note. The toolbar, not the strip, is returned.
     */
    @Override
    public Composite createBottomPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayOutUtil.createFillGridLayout(2));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(gridData);

        ToolBar toolBar = WidgetFactory.createToolBar(composite);
        WidgetFactory.createToolItem(toolBar, "展开", ShareIcons.getIcons("expandall.png"), buildExpendListener(true));
        WidgetFactory.createToolItem(toolBar, "折叠", ShareIcons.getIcons("collapseall.png"), buildExpendListener(false));

        Composite filterComposite = new Composite(composite, SWT.NONE);
        filterComposite.setLayout(LayOutUtil.createMarginGridLayout(2, false, 5, 5));
        filterComposite.setLayoutData(new GridData(SWT.END));
        WidgetFactory.createCheckButton(filterComposite, "低限清单", false, buildFilterListing());

        Label text = new Label(filterComposite, SWT.NONE);
        text.setText("注：低于限价比的清单标识为红色");
        text.setForeground(ColorUtils.COLOR_RED);

        return toolBar;
    }

    private SelectionListener buildFilterListing() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only a Button source is handled. Its selection switches the low-listing filter,
                // the grid is refreshed and the whole tree is then expanded.
                Widget widget = e.widget;
                if (!(widget instanceof Button)) {
                    return;
                }
                boolean selection = ((Button) widget).getSelection();
                vFilter.setFilterLowListing(selection);
                refreshAll();
                // 展开一次
                doExpend(true);
            }
        };
    }

    private SelectionListener buildExpendListener(final boolean isExpend) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doExpend(isExpend);
            }
        };
    }

    /**
     * Expanding opens every level, while collapsing returns to collapseLevel's default depth
     * instead of closing the tree fully.
     */
    private void doExpend(final boolean isExpend) {
        if (isExpend) {
            gridTreeViewer.expandAll();
        } else {
            collapseLevel();
        }

    }

    /**
     * Collapses everything, then opens 3 levels for a unit-cost project and 4 otherwise. Needs the
     * project field that setProject sets.
     */
    private void collapseLevel() {
        gridTreeViewer.collapseAll();
        if (project.isUnitCost()) {
            gridTreeViewer.expandToLevel(3);
        } else {
            gridTreeViewer.expandToLevel(4);
        }
    }
}
