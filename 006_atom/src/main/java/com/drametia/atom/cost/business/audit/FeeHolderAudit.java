/*
 * Runs the audit calculation for fee holders, choosing a summing path in afterCalc by item type.
 * Unit projects add up their children's audits. Spec listings add up children, extended cost
 * details, equipment fees and cost tables, then take their total against the "ZJHZ" table.
 * Projects of the S-listing calc type add up equipment, survey listings, children and cost tables
 * against the "ZCBF" table. Each of these paths writes its rounded total back under "ALL" in the
 * result value set. A second value set keeps the four fixed equipment fee codes between runs. When
 * any of them is saved, spec listing calculation restores them instead of summing the equipment
 * again.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * @className: FeeHolderAudit
 * @description: 费方的审核运算类
 */
public class FeeHolderAudit extends BaseAudit {

    /**
     * 具有不可改变性的费方取费代码
     */
    private static final String[] UNCHANGE_FEE_CODES = new String[]{"SBF","YGSBF","JGSBF","FJGSBF"};

    /**
     * tabAudit is created here and replaced by a copy in clone, so getTabAudit returns an object
     * on both new and cloned audits.
     */
    public FeeHolderAudit(){
        tabAudit = new FeeHolderCostTabAudit();
    }

    /**
     * 保存不可改变的取费代码的值
     */
    private ValueSet unchangeValueSet;
    /**
     * 如果AuditItem是IFeeHolder的实现类，tabAudit来记录费用表项的审减。
     */
    private FeeHolderCostTabAudit tabAudit;

    /**
     * @methodName getUnChangeValueSet
     * @description 获取不具有可改变性的ValueSet
     * @return com.drametia.atom.core.costlib.summary.ValueSet
     */
    public ValueSet getUnChangeValueSet() {
        // The set is created lazily on first use. clearUnchangeableSBF reads the field directly,
        // so clearing never creates it.
        if (unchangeValueSet == null){
            unchangeValueSet = new ValueSet();
        }
        return unchangeValueSet;
    }


    /**
     * @methodName getTabAudit
     * @description 获取费用表的审核运算对象
     * @return : com.drametia.atom.cost.business.audit.FeeHolderCostTabAudit
     */
    public FeeHolderCostTabAudit getTabAudit() {
        return tabAudit;
    }

    /**
     * @methodName assignAuditData
     * @description 根据原始项目构造审核数据
     * @param auditItem: 原始项目
     * @return : void
     */
    @Override
    public void assignAuditData(CostItem auditItem) {
        super.assignAuditData(auditItem);
        if (auditItem instanceof IFeeHolder) {
            // The tab audit is rebuilt from the holder's cost table template, one row audit per
            // template row code.
            tabAudit.assignAuditData(((IFeeHolder)auditItem).getCostTabTemplate());
        }
        if(auditItem instanceof SpecListing){
            // Clearing the saved fees means hasUnchangeableSBF is false on the next spec listing
            // calculation. Equipment fees are then summed fresh instead of restored from older
            // values.
            this.clearUnchangeableSBF();
        }
    }

    @Override
    public FeeHolderAudit clone() throws CloneNotSupportedException {
        // tabAudit and the saved unchangeable fees are copied here, so the clone shares neither
        // with this one. Other fields stay as super.clone left them.
        FeeHolderAudit feeHolderAudit = (FeeHolderAudit) super.clone();
        if (tabAudit != null) {
            feeHolderAudit.tabAudit = this.tabAudit.clone();
        }
        if (unchangeValueSet != null) {
            feeHolderAudit.unchangeValueSet = new ValueSet();
            unchangeValueSet.setValueTo(feeHolderAudit.unchangeValueSet);
        }
        return feeHolderAudit;
    }

    /**
     * @methodName afterCalc
     * @description 计算后按项目类型汇总
     * @param src: 对应的AuditItem
     * @param projParam: 参数环境
     * @return : int
     */
    @Override
    protected int afterCalc(CostItem src, IProjectParam projParam) {
        // Projects not of the S-listing calc type, and any other item type, fall through to the
        // base afterCalc.
        if (src instanceof UnitProject) {
            return this.unitProjectAfterCalc((UnitProject) src, projParam);
        } else if (src instanceof SpecListing){
            return this.specListingAfterCalc((SpecListing)src, projParam);
        } else if (src instanceof Project){
            Project project = (Project)src;
            if (project.isSListingCalcType()){
                // After the project summary, the base procByItemType runs in place of the base
                // afterCalc. Its result is what gets returned.
                projectAfterCalc((Project)src, projParam, "ZCBF");
                return super.procByItemType(src, projParam);
            }
        }
        return super.afterCalc(src, projParam);
    }

