/*
 * Controls editing of material rows in the material grid tree. getCellEditor picks a combo, dialog
 * or default editor by field name, and canEdit gates editing by field, lock flags and the shared
 * canEdit switch. setValue filters and validates the committed value. It handles compare-type and
 * compare-price fields directly and recalculates the project; other fields go through
 * ModifyMaterialHandler with a range chosen by the GJ check, the ask-on-modify dialog or a range
 * prompt. afterSetValue then recalculates the project, and refreshNSel finds the resulting
 * material again and restores the focus column and scroll offset.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffCate;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.atom.shell.quotaconv.ModifyMaterialDialog;
import com.drametia.atom.shell.schz.editor.CLLXDialogCellEditor;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * 材料编辑支持
 *
 */
public class MaterialEdtingSupport extends DefaultEditingSupport implements IMateEditingSupport {
    /**
     * Host composite that supplies the shell, cost item, range combo, filter state, range prompt
     * and grid refresh used by the edit paths.
     */
    private MaterialComposite materialComposite;
    /**
     * Created once. Its item list is reloaded from the active project's provider list on every
     * getCellEditor call.
     */
    private ComboBoxTextCellEditor comboEditorProvider;

    /**
     * Built on first request with the fixed display list of types and reused after that.
     */
    private ComboBoxTextCellEditor comboEditorRCJType;
    private ComboBoxTextCellEditor comboUnits;
    /**
     * Performs value checks, price formatting, validation dialogs and the range-based property
     * writes used by setValue.
     */
    private ModifyMaterialHandler mateHandler;

    /**
     * Both compare-type combos get their item lists only when they are created, so later changes
     * to the executor's names are not picked up.
     */
    private ComboBoxTextCellEditor comboCompareType;
    private ComboBoxTextCellEditor comboXmCompareType;
    private CLLXDialogCellEditor cllxDialogCellEditor;

    /**
     * Shared dialog editor that is given the current material on each request.
     */
    private SelectMateTypeDialogCellEditor mateTypeCellEditor;

    /**
     * ANDed into most canEdit results. The mateType branch and the early audit and reverse checks
     * do not consult it.
     */
    protected boolean canEdit = true;

    /**
     * Set only at the end of the general setValue path. GJ edits, compare-type and compare-price
     * edits, and aborted edits leave it unchanged.
     */
    private Material newMate;

    /**
     * 构造
     *
     * @param gridTreeViewer 表格树查看器
     * @param fieldName 字段名
     * @param mapDataViewers 公共表格查看器
     * @param materialComposite 费用明细材料机械界面
     */
    public MaterialEdtingSupport(GridTreeViewer gridTreeViewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers, MaterialComposite materialComposite) {
        super(gridTreeViewer, fieldName, mapDataViewers);
        this.materialComposite = materialComposite;
        // Each editing-support instance owns its own handler.
        mateHandler = new ModifyMaterialHandler();
    }

