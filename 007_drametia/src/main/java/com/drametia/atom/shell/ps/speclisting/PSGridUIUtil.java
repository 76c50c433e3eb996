/*
 * Static helpers that add past-period history to cost-tab and summary grids. They read the active
 * project's cached history (one PSDB per period key) and clone template column properties from a
 * plugin scheme, once per period. They then insert the generated columns after a named column and
 * attach footers that total each period's "->hj" column. Other helpers strip editing toolbars,
 * menus and key handling from a cost-tab composite. They also fill "%s" placeholders in column
 * group and title text from the active project's survey values.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.frame.views.PSHistory;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ps.summary.CalcCostItemPSDataViewer;
import com.drametia.atom.shell.ps.summary.CostSummaryDataViewer;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.persistent.ps.model.PSCostTabItem;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.persistent.ps.model.PSFeeItem;
import com.drametia.mole.persistent.ps.model.PSItem;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridFooterRenderer;
import org.eclipse.swt.SWT;

/**
 * @Description: 付款申请定额对象的历史辅助数据展示帮助类
 */
public class PSGridUIUtil {
    /**
     * Makes a cost-tab composite display-only by hiding both toolbars and selected context-menu
     * entries and detaching its key listener.
     */
    public static void removeCostTabToolbarNPopItem(FlatCostTabMainComposite cmpCostTab){
        removeCostTabTopToolbar(cmpCostTab);
        removeCostTabBottomToolBar(cmpCostTab);
        removeCostTabPopMenu(cmpCostTab);
        removeCostTabKeyListener(cmpCostTab,cmpCostTab.getGrid());
    }
    protected static void removeCostTabPopMenu(FlatCostTabMainComposite cmpCostTab){
        GridTreeViewer gridTreeViewer = cmpCostTab.getGridTreeViewer();
        Grid grid = gridTreeViewer.getGrid();
        // Hides the fixed list of labelled entries from the grid's context menu; entries whose
        // label is not in the list stay visible.
        WidgetFactory.hideMenuItem(CollectionUtil.createList("表达式显示为行号",
                "表达式显示为序号","表达式显示为名称","表达式显示为费用代码",
                "批注","锁定/解锁列","表格设置"),grid.getMenu());
    }
    protected static void removeCostTabKeyListener(FlatCostTabMainComposite cmpCostTab,Grid grid){
        // Removes the composite's own key listener, so key presses on the grid no longer reach the
        // cost-tab key handling.
        grid.removeKeyListener(cmpCostTab.getKeyListener());
    }
    protected static void removeCostTabBottomToolBar(FlatCostTabMainComposite cmpCostTab){
        WidgetFactory.hide(cmpCostTab.getCmpBottom());
    }
    protected static void removeCostTabTopToolbar(FlatCostTabMainComposite cmpCostTab){
        WidgetFactory.hide(cmpCostTab.getCmpTop());
    }
    /**
     * Uses the default template scheme file costtabAddScheme.xml.
     */
    public static void addCostTabPsHistoryColumns(GridTreeViewer gridTreeViewer){
        addCostTabPsHistoryColumns(gridTreeViewer,"costtabAddScheme.xml");
    }

    public static void addCostTabPsHistoryColumns(GridTreeViewer gridTreeViewer,String addSchemaName){
        Map<Integer, PSDB> psHistoryCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
        // Without history there is nothing to add; this early return also keeps
        // addPsHistoryColumns from handing a null generator to the footer builder.
        if(CollectionUtil.isMapEmpty(psHistoryCache)){
            return;
        }
        // TreeNode rows get their values for the history columns from this viewer, which reads the
        // same period cache.
        CalcCostItemPSDataViewer ctPSDataViewer = new CalcCostItemPSDataViewer();
        ctPSDataViewer.setPsCache(psHistoryCache);
        Map<Class<?>,AbstractDataViewer> advMap = new HashMap<Class<?>,AbstractDataViewer>();
        advMap.put(TreeNode.class,ctPSDataViewer);

        // History columns are placed right after the column whose field name is "sumRatio", or
        // after the last column if there is none.
        ColumnGenerator columnsGenertor = PSGridUIUtil.addPsHistoryColumns(gridTreeViewer,advMap,"sumRatio",addSchemaName);
        buildCostTabHistoryFooter(columnsGenertor,gridTreeViewer);
    }

