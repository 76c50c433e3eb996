/*
 * Represents one bill-of-quantities listing inside a cost tree: it holds the listing's quantity
 * formula, its price, its total and its feature and work-content text. It turns the summed values
 * of its Quota children into a price and total according to its CalcType. afterCalc first runs
 * handleCalc, which numbers the Quota children and adds them into the result value set. It then
 * reads that set's ALL value and, by mode or by contract lock, fills price, total and further
 * value keys. Edits to name, code, unit, quantity and features pass through the owning Project's
 * lock flags, and most changes that affect cost send calcNotify messages up or down the tree.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.constant.ListingExtendUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class Listing extends CostItem implements IReCalcQty, IUpdateCalcQty, IBaseItemLevelProvider, IFormulaProvider {
    private static final long serialVersionUID = 4363387087333997120L;

    /**
     * 清单项条目定义
     */
    private String listingDef;

    /**
     * 编码（内部）
     */
    private String innerCode;

    /**
     * 序号 顺序号
     **/
    private int sno;

    /**
     * 序号 顺序号 -整体的序号
     **/
    private int gSno;

    /**
     * 计算单位
     */
    private String calcUnit;

    /**
     * This is the live quantity store. The constructor creates it with this listing as owner, and
     * setFormula can replace it whole. getQty falls back to the deprecated qty expression only
     * when this field is null.
     */
    private MultyFormula fQty;

    /**
     * 工程量
     */
    @Deprecated
    private Expression qty;

    /**
     * 单价
     */
    private double price;

    /**
     * 计算方式
     */
    private CalcType calcType = CalcType.TOTAL_PRICE;

    /**
     * 子编码
     */
    private String subCode;

    /**
     * 工作内容列表
     */
    private List<String> workContents = new ArrayList<String>();

    /**
     * 特征列表
     */
    private List<String> features = new ArrayList<String>();

    /**
     * 特征项
     */
    private List<ListingFeature> featureList;

    /**
     * 管控单价
     */
    private double ctrlPrice;

    /**
     * 管控合价
     */
    private double ctrlTotal;

    /**
     * 是否主要管控项，用于取管控比率
     */
    private boolean mainCtrlItem;

    /**
     * 清单对应的工程量，以子目路径为key值
     */
    private ValueSet calcValueSet;

    /**
     * 层次关系 需要处理 清单
     */
    private int level;

    /**
     * 系统单位
     */
    private String sysUnit;

    /**
     * 设备编号
     */
    private String eqID;

    /**
     * 招标技术类别：
     */
    private String zbjslb;

    /**
     * 标记名称特征是否为标准的人材机模式
     */
    private boolean isFeatureStandardModel;

    /**
     * A new listing starts at level 1, so getOwnCaption looks for the nearest preceding Caption at
     * level 0 for it.
     */
    public Listing() {
        fQty = new MultyFormula();
        fQty.setOwner(this);
        this.setLevel(1);
    }


    public String getInnerCode() {
        // An empty inner code falls back to the ordinary code, so callers always get the code when
        // no inner one was set.
        if (StringUtil.isEmpty(this.innerCode)) {
            return this.getCode();
        }
        return this.innerCode;
    }

    public void setInnerCode(String innerCode) {
        this.innerCode = innerCode;
    }

    public String getEqID() {
        return this.eqID;
    }

    public void setEqID(String eqID) {
        this.eqID = eqID;
    }

    public String getSysUnit() {
        return sysUnit;
    }

    public void setSysUnit(String sysUnit) {
        this.sysUnit = sysUnit;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getListingDef() {
        return listingDef;
    }

    public void setListingDef(String listingDef) {
        this.listingDef = listingDef;
    }

    @Override
    public String getCalcUnit() {
        return calcUnit;
    }

    public void setCalcUnit(String calcUnit) {
        setCalcUnit(calcUnit, false);
    }

    /**
     * The project unit lock is bypassed when unLock is true, when no unit is set yet, or when the
     * root is not a Project. Otherwise a locked project drops the new value without error.
     * setQtyExpr, setFeatures, setName and setCode use the same pattern.
     */
    public void setCalcUnit(String calcUnit, boolean unLock) {
        IBaseItem root = this.getRoot();
        if (unLock || this.getCalcUnit() == null || !(root instanceof Project)) {
            this.calcUnit = calcUnit;
        } else {
            Project project = (Project) root;
            if (project.isListingUnitLock()) {
                return;
            } else {
                this.calcUnit = calcUnit;
            }
        }
    }

    public double getQty() {
        // fQty normally exists because the constructor creates it; the deprecated expression is
        // read only if setFormula stored null.
        if (this.fQty != null) {
            return this.fQty.getTotalQty();
        }
        return qty.getValue();
    }

    /**
     * 根据工程参数的清单工程量精度设置格式化返回工程量
     *
     * @return
     */
    public String getFormatQty() {
        return this.formatQty(this.getQty());
    }

    public String formatQty(double qty) {
        String res = "";
        // Under a Project, the precision comes from fQty, and the LISTING_QTY_WITH_ZERO parameter
        // chooses formatDecimal over roundDecimal. Outside a Project, a default formatter is used.
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            IProjectParam projectParam = ((Project) root).getProjectParam();
            boolean isQtyWithZero = projectParam.getBoolParam("LISTING_QTY_WITH_ZERO", false);
            int dec = this.fQty.getPrecision();
            res = isQtyWithZero ? FormatUtil.formatDecimal(qty, dec) : FormatUtil.roundDecimal(qty, dec);
        } else {
            res = StringUtil.formatDecimalByDef(qty);
        }
        // A dot left at the end by formatting is cut off, so a result such as "12." becomes "12".
        if (res.endsWith(".")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * 获取格式化后的审核工程量
     *
     * @return
     */
    public String getFormatAuditQty() {
        double auditQty = 0;
        // Without a ListingAudit, the formatted value of 0 is returned rather than an empty
        // string.
        IAudit audit = this.getAudit();
        if (audit != null && audit instanceof ListingAudit) {
            auditQty = ((ListingAudit) audit).getAuditQty();
        }
        return CostItemUtil.formatNum2String(auditQty);
    }

    /**
     * 获取包含配比的真实工程量
     *
     * @return
     */
    public double getRealQty() {
        return this.fQty.getRealQty();
    }

    public double getQtyRatio() {
        return this.fQty.getRatio();
    }

    public double getSumRatio() {
        return this.fQty.getSumRatio();
    }

    public String getQtyExprStr() {
        return fQty.getTotalQtyExpr();
    }

    public String getRealQtyExprStr() {
        return this.fQty.getRealQtyExpr();
    }

    public void setQty(Expression qty) {
        this.setQtyExpr(qty.getExpr());
    }

    public double getPrice() {
        return price;
    }

    /**
     * 获取清单全部清单的全舆资源消耗的综合单价
     *
     * @return
     */
    public double getQYPrice() {
        // A zero quantity or a missing ZHDJQY value yields 0. For example, ZHDJQY 300 with
        // quantity 4 gives 75.
        if (this.getQty() == 0) {
            return 0.0d;
        }
        Double value = this.getResultValueSet().getValue("ZHDJQY");
        if (value == null) {
            return 0.0d;
        }
        return value / this.getQty();
    }

    public void setPrice(double price) {
        // Price can be set only on a leaf listing or in CONSULTED_PRICE mode. For other modes with
        // children, afterCalc derives the price. The root must implement IProjectParamStore,
        // because it is cast for the Price precision.
        if (!this.hasChildren() || calcType == CalcType.CONSULTED_PRICE) {
            // An unchanged input skips rounding, notification and the colour tag update.
            if (price != this.price) {
                IProjectParamStore control = (IProjectParamStore) getRoot();
                int priceDec = control.getProjectParam().getPrecision(this, "Price");
                this.price = FuncMath.roundFloatTo(price, priceDec);
                this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
                ColorTagProc.autoSetValue(this, "price");
            }
        }
    }

    public CalcType getCalcType() {
        return calcType;
    }

    public void setCalcType(CalcType calcType) {
        // Entering or leaving UNIT_PRICE shifts the child quotas' material quantity by the gap
        // between the quantity and 1. With quantity 5, leaving UNIT_PRICE passes 1-5 = -4 to
        // addMateQty, and entering it passes 5-1 = 4. Up, down and audit notifications then
        // follow.
        if (this.calcType != calcType) {
            if (this.calcType == CalcType.UNIT_PRICE) {
                this.addMateQty(1 - getQty());
            } else if (calcType == CalcType.UNIT_PRICE) {
                this.addMateQty(getQty() - 1);
            }

            this.calcType = calcType;
            this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
            this.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
            this.calcAuditNotify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public String getSubCode() {
        // The sub code lives in ListingExtendUtil's storage, not in the subCode field of this
        // class.
        return ListingExtendUtil.getSubCode(this);
    }

    public void setSubCode(String subCode) {
        ListingExtendUtil.setSubCode(this, subCode);
    }

    /**
     * 显示的编码将子编码显示在后面
     *
     * @return
     */
    public String getDispCode() {
        // The sub code is appended to the code, so code A with sub code 01 displays as A01. A null
        // sub code shows the code alone.
        if (this.getSubCode() == null) {
            return this.getCode();
        }
        return this.getCode() + this.getSubCode();
    }

    public List<String> getWorkContents() {
        return workContents;
    }

    public void setWorkContents(List<String> workContents) {
        this.workContents = workContents;
    }

    public List<BaseItem> getFilterChildren() {
        List<BaseItem> list = new ArrayList<BaseItem>();
        // Returns null, not an empty list, when the item list itself is null. Otherwise it keeps
        // the children that ReportFilterUtil.isAddItem accepts.
        if (this.items == null) {
            return null;
        }
        for (BaseItem item : this.items) {
            if (ReportFilterUtil.isAddItem(item)) {
                list.add(item);
            }
        }

        return list;
    }

    public void setQtyExpr(String value) {
        this.setQtyExpr(value, false);
    }

    public void setQtyExpr(String value, boolean unLock) {
        IBaseItem root = this.getRoot();
        // Non-project roots and unLock always take the value. In a Project, the value is refused
        // only when the quantity lock is on and the input-quantity lock is off; with both locks
        // on, the value is accepted.
        if (unLock || !(root instanceof Project)) {
            this.setFomulaQtyExpr(value);
        } else {
            Project project = (Project) root;
            if (project.isListingQtyLock() && !project.isListingInputQtyLock()) {
                return;
            } else {
                this.setFomulaQtyExpr(value);
            }

        }
    }

    public void setQtySumRatio(double ratio) {
        // With no formula, setting the ratio does nothing and reading it returns the neutral ratio
        // 1.
        if (fQty == null) {
            return;
        }
        this.fQty.setSumRatio(ratio);
    }

    public double getQtySumRatio() {
        if (fQty == null) {
            return 1;
        }
        return fQty.getSumRatio();
    }

    /**
     * 设置工程量
     *
     * @param totalQty 工程量表达式
     */
    private void setFomulaQtyExpr(String totalQty) {
        // Any existing formula rows are replaced by one QtyExpression with sum "1" that holds the
        // whole expression. If no formula exists, a new one is built with this listing as owner.
        // The listing then notifies upward, and downward only when it has children.
        if (fQty != null) {
            fQty.removeAll();
            QtyExpression qtyExpression = new QtyExpression();
            qtyExpression.setSum("1");
            qtyExpression.setQtyExpr(totalQty);
            fQty.add(qtyExpression);
        } else {
            fQty = new MultyFormula(totalQty);
            fQty.setOwner(this);
        }

        this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
        if (this.hasChildren()) {
            this.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    public void addMateQty(double diffQty) {
        // Each direct Quota child gets diffQty scaled by its own quantity; for example, a diff of
        // 4 on a quota with quantity 2.5 adds 10. Non-quota children and leaf listings are
        // skipped.
        if (!this.hasChildren()) {
            return;
        }
        for (BaseItem item : this.getChildren()) {
            if (!(item instanceof Quota)) {
                continue;
            }
            Quota quota = (Quota) item;
            quota.addMateQty(diffQty * quota.getQty());
        }
    }


    @Override
    public int afterCalc(IProjectParam projParam) {
        // Children must be summed first, because every branch below reads ALL from the result
        // value set that handleCalc fills.
        int result = this.handleCalc(projParam);
        try {
            int priceDec = projParam.getPrecision(this, "Price");
            int totalDec = projParam.getPrecision(this, "Total");
            int qtyDec = projParam.getUnitPre(this, "Qty", this.getCalcUnit());
            ValueSet resValueSet = this.getResultValueSet();
            // A null mode is reset so the enum switch below cannot throw on null.
            if (calcType == null) {
                this.calcType = CalcType.TOTAL_PRICE;
            }
            IProgressSettlementService psService = ServiceFactory
                    .createService(IProgressSettlementService.class);
            // A listing locked to a contract takes its price from the contract and its total from
            // price times quantity, whatever its pricing method.
            if (psService.isListingLockConstract(this)) {
                this.price = psService.getContractDoubleProp(this, "PRICE");
                this.getConsultedPrice(totalDec);
                // As in getUnitPrice, a UNIT_PRICE result set is scaled by the quantity so the
                // stored values match the priced total.
                if (calcType == CalcType.UNIT_PRICE) {
                    resValueSet.multiple(getQty());
                }
            } else
            switch (calcType) {
                case TOTAL_PRICE:
                    // A TOTAL_PRICE listing that CostItemUtil.isSListingCalcType accepts and whose
                    // quantity is zero is priced the UNIT_PRICE way. getTotalPrice would set its
                    // price to 0 at that quantity.
                    if (CostItemUtil.isSListingCalcType(this) && NumberUtil.doubleIsZero(this.getQty())) {
                        this.getUnitPrice(priceDec, totalDec);
                    } else
                        this.getTotalPrice(priceDec, qtyDec, totalDec);
                    break;
                case UNIT_PRICE:
                    this.getUnitPrice(priceDec, totalDec);
                    break;
                case CONSULTED_PRICE:
                    // The entered price is kept, rounded only. RGTJJC is cleared, and the total
                    // becomes price times quantity regardless of the children's sums.
                    this.price = FuncMath.roundFloatTo(price, priceDec);
                    this.getResultValueSet().setValue("RGTJJC", 0.0);
                    this.getConsultedPrice(totalDec);
                    break;
            }
            if (CalcType.CONSULTED_PRICE == calcType) {
                resValueSet.setValue("YJQD", this.getTotal());
            }
            // ALL is overwritten with the final total, so the per-unit price that getUnitPrice
            // wrote there is replaced.
            resValueSet.setValue("ALL", this.getTotal());
        } catch (Exception e) {
            super.setTotal(0.0);
            result = 0;
        }
        return result;
    }

    /**
     * @param projParam
     * @return
     * @描述 给子目编号并汇总到清单的结果集中
     */
    private int handleCalc(IProjectParam projParam) {
        // Quota children are numbered 1, 2, 3 and so on in child order, and each is added into
        // this listing's result value set. Other children are neither numbered nor summed.
        int result = 0;
        int sno = 1;
        try {
            if (!hasChildren()) {
                return result;
            }
            for (BaseItem item : this.getChildren()) {
                if (!(item instanceof Quota)) {
                    continue;
                }
                Quota costItem = (Quota) item;
                costItem.setSno(sno++);
                costItem.addToSummary(this.getResultValueSet(), projParam);
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    private void getUnitPrice(int priceDec, int totalDec) {
        // The summed ALL value becomes the price and is written back as ALL. After multiple(qty),
        // ALL is read as the total. For example, a child sum of 20 with quantity 3 gives price 20
        // and total 60.
        ValueSet rs = this.getResultValueSet();
        price = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", rs), priceDec);
        rs.setValue("ALL", price);
        rs.multiple(getQty());
        double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", rs), totalDec);
        super.setTotal(tempTotal);
    }

    private void getTotalPrice(int priceDec, int qtyDec, int totalDec) {
        // The total starts as the rounded child sum, and the price is that total divided by the
        // quantity.
        double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", this.getResultValueSet()), totalDec);
        if (Math.abs(this.getQty()) > 0.000001) {
            price = FuncMath.roundFloatTo(tempTotal / this.getQty(), priceDec);
            String priceStr = FormatUtil.roundDecimal(this.getPrice(), priceDec);
            String qtyStr = FormatUtil.roundDecimal(this.getQty(), qtyDec);
            // The total is recomputed with BigDecimal from the rounded price and quantity strings,
            // so the displayed price times quantity equals the total. For example, a sum of 100
            // and quantity 3 at two decimals gives price 33.33 and total 99.99.
            BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));
            tempTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();
            tempTotal = FuncMath.roundFloatTo(tempTotal, totalDec);
            super.setTotal(tempTotal);
        } else {
            this.price = 0.0;
            super.setTotal(tempTotal);
        }
    }

    private void getConsultedPrice(int totalDec) {
        // The total is the price times the quantity, rounded to the Total precision; for example,
        // 12.5 times 8 gives 100.
        double tempTotal = FuncMath.roundFloatTo(this.getPrice() * this.getQty(), totalDec);
        super.setTotal(tempTotal);
    }


    @Override
    public void beforeDelete(BaseItem sender) {
        // The sub code is returned to the project's generator, and the owning Caption's audit is
        // notified, before super.beforeDelete runs.
        this.recyleListingSubCode();
        BaseItem logicOwner = this.getLogicOwner();
        if (logicOwner instanceof Caption) {
            Caption caption = (Caption) logicOwner;
            caption.calcAuditNotify(caption, IMessage.MsgType.UPMSG_TYPE);
        }
        super.beforeDelete(sender);
    }

    public void recyleListingSubCode() {
        // This only acts under a Project that has a sub code. Exceptions from the sub code
        // generator are swallowed, so deletion and code changes continue.
        if (!(this.getRoot() instanceof Project)) {
            return;
        }
        String realSubCode = this.getSubCode();
        if (realSubCode != null) {
            try {
                Project project = (Project) this.getRoot();
                project.getListingSubCodeCreator().recyleNumber(this.getCode(), realSubCode);
            } catch (Exception e) {
            }
        }

    }

    public List<String> getFeatures() {
        // Features are rendered fresh on each call from the current quantity, not read from the
        // stored features field, which getCurFeatures returns as is.
        return ListingExtendUtil.getListingFeatures(this, this.getQty());
    }

    public void clearFeatures() {
        this.setFeatures(new ArrayList<String>(), false);
    }

    @Deprecated
    public List<String> getCurFeatures() {
        return this.features;
    }

    public void setFeatures(List<String> features) {
        this.setFeatures(features, false);
    }

    public void setFeatures(List<String> features, boolean unLock) {
        IBaseItem root = this.getRoot();
        if (unLock || !(root instanceof Project)) {
            // The stored list is what ListingExtendUtil.genListingFeatures builds from the input
            // and the current quantity, not the input list itself.
            this.features = ListingExtendUtil.genListingFeatures(this, this.getQty(), features);
        } else {
            Project project = (Project) root;
            if (project.isListingFeatureLock()) {
                return;
            } else {
                this.features = ListingExtendUtil.genListingFeatures(this, this.getQty(), features);
            }
        }
    }

    public double getCtrlPrice() {
        return ctrlPrice;
    }

    public void setCtrlPrice(double ctrlPrice) {
        this.ctrlPrice = ctrlPrice;
    }

    public double getCtrlTotal() {
        return ctrlTotal;
    }

    public void setCtrlTotal(double ctrlTotal) {
        this.ctrlTotal = ctrlTotal;
    }

    public boolean isMainCtrlItem() {
        return mainCtrlItem;
    }

    public void setMainCtrlItem(boolean mainCtrlItem) {
        this.mainCtrlItem = mainCtrlItem;
    }

    public double getPriceCtrlRate() {
        // Gives the percentage deviation from the control price; a price of 90 against a control
        // of 100 gives -10. With a zero control price, the result is 0 when the price is also zero
        // and -100 otherwise.
        if (!NumberUtil.doubleIsZero(this.ctrlPrice)) {
            return FuncMath.roundFloatTo((this.price / this.ctrlPrice - 1) * 100, -2);
        }
        return NumberUtil.doubleIsZero(price) ? 0 : -100;
    }

    /**
     * 该清单的价格浮动是否低于管控清单的低控制比率
     */
    public boolean isPriceCtrlRateLowCtrlRadio() {
        // The threshold comes from the project, chosen by the main-control flag and by whether the
        // owner is a StepCost. A threshold of 100 turns the check off. Otherwise the result is
        // true below the negative threshold, for example a rate of -25 with a threshold of 20.
        IBaseItem root = this.getRoot();
        if (!(root instanceof Project)) {
            return false;
        }
        double listingCtrlRatio = ((Project) root).getListingCtrlRatio(this.isMainCtrlItem(),(this.getOwner() instanceof StepCost));
        if (NumberUtil.sameDouble(listingCtrlRatio, 100)) {
            return false;
        }
        if (this.getPriceCtrlRate() < -listingCtrlRatio) {
            return true;
        } else {
            return false;
        }
    }

    public double getTotalCtrlRate() {
        // Same rule as getPriceCtrlRate, applied to the total and the control total; a total of
        // 120 against a control of 100 gives 20.
        if (!NumberUtil.doubleIsZero(ctrlTotal)) {
            return FuncMath.roundFloatTo((this.getTotal() / ctrlTotal - 1) * 100, -2);
        }
        return NumberUtil.doubleIsZero(this.getTotal()) ? 0 : -100;
    }

    /**
     * 该清单的合价浮动是否低于管控清单的低控制比率
     */
    public boolean isTotalCtrlRateLowCtrlRadio() {
        // Same test as isPriceCtrlRateLowCtrlRadio, using the total rate instead of the price
        // rate.
        IBaseItem root = this.getRoot();
        if (!(root instanceof Project)) {
            return false;
        }
        double listingCtrlRatio = ((Project) root).getListingCtrlRatio(this.isMainCtrlItem(),this.getOwner() instanceof StepCost);
        if (NumberUtil.sameDouble(listingCtrlRatio, 100)) {
            return false;
        }
        if (this.getTotalCtrlRate() < -listingCtrlRatio) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置管控金额为当前金额
     */
    public void assignCtrlPriceData() {
        // Takes a snapshot of the current price and total, so both control rates read 0 until
        // either value changes.
        this.ctrlPrice = this.price;
        this.ctrlTotal = this.getTotal();
    }

    public Listing clone() throws CloneNotSupportedException {
        // The formula, both string lists and every ListingFeature are copied, so editing the clone
        // leaves this listing's lists and features unchanged. The remaining fields are as
        // super.clone leaves them.
        Listing listing = (Listing) super.clone();
        if (this.fQty != null) {
            listing.fQty = this.fQty.clone();
        }
        if (this.workContents != null) {
            listing.workContents = new ArrayList<String>();
            if (!this.workContents.isEmpty()) {
                for (String workContent : this.workContents) {
                    listing.workContents.add(workContent);
                }
            }
        }
        if (this.features != null) {
            listing.features = new ArrayList<String>();
            if (!this.features.isEmpty()) {
                for (String feature : this.features) {
                    listing.features.add(feature);
                }
            }
        }
        if (this.featureList != null) {
            listing.featureList = new ArrayList<ListingFeature>();
            if (!this.featureList.isEmpty()) {
                for (ListingFeature feature : this.featureList) {
                    listing.featureList.add(feature.clone());
                }
            }
        }
        return listing;
    }

    public List<ListingFeature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<ListingFeature> featureList) {
        this.featureList = featureList;
    }

    public String getFeature() {
        // Joins the freshly rendered features with CRLF between items and none after the last; an
        // empty or null list gives an empty string.
        StringBuilder sb = new StringBuilder();
        List<String> featurelst = this.getFeatures();
        if (featurelst != null) {
            for (int i = 0; i < featurelst.size(); i++) {
                sb.append(featurelst.get(i));
                if (i != (featurelst.size() - 1)) {
                    sb.append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    public String getSingleLineFeature() {
        // Same join as getFeature, but with a single space between features.
        StringBuilder sb = new StringBuilder();
        List<String> featurelst = this.getFeatures();
        if (featurelst != null) {
            for (int i = 0; i < featurelst.size(); i++) {
                sb.append(featurelst.get(i));
                if (i != (featurelst.size() - 1)) {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }

    /**
     * 清单名称与特征合并
     *
     * @return
     */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getTagName());

        // The name stands alone when there are no features. Otherwise the features follow on a new
        // line, and getFeature renders them again for each call.
        if (!getFeature().equals("")) {
            sb.append("\r\n");
            sb.append(getFeature());
        }

        return sb.toString();
    }

    /**
     * 清单报表名称
     *
     * @return
     */
    public String getFullTagReportName() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getFullTagName());

        // Same as getFullName, but based on getFullTagName, so the tag prefix depends on the
        // global export setting.
        if (!getFeature().equals("")) {
            sb.append("\r\n");
            sb.append(getFeature());
        }

        return sb.toString();
    }

    /**
     * 清单项名称【含特征】（显示在缩进中）
     *
     * @return
     */
    public String getFullNameInIndent() {
        StringBuilder sb = new StringBuilder();
        if (this.getName() != null) {
            sb.append(this.getName());
        }

        // Every feature, the first one included, starts a new line indented by two spaces under
        // the name.
        List<String> featurelst = this.getFeatures();
        if (featurelst != null) {
            for (int i = 0; i < featurelst.size(); i++) {
                sb.append("\r\n  ");
                sb.append(featurelst.get(i));
            }
        }

        return sb.toString();
    }

    /**
     * 清单项名称【含标签】
     *
     * @return
     */
    public String getFullTagName() {
        boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
        StringBuilder sb = new StringBuilder();
        String listingName = this.getName();
        String tagID = this.getTagID();
        // The tag id is prefixed only when the global EXPORT_INCLUDETAG_NAME flag is on and the
        // name is non-empty. Null pieces become empty strings.
        if (listingTagName && !StringUtil.isStringEmptyOrNull(listingName)) {
            sb.append(tagID == null ? "" : tagID);
        }
        sb.append(listingName == null ? "" : listingName);
        return sb.toString();
    }

    /**
     * 清单项名称【含标签】（显示在缩进中）
     *
     * @return
     */
    public String getFullTagNameInIndent() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getFullTagName());

        List<String> featurelst = this.getFeatures();
        if (featurelst != null) {
            for (int i = 0; i < featurelst.size(); i++) {
                sb.append("\r\n  ");
                sb.append(featurelst.get(i));
            }
        }

        return sb.toString();
    }


    @Override
    public void recalcQty() {
        this.fQty.recalc();
    }

    @Override
    public String getDispName() {
        return super.getDispName();
    }

    public String getTagName() {
        // The tag id prefix is added whenever the name is non-empty, with no global switch; a null
        // tag id or name adds nothing.
        StringBuilder sb = new StringBuilder();
        String listingName = this.getName();
        String tagID = this.getTagID();
        if (!StringUtil.isStringEmptyOrNull(listingName)) {
            sb.append(tagID == null ? "" : tagID);
        }
        sb.append(listingName == null ? "" : listingName);
        return sb.toString();
    }

    public String getReportTagName() {
        return getFullName();
    }

    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
        super.addToSummary(valueSet, projectParam);
        // After the normal summary, the total is also added to HJBHF or DXJXJCF when the name
        // contains the matching phrase. A name containing both phrases adds to both keys.
        if (this.getName() != null) {
            if (this.getName().contains("环境保护")) {
                valueSet.add("HJBHF", this.getTotal());
            }
            if (this.getName().contains("大型机械设备检测")) {
                valueSet.add("DXJXJCF", this.getTotal());
            }
        }
    }

    @Override
    public void setName(String name) {
        this.setName(name, false);
    }

    public void setName(String name, boolean unLock) {
        IBaseItem root = this.getRoot();
        // An unnamed listing accepts its first name even in a locked project.
        if (unLock || this.getName() == null || !(root instanceof Project)) {
            this.setListingName(name);
        } else {
            Project project = (Project) root;
            if (project.isListingNameLock()) {
                return;
            } else {
                this.setListingName(name);
            }
        }
    }

    /**
     * @param name
     * @描述 名称发生变化，且新旧名称涉及环境保护或大型机械设备检测时，通知上级重新计算
     */
    private void setListingName(String name) {
        // An upward recalculation is sent only when the name changes and the old or new name
        // equals one of the two phrases exactly. addToSummary matches them as substrings, so a
        // rename from "环境保护费" to "环境保护费用" triggers no recalculation.
        if (!StringUtil.sameStr(this.getName(), name)) {
            final List<String> names = CollectionUtil.createList(new String[]{
                    "环境保护", "大型机械设备检测"});
            if (names.contains(name) || names.contains(this.getName())) {
                //避免设置同一个名称而更新价格带来的性能问题
                this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
            }
        }
        super.setName(name);
        ColorTagProc.autoSetValue(this, "name");
    }

    public double getAuditTotalDiff() {
        // Without a ListingAudit, the full total is reported as the difference.
        IAudit audit = this.getAudit();
        if (audit != null && audit instanceof ListingAudit) {
            return ((ListingAudit) audit).getTotalDiff(this);
        }
        return this.getTotal();
    }

    /**
     * 记录清单的工程量与定额子目之间的关系
     */
    @Override
    public void updateCalcQty(String idPath, double qty) {
        // The old entry is deleted first, so repeated calls for one id path leave only the latest
        // quantity.
        if (calcValueSet == null) {
            calcValueSet = new ValueSet();
        }

        this.calcValueSet.delete(idPath);
        calcValueSet.add(idPath, qty);
    }

    @Override
    public Set<String> getCalcFlags() {
        Set<String> result = null;
        if (calcValueSet != null) {
            result = calcValueSet.getFlags();
        }
        return result;
    }

    @Override
    public void cleanCalcQty(String idPath) {
    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        // An audit item is built on demand, so the super call always finds audit data to update.
        if (this.getAudit() == null) {
            //没有审核数据时先建立清单审核项
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }
        super.calcAuditNotify(src, msg);
    }

    public Double getAuditQty() {
        // Returns null when there is no ListingAudit or the root is not a Project. Otherwise it
        // uses the audit's quantity at the project's precision.
        IAudit audit = this.getAudit();
        if (!(audit instanceof ListingAudit)) {
            return null;
        }
        IBaseItem root = this.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }
        Project project = (Project) root;
        ListingAudit la = (ListingAudit) audit;
        return la.getPrecsionAuditQty(this, project.getProjectParam());
    }

    @Override
    public String toString() {
        return new StringBuilder("清单【").append(this.getName()).append("】").toString();
    }

    /**
     * 返回其所属分部的Caption
     *
     * @return
     */
    public Caption getOwnCaption() {
        // Only GrpListing and StepCost owners are searched, scanning backward from this listing.
        // The nearest Caption exactly one level up wins, so a level-2 listing takes the closest
        // earlier level-1 Caption. Any other owner, or no match, gives null.
        BaseItem owner = (BaseItem) getOwner();
        if (owner instanceof GrpListing || owner instanceof StepCost) {
            int pos = owner.indexOf(this);
            //取父记录
            for (int i = pos - 1; i >= 0; i--) {
                BaseItem item = owner.getItem(i);
                if (item instanceof Caption) {
                    Caption caption = (Caption) item;
                    if (caption.getLevel() == this.getLevel() - 1) {
                        return caption;
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public void setCode(String code) {
        this.setCode(code, false);
    }

    public void setCode(String code, boolean unLock) {
        IBaseItem root = this.getRoot();
        // An empty current code, unLock, or a non-project root bypasses the code lock.
        if (unLock || StringUtil.isStringEmptyOrNull(this.getCode()) || !(root instanceof Project)) {
            super.setCode(code);
        } else {
            Project project = (Project) root;
            if (project.isListingCodeLock()) {
                return;
            } else {
                super.setCode(code);
            }
        }
    }

    @Override
    public BaseItem getLogicOwner() {
        // beforeDelete relies on this to find the Caption whose audit must be refreshed; with no
        // Caption, the direct owner is used.
        Caption ownCaption = this.getOwnCaption();
        if (ownCaption == null) {
            return (BaseItem) getOwner();
        } else {
            return ownCaption;
        }

    }

    @Override
    public MultyFormula getFormula() {
        return this.fQty;
    }

    @Override
    public void qtyChanged(double oldQty, double newQty) {
        List<String> realFeature = null;
        // When the quantity really changes, the features are first rendered with the old quantity
        // and then regenerated with the new one, so quantity-dependent feature text follows the
        // change.
        if (!NumberUtil.sameDouble(oldQty, newQty)) {
            realFeature = ListingExtendUtil.getListingFeatures(this, oldQty);
        }
        // In UNIT_PRICE, child material quantities move by the quantity difference, and a downward
        // recalculation follows.
        if (this.calcType == CalcType.UNIT_PRICE) {
            this.addMateQty(newQty - oldQty);
            this.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
        if (realFeature != null) {
            this.features = ListingExtendUtil.genListingFeatures(this, newQty, realFeature);
        }
    }

    /**
     * 老的处理方式中的工程量表达式
     *
     * @return
     */
    @Deprecated
    public Expression getOldQtyExpression() {
        return this.qty;
    }

    @Override
    public void setFormula(MultyFormula formula) {
        this.fQty = formula;
    }


    public String getRemarkWithoutAuthor() {
        String remark = this.getRemark();
        // Only the text after the last "@@" is kept; "a@@b@@c" gives "c". Because split drops
        // trailing empty strings, "a@@" gives "a", and a remark without "@@" is returned
        // unchanged.
        if (StringUtil.isStringEmptyOrNull(remark)
                || remark.indexOf("@@") == -1) {
            return remark;
        }
        String[] remarks = remark.split("@@");
        return remarks[remarks.length - 1];
    }

    public int getSno() {
        return sno;
    }

    public void setSno(int sno) {
        this.sno = sno;
    }


    public boolean move(int curIndex, int newIndex) {
        // Quota children in the moved range are renumbered from the moved quota's old sno. The
        // numbers count up when it moves down and count down when it moves up. Moving index 0 to 2
        // with snos 1 to 3 gives 1, 2, 3 again; moving 3 to 1 from sno 4 gives 4, 3, 2 from index
        // 3 back to 1. Non-quota items in the range use no number.
        BaseItem item = getItem(curIndex);
        if (item instanceof Quota) {
            int curSno = ((Quota) item).getSno();
            boolean result = super.move(curIndex, newIndex);

            if (curIndex < newIndex) {
                for (int i = curIndex; i <= newIndex; i++) {
                    BaseItem moveItem = getItem(i);
                    if (moveItem instanceof Quota) {
                        ((Quota) moveItem).setSno(curSno++);
                    }
                }
            } else {
                for (int i = curIndex; i >= newIndex; i--) {
                    BaseItem moveItem = getItem(i);
                    if (moveItem instanceof Quota) {
                        ((Quota) moveItem).setSno(curSno--);
                    }
                }
            }
            return result;
        }
        return super.move(curIndex, newIndex);
    }


    public String getZbjslb() {
        return zbjslb;
    }


    public void setZbjslb(String zbjslb) {
        this.zbjslb = zbjslb;
    }


    public int getgSno() {
        return gSno;
    }


    public void setgSno(int gSno) {
        this.gSno = gSno;
    }


    /**
     * 是否是一个空清单项【主要针对跨行模式】
     *
     * @return
     */
    public boolean isEmptyListign() {
        // The check uses the display code, so a listing with only a sub code does not count as
        // empty.
        return StringUtil.isStringEmptyOrNull(this.getDispCode());
    }

    public String getDispSNo() {
        int showSNO = 0;
        // 序号分为分部内和整体
        showSNO = GlobalParamsUtils.isShowListingGSNo() ? this.gSno : this.sno;
        // The global setting chooses the overall number or the number within the section, and 0 is
        // shown as an empty string.
        return showSNO == 0 ? "" : String.valueOf(showSNO);
    }


    public boolean isFeatureStandardModel() {
        return isFeatureStandardModel;
    }


    public void setFeatureStandardModel(boolean isFeatureStandardModel) {
        this.isFeatureStandardModel = isFeatureStandardModel;
    }

    /**
     * 获取清单项的工作内容
     *
     * @return
     */
    public String getWorkContent() {
        StringBuilder sb = new StringBuilder();
        // Joins the work contents with CRLF between items; a null or empty list gives an empty
        // string.
        if (workContents != null) {
            for (int i = 0; i < workContents.size(); i++) {
                sb.append(this.workContents.get(i));
                if (i != (workContents.size() - 1)) {
                    sb.append("\r\n");
                }
            }
        }
        return sb.toString();
    }


    @Override
    public void setDispCode(String dispCode) {
        // The old sub code is returned to the generator before ListingUtil applies the new display
        // code, with false passed as its flag.
        this.recyleListingSubCode();
        ListingUtil.setListingCode(this, dispCode, false);
    }


    /**
     * 清除子编码
     */
    public void clearSubCode() {
        ListingExtendUtil.clearSubCode(this);
    }
}
