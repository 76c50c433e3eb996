/*
 * Inserts a group of audit columns into a grid tree viewer for one audit key. showAuditColumn
 * picks one of six column schemes, read once from plugin XML files, according to the cost-table
 * type. It clones that scheme, rewrites each column's field name with the audit key and groups the
 * columns under the prior audit type's name. It stops if the first rewritten column already
 * exists; otherwise it creates the columns after a chosen title, registers the two audit data
 * viewers per row class and gives each _TOTAL column a footer total computed from the viewer
 * input.
 */
package com.drametia.atom.shell.ui.action.ps;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.costtab.UnitCostTabType.CostTabType;
import com.drametia.atom.shell.ui.action.PSAuditAction.PSAUDIT_TYPE;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;

/**
 * 报审界面工具类
 * 
 * @Class Name PSAuditUIUtil
 */
public class PSAuditUIUtil
{
    /**
     * Column scheme for listing rows, used when no cost-table type is given. Like the schemes
     * below, it is read once at class load and shared by all calls through getGridProperty.
     */
    private static GridProperty gpListingAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "listingAuditAddScheme.xml");

    private static GridProperty gpCostTabAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "costTabAuditAddScheme.xml");

    private static GridProperty gpZljAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "zljAuditAddScheme.xml");

    private static GridProperty gpZcbfwfAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "zcbfwfAuditAddScheme.xml");

    private static GridProperty gpZygczgjAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "zygczgjAuditAddScheme.xml");

    private static GridProperty gpMaterialAudit = new ColumnPropertyPersistent()
                                                    .readPluginScheme(PSAuditUIUtil.class,
                                                            "materialAuditAddScheme.xml");

    /**
     * Serves as the duplicate guard: a live column whose field name matches the key, by
     * StringUtil.sameStr, means the columns for this key were already inserted. Disposed columns
     * are ignored.
     */
    private static boolean isAdded(GridTreeViewer gridTreeViewer, String key)
    {
        Grid grid = gridTreeViewer.getGrid();
        for (GridColumn gridColumn : grid.getColumns())
        {
            if (gridColumn.isDisposed())
            {
                continue;
            }

            String fieldName = gridColumn.getFieldName();
            if (StringUtil.sameStr(key, fieldName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前类型应该显示的列属性定义
     * 
     * @param ctType
     * @param gridTreeViewer
     * @return GridProperty
     */
    private static GridProperty getGridProperty(CostTabType ctType,
            GridTreeViewer gridTreeViewer)
    {
        // A null type gives the listing scheme, and four specific types each get their own scheme.
        // Every other cost-table type falls back to the general cost-table scheme.
        GridProperty gridProperty = null;
        if (ctType == null)// 没有费用表类型
        {
            gridProperty = gpListingAudit.clone();
        }
        else if (ctType == CostTabType.ZLJE_COST)
        {
            gridProperty = gpZljAudit.clone();
        }
        else if (ctType == CostTabType.ZYGCZGJ_COST)
        {
            gridProperty = gpZygczgjAudit.clone();
        }
        else if (ctType == CostTabType.ZCBFWF_COST)
        {
            gridProperty = gpZcbfwfAudit.clone();
        }
        else if (ctType == CostTabType.MATERIAL)
        {
            gridProperty = gpMaterialAudit.clone();
        }
        else
        {
            gridProperty = gpCostTabAudit.clone();
        }
        return gridProperty;
    }

    /**
     * 列加显计算式报审字段（根据不同类型加）
     * 
     * 
     * @param gridTreeViewer grid
     * @param ctType 类型
     * @param afterTitles 加在该列之后
     * @param auditKey 报审字段
     */
    public static void showAuditColumn(GridTreeViewer gridTreeViewer, CostTabType ctType,
            String[] afterTitles, String auditKey)
    {
        // If the viewer or the audit key is null, nothing is done. A null ctType is allowed and
        // selects the listing scheme.
        if (CollectionUtil.hasNull(gridTreeViewer, auditKey))
        {
            return;
        }
        GridProperty gridProperty = getGridProperty(ctType, gridTreeViewer);
        // 改名字
        PSAUDIT_TYPE auditType = PSAUDIT_TYPE.getAuditType(auditKey);
        for (ColumnProperty prop : gridProperty.getColumns())
        {
            // The prior audit type's name becomes the group header of every column.
            prop.setGroup(auditType.getPrior().getName());
            // Each field name is combined with the audit key, so the column reads the value stored
            // for this audit rather than the base field.
            String genFieldName = PSConstantUtil.genKey(auditKey, prop.getFieldName());
            prop.setFieldName(genFieldName);
        }

        // Only the first generated column is checked, so the scheme must hold at least one column.
        // A match means the whole group is taken as present, and repeated calls with the same key
        // and type add nothing.
        if (isAdded(gridTreeViewer, gridProperty.getColumns().get(0).getFieldName()))
        {
            return;
        }

        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);

        PSAuditDataViewer psAuditDataViewer = new PSAuditDataViewer();
        PSMaterialAuditDataViewer psMaterialAuditDataViewer = new PSMaterialAuditDataViewer();
        // Cell values are routed by row class. Material rows use the material viewer with its _JC
        // branch, and listings, quotas, tree nodes and flat cost items share one
        // PSAuditDataViewer.
        columnGenerator.registDataViewer(Listing.class, psAuditDataViewer);
        columnGenerator.registDataViewer(Quota.class, psAuditDataViewer);
        columnGenerator.registDataViewer(TreeNode.class, psAuditDataViewer);
        columnGenerator.registDataViewer(FlatCalcCostItem.class, psAuditDataViewer);
        columnGenerator.registDataViewer(Material.class, psMaterialAuditDataViewer);
        // getColumnIndex returns the index of the first title found, or the last column when none
        // matches; the increment puts the group right after it. Example: a title found at index 4
        // places a three-column scheme at 5, 6 and 7. A null title array gives -1, so insertion
        // starts at 0.
        int afterIndex = getColumnIndex(columnGenerator, gridTreeViewer, afterTitles);
        afterIndex++;

        List<ColumnProperty> columnList = gridProperty.getColumns();

        for (int i = 0; i < columnList.size(); i++)
        {
            ColumnProperty columnProperty = columnList.get(i);
            // Placing each column at afterIndex + i keeps the scheme's order contiguous.
            GridViewerColumn columnViewer = columnGenerator.creatGridColumn(columnProperty,
                    afterIndex + i);
            columnViewer.getColumn().setMoveable(true);
            String fieldName = columnProperty.getFieldName();
            // Only total columns get a footer. Its provider reads the viewer input each time text
            // is requested, so the footer follows changes to the input.
            if (fieldName != null && fieldName.endsWith("_TOTAL"))
            {
                if (columnViewer != null)
                {
                    GridColumn column = columnViewer.getColumn();
                    if (column != null)
                    {
                        column.setFooterRenderer(getTotalFooterRender(gridTreeViewer, fieldName));
                    }
                }
            }
        }
        // The grid is refreshed once, after all columns exist.
        GridUtil.refreshGrid(gridTreeViewer);
    }

    /**
     * 获得汇总的合计行
     * 
     * @param gridTreeViewer
     * @param fieldName
     * @return ColumnFooterRender
     */
    private static ColumnFooterRender getTotalFooterRender(
            final GridTreeViewer gridTreeViewer, final String fieldName)
    {
        return new ColumnFooterRender(new IColumnFooterProvider() {
            @Override
            public String getColumnFooterText()
            {
                // The footer total is computed from whatever input the viewer holds when the text
                // is asked for.
                Object input = gridTreeViewer.getInput();
                if (input instanceof CostItem)
                {
                    CostItem costItem = (CostItem) input;
                    // Group listings and captions store the total directly under the field name.
                    // Both this value and the step-cost value below are rounded to 7 decimal
                    // places.
                    if (costItem instanceof GrpListing || costItem instanceof Caption)
                    {
                        return FormatUtil.roundDecimal(PSConstantUtil.getDoubleValue(costItem, fieldName),
                                7);
                    }
                    else if (costItem instanceof StepCost)
                    {
                        // For a step cost, the sum comes from the field name with every TOTAL
                        // replaced by CSQDTOTAL; for example, A_TOTAL becomes A_CSQDTOTAL.
                        return FormatUtil.roundDecimal(PSConstantUtil.getCSQDTotal((StepCost) costItem,
                                fieldName.replaceAll("TOTAL", "CSQDTOTAL")), 7);
                    }
                }
                else if (input instanceof List)
                {
                    // A list input is treated as flattened rows. The first node's item points to
                    // its owning cost table, and that table's total for the field becomes the
                    // footer. An empty list, a null first node, other data or a missing table all
                    // give "0".
                    @SuppressWarnings("unchecked")
                    List<TreeNode> nodes = (List<TreeNode>) input;
                    if (nodes.size() > 0)
                    {
                        TreeNode treeNode = nodes.get(0);
                        if (treeNode == null)
                        {
                            return "0";
                        }
                        Object data = treeNode.getData();
                        if (data instanceof FlatCalcCostItem)
                        {
                            FlatCalcCostItem costItem = (FlatCalcCostItem) data;
                            CostTab costTab = costItem.getOwnerCostTab();
                            if (costTab == null)
                                return "0";
                            double tempTotal = PSConstantUtil.getCostTabTotal(costTab, fieldName);
                            return StringUtil.formatDecimalByDef(tempTotal);
                        }
                    }
                }
                return "0";
            }

            @Override
            public int getFooterAlignment()
            {
                return SWT.RIGHT;
            }
        });
    }

    /**
     * Tries the titles in order and returns the first index found. A null argument gives -1, and
     * when no title matches, the last column's index is returned, so the new columns are appended
     * at the end.
     */
    private static int getColumnIndex(ColumnGenerator columnGenerator,
            GridTreeViewer gridTreeViewer, String... afterTitls)
    {
        if (CollectionUtil.hasNull(columnGenerator, gridTreeViewer, afterTitls))
        {
            return -1;
        }
        int afterIndex = -1;
        for (String afterTitle : afterTitls)
        {
            afterIndex = columnGenerator.getColumnIndex(gridTreeViewer, afterTitle);
            if (afterIndex >= 0)
            {
                return afterIndex;
            }
        }
        afterIndex = gridTreeViewer.getGrid().getColumnCount() - 1;
        return afterIndex;
    }
}