    /**
     * 处理燃供机储
     *
     * @param element 数据对象
     * @param value 数据值
     * @return true 已经处理
     */
    private boolean processRGJCType(Object element, Object value) {
        // Returning false tells setValue to keep trying its other paths. Returning true ends
        // setValue, even when nothing changed.
        if (!"compareType".equals(getFieldName()) && !"xmCompareType".equals(getFieldName())) {
            return false;
        }
        Material mate = (Material) element;

        // Assumes an active project exists. Its policy executor maps display names to codes and
        // supplies base prices.
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        PolicyExecutor executor = project.getExecutor();
        String newValue = (String) value;

        if ("compareType".equals(getFieldName())) {
            // The chosen display name is turned into a code. If it matches the stored code, the
            // edit is treated as done with no recalculation.
            String codeByName = executor.getRGJCCodeByName(newValue);
            if (codeByName != null && codeByName.equals(mate.getCompareType())) {
                return true;
            }
            // A null or empty code is stored as is, with no price lookup or recalculation.
            mate.setCompareType(codeByName);

            if (codeByName != null && !codeByName.isEmpty()) {
                MatePriceDiffCate cate = executor.getMatePriceDiffCateByMaterialCode(mate.getCode());
                // Without a price-difference category the new type is kept, but the compare price
                // is left as it was.
                if (cate == null) {
                    return true;
                }

                //燃供材料：按市场价与调整价之差重新计算基期单价
                if (SystemParam.getInstance().isRGMate(mate.getCode())) {
                    Double adjustPrice = executor.getMaterialPrice(mate.getCode());
                    // For example, market 10, category price 8 and adjusted price 7 give 10 + (8 −
                    // 7) = 11. With no adjusted price, the category price 8 is used alone. The
                    // result is rounded through FuncMath.roundFloatTo before it is stored.
                    double comparePrice = adjustPrice == null ? cate.getPrice() : mate.getMarketPrice() + (cate.getPrice() - adjustPrice);
                    mate.setComparePrice(FuncMath.roundFloatTo(comparePrice, -6));
                }
                //其他材料：直接取查询到的基期单价
                else {
                    mate.setComparePrice(executor.getCompPrice(codeByName));
                }

                //差价计算
                recalc(mate);
            }
        } else {
            // The project-level type works like the branch above, but the price always comes
            // straight from the executor by code, with no fuel-material special case.
            String codeByName = executor.getXMRGJCCodeByName(newValue);
            if (codeByName != null && codeByName.equals(mate.getXmCompareType())) {
                return true;
            }
            mate.setXmCompareType(codeByName);
            if (codeByName != null && !codeByName.isEmpty()) {
                //直接取查询到的基期单价
                mate.setXmComparePrice(executor.getXMCompPrice(codeByName));
                recalc(mate);
            }
        }

        return true;
    }

    /**
     * 处理燃供机储基期单价
     *
     * @param element 数据对象
     * @param value 数据值
     * @return true 已经处理
     */
    private boolean processRGJCPrice(Object element, Object value) {
        if (!"comparePrice".equals(getFieldName()) && !"xmComparePrice".equals(getFieldName())) {
            return false;
        }

        // A value that fails the check returns false. setValue then runs the same check again and
        // ends without changing anything.
        if (!mateHandler.checkValue(element, value, getFieldName())) {
            return false;
        }

        Double price = null;

        // Only String and Double values produce a price. Any other type leaves price null and ends
        // the edit with no change.
        if (value instanceof String) {
            price = Double.valueOf((String) value);
        } else if (value instanceof Double) {
            price = (Double) value;
        }

        if (price == null) {
            return true;
        }

        Material mate = (Material) element;
        if ("comparePrice".equals(getFieldName())) {
            // An unchanged price skips the write and the project recalculation.
            if (NumberUtil.sameDouble(price, mate.getComparePrice())) {
                return true;
            }

            mate.setComparePrice(price);

            //差价计算
            recalc(mate);
        } else {
            if (NumberUtil.sameDouble(price, mate.getXmComparePrice())) {
                return true;
            }

            mate.setXmComparePrice(price);

            //差价计算
            recalc(mate);
        }

        return true;
    }

    /**
     * 差价计算
     *
     * @param mate 材料
     */
    protected void recalc(Material mate) {
        // A full project calculation runs only when the material's root is a Project. The row
        // refresh below runs in every case.
        IBaseItem root = mate.getRoot();
        if (root instanceof Project) {
            Project prj = (Project) root;
            prj.calc();
        }

        // Focus is returned to the grid before the edited row is refreshed.
        grid.setFocus();
        getViewer().refresh(mate);
    }

