/*
 * An Equipment whose name, spec, unit, prices, quantity, provider and ERP fields are read from, or
 * written to, a bound Material; several setters do nothing. Changing the inclusion flag or the
 * transport fee rate writes the material and sends a recalculation message to each of the
 * material's observers, but only when the value actually differs. directSetAddToTotal and
 * setEquipNeedsAddToTotal are narrower variants that skip some of these steps. code and subCode
 * hold a copy that is taken only when markMateCodes is called.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

/**
 * 绑定材料的系统设备，大部分属性直接读写所绑定的材料
 */
public class MateEquipment extends Equipment {
    private String code;// 材料国标号
    private String subCode;// 材料国标辅助号
    private String deviceCode;// 无绑定材料时的备用编码
    /**
     * Most accessors dereference this without a null check, so a material must be bound before
     * they are used.
     */
    private Material material;

    public MateEquipment() {
    }
    

    /**
     * Narrows the return type, so filterSysEquipments gets a MateEquipment without a cast.
     */
    @Override
    public MateEquipment clone() throws CloneNotSupportedException {
        return (MateEquipment) super.clone();
    }

    public MateEquipment(Material material) {
        bind(material);
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * A null argument leaves any earlier binding in place. material is assigned first because
     * setNeedsAddToTotal writes to it. A material with no stored flag takes the entry's flag;
     * otherwise the entry adopts the material's flag.
     */
    public void bind(Material material) {
        if (material == null)
            return;
        this.material = material;
        if (material.isEquipAddTotal() == null) {
            // equip新加
            material.setEquipAddTotal(isNeedsAddToTotal());
        } else
            setNeedsAddToTotal(material.isEquipAddTotal());// 回指
    }

    /**
     * The material's display code takes precedence; deviceCode is used only when no material is
     * bound.
     */
    @Override
    public String getDeviceCode() {
        if (material != null) {
            return material.getDispCode();
        }
        return deviceCode;// 无材料时的备用
    }

    @Override
    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    

    @Override
    public String getName() {
        return material.getName();
    }

    /**
     * Ignored, because getName always reads the material's name.
     */
    @Override
    public void setName(String name) {

    }

    @Override
    public String getSpec() {
        return material.getMspec();
    }

    @Override
    public void setSpec(String spec) {

    }

    @Override
    public String getUnit() {
        return material.getCalcUnit();
    }

    @Override
    public void setUnit(String unit) {

    }

    @Override
    public double getPrice() {
        return material.getMarketPrice();
    }

    /**
     * Writes the market price on the material itself, so anything reading that material sees the
     * new value.
     */
    @Override
    public void setPrice(double price) {
        material.setMarketPrice(price);
    }
    
    @Override
    public double getATMarketPrice() {
        return material.getaTMarketPrice();
    }

    @Override
    public void setATMarketPrice(double aTMarketPrice) {
        material.setaTMarketPrice(aTMarketPrice);
    }

    /**
     * The quantity comes from the material's usage for the cost item, which is why modifyQty does
     * nothing.
     */
    @Override
    public double getQty(long costItemId) {
        return material.getAllQty(costItemId);

    }

    @Override
    public void modifyQty(CostItem target, double qty) {// do nothing
    }

    @Override
    public MateProvider getProvider() {
        return material.getMateProv();
    }

    @Override
    public void setProvider(MateProvider provider) {
        material.setMateProv(provider);
    }

    @Override
    public boolean isJGEquip() {
        return material.isJg();
    }

    /**
     * Takes a copy; later changes to the material's codes show up only after this is called again.
     */
    public void markMateCodes() {
        code = material.getCode();
        subCode = material.getSubCode();
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    /**
     * Acts only on a change. If the current flag is false, setting it to true updates the entry
     * and the material and then notifies observers; setting true again does nothing.
     */
    @Override
    public void setNeedsAddToTotal(boolean needsAddToTotal) {
        if (isNeedsAddToTotal() != needsAddToTotal) {
            super.setNeedsAddToTotal(needsAddToTotal);
            material.setEquipAddTotal(needsAddToTotal);
            // 通知观察者
            calcNotify();
        }
    }

    /**
     * Each observer of the material receives calcNotify with UPMSG_TYPE.
     */
    private void calcNotify() {
        List<IMessage> observerList = material.getObserverList();
        for (IMessage observer : observerList) {
            observer.calcNotify(material, IMessage.MsgType.UPMSG_TYPE);// 通知材料的观察者重新计算
        }
    }

    @Override
    public void notifyAuditCalc(IMessage.MsgType msgType) {
        material.notifyAuditCalc(msgType);// 简单转化
    }

    /**
     * 只设置标志，不回写材料，也不通知计算
     */
    public void directSetAddToTotal(boolean value) {
        super.setNeedsAddToTotal(value);
    }

    /**
     * Plain assignment; unlike bind, the flag is not synchronised with the material.
     */
    public void setMaterial(Material material) {
        this.material = material;
    }


    @Override
    public double getTransFeeRate() {
        return material.getTransFeeRate();
    }


    @Override
    public void setTransFeeRate(final double transFeeRate) {
        // Compared with sameDouble, so a value equal under that test neither writes to the
        // material nor notifies.
        if (!NumberUtil.sameDouble(this.getTransFeeRate(), transFeeRate)) {
            material.setTransFeeRate(transFeeRate);
            // 通知观察者
            calcNotify();
        }

    }

    /**
     * Changes only the entry's flag and leaves the material's stored flag untouched, yet still
     * notifies observers. syncFrom uses it for materials that no longer qualify.
     */
    public void setEquipNeedsAddToTotal(boolean value) {
        if (isNeedsAddToTotal() != value) {
            super.setNeedsAddToTotal(value);
            calcNotify();
        }
    }

    @Override
    public void mergeAuditUsage() {
        // No audit means nothing to merge. On first use an empty usage is created, so the material
        // always has a target to merge into.
        if (equipmentAudit == null) {
            return;
        }
        MaterialUsage auditUsage = equipmentAudit.getAuditUsage();
        if (auditUsage == null) {
            auditUsage = new MaterialUsage();
            equipmentAudit.setAuditUsage(auditUsage);
        }
        material.mergeToEquipAuditUsage(auditUsage);
    }

    @Override
    public String getErpCode() {
        return material.getErpCode();
    }


    @Override
    public String getMarketPriceInfo() {
        return material.getMarketPriceInfo();
    }


    @Override
    public void setErpCode(String erpCode) {
        material.setErpCode(erpCode);
    }


    @Override
    public void setMarketPriceInfo(String marketPriceInfo) {
        material.setMarketPriceInfo(marketPriceInfo);
    }

    @Override
    public void setBTMarketPrice(double bTMarketPrice) {
    }

    @Override
    public void setZZSRate(double zzsRate) {
    }

    @Override
    public void setSource(String source) {
    }


    @Override
    public void setErpRemark(String erpRemark) {
        // Unlike most accessors here, these two ERP remark methods tolerate an unbound material.
        if (material != null) {
            material.setErpRemark(erpRemark);
        }
    }

    @Override
    public String getErpRemark() {
        if (material != null) {
            return material.getErpRemark();
        }
        return null;
    }


}