    /**
     * Fills the result set in a fixed order: equipment, survey listings, children, cost tables.
     * The total is then read from "ALL" and the sum table, so all four summaries must finish
     * first.
     */
    private int projectAfterCalc(Project src, IProjectParam projParam, String sumTabCode) {
        int result = 0;
        try {
            ValueSet resVal = this.getResultValueSet();
            this.summarySBF(src);
            this.summaryKCQD(src, resVal, projParam);
            this.summaryChild(src, resVal, projParam);
            this.summaryCostTabs(src, projParam, resVal);

            double tmp = 0d;

            CostTab costTab = src.getCostTabByCode(sumTabCode);
            if (costTab != null && costTab.getAudit() != null) {
                BaseAudit costTabAudit = (BaseAudit) costTab.getAudit();
                // The rule for the total works like this. If the sum table has a sum code, its
                // audit total alone is the project total. Otherwise that total is added to "ALL".
                // For example, with ALL 1000 and a table audit total of 200, the result is 200
                // with a sum code and 1200 without one.
                if (!StringUtil.isEmpty(costTab.getSumCode())) {
                    tmp = costTabAudit.getAuditTotal();
                } else {
                    tmp = ValueSetUtil.getValue("ALL", resVal) + costTabAudit.getAuditTotal();
                }
            }else{
                tmp = ValueSetUtil.getValue("ALL", resVal);
            }
            int totalDec = projParam.getAuditPrecision(src, "Total");
            // The rounded total is written back under "ALL", so parents that sum this audit see
            // the same figure as getAuditTotal.
            this.setAuditTotal(FuncMath.roundFloatTo(tmp, totalDec));
            resVal.setValue("ALL", this.getAuditTotal());
        }catch (Exception e) {
            // Any exception during summing zeroes the audit total. The method returns 0 whether or
            // not it fails.
            this.setAuditTotal(0);
            result = 0;
        }
        return result;
    }

    /**
     * @methodName summarySBF
     * @description 汇总设备的审核合价
     * @param project: 原始套价项目
     * @return : void
     */
    private void summarySBF(Project project) {
        // summarySBF keeps its own calc type guard, so it does nothing for other project types
        // even when called directly.
        if (!project.isSListingCalcType()){
            return;
        }
        List<UserEquipment> userEquipments = project.getEquipmentList().getUserEquipments();
        if (CollectionUtil.isEmpty(userEquipments)) return;
        for (UserEquipment userEquipment : userEquipments) {
            EquipmentAudit equipmentAudit = userEquipment.getEquipmentAudit();
            if (equipmentAudit == null){
                continue;
            }
            // Every equipment item adds its total for this project id to "SBGZF". ZD items also
            // add it to "ZDSBGQJF". For example, with items of 300 and 500 where the second is ZD,
            // SBGZF is 800 and ZDSBGQJF is 500.
            double allTotal = equipmentAudit.getAuditTotalPrice(project.getId());
            this.getResultValueSet().add("SBGZF", allTotal);
            if (userEquipment.isZDItem()){
                this.getResultValueSet().add("ZDSBGQJF", allTotal);
            }
        }
    }

    /**
     * @methodName summaryKCQD
     * @description 汇总勘察清单的审核合计
     * @param project:
     * @param resVal:
     * @param projParam:
     * @return : void
     */
    private void summaryKCQD(Project project, ValueSet resVal, IProjectParam projParam) {
        if (!project.isSListingCalcType()){
            return;
        }
        List<SLKCListing> slkcListingModels = project.getSlkcListingModels();
        if (CollectionUtil.isEmpty(slkcListingModels)) return;
        for (SLKCListing slkcListingModel : slkcListingModels) {
            // Each survey listing's audit is cast to SLKCListingAudit. A different audit type
            // throws, and the caller's catch then zeroes the total.
            SLKCListingAudit audit = (SLKCListingAudit)slkcListingModel.getAudit();
            if (audit == null) {
                continue;
            }
            // Each listing is recalculated before its total is read, so "KCQD" reflects current
            // data rather than an earlier run.
            audit.calc(slkcListingModel, projParam);
            double allTotal = audit.getAuditTotal();
            resVal.add("KCQD", allTotal);
        }
    }