    /**
     * 设置指定的值 这里是编辑完成 触发的事件
     *
     * @param element 数据对象
     * @param value 数据值
     */
    @Override
    public void setValue(Object element, Object value) {
        // A null value is ignored for every field.
        if (value == null) {
            return;
        }

        // These three main-material fields skip the handler checks and range logic and are written
        // directly by the base class.
        if ("fxCoef".equals(getFieldName())
                || "standardPrice".equals(getFieldName())
                || "confirmPrice".equals(getFieldName())) {
            super.setValue(element, value);
            return;
        }

        // mateType is never written through setValue. That column uses the dialog editor built in
        // getCellEditor.
        if ("mateType".equals(getFieldName())) {
            //无法设置工料机类型
            return;
        }

        if ("marketPrice".equals(getFieldName())) {
            // Market prices must arrive as a String that isExpok accepts. Quota RGF materials are
            // skipped entirely, and other values are reformatted before the shared checks.
            if (!mateHandler.isExpok((String) value)) {
                return;
            }

            if (((Material) element).isQuotaRGFMaterial()) {

                return;
            }

            //格式化不定位小数
            value = mateHandler.setPriceValue(value);
        }

        // The handler can reject the whole field before any type-specific processing.
        if (!mateHandler.canSetValue(getFieldName())) {
            return;
        }

        //燃供机储 类型处理
        if (processRGJCType(element, value)) {
            return;
        }

        //燃供机储 基期单价处理
        if (processRGJCPrice(element, value)) {
            return;
        }

        // Used as the parent for the validation and modify dialogs below.
        Shell shell = materialComposite.getShell();
        if (mateHandler.checkValue(element, value, getFieldName())) {//验证值是否符合条件
            Material mate = (Material) element;
            if ("marketPrice".equals(getFieldName())) {
                boolean okAction = mateHandler.validatePrice(mate, shell);
                if (!okAction) {
                    return;
                }
            }

            if ("calcUnit".equals(getFieldName())) {
                boolean okAction = mateHandler.validateCalUnit(mate, value, shell);
                if (!okAction) {
                    return;
                }
            }

            if ("RCJType".equals(getFieldName())) {
                boolean okAction = mateHandler.validateRCJType(mate, value, shell);
                if (!okAction) {
                    return;
                }
            }

            // Stays the edited material unless a range modification returns a different one.
            Material modifyMate = mate;
            //得到当前材料所在的topIndex与Index;
            int topIndex = grid.getTopIndex();
            // Stays −1 when the row is not found. refreshNSel uses it with topIndex to keep the
            // row at the same screen offset.
            int initIndex = -1;
            GridItem itemMate = GridUtil.findItem(grid, mate);
            if (itemMate != null) {
                initIndex = grid.indexOf(itemMate);
            }

            IBaseItem root = mate.getRoot();
            // Handler-specific property key for the field. All modify calls below use it instead
            // of the raw field name.
            String prop = mateHandler.getProp(getFieldName());

            //人材机类型不能直接改为构件
            if ("RCJType".equals(getFieldName())) {
                // The display text is mapped to a type code, and "G" is matched ignoring case. The
                // edit is refused with an information message.
                if (StringUtil.sameStrIgnoreCase("G", MaterialTypeUtil.getRCJType((String) value))) {
                    String msg = "此处不允许人材机类型修改为构件，请到相应定额的含量中修改";
                    DialogAssistant.openInfomation(msg);
                    return;
                }
            }

            // GJ materials always go to project range with no dialog or prompt, and they do not
            // update newMate.
            if (MaterialUtil.isGJMaterial(mate)) {
                //GJ材料：按项目范围修改
                modifyMate = setGJMateProp((String) value, mate, prop);

                afterSetValue(modifyMate, topIndex, initIndex, root);

                return;
            }

            //修改属性时询问
            if ("修改属性时询问".equals(materialComposite.getRangeCombo().getText())
                    && mateHandler.needsChangeCode(mate, getFieldName())
                    && materialComposite.getFilter() != MaterialFilterType.GJ_CONTAINS) {
                // The dialog is used only when the combo shows exactly that ask text, the change
                // needs a new code and the GJ_CONTAINS filter is off. Cancel keeps the original
                // material, but execution still reaches afterSetValue, so the project is
                // recalculated and the grid refreshed.
                ModifyMaterialDialog modifyDialog = new ModifyMaterialDialog(shell, mate, getFieldName(),
                        String.valueOf(value), materialComposite.getCostItem());
                if (modifyDialog.open() == Window.CANCEL) {
                    modifyMate = mate;
                } else {
                    modifyMate = modifyDialog.getModifyMate();
                }
            } else {
                //是否自动生成补充材料编码
                boolean autoBCCode = CostItemUtil.isAutoBCMateCode();
                //设定的不同应用范围
                if (autoBCCode && mateHandler.needsChangeCode(mate, getFieldName())) {
                    //自动生成编码且需要改变编码时，按所选范围修改系统材料属性
                    ApplyRange applyRange = materialComposite.getApplyRange("请选择应用范围");
                    // A null range means the prompt was dismissed, so the edit is dropped before
                    // anything is written.
                    if (applyRange == null) {
                        return;
                    }
                    modifyMate = mateHandler.modifyRangeSysMateProp(mate, prop, String.valueOf(value),
                            materialComposite.getCostItem(), applyRange);
                } else {
                    //其它情况进行范围询问
                    ApplyRange range = materialComposite.getApplyRange("请选择应用范围");
                    // A dismissed prompt aborts here too, before the forced PROJECT downgrade
                    // below.
                    if (range == null) {
                        return;
                    }

                    //数据设置
                    if (!MaterialUtil.isSysCustomMate(mate)) {
                        //非系统自定义材料
                        if (mate.getObserverList().size() <= 1) {
                            //只有一个观察者时只能应用于项目范围内
                            range = ApplyRange.PROJECT;
                        }
                    }

                    // Bundles everything the range modification needs. The value is passed as a
                    // String, and changes are also applied to BCP.
                    MaterialConfig config = new MaterialConfig();
                    config.setCostItem(materialComposite.getCostItem());
                    config.setProp(prop);
                    config.setMate(mate);
                    config.setRange(range);
                    config.setValue((String) value);
                    config.setApplyToBCP(true);

                    // May return a different material than the one edited. That result drives
                    // newMate and the reselection.
                    modifyMate = mateHandler.modifyRangeMateProp(config);

                    //范围不是项目/单位、不是调价属性或修改的是项目补充材料时，重新执行定额调整
                    if (!mateHandler.isUpUnitPrj(range)
                            || !mateHandler.isModifyPriceProv(prop)
                            || modifyMate.getMateSrc() == MateSource.ProjectMate) {
                        // Re-run is skipped only for a project or unit range on a price or
                        // provider property of a non-project material. It always receives the
                        // original material, not modifyMate.
                        mateHandler.reRunQuotaAdjusts(CollectionUtil.createList(new Material[]{mate}),
                                mateHandler.getProp(getFieldName()), materialComposite.getCostItem());
                    }
                }
            }
            // Lets callers reach the material that the row now shows after a code-changing edit.
            this.newMate = modifyMate;

            afterSetValue(modifyMate, topIndex, initIndex, root);
        }
    }

