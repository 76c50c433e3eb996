/*
 * Models a measure-item listing node in the cost tree that can own one CostTab of measure fees and
 * folds that tab into its own total. During afterCalc it numbers its listings and rounds the
 * listing subtotal. It then recalculates the tab, passes results through the progress-settlement
 * service and the tab's summary rules, and sets Total and the "ALL" value. Calculation and audit
 * notifications go to children and then up to the owned tab, unless the tab itself sent them. The
 * audit getters read BaseAudit totals and round them with the "StepCostListing.Total" audit
 * precision. They cast getRoot() to Project, so the item must sit under a Project.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: StepCost
 * @Description: 措施项目清单
 */
public class StepCost extends CostItem implements ICostTabPrecisionCtrl {

    /**
     * @Fields costTab : 费用项
     */
    private CostTab costTab;

    /**
     * 措施清单合计
     */
    private double stepCostListingTotal;

    /**
     * 项目清单数量
     */
    private int listingCount;

    /**
     * 定额数量
     */
    private int quotaCount;

    public int getListingCount() {
        return listingCount;
    }

    public void setListingCount(int listingCount) {
        this.listingCount = listingCount;
    }

    public int getQuotaCount() {
        return quotaCount;
    }

    public void setQuotaCount(int quotaCount) {
        this.quotaCount = quotaCount;
    }

    /**
     * 获取措施费用表
     */
    public CostTab getCostTab() {
        return costTab;
    }

