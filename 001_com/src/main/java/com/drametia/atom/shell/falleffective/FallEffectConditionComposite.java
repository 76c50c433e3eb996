/*
 * Builds the condition editor for the current chapter. For each condition group of the chapter it
 * shows a titled Group holding one read-only Combo. refreshContainer parses a
 * "group:option;group:option" string for preselection, disposes the old groups and loads the
 * chapter's groups. The groups come from a per-chapter-name cache, or from FallEffectService on a
 * cache miss. It then sorts and rebuilds the combos, resizes the scrolled parent and finally
 * writes the combos' current texts into the current SortLinker. Every later combo change repeats
 * that write, so the linker always holds a map from group title to shown option text.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * <p>
 * 功能描述：降效条件选择的控件
 * </p>
 */
public class FallEffectConditionComposite extends Composite {

    private SortLinkerList sortLinkerList;
    /**
     * Parsed preselections from the last refreshContainer call, keyed by group name. It is null
     * when the string was null or blank.
     */
    private Map<String, String> mapConditions;
    /**
     * Condition groups keyed by chapter name. The map is handed out live by
     * getMapConditionGroupCache, so FallEffectComposite can evict entries.
     */
    private Map<String, java.util.List<JXCondition>> mapConditionGroupCache = new HashMap<String, java.util.List<JXCondition>>();
    /**
     * Rebuilt on each refresh, keyed by JXCondition.getConNo().
     */
    private Map<String, JXCondition> mapConditionGroups = new HashMap<String, JXCondition>();

    private Composite comboComposite;

    public FallEffectConditionComposite(Composite parent, SortLinkerList sortLinkerList) {
        super(parent, SWT.NONE);

        this.sortLinkerList = sortLinkerList;

        GridLayout gdThis = new GridLayout(1, true);
        gdThis.marginWidth = 2;
        gdThis.marginHeight = 2;
        gdThis.horizontalSpacing = 2;
        setLayout(gdThis);

        comboComposite = createConditionComposite(this);
    }

