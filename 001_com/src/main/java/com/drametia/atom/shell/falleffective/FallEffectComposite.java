/*
 * Builds a two-pane editor for fall-effect chapters. The left pane lists every SortLinker's group
 * sort name, with a quota count in brackets. The right pane is a scrolling
 * FallEffectConditionComposite that shows the condition combos for the selected chapter. At
 * construction each QuotaWrapper is linked both ways to each SortLinker it is available for. Links
 * to conflicting linkers are dropped first, the counts are filled in, a default item is selected
 * and its conditions are loaded. Only then is the list's selection listener attached. Every
 * selection, default or user, sets the current SortLinker on both sortLinkerList and
 * quotaWrapperList before refreshing conditionComposite. The ordering matters because
 * conditionComposite reads the chapter it shows from sortLinkerList.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * 功能描述：降效章节列表
 * </p>
 */
public class FallEffectComposite extends Composite {

    // 排序链接列表
    private SortLinkerList sortLinkerList;
    // 定额列表
    private QuotaWrapperList quotaWrapperList;
    // 降效章节列表
    private List sortListControl;
    // 降效选项条件
    private FallEffectConditionComposite conditionComposite;

    /**
     * Prefix for the list's data keys. The linker at position i is stored under "SortLinker" plus
     * i, for example "SortLinker2".
     */
    private static final String SORT_LINKER = "SortLinker";

    public FallEffectComposite(Composite parent, SortLinkerList sortLinkerList, QuotaWrapperList quotaWrapperList) {
        super(parent, SWT.BORDER);

        this.sortLinkerList = sortLinkerList;
        this.quotaWrapperList = quotaWrapperList;

        GridLayout glThis = new GridLayout();
        glThis.marginWidth = 2;
        glThis.marginHeight = 2;
        setLayout(glThis);

        createControls(this);
    }

    private void createControls(Composite parent) {
        // 拆分视图
        HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.LEFT | SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // 降效章节列表
        createSortListControl(sashForm);

        // 降效选项
        createConditionComposite(sashForm);

        // Gives the chapter list about 43% of the width and the conditions about 57%.
        sashForm.setWeights(new int[] {43, 57});

        // This must fill the list before selectDefaultItem runs. It also needs at least one
        // linker, because refreshByDefaultSelection dereferences the linker of the selected item.
        setGroupSorts2SortList();

        // 选中默认项
        selectDefaultItem();

        // 根据选中项刷新降效选项列表
        refreshByDefaultSelection();

        // The listener is attached only after the default selection has been loaded through
        // refreshByDefaultSelection.
        addListener2ListControl();
    }

    private void createSortListControl(Composite parent) {
        Composite composite = new HComposite(parent, SWT.BORDER);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        sortListControl = new List(composite, SWT.BORDER);
        sortListControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createWatchQuotaControl(composite);
    }

    private void createWatchQuotaControl(Composite parent) {
        Composite composite = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Text text = new Text(composite, SWT.NONE);
        text.setText("括号内为定额数");
        text.setForeground(ColorUtils.COLOR_BLUE);
        text.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);