    /**
     * 计算通知
     */
    @Override
    public void calcNotify(Object src, IMessage.MsgType msg) {
        // notify子项目
        super.calcNotify(this, msg);

        // notify所属的主费用项
        if ((src != costTab) && (costTab != null)) {
            // The tab is told with this item as source. The src check keeps a message that the tab
            // itself started from being sent straight back to it.
            costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {

        // 审核项目清单为空就先手动初始化
        if (getAudit() == null) {
            // The audit item is built on demand when missing, before the children are notified
            // through super.calcAuditNotify.
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }
        // notify子项目
        super.calcAuditNotify(src, msg);
        // notify所属的主费用项
        if ((src != costTab) && (costTab != null)) {
            // 审核费用项为空就先初始化
            CostAuditManager.getInstance().buildAuditItem(costTab, false);
            // buildAuditItem is called for the tab on every forwarded notification, not only when
            // the tab's audit is missing, and always before the tab is notified.
            costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }

    }

    /**
     * @atom 计算费用清单费用项信息
     */
    @Override
    protected int afterCalc(IProjectParam projParam) {

        // Any exception in the steps below is caught and leaves Total at 0.0 and result at 0, not
        // at a partly computed value.
        int result = 0;
        try {
            result = super.afterCalc(projParam);
            // 统计措施项目清单合计
            CalcUtil.genListingSno(this);
            // 获取精度
            int stepListingTotalPrec = projParam.getPrecision("StepCostListing.Total");
            // The caption sum is computed at the "StepCostListing.Total" precision and rounded
            // again at the same precision. The result is kept for getValueByName("CSQDHJ") and the
            // audit-difference getters.
            stepCostListingTotal = FuncMath.roundFloatTo(CalcUtil.calcCaption(this, stepListingTotalPrec), stepListingTotalPrec);

            double tempTotal = stepCostListingTotal;
            // 计算措施费用
            if (costTab != null) {
                // The tab's calc result replaces the value returned by super.afterCalc.
                result = costTab.calc(projParam);

                // 通过进度结算服务计算TJJC
                calcTJJC(getResultValueSet(), costTab, projParam);

                // 按累加规则进行累加汇总
                costTab.addToSummary(getResultValueSet(), projParam);

                // 按汇总规则计算费用
                if (costTab.getSumCode() != null && !"".equals(costTab.getSumCode())) {
                    // Example: listing subtotal 1000 and tab total 250. A tab with a non-empty sum
                    // code gives tempTotal 250, and a tab without one gives 1250.
                    tempTotal = costTab.getTotal();
                } else {
                    tempTotal += costTab.getTotal();
                }
            }

            // 设置合计费用
            int totalDec = projParam.getPrecision(this, "Total");
            // Total is rounded to this item's "Total" precision, while "ALL" stores the unrounded
            // sum. For example, 1250.456 at precision 2 gives Total 1250.46 and ALL 1250.456.
            super.setTotal(FuncMath.roundFloatTo(tempTotal, totalDec));
            getResultValueSet().setValue("ALL", tempTotal);

            // 处理ZJHZQY
            if (getResultValueSet().contains("ZJHZQY")) {
                // ZJHZQY is handled only when the result set already holds that key, after Total
                // is set, and with the same precision.
                CostItemUtil.handlZJHZQY(this, getResultValueSet(), totalDec);
            }
        } catch (Exception e) {
            super.setTotal(0.0);
            result = 0;
        }

        return result;
    }

    /**
     * 设置措施费用表
     */
    public void setCostTab(CostTab costTab) {
        // A null tab or a tab without a code is ignored, and the current tab stays attached.
        if ((costTab == null) || (costTab.getCode() == null)) {
            return;
        }
        if (this.costTab != null) {
            // The old tab is detached by clearing its owner before the new one replaces it.
            this.costTab.setOwner(null);
        }
        this.costTab = costTab;
        if (this.costTab != null) {
            this.costTab.setOwner(this);
            // 通知主费用
            this.costTab.calcNotify(this.costTab, IMessage.MsgType.UPMSG_TYPE);
            this.costTab.calcNotify(this.costTab, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    /**
     * @atom 获取脚本对象
     */
    @Override
    public IScript getObjectByName(String name) {
        // All names here are matched case-insensitively. FX is answered here only when the owner
        // is a SpecListing; otherwise it falls through to super.
        if ("FX".equalsIgnoreCase(name) && getOwner() instanceof SpecListing) {
            return ((SpecListing) getOwner()).getObjectByName(name);
        } else if ("CS".equalsIgnoreCase(name)) {
            return this;
        } else if ("CSFY".equalsIgnoreCase(name)) {
            return getCostTab();
        }
        return super.getObjectByName(name);
    }

    @Override
    public void getVariables(VariableMap varMap) {
        // Registers FX and CS as object variables and HJBHF as a number variable. HJBHF is not
        // resolved in getValueByName here, so it is looked up by super.
        SimpleVariable aSimpVar = new SimpleVariable();
        aSimpVar.setCode("FX");
        aSimpVar.setDescription("分项工程");
        aSimpVar.setVarType(IVariable.VarType.OBJECT);
        varMap.put(aSimpVar);

        aSimpVar = new SimpleVariable();
        aSimpVar.setCode("CS");
        aSimpVar.setDescription("措施清单");
        aSimpVar.setVarType(IVariable.VarType.OBJECT);
        varMap.put(aSimpVar);

        // 添加环境保护变量
        aSimpVar = new SimpleVariable();
        aSimpVar.setCode("HJBHF");
        aSimpVar.setDescription("环境保护");
        aSimpVar.setVarType(IVariable.VarType.NUMBER);
        varMap.put(aSimpVar);
    }

    @Override
    public StepCost clone() throws CloneNotSupportedException {
        StepCost stepCost = (StepCost) super.clone();
        if (costTab != null) {
            // The tab reference copied by super.clone is replaced with the tab's own clone, so the
            // copy and the original do not share one CostTab.
            stepCost.costTab = costTab.clone();
        }
        return stepCost;
    }

    @Override
    public String getName() {
        return "措施项目清单";
    }

    @Override
    public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode) {
        // Returns -2 when the code is empty or no project parameters can be found. Otherwise the
        // key is built from the upper-cased code, e.g. "abc" gives "FY.ABC", or "HJ.ABC" when
        // isSumCode is true.
        if (StringUtil.isStringEmptyOrNull(costTabCode)) {
            return -2;
        }
        projParam = validateProjParam(projParam);
        String precision = getPrecisionName(isSumCode);
        return projParam != null ? projParam.getPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
    }

    @Override
    public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode) {
        if (StringUtil.isStringEmptyOrNull(costTabCode)) {
            return -2;
        }
        projParam = validateProjParam(projParam);
        String precision = getPrecisionName(isSumCode);
        // Same key as getCostTabTotalPrecision, but read from the audit precision table.
        return projParam != null ? projParam.getAuditPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
    }

    /**
     * validateProjParam
     *
     * @param projParam
     * @return 传入的参数，为空时取所属工程的参数
     * @Return IProjectParam
     */
    private IProjectParam validateProjParam(IProjectParam projParam) {
        if (projParam != null) {
            return projParam;
        }
        // When no parameters are passed, those of the root Project are used. A root of any other
        // type yields null.
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            return ((Project) root).getProjectParam();
        }
        return null;
    }

    /**
     * getPrecisionName
     *
     * @param isSumCode
     * @return 精度名称格式
     * @Return String
     */
    private String getPrecisionName(boolean isSumCode) {
        return isSumCode ? "HJ.%s" : "FY.%s";
    }

    public double getStepCostListingTotal() {
        return this.stepCostListingTotal;
    }

    public double getStepCostAuditTotal() {
        double auditTotal = 0.00D;

        IAudit audit = getAudit();
        CostTab costTab = getCostTab();
        // Without an audit item the result is 0, and the root is not read.
        if (audit == null) {
            return 0;
        }

        double costTabAuditTotal = 0D;
        if (costTab != null && costTab.getAudit() != null) {
            costTabAuditTotal = ((BaseAudit) costTab.getAudit()).getAuditTotal();
        }
        // The tab's audit total is taken out of this item's audit total, e.g. 1500 − 300 = 1200. A
        // tab without an audit counts as 0.
        auditTotal = ((BaseAudit) audit).getAuditTotal() - costTabAuditTotal;

        // getRoot() must be a Project here, or the cast throws.
        Project project = (Project) getRoot();
        IProjectParam projParam = project.getProjectParam();
        int stepListingTotalPrec = projParam.getAuditPrecision("StepCostListing.Total");
        auditTotal = FuncMath.roundFloatTo(auditTotal, stepListingTotalPrec);
        return auditTotal;
    }

    /**
     * getStepCostListingAuditTotal
     *
     * @return 清单审核合计
     * @Return double
     */
    public double getStepCostListingAuditTotal() {
        double auditTotal = 0.00D;
        // Level 1 is used by default and level 0 when CostItemUtil.isUnitCost says this is a unit
        // cost. Items at that level whose audit is not a BaseAudit add nothing.
        int level = 1;
        if (CostItemUtil.isUnitCost(this)) {
            level = 0;
        }
        List<CostItem> topLevelItems = CalcUtil.getItems(this, level);
        if (CollectionUtil.isEmpty(topLevelItems)) {
            return auditTotal;
        }
        for (CostItem costItem : topLevelItems) {
            IAudit audit = costItem.getAudit();
            if (!(audit instanceof BaseAudit)) {
                continue;
            }
            BaseAudit baseAudit = (BaseAudit) audit;
            auditTotal += baseAudit.getAuditTotal();
        }

        Project project = (Project) getRoot();
        IProjectParam projParam = project.getProjectParam();
        int stepListingTotalPrec = projParam.getAuditPrecision("StepCostListing.Total");
        auditTotal = FuncMath.roundFloatTo(auditTotal, stepListingTotalPrec);
        return auditTotal;
    }

    public double getStepCostListingAuditTotalDiff() {
        // The listing subtotal from the last afterCalc minus getStepCostAuditTotal. For example,
        // 1250 − 1200.004 = 49.996, which at audit precision 2 rounds to 50.00.
        double auditTotalDiff = this.getStepCostListingTotal() - this.getStepCostAuditTotal();

        Project project = (Project) getRoot();
        IProjectParam projParam = project.getProjectParam();
        int stepListingTotalPrec = projParam.getAuditPrecision("StepCostListing.Total");
        auditTotalDiff = FuncMath.roundFloatTo(auditTotalDiff, stepListingTotalPrec);
        return auditTotalDiff;
    }

    public double getStepCostAuditTotalDiff() {
        // Same formula and rounding as getStepCostListingAuditTotalDiff: listing subtotal minus
        // getStepCostAuditTotal.
        double auditTotalDiff = this.getStepCostListingTotal() - this.getStepCostAuditTotal();

        Project project = (Project) getRoot();
        IProjectParam projParam = project.getProjectParam();
        int stepListingTotalPrec = projParam.getAuditPrecision("StepCostListing.Total");
        auditTotalDiff = FuncMath.roundFloatTo(auditTotalDiff, stepListingTotalPrec);
        return auditTotalDiff;
    }

    @Override
    public Double getValueByName(String name) {
        // CSQDHJ and CSFYHJ are matched case-sensitively and return values stored by the last
        // calculation, with 0 when there is no tab. FBMJ is trimmed, matched case-insensitively
        // and taken from the nearest owning UnitProject, or is 0 when there is none.
        if ("CSQDHJ".equals(name)) {
            return this.stepCostListingTotal;
        } else if ("CSFYHJ".equals(name)) {
            return costTab == null ? 0.00D : costTab.getTotal();
        } else if ("FBMJ".equalsIgnoreCase(name.trim())) {
            UnitProject unitProject = getOwnerByClass(UnitProject.class);
            if (unitProject == null) {
                return 0.00D;
            }
            return unitProject.getValueByName("FBMJ");
        }
        return super.getValueByName(name);
    }

    /**
     * 获取当前措施清单的子目
     * <p>
     * getCaptions(描述)
     *
     * @return 子目列表，无子项时为null
     * @Return List<Caption>
     */
    public List<Caption> getCaptions() {
        // Returns null when there are no children at all, and an empty list when there are
        // children but none is a Caption.
        List<BaseItem> children = this.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        List<Caption> captions = new ArrayList<Caption>();
        for (BaseItem item : children) {
            if (item instanceof Caption) {
                captions.add((Caption) item);
            }
        }
        return captions;
    }

    @Override
    public boolean move(int curIndex, int newIndex) {
        // When the moved item is a Listing, its old sno seeds the renumbering of Listings between
        // the two positions after the move. Moving index 2 (sno 3) to index 5 numbers positions
        // 2..5 as 3, 4, 5, 6. Moving index 5 (sno 6) to index 2 numbers positions 5..2 as 6, 5, 4,
        // 3. Non-Listing items in the range are skipped and use no number.
        BaseItem item = this.getItem(curIndex);
        boolean result = false;
        if (item instanceof Listing) {
            int curSno = ((Listing) item).getSno();
            result = super.move(curIndex, newIndex);
            if (curIndex < newIndex) {
                for (int i = curIndex; i <= newIndex; i++) {
                    BaseItem moveItem = this.getItem(i);
                    if (moveItem instanceof Listing) {
                        ((Listing) moveItem).setSno(curSno++);
                    }
                }
            } else {
                for (int i = curIndex; i >= newIndex; i--) {
                    BaseItem moveItem = this.getItem(i);
                    if (moveItem instanceof Listing) {
                        ((Listing) moveItem).setSno(curSno--);
                    }
                }
            }
        } else {
            result = super.move(curIndex, newIndex);
        }
        if (result) {
            // The G serial numbers are regenerated only when the move succeeded.
            CalcUtil.regenListingGSno(this);
        }
        return result;
    }

    /**
     * calcTJJC
     *
     * @param resultValueSet
     * @param srcCostTab
     * @param projParam
     */
    private void calcTJJC(ValueSet resultValueSet, CostTab srcCostTab, IProjectParam projParam) {
        // Does nothing when ServiceFactory provides no progress-settlement service. "StepCost" is
        // passed as the caller's type key.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service == null) {
            return;
        }
        service.calcTJJC(this, resultValueSet, "StepCost", srcCostTab, projParam);
    }
}
