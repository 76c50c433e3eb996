/*
 * Shows each quota wrapper as a checkable row in a tree grid and keeps the checks in step with a
 * two-sided link between sort linkers and quota wrappers. Every check change, whether from a click
 * or from the select-all, invert, restore or refresh paths, first drops the row's links whose
 * group sort conflicts with the current sort linker's. It then adds or removes the link to the
 * current sort linker to match the row's check state. Links are written on both sides together
 * through addRelationShip and removeRelationShip, and the two lists given to the constructor are
 * changed in place.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 定额勾选组合控件，维护定额与排序条件之间的关联
 *
 */
public class FallEffectQuotaComposite extends Composite {
    /**
     * Passed in by the caller and mutated here through the link methods; quotaWrapperList also
     * supplies the current sort linker that every check action works against.
     */
    private SortLinkerList sortLinkerList;
    private QuotaWrapperList quotaWrapperList;

    /**
     * Each item's data is a QuotaWrapper, and every handler casts it back to that type.
     */
    private Grid grid;

    public FallEffectQuotaComposite(Composite parent,
                                    SortLinkerList sortLinkerList, QuotaWrapperList quotaWrapperList) {
        super(parent, SWT.NONE);
        this.sortLinkerList = sortLinkerList;
        this.quotaWrapperList = quotaWrapperList;

        GridLayout gdThis = new GridLayout();
        gdThis.marginWidth = 0;
        gdThis.marginHeight = 0;
        gdThis.verticalSpacing = 2;
        setLayout(gdThis);

        // The viewer and its rows must exist before checks can be set; the first checks come from
        // links already stored (contains), not from defaults.
        createGridTreeViewer(this);
        refreshCheckStatus4GridItems();
    }

