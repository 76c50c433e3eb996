/*
 * Handles edits to material cells in a content grid. canEdit decides which cells may open,
 * getCellEditor supplies combo editors for the supplier name and resource type, and setValue
 * applies the new value. setValue checks the value through the material handler and sends some
 * supplier-name and type changes straight to project-level updates. Otherwise it picks an apply
 * range, from fixed rules or a confirm dialog, looks for existing materials that already carry the
 * new value, and then either swaps to one of them or changes the property in place. Each
 * successful path ends by refreshing the quota-conversion observers.
 */
package com.drametia.atom.shell.project.precision.editingsupport;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.command.quotaconv.ReplaceSelectionContentCommand;
import com.drametia.atom.shell.quotaconv.MateModifyConfirmDialog;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.quotaconv.content.ContentTableCompositeCtrl;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 说明：材料表格单元格值编辑监听
 */
public class MaterialEditingSupport extends DefaultEditingSupport
{
    /**
     * Taken from the controller at construction; it supplies the shell for dialogs, the grid for
     * editors and the observer container that is refreshed after each change.
     */
    protected ContentTableComposite parent;

    protected ContentTableCompositeCtrl ctrl;

    /**
     * Target of every modification; setQuota replaces it when the controller's quota changes.
     */
    protected Quota quota;

    /**
     * Combo editors are created on first use and registered with the viewer once, then reused for
     * every row.
     */
    private ComboBoxTextCellEditor comboEditorProvider;

    private ComboBoxTextCellEditor comboEditorRCJType;

    /**
     * Performs the actual property changes and replacements; mateHandler is obtained from it, so
     * the checks and the edits come from the same handler.
     */
    private ModifyContentHandler contentHandler;

    private ModifyMaterialHandler mateHandler;

    /**
     * 构造
     * 
     * @param dv 表格
     * @param feildName 字段
     * @param dataViewers
     * @param ctrl 功能控制器
     * @param quota 分部分项
     */
    public MaterialEditingSupport(GridTreeViewer dv, String feildName,
            Map<Class<?>, AbstractDataViewer> dataViewers, ContentTableCompositeCtrl ctrl,
            Quota quota)
    {
        super(dv, feildName, dataViewers);
        this.ctrl = ctrl;
        // The controller's current composite must be a ContentTableComposite, or the cast fails
        // here.
        this.parent = (ContentTableComposite) ctrl.getCurrentComposite();
        this.quota = quota;
        this.contentHandler = new ModifyContentHandler();
        this.mateHandler = contentHandler.getMateHandler();
    }