    private void summaryCostTabs(Project project, IProjectParam projParam, ValueSet resVal) {
        List<CostTab> costTabs = project.getCostTabList();
        if (CollectionUtil.isEmpty(costTabs)) return;
        for (CostTab costTab : costTabs) {
            IAudit audit = costTab.getAudit();
            if (audit != null) {
                audit.calc(costTab, projParam);
                audit.addToSummary(resVal, costTab, projParam);
            }
            // "ZD" is deleted after each table so it does not pile up across tables during the
            // first pass.
            resVal.delete("ZD");
        }
        // 各费用表的"ZD"值单独累加，最后统一写回
        ValueSet zdSet = new ValueSet();
        // The second pass notifies each table downward and recalculates it. Every flagged value
        // then overwrites the same code in resVal. Tables whose flags are null add nothing, not
        // even to ZD.
        for (CostTab costTab : costTabs) {
            IAudit audit = costTab.getAudit();
            if (audit == null) {
                continue;
            }
            costTab.calcAuditNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
            audit.calc(costTab, projParam);
            ValueSet vs = (ValueSet) costTab.getAudit().getValueSet();
            Set<String> flags = vs.getFlags();
            if (flags == null) {
                continue;
            }
            // ZD is summed across tables in zdSet while being removed from resVal each time. For
            // example, tables with ZD 10 and 20 leave ZD 30 after the final write-back.
            zdSet.add("ZD", ValueSetUtil.getValue("ZD", vs));
            for (String flag : flags) {
                resVal.setValue(flag, vs.getValue(flag));
            }
            resVal.delete("ZD");
        }
        zdSet.setValueTo(resVal);
    }

    private int unitProjectAfterCalc(UnitProject src, IProjectParam projParam) {
        int result = 0;
        try {
            ValueSet resVal = this.getResultValueSet();
            // A unit project's total is just the rounded sum its children put under "ALL".
            this.summaryChild(src, resVal, projParam);

            int totalDec = projParam.getAuditPrecision(src, "Total");
            double tmp = ValueSetUtil.getValue("ALL", resVal);
            this.setAuditTotal(FuncMath.roundFloatTo(tmp, totalDec));
            resVal.setValue("ALL", this.getAuditTotal());
        }catch (Exception e) {
            this.setAuditTotal(0);
            result = 0;
        }
        return result;
    }