    /**
     * Only generated columns whose key ends with "->hj" get a total footer; null keys, viewers or
     * columns are skipped.
     */
    private static void buildCostTabHistoryFooter(ColumnGenerator addColumnGenerator,GridTreeViewer gridTreeViewer) {
        Map<String, GridViewerColumn> columnViewers = addColumnGenerator.getColumnViewers();
        Set<Map.Entry<String, GridViewerColumn>> entrySet = columnViewers.entrySet();
        for(Map.Entry<String, GridViewerColumn> entry:entrySet){
            String key = entry.getKey();
            if(key==null
                    ||!key.endsWith("->hj")){
                continue;
            }
            GridViewerColumn value = entry.getValue();
            if(value==null){
                continue;
            }
            GridColumn column = value.getColumn();
            if(column==null){
                continue;
            }
            column.setFooterRenderer(getTotalFooterRender(gridTreeViewer,key));
        }


    }
    /**
     * Builds a footer whose text is recomputed each time it is asked for. Every missing piece
     * along the lookup chain yields "0".
     */
    private static GridFooterRenderer getTotalFooterRender(GridTreeViewer gridTreeViewer,String fieldName){
        return new ColumnFooterRender(new IColumnFooterProvider() {
            @Override
            public String getColumnFooterText() {
                // Reads only the first input node and uses its item's owning cost tab for the
                // whole footer. This assumes every row belongs to the same tab.
                Object input = gridTreeViewer.getInput();
                if(input instanceof List){
                    List<TreeNode> nodes = (List<TreeNode>)input;
                    if(nodes.size()<=0){
                        return "0";
                    }
                    TreeNode treeNode = nodes.get(0);
                    if(treeNode==null){
                        return "0";
                    }
                    Object data = treeNode.getData();
                    if(data instanceof FlatCalcCostItem){
                        FlatCalcCostItem costItem = (FlatCalcCostItem)data;
                        CostTab costTab = costItem.getOwnerCostTab();
                        if(costTab==null){
                            return "0";
                        }
                        Map<Integer, PSDB> psHistoryCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
                        if(CollectionUtil.isMapEmpty(psHistoryCache)){
                            return "0";
                        }
                        // The field name must have exactly two parts around "->". For example
                        // "3->hj" gives period key 3; any other shape returns "0".
                        String[] hisValues = fieldName.split("->");
                        if(hisValues.length!=2){
                            return "0";
                        }
                        // Integer.valueOf throws NumberFormatException if the part before "->" is
                        // not numeric.
                        int index = Integer.valueOf(hisValues[0]);
                        PSDB psdb = psHistoryCache.get(index);
                        if(psdb==null){
                            return "0";
                        }
                        // The period's PSItem is found by the id of the SpecListing that owns the
                        // cost tab.
                        SpecListing spec = costTab.getOwnerByClass(SpecListing.class);
                        PSItem findItem = psdb.findItem(spec.getId());
                        if(findItem==null){
                            return "0";
                        }
                        PSCostTabItem tabItem = findItem.findCostTabItem(costTab.getCode());
                        if(tabItem==null){
                            //重新计算本期发生值
                            return  StringUtil.formatDecimalByDef(calcCostTabHistoryTotal(findItem,costTab));
                        }

                        // A stored cost-tab total for that period is shown as saved; it is only
                        // recomputed when none exists.
                        return StringUtil.formatDecimalByDef(tabItem.getHj());


                    }

                }
                return "0";
            }
            @Override
            public int getFooterAlignment() {
                return SWT.RIGHT;
            }
        });
    }

