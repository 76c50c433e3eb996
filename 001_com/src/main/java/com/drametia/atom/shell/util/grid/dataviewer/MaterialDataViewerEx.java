/*
 * Adapts Material rows for an editable grid: it supplies display and edit values per field name
 * and routes each edit to field-specific handling that may change brand, prices, the main-material
 * mark or waste settings. It then returns NONE, CELL, ROW or TABLE to say how far the edit
 * reaches. The flag read in setId blanks quantity and price columns for materials of type "R".
 * When the material's root is a Project, the filter given to setFilter can block main-material
 * marking. Edits that split materials or change calculation inputs call the project's calc. Fields
 * not handled here fall through to the superclass.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.MateTypeManager;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.datasource.dataview.MaterialGetterDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 材料分担等级属性表格DataViewer
 *
 */
public class MaterialDataViewerEx extends MaterialGetterDataViewer {

    /**
     * Only GJ_CONTAINS is consulted, and only to refuse main-material marking.
     */
    private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;

    /**
     * Stays false until setId runs, so before that no fields are hidden.
     */
    private boolean hideRGFInfo = false;


    @Override
    public void setId(long id) {
        super.setId(id);
        // The flag is reread on every setId, so a changed global parameter takes effect when the
        // viewer next receives an id.
        hideRGFInfo = GlobalParams.getParams().getBoolParam("HIDE_RGF_PRICE_QTY",false);
    }

    /**
     * The names are split on bare commas, so they must contain no spaces; a space would become
     * part of a name and that field would never match.
     */
    private static final String HIDE_FIELDS="allQty,sumQty,gjQty,qty,bcpQty,sptQty,jxQty,marketPrice,monPrice,materialAudit.auditQty," +
            "materialAudit.auditPrice,afterTaxPrice,beforeTaxPrice,zzsRate,aTMarketPrice,bTMarketPrice";


    /**
     * Static and shared by every instance; the match is exact and case-sensitive against the
     * grid's field name.
     */
    private static Set<String> RGFHideFieldsSet=new HashSet<>(Arrays.asList(HIDE_FIELDS.split(",")));

    /**
     * 材料的月度价，供显示材料子项的表格取用
     */
    public static double getMateMonPrice(Material mate) {
        return mate.getMonPrice();
    }

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // The cast assumes every row object is a Material; any other type throws
        // ClassCastException.
        Material m = (Material) obj;
        //隐藏人工材料的数量与价格字段
        if (hideRGFInfo){
            if ("R".equals(m.getRCJType()))
                if (RGFHideFieldsSet.contains(fieldName)) return "";
        }

