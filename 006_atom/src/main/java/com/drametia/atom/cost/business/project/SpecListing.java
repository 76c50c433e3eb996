/*
 * Builds one priced listing: it holds an ordered list of cost tabs, a list of extra cost items, an
 * optional survey, an optional FBJ cost tab and extend items, and it merges all their results into
 * its own result value set. Whenever its own rate table, rate rules, condition set, cost tab
 * template or component tab is null and its owner is a UnitProject, it uses the owner's instead.
 * calcNotify and calcAuditNotify pass change messages down to the parts; for an upward message
 * they refresh only what comes after the sender. afterCalc runs the whole summary in a fixed order
 * and ends by fixing the rounded total. The clone methods copy the owned parts in depth and take a
 * snapshot of the project's user equipment that occurs in this listing.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.ISummaryOutsideCalc;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.XMMatePriceDiffPolicyHandler;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the cost tab holder, survey holder, fee holder and tab-precision source for its tabs, so
 * those parts read settings and precision through this object.
 */
public class SpecListing extends CostItem implements ICostTabSupport, ISurvey, IFeeHolder, ICostTabPrecisionCtrl {
    private static final long serialVersionUID = 5557153889832943042L;
    /**
     * List order matters: calcNotify refreshes the tabs that follow a sending tab, and
     * summaryCostTabs calculates and sums the tabs in this order.
     */
    private List<CostTab> costTabs = new ArrayList<CostTab>();
    private Survey survey;
    /**
     * Filled by initDefaultOtherCost. The two RGPriceDiffSum entries are told apart only by their
     * code: the one with an empty code is the plain sum, and any one with a non-empty code is the
     * XM sum.
     */
    private List<CostItem> otherCosts;
    private List<Object> extendItems;
    private String costTabScheme;
    /**
     * Transient, so it is not serialized; cloneSpecListingProp fills it on copies, and
     * clearCopyedUserEqups resets it.
     */
    private transient List<EquipModel> copyedUserEquipments;
    private String zbTempName;
    private GCTZ gctz;

    public GCTZ getGctz() {
        return gctz;
    }

    public void setGctz(GCTZ gctz) {
        this.gctz = gctz;
    }

    public String getZbTempName() {
        // Replaces a null field with "" on first read and returns a trimmed copy; the stored field
        // itself stays untrimmed.
        if (zbTempName == null) {
            zbTempName = "";
        }
        return zbTempName.trim();
    }

    public void setZbTempName(String zbTempName) {
        this.zbTempName = zbTempName;
    }

    public List<Object> getExtendItems() {
        // Creates the list on first access so callers can add to it. The add-to-summary helpers
        // read the field directly and therefore check for null themselves.
        if (extendItems == null) {
            extendItems = new ArrayList<Object>();
        }
        return extendItems;
    }

    /**
     * 取费率
     */
    private List<RuleList> rateRules;

    private IRateTable rateTable;

    private CostTab costTabTemplate;
    private FBJCostTab fbjCostTab;
    private CostTab componentCostTab;

    /**
     * Every new listing starts with the three default extra costs, so getDayWorkCost and the
     * price-difference getters find entries without having to create them.
     */
    public SpecListing() {
        super();
        this.initDefaultOtherCost();
    }

    /**
     * Builds a new list holding a day-work cost, an RGPriceDiffSum with no code, and an
     * RGPriceDiffSum coded XMRGFJC, in that order. Any existing list is replaced.
     */
    private void initDefaultOtherCost() {
        otherCosts = new ArrayList<CostItem>();
        DayWorkCost dayWorkCost = new DayWorkCost();
        dayWorkCost.setOwner(this);
        otherCosts.add(dayWorkCost);
        // Called after the cost has been attached to this listing and added to the list.
        dayWorkCost.initDefaultData();

        RGPriceDiffSum rgPriceDiffSum = new RGPriceDiffSum();
        rgPriceDiffSum.setOwner(this);
        otherCosts.add(rgPriceDiffSum);

        RGPriceDiffSum xmRGPriceDiffSum = new RGPriceDiffSum();
        xmRGPriceDiffSum.setCode("XMRGFJC");
        xmRGPriceDiffSum.setOwner(this);
        otherCosts.add(xmRGPriceDiffSum);

    }

    @Override
    public Survey getSurvey() {
        return survey;
    }

    @Override
    public void setSurvey(Survey aSurvey) {
        // Detaches the survey being replaced before the new one takes this listing as its owner.
        if (survey != null) {
            survey.setOwner(null);
        }
        aSurvey.setOwner(this);
        this.survey = aSurvey;
    }

    public FBJCostTab getFbjCostTab() {
        return fbjCostTab;
    }

    public void setFbjCostTab(FBJCostTab fbjCostTab) {
        this.fbjCostTab = fbjCostTab;
        // Clearing the tab also deletes FBJHJ and FBJYSJHJ from the result set, so totals from the
        // removed tab do not stay in later summaries.
        if (fbjCostTab != null) {
            fbjCostTab.setOwner(this);
        } else {
            this.getResultValueSet().delete("FBJHJ");
            this.getResultValueSet().delete("FBJYSJHJ");
        }
    }

    public CostTab getCostTabByCode(String code) {
        // Compares codes without regard to case and returns the first match; a null or empty code
        // gives null.
        if ((code == null) || "".equals(code) || (costTabs == null)) {
            return null;
        }

        Iterator it = costTabs.iterator();
        while (it.hasNext()) {
            CostTab costTab = (CostTab) it.next();

            if (code.equalsIgnoreCase(costTab.getCode())) {
                return costTab;
            }
        }

        return null;
    }

    @Override
    public CostTab getCostTabByName(String name) {
        // Same lookup as getCostTabByCode, but it matches the tab name without regard to case.
        if ((name == null) || "".equals(name) || (costTabs == null)) {
            return null;
        }

        Iterator it = costTabs.iterator();

        while (it.hasNext()) {
            CostTab costTab = (CostTab) it.next();

            if (name.equalsIgnoreCase(costTab.getName())) {
                return costTab;
            }
        }

        return null;
    }

    @Override
    public List<CostTab> getCostTabList() {
        return costTabs;
    }