    /**
     * 根据付款申请的数据和定额结构，重新计算指定定额的本期发生值
     * @param psItem
     * @param costTab
     * @return
     */
    protected static double calcCostTabHistoryTotal(PSItem psItem, CostTab costTab) {
        // Default precision used when the project cannot provide a cost-tab-specific one.
        int totalDec = -2;
        IBaseItem root = costTab.getRoot();
        // Precision comes from the owner only when the tab sits under a Project and its owner
        // implements ICostTabPrecisionCtrl.
        if(root instanceof Project
            &&costTab.getOwner() instanceof ICostTabPrecisionCtrl){
            IProjectParam projectParam = ((Project)root).getProjectParam();
            ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)costTab.getOwner();
            totalDec = iPc.getCostTabTotalPrecision(projectParam, costTab.getCode(),"", true);
        }

        // In A mode the total is the sum of the period's stored hj for every calc item under the
        // tab. Items with no matching fee item count as zero. For example, items with stored
        // 10.004 and 5.0 plus one missing sum to 15.004 before rounding.
        if(costTab.isAMode()){
            List<CalcCostItem> children = new ArrayList<CalcCostItem>();
            costTab.collectCalcItemUnderTab(costTab,children);
            if(CollectionUtil.isEmpty(children)){
                return 0d;
            }
            double total = 0d;
            for(CalcCostItem calcCostItem:children){
                PSFeeItem feeItem= psItem.findFeeItem(calcCostItem.getCode());
                if(feeItem!=null){
                    total +=feeItem.getHj();
                }
            }
            // Only the A-mode sum is rounded to the tab precision.
            return  FuncMath.roundFloatTo(total,totalDec);
        }else{
            // Outside A mode the total is taken directly from the fee item of the tab's sum-code
            // item, without rounding.
            String sumCode = costTab.getSumCode();
            CalcCostItem item = costTab.getItemByCode(sumCode);
            if(item==null){
                return 0d;
            }
            PSFeeItem feeItem= psItem.findFeeItem(item.getCode());
            if(feeItem==null){
                return 0d;
            }
            return feeItem.getHj();
        }



    }

    /**
     * 根据付款申请dps生成对应的列，并加到grid中去
     * @param gridTreeViewer
     * @param dataViewMap
     * @param after
     */

    public static ColumnGenerator addPsHistoryColumns(GridTreeViewer gridTreeViewer, Map<Class<?>,AbstractDataViewer> dataViewMap,String after,String fileName) {
        //根据付款申请模型生成历史列
        Map<Integer, PSDB> hisCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
        // Returns null when there is no history; callers must handle a null generator.
        if(CollectionUtil.isMapEmpty(hisCache)){
            return null;
        }
        //生成的历史列集合
        GridProperty gp = new GridProperty();

        //生成历史列的模板列
        GridProperty gpHis = new ColumnPropertyPersistent().readPluginScheme(PSGridUIUtil.class,fileName);

        //生成真正的历史列
        gp = fillHisColumns(gp, gpHis.getColumns(),hisCache,"");

        //在当前列集合添加列
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gp);

        //注册数据加载器
        columnGenerator.registDataViewer(dataViewMap);

        // Columns are first described in gp, then created in the grid at explicit positions.
        Grid grid = gridTreeViewer.getGrid();
        GridColumn gridColumn = grid.getColumnByFieldName(after);
        int afterIndex;

        // If the anchor column is missing, afterIndex is the last column, so new columns are
        // appended at the end.
        afterIndex = gridColumn==null?grid.getColumnCount()-1:grid.indexOf(gridColumn);

        List<ColumnProperty> columnList = gp.getColumns();
        for(int i=0;i<columnList.size();i++){
            ColumnProperty columnProperty = columnList.get(i);
            // Each generated column goes at afterIndex+1+i, keeping template order. For example,
            // with the anchor at index 4 and three generated columns, they land at 5, 6 and 7.
            GridViewerColumn columnViewer = columnGenerator.creatGridColumn(columnProperty, afterIndex+1+i);
            // Generated history columns can be dragged to other positions by the user.
            columnViewer.getColumn().setMoveable(true);
        }

        return columnGenerator;
    }


    /**
     * 根据付款申请模型的缓存列表hisCache，本期的列属性集合columns，填充完整的历史列属性类
     * @param columnProperty
     * @param columns
     * @param hisCache
     * @param afterFieldName
     * @return
     */
    public static GridProperty fillHisColumns(GridProperty columnProperty, List<ColumnProperty> columns,Map<Integer, PSDB> hisCache,String afterFieldName) {
        return fillHisColumns(columnProperty,columns,hisCache,afterFieldName, false);
    }

    /**
     * 根据付款申请模型的缓存列表hisCache，本期的列属性集合columns，填充完整的历史列属性类
     * @param columnProperty
     * @param columns
     * @param hisCache
     * @param afterFieldName
     * @param fillProject 为true时在标题后加创建时间
     * @return
     */
    public static GridProperty fillHisColumns(GridProperty columnProperty,
                                                List<ColumnProperty> columns,
                                                Map<Integer,PSDB> hisCache,
                                                String afterFieldName,
                                                boolean fillProject) {
        // Insertion starts just after the column named afterFieldName and advances per added
        // column, so output order is preserved.
        int insertIndex = columnProperty.getColumnIndexByFieldName(afterFieldName)+1;
        Set<Map.Entry<Integer, PSDB>> entrySet = hisCache.entrySet();
        // For each period in the map's iteration order, one clone of every template column is
        // added. Two periods and three templates yield six columns.
        for(Map.Entry<Integer, PSDB> psHisEntry:entrySet){
            for(ColumnProperty prop:columns){
                // A null result means cloning failed; that template is skipped for this period
                // only.
                ColumnProperty newProp = genColumnProp(prop, psHisEntry,fillProject);
                if(newProp==null){
                    continue;
                }
                columnProperty.getColumns().add(insertIndex++,newProp);
            }
        }

        return columnProperty;
    }

    /**
     * Clones one template column for one period, fills its group placeholder and makes its field
     * name period-specific.
     */
    private static ColumnProperty genColumnProp(ColumnProperty prop, Map.Entry<Integer, PSDB> psHisEntry,boolean fillProject) {
        ColumnProperty newProp = null;
        try {
            //深度拷贝属性
            newProp = prop.clone();
        } catch (CloneNotSupportedException e) {
            // Clone failure is only printed, and the null return tells fillHisColumns to skip the
            // column.
            e.printStackTrace();
            return null;
        }

        //增加分组名称前注
        String group = newProp.getGroup();
        // A template with an empty group keeps its group, but its field name is still made
        // period-specific.
        if(StringUtil.isEmpty(group)){
            newProp.setFieldName(CostSummaryDataViewer.genHisFieldName(psHisEntry.getKey(),newProp.getFieldName()));
            return newProp;
        }
        // A "%s" group receives the period name (see setSGroup); a "%d" group receives the numeric
        // period key instead.
        if(group.contains("%s")){
            setSGroup(psHisEntry, fillProject, newProp, group);
        }else if(group.contains("%d")){
            // For example, a group "%d" with period key 2 becomes "2".
            newProp.setGroup(String.format(group,psHisEntry.getKey()));
        }

        //生成fieldName
        newProp.setFieldName(CostSummaryDataViewer.genHisFieldName(psHisEntry.getKey(),newProp.getFieldName()));

        return newProp;
    }

    private static void setSGroup(Map.Entry<Integer, PSDB> psHisEntry, boolean fillProject, ColumnProperty newProp, String group) {
        // The period name comes from the period's PSDB; when it is empty, a label built from the
        // period key is used instead.
        String periodName = psHisEntry.getValue().getCurrentPeriodName();
        periodName = StringUtil.isEmpty(periodName)?
                ("第"+psHisEntry.getKey()+"期"):periodName;

        // Without fillProject only the period name is formatted in. With fillProject a second
        // argument, the period's creation date in parentheses or an empty string, is passed as
        // well.
        if(!fillProject){
            newProp.setGroup(String.format(group,periodName));
        }else{
            //带出创建时间后缀
            String currentCreateDate = psHisEntry.getValue().getCurrentCreateDate();
            String createDate =StringUtil.isEmpty(currentCreateDate)
                    ?"":"("+currentCreateDate+")";
            // String.format ignores surplus arguments, so a group with a single "%s" simply drops
            // the date.
            newProp.setGroup(String.format(group,periodName,createDate));
        }
    }

    /**
     * Re-applies placeholder text to every generated column that still has a viewer; properties
     * without one are skipped.
     */
    public static void updateColumn(ColumnGenerator columnGenerator,boolean fillProject) {
        List<ColumnProperty> propertyList = columnGenerator.getColumnPropertyList();
        if(CollectionUtil.isEmpty(propertyList)){
            return;
        }
        for(ColumnProperty columnProperty:propertyList){
            GridViewerColumn gridViewerColumn  = columnGenerator.getColumnViewers().get(columnProperty.getFieldName());
            if(gridViewerColumn==null){
                continue;
            }
            setColumnCurrentText(gridViewerColumn.getColumn(),fillProject,columnProperty);

        }
    }


    /**
     * 设置列的属性的分组
     * @param pro2ColMap
     */
    public static void setColumnGroupCurrentText(Map<ColumnProperty, GridViewerColumn> pro2ColMap) {
        // Defaults to not appending a creation date.
        setColumnGroupCurrentText(pro2ColMap,false);
    }

    /**
     * 设置列的属性的分组
     * @param pro2ColMap
     * @param fillProject 为true时，在标题中增加创建时间
     */
    public static void setColumnGroupCurrentText(Map<ColumnProperty, GridViewerColumn> pro2ColMap,boolean fillProject) {
        if(CollectionUtil.isMapEmpty(pro2ColMap)){
            return;
        }
        // Each property's group and title text is pushed onto the column it maps to.
        for(Map.Entry<ColumnProperty,GridViewerColumn> map:pro2ColMap.entrySet()){
            ColumnProperty property = map.getKey();
            GridViewerColumn column = map.getValue();
            setColumnCurrentText(column.getColumn(),fillProject,property);

        }
    }

    public static void setColumnCurrentText(GridColumn column, boolean fillProject, ColumnProperty prop) {
        // Only text containing "%s" is treated as a template; anything else leaves the column's
        // text unchanged.
        boolean isFormatGroup = isFormat(prop.getGroup());
        boolean isFormatTitle = isFormat(prop.getTitle());
        if(isFormatGroup||isFormatTitle){
            String formatText = "";
            // The group header is formatted first. The title then reuses the same formatted text
            // if that is non-empty, and formats its own template only when it is empty.
            if(isFormatGroup){
                formatText = getFormatText(fillProject, prop.getGroup());
                column.getColumnGroup().setText(formatText);
            }
            if(isFormatTitle){
                if(StringUtil.isEmpty(formatText)){
                    formatText = getFormatText(fillProject,prop.getTitle());
                }
                column.setText(formatText);
            }

        }

    }

    /**
     * True only for non-empty text containing "%s"; "%d" templates are not recognised here.
     */
    public static boolean isFormat(String format){
        if(StringUtil.isEmpty(format)||!format.contains("%s")){
            return false;
        }
        return true;

    }

    /**
     * Fills "%s" with the active project's current-period name from its survey, falling back to
     * the literal "本期" when empty. For example, "%s" with no survey name becomes "本期". Returns
     * null for empty input.
     */
    public static String getFormatText(boolean fillProject,String format){
        if(StringUtil.isEmpty(format)){
            return null;
        }


        Project project = ProjectViewUtils.getActiveProject();
        // Unlike the history columns, this text describes the current period, so it is read from
        // the project survey rather than from a PSDB.
        String preText = SurveyUtil.getSurveyItemValue(project.getSurvey(), "本期名称");
        preText = StringUtil.isEmpty(preText)?
                ("本期"):preText;


        // With fillProject the surveyed creation date is appended in parentheses. If none is
        // recorded, today's date in yyyy-MM-dd form is appended without parentheses.
        if(fillProject){
            //带出创建时间
            SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
            String createDate =SurveyUtil.getSurveyItemValue(project.getSurvey(), "本期创建时间");
            createDate = StringUtil.isEmpty(createDate)?sm.format(new Date())
                    :"("+createDate+")";

            return
                    String.format(format,preText)+createDate;
        }else{
            return
                    String.format(format,preText);
        }


    }


}
