/*
 * Declares progress-settlement operations on project items. These cover creating, naming, listing
 * and removing audit flows, and reading contract values, audit quantities and ratios, and finish
 * ratios. They also cover reading and setting per-item values such as the TJ price, ZD
 * coefficient, JS price and JS source, and the lock and adjust flags. calcTJJC and calcCLJC work
 * backwards from a quota's finished quantity: the first derives the pricing node's unit price and
 * total, the second derives material prices.
 */
package com.drametia.atom.cost.business.ps.service;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;

import java.util.List;

public interface IProgressSettlementService {
    /**
     * 生成审批流程{auditName}的提交合同工程量
     * */
     void trans2Audit(BaseItem baseItem, String auditName);

    /**
     * 删除审批流程, 转变为合同工程量
     * */
    void trans2Constract(BaseItem baseItem);

    /**
     * 统计当前附带的计价tab内容的综合单价不含不分项的综合单价
     * 
     */
    double summaryFinishQty(BaseItem baseItem);

    /**
     * 统计当前附带的计价tab内容的综合合价
     * 
     * @return
     */
    double summaryFinishTotal(BaseItem baseItem);

    /**
     * 取完成比
     * */
    double getFinishRatio(BaseItem baseItem);

    /**
     * 当前bItem或parent存在的审核流程key
     * 
     * @return
     */
    List<String> getAuditNames(BaseItem baseItem);

    /**
     * 获取当前的审核流程的名字
     * */
    String getCurAuditName(BaseItem baseItem);

    /**
     * 是否存在合同内容
     * */
    boolean hasContract(BaseItem baseItem);

    /**
     * 获取合同内容
     * */
    double getContractDoubleProp(BaseItem baseItem, String prop);

    /**
     * 生成审核流程
     * 
     * @param auditKey
     * @return
     */
    boolean addAuditKey(BaseItem baseItem, String auditKey);

    /**
     * 删除一个审核流程
     * */
    void cleanAudit(BaseItem baseItem, String auditKey);

    /**
     * 获取审核比例
     * */
    double getAuditRatio(BaseItem baseItem, String auditKey);

    /**
     * 获取审核工程量
     * */
    double getPSDoubleProp(BaseItem baseItem, String auditKey);

    /**
     * 返回当前完成比
     * */
    double getCurrentRatio(BaseItem baseItem);

    /**
     * 根据定额的完成工程量,反推计价节点的综合单价,合价.该函数仅改变参数的tjprice, tjzb, tjtotal, 不会改变allmaterial和allequipment.
     * 
     * @param costItem
     */
    void calcTJJC(CostItem costItem, ValueSet summery, String classCode, CostTab costTab, IProjectParam fam);
    
    /**
     * Boolean and Double are boxed types here and in the accessors below, so each can also carry
     * null besides a value.
     */
    Boolean isListingLockConstract(Listing listing);
    
    void setListingLockConstract(BaseItem baseItem, Boolean isLock);
    
    Double getTJPrice(BaseItem baseItem);
    
    void setTJPrice(BaseItem baseItem, Double price);
    
    Double getZdCoef(BaseItem baseItem);
    
    void setZdCoef(BaseItem baseItem, Double coef);
    
    /**
     * Unlike the BaseItem-based accessors, calcZdcoef, calcTJ, getCLJC and the JS source accessors
     * take a Material.
     */
    Double calcZdcoef(Material baseItem);
    
    Double getJSPrice(BaseItem baseItem);
    
    void setJSPrice(BaseItem baseItem, Double price);
    
    Boolean isAdjustPrice(BaseItem baseItem);
    
    void setAdjustPrice(BaseItem baseItem, Boolean isAdjust);
    
    Double calcTJ(Material baseItem);
    
    /**
     * 根据定额的完成工程量, 反推材料的完成价格
     * 
     * @param costItem
     * @param isCalc
     */
    void calcCLJC(CostItem costItem, boolean isCalc);
    
    /**
     * Takes a long precision and a double coefficient in addition to the material. The interface
     * itself does not fix how either is applied.
     */
    Double getCLJC(Material baseItem, long precision, double coef);
    
    String getJsSource(Material baseItem);
    
    void setJsSource(Material baseItem, String jsSource);
}
