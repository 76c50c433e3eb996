/*
 * Adapts the inherited QT flat cost table for progress settlement. After the parent constructor
 * builds the grid, the constructor strips the top toolbar and popup menu and registers the
 * instance with the PSCompositeManager singleton; dispose removes it again. Each time the grid
 * viewer is handled, updateColumn passes the column generator and the fillProject flag to
 * PSGridUIUtil. buildGridFooter gives total columns right-aligned footers that read the shared
 * costTab field whenever their text is requested. flatCalcItemCanEdit refuses items that the
 * settlement service reports as belonging to a contract.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.qt.QTFlatCostTabMainComposite;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.ps.PSCompositeManager;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * @ClassName: PSQTFlatCostTabMainComposite
 * @Description: 进度结算
 * 1、样式定制
 * 2、增加刷新Column的能力
 * 3、监听PSCompositeManager 释放
 */
public class PSQTFlatCostTabMainComposite extends QTFlatCostTabMainComposite implements IRefreshColumn {

    /**
     * @param parent                      parent
     * @param mainCostTabMainComposite    mainCostTabMainComposite
     * @param schemeName                  schemeName
     */
    public PSQTFlatCostTabMainComposite(Composite parent, FlatCostTabMainComposite mainCostTabMainComposite, String schemeName) {
        // The parent constructor has to finish first, so the toolbar, menu and grid exist before
        // they are changed here and before the manager can reach this composite.
        super(parent, mainCostTabMainComposite, schemeName);
        
        //去除顶部菜单
        PSGridUIUtil.removeCostTabTopToolbar(this);
        //去除动作菜单
        PSGridUIUtil.removeCostTabPopMenu(this);
        //添加到PSCompositeManager管理
        PSCompositeManager.getInstance().addComposite(this);
    }
    
    /**获取表格属性scheme
     * @param columnPersist
     * @return GridProperty
     */
    protected GridProperty getGridProperty(ColumnPropertyPersistent columnPersist) {
        // Passes the runtime class rather than this class literal, so a subclass reads the scheme
        // stored for its own class under the same GRID_SCHEME name.
        return columnPersist.readScheme(this.getClass(), GRID_SCHEME);
    }

    /**
     * Returns false when the settlement service reports a contract for the item, and first shows
     * an information dialog naming it; the same result blocks both edit and delete, as the message
     * says. A new service is obtained on every call.
     */
    public boolean flatCalcItemCanEdit(FlatCalcCostItem item) {
        IProgressSettlementService psService = ServiceFactory.createService(IProgressSettlementService.class);
        boolean canDel = !psService.hasContract(item);
        if (!canDel) {
            DialogAssistant.openInfomation("合同费用项:" + item.getName() + "不能执行编辑、删除操作。");          
        }
        return canDel;
    }
    /**
     * @see com.drametia.atom.shell.costtab.FlatCostTabMainComposite#handleGridViewer()
     */
    @Override
    protected void handleGridViewer() {
        // Column adjustments run after the inherited viewer setup, so they apply to the columns
        // that setup created.
        super.handleGridViewer();
        
        updateColumn();
    }

    /**    
     * @see com.drametia.atom.shell.ps.IRefreshColumn#updateColumn()
     */
    @Override
    public void updateColumn() {
        ColumnGenerator columnGenerator = this.getColumnGenerator();
        // With no generator there are no columns to adjust, so the call does nothing; through
        // IRefreshColumn it can be repeated once the grid exists.
        if (columnGenerator == null) {
            return;
        }
        PSGridUIUtil.updateColumn(columnGenerator, fillProject());         
    }

    /**是否按项目填充列数据
     * @return boolean
     */
    @Override
    public boolean fillProject() {
       // This false goes straight to PSGridUIUtil.updateColumn as its second argument; override to
       // change the flag.
       return false;
    }
    
    /**
     * @see com.drametia.basic.ui.BaseCompositeClient#dispose()
     */
    @Override
    public void dispose() {
        //从PSCompositeManager管理删除
        PSCompositeManager.getInstance().removeComposite(this);
        
        // Deregistration comes before the parent dispose, so the manager lets go of this composite
        // before its widgets are released.
        super.dispose();
    }

    /**
     * @see com.drametia.atom.shell.ps.IRefreshColumn#isDispose()
     */
    @Override
    public boolean isDispose() {
        // Maps IRefreshColumn's isDispose name onto SWT's isDisposed.
        return super.isDisposed();
    }
    
    @Override
    protected void buildGridFooter() {
        // Inherited footers are built first, and the loop then replaces the renderer on each
        // matching column.
        super.buildGridFooter();
        Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
        Set<Map.Entry<String, GridViewerColumn>> entrySet = columnViewers.entrySet();
        for (Map.Entry<String, GridViewerColumn> entry : entrySet) {
            String key = entry.getKey();
            // Accepts any key ending in _TOTAL, UF_TOTAL included, plus the exact key sumTotal;
            // for example TAX_TOTAL matches and total does not. Null viewers or columns are
            // skipped without error.
            if (key != null && (key.endsWith("_TOTAL") || StringUtil.sameStr("sumTotal", key))) {
                GridViewerColumn value = entry.getValue();
                if (value != null) {
                    GridColumn column = value.getColumn();
                    if (column != null) {
                        column.setFooterRenderer(getTotalFooterRender(key));    
                    }
                }      
            }
        }
    }

    private ColumnFooterRender getTotalFooterRender(String key) {
        return new ColumnFooterRender(new IColumnFooterProvider() {
            @Override
            public String getColumnFooterText() {
                // The text is worked out on every request from the current costTab, so the footer
                // follows later data changes without a new renderer; with no cost table it shows
                // "0".
                if (costTab != null) {
                    if (StringUtil.sameStr("UF_TOTAL", key)) {
                        // UF_TOTAL and sumTotal use their own totals, rounded to 7 decimal places;
                        // every other matched key falls through to the per-column total in the
                        // default decimal format.
                        return FormatUtil.roundDecimal(PSConstantUtil.getUFTotal(costTab), 7);
                    } else if (StringUtil.sameStr("sumTotal", key)) {
                        return FormatUtil.roundDecimal(PSConstantUtil.getSumTotal(costTab), 7);
                    }
                    
                    //按列合计
                    double tempTotal = PSConstantUtil.getCostTabTotal(costTab, key);
                    return StringUtil.formatDecimalByDef(tempTotal);
                }
                return "0";
            }

            @Override
            public int getFooterAlignment() {
                // Totals are right-aligned to line up with numeric cells.
                return SWT.RIGHT;
            }
        });
    }

}