    private void summaryChild(CostItem src, ValueSet resVal, IProjectParam projParam) {
        if(src.hasChildren()){
            for (BaseItem item:src.getChildren()) {
                if(item instanceof CostItem){
                    CostItem costItem = (CostItem)item;
                    IAudit audit = costItem.getAudit();
                    if (audit == null) {
                        continue;
                    }else{
                        // Each child's audit adds into resVal with the parent item passed as src,
                        // not the child. Children that are not CostItem or have no audit are
                        // skipped.
                        audit.addToSummary(resVal,src,projParam);
                    }
                }
            }
        }else{
            return;
        }
    }
    /**
     * The steps run in this order: children, extended cost details, equipment fees, cost tables,
     * the total, the 2017 region codes, then the FBJ table. The region copy and "FBJHJ" depend on
     * the total set just before them.
     */
    private int specListingAfterCalc(SpecListing src, IProjectParam projParam) {
        int result = 0;
        try {
            ValueSet resVal = this.getResultValueSet();
            this.summaryChild(src, resVal, projParam);
            List<CostItem> extendCosts = src.getExtendCosts();
            if (!CollectionUtil.isEmpty(extendCosts)) {
                for (CostItem costItem : extendCosts) {
                    // Only extended costs that are CostDetail with a BaseAudit count. Each is
                    // recalculated and added under its fee tag, so details sharing a tag are
                    // summed.
                    if (costItem.getAudit() instanceof BaseAudit && costItem instanceof CostDetail) {
                        BaseAudit audit = (BaseAudit)costItem.getAudit();
                        audit.calc(costItem, projParam);
                        resVal.add(((CostDetail) costItem).getFeeTag(), audit.getAuditTotal());
                    }
                }
            }
            // The parameter defaults to true. When it is false, no equipment fees are added or
            // restored at all.
            boolean needSBF = projParam.getBoolParam("AUDIT_NEED_CALC_SBF",true);
            if(needSBF){
                // Saved fixed fees take priority: they are copied into the results, and the
                // equipment list is not summed.
                if(this.hasUnchangeableSBF()){
                    this.resetUnchangebleFees(resVal);
                }else{
                    this.summarySBGZF(src);
                }
            }
            this.summaryCostTabs(src, projParam, resVal);
            double tmp = 0d;
            CostTab costTab = src.getCostTabByCode("ZJHZ");
            if (costTab != null && costTab.getAudit() != null) {
                BaseAudit costTabAudit = (BaseAudit) costTab.getAudit();
                // This is the same rule as for projects, applied to the "ZJHZ" table. A non-empty
                // sum code makes that table's audit total the whole total.
                if (costTab.getSumCode() != null && !"".equals(costTab.getSumCode())) {
                    tmp = costTabAudit.getAuditTotal();

                } else {
                    tmp = ValueSetUtil.getValue("ALL", resVal) + costTabAudit.getAuditTotal();
                }
            }else{
                tmp = ValueSetUtil.getValue("ALL", resVal);
            }
            int totalDec = projParam.getAuditPrecision(src, "Total");
            this.setAuditTotal(FuncMath.roundFloatTo(tmp, totalDec));
            resVal.setValue("ALL", this.getAuditTotal());
            // This must follow setAuditTotal, because the region copy reads the rounded audit
            // total.
            synZJHZToZJHZQY(src);
            FBJCostTab fbjCostTab = src.getFbjCostTab();
            if(fbjCostTab != null && fbjCostTab.getAudit() != null){
               FBJCostTabAudit audit = (FBJCostTabAudit)fbjCostTab.getAudit();
               if (audit != null) {
                   audit.calc(fbjCostTab, projParam);
                   // "FBJHJ" is rounded with the same total precision. It stays out of "ALL" and
                   // the audit total.
                   resVal.setValue("FBJHJ", FuncMath.roundFloatTo(audit.getAuditTotal(),totalDec));
               }
            }

        }catch (Exception e) {
            this.setAuditTotal(0);
            result = 0;
        }

        return result;
    }

    //2017版同步ZJHZ 到 ZJHZQY
    private void synZJHZToZJHZQY(SpecListing specListing) {
        IBaseItem root = specListing.getRoot();
        if( root instanceof Project){
            Project project = (Project)root;
            if(project.getExecutor().has2017LBFTZ()){
                // Besides the total, SJ, GF and GFHJ are copied to their QY counterparts. This
                // happens only when the root is a Project whose executor reports has2017LBFTZ.
                getResultValueSet().setValue("ZJHZQY",this.getAuditTotal());
                getResultValueSet().setValue("SJQY",getResultValueSet().getValue("SJ"));
                getResultValueSet().setValue("GFQY",getResultValueSet().getValue("GF"));
                getResultValueSet().setValue("GFQYHJ",getResultValueSet().getValue("GFHJ"));
            }
        }
    }


    private void summarySBGZF(SpecListing src) {
        IBaseItem owner = src.getRoot();
        if(owner instanceof Project) {
            Project owningProject = (Project) owner;
            // The project's equipment list writes the fees for this spec listing through this
            // audit. Nothing is added when the root is not a Project.
            owningProject.getEquipmentList().addToAuditSummary(src,this);
        }
    }

