/*
 * Totals the wage price-difference items. After calculation it adds up the totals of its
 * RGPriceDiffSumItem children and rounds the sum to a decimal count read from the project
 * parameters. It then reports the result to the summary under its fee tag. Children are created by
 * code and name, and are later found by code ignoring case.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;

/**
 * 人工费调整价差总金额
 */
public class RGPriceDiffSum extends CostDetail{

    public RGPriceDiffSum() {
        super();
        setName("人工费价差");
    }

    @Override
    public Double getValueByName(String name) {
        // Values are resolved by the owner when it is an IScript; otherwise the result is null.
        IBaseItem baseItem = this.getOwner();
        if(baseItem instanceof IScript){
            return ((IScript) baseItem).getValueByName(name);
        }
        return null;
    }

    @Override
    protected int afterCalc(IProjectParam projParam) {
        double tmp = 0;

        // A fee tag of "XMRGFJC" switches to the parameter "XM_PDS_PRE_TOTAL". Any other tag reads
        // "PDS_PRE_TOTAL", and a missing parameter gives 0.
        String prefix = "XMRGFJC".equals(getFeeTag()) ? "XM_" : "";

        int dec = projParam.getIntParam(prefix + "PDS_PRE_TOTAL");

        if(hasChildren()){
            for(BaseItem baseItem : getChildren()){

                // Children of other types are skipped.
                if(baseItem instanceof RGPriceDiffSumItem){

                    tmp += ((RGPriceDiffSumItem) baseItem).getTotal();

                }

            }

        }

        double total = FuncMath.roundFloatTo(tmp, dec);
        this.setTotal(total);

        this.setCalced(true);

        return 0;
    }

    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {

        valueSet.add(this.getFeeTag(), this.getTotal());

    }

    public RGPriceDiffSumItem getRGPriceDiffItemByCode(String code){
        // Returns the first child whose code matches, ignoring case, or null for a null code or no
        // match.
        if(code == null){
            return null;
        }

        if(hasChildren()){
            for (BaseItem baseItem : getChildren()){

                if(baseItem instanceof RGPriceDiffSumItem){

                    RGPriceDiffSumItem temp = (RGPriceDiffSumItem)baseItem;

                    if(code.equalsIgnoreCase(temp.getCode())){
                        return temp;
                    }
                }
            }
        }else{
            return null;
        }

        return null;
    }

    public void createChild(String code, String name){
        RGPriceDiffSumItem temp = new RGPriceDiffSumItem();
        temp.setCode(code);
        temp.setName(name);

        this.add(temp);
    }

    @Override
    public String getFeeTag() {
        // Falls back to "RGFJC" when no code is set, which also selects the unprefixed precision
        // parameter in afterCalc.
        if(this.getCode() != null){
            return this.getCode();
        }
        return "RGFJC";
    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        // Builds the audit item on first notification, before delegating to the parent handler.
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }

        super.calcAuditNotify(src, msg);
    }
}