    private void createGridTreeViewer(Composite parent) {
        final GridTreeViewer gridTreeViewer = new GridTreeViewer(parent,
                SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
        grid = gridTreeViewer.getGrid();
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // The column layout is read from a stored scheme file rather than built in code.
        GridProperty gridProperty = columnPersist
                .readScheme("fallEffectQuotaGridScheme.xml");
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        // QuotaWrapper rows are rendered through EasyDataViewer.
        columnGenerator.registDataViewer(QuotaWrapper.class, new EasyDataViewer());
        columnGenerator.generateColumns();

        gridTreeViewer.setContentProvider(new CommonContentProvider());
        // Handlers later cast every item's data to QuotaWrapper, so this input must hold only
        // QuotaWrapper elements.
        gridTreeViewer.setInput(quotaWrapperList.getQuotaWrappers());
        grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        grid.setHeaderVisible(true);
        grid.setRowHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(false);

        grid.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                doGridSelectionAction(e);
            }
        });
    }

    private void doGridSelectionAction(Event e) {
        // Selection events also come from ordinary row clicks; a detail of SWT.CHECK limits the
        // work to check-box toggles.
        if (e.detail == SWT.CHECK) {
            GridItem item = (GridItem) e.item;
            // Conflicting links are removed before the current link is set, so a newly checked row
            // ends up linked to the current sort linker and to no other linker whose group sort
            // conflicts with it.
            removeRelationShips(item);
            setRelationShip(item);
        }
    }

    /**
     * 全选的处理
     */
    public void doBtnSelectAllAction() {
        // Each row is checked first because removeRelationShips and setRelationShip both read the
        // new check state.
        for (GridItem item : grid.getItems()) {
            item.setChecked(true);
            removeRelationShips(item);
            setRelationShip(item);
        }
    }

    /**
     * 反选的处理
     */
    public void doBtnSelectInverseAction() {
        for (GridItem item : grid.getItems()) {
            // A row flipping from checked to unchecked only loses its link to the current sort
            // linker, because removeRelationShips does nothing for unchecked rows.
            item.setChecked(!item.getChecked());
            removeRelationShips(item);
            setRelationShip(item);
        }
    }

    /**
     * 恢复默认的处理
     */
    public void doBtnRestoreDefaultAction() {
        // Both sides are cleared first, so the rebuilt links come only from isAvailable below.
        sortLinkerList.removeQuotaWrappers();
        quotaWrapperList.removeSortLinkers();

        List<SortLinker> lstSortLinkers = sortLinkerList.getSortLinkers();
        // Every sort linker, not just the current one, is linked to each wrapper it is available
        // for; two linkers and three rows make six isAvailable checks.
        for (SortLinker sortLinker : lstSortLinkers) {
            for (GridItem item : grid.getItems()) {
                QuotaWrapper quotaWrapper = (QuotaWrapper) item.getData();

                if (quotaWrapper.isAvailable(sortLinker)) {
                    addRelationShip(sortLinker, quotaWrapper);
                }
            }
        }

        // Check marks are then redrawn from the new links for the current sort linker.
        refreshCheckStatus4GridItems();
    }

    /**
     * Makes the link with the current sort linker match the row's check: checked adds it,
     * unchecked removes it.
     */
    private void setRelationShip(GridItem gridItem) {
        QuotaWrapper quotaWrapper = (QuotaWrapper) gridItem.getData();
        SortLinker sortLinker = quotaWrapperList
                .getCurrentSortLinker();
        if (gridItem.getChecked()) {
            addRelationShip(sortLinker, quotaWrapper);
        } else {
            removeRelationShip(sortLinker, quotaWrapper);
        }
    }

    // 勾选时，移除与当前排序条件冲突的其他关联
    private void removeRelationShips(GridItem gridItem) {
        // Only checked rows are cleaned, and the current sort linker's group sort is the reference
        // passed to conflictWithExceptSelf.
        SortLinker currentSortLinker = quotaWrapperList
                .getCurrentSortLinker();
        JXConGroupSort currentGroupSort = currentSortLinker
                .getGroupSort();
        if (gridItem.getChecked()) {
            QuotaWrapper quotaWrapper = (QuotaWrapper) gridItem.getData();
            List<SortLinker> lstSortLinkers = quotaWrapper.getSortLinkers();
            // i advances only when the entry is kept; after a removal the same index is read
            // again, which relies on removeSortLinker shrinking the list returned by
            // getSortLinkers.
            for (int i = 0; i < lstSortLinkers.size();) {
                SortLinker sortLinker = lstSortLinkers.get(i);
                JXConGroupSort groupSort = sortLinker.getGroupSort();
                if (groupSort
                        .conflictWithExceptSelf(currentGroupSort)) {
                    removeRelationShip(sortLinker, quotaWrapper);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Writes both directions so either side can be queried for the link.
     */
    private void addRelationShip(SortLinker sortLinker,
                                 QuotaWrapper quotaWrapper) {
        sortLinker.addQuotaWrapper(quotaWrapper);
        quotaWrapper.addSortLinker(sortLinker);
    }

    private void removeRelationShip(SortLinker sortLinker,
                                    QuotaWrapper quotaWrapper) {
        sortLinker.removeQuotaWrapper(quotaWrapper);
        quotaWrapper.removeSortLinker(sortLinker);
    }

    /**
     * The first visit to a sort linker seeds checks from isAvailable defaults; later visits show
     * the links already stored through contains.
     */
    public void refreshContainer(boolean firstTimeSelected) {
        if (firstTimeSelected) {
            initCheckStatus4GridItems();
        } else {
            refreshCheckStatus4GridItems();
        }
    }

    private void initCheckStatus4GridItems() {
        // An empty grid leaves all links untouched.
        if (grid.getItemCount() > 0) {
            SortLinker sortLinker = quotaWrapperList
                    .getCurrentSortLinker();
            for (GridItem item : grid.getItems()) {
                QuotaWrapper quotaWrapper = (QuotaWrapper) item.getData();
                item.setChecked(quotaWrapper.isAvailable(sortLinker));
                removeRelationShips(item);
                setRelationShip(item);
            }
        }
    }

    private void refreshCheckStatus4GridItems() {
        if (grid.getItemCount() > 0) {
            SortLinker sortLinker = quotaWrapperList
                    .getCurrentSortLinker();
            for (GridItem item : grid.getItems()) {
                QuotaWrapper quotaWrapper = (QuotaWrapper) item.getData();
                // contains reflects links already stored, so this redraws them rather than
                // recomputing them; the two calls after it still clear conflicting links and
                // reassert the current one.
                item.setChecked(quotaWrapper.contains(sortLinker));
                removeRelationShips(item);
                setRelationShip(item);
            }
        }
    }
}