    private Composite createConditionComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gdComposite = new GridLayout();
        composite.setLayout(gdComposite);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return composite;
    }

    public void refreshContainer(String condition) {
        convertConditions(condition);

        // 清空，重新创建，重新布局，重新设置SortLinker的conditions
        clearContainer();

        recreateContainer();

        relayoutContainer();

        // The write-back runs last, so the linker records the preselected texts even if the user
        // changes nothing.
        setRelationShip();
    }

    private void convertConditions(String conditionString) {
        // Resetting first stops a blank string from carrying over the previous refresh's
        // preselections.
        mapConditions = null;
        // A null or blank string returns here and leaves mapConditions empty.
        if (conditionString == null || conditionString.trim().equals("")) {
            return;
        }

        // For example, "G1:O1;;G2:a:b" gives {G1=O1, G2=a:b}. Blank segments are skipped, the
        // split is made at the first colon, and a repeated group keeps its last option. Each
        // non-blank segment must contain a colon.
        String[] conditions = conditionString.split(";");
        if (conditions == null || conditions.length <= 0) {
            return;
        }

        mapConditions = new HashMap<String, String>();
        for (String condition : conditions) {
            if (condition.trim().equals("")) {
                continue;
            }

            int index = condition.indexOf(":");
            String groupName = condition.substring(0, index);

            String optionName = condition.substring(index + 1);

            mapConditions.put(groupName, optionName);
        }
    }

    private void clearContainer() {
        // Clearing the map and the old groups first means the rebuilt combos are the only children
        // that getConditionOptions reads.
        mapConditionGroups.clear();

        disposeChildren(comboComposite);
    }

    private void disposeChildren(Composite composite) {
        for (Control control : composite.getChildren()) {
            control.dispose();
        }
    }

    private void recreateContainer() {
        java.util.List<JXCondition> lstConditionGroups = getConditionGroups();

        if (CollectionUtil.isEmpty(lstConditionGroups)) {
            return;
        }

        // The list is sorted in place, and it is the same list that sits in the cache, so cached
        // entries stay sorted.
        Collections.sort(lstConditionGroups, new GroupComparator());

        mapConditionGroups = convertConditonList2Map(lstConditionGroups);

        createConditonGroup(comboComposite, lstConditionGroups);
    }

    private java.util.List<JXCondition> getConditionGroups() {
        java.util.List<JXCondition> lstConditionGroups = null;

        // This relies on FallEffectComposite having set the current linker before calling
        // refreshContainer.
        SortLinker sortLinker = sortLinkerList.getCurrentSortLinker();
        JXConGroupSort groupSort = sortLinker.getGroupSort();

        String sortName = groupSort.getName();
        // 如果有该条件的缓存，从缓存中读取,否则，从文件中读取
        if (mapConditionGroupCache.containsKey(sortName)) {
            lstConditionGroups = mapConditionGroupCache.get(sortName);
        } else {
            String specCode = sortLinkerList.getSpecCode();
            String filePath = SystemPathInfo.getFallEffectFilePath();
            lstConditionGroups = FallEffectService.getConditionGroups(specCode, sortName, filePath);

            // Whatever the service returns is cached, so each chapter name is read from the file
            // once until it is evicted.
            mapConditionGroupCache.put(sortName, lstConditionGroups);
        }

        return lstConditionGroups;
    }

    private void relayoutContainer() {
        comboComposite.layout();

        // 设置滚动区域的最小尺寸
        ScrolledComposite scrollComposite = (ScrolledComposite) getParent();
        // The minimum size is the preferred size, so scrollbars appear once the groups outgrow
        // the visible area.
        scrollComposite.setMinSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
        ColorUtils.setControlBackground(FallEffectConditionComposite.this);
    }

    private Map<String, JXCondition> convertConditonList2Map(java.util.List<JXCondition> lstConditionGroups) {
        Map<String, JXCondition> mapConditionGroups = new HashMap<String, JXCondition>();

        for (JXCondition conditionGroup : lstConditionGroups) {
            mapConditionGroups.put(conditionGroup.getConNo(), conditionGroup);
        }

        return mapConditionGroups;
    }

    private void createConditonGroup(Composite parent, java.util.List<JXCondition> lstConditionGroups) {
        for (JXCondition conditionGroup : lstConditionGroups) {
            Group group = new Group(parent, SWT.NONE);
            group.setText(conditionGroup.getConName());
            group.setLayout(new GridLayout());
            group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            createCombo(conditionGroup, group);
        }
    }

    private void createCombo(JXCondition conditionGroup, Group group) {
        java.util.List<String> names = new ArrayList<String>();
        // The preselection is looked up by the group's display name, which matches the group names
        // parsed from the condition string.
        String optionValue = getOptionName(conditionGroup.getConName());
        int index = genComboItems(names, optionValue, conditionGroup);

        Combo combo = WidgetFactory.createCombo(group, names.toArray(new String[] {}), comboSelectionListener(), SWT.READ_ONLY);
        combo.setLayout(new GridLayout());
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        if (index < 0) {
            // With no match the index is -1. Combo.select ignores an out-of-range index, so the
            // new combo shows no selection.
            combo.select(-1);
        } else {
            combo.select(index);
        }
    }

    private SelectionListener comboSelectionListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(
                    SelectionEvent e) {
                // Any combo change rebuilds the linker's whole condition map from all the combos.
                setRelationShip();
            }
        };
    }

    /**
     * This returns the position of the last option whose name StringUtil.sameStr matches, or -1 if
     * none match or there are no options. For example, options [null, "A", "B"] with value "A"
     * give items ["无", "A", "B"] and return 1. A null option name appears as "无".
     */
    private int genComboItems(java.util.List<String> names, String indexValue, JXCondition conditionGroup) {
        int result = -1;

        java.util.List<OptionOperate> optionOperates = conditionGroup.getOptionOperates();
        if (CollectionUtil.isEmpty(optionOperates)) {
            return result;
        }

        int point = 0;
        for (OptionOperate optionOperate : optionOperates) {
            String optionName = optionOperate.getOption().getOptionName();

            optionName = (optionName == null ? "无" : optionName);

            names.add(optionName);
            if (StringUtil.sameStr(optionName, indexValue)) {
                result = point;
            }
            point++;
        }

        return result;
    }

    private String getOptionName(String groupName) {
        String optionName = "";

        if (mapConditions != null && !mapConditions.isEmpty()) {
            optionName = mapConditions.get(groupName);
        }

        // This never returns null. A missing map or group gives "", which makes genComboItems
        // match nothing, unless sameStr treats "" as a match.
        return (optionName == null ? "" : optionName);
    }

    private void setRelationShip() {
        SortLinker sortLinker = sortLinkerList.getCurrentSortLinker();

        Map<String, String> mapOptions = getConditionOptions();
        sortLinker.setConditions(mapOptions);
    }

    private Map<String, String> getConditionOptions() {
        Map<String, String> mapConditions = new HashMap<String, String>();

        mapConditions.putAll(getConditionOptions(comboComposite));

        return mapConditions;
    }

    /**
     * The combo is taken as each Group's first child, which holds because createCombo adds nothing
     * else to the group. For example, a group titled "G1" whose combo shows "O1" gives {G1=O1}.
     * Children that are not Groups are skipped.
     */
    private Map<String, String> getConditionOptions(Composite composite) {
        Map<String, String> mapConditions = new HashMap<String, String>();

        Control[] groupControls = composite.getChildren();
        if (CollectionUtil.isEmpty(groupControls)) {
            return mapConditions;
        }

        for (Control groupControl : groupControls) {
            if (groupControl instanceof Group) {
                Group group = (Group) groupControl;

                Control[] combos = group.getChildren();
                Combo combo = (Combo) combos[0];
                String text = combo.getText();

                mapConditions.put(group.getText(), text);
            }
        }

        return mapConditions;
    }

    /**
     * The live map is returned, so removals by the caller take effect in this cache.
     */
    public Map<String, java.util.List<JXCondition>> getMapConditionGroupCache() {
        return mapConditionGroupCache;
    }

}
