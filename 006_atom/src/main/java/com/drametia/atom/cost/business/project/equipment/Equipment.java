/*
 * Abstract base for an equipment item. Subclasses supply the identity, price, provider,
 * per-cost-item quantity and transport fee rate. The base holds the add-to-total flag (true by
 * default), the control price, optional audit data and a JSON bag of extension properties keyed by
 * section. getAllTotal combines the subclass's quantity, rate and price into a total for one cost
 * item. The "SL" section of the bag stores the isZD flag and basePrice, which are read back
 * through isZDItem and getBasePrice.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.MateProvider;

/**
 * 工料机基类
 */
public abstract class Equipment implements Cloneable {
    /** 此工料机是否需要记入总价 */
    private boolean needsAddToTotal = true;
    /** 甲供材料的控制价格 */
    private double ctrlPrice;

    /** 审计单位 审计工料机数据*/
    protected EquipmentAudit equipmentAudit;

    /** 工料机扩展数据 */
    protected JSONObject extendProps;

    /**
     * Deep-copies the audit data, so editing the clone's audit leaves the original alone.
     * extendProps is copied by reference, so the clone and the original share one JSONObject, and
     * setExtendProp on either changes both.
     */
    @Override
    public Equipment clone() throws CloneNotSupportedException {
        Equipment equiment = (Equipment) super.clone();
        if (equipmentAudit != null) {
            equiment.equipmentAudit = equipmentAudit.clone();
        }
        return equiment;
    }

    /** 工料机编号 */
    public abstract String getDeviceCode();
    /** 工料机编号 */
    public abstract void setDeviceCode(String deviceCode);

    /** 工料机名称 */
    public abstract String getName();
    /** 工料机名称 */
    public abstract void setName(String name);

    /** 工料机规格 */
    public abstract String getSpec();
    /** 工料机规格 */
    public abstract void setSpec(String spec);

    /** 工料机单位 */
    public abstract String getUnit();
    /** 工料机单位 */
    public abstract void setUnit(String unit);

    /** 工料机单价 */
    public abstract double getPrice();
    /** 工料机当前A材市场价格 */
    public abstract double getATMarketPrice();

    public abstract void setATMarketPrice(double atMarketPrice);
    public abstract void setBTMarketPrice(double btMarketPrice);
    public abstract void setZZSRate(double zzsRate);
    public abstract void setSource(String source);

    /** 工料机单价 */
    public abstract void setPrice(double price);

    /** 获取工料机在某个项目中的工程量 */
    public abstract double getQty(long id);

    /**
     * 变更工料机工程量
     */
    public abstract void modifyQty(CostItem costItem, double qty);

    public abstract MateProvider getProvider();

    public abstract void setProvider(MateProvider provider);

    /** 工料机是否需要记入总价 */
    public boolean isNeedsAddToTotal() {
        return needsAddToTotal;
    }

    /** 工料机是否需要记入总价 */
    public void setNeedsAddToTotal(boolean needsAddToTotal) {
        this.needsAddToTotal = needsAddToTotal;
    }

    /** 工料机甲供材料价格 */
    public double getCtrlPrice() {
        return ctrlPrice;
    }

    /** 工料机甲供材料价格 */
    public void setCtrlPrice(double ctrlPrice) {
        this.ctrlPrice = ctrlPrice;
    }

    public abstract boolean isJGEquip();

    /** 工料机总费用(含运费) */
    public double getAllTotal(long costItemId) {
        // Quantity times (1 + rate / 100) times price, rounded with FuncMath.roundFloatTo at -2.
        // Quantity 2, rate 5 and price 100 give 210, and a zero quantity for that cost item gives
        // 0.
        return FuncMath.roundFloatTo(getQty(costItemId)*(1+0.01*getTransFeeRate())*getPrice(), -2);
    }

    /** 触发重新审计计量*/
    public abstract void notifyAuditCalc(IMessage.MsgType msgType);

    /** 工料机运费率 */
    public abstract double getTransFeeRate();
    /** 工料机运费率 */
    public abstract void setTransFeeRate(double transFeeRate);

    /** 工料机审计数据 */
    public EquipmentAudit getEquipmentAudit() {
        // Null when the item has no audit data. EquipModel.from and EquipmentFilterHelper both
        // check for that before reading audit quantities.
        return equipmentAudit;
    }

    public void setEquipmentAudit(EquipmentAudit equipmentAudit) {
        this.equipmentAudit = equipmentAudit;
    }

    /**
     * 审计工程量数据合并
     */
    public abstract void mergeAuditUsage();

    public abstract String getErpCode();
    public abstract void setErpCode(String erpCode);
    public abstract String getErpRemark();
    public abstract void setErpRemark(String erpRemark);
    public abstract String getMarketPriceInfo();
    public abstract void setMarketPriceInfo(String marketPriceInfo);

    /**
     * 获取拓展属性
     */
    public JSONObject getExtendProp(String extendKey) {
        // Returns null when no bag exists yet or nothing is stored under the key.
        if (extendProps == null) {
            return null;
        }
        return extendProps.getJSONObject(extendKey);
    }

    /**
     * 设置拓展属性
     */
    public void setExtendProp(JSONObject extend, String extendKey) {
        // Creates the bag on the first write. Any existing value under the same key is replaced.
        if (extendProps == null) {
            extendProps = new JSONObject();
        }
        extendProps.put(extendKey, extend);
    }

    public JSONObject getExtendProps() {
        return extendProps;
    }

    public void setExtendProps(JSONObject extendProps) {
        this.extendProps = extendProps;
    }

    /**
     * 是否绑定了政定
     */
    public boolean isZDItem() {
        // Reads as false when the SL section or its isZD entry is missing.
        JSONObject extendProp = getExtendProp("SL");
        if (extendProp != null && extendProp.containsKey("isZD")) {
            return extendProp.getBoolean("isZD");
        }
        return false;
    }

    public Double getBasePrice() {
        JSONObject extendProp = getExtendProp("SL");
        if (extendProp != null && extendProp.containsKey("basePrice")) {
            // A missing section or entry reads as 0.0 rather than null, so an absent base price
            // and a base price of zero look the same to callers.
            return extendProp.getDouble("basePrice");
        }
        return 0.0;
    }


    public void setZD(Object siZD) {
        // Reuses the existing SL section so its other entries, such as basePrice, survive. Writing
        // it back through setExtendProp is what stores a newly created section in the bag.
        JSONObject extendProp = getExtendProp("SL");
        if (extendProp == null) {
            extendProp = new JSONObject();
        }
        extendProp.put("isZD", siZD);
        setExtendProp(extendProp, "SL");
    }

    public void setBasePrice(Object element) {
        // Same read-modify-write as setZD, so an existing isZD entry is kept.
        JSONObject extendProp = getExtendProp("SL");
        if (extendProp == null) {
            extendProp = new JSONObject();
        }
        extendProp.put("basePrice", element);
        setExtendProp(extendProp, "SL");
    }


}
