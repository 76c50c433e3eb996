/*
 * Shows material detail rows in a tree grid, with MaterialExcel rows as parents and their
 * MaterialExtend rows as children. Each row gets a numbered row header and a background color
 * chosen by its row type. Callers install the content provider and filter and register data
 * viewers through the two setup methods, then load rows with refresh and reload the current input
 * with refreshAll. selectAll writes one checked state from the grid items down to the data objects
 * and their children. getSelectAll reads those data flags back, so the check state that counts is
 * the one held on the data objects.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelFilter;
import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelProvider;
import com.drametia.atom.shell.project.material.excel.viewer.MaterialExcelDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * 材料明细表自定义展示
 */
public class MaterialExcelGridComposite extends BaseGridComposite {

    public MaterialExcelGridComposite(Composite parent, int style, String schema) {
        super(parent, schema, style);
        // The row header shows the sno of a MaterialExcel row, and any other row, such as a
        // MaterialExtend child, gets an empty header.
        grid.setRowHeaderRenderer(new DefaultRowHeaderRenderer() {
            @Override
            /**
             * 设置GridItem默认显示的值
             */
            public String getHeaderText(GridItem item) {
                Object gData = item.getData();
                if (gData instanceof MaterialExcel) {
                    MaterialExcel materialExcel = (MaterialExcel) gData;
                    return String.valueOf(materialExcel.getSno());
                }
                return "";
            }
        });

        // 特征系数，省价目合计单价，中价控制单价
        Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
        // Every column except the checked column gets a label provider built from its field name
        // and the generator's data viewers, and the provider overrides only the background.
        Set<Map.Entry<String, GridViewerColumn>> columnEntrySet = columnViewers.entrySet();
        for (Map.Entry<String, GridViewerColumn> columnEntry : columnEntrySet) {
            String fieldName = columnEntry.getKey();
            // The checked column keeps whatever label provider it already has, so its look is left
            // as is.
            if (StringUtil.sameStr(fieldName, "checked")) {
                continue;
            }
            // The fxCoef, standardPrice and fjCtrlPrice columns take this branch, and its
            // background rule is the same as the one in the else branch.
            if (StringUtil.sameStr(fieldName, "fxCoef") || StringUtil.sameStr(fieldName, "standardPrice") || StringUtil.sameStr(fieldName, "fjCtrlPrice")) {
                GridViewerColumn gvColumn = columnEntry.getValue();
                gvColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, columnGenerator.getDataViewers()) {
                    @Override
                    /**
                     * 设置组合行及非组合行的颜色
                     */
                    public Color getBackground(Object element) {
                        // A MaterialExcel row with a null or empty material list gets the first
                        // color and one with at least one child gets the second. A MaterialExtend
                        // child gets the third, and any other element falls back to the default
                        // background.
                        if (element instanceof MaterialExcel) {
                            MaterialExcel materialExcel = (MaterialExcel) element;
                            if (CollectionUtil.isEmpty(materialExcel.getMaterialList())) {
                                return ResourceManager.getColor(242, 130, 143);
                            } else {
                                return ResourceManager.getColor(242, 230, 243);
                            }
                        } else if (element instanceof MaterialExtend) {
                            return ResourceManager.getColor(211, 224, 255);
                        }

                        return super.getBackground(element);
                    }
                });
            } else {
                GridViewerColumn gvColumn = columnEntry.getValue();
                gvColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, columnGenerator.getDataViewers()) {
                    @Override
                    /**
                     * 设置组合行及非组合行的颜色
                     */
                    public Color getBackground(Object element) {
                        // This is the same three-way color choice, applied to all remaining
                        // columns.
                        if (element instanceof MaterialExcel) {
                            MaterialExcel materialExcel = (MaterialExcel) element;
                            if (CollectionUtil.isEmpty(materialExcel.getMaterialList())) {
                                return ResourceManager.getColor(242, 130, 143);
                            } else {
                                return ResourceManager.getColor(242, 230, 243);
                            }
                        } else if (element instanceof MaterialExtend) {
                            return ResourceManager.getColor(211, 224, 255);
                        }

                        return super.getBackground(element);
                    }
                });
            }
        }
    }

    /**
     * 加载
     */
    public void setContentProvider() {
        // Installs the tree content provider and the row filter on the shared tree viewer;
        // MaterialExcelGridCompositeEx overrides this and leaves the filter out.
        gridTreeViewer.setContentProvider(new MaterialExcelProvider());
        gridTreeViewer.addFilter(new MaterialExcelFilter());
    }

    /**
     * 绑定内容
     */
    public void setDataViewer() {
        // Both row types are rendered by MaterialExcelDataViewer, each with its own instance, so
        // parent and child rows get their column values through the same viewer class.
        columnGenerator.registDataViewer(MaterialExcel.class, new MaterialExcelDataViewer());
        columnGenerator.registDataViewer(MaterialExtend.class, new MaterialExcelDataViewer());
    }

    public void refreshAll() {
        // Clears the selection before the viewer re-reads its current input, then expands every
        // node so child rows stay visible after the refresh.
        grid.deselectAll();
        gridTreeViewer.refresh();
        gridTreeViewer.expandAll();
    }

    public void expandAll() {
        // Checks for a viewer that is not set, which refreshAll and refresh do not do.
        if(gridTreeViewer != null) {
            gridTreeViewer.expandAll();
        }
    }

    public void collapseAll() {
        if(gridTreeViewer != null) {
            gridTreeViewer.collapseAll();
        }
    }

    /**
     * 全选
     */
    public void selectAll(boolean selectAll) {
        // An empty grid returns at once, so nothing is changed.
        GridItem[] items = grid.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        // For each grid item, the check mark, the MaterialExcel data flag and every child
        // MaterialExtend flag all get the same value. Items holding other data only get the grid
        // check mark.
        for (GridItem item : items) {
            // GridItem
            item.setChecked(selectAll);
            // GridData
            Object data = item.getData();
            if (data instanceof MaterialExcel) {
                MaterialExcel excel = (MaterialExcel) data;
                excel.setChecked(selectAll);
                // MaterialExtend
                List<MaterialExtend> materialList = excel.getMaterialList();
                if (!CollectionUtil.isEmpty(materialList)) {
                    for (MaterialExtend mExtend : materialList) {
                        mExtend.setChecked(selectAll);
                    }
                }
            }
        }
    }

    /**
     * 刷新数据
     */
    public void refresh(List<MaterialExcel> materials) {
        // Replaces the whole input with the given list, dropping the old selection first and
        // expanding all nodes so every child row shows.
        grid.deselectAll();
        gridTreeViewer.setInput(materials);
        gridTreeViewer.expandAll();
    }

    /**
     * 返回选中的数据
     */
    public List<MaterialExcel> getSelectAll() {
        // The result is a new list, which is returned even when empty and never null.
        List<MaterialExcel> list = new ArrayList<>();
        GridItem[] items = grid.getItems();
        if (items == null || items.length == 0) {
            return list;
        }

        for (GridItem item : items) {
            Object data = item.getData();
            if (data instanceof MaterialExcel) {
                MaterialExcel excel = (MaterialExcel) data;
                // A checked parent is returned as is, with its full child list, whether or not its
                // children are checked.
                if (excel.getChecked()) {
                    list.add(excel);
                } else {
                    // 判断是否有extend被选中
                    List<MaterialExtend> mates = excel.getMaterialList();
                    if (!CollectionUtil.isEmpty(mates)) {
                        // Children are scanned only when the parent itself is unchecked, and a
                        // parent with no checked children adds nothing.
                        List<MaterialExtend> ms = new ArrayList<>();
                        Iterator<MaterialExtend> it = mates.iterator();
                        while (it.hasNext()) {
                            MaterialExtend extend = it.next();
                            if (extend.isChecked()) {
                                ms.add(extend);
                            }
                        }
                        if (!CollectionUtil.isEmpty(ms)) {
                            // A copy of the parent carries only its checked children. For example,
                            // 3 children with 1 checked give a copy with a list of 1, while the
                            // parent shown in the grid keeps all 3.
                            MaterialExcel copy = new MaterialExcel();
                            // Only these nine fields and the filtered child list are carried over;
                            // any other field keeps the value a new MaterialExcel starts with.
                            copy.setSno(excel.getSno());
                            copy.setName(excel.getName());
                            copy.setSpec(excel.getSpec());
                            copy.setUnit(excel.getUnit());
                            copy.setPrice(excel.getPrice());
                            copy.setMarketPrice(excel.getMarketPrice());
                            copy.setStandardPrice(excel.getStandardPrice());
                            copy.setFxCoef(excel.getFxCoef());
                            copy.setFjCtrlPrice(excel.getFjCtrlPrice());
                            copy.setMaterialList(ms);
                            list.add(copy);
                        }
                    }
                }
            }
        }

        return list;
    }
}
