/*
 * Flat snapshot of one equipment item as it stands inside one cost item. from() builds it: it
 * copies the descriptive fields, computes the transport-inclusive price and a rounded total for
 * the given cost item id and, when the item has an EquipmentAudit, fills in the audit quantity,
 * price, total and difference. Without audit data those fields keep their defaults of 0, false and
 * null. transToUserEquip and transToAuditUserEquip copy only the editable fields back into new
 * objects, so computed values such as totals, quantities and the audit difference are not carried
 * back.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.MateProvider;

public class EquipModel extends BaseItem {
    private String name;        /** 工料机名称 */
    private String code;        /** 工料机编号 */
    private String spec;        /** 工料机规格 */
    private String unit;        /** 工料机单位 */
    private double price;       /** 工料机价格 */
    private double allPrice;    /** 工料机价格(含运费) --含运费 == price * (1+transFeeRate*0.01)  */
    private double atMarketPrice;  /** 工料机A材市场价格 */
    /**
     * Quantity under the single cost item id given to from(), not a total over the project.
     */
    private double qty;         /** 工料机数量 */
    private String erpCode;

    private String marketPriceInfo;

    /**
     * Transport fee rate in percent. from() scales price by 1 + 0.01 * rate, so a rate of 5 turns
     * a price of 100 into an allPrice of 105.
     */
    private double transFeeRate;

    private boolean needsAddToTotal;    /** 是否需要记入总价 */
    private double ctrlPrice;   /** 甲供材料价格 */
    private MateProvider mateProvider;  /** 主材供应商 */

    private double auditAllQty;         /** 审计单位 审计数量*/
    private double auditPrice;          /** 审计单位 审计价格*/
    private double auditTotalPrice;     /** 审计单位 审计合总价 -- 审计单位*/
    private double auditDiff;           /** 审计单位 审计 -- 造价单位 之差*/
    /**
     * Filled from Equipment.getAllTotal for the cost item, so it includes the transport fee.
     * auditDiff is computed as this value minus the audit total.
     */
    private double totalPrice;          /** 工料机合计价格 */
    private boolean auditNeedsAddToTotal;   /** 审计单位 审计是否需要记入总价 */
    private MateProvider auditProvider; /** 审计单位 审计方，主材供应商 */
    private boolean isMateEquip;        /** 是否是要材机*/
    private String erpRemark;           /** ERP标准*/

    public double getAuditPrice() {
        return auditPrice;
    }

    public void setAuditPrice(double auditPrice) {
        this.auditPrice = auditPrice;
    }

    public double getAuditTotalPrice() {
        return auditTotalPrice;
    }

    public void setAuditTotalPrice(double auditTotalPrice) {
        this.auditTotalPrice = auditTotalPrice;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public MateProvider getMateProvider() {
        return mateProvider;
    }

    public void setMateProvider(MateProvider mateProvider) {
        this.mateProvider = mateProvider;
    }

    /**
     * Returns an empty string instead of null when no provider is set, so callers can display it
     * directly.
     */
    public String getMateProviderName() {
        if (this.mateProvider == null) {
            return "";
        }
        return mateProvider.getName();
    }

    public boolean isNeedsAddToTotal() {
        return needsAddToTotal;
    }

    public void setNeedsAddToTotal(boolean needsAddToTotal) {
        this.needsAddToTotal = needsAddToTotal;
    }

    public double getCtrlPrice() {
        return ctrlPrice;
    }

    public void setCtrlPrice(double ctrlPrice) {
        this.ctrlPrice = ctrlPrice;
    }

    public double getAtMarketPrice() {
        return atMarketPrice;
    }

    public void setAtMarketPrice(double atMarketPrice) {
        this.atMarketPrice = atMarketPrice;
    }

    /**
     * Delegates with the cost item's id, the key used for the per-item quantity and total lookups.
     */
    public static EquipModel from(Equipment equipment, CostItem costItem) {
        return from(equipment, costItem.getId());
    }

    public String getErpRemark() {
        return erpRemark;
    }

    public void setErpRemark(String erpRemark) {
        this.erpRemark = erpRemark;
    }

    /**
     * Quantity, total and audit quantity are all read for this one cost item id. The descriptive
     * fields are copied as the equipment returns them.
     */
    public static EquipModel from(Equipment equipment, long cItemId) {
        EquipModel model = new EquipModel();
        model.setName(equipment.getName());
        model.setCode(equipment.getDeviceCode());
        model.setSpec(equipment.getSpec());
        model.setUnit(equipment.getUnit());
        model.setPrice(equipment.getPrice());
        model.setErpCode(equipment.getErpCode());
        model.setErpRemark(equipment.getErpRemark());
        model.setMarketPriceInfo(equipment.getMarketPriceInfo());
        model.setTransFeeRate(equipment.getTransFeeRate());
        // True only for a MateEquipment. A UserEquipment or any other subclass gives false.
        model.setMateEquip(equipment instanceof MateEquipment);
        // Example: quantity 2, transport rate 5 and price 100 give getAllTotal = 2 * 1.05 * 100 =
        // 210, which is rounded again here.
        double totalPrice = FuncMath.roundFloatTo(equipment.getAllTotal(cItemId), -2);
        model.setTotalPrice(totalPrice);
        // Computed here from price and rate alone, so it does not depend on the quantity. Price
        // 100 at rate 5 gives 105.
        model.setAllPrice(FuncMath.roundFloatTo(equipment.getPrice()*(1+0.01*equipment.getTransFeeRate()), -2));
        model.setAtMarketPrice(equipment.getATMarketPrice());
        model.setQty(equipment.getQty(cItemId));
        model.setNeedsAddToTotal(equipment.isNeedsAddToTotal());
        model.setCtrlPrice(equipment.getCtrlPrice());
        model.setMateProvider(equipment.getProvider());

        EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
        // Early return: the audit quantity, price, total, difference, flag and provider stay at 0,
        // false or null.
        if (equipmentAudit == null) {
            return model;
        }
        double auditAllQty = equipmentAudit.getAuditAllQty(cItemId);
        model.setAuditAllQty(auditAllQty);
        double auditPriceValue = equipmentAudit.getAuditPrice();
        // The stored audit price is rounded, but the unrounded value is used for the audit total
        // below.
        model.setAuditPrice(FuncMath.roundFloatTo(auditPriceValue, -2));

        // Audit quantity times audit price, with no transport-fee factor. An audit quantity of 2
        // at price 95 gives 190.
        double auditTotalPrice = FuncMath.roundFloatTo(auditAllQty * auditPriceValue , -2);
        model.setAuditTotalPrice(auditTotalPrice);
        model.setAuditNeedsAddToTotal(equipmentAudit.isNeedAddToAuditTotal());
        model.setAuditProvider(equipmentAudit.getAuditProvider());
        // Both operands are already rounded. With the numbers above, 210 - 190 = 20; a positive
        // value means the cost-side total is higher than the audit total.
        model.setAuditDiff(FuncMath.roundFloatTo(totalPrice -
                auditTotalPrice, -2));
        return model;
    }

    /**
     * Only the editable fields are set on the new UserEquipment. Quantity, totalPrice, allPrice,
     * atMarketPrice, erpRemark and all audit values are not.
     */
    public UserEquipment transToUserEquip() {
        UserEquipment userEquipment = new UserEquipment();
        userEquipment.setName(this.name);
        userEquipment.setDeviceCode(this.code);
        userEquipment.setSpec(this.spec);
        userEquipment.setUnit(this.unit);
        userEquipment.setPrice(this.price);
        userEquipment.setTransFeeRate(this.transFeeRate);
        userEquipment.setNeedsAddToTotal(this.needsAddToTotal);
        userEquipment.setCtrlPrice(this.ctrlPrice);
        userEquipment.setProvider(this.mateProvider);
        userEquipment.setErpCode(erpCode);
        userEquipment.setMarketPriceInfo(this.marketPriceInfo);

        return userEquipment;
    }

    /**
     * Only the audit price, audit provider and add-to-audit-total flag are set. The audit
     * quantity, audit total and difference held here are not passed on.
     */
    public EquipmentAudit transToAuditUserEquip() {
        EquipmentAudit equipmentAudit = new EquipmentAudit();
        equipmentAudit.setAuditPrice(this.auditPrice);
        equipmentAudit.setAuditProvider(this.auditProvider);
        equipmentAudit.setNeedAddToAuditTotal(this.auditNeedsAddToTotal);
        return equipmentAudit;
    }

    public double getTransFeeRate() {
        return transFeeRate;
    }

    public void setTransFeeRate(double transFeeRate) {
        this.transFeeRate = transFeeRate;
    }

    public void setAllPrice(double allPrice) {
        this.allPrice = allPrice;
    }

    public double getAllPrice() {
        return allPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setAuditAllQty(double auditAllQty) {
        this.auditAllQty = auditAllQty;
    }

    public double getAuditAllQty() {
        return auditAllQty;
    }

    public MateProvider getAuditProvider() {
        return auditProvider;
    }

    public void setAuditProvider(MateProvider auditProvider) {
        this.auditProvider = auditProvider;
    }

    public boolean isAuditNeedsAddToTotal() {
        return auditNeedsAddToTotal;
    }

    public void setAuditNeedsAddToTotal(boolean auditNeedsAddToTotal) {
        this.auditNeedsAddToTotal = auditNeedsAddToTotal;
    }

    public void setAuditDiff(double auditDiff) {
        this.auditDiff = auditDiff;
    }

    public double getAuditDiff() {
        return auditDiff;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setMateEquip(boolean isUserEquip) {
        this.isMateEquip = isUserEquip;
    }

    public boolean isMateEquip() {
        return isMateEquip;
    }

    public String getErpCode() {
        return erpCode;
    }

    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }

    public String getMarketPriceInfo() {
        return marketPriceInfo;
    }

    public void setMarketPriceInfo(String marketPriceInfo) {
        this.marketPriceInfo = marketPriceInfo;
    }
}