    @Override
    public CostTab getCostTabTemplate() {
        // Falls back to the UnitProject owner only when no template of its own is set; under any
        // other owner a null template is returned as it is.
        if (isGoToOwner(costTabTemplate)) {
            return ((UnitProject) getOwner()).getCostTabTemplate();
        } else {
            return costTabTemplate;
        }

    }
    
    public CostTab getComponentCostTab() {
        if (isGoToOwner(componentCostTab)) {
            return ((UnitProject) getOwner()).getComponentCostTab();
        } else {
            return componentCostTab;
        }
    }

    public void setComponentCostTab(CostTab componentCostTab) {
        this.componentCostTab = componentCostTab;
    }

    @Override
    public IRateTable getRateTable() {
        if (isGoToOwner(rateTable)) {
            return ((UnitProject) getOwner()).getRateTable();
        } else {
            return rateTable;
        }

    }

    @Override
    public List<RuleList> getRateRules() {
        // Unlike hasRateRules, this follows the owner fallback, so it can return rules even when
        // this listing has none of its own.
        if (isGoToOwner(rateRules)) {
            return ((UnitProject) getOwner()).getRateRules();
        } else {
            return rateRules;
        }
    }

    /**
     * Reports only this listing's own field and ignores the owner fallback; it gives the same
     * answer as hasOwnRuleList.
     */
    public boolean hasRateRules() {
        if (rateRules != null) {
            return true;
        }
        return false;
    }

    @Override
    public RuleList getRuleList(String name) {
        // Searches by name in the owner's rule lists when this listing has none of its own;
        // otherwise it searches only its own lists.
        if (isGoToOwner(rateRules)) {
            return ((UnitProject) getOwner()).getRuleList(name);
        } else {
            return RuleUtil.getRuleListByName(rateRules, name);
        }
    }

    @Override
    public void setRateRules(List<RuleList> rateRules) {
        this.rateRules = rateRules;
    }

    @Override
    public CondSet getCondSet() {
        // super.getCondSet returns this item's own condition set; the owner's set is used only
        // when that set is null.
        CondSet condSet = super.getCondSet();
        if (isGoToOwner(condSet)) {
            return ((UnitProject) getOwner()).getCondSet();
        } else {
            return condSet;
        }

    }

    public boolean hasOwnCondSet() {
        CondSet condSet = super.getCondSet();
        if (condSet != null) {
            return true;
        } else {
            return false;
        }

    }