    /**
     * GJ材料：按项目范围修改
     *
     * @param value 值
     * @param mate 材料
     * @param prop 属性
     * @return Material 材料
     */
    private Material setGJMateProp(String value, Material mate, String prop) {
        // Always uses PROJECT range with BCP application enabled, and passes false as the
        // handler's extra flag.
        Material modifyMate = mate;
        MaterialConfig config = new MaterialConfig();
        config.setCostItem(materialComposite.getCostItem());
        config.setProp(prop);
        config.setMate(mate);
        config.setRange(ApplyRange.PROJECT);
        config.setValue(value);
        config.setApplyToBCP(true);
        modifyMate = mateHandler.modifyRangeProjectMate(config, false);
        return modifyMate;
    }

    /**
     * GJ材料：人材机类型修改处理
     *
     * @param mate 材料
     * @param prop 属性
     * @param fieldName 字段名
     * @param value 值
     * @return Material 材料
     */
    private Material setGJTypeValue(Material mate, String prop, String fieldName, String value) {
        Material modifyMate = mate;
        // A material with a single observer is modified in place at project range. Otherwise a
        // copy with its children is made and typed "G", so the other users keep the original.
        if (mate.getObserverList().size() <= 1) {
            MaterialConfig config = new MaterialConfig();
            config.setCostItem(materialComposite.getCostItem());
            config.setProp(prop);
            config.setMate(mate);
            config.setRange(ApplyRange.PROJECT);
            config.setValue(value);
            config.setApplyToBCP(true);
            modifyMate = mateHandler.modifyRangeProjectMate(config, false);
        } else {
            //产生新材料
            modifyMate = mateHandler.cloneMaterialWithChildren(mate);
            modifyMate.setRCJType("G");
        }

        return modifyMate;
    }