    /**
     * 修改表格中材料的属性值
     * 
     * @param element 修改对象
     * @param value 修改的值
     */
    @Override
    public void setValue(Object element, Object value)
    {
        //参数检查     
        if (!mateHandler.checkValue(element, value, this.getFieldName()))
        {
            // A rejected value leaves the model untouched, and this method shows no message.
            return;
        }
        // The element is assumed to be a Content; checkValue has already run, but a non-Content
        // element would still fail this cast.
        Material mate = ((Content) element).getMaterial();
        if ("RCJType".equals(this.getFieldName()))
        { //控制人材机类型        
            boolean flag = mateHandler.validateRCJType(mate, value, parent.getShell());
            if (!flag) // 控制某些类型不可修改
            {
                return;
            }
        }
        if ("jgWasteRate".equals(getFieldName()))
        { //取消地材厂商损耗率的修改
            // The quota's root must be a Project for this cast to hold.
            Project project = (Project) quota.getRoot();
            IProjectParam projectParam = project.getProjectParam();
            boolean boolParam = projectParam.getBoolParam("GD_MATE_PROVIDER");
            // With the GD_MATE_PROVIDER project parameter off, edits to this field are dropped.
            if (!boolParam)
            {//项目参数未开启时，不可修改厂商损耗率
                return;
            }
        }
        // The property path derived from the field name; every later lookup and modification uses
        // it rather than the field name.
        String prop = mateHandler.getProp(getFieldName());

        //地材特殊处理
        if (MaterialUtil.isGJMaterial(mate)
                && ("mateProvName".equals(getFieldName()) || "RCJType".equals(getFieldName())))
        {
            // For materials that MaterialUtil.isGJMaterial accepts, supplier-name and type edits
            // skip range handling and are applied at project level without touching supplementary
            // materials.
            setGJValue(mate, prop, getFieldName(), (String) value);
            return;
        }
        if ("RCJType".equals(getFieldName())
                && StringUtil.sameStrIgnoreCase("G",
                        MaterialTypeUtil.getRCJType((String) value)))
        {// 类型设置成厂商时单独处理
            // The display value is mapped through MaterialTypeUtil.getRCJType, and "G" is compared
            // ignoring case.
            setGJTypeValue(mate, prop, getFieldName(), (String) value);
            return;
        }

        //默认情况下的修改
        boolean appToBCP = true;//是否应用到补充材料
        ApplyRange range = ApplyRange.QUOTA;
        Result result = new Result();
        // Null when the property is not one that isModifyPriceProv accepts, which leaves the
        // replacement path unused.
        List<Material> materials = getSameMaterials(mate, String.valueOf(value), prop, range);

        if (!MaterialUtil.isSysCustomMate(mate) && mate.getObserverList().size() <= 1
                && isProjectRange(mate) && CollectionUtil.isEmpty(materials))
        {//本身改变的时候，不需要范围处理
            // Example: a non-custom material observed by one content, lying under monId path "0",
            // with no matching material, is changed directly at project level with no dialog.
            range = ApplyRange.PROJECT;
        }
        else if ("jgWasteRate".equals(getFieldName())
                || "material.brand.tradeMark".equals(getFieldName())
                || "material.brand.factory".equals(getFieldName()))
        {// 厂商损耗率、品牌、厂家的修改只设置到项目            
            // These three fields always go to project level without asking.
            range = ApplyRange.PROJECT;
        }
        else if (CostItemUtil.isAutoPopMateApply())
        {//询问应用范围
            boolean needCheckBCP = needCheckBCP(mate);
            MateModifyConfirmDialog confDialog =
                    new MateModifyConfirmDialog(parent.getShell(), range, getMessage(value, mate),
                            needCheckBCP);
            if (confDialog.open() != Window.OK)
            {
                return;
            }
            range = confDialog.getApplyRange();
            //非项目范围，考虑是否替换补充材料
            if (needCheckBCP && range != ApplyRange.PROJECT)
            {
                appToBCP = confDialog.isApplyToBCP();
            }
        }
        //当调整单价，供应商时，项目圈定下的同源同价材料，指引到项目范围            
        if (mateHandler.isUpUnitPrj(range))
        {
            // The first lookup used the starting range; when the final range qualifies, matches
            // are searched again under the same-source, same-price rule.
            materials = getSameMaterials(mate, String.valueOf(value), prop, range);
        }
        //转换到使用项目材料
        if (changeProjectMate(mate, range, appToBCP, materials))
        {
            parent.getObserverContainerControl().getQuotaConvertObservers().updateObservers();
            return;
        }
        //修改属性值
        if (range == ApplyRange.PROJECT)
        {
            result = contentHandler.modifyMatePropInPrj(quota, mate, prop, (String) value, appToBCP);
        }
        else
        {
            result = contentHandler.modifyMateProp(quota, mate, prop, range, (String) value, appToBCP);
        }
        if (!result.success())
        {
            // On failure the message is shown and the refresh is skipped.
            DialogAssistant.openInfomation(result.getMessage());
            return;
        }
        //刷新显示
        parent.getObserverContainerControl().getQuotaConvertObservers().updateObservers();
    }

