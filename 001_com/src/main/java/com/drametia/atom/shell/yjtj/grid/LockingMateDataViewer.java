/*
 * Supplies cell values for the material locking grid and applies market price edits. getFieldValue
 * maps column field names to material values and hands unknown names to the superclass. Only a
 * marketPrice edit changes anything. It is validated, the old price is backed up, the new price is
 * applied across the project through ModifyMaterialHandler, the resulting material is locked, the
 * project is recalculated and the parent composite refreshes its prices.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.yjtj.LockingMateComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class LockingMateDataViewer extends EasyDataViewer {

    /** 上级GRID */
    private LockingMateComposite parentShell;

    /**
     * 构造函数
     */
    public LockingMateDataViewer(LockingMateComposite parentShell) {
        super();
        // The owning LockingMateComposite supplies the target value check and the price refresh
        // after an edit.
        this.parentShell = parentShell;
    }

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // Every row must be a Material, because the cast runs before any field name is checked.
        Material material = (Material) obj;
        if ("dispCode".equals(fieldName)) {
            return material.getDispCode();
        } else if ("RCJType".equals(fieldName)) {
            return StringUtil.getStringWhetherNull(MaterialTypeUtil.getTypeText(material.getRCJType()));
        } else if ("mateProvName".equals(fieldName)) {
            return material.getMateProvName();
        } else if ("backPrice".equals(fieldName)) {
            Double backupMarketPrice = material.getBackupMarketPrice();
            // Shows the price saved at the first edit, or the current market price when no edit
            // has saved one.
            return backupMarketPrice == null ? material.getMarketPrice() : backupMarketPrice.doubleValue();
        } else if ("marketPrice".equals(fieldName)) {
            return material.getMarketPrice();
        } else if ("allQty".equals(fieldName)) {
            return material.getAllQty(0);
        } else if ("totalPrice".equals(fieldName)) {
            return FuncMath.roundFloatTo((material.getMarketPrice() * material.getAllQty(0)), -2);
        } else if ("mainMate".equals(fieldName)) {
            return material.isMainMate() ? "√" : "";
        }
        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public RefreshType setFieldValue(Object element, String fieldName, Object value) {
        if ("marketPrice".equals(fieldName)) {
            if (!(element instanceof Material)) {
                return RefreshType.NONE;
            }
            return setPriceValue((Material) element, String.valueOf(value));
        }

        return RefreshType.NONE;
    }

    /**
     * 价格调整
     */
    private RefreshType setPriceValue(Material material, String value) {
        // Each failed check returns NONE and leaves the price alone. The material must belong to a
        // Project tree, the text must pass isExpok, and isQuotaRGFMaterial must be false.
        IBaseItem root = material.getRoot();
        if (!(root instanceof Project)) {
            return RefreshType.NONE;
        }
        ModifyMaterialHandler mateHandler = new ModifyMaterialHandler();
        if (!mateHandler.isExpok(value)) {
            return RefreshType.NONE;
        }

        if (material.isQuotaRGFMaterial()) {
            return RefreshType.NONE;
        }

        // The backup is taken only once, before the first change, so backPrice keeps the original
        // price across later edits. It is stored even when a later check below returns NONE.
        if (material.getBackupMarketPrice() == null) {
            material.setBackupMarketPrice(material.getMarketPrice());
        }

        Project project = (Project) root;
        value = (String) mateHandler.setPriceValue(value);
        // The converted text must parse as a double. Entering the current price, such as 12.5 when
        // the market price is 12.5, returns NONE without changes.
        if (NumberUtil.sameDouble(material.getMarketPrice(), Double.valueOf(value))) {
            return RefreshType.NONE;
        }

        if (!parentShell.hasTargetValue()) {
            DialogAssistant.openInfomation("目标造价没值，无法修改价格！");
            return RefreshType.NONE;
        }

        // The material is unlocked while the change is applied. The material the handler returns,
        // which may be a different object, is locked afterwards.
        material.setLocked(false);
        MaterialConfig config = new MaterialConfig();
        config.setCostItem(project);
        config.setProp(mateHandler.getProp("marketPrice"));
        config.setMate(material);
        config.setRange(ApplyRange.PROJECT);
        config.setValue(value);
        config.setApplyToBCP(true);

        Material newMate = mateHandler.modifyRangeProjectMate(config, false);
        newMate.setLocked(true);
        // Recalculation comes before the composite refresh, so the refreshed grid shows the
        // recalculated values.
        project.calc();
        // 重新计算后刷新所有价格
        parentShell.refreshAllPrice();
        return RefreshType.CELL;
    }

}
