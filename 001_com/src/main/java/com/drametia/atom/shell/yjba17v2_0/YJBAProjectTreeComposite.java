/*
 * Project tree grid with a "zbTempName" template column, used to pick a template for each node and
 * to report the selected node. The constructor adds a filter that hides StepCost nodes, then a
 * selection listener, a data viewer for five item classes, and editing support for the template
 * column. Selecting a CostItem forwards it to unitChangeListener. Label providers mark nodes whose
 * template is missing or whose required feature values are blank. hasZBTempEmpty tells callers
 * whether any node still lacks a template.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.frame.project.ProjectTreeGridLabelProvider;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class YJBAProjectTreeComposite extends SimpleProjectTreeComposite {
    public Project project;
    public IYJBAUnitSelectListener unitChangeListener;
    public YJBAProjectDataviewer projectDataViewer;

    /**
     * Left empty so the name column gets no base setup; its label provider is set in
     * setProjectTreeLabelProvider.
     */
    @Override
    public void configNameColumn() {
    }

    @Override
    protected void buildGridTreeViewer(Composite parent) {
        super.buildGridTreeViewer(parent);
        grid.setHeaderVisible(true);
        grid.setMouseMoveEnable(true);
        grid.setLinesVisible(true);
    }

    /**
     * Uses the default scheme "yjbaGridTreeScheme.xml".
     */
    public YJBAProjectTreeComposite(Composite parent, IYJBAUnitSelectListener treeChangeListener, Project project) {
        this(parent, treeChangeListener, project, "yjbaGridTreeScheme.xml");
        this.project = project;
    }

    /**
     * Steps run after super has built the grid. The data viewer is registered before
     * addGridEdittingSupport, which reads columnGenerator.getDataViewers(). The final refresh
     * applies the new filter to rows already shown.
     */
    public YJBAProjectTreeComposite(Composite parent, IYJBAUnitSelectListener unitChangeListener, Project project, String scheme) {
        super(parent, project, scheme);
        this.project = project;
        this.unitChangeListener = unitChangeListener;
        addStepCostFilter();
        addProjectSelectchangeEvent();
        projectDataViewer = new YJBAProjectDataviewer(unitChangeListener);
        // Only these five classes read and write their fields through projectDataViewer, so only
        // their "zbTempName" edits reach the template change.
        registDataViewer(projectDataViewer, new Class[]{Project.class, SubProject.class, UnitProject.class, SpecListing.class, Caption.class});
        addGridEdittingSupport();

        gridTreeViewer.refresh();

    }


    /**
     * Setting the selection fires the listener added in addProjectSelectchangeEvent, which passes
     * the project on to unitChangeListener.
     */
    public void iniTreeSelection() {
        gridTreeViewer.setSelection(new StructuredSelection(project));
    }


    protected void addGridEdittingSupport() {
        // The scheme must define a "zbTempName" column, since the returned viewer is used without
        // a null check.
        GridViewerColumn zbTmpColumnViewer = getColumnGenerator().getColumnViewers().get("zbTempName");
        zbTmpColumnViewer.setEditingSupport(new IndicatorTmpEditingSupport(gridTreeViewer, "zbTempName", columnGenerator.getDataViewers()));
    }


    protected void addProjectSelectchangeEvent() {
        gridTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                doGridSelectChage();
            }
        });
    }

    /**
     * Hides StepCost nodes and their direct children. Every element reaching the filter is cast to
     * CostItem, so the tree must hold only CostItems.
     */
    protected void addStepCostFilter() {
        gridTreeViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof StepCost) {
                    return false;
                }
                CostItem item = (CostItem) element;
                if (item.getOwner() instanceof StepCost) {
                    return false;
                } else {
                    return true;
                }
            }
        });
    }


    @Override
    protected void registerGridEvent() {
        // Replaces the base event registration with the shared custom grid-tree event support.
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
    }


    @Override
    protected void setProjectTreeLabelProvider() {
        // The name colour comes from getProjectNameForgroud, so missing templates or features show
        // in red.
        GridViewerColumn column = getColumnGenerator().getColumnViewers().get("name");
        column.setLabelProvider(new ProjectTreeGridLabelProvider() {
            @Override
            public Color getForeground(Object element) {
                return getProjectNameForgroud(element);
            }
        });

        GridViewerColumn zbColumn = getColumnGenerator().getColumnViewers().get("zbTempName");
        zbColumn.setLabelProvider(new ProjectTreeGridLabelProvider() {
            @Override
            public String getText(Object element) {
                // The Project row shows a fixed label. Other rows show the last dot segment of
                // their template name, so "a.b.c" displays as "c". An empty or null name is
                // returned as it is.
                CostItem costItem = (CostItem) element;
                if (costItem instanceof Project) {
                    return "项目特征";
                }
                String tempName = YJBAHelper.getTempName(costItem);
                if (StringUtil.isStringEmptyOrNull(tempName)) {
                    return tempName;
                } else {
                    String[] tempNames = tempName.split("\\.");
                    if (CollectionUtil.isEmpty(tempNames)) {
                        return tempName;
                    } else {
                        return tempNames[tempNames.length - 1];
                    }
                }
            }

            @Override
            public Color getForeground(Object element) {
                return null;
            }

            @Override
            public Color getBackground(Object element) {
                // Sub projects, unit projects, spec listings and captions without a template get a
                // pink cell. All other rows keep the default background.
                if (element instanceof SubProject || element instanceof UnitProject || element instanceof SpecListing||element instanceof Caption) {
                    String tempName = YJBAHelper.getTempName((CostItem) element);
                    if (StringUtil.isStringEmptyOrNull(tempName)) {
                        return ResourceManager.getColor(227, 163, 199);
                    }
                }
                return super.getBackground(element);
            }
        });
    }

    //判断是否有指标模板为空
    public boolean hasZBTempEmpty() {
        // 子项目、单位工程判空
        List<BaseItem> items = project.getChildItemByClass(new Class[]{SubProject.class, UnitProject.class});
        // With no SubProject or UnitProject this pass is skipped, and listings and captions are
        // still examined.
        if (!CollectionUtil.isEmpty(items)){
            // Returns true at the first sub project or unit project whose template name is empty
            // or null.
            for (BaseItem baseItem : items) {
                CostItem costItem=(CostItem)baseItem;
                String tempName = YJBAHelper.getTempName(costItem);
                if (StringUtil.isStringEmptyOrNull(tempName)){
                    return true;
                }
            }
        }

        // 清单判空
        if (!project.isUnitCost()){
            // In a unit-cost project items is not reassigned, so the next loop checks the same
            // SubProject and UnitProject items again and no listings.
            items=project.getChildItemByClass(new Class[]{SpecListing.class});
        }
        if (!CollectionUtil.isEmpty(items)){
            for (BaseItem baseItem : items) {
                CostItem costItem=(CostItem)baseItem;
                String tempName = YJBAHelper.getTempName(costItem);
                if (StringUtil.isStringEmptyOrNull(tempName)){
                    return true;
                }
            }
        }

        // 顶级标题判空
        items=project.getChildItemByClass(new Class[]{Caption.class});
        if (CollectionUtil.isEmpty(items)){
            return false;
        }else{
            for (BaseItem baseItem : items) {
                Caption caption=(Caption)baseItem;
                // Only level-0 captions that are not directly under a StepCost are checked; deeper
                // captions are skipped.
                if (caption.getLevel()==0){
                    if (!(caption.getOwner() instanceof StepCost)){
                        String tempName = YJBAHelper.getTempName(caption);
                        if (StringUtil.isStringEmptyOrNull(tempName)){
                            return true;
                        }
                    }
                }
            }
        }
        // Reached only when every checked item has a template.
        return false;
    }

    /**
     * Does nothing when there is no selected row or its data is not a CostItem. unitChangeListener
     * must be non-null, since it is called without a check.
     */
    public void doGridSelectChage() {
        GridItem selectGridItem = getSelectGridItem();
        if (selectGridItem==null)return;
        Object selData = selectGridItem.getData();
        if (!(selData instanceof CostItem)) {
            return;
        } else {
            unitChangeListener.unitSelectChange((CostItem) selData);
        }
    }

    /**
     * Returns null, the default colour, for non-CostItems, Project, GrpListing and StepCost.
     * Returns red when the template name is empty. A SubProject with a template is never red. For
     * other items, the result is red when any feature item with a non-empty name has blank
     * content. Items whose name contains "备注" or "其他" are skipped.
     */
    public Color getProjectNameForgroud(Object element) {
        if (!(element instanceof CostItem) ||(element instanceof Project)|| element instanceof GrpListing||element instanceof StepCost) {
            return null;
        } else {
            CostItem costItem = (CostItem) element;
            String tempName = YJBAHelper.getTempName(costItem);
            if (StringUtil.isStringEmptyOrNull(tempName)) {
                return ResourceManager.getColor(255, 0, 0);
            } else {
                GCTZ gctz = YJBAHelper.getGCTZ(costItem);
                if (gctz == null) {
                    return null;
                }
                if (costItem instanceof SubProject){
                    return null;
                }
                List<TZXM> tzxms = gctz.getTzxms();
                if (CollectionUtil.isEmpty(tzxms)){
                    return null;
                }
                for (TZXM tzxm : tzxms) {
                    String tznr=tzxm.getTznr();
                    String tzmc=tzxm.getTzmc();
                    if (StringUtil.isStringEmptyOrNull(tzmc)){
                        continue;
                    }
                    if (tzmc.contains("备注") || tzmc.contains("其他")) {
                        continue;
                    }
                    if (StringUtil.isStringEmptyOrNull(tznr)) {
                        return ResourceManager.getColor(255, 0, 0);
                    }
                }
                return null;
            }
        }
    }
}