    /**
     * 设置指定的值之后:根据对应选择的材机列表项进行选择
     *
     * @param modifyMate 已修改的材机
     * @param topIndex 头行
     * @param initIndex 初始指定行
     * @param root 根节点
     */
    private void afterSetValue(Material modifyMate, int topIndex, int initIndex, IBaseItem root) {
        // GJ material prices are recalculated before the project calculation so that the
        // calculation sees the updated prices.
        if (root instanceof Project) {
            Project prj = (Project) root;
            prj.getMaterialList().recalcGJMatePrice();
            prj.calc();
        }

        // Without a composite or viewer there is nothing to refresh, but the project has already
        // been recalculated.
        if ((materialComposite == null) || (gridTreeViewer == null)) {
            return;
        }

        // Focus is forced back to the grid before the refresh so that the focus cell can be
        // restored on it.
        grid.forceFocus();
        refreshNSel(modifyMate, topIndex, initIndex);
    }

    /**
     * 是否许能编辑
     *
     * @param element 数据对象
     * @return true可以编辑
     */
    @Override
    public boolean canEdit(Object element) {
        //审定字段不可编辑
        if ("materialAudit.auditQty".equals(getFieldName())
                || "materialAudit.auditPrice".equals(getFieldName())
                || "materialAudit.auditTotalPrice".equals(getFieldName())
                || "materialAudit.auditProvider".equals(getFieldName())
                || "materialAudit.totalDiff".equals(getFieldName())) {
            // Audit columns are read-only whatever the flag or material state.
            return false;
        }

        //逆向反查的材料不能编辑
        if (ReverseCLFUtil.isReverseMate((Material) element)) {
            // Reverse-looked-up materials are read-only for every remaining field.
            return false;
        }

        //有子项的机械不能编辑单价
        if ("marketPrice".equals(getFieldName())) {
            // Machines with children have a derived price. Otherwise the price is editable only
            // when the material is unlocked and its unit is not "%".
            if ("J".equals(((Material) element).getRCJType())) {
                if (((Material) element).hasChildren()) {
                    return false;
                }
            }

            return canEdit && element instanceof Material && !((Material) element).isLocked()
                    && !"%".equals(((Material) element).getCalcUnit());
        }
        //名称、规格、单位能否编辑
        if (StringUtil.sameStr("name", getFieldName()) || StringUtil.sameStr("mspec", getFieldName())
                || StringUtil.sameStr("calcUnit", getFieldName())) {
            return canEdit && element instanceof Material && !((Material) element).isMainLocked();
        }

        if (StringUtil.sameStr("RCJType", getFieldName())) {
            // The RCJ type has its own lock, separate from the main lock used for name, spec and
            // unit.
            return canEdit && element instanceof Material && !((Material) element).isRcjLocked();
        }

        //厂商：未锁定且不是GJ_CONTAINS过滤时可编辑
        if (StringUtil.sameStr("mateProvName", getFieldName())) {
            return canEdit && element instanceof Material && !((Material) element).isProvLocked()
                    && materialComposite.getFilter() != MaterialFilterType.GJ_CONTAINS;
        }

        //系统材料不让改材料类型
        if (StringUtil.sameStr("mateType", getFieldName())) {
            Material mate = (Material) element;
            // Depends only on the material source, not on the canEdit flag.
            return mate.getMateSrc() != MateSource.SYSMate;
        }
        //只有主材可编辑
        if (StringUtil.sameStr("fxCoef", getFieldName())
                || StringUtil.sameStr("standardPrice", getFieldName())
                || StringUtil.sameStr("confirmPrice", getFieldName())) {
            Material mate = (Material) element;
            // With no active project, being a main material is enough. With one, the project must
            // also be is17CostQuota.
            Project project = ProjectHelperManager.getInstance().getActiveProject();
            //没有活动项目时
            if (project == null) {
                return canEdit && mate.isMainMate();
            }
            return canEdit && mate.isMainMate() && project.is17CostQuota();
        }
        // Any other field needs both the base class rule and the shared flag.
        return super.canEdit(element) && canEdit;
    }

