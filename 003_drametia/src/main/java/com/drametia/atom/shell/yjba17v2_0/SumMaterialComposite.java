/*
 * Material fee grid that narrows the inherited material view by statistics tag and lets the user
 * assign those tags to materials. The constructor attaches a tag filter keyed to the current
 * project id, and setSumTypeValue later changes that filter's value and refreshes the grid. The
 * bottom bar has two buttons. One tags the selected materials from a dialog; the other auto-tags
 * either the whole project or the selection. Both write mateTag on the Material objects and then
 * refresh the grid. Inherited hooks for the range combo, outer sash, popup menu and range info are
 * overridden to do nothing or to place only the grid.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.MateTagUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.project.material.MaterialComposite16;
import com.drametia.atom.shell.project.material.MaterialFilter;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.basic.ui.dilaog.SingleSelectOptionDialog;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 材料费用（需要统计）
 */
public class SumMaterialComposite extends MaterialComposite16 {

    /**需要统计的过滤器*/
    private MaterialFilter sumTypeFilter  = new MaterialFilter(MaterialFilterType.MATETAGFILTER,null){
        /**
         * 统计类别的过滤器要定制一下，主要是满足有成果稿工程量的情况下
         * @param material
         * @param inAuditing
         */
        @Override
        protected boolean filterByQty(Material material,boolean inAuditing){
            // A material passes when the inherited quantity check passes, or when its GJQty for
            // this filter's id is non-zero. This keeps materials that have a result-draft quantity
            // even if their ordinary quantity is zero.
            boolean filterByQty = super.filterByQty(material,inAuditing);
            filterByQty |= !NumberUtil.doubleIsZero(material.getGJQty(id));
            return filterByQty;
        }
    };
    /**
     * create and initialize
     * @param parent
     */
    public SumMaterialComposite(Composite parent) {
        super(parent, SWT.NONE);

        // costItem comes from the parent class; when it is still null here, the active project in
        // ProjectHelperManager supplies the id instead of the cost item's root Project.
        long prjID = costItem == null ?
                ProjectHelperManager.getInstance().getActiveProject().getId():
                ((Project)costItem.getRoot()).getId();
        sumTypeFilter.setId(prjID);
        // The id is set before the filter is registered, so the first filtering pass already uses
        // the project id.
        gridTreeViewer.addFilter(sumTypeFilter);
    }

    /**
     * 过滤范围
     * @param searchBar
     */

    @Override
    protected void createRangeCombo(Composite searchBar) {
    }

    /**
     * The grid tree viewer is created directly in the parent, without the inherited sash layout.
     */
    @Override
    protected void createOuterSash(Composite parent) {
        createGridTreeViewer(parent);
    }

    /**
     * @param parent
     */
    @Override
    protected void createBottomComposite(Composite parent) {
        HComposite cmpContainer = new HComposite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = LayOutUtil.createFillGridLayout();
        cmpContainer.setLayout(layout);

        WidgetFactory.createButton(cmpContainer,"批量设置统计类型",new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                batchSetMateTag();
            }
        });
        // Widens the layout by one column so the second button takes a new column of the same row.
        layout.numColumns++;

        WidgetFactory.createButton(cmpContainer,"自动设置统计类型",new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                batchAutoSetMateTag();
            }
        });
    }

    @Override
    protected void buildPopupMenu() {
        //DO NOTHING
    }

    /**
     * 批量设置统计类别
     */
    protected void batchSetMateTag() {
        // Nothing changes when no material is selected or the tag dialog is cancelled.
        List<Material> selectMates = getSelectMaterials();
        if(CollectionUtil.isEmpty(selectMates)){
           DialogAssistant.openInfomation("请选择要设置统计类别的材料");
           return;
        }
        SelectMateTagDialog dialog = new SelectMateTagDialog(getShell());
        if(dialog.open() != Dialog.OK) return;

        List<String> selectTags = dialog.getSelectTags();
        for(Material mate : selectMates){
            // Replaces any existing tag rather than merging with it; choosing tags A and B stores
            // "A,B" on every selected material.
            mate.setMateTag(StringUtil.join(selectTags,","));
        }
        GridUtil.refreshGrid(gridTreeViewer);
    }

    protected void batchAutoSetMateTag(){
        // The scope choice decides the material list: "整个工程" takes every Material under the root
        // Project, and any other choice takes the grid selection.
        List<String> opt = new ArrayList<>();
        opt.add("整个工程");
        opt.add("选中材料");
        SingleSelectOptionDialog optionDialog = new SingleSelectOptionDialog(getShell(),"自动设置材料统计类别","选择设置范围",opt);
        List<Material> selectMates = null;
        if(optionDialog.open() == Dialog.OK){
           String result = optionDialog.getSelected();
           if("整个工程".equals(result)){
               // The whole-project scope needs a costItem whose root is a Project; otherwise
               // selectMates stays null and the empty-list message below is shown.
               if(costItem != null) {
                   IBaseItem root = costItem.getRoot();
                   if(root instanceof Project){
                       selectMates = ((Project)root).getMaterialList().getChildrenByClass(Material.class);
                   }
               }
           }else
               selectMates = getSelectMaterials();
        }else
            return;

        if(CollectionUtil.isEmpty(selectMates)){
            DialogAssistant.openInfomation("请选择要设置统计类别的材料");
            return;
        }

        // Default tags are assigned by MateTagUtil for the whole list in one call.
        MateTagUtil.setMateDefTags(selectMates);
        GridUtil.refreshGrid(gridTreeViewer); //刷新显示更新的统计类别
    }

    @Override
    protected void setRangeInfo() {
        //do nothing
    }

    @Override
    protected String getGridSchemeFile() {
        // Column layout of this grid is read from this scheme file.
        return "yjbaMaterialGridScheme16.xml";
    }

    @Override
    protected void customizeEdtingSupport(ColumnGenerator generator) {
        // Starts a fresh lock list, and only the mateTag column gets an editing support here.
        lockEdittingSupports = new ArrayList<>();
        Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();

        defineEditingSupport("mateTag",columnViewers,generator); //材料统计类别
    }

    @Override
    protected void customizeLabelProvider(ColumnGenerator generator) {
        GridViewerColumn mateTypeColumn = generator.getColumnViewers().get("mateType");
        if(mateTypeColumn != null) {
            //设置一下材料费的类别栏不可编辑
            //材料代码只有是手编代码的是可以编辑的
            mateTypeColumn.setLabelProvider(new DefaultColumnLabelProvider("mateType",generator.getDataViewers()){
                public String getStyleName(Object element) {
                    Material mate = (Material)element;
                    // A material from the system source, or a reverse-calculated material, gets
                    // the uneditable style; any other material gets the regular style.
                    if(mate.getMateSrc() != MateSource.SYSMate && !ReverseCLFUtil.isReverseMate(mate)){
                        return "REGULAR_CELL";
                    }else{
                        return "UNEDITABLE_CELL";
                    }
                }
            });
        }
    }

    /**
     * Changing the value only affects rows after gridRefresh reapplies the filters.
     */
    public void setSumTypeValue(Object value){
        sumTypeFilter.setVal(value);
        gridRefresh();
    }
}