        WidgetFactory.createButton(composite, "查看定额", addWatchQuotaListener());
    }

    private SelectionListener addWatchQuotaListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    SelectionEvent e) {
                // After open() returns, the counts are recomputed so the item texts reflect
                // whatever associations are current.
                FallEffectQuotaDialog dialog = new FallEffectQuotaDialog(getShell(), sortLinkerList, quotaWrapperList);
                dialog.open();
                refreshQuotaCount();
            }
        };
    }

    private void createConditionComposite(HSimpleSashForm sashForm) {
        // Both expand flags make the content fill the viewport. relayoutContainer in the condition
        // composite sets the minimum size that triggers scrolling.
        ScrolledComposite scrollComposite = new ScrolledComposite(sashForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        scrollComposite.setExpandHorizontal(true);
        scrollComposite.setExpandVertical(true);

        // The ScrolledComposite must be this composite's direct parent, because relayoutContainer
        // casts getParent() to ScrolledComposite.
        conditionComposite = new FallEffectConditionComposite(scrollComposite, sortLinkerList);

        scrollComposite.setContent(conditionComposite);
    }

    private void addListener2ListControl() {
        sortListControl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    SelectionEvent e) {
                try {
                    refreshByListSelection();
                } catch (Exception ex) {
                    // A failing refresh is printed and swallowed, so the list keeps the new
                    // selection even if the conditions did not reload.
                    ex.printStackTrace();
                }
            }
        });
    }

    private void setGroupSorts2SortList() {
        java.util.List<SortLinker> lstSortLinkers = sortLinkerList.getSortLinkers();

        // The list item index and the data key suffix both equal the position in getSortLinkers().
        // getSelectionSortLinker and refreshQuotaCount depend on that match.
        for (int index = 0; index < lstSortLinkers.size(); index++) {
            SortLinker sortLinker = lstSortLinkers.get(index);
            JXConGroupSort groupSort = sortLinker.getGroupSort();

            setRelationShip(sortLinker);

            // 添加到降效章节
            sortListControl.add(groupSort.getName());
            sortListControl.setData(SORT_LINKER + index, sortLinker);
        }

        // Counts are written only after every linker has been linked, because linking a later
        // linker can remove quotas from an earlier one.
        refreshQuotaCount();
    }

    /**
     * Linkers are processed in list order, so a quota available to two conflicting linkers ends up
     * with the later one. For example, with A before B, linking B removes the A link that was
     * added just before.
     */
    private void setRelationShip(SortLinker sortLinker) {
        java.util.List<QuotaWrapper> wrappers = quotaWrapperList.getQuotaWrappers();

        if (CollectionUtil.isEmpty(wrappers)) {
            return;
        }

        for (QuotaWrapper quotaWrapper : wrappers) {
            boolean available = quotaWrapper.isAvailable(sortLinker);

            // 把可用于匹配当前sortLinker的定额作为sortLinker的quotaWrappers
            if (available) {
                // Conflicting links are removed first, so the quota holds at most one link from
                // each conflicting set once the new link is added.
                removeRelationShips(sortLinker, quotaWrapper);

                sortLinker.addQuotaWrapper(quotaWrapper);

                quotaWrapper.addSortLinker(sortLinker);
            }
        }
    }

    private void removeRelationShips(SortLinker sortLinker, QuotaWrapper quotaWrapper) {
        JXConGroupSort currentGroupSort = sortLinker.getGroupSort();

        java.util.List<SortLinker> lstSortLinkers = quotaWrapper.getSortLinkers();
        // The index advances only when nothing was removed. This relies on removeSortLinker
        // shrinking the very list returned by getSortLinkers, so that the next linker slides into
        // the current slot.
        for (int index = 0; index < lstSortLinkers.size();) {
            SortLinker linker = lstSortLinkers.get(index);
            JXConGroupSort groupSort = linker.getGroupSort();
            if (groupSort.conflictWithExceptSelf(currentGroupSort)) {
                removeRelationShip(linker, quotaWrapper);
            } else {
                index++;
            }
        }
    }

    private void removeRelationShip(SortLinker sortLinker, QuotaWrapper quotaWrapper) {
        // Both directions are removed together to keep the linker's quota list and the quota's
        // linker list in step.
        sortLinker.removeQuotaWrapper(quotaWrapper);
        quotaWrapper.removeSortLinker(sortLinker);
    }

    private void selectDefaultItem() {
        int defaultIndex = 0;

        // With exactly one quota, its first stored chapter preselects the matching item, e.g.
        // "A;B" selects "A". The chapter name is matched against the linkers' group sort names,
        // since item text may carry a count suffix; no match gives -1, which falls back to the
        // first item.
        if (quotaWrapperList.size() == 1) {
            Quota quota = getFirstQuota();

            String sortName = quota.getFallEffectChapter();
            if (sortName != null && !sortName.equals("")) {
                String[] sortNames = sortName.split(";");
                java.util.List<SortLinker> lstSortLinkers = sortLinkerList.getSortLinkers();
                defaultIndex = -1;
                for (int index = 0; index < lstSortLinkers.size(); index++) {
                    if (sortNames[0].equals(lstSortLinkers.get(index).getGroupSort().getName())) {
                        defaultIndex = index;
                        break;
                    }
                }
            }
        }

        if (defaultIndex < 0) {
            defaultIndex = 0;
        }

        sortListControl.select(defaultIndex);
    }

    /**
     * The current linker is set on both lists before refreshContainer, because the condition
     * composite reads it back from sortLinkerList. Stored options are applied only when exactly
     * one quota is being edited. Otherwise the empty string leaves every combo unselected.
     */
    private void refreshByDefaultSelection() {
        SortLinker sortLinker = getSelectionSortLinker();

        sortLinker.addSelectedTimes();

        // set sortLinker to sortLinkerList
        sortLinkerList.setCurrentSortLinker(sortLinker);
        quotaWrapperList.setCurrentSortLinker(sortLinker);

        String conditions = "";

        // 仅处理只有一个定额的情况
        if (quotaWrapperList.size() == 1) {
            Quota quota = getFirstQuota();

            conditions = quota.getFallEffectOptions();
        }

        conditionComposite.refreshContainer(conditions);
    }

    /**
     * addSelectedTimes runs before isSelectedFirstTime, so the check counts this selection too. On
     * a chapter's first visit the single quota's stored options preselect the combos. On later
     * visits the linker's own remembered conditions from getConditionWithNone are used instead.
     */
    public void refreshByListSelection() {
        SortLinker sortLinker = getSelectionSortLinker();

        sortLinker.addSelectedTimes();

        // 设置到SortLinkerList
        sortLinkerList.setCurrentSortLinker(sortLinker);
        quotaWrapperList.setCurrentSortLinker(sortLinker);

        String conditions = "";

        if (sortLinker.isSelectedFirstTime()) {
            // 仅处理只有一个定额的情况
            if (quotaWrapperList.size() == 1) {
                Quota quota = getFirstQuota();

                conditions = quota.getFallEffectOptions();
            }
        } else {
            conditions = sortLinker.getConditionWithNone();
        }

        conditionComposite.refreshContainer(conditions);
    }

    private SortLinker getSelectionSortLinker() {
        // With no selection the index is -1. No data is stored under "SortLinker-1", so null is
        // returned.
        int index = sortListControl.getSelectionIndex();
        return (SortLinker) sortListControl.getData(SORT_LINKER + index);
    }

    private Quota getFirstQuota() {
        java.util.List<QuotaWrapper> quotaWrappers = quotaWrapperList.getQuotaWrappers();
        // This needs at least one wrapper, and get(0) throws on an empty list. Every caller first
        // checks that size() is 1.
        QuotaWrapper quotaWrapper = quotaWrappers.get(0);
        return quotaWrapper.getQuota();
    }

    /**
     * 刷新各项中带的定额数目
     */
    public void refreshQuotaCount() {
        // Item i is rewritten from linker i, for example "X" with 3 quotas becomes "X(3)". A
        // chapter with no quotas shows its bare name.
        java.util.List<SortLinker> lstSortLinkers = sortLinkerList.getSortLinkers();

        if (CollectionUtil.isEmpty(lstSortLinkers)) {
            return;
        }

        int index = 0;
        for (SortLinker sortLinker : lstSortLinkers) {
            JXConGroupSort groupSort = sortLinker.getGroupSort();
            String name = groupSort.getName();

            java.util.List<QuotaWrapper> quotaWrappers = sortLinker.getQuotaWrappers();
            int size = quotaWrappers.size();
            if (size != 0) {
                name += "(" + String.valueOf(size) + ")";
            }

            sortListControl.setItem(index, name);

            index++;
        }
    }

    /**
     * 剔除不再关联的定额后刷新列表中带的数目
     */
    public void refreshCount() {
        java.util.List<SortLinker> sortLinkers = sortLinkerList.getSortLinkers();
        if (CollectionUtil.isEmpty(sortLinkers)) {
            return;
        }

        for (SortLinker sortLinker : sortLinkers) {
            java.util.List<QuotaWrapper> quotaWrappers = sortLinker.getQuotaWrappers();
            if (CollectionUtil.isEmpty(quotaWrappers)) {
                continue;
            }
            // Uses the iterator's remove so the list can shrink during the walk. This needs
            // getQuotaWrappers to return a modifiable list.
            for (Iterator<QuotaWrapper> iterator = quotaWrappers.iterator(); iterator.hasNext();) {
                QuotaWrapper quotaWrapper = iterator.next();

                // 定额对应的sortLinker不包含当前sortLinker，将该定额剔除
                if (!quotaWrapper.contains(sortLinker)) {
                    iterator.remove();
                }
            }
        }

        refreshQuotaCount();
    }

    /**
     * 将指定章节从条件组合的缓存中清除
     */
    public void removeNameFromConditionGroupCache(String sortName) {
        // Dropping the entry makes the next getConditionGroups call for that chapter reload it
        // from FallEffectService.
        Map<String, java.util.List<JXCondition>> mapConditionGroupCache = conditionComposite.getMapConditionGroupCache();
        if (mapConditionGroupCache.containsKey(sortName)) {
            mapConditionGroupCache.remove(sortName);
        }
    }
}