    public boolean hasOwnRuleList() {
        if (rateRules != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasOwnRateTab() {
        if (rateTable != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasOwnCostTabTemplate() {
        if (costTabTemplate != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setCostTemplate(CostTab costTemplate) {
        this.costTabTemplate = costTemplate;
    }

    @Override
    public void calcNotify(Object src, IMessage.MsgType msg) {
        // The super call always receives this listing as the source, whatever object sent the
        // message.
        super.calcNotify(this, msg);

        // A downward or other non-upward message reaches every extra cost and every tab, in list
        // order.
        if (msg != IMessage.MsgType.UPMSG_TYPE) {
            if (!otherCosts.isEmpty()) {
                for (CostItem costItem : otherCosts) {
                    costItem.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            }
            for (CostTab costTab : costTabs) {
                costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
            }
        } else {
            // A change in the step cost can affect every tab, so all tabs are refreshed and then
            // both price-difference sums.
            if (src instanceof StepCost) {
                CostTab costTab;
                int i;

                for (i = 0; i < costTabs.size(); i++) {
                    costTab = costTabs.get(i);
                    costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
                notifyOtherCosts();
            } else if (src instanceof GrpListing) {
                // Only the children placed after the changed group are refreshed. For example,
                // with children [group, step cost] and the group at index 0, only the step cost is
                // notified; all tabs follow.
                int idx = indexOf((BaseItem) src);

                for (int i = idx + 1; i < subSize(); i++) {
                    ((CostItem) getItem(i)).calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }

                for (int i = 0; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
                notifyOtherCosts();
            } else if (src instanceof FBJCostTab) {

            } else if (src instanceof CostTab) {
                // Refreshes only the tabs after the sender. With tabs [A, B, C] and sender B at
                // index 1, only C is notified. A sender not in the list gives -1, so every tab is
                // refreshed.
                int idx = costTabs.indexOf(src);

                for (int i = idx + 1; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            } else if (src instanceof DayWorkCost) {
                // A day-work change starts at the QT tab. With tabs [X, QT, Y], QT and Y are
                // refreshed; when there is no QT tab, indexOf gives -1 and every tab is refreshed
                // from index 0.
                CostTab tab = this.getCostTabByCode("QT");
                int index = costTabs.indexOf(tab);
                if (index < 0) {
                    index = 0;
                }
                for (int i = index; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            } else {
                // Any other sender refreshes every tab.
                for (int i = 0; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            }
        }

        // Runs after every branch, so the FBJ tab is always recalculated last, after the tabs it
        // may read from.
        if (this.fbjCostTab != null) {
            fbjCostTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    /**
     * The getters create a missing sum, so these null checks do not skip anything in practice, and
     * each call may add a price-difference sum to otherCosts.
     */
    private void notifyOtherCosts() {
        RGPriceDiffSum rgSum = this.getRGPriceDiffSum();
        if (rgSum != null) {
            rgSum.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }

        RGPriceDiffSum xmRGSum = this.getXMRGPriceDiffSum();
        if (xmRGSum != null) {
            xmRGSum.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        // Audit items are built on demand before any relaying: for this listing, for each tab and
        // extra cost that has none yet, and for the FBJ tab every time it is present, with no
        // hasAudit check.
        if (getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }

        for (int i = 0; i < costTabs.size(); i++) {
            CostTab ct = costTabs.get(i);
            if (!ct.hasAudit()) {
                CostAuditManager.getInstance().buildAuditItem(ct, false);
            }
        }

        if (!otherCosts.isEmpty()) {
            for (CostItem costItem : otherCosts) {
                if (!costItem.hasAudit()) {
                    CostAuditManager.getInstance().buildAuditItem(costItem, false);
                }
            }
        }

        if (fbjCostTab != null) {
            CostAuditManager.getInstance().buildAuditItem(fbjCostTab, false);
        }

        super.calcAuditNotify(this, msg);

        if (msg != IMessage.MsgType.UPMSG_TYPE) {
            if (!otherCosts.isEmpty()) {
                for (CostItem costItem : otherCosts) {
                    costItem.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            }
            for (CostTab costTab : costTabs) {
                costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
            }
            if (fbjCostTab != null) {
                fbjCostTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
            }
            // Downward audit messages stop here; the branches below handle only upward messages.
            return;
        } else {

            // The upward audit branches follow calcNotify, with two differences: the FBJ tab is
            // not notified, and a sender of any type not listed below triggers nothing beyond the
            // super call.
            if (src instanceof StepCost) {
                CostTab costTab;

                for (int i = 0; i < costTabs.size(); i++) {
                    costTab = costTabs.get(i);
                    costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
                RGPriceDiffSum rgSum = this.getRGPriceDiffSum();
                if (rgSum != null) {
                    rgSum.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }

                RGPriceDiffSum xmRGSum = this.getXMRGPriceDiffSum();
                if (xmRGSum != null) {
                    xmRGSum.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            } else if (src instanceof GrpListing) {
                int idx = indexOf((BaseItem) src);

                for (int i = idx + 1; i < subSize(); i++) {
                    ((CostItem) getItem(i)).calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }

                for (int i = 0; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }

                RGPriceDiffSum rgSum = this.getRGPriceDiffSum();
                if (rgSum != null) {
                    rgSum.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }

                RGPriceDiffSum xmRGSum = this.getXMRGPriceDiffSum();
                if (xmRGSum != null) {
                    xmRGSum.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            } else if (src instanceof FBJCostTab) {

            } else if (src instanceof CostTab) {
                // As in calcNotify, only the tabs after the sender are refreshed, and a sender not
                // in the list refreshes them all.
                int idx = costTabs.indexOf(src);

                for (int i = idx + 1; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            } else if ((src instanceof DayWorkCost) || (src instanceof RGPriceDiffSum) || (src instanceof EquipmentList)) {
                for (int i = 0; i < costTabs.size(); i++) {
                    CostTab costTab = costTabs.get(i);
                    costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
                }
            }
        }
    }

    /**
     * Lets each extend item that implements ISummaryOutsideCalc write into the result set before
     * the main calculation; other item types are skipped.
     */
    private void addExtendObjBeforeCalc(IProjectParam projectParam) {
        if (this.extendItems == null || this.extendItems.isEmpty()) {
            return;
        }
        for (Object obj : this.extendItems) {
            if (obj instanceof ISummaryOutsideCalc) {
                ((ISummaryOutsideCalc) obj).addToSummaryBeforeCalc(this.getResultValueSet(), projectParam);
            }
        }
    }

    /**
     * Counterpart run at the very end of afterCalc, once the total has been fixed.
     */
    private void addExtendObjAfterCalc(IProjectParam projectParam) {
        if (this.extendItems == null || this.extendItems.isEmpty()) {
            return;
        }
        for (Object obj : this.extendItems) {
            if (obj instanceof ISummaryOutsideCalc) {
                ((ISummaryOutsideCalc) obj).addToSummaryAfterCalc(this.getResultValueSet(), projectParam);
            }
        }
    }

    @Override
    public int afterCalc(IProjectParam projParam) {

        // The extend items and the CLJC calculation write into the result set before
        // super.afterCalc runs, so the base calculation can read what they add.
        addExtendObjBeforeCalc(projParam);
        calcCLJC(projParam);
        int result = super.afterCalc(projParam);

        // Steps run in this order because each one reads what the earlier ones added: extra costs,
        // then equipment, then tabs, then the FBJ tab, then the SBFHJ fill, and the total last.
        // The survey is calculated again afterwards so it sees the final values.
        try {
            if (this.getSurvey() != null) {
                this.getSurvey().calcSurvey();
            }
            summaryOtherCosts(projParam);
            summarySBGZF();
            summaryCostTabs(projParam);
            summaryFBJCostTab(projParam);
            syncToSBFHJ();// 设备费合计
            setTotalPrice(projParam);
            if (this.getSurvey() != null) {
                this.getSurvey().calcSurvey();
            }
            addExtendObjAfterCalc(projParam);
        } catch (Exception e) {
            setTotal(0.0);
            result = 0;
        }

        return result;
    }

    private void calcCLJC(IProjectParam projParam) {
        // The CL_JC_JS project parameter defaults to true when it is not set.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        boolean calSJ = projParam.getBoolParam("CL_JC_JS", true);
        service.calcCLJC(this, calSJ);
    }

    /**
     * Applies only when the root is a Project whose executor reports has2017LBFTZ. It copies the
     * total into ZJHZQY and SJ, GF and GFHJ into their QY-suffixed keys.
     */
    private void synZJHZToZJHZQY() {
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            if (project.getExecutor().has2017LBFTZ()) {
                this.getResultValueSet().setValue("ZJHZQY", this.getTotal());

                this.getResultValueSet().setValue("SJQY", this.getResultValueSet().getValue("SJ"));
                this.getResultValueSet().setValue("GFQY", this.getResultValueSet().getValue("GF"));
                this.getResultValueSet().setValue("GFQYHJ", this.getResultValueSet().getValue("GFHJ"));

            }
        }
    }

    /**
     * Example: ALL=1000 and a ZJHZ tab total of 50.456. With no sum code this gives 1050.456,
     * which rounds to 1050.46 at 2 decimals. With a sum code it gives 50.456, which rounds to
     * 50.46. With no ZJHZ tab it gives 1000.
     */
    private void setTotalPrice(IProjectParam projParam) {
        double tmp = 0;
        CostTab costTab = this.getCostTabByCode("ZJHZ");
        if (costTab != null) {
            String sumCode = costTab.getSumCode();
            if (sumCode != null && !"".equals(sumCode)) {// 有汇总代码时直接取ZJHZ页签的合计
                tmp = costTab.getTotal();
            } else {// 否则在ALL上加ZJHZ页签的合计
                tmp = ValueSetUtil.getValue("ALL", getResultValueSet()) + costTab.getTotal();
            }
        } else {
            tmp = ValueSetUtil.getValue("ALL", getResultValueSet());
        }
        // A unit cost takes its Total precision from its owner; any other listing uses its own.
        int totalDec = projParam.getPrecision((CostItemUtil.isUnitCost(this)) ? this.getOwner() : this, "Total");
        super.setTotal(FuncMath.roundFloatTo(tmp, totalDec));
        // ALL is overwritten with the rounded total, so after this step ALL and getTotal agree.
        getResultValueSet().setValue("ALL", getTotal());

        // Runs after ALL is set, so ZJHZQY receives the rounded total; handlZJHZQY then uses the
        // same precision.
        synZJHZToZJHZQY();

        CostItemUtil.handlZJHZQY(this, getResultValueSet(), totalDec);
    }

    private void summaryFBJCostTab(IProjectParam projParam) {
        if (this.fbjCostTab == null) {
            return;
        }
        fbjCostTab.calc(projParam);
        fbjCostTab.addToSummary(getResultValueSet(), projParam);
    }

    private void summaryCostTabs(IProjectParam projParam) {

        // First pass: each tab is calculated in list order and added to the summary, so a later
        // tab runs with the results of the earlier tabs already in the result set.
        for (CostTab costTab : costTabs) {
            costTab.calc(projParam);

            if ("ZLJE".equals(costTab.getCode())) {
                this.calcTJJC(this.getResultValueSet(), costTab, projParam, "ZLJE");
                // For a ZLJE tab, calcTJJC runs first and the tab total is then stored under ZLJE.
                this.getResultValueSet().setValue("ZLJE", costTab.getTotal());// 一定在calcTJJC后
            } else if ("ZCBFWF".equals(costTab.getCode())) {
                this.getResultValueSet().setValue("ZCBFWF", costTab.getTotal());
            } else if ("ZYGCZGJ".equals(costTab.getCode())) {
                this.getResultValueSet().setValue("ZYGCZGJ", costTab.getTotal());
            } else if ("ZJHZ".equals(costTab.getCode())) {
                calcTJJC(this.getResultValueSet(), costTab, projParam, "SpecListing");
            } else if ("QT".equals(costTab.getCode())) {
                calcTJJC(this.getResultValueSet(), costTab, projParam, "QT");
            }

            costTab.addToSummary(getResultValueSet(), projParam);
        }

        // Second pass: each tab is notified and recalculated while the result set already holds
        // every tab's first-pass results, and its own value set is then copied into the listing's
        // result set with setValueTo.
        ValueSet valueSet = this.getResultValueSet();
        for (CostTab costTab : costTabs) {
            costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
            costTab.calc(projParam);
            ValueSet vs = costTab.getResultValueSet();
            if ("ZLJE".equals(costTab.getCode())) {
                this.calcTJJC(valueSet, costTab, projParam, "ZLJE");
                // Here the special totals go into the tab's own value set, and setValueTo below
                // carries them into the listing's result set.
                vs.setValue("ZLJE", costTab.getTotal());// 一定在calcTJJC后
            } else if ("ZCBFWF".equals(costTab.getCode())) {
                vs.setValue("ZCBFWF", costTab.getTotal());
            } else if ("ZYGCZGJ".equals(costTab.getCode())) {
                vs.setValue("ZYGCZGJ", costTab.getTotal());
            } else if ("QT".equals(costTab.getCode())) {
                calcTJJC(valueSet, costTab, projParam, "QT");
            } else if ("ZJHZ".equals(costTab.getCode())) {
                calcTJJC(valueSet, costTab, projParam, "SpecListing");
            }
            vs.setValueTo(valueSet);
        }
    }

    /**
     * 没有设备费合计时，用ZJHZ页签中的设备费补上设备费合计。
     */
    private void syncToSBFHJ() {
        ValueSet vs = getResultValueSet();
        if (vs == null) {
            return;
        }
        // An SBFHJ value that is already present is left alone, even when it is 0.
        Double value = vs.getValue("SBFHJ");
        if (value != null) {
            return;
        }
        CostTab tab = this.getCostTabByCode("ZJHZ");
        double allSBF = CostItemUtil.getSBF(tab);
        // A zero equipment amount adds nothing, so SBFHJ stays absent.
        if (NumberUtil.doubleIsZero(allSBF)) {
            return;
        }
        vs.add("SBFHJ", allSBF);
    }

    private void summaryOtherCosts(IProjectParam projParam) {
        if (otherCosts.isEmpty()) {
            return;
        }
        // Each extra cost is calculated before it is summed, in list order; setDayWorkCost moves
        // the day-work cost to the end of this list.
        for (CostItem costItem : otherCosts) {
            costItem.calc(projParam);
            costItem.addToSummary(getResultValueSet(), projParam);
        }
    }

    private void summarySBGZF() {
        // Equipment is summed only when the listing sits under a Project root; the project's
        // equipment list writes into this listing.
        IBaseItem owner = this.getRoot();
        if (!(owner instanceof Project)) {
            return;
        }
        Project project = (Project) owner;
        project.getEquipmentList().addToSummary(this);
    }

    @Override
    public IScript getObjectByName(String aObjectName) {
        IScript result = null;

        // FX returns the first GrpListing child and CS the first StepCost child; either gives null
        // when no such child exists.
        if ("FX".equalsIgnoreCase(aObjectName)) {
            for (int i = 0; i < subSize(); i++) {
                if (!(getItem(i) instanceof GrpListing)) {
                    continue;
                }

                result = (GrpListing) getItem(i);
                return result;
            }
            return result;
        }
        if ("CS".equalsIgnoreCase(aObjectName)) {
            for (int i = 0; i < subSize(); i++) {
                if (!(getItem(i) instanceof StepCost)) {
                    continue;
                }

                result = (StepCost) getItem(i);
                return result;
            }
            return result;
        }
        if ("QT".equalsIgnoreCase(aObjectName)) {
            return getCostTabByCode("QT");
        }
        if ("GF".equalsIgnoreCase(aObjectName)) {
            return getCostTabByCode("GF");
        }
        if ("ZJHZ".equalsIgnoreCase(aObjectName)) {
            return getCostTabByCode("ZJHZ");
        }
        // ZLJE, ZCBFWF and ZYGCZGJ go through getters that look up the tab by code. FBGK and GK
        // both return the survey, and any other name is passed to the superclass.
        if ("ZLJE".equalsIgnoreCase(aObjectName)) {
            return getInterimCost();
        }
        if ("JRG".equalsIgnoreCase(aObjectName)) {
            return getDayWorkCost();
        }
        if ("ZCBFWF".equalsIgnoreCase(aObjectName)) {
            return getContractorCost();
        }
        if ("ZYGCZGJ".equalsIgnoreCase(aObjectName)) {
            return getZYGCZGCost();
        }
        if ("FBGK".equalsIgnoreCase(aObjectName) || "GK".equalsIgnoreCase(aObjectName)) {
            return getSurvey();
        } else {
            result = super.getObjectByName(aObjectName);
            return result;
        }
    }

    /**
     * Replaces the tab whose code equals aCostTab's code. The match is case-sensitive here, unlike
     * getCostTabByCode, so "qt" does not replace "QT". When nothing matches, the tab is not added.
     */
    public void setCostTab(CostTab aCostTab) {
        if ((aCostTab == null) || (aCostTab.getCode() == null)) {
            return;
        }

        for (int i = 0; i < costTabs.size(); i++) {
            CostTab oldTab = costTabs.get(i);

            if (!aCostTab.getCode().equals(oldTab.getCode())) {
                continue;
            }

            // The old tab is detached first, so it no longer points back to this listing.
            oldTab.setOwner(null);

            costTabs.set(i, aCostTab);
            aCostTab.setOwner(this);
            // The new tab is told to recalculate its contents, then it sends an upward message so
            // this listing and the tabs after it refresh.
            aCostTab.calcNotify(aCostTab, IMessage.MsgType.DOWNMSG_TYPE);
            aCostTab.calcNotify(aCostTab, IMessage.MsgType.UPMSG_TYPE);

            break;
        }
    }

    /**
     * Each code in this table is a name that getObjectByName handles. getVariables publishes the
     * codes as OBJECT variables for scripts.
     */
    private static final transient String[][] localVars = {{"FX", "分项工程"}, {"CS", "措施项目"}, {"QT", "其他费"}, {"GF", "规费"}, {"FBGK", "分部概况"}};

    @Override
    public void getVariables(VariableMap varMap) {
        // Only these five variables are registered; nothing is added from the superclass.
        for (String[] localVar : localVars) {
            SimpleVariable aSimpVar = new SimpleVariable();

            aSimpVar.setCode(localVar[0]);
            aSimpVar.setDescription(localVar[1]);
            aSimpVar.setVarType(IVariable.VarType.OBJECT);
            varMap.put(aSimpVar);
        }
    }

    /**
     * Returns true only when obj is null and the owner is a UnitProject. A null field under any
     * other owner gives false, and callers then return the null.
     */
    private boolean isGoToOwner(Object obj) {
        if (obj == null) {
            if (getOwner() instanceof UnitProject) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
        // The survey's values go into the target value set directly and not into this listing's
        // own result set.
        this.getResultValueSet().addTo(valueSet);
        if (this.getSurvey() != null) {
            this.getSurvey().addToSummary(valueSet);
        }
    }

    @Override
    public void setRateTable(IRateTable aRateTable) {
        this.rateTable = aRateTable;
    }

    public CostTab getInterimCost() {
        return getCostTabByCode("ZLJE");
    }

    public CostTab getZYGCZGCost() {
        return getCostTabByCode("ZYGCZGJ");
    }

    /**
     * Returns the first DayWorkCost or null. Unlike the price-difference getters, it never creates
     * one.
     */
    public DayWorkCost getDayWorkCost() {
        if (otherCosts.isEmpty()) {
            return null;
        }
        for (CostItem costItem : otherCosts) {
            if (costItem instanceof DayWorkCost) {
                return (DayWorkCost) costItem;
            }
        }
        return null;
    }

    public void setDayWorkCost(DayWorkCost dayWorkCost) {
        // The new cost is appended at the end of the list rather than put in the old one's place.
        // Passing null only removes the old one.
        DayWorkCost oldItem = this.getDayWorkCost();
        if (oldItem != null) {
            otherCosts.remove(oldItem);
        }
        if (dayWorkCost != null) {
            dayWorkCost.setOwner(this);
            otherCosts.add(dayWorkCost);
        }
    }

    public CostTab getContractorCost() {
        return getCostTabByCode("ZCBFWF");
    }

    /**
     * Uses the coded XM sum when the project's XM material price-difference handler is present and
     * in use; otherwise it uses the plain sum.
     */
    public RGPriceDiffSum getRGPriceDiffSumByQTcostTab() {
        if (isXMRGPriceDiff()) {
            return getXMRGPriceDiffSum();
        }
        return getRGPriceDiffSum();
    }

    public boolean isXMRGPriceDiff() {
        // Any root other than a Project counts as not using the XM handler.
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            PolicyExecutor executor = project.getExecutor();
            XMMatePriceDiffPolicyHandler xmMatePriceDiffHandler = executor.getXMMatePriceDiffHandler();
            if (xmMatePriceDiffHandler != null && xmMatePriceDiffHandler.isUsed()) {
                return true;
            }
        }
        return false;
    }

    public RGPriceDiffSum getRGPriceDiffSum() {
        // Returns the first RGPriceDiffSum whose code is null or empty.
        if (!otherCosts.isEmpty()) {
            for (CostItem costItem : otherCosts) {
                if (costItem instanceof RGPriceDiffSum) {
                    RGPriceDiffSum rgPriceDiffSum = (RGPriceDiffSum) costItem;
                    if (StringUtil.isStringEmptyOrNull(rgPriceDiffSum.getCode())) {
                        return rgPriceDiffSum;
                    }
                }
            }
        }

        // When no such sum exists, a new one is created, attached and appended, so this getter
        // never returns null but can grow otherCosts.
        if (otherCosts.isEmpty()) {
            otherCosts = new ArrayList<CostItem>();
        }
        RGPriceDiffSum rgSum = new RGPriceDiffSum();
        rgSum.setOwner(this);
        otherCosts.add(rgSum);
        return rgSum;
    }

    /**
     * Matches the first RGPriceDiffSum with any non-empty code, not only XMRGFJC; when there is
     * none, an XMRGFJC sum is created and appended.
     */
    public RGPriceDiffSum getXMRGPriceDiffSum() {
        if (!otherCosts.isEmpty()) {
            for (CostItem costItem : otherCosts) {
                if (costItem instanceof RGPriceDiffSum) {
                    RGPriceDiffSum xmRGPriceDiffSum = (RGPriceDiffSum) costItem;
                    if (!StringUtil.isStringEmptyOrNull(xmRGPriceDiffSum.getCode())) {
                        return xmRGPriceDiffSum;
                    }
                }
            }
        }
        if (otherCosts.isEmpty()) {
            otherCosts = new ArrayList<CostItem>();
        }
        RGPriceDiffSum rgSum = new RGPriceDiffSum();
        rgSum.setCode("XMRGFJC");
        rgSum.setOwner(this);
        otherCosts.add(rgSum);
        return rgSum;
    }

    @Override
    public SpecListing clone() throws CloneNotSupportedException {
        // super.clone copies the fields without going deep; cloneSpecListingProp then replaces the
        // owned parts with copies.
        SpecListing specListing = (SpecListing) super.clone();
        cloneSpecListingProp(specListing);
        return specListing;
    }

    /**
     * Builds a light copy: a new listing with the same name and id, and one group and one step
     * cost that carry only result values, totals, code, audit and captions. None of the deeper
     * children are copied.
     */
    public SpecListing cloneWithoutChildren() throws CloneNotSupportedException {
        // The constructor already creates the default extra costs; cloneSpecListingProp replaces
        // them when the source has some.
        SpecListing specListing = new SpecListing();
        specListing.setName(this.getName());
        specListing.setId(this.getId());
        GrpListing grpListing = (GrpListing) this.getObjectByName("FX");
        StepCost csxm = (StepCost) this.getObjectByName("CS");
        GrpListing grp = new GrpListing();
        if (grpListing != null) {
            // The target group and step cost are always added, and stay empty when the source has
            // no FX or CS child.
            grpListing.getResultValueSet().addTo(grp.getResultValueSet());

            grp.setCode(grpListing.getCode());
            grp.setAudit(grpListing.getAudit());
            grp.setTotal(grpListing.getTotal());
            List<Caption> captions = grpListing.getCaptions();
            if (!CollectionUtil.isEmpty(captions)) {
                for (Caption caption : captions) {
                    Caption cloneCaption = new Caption();
                    cloneCaption.setName(caption.getName());
                    cloneCaption.setTotal(caption.getTotal());
                    cloneCaption.setAudit(caption.getAudit());
                    cloneCaption.setLevel(caption.getLevel());
                    grp.add(cloneCaption);
                }
            }

        }
        StepCost stepCost = new StepCost();
        if (csxm != null) {
            csxm.getResultValueSet().addTo(stepCost.getResultValueSet());

            stepCost.setTotal(csxm.getTotal());
            CostTab cloneCt = csxm.getCostTab().clone();
            stepCost.setCostTab(cloneCt);
            stepCost.setCode(csxm.getCode());
            stepCost.setAudit(csxm.getAudit());
            double stepCostListingTotal = csxm.getStepCostListingTotal();
            // The field is addressed by its name as a string, so the string must match the
            // StepCost field name.
            ClassUtil.setValue(stepCost, "stepCostListingTotal", stepCostListingTotal);
            List<Caption> captions = csxm.getCaptions();
            if (!CollectionUtil.isEmpty(captions)) {
                for (Caption caption : captions) {
                    Caption cloneCaption = new Caption();
                    cloneCaption.setName(caption.getName());
                    cloneCaption.setTotal(caption.getTotal());
                    cloneCaption.setAudit(caption.getAudit());
                    stepCost.add(cloneCaption);
                }
            }
        }

        specListing.add(grp);
        specListing.add(stepCost);

        cloneSpecListingProp(specListing);
        specListing.setAudit(this.getAudit());
        specListing.setTotal(this.getTotal());
        // Result values are merged last, after cloneSpecListingProp, so they end up in the copy's
        // result set.
        this.getResultValueSet().addTo(specListing.getResultValueSet());

        return specListing;
    }

    private void cloneSpecListingProp(SpecListing specListing) throws CloneNotSupportedException {
        // A non-null rate table is replaced by a new LevelRateTable and not by a copy of the
        // source table.
        if (rateTable != null)
            specListing.rateTable = new LevelRateTable();
        else
            specListing.rateTable = null;
        if (survey != null) {
            specListing.survey = survey.clone();
        }
        if (costTabs != null) {
            specListing.costTabs = new ArrayList<CostTab>();
            if (!costTabs.isEmpty()) {
                for (CostTab tab : costTabs) {
                    CostTab cloneCt = tab.clone();
                    // The children of each copied tab are set to be owned by the copied tab, not
                    // by the source tab.
                    if (cloneCt.hasChildren())
                        for (BaseItem item : cloneCt.getChildren()) {
                            item.setOwner(cloneCt);
                        }

                    specListing.costTabs.add(cloneCt);
                }
            }
        }
        if (rateRules != null) {
            specListing.rateRules = new ArrayList<RuleList>();
            if (!rateRules.isEmpty()) {
                for (RuleList ruleList : rateRules) {
                    specListing.rateRules.add(ruleList.clone());
                }
            }
        }
        if (this.costTabTemplate != null) {
            specListing.costTabTemplate = this.costTabTemplate.clone();
        }

        if (this.fbjCostTab != null) {
            specListing.fbjCostTab = (FBJCostTab) this.fbjCostTab.clone();
        }

        // A non-empty list is copied item by item; an empty list gives the copy the three default
        // extra costs.
        if (this.otherCosts != null) {
            if (!otherCosts.isEmpty()) {
                specListing.otherCosts = new ArrayList<CostItem>();
                for (CostItem subCost : otherCosts) {
                    CostItem newItem = subCost.clone();
                    specListing.otherCosts.add(newItem);
                }
            } else {
                specListing.initDefaultOtherCost();
            }
        }
        if (this.extendItems != null) {
            specListing.extendItems = new ArrayList<Object>();
            if (!extendItems.isEmpty()) {
                for (Object obj : extendItems) {
                    // Only extend items that are BaseItem instances are copied; items of any other
                    // type are left out of the copy.
                    if (obj instanceof BaseItem) {
                        specListing.extendItems.add(((BaseItem) obj).clone());
                    }
                }
            }
        }

        // Gives the copy a snapshot of the equipment linked to this listing, which goes with the
        // copy when the listing is later pasted elsewhere.
        specListing.copyedUserEquipments = genCopyEqquipments();

        if (this.gctz != null) {
            specListing.gctz = (GCTZ) this.gctz.clone();
        }
    }

    /**
     * 专用于套版报表功能。
     *
     * @param src
     */
    public void assignForReport(SpecListing src) {
        // Merges this listing's own values and those of its FX group, CS step cost and tabs with
        // the source's. Both listings must have an FX and a CS child, and every tab here must have
        // a tab with the same code in the source.
        this.setId(src.getId());
        src.getResultValueSet().addTo(this.getResultValueSet());
        this.setTotal(src.getTotal());
        GrpListing grpListing = (GrpListing) src.getObjectByName("FX");
        GrpListing desGrpListing = (GrpListing) this.getObjectByName("FX");
        grpListing.getResultValueSet().addTo(desGrpListing.getResultValueSet());

        StepCost stepCost = (StepCost) src.getObjectByName("CS");
        StepCost desStepCost = (StepCost) this.getObjectByName("CS");
        stepCost.getResultValueSet().addTo(desStepCost.getResultValueSet());

        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }

        for (CostTab costTab : costTabs) {
            CostTab srcCostTab = src.getCostTabByCode(costTab.getCode());
            srcCostTab.getResultValueSet().addTo(costTab.getResultValueSet());
        }
    }

    private List<EquipModel> genCopyEqquipments() throws CloneNotSupportedException {
        // A listing that already carries a snapshot, such as one that is itself a copy, hands on
        // copies of that snapshot instead of reading the project.
        if (this.copyedUserEquipments != null) {
            return cloneCopyEquipments();
        }

        IBaseItem root = this.getRoot();
        // Gives null when there is no Project root; otherwise it gives one EquipModel for each
        // user equipment that occurs in this listing.
        if (!(root instanceof Project)) {
            return null;
        }
        Project project = (Project) root;
        EquipmentList equipmentList = project.getEquipmentList();
        List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
        List<EquipModel> models = new ArrayList<EquipModel>();
        for (UserEquipment userEquipment : userEquipments) {
            if (userEquipment.occurIn(this)) {
                EquipModel equip = EquipModel.from(userEquipment, this);
                models.add(equip);
            }
        }
        return models;
    }

    private List<EquipModel> cloneCopyEquipments() throws CloneNotSupportedException {
        List<EquipModel> equips = new ArrayList<EquipModel>();
        for (EquipModel equipModel : this.copyedUserEquipments) {
            equips.add((EquipModel) equipModel.clone());
        }
        return equips;
    }

    @Override
    public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode) {
        // A null parameter is replaced by the root project's parameters; when there is no Project
        // root either, the method returns -2.
        projParam = validateProjParam(projParam);

        // These three tab codes share the QT precision and always use the FY form. For example,
        // ("ZLJE", true) looks up "FY.QT", while ("gf", true) looks up "HJ.GF".
        if (StringUtil.sameStr("ZLJE", costTabCode) || StringUtil.sameStr("ZYGCZGJ", costTabCode) || StringUtil.sameStr("ZCBFWF", costTabCode)) {
            costTabCode = "QT";
            isSumCode = false;
        }

        String precision = this.getPrecisionName(isSumCode);
        return (projParam != null) ? projParam.getPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
    }

    @Override
    public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode) {
        projParam = validateProjParam(projParam);
        if (StringUtil.sameStr("ZLJE", costTabCode) || StringUtil.sameStr("ZYGCZGJ", costTabCode) || StringUtil.sameStr("ZCBFWF", costTabCode)) {
            costTabCode = "QT";
            isSumCode = false;
        }

        String precision = this.getPrecisionName(isSumCode);
        return (projParam != null) ? projParam.getAuditPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
    }

    private IProjectParam validateProjParam(IProjectParam projParam) {
        if (projParam != null) {
            return projParam;
        }
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            return ((Project) root).getProjectParam();
        }
        return null;
    }

    /**
     * Gives a format pattern; the caller fills in the upper-cased tab code.
     */
    private String getPrecisionName(boolean isSumCode) {
        return isSumCode ? "HJ.%s" : "FY.%s";
    }

    public List<BaseItem> getChildrenbyItem() {
        // Reads the item being printed from the static PrintCons.costItem; that item's root must
        // be a Project.
        CostItem costItem = (CostItem) PrintCons.costItem;
        List<BaseItem> list = new ArrayList<BaseItem>();
        Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
        // In level printing, when the printed item is a SpecListing, the result holds that item
        // and not this listing's children; for a Project, SubProject or UnitProject it holds the
        // children. In any other mode the children are returned.
        if (project.isPrintAsLevel()) { // 是否以层级方式打印
            if (!(costItem instanceof Project)) {
                if (costItem instanceof SubProject) {
                    list.addAll(getChildren());
                } else if (costItem instanceof UnitProject) {
                    list.addAll(getChildren());
                } else if (costItem instanceof SpecListing) {
                    list.add(costItem);
                }
            } else {
                list.addAll(getChildren());
            }
            return list;
        }
        return getChildren();
    }

    @Override
    public String getCostTabSchemeName() {
        // Uses its own scheme name only when it has its own template; otherwise it asks an
        // IFeeHolder owner, and without one it returns its own field.
        if (hasOwnCostTabTemplate()) {
            return costTabScheme;
        }
        if (getOwner() instanceof IFeeHolder) {
            return ((IFeeHolder) getOwner()).getCostTabSchemeName();
        }
        return costTabScheme;
    }

    @Override
    public void setCostTabSchemeName(String costTabSchemeName) {
        this.costTabScheme = costTabSchemeName;
    }

    /**
     * Nothing happens without a project; the plain price-difference sum is filled using the
     * executor's RGJC codes.
     */
    public void buildRGJCChild(Project project) {
        if (project != null) {
            PolicyExecutor executor = project.getExecutor();
            RGPriceDiffSum sum = getRGPriceDiffSum();
            buildRGJCChild(executor, sum, false);
        }
    }

    private void buildRGJCChild(PolicyExecutor executor, RGPriceDiffSum sum, boolean isXM) {
        // Children of a sum that has not been audited are removed first, so they are all rebuilt
        // from the current code list.
        clearPriceDiffIfNoAudt(sum);
        Map<String, RGPriceDiffSumItem> existItems = getRGPriceDiffChildren(sum);

        String[] rjcCate = null;
        if (isXM) {
            rjcCate = executor.getXMRGJCCodes();
        } else {
            rjcCate = executor.getRGJCCodes();
        }
        // Creates a child for each code that has none and tells existing children to send an
        // upward recalculation. Example: codes [A, B] on an audited sum that holds only A notifies
        // A and creates B.
        if (rjcCate != null && rjcCate.length > 0) {
            for (String rjc : rjcCate) {
                RGPriceDiffSumItem sumItem = existItems.get(rjc);
                if (sumItem == null) {
                    if (isXM) {
                        sum.createChild(rjc, executor.getXMRGJCNameByCode(rjc));
                    } else {
                        sum.createChild(rjc, executor.getRGJCNameByCode(rjc));
                    }
                } else {
                    sumItem.calcNotify(sumItem, IMessage.MsgType.UPMSG_TYPE);
                }

            }
        }
    }

    /**
     * Same as buildRGJCChild, but it uses the XM sum and the executor's XM codes and names.
     */
    public void buildXMRGJCChild(Project project) {
        if (project != null) {
            PolicyExecutor executor = project.getExecutor();
            RGPriceDiffSum sum = getXMRGPriceDiffSum();
            buildRGJCChild(executor, sum, true);
        }
    }

    private Map<String, RGPriceDiffSumItem> getRGPriceDiffChildren(RGPriceDiffSum sum) {
        // Keys the children by code; when codes repeat, the child met later replaces the earlier
        // one.
        Map<String, RGPriceDiffSumItem> existItems = new HashMap<String, RGPriceDiffSumItem>();
        if (!sum.hasChildren()) {
            return existItems;
        }
        List<BaseItem> children = sum.getChildren();
        for (BaseItem baseItem : children) {
            if (baseItem instanceof RGPriceDiffSumItem) {
                RGPriceDiffSumItem sumItem = (RGPriceDiffSumItem) baseItem;
                existItems.put(sumItem.getCode(), sumItem);
            }

        }
        return existItems;
    }

    private void clearPriceDiffIfNoAudt(RGPriceDiffSum sum) {
        // A null audit, an audit that is not a BaseAudit, or an audit total of 0 all lead to
        // clear.
        IAudit audit = sum.getAudit();
        if (audit instanceof BaseAudit) {
            double total = ((BaseAudit) audit).getAuditTotal();
            if (Math.abs(total) > 0) {// 已经审核了，不删除
                return;
            }
        }
        // 没有审核直接删除
        sum.clear();
    }

    @Override
    public void beforeDelete(BaseItem sender) {
        // The super call runs first; after it, any user equipment tied to this listing is removed
        // from the root project's equipment list.
        super.beforeDelete(sender);
        IBaseItem root = this.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        project.getEquipmentList().removeUserEquipments(this);
    }

    public List<CostItem> getExtendCosts() {
        return otherCosts;
    }

    @Override
    public Double getValueByName(String aName) {
        // CSQDHJ comes from the first StepCost child, or 0 when there is none; JGCLHS is read as
        // ATJGCL.
        if ("CSQDHJ".equals(aName)) {
            IScript csxm = getObjectByName("CS");
            return ((csxm == null) ? 0.0 : csxm.getValueByName("CSQDHJ").doubleValue());
        }
        if ("JGCLHS".equals(aName)) {
            return super.getValueByName("ATJGCL");
        }
        // FBMJ is matched after trimming and without regard to case, and is read from the nearest
        // UnitProject owner, or 0 when there is none.
        if ("FBMJ".equalsIgnoreCase(aName.trim())) {
            UnitProject unitProject = getOwnerByClass(UnitProject.class);
            if (unitProject == null) {
                return 0.0;
            }
            return unitProject.getValueByName("FBMJ");
        }
        // Reads the SJ rule from the first rule list that has one, owner fallback included. The
        // value is read as a percentage, so "11.25" gives 0.1125 after rounding to 4 places. A
        // value that is not a number gives 0 without checking later lists.
        if ("SL".equals(aName)) {
            List<RuleList> ruls = this.getRateRules();
            if (CollectionUtil.isEmpty(ruls)) {
                return 0.0;
            }
            for (RuleList ruleList : ruls) {
                int index = ruleList.indexOf("SJ");
                if (index < 0) {
                    continue;
                }
                Rule sjRule = ruleList.getItem(index);
                String strSL = sjRule.getValue();
                if (!NumberUtil.isDouble(strSL)) {
                    return 0.0;
                }
                return FuncMath.roundFloatTo((Double.valueOf(strSL) / 100), 4);
            }
            return 0.0;
        }
        return super.getValueByName(aName);
    }

    public List<EquipModel> getCopyedUserEquips() {
        return this.copyedUserEquipments;
    }

    /**
     * 清空拷贝的设备
     */
    public void clearCopyedUserEqups() {
        this.copyedUserEquipments = null;
    }

    @Override
    public boolean move(int curIndex, int newIndex) {
        // Only a move that succeeds renumbers the listing items through CalcUtil.regenListingGSno.
        boolean move = super.move(curIndex, newIndex);
        if (move) {
            CalcUtil.regenListingGSno(this);
        }
        return move;
    }

    private void calcTJJC(ValueSet resultValueSet, CostTab srcCostTab, IProjectParam projParam, String costTabType) {
        // Returns quietly when the progress-settlement service cannot be created, leaving the
        // result set unchanged.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service == null) {
            return;
        }
        service.calcTJJC(this, resultValueSet, costTabType, srcCostTab, projParam);
    }
}