    /**
     * 设置是否能编辑
     *
     * @param canEdit true：可以编辑
     */
    @Override
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * 燃供机储数组
     *
     * @param isXMRGJCNames 是否是项目
     * @return 燃供机储数组
     */
    private String[] getRGJCNames(boolean isXMRGJCNames) {
        // Assumes an active project exists.
        PolicyExecutor executor = ProjectHelperManager.getInstance().getActiveProject().getExecutor();

        String[] rgjcNames = null;

        if (!isXMRGJCNames) {
            rgjcNames = executor.getRGJCNames();
        } else {
            rgjcNames = executor.getXMRGJCNames();
        }

        int len = rgjcNames.length;
        // Lists of zero or one name are returned unchanged. Longer ones get an empty first entry,
        // so ["A","B"] becomes ["","A","B"].
        if (len <= 1) {
            return rgjcNames;
        }

        String[] result = new String[len + 1];
        result[0] = "";
        int i = 1;

        for (String name : rgjcNames) {
            result[i++] = name;
        }

        return result;
    }

    /**
     * 获取单元格编辑器
     *
     * @param element 数据对象
     * @return 单元格编辑器
     */
    @Override
    public CellEditor getCellEditor(Object element) {
        // Editors are parented to the composite's grid, and the cost item feeds the unit list.
        Grid grid = materialComposite.getGridTreeViewer().getGrid();
        CostItem costItem = materialComposite.getCostItem();
        //厂商：下拉框编辑
        if ("mateProvName".equals(getFieldName()) || "materialAudit.auditProvider".equals(getFieldName())) {
            // The provider list is recomputed on every request and pushed into the reused combo.
            String[] mates = getMateProvArray();
            if (comboEditorProvider == null) {
                comboEditorProvider = new ComboBoxTextCellEditor(grid, mates);
                // Only newly created combos are registered with the viewer. The unit combo and the
                // dialog editors are not registered here.
                gridTreeViewer.addNewCellEditor(comboEditorProvider);
            }
            comboEditorProvider.setItems(mates);
            return comboEditorProvider;
        }
        //人材机类型：下拉框编辑
        if ("RCJType".equals(getFieldName())) {
            if (comboEditorRCJType == null) {
                comboEditorRCJType = new ComboBoxTextCellEditor(grid, MaterialTypeUtil.DISPLAY_RCJ_TYPE);
                gridTreeViewer.addNewCellEditor(comboEditorRCJType);
            }
            return comboEditorRCJType;
        }
        //燃供机储:下拉框编辑
        if ("compareType".equals(getFieldName())) {
            if (comboCompareType == null) {
                // Items are fixed at creation from the executor's names. The extra constructor
                // argument is passed through unchanged.
                comboCompareType = new ComboBoxTextCellEditor(grid, getRGJCNames(false), 8);
                gridTreeViewer.addNewCellEditor(comboCompareType);
            }
            return comboCompareType;
        }

        //项目燃供机储:下拉框编辑
        if ("xmCompareType".equals(getFieldName())) {
            if (comboXmCompareType == null) {
                comboXmCompareType = new ComboBoxTextCellEditor(grid, getRGJCNames(true), 8);
                gridTreeViewer.addNewCellEditor(comboXmCompareType);
            }
            return comboXmCompareType;
        }

        //材料类型编辑
        if ("mateTag".equals(getFieldName())) {
            if (cllxDialogCellEditor == null) {
                cllxDialogCellEditor = new CLLXDialogCellEditor(grid);
                cllxDialogCellEditor.setRefreshHandler(this.materialComposite);
            }
            // One dialog editor is shared by all rows, so it is rebound to the current material on
            // each request.
            cllxDialogCellEditor.setMaterial((Material) element);
            return cllxDialogCellEditor;
        }
        if ("calcUnit".equals(getFieldName())) {
            if (comboUnits == null) {
                comboUnits = new ComboBoxTextCellEditor(grid, new String[0]);
            }
            // Units are reloaded from the current cost item every time, unlike the type combos.
            comboUnits.setItems(ListingUtil.getSystemUnits(costItem).toArray(new String[0]));
            return comboUnits;
        }
        //工料机类型：对话框编辑
        if (StringUtil.sameStr("mateType", getFieldName())) {
            if (mateTypeCellEditor == null) {
                // The first request passes the material to the constructor, and later requests
                // rebind it with setMaterial.
                mateTypeCellEditor = new SelectMateTypeDialogCellEditor(materialComposite.getGridTreeViewer(),
                        (Material) element);
            } else {
                mateTypeCellEditor.setMaterial((Material) element);
            }
            return mateTypeCellEditor;
        }

        //其他类型编辑
        return super.getCellEditor(element);
    }