    private void summaryCostTabs(SpecListing src, IProjectParam projParam, ValueSet resVal) {
        List<CostTab> costTabs = src.getCostTabList();
        for(CostTab costTab:costTabs){
            CostTabAudit audit = (CostTabAudit)costTab.getAudit();
            if(audit!=null){
                audit.calc(costTab, projParam);
                // Totals of the "ZLJE", "ZCBFWF" and "ZYGCZGJ" tables are stored directly under
                // the table's own code, in addition to the table's normal summary.
                if ("ZLJE".equals(costTab.getCode())) {
                    resVal.setValue("ZLJE",audit.getAuditTotal());
                }else if ("ZCBFWF".equals(costTab.getCode())) {
                    resVal.setValue("ZCBFWF",audit.getAuditTotal());
                }else if ("ZYGCZGJ".equals(costTab.getCode())) {
                    resVal.setValue("ZYGCZGJ",audit.getAuditTotal());
                }
                audit.addToSummary(resVal, costTab, projParam);
            }
        }
        for (CostTab costTab : costTabs) {
            CostTabAudit audit = (CostTabAudit) costTab.getAudit();
            if (audit == null) {
                continue;
            }
            // The second pass notifies each table downward, recalculates it, and then copies its
            // entire value set onto resVal. A later table therefore overwrites any code it shares
            // with an earlier one instead of adding to it.
            costTab.calcAuditNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
            audit.calc(costTab, projParam);
            ValueSet vs = (ValueSet) audit.getValueSet();
            if ("ZLJE".equals(costTab.getCode())) {
                resVal.setValue("ZLJE",audit.getAuditTotal());
            }else if ("ZCBFWF".equals(costTab.getCode())) {
                resVal.setValue("ZCBFWF",audit.getAuditTotal());
            }else if ("ZYGCZGJ".equals(costTab.getCode())) {
                resVal.setValue("ZYGCZGJ",audit.getAuditTotal());
            }else if ("QT".equals(costTab.getCode())) {
            }
            vs.setValueTo(resVal);

        }
    }

    /**
     * @methodName copy
     * @description 拷贝不可改变的取费代码的值
     * @param target: 拷贝数据的目标
     * @param source : 拷贝数据的来源
     * @return : void
     */
    public void copy(ValueSet target, ValueSet source) {
        // Every fixed code is written to target, even when source lacks it, using the value
        // ValueSetUtil gives for that code.
        for (String feeCode : UNCHANGE_FEE_CODES) {
            target.setValue(feeCode, ValueSetUtil.getValue(feeCode, source));
        }
    }

    /**
     * @methodName resetUnchangebleFees
     * @description 用保存的不可改变的值重置目标
     * @param target: 设置的目标
     * @return : void
     */
    private void resetUnchangebleFees(ValueSet target) {
        ValueSet source = this.getUnChangeValueSet();
        this.copy(target, source);
    }

    /**
     * @methodName syncFee
     * @description 将结果中的不可改变的值同步保存
     * @return : void
     */
    public void syncFee() {
        // Saves the current result values of the fixed codes. From then on, spec listing
        // calculation restores them instead of summing equipment.
        ValueSet target = this.getUnChangeValueSet();
        ValueSet source = this.getResultValueSet();
        this.copy(target, source);

    }

    /**
     * @methodName getValueBy
     * @description 按取费代码获取结果值
     * @param feeCode:
     * @return : double
     */
    public double getValueBy(String feeCode) {
        return ValueSetUtil.getValue(feeCode, this.getResultValueSet());
    }

    /**
     * @methodName setUnchangeableValue
     * @description 同时设置结果值和不可改变的值
     * @param feeCode:
     * @param value:
     * @return : void
     */
    public void setUnchangeableValue(String feeCode, double value) {
        // Writing to both sets makes the value take effect now and survive the next spec listing
        // calculation.
        this.getResultValueSet().setValue(feeCode, value);
        this.getUnChangeValueSet().setValue(feeCode, value);
    }

    /**
     * @methodName clearUnchangeableSBF
     * @description 清除不可改变的值
     * @return : void
     */
    public void clearUnchangeableSBF() {
        if(unchangeValueSet == null){
            return;
        }
        for (String feeCode : UNCHANGE_FEE_CODES) {
            unchangeValueSet.delete(feeCode);
        }
    }

    /**
     * @methodName hasUnchangeableSBF
     * @description 是否存在不可改变的值
     * @return : boolean
     */
    private boolean hasUnchangeableSBF() {
        ValueSet valueSet = this.getUnChangeValueSet();
        for (String feeCode : UNCHANGE_FEE_CODES) {
            // One stored code is enough to return true. After clearUnchangeableSBF has deleted all
            // four, this returns false.
            Double value = valueSet.getValue(feeCode);
            if(value != null){
                return true;
            }
        }
        return false;
    }
}