    /**
     * 控制地材厂商类型
     * 
     * @param mate
     * @param prop
     * @param fieldName
     * @param value
     */
    private void setGJTypeValue(Material mate, String prop, String fieldName, String value)
    {
        // Both branches either assign a result or return early, so it is never read while null.
        Result result = null;
        // When one content or none observes the material, the type is changed in place at project
        // level; otherwise a clone is made so that other users keep the original.
        if (mate.getObserverList().size() <= 1)
        {
            result = contentHandler.modifyMatePropInPrj(quota, mate, prop, value, false);
        }
        else
        {
            Material cloneMate = mateHandler.cloneMaterialWithChildren(mate);
            // The clone's type is set to the literal "G" rather than the edited value.
            cloneMate.setRCJType("G"); // 克隆地材

            String message =
                    new StringBuilder().append("确认将材料[").append(mate.getName()).append("]替换为[")
                            .append(cloneMate.getName()).append("]?").toString();
            if (!DialogAssistant.openConfirm(message))
            {
                return;
            }

            //替换为克隆材料，并且处理所有关联
            ReplaceSelectionContentCommand command =
                    new ReplaceSelectionContentCommand(quota, cloneMate, mate);
            command.setRedo(true);
            // Replacing the material with its clone runs as a command through the command history
            // manager, not as a direct edit.
            result = CommandHistoryManager.getInstance().execute(command);
        }
        if (!result.success())
        {
            DialogAssistant.openInfomation(result.getMessage());
            return;
        }
        //刷新显示
        parent.getObserverContainerControl().getQuotaConvertObservers().updateObservers();
    }

    /**
     * 厂商类型或者厂商名称修改
     * 
     * @param prop
     * @param feildName
     * @param value
     */
    private void setGJValue(Material mate, String prop, String feildName, String value)
    {
        // Always applied at project level with supplementary materials excluded.
        Result result = contentHandler.modifyMatePropInPrj(quota, mate, prop, value, false);
        if (!result.success())
        {
            DialogAssistant.openInfomation(result.getMessage());
            return;
        }
        parent.getObserverContainerControl().getQuotaConvertObservers().updateObservers();
    }

    /**
     * 是否是项目范围
     * 
     * @param mate
     * @return
     */
    private boolean isProjectRange(Material mate)
    {
        if (mate == null)
        {
            return false;
        }
        // A null material counts as outside project range.
        return mate.containMonIdPath("0");
    }

    /**
     * 应用到项目范围
     * 
     * @param mate
     * @param range
     * @param appToBCP
     * @return
     */
    public boolean changeProjectMate(Material mate, ApplyRange range, boolean appToBCP, List<Material> materials)
    {
        // Returns false for null or empty input, so the caller goes on to modify the property
        // itself.
        if (CollectionUtil.isEmpty(materials))
        {
            return false;
        }
        Result result = new Result();
        if (mateHandler.isUpUnitPrj(range))
        {
            MaterialConfig config = new MaterialConfig();
            config.setApplyToBCP(appToBCP);
            config.setCostItem(quota);
            config.setMate(mate);
            // Only the first matching material is used as the replacement.
            config.setNewMate(materials.get(0));
            config.setRange(range);
            if (MaterialUtil.isSysCustomMate(mate))
            {
                result = contentHandler.replaceMateUnUnitPrj(config);
            }
            else
            {
                result = contentHandler.replaceMateByRange(config);
            }
        }
        else
        {
            result = contentHandler.replaceMateIncludeBCP(quota, materials.get(0), mate, false);
        }
        if (!result.success())
        {
            DialogAssistant.openInfomation(result.getMessage());
        }
        // Returns true whether or not the replacement succeeded; a failure has already been shown
        // to the user.
        return true;
    }

    @Override
    public boolean canEdit(Object element)
    {
        // Reverse materials are never editable, whatever the field.
        if (ReverseCLFUtil.isReverseMate(element))
        {
            return false;
        }
        // For these three fields, an element that is not a Content is not editable.
        if ("marketPrice".equals(this.getFieldName()))
        {
            // 百分比成员不允许设置市场价
            return element instanceof Content ? !((Content) element).isPercentContent() : false;
        }
        else if ("mateProvName".equals(this.getFieldName()))
        {
            return element instanceof Content ? !((Content) element).getMaterial().isProvLocked()
                    : false;
        }
        else if ("RCJType".equals(this.getFieldName()))
        {
            return element instanceof Content ? !((Content) element).getMaterial().isRcjLocked()
                    : false;
        }
        return super.canEdit(element);

    }