    /**
     * 获取供应商可选择的列表
     *
     * @return the mateProvArray
     */
    private String[] getMateProvArray() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            // Returns null when there is no active project. The provider combo then receives null
            // items.
            return null;
        }
        IProjectParam projParam = project.getProjectParam();
        return MateProviderUtil.getShowMatePrivider(projParam);
    }

    /**
     * 刷新并选中修改后的材料
     *
     * @param mate 材料
     * @param topIndex 头行
     * @param initIndex 初始指定行
     */
    private void refreshNSel(Material mate, int topIndex, int initIndex) {
        //记录刷新之前的焦点列
        GridColumn focusCol = grid.getFocusColumn();
        // The refresh can rebuild grid items, so the focus column is read first and the item is
        // looked up again afterwards.
        materialComposite.gridRefresh();
        GridItem item = GridUtil.findItem(grid, mate);
        // Returns quietly when the material is no longer shown, no column had focus, or that
        // column is now hidden.
        if (item == null) {
            return;
        }

        if (focusCol == null) {
            return;
        }

        if (!focusCol.isVisible()) {
            return;
        }

        grid.setFocusColumn(focusCol);
        grid.setFocusItem(item);
        grid.showItem(item);

        //点亮
        Point focusCell = grid.getFocusCell();
        if (focusCell != null) {
            grid.selectCell(focusCell);
        }

        // Keeps the row at the same screen offset. With top 10 and initial row 15, a move to 18
        // sets top to 13, and a move to 12 sets top to 12 − 5 = 7. If the row would land above the
        // top, the scroll is left as it is. An initial row of −1 counts as a move down.
        int index = grid.indexOf(item);
        if (index > initIndex) {
            int inc = index - initIndex;
            grid.setTopIndex(topIndex + inc);
        } else {
            int iinc = initIndex - topIndex;
            if (index > iinc) {
                grid.setTopIndex(index - iinc);
            }
        }
    }

    /**
     * 获取刚修改的材料
     *
     * @return the newMate
     */
    public Material getNewMate() {
        // Null until the first edit that completes the general setValue path.
        return newMate;
    }
}
