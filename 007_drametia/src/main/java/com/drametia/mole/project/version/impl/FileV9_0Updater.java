/*
 * Upgrades a loaded project to file version 9.0, and passes that version string to the base class
 * in the constructor. The update visits each SpecListing child of the project and removes from its
 * cost tab list every tab whose code matches StepCost, ignoring case. A null project, or one with
 * no listings, is left unchanged.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 9.0版本项目文件升级
 */
public class FileV9_0Updater extends AbstractUpdater {

    private static final String VERSION = "9.0";

    public FileV9_0Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        if (project == null) {
            return;
        }
        updateCostTab(project);
    }

    //移除各专业清单中编码为StepCost的费用页
    private void updateCostTab(Project project) {
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }
        for (SpecListing specListing : speclistings) {
            List<CostTab> costTabList = specListing.getCostTabList();
            if (CollectionUtil.isEmpty(costTabList)) {
                continue;
            }
            // Tabs are removed through the iterator, not the list, so they can be dropped during
            // the walk without a ConcurrentModificationException; if a listing has several
            // StepCost tabs, all of them go.
            Iterator<CostTab> iterator = costTabList.iterator();
            while (iterator.hasNext()) {
                CostTab costTab = iterator.next();
                if (StringUtil.sameStrIgnoreCase(costTab.getCode(), "StepCost")) {
                    iterator.remove();
                }
            }
        }
    }
}