    @Override
    public CellEditor getCellEditor(Object element)
    {
        if ("mateProvName".equals(this.getFieldName()))
        {
            // 材料供应商名称
            String[] mateProvArray = getMateProvArray();
            // The supplier list is read again on every call so that changes to project parameters
            // show up; the editor itself is built only once.
            if (this.comboEditorProvider == null)
            {
                this.comboEditorProvider = new ComboBoxTextCellEditor(parent.getGrid(), mateProvArray);
                this.gridTreeViewer.addNewCellEditor(this.comboEditorProvider);
            }
            this.comboEditorProvider.setItems(mateProvArray);
            return this.comboEditorProvider;
        }
        else if ("RCJType".equals(this.getFieldName()))
        {// 人材机类型
            // Type choices come from the fixed DISPLAY_RCJ_TYPE list, so the items are set only
            // when the editor is created.
            if (this.comboEditorRCJType == null)
            {
                this.comboEditorRCJType =
                        new ComboBoxTextCellEditor(parent.getGrid(), MaterialTypeUtil.DISPLAY_RCJ_TYPE);
                this.gridTreeViewer.addNewCellEditor(this.comboEditorRCJType);
            }
            return this.comboEditorRCJType;
        }
        return super.getCellEditor(element);
    }

    /**
     * 获得材料供应商数组，没有活动项目的时候，返回null
     * 
     * @return 供应商数组
     */
    private String[] getMateProvArray()
    {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null)
        {
            // Callers pass this result straight into the combo editor.
            return null;
        }
        IProjectParam projectParam = project.getProjectParam();
        return MateProviderUtil.getShowMatePrivider(projectParam);
    }

    /**
     * 分部分项
     * 
     * 关联变更: 如果控制器里的分部分项发生变化，自己也随着变化.
     * 
     * @param quota
     */
    public void setQuota(Quota quota)
    {
        this.quota = quota;
    }

    /**
     * Returns true when any Content observing the material is owned by a Material of type "CB"; no
     * such content means false.
     */
    private static boolean needCheckBCP(Material mate)
    {
        List<Content> contentList =
                TypeCastUtil.filterAndCastToType(mate.getObserverList(), Content.class);
        if (CollectionUtil.isEmpty(contentList))
        {
            return false;
        }
        for (Content content : contentList)
        {
            if (!(content.getOwner() instanceof Material))
            {
                continue;
            }
            Material ownMate = (Material) content.getOwner();
            //CB是补充材料
            if ("CB".equals(ownMate.getRCJType()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: for field RCJType and value X it builds "确认修改材料【name】类型为:X". Fields other than type
     * and supplier show their raw field name.
     */
    private String getMessage(Object value, Material mate)
    {
        StringBuilder sb = new StringBuilder("确认修改材料【");
        sb.append(mate.getName()).append("】");
        if ("RCJType".equals(this.getFieldName()))
        {
            sb.append("类型为:");
        }
        else if ("mateProvName".equals(this.getFieldName()))
        {
            sb.append("供货方：");
        }
        else
        {
            sb.append(this.getFieldName()).append(":");
        }
        sb.append(value);
        return sb.toString();
    }

    /**
     * 查找与修改后的值相同的材料，用于替换当前材料
     * 
     * @param mate
     * @param value
     * @param prop
     * @param range
     * @return
     */
    public List<Material> getSameMaterials(Material mate, String value, String prop, ApplyRange range)
    {
        // Only properties that isModifyPriceProv accepts look for replacement candidates; for
        // others this returns null.
        if (!mateHandler.isModifyPriceProv(prop))
        {
            return null;
        }
        List<Material> materials = null;
        if (mateHandler.isUpUnitPrj(range))
        {//应用范围到项目时，按同源同价查找
            materials = mateHandler.getMaterialsByMainPro(mate, value, prop);
        }
        else
        {
            materials = mateHandler.getMaterialsNonSrc(mate, value, prop);
        }
        // The content is found by material code within the current quota, and the handler then
        // removes candidates it counts as useless relative to that content.
        Content searchContent = ctrl.searchContentInQuota(mate.getCode());

        mateHandler.removeUselessMaterial(materials, searchContent);

        return materials;
    }

}