        if ("compareType".equals(fieldName)) {
            // The stored compareType code is turned into a display name by the active project's
            // executor.
            Project project = ProjectViewUtils.getActiveProject();
            return project.getExecutor().getRGJCNameByCode((m).getCompareType());
        }
        if ("mateType".equals(fieldName)) {
            // The active project comes from ProjectHelperManager here, not from ProjectViewUtils
            // as in the branch above.
            Project project = ProjectHelperManager.getInstance().getActiveProject();
            return MateTypeManager.getManager().getMateTypeName(project, m);
        }
        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
        Material m = (Material) obj;
        // Editing dispCode starts from the material's own code rather than from the superclass's
        // display value.
        if ("dispCode".equals(fieldName)) {
            return m.getMateCode();
        } else if ("name".equals(fieldName)) {
            return m.getName();
        }
        return super.getFieldEditValue(obj, fieldName);
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldname, Object element) {
        Material material = (Material) obj;

        //回拆项不允许用户修改
        if (!"selected".equals(fieldname) && !"mainMate".equals(fieldname) && ReverseCLFUtil.isReverseMate(material)) {
            return RefreshType.NONE;
        }

        if ("mainMate".equals(fieldname)) {
            // A non-Boolean value changes nothing but still returns ROW.
            if (element instanceof Boolean) {
                //共用汇总的材料，无法标记主材
                IBaseItem p = material.getRoot();
                if (p instanceof Project) {
                    boolean main_lock = ((Project) p).getProjectParam().getBoolParam("MATERIAL_MAIN_LOCK", false);
                    // Either the MATERIAL_MAIN_LOCK project parameter or the GJ_CONTAINS filter
                    // refuses the change, returning ROW with the material untouched.
                    if (main_lock || filter == MaterialFilterType.GJ_CONTAINS) return RefreshType.ROW; //共用材料无法标记主材
                }
                // A material made up only of reGJ content cannot be marked at all.
                if (MaterialUtil.onlyReGJContent(material)) {
                    return RefreshType.ROW;
                }
                //拆分标记主材
                if (MaterialUtil.hasReGJContent(material)) {
                    ModifyMaterialHandler handler = new ModifyMaterialHandler();
                    Material tmates = handler.modifyMateWithOutBCP(material, "0");
                    tmates.setMainMate((Boolean) element);
                    Project ap = ProjectViewUtils.getActiveProject();
                    // isCalc is false because calc runs right below; passing true could calculate
                    // twice.
                    seMaterialZD(tmates, ap, false);
                    if (ap != null) {
                        ap.calc();
                    }
                    return RefreshType.TABLE;
                } else {
                    material.setMainMate((Boolean) element);
                    // isCalc is true here, so seMaterialZD recalculates on its own whenever it
                    // clears the ZD mark.
                    seMaterialZD(material, (Project) p, true);
                }
            }
            return RefreshType.ROW;
        } else if ("brand.tradeMark".equals(fieldname)) {
            // Brand edits mark the project dirty before delegating, even when the value turns out
            // unchanged.
            ProjectViewUtils.setActiveDirty(true);
            return setTradeMark(material, (String) element);
        } else if ("brand.factory".equals(fieldname)) {
            ProjectViewUtils.setActiveDirty(true);
            return setFactory(material, (String) element);
        } else if ("ctrlPrice".equals(fieldname)) {
            // A ctrlPrice that is not a Double skips this branch, falls through to the end of the
            // method, and is stored unrounded by the superclass.
            if (element instanceof Double) {
                ProjectViewUtils.setActiveDirty(true);
                // Uses the same roundFloatTo(…, -5) rounding as jgWasteRate and the numeric fields
                // further down.
                final double newValue = FuncMath.roundFloatTo((Double) element, -5);
                super.setFieldValue(obj, fieldname, newValue);
                return RefreshType.CELL;
            }
        } else if ("materialAudit.auditPrice".equals(fieldname) ||
                "materialAudit.auditTotalPrice".equals(fieldname) ||
                "materialAudit.auditProvider".equals(fieldname) ||
                "materialAudit.totalDiff".equals(fieldname) ||
                "materialAudit.auditQty".equals(fieldname)) {
            // Audit fields cannot be edited through this viewer; the edit is dropped.
            return RefreshType.NONE;
        } else if ("jgWasteRate".equals(fieldname) || "notCalcJGWaste".equals(fieldname)) {
            //加工配套损耗
            Project project = ProjectViewUtils.getActiveProject();
            if (project == null) return RefreshType.NONE;
            // Dirty is set before the GD_MATE_PROVIDER check, so the project is marked dirty even
            // when that check then refuses the edit.
            ProjectViewUtils.setActiveDirty(true);
            IProjectParam param = project.getProjectParam();
            boolean b = param.getBoolParam("GD_MATE_PROVIDER");
            if (!b) return RefreshType.NONE;

            if ("jgWasteRate".equals(fieldname)) {
                // jgWasteRate is cast to Double without a type check, unlike notCalcJGWaste below.
                final double newValue = FuncMath.roundFloatTo((Double) element, -5);
                material.setJgWasteRate(newValue);
            } else if (element instanceof Boolean) {
                material.setNotCalcJGWaste((Boolean) element);
            }
            // Both waste fields feed the calculation, so the project is recalculated after either
            // changes.
            project.calc();
            return RefreshType.CELL;
        } else if ("mateType".equals(fieldname)) {
            // mateType edits are ignored; only the cell is redrawn.
            return RefreshType.CELL;
        } else if ("fjCtrlPrice".equals(fieldname)) {
            if (element instanceof Double) {
                // fjCtrlPrice is stored as given: no rounding and no dirty mark.
                material.setFjCtrlPrice((Double) element);
            }
            return RefreshType.ROW;
        } else if ("fxCoef".equals(fieldname) || "standardPrice".equals(fieldname)
                || "confirmPrice".equals(fieldname)) {
            double pd = 0.0D;
            // Accepts a Double or a numeric String; anything else returns CELL with the value
            // unchanged. For example, "1.234567" is parsed, rounded like the other prices, and
            // then stored.
            if (!(element instanceof Double) && !NumberUtil.isDouble((String) element)) {
                return RefreshType.CELL;
            }
            if (element instanceof String) {
                pd = Double.valueOf((String) element);
            } else if (element instanceof Double) {
                pd = (Double) element;
            }

            pd = FuncMath.roundFloatTo(pd, -5);
            super.setFieldValue(obj, fieldname, pd);
            return RefreshType.CELL;
        }
        // All remaining fields mark the project dirty and are stored unrounded through the
        // superclass.
        ProjectViewUtils.setActiveDirty(true);
        super.setFieldValue(obj, fieldname, element);
        return RefreshType.CELL;
    }

    /**
     * Applies only to projects of S-listing calc type: a ZD material that is not a main material
     * loses its ZD mark, the project's children are notified, and the project is recalculated only
     * when isCalc is true.
     */
    private void seMaterialZD(Material material, Project project, boolean isCalc) {
        //分项材料需要取消定额标记
        if (CostItemUtil.isSListingCalcType(project)) {
            if (material.isZDItem() && !material.isMainMate()) {
                //分项材料不能有定额材料标记
                material.setZD(false);
                if (project == null) return;

				/*清单节点的其它下级节点要把定额标记取消*/
                project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
                // With isCalc false, the caller runs calc itself after this notify.
                if (!isCalc) return;
                project.calc();
            }
        }
    }

    /**
     * An empty value on a material with no brand returns NONE, so no empty Brand is created.
     * Otherwise a Brand is created if missing, and the result is CELL whether or not the factory
     * changed.
     */
    private RefreshType setFactory(Material material, String value) {
        if (StringUtil.isStringEmptyOrNull(value) && material.getBrand() == null)
            return RefreshType.NONE;

        String newValue = StringUtil.getStringWhetherNull(value);
        Brand b = material.getBrand();
        if (b == null) {
            b = new Brand();
            material.setBrand(b);
        }

        String oldValue = b.getFactory();
        if (newValue.equals(oldValue))
            return RefreshType.CELL;
        b.setFactory(newValue);

        return RefreshType.CELL;
    }

    /**
     * Same steps as setFactory, applied to the trade mark.
     */
    private RefreshType setTradeMark(Material material, String value) {
        if (StringUtil.isStringEmptyOrNull(value) && material.getBrand() == null)
            return RefreshType.NONE;

        String newValue = StringUtil.getStringWhetherNull(value);
        Brand b = material.getBrand();
        if (b == null) {
            b = new Brand();
            material.setBrand(b);
        }

        String oldValue = b.getTradeMark();
        if (newValue.equals(oldValue))
            return RefreshType.CELL;
        b.setTradeMark(newValue);

        return RefreshType.CELL;
    }

    public void setFilter(MaterialFilterType filter) {
        this.filter = filter;
    }
}
