/*
 * Models one labour, material or machine cost item in a costing project: its identity, price set
 * (market, supervision, base, tax-inclusive and tax-exclusive), supplier side, edit locks and
 * per-source quantities. Prices change through setters that honour the `locked` flag and then
 * notify observers; `Content` observers get `calcNotify`, while audit changes are routed up
 * through `calcAuditNotify` to the owning quotas. Derived prices are rebuilt by `calcMarketPrice`,
 * which sums child `Content` items (types `CB` and `J`) or child `ComponentQuota` items (type
 * `G`), rounds them with the project's precision, and writes back the market price together with
 * the tax-inclusive/exclusive pair and VAT rate. Most project-dependent rules (VAT split,
 * precision, JG inclusion, price-fix files) apply only when `getRoot()` is a `Project`; otherwise
 * simpler defaults are used. Quantities are collected into five `MaterialUsage` buckets by tag,
 * read back per id, and can be merged into the audit object.
 */
package com.drametia.atom.cost.business.listing;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类名：Material
 * 说明：人材机
 */
public class Material extends BaseItem {

    /**
     * Shared, non-final precision value passed to `FuncMath.roundFloatTo` by every quantity and
     * total getter below; changing it affects all instances at once.
     */
    public static int DISPLAY_DEC = -3;

    /**
     * Plain item code; `isQuotaRGFMaterial` compares it with a fixed literal, and
     * `isPriceModified` and the price-fix lookups pass it on.
     */
    private String code;

    /**
     * Stored and returned only; nothing in this class sorts by it.
     */
    private int sortIndex;

    //当前材料创建顺序
    private int createIndex;

    // mateType
    private String mateCode;

    /**
     * Combined with `mateCode` by `MateCodeUtil.getDisplayCode` in `getDispCode`.
     */
    private String subCode;

    // mateName
    private String name;

    // mateSpec
    private String mspec;

    /**
     * The unit decides special cases: "%" or "％" makes `isPercentMaterial` true, and "元" excludes
     * the item from price fixing.
     */
    private String calcUnit;

    /**
     * Null, "POLICY" or another value selects the branch in `isPriceModified`,
     * `canEditBAMarketPrice` and `getMonName`.
     */
    private String monCode;

    /**
     * Read through `getSource`, which prefers the brand's source and hides a null value or the
     * literal text "null".
     */
    private String source;

    /**
     * 甲乙供材
     */
    private MateProvider mateProv;

    /**
     * Per-source quantity buckets filled by the add*Qty methods; `getAllQty` sums direct, bcp and
     * jx, `getSumQty` also adds spt, and gj is only read on its own.
     */
    private MaterialUsage directUsage;
    private MaterialUsage gjUsage;
    private MaterialUsage bcpUsage;
    private MaterialUsage sptUsage;
    private MaterialUsage jxUsage;

    //人材机类别
    private String type;

    /**
     * Stored and copied only; no rule in this class reads it.
     */
    private String CType;

    //人材机类型
    private String RCJType;

    //市场价
    private double marketPrice;

    //监督综合价
    private double monPrice;

    //含税价
    private double afterTaxPrice;

    //除税价
    private double beforeTaxPrice;

    // 基期价
    private double basePrice;

    /**
     * 观察者列表
     */
    private List<IMessage> observerList;

    /**
     * Only a main material gets a nonzero control price; see `calcCtrlPrice`.
     */
    private boolean mainMate;

    /**
     * Copied by `assign` and shallow-copied by `clone`; not interpreted here.
     */
    private MateSource mateSrc;

    /**
     * 同品牌材料比较价-比较类型
     */
    private String compareType;

    /**
     * 同品牌材料比较价
     */
    private double comparePrice;

    /**
     * 修改建议-比较类型
     */
    private String xmCompareType;

    /**
     * 修改建议比较价格
     */
    private double xmComparePrice;

    /**
     * 材料标记（存为小写）
     */
    private Set<String> mateFlag;

    /**
     * 专业分类
     */
    private Set<String> mateTag;

    //品牌
    private Brand brand;

    //价格调整系数
    private double fixRate;

    //价格调整类型
    private String priceFixType;

    //运费系数
    private double transFeeRate;

    /**
     * 控制价
     */
    private double ctrlPrice;

    //机械台班费用是否计入定额基价
    private Boolean equipAddTotal;

    /**
     * 分解桩价格
     */
    private double fjCtrlPrice = 0.00d;

    /**
     * 基期间含税价
     */
    private double aTMarketPrice;

    /**
     * 基期除税价
     */
    private double bTMarketPrice;

    /**
     * 增值税率
     */
    private double zzsRate = 0.00d;


    // 质量量
    private String qcl;

    // 供货时间
    private String supplyTime;

    // 到货地点
    private String arrivePlace;

    // 备注
    private String comment;

    /**
     * 价格锁，锁定后不可编辑价格相关属性
     */
    private boolean locked = false;

    /**
     * <p>材料主要属性锁,不可编辑名称、规格、单位
     */
    private boolean mainLocked = false;

    /**
     * <p>工程量锁</p>
     */
    private boolean qtyLocked = false;

    /**
     * <p>不能修改人材机类型</p>
     */
    private boolean rcjLocked = false;

    /**
     * <p>不能修改甲乙供材</p>
     */
    private boolean provLocked = false;

    /**
     * 分析系数
     */
    private double fxCoef;

    /**
     * 组价标准价
     */
    private double standardPrice;

    /**
     * 起始定额使用价
     */
    private double confirmPrice;

    /**
     * 备份的材料市场价（非持久化）
     */
    private transient Double backupMarketPrice;

    /**
     * Free text kept alongside the price; not used in any calculation here.
     */
    private String marketPriceInfo;

    //ERP编码
    private String erpCode;

    /**
     * Stored and returned only.
     */
    private String erpRemark;

    /**
     * 甲供材负扣率
     */
    private double jgWasteRate = 0.0;

    /**
     *甲供材不统计负扣率
     */
    private boolean notCalcJGWaste = false;

    /**
     * 适用范围-ID Path 枚举
     */
    private Set<String> applyRange;

    /**
     * 材料配合比审查信息
     */
    private MaterialAudit materialAudit;

    /**
     * All five usage buckets and the observer list start non-null so quantity and notify calls
     * work at once; the supplier defaults to `PARTY_B`, while `mateTag`, `groupID` and `brand`
     * remain null until set.
     */
    public Material() {
        directUsage = new MaterialUsage();
        gjUsage = new MaterialUsage();
        bcpUsage = new MaterialUsage();
        sptUsage = new MaterialUsage();
        jxUsage = new MaterialUsage();
        observerList = new ArrayList<>();
        mainMate = false;
        mateProv = MateProvider.PARTY_B;
        mateFlag = new HashSet<>();
        applyRange = new HashSet<>();
    }

    public double getFjCtrlPrice() {
        return fjCtrlPrice;
    }

    /**
     * Storing the breakdown price immediately recomputes the control price, so `ctrlPrice` stays
     * consistent with `mainMate` and `fjCtrlPrice`.
     */
    public void setFjCtrlPrice(double fjCtrlPrice) {
        this.fjCtrlPrice = fjCtrlPrice;
        calcCtrlPrice();
    }

    /**
     * Control price is 85% of the breakdown price rounded upward with precision 4; for example, a
     * `fjCtrlPrice` of 200 gives 170. Non-main materials get 0, which is also recomputed when
     * `setMainMate` changes the flag.
     */
    public void calcCtrlPrice() {
        if (mainMate) {
            ctrlPrice = FuncMath.roundCellingTo(fjCtrlPrice * 0.85, 4);
        } else {
            ctrlPrice = 0.0;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getMarketPriceInfo() {
        return marketPriceInfo;
    }

    public void setMarketPriceInfo(String marketPriceInfo) {
        this.marketPriceInfo = marketPriceInfo;
    }

    public String getErpCode() {
        return erpCode;
    }

    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }

    public String getMateCode() {
        return mateCode;
    }

    public void setMateCode(String mateCode) {
        // A null or empty code is replaced by "BC", so `getMateCode` never returns empty after
        // this setter has run.
        if (StringUtil.isStringEmptyOrNull(mateCode)) {
            this.mateCode = "BC";
            return;
        }
        this.mateCode = mateCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // While `mainLocked` is set, name, spec and unit setters silently ignore new values rather
        // than failing.
        if (mainLocked)
            return;

        this.name = name;
    }

    public String getMspec() {
        return mspec;
    }

    public void setMspec(String mspec) {
        if (mainLocked)
            return;

        this.mspec = mspec;
    }

    /**
     * 方法名：hasContent
     * 说明：此材料下是否有含量
     */
    public boolean hasContent() {
        // `getChildren` is overridden below to return only `Content` items, so this tests for
        // content rows and ignores attached quotas.
        List<BaseItem> children = this.getChildren();
        if (children != null && children.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 方法名：hasQuota
     * 说明：此材料是否有机械或者配合比定额
     */
    public boolean hasQuota() {
        // True only when at least one `ComponentQuota` is attached; `Content` rows do not count.
        List<BaseItem> children = this.getQuotaChildren();
        if (children != null && children.size() > 0) {
            return true;
        }
        return false;
    }

    public String getCalcUnit() {
        return calcUnit;
    }

    public void setCalcUnit(String calcUnit) {
        if (mainLocked)
            return;

        this.calcUnit = calcUnit;
    }

    public double getMarketPrice() {
        // Percent-unit items report a price of 1.0 whatever is stored, so totals such as
        // `getTotalPrice` equal the quantity for them.
        if (isPercentMaterial()) {
            return 1.0;
        }
        return marketPrice;
    }

    /**
     * The one-argument form always syncs the tax-inclusive and tax-exclusive prices after storing.
     */
    public void setMarketPrice(double marketPrice) {
        setMarketPrice(marketPrice, true);
    }

    /**
     * 方法名：setMarketPrice
     * 说明：存入市场价格，含税、不含税
     * @param marketPrice
     */
    public void setMarketPrice(double marketPrice, boolean needSyn) {
        // With the price lock on, neither the price nor its tax pair changes and no notification
        // is sent.
        if (locked) {
            return;
        }
        // Observers are told only when the stored value really differs; `Double.compare` also
        // treats NaN and signed zero exactly.
        if (Double.compare(this.marketPrice, marketPrice) != 0) {
            this.marketPrice = marketPrice;

            // 通知编辑
            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }

        // When syncing, a second notification is sent even if the price was unchanged, because the
        // derived tax pair may have moved.
        if (needSyn) {

            // 除税含税
            this.synBATMarketPrice(marketPrice);

            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public double getaTMarketPrice() {
        return aTMarketPrice;
    }

    /**
     * Same lock-and-notify pattern as `setMarketPrice`, but it does not recompute the VAT rate or
     * the other half of the pair.
     */
    public void setaTMarketPrice(double aTMarketPrice) {
        if (locked) {
            return;
        }

        if (Double.compare(this.aTMarketPrice, aTMarketPrice) != 0) {
            this.aTMarketPrice = aTMarketPrice;

            // 通知编辑
            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public double getbTMarketPrice() {
        return bTMarketPrice;
    }

    public void setbTMarketPrice(double bTMarketPrice) {
        if (locked) {
            return;
        }
        if (Double.compare(this.bTMarketPrice, bTMarketPrice) != 0) {
            this.bTMarketPrice = bTMarketPrice;

            // 通知编辑
            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    /**
     * 方法名：synDefBATMarketPrice
     * 说明：默认同步基期间
     */
    public void synDefBATMarketPrice(double marketPrice) {
        // Makes both tax-side prices equal to the given price and resets VAT to 0, without
        // notifying observers.
        if (locked) {
            return;
        }
        this.bTMarketPrice = marketPrice;
        this.aTMarketPrice = marketPrice;
        this.zzsRate = 0.00d;
    }

    /**
     * 方法名：synBATMarketPrice
     * 说明：同步基期间市场价
     * 参数：@param marketPrice
     */
    public void synBATMarketPrice(double marketPrice) {

        // The split depends on the project type: outside a project, or in a project that is not
        // 16/17 type, behaviour differs as the branches below show.
        IBaseItem root = this.getRoot();

        if (root instanceof Project) {
            Project project = (Project) root;

            // For projects where `is16Or17CostQuota` is false, the stored tax pair is left
            // untouched.
            if (project.is16Or17CostQuota()) {

                // In this mode the given price is treated as tax-inclusive and the exclusive price
                // is derived; for example, 113 at a VAT of 13 gives 113 / 1.13 = 100.
                if (project.is17JYJSCostQuota()) {

                    // 除数不能为零
                    if (NumberUtil.doubleIsZero(1 + zzsRate / 100)) {

                        // Guards the division: a VAT of -100 would make the divisor zero, so the
                        // exclusive price is set to 0 instead.
                        this.bTMarketPrice = 0.00d;
                        this.aTMarketPrice = marketPrice;
                    } else {

                        this.bTMarketPrice = FuncMath
                                .roundFloatTo(marketPrice / (1 + zzsRate / 100), -5);
                        this.aTMarketPrice = marketPrice;
                    }
                } else {
                    // Otherwise the given price is tax-exclusive and the inclusive one is derived;
                    // for example, 100 at a VAT of 13 gives 113.
                    this.bTMarketPrice = marketPrice;
                    this.aTMarketPrice = FuncMath
                            .roundFloatTo(marketPrice * (1 + zzsRate / 100), -5);
                }
            }
        } else {

            // 非项目中的材料含税、除税价同市场价
            this.bTMarketPrice = marketPrice;
            // Without a project root, VAT is also cleared so later `calcZZSRate` calls stay
            // consistent with the equal prices.
            this.aTMarketPrice = marketPrice;
            this.zzsRate= 0.00d;
        }


    }


    /**
     * 方法名：calcZZSRate
     * 说明：根据含税、除税价计算增值税率
     */
    public void calcZZSRate() {

        // 在程序中任何非零的数除以0的运算结果是无穷大
        if (!NumberUtil.doubleIsZero(bTMarketPrice)) {
            // Rate is derived from the pair as a percentage rounded with precision 0; for example,
            // 113 / 100 gives (1.13 - 1) * 100 = 13. A zero exclusive price yields 0 instead of an
            // infinite rate.
            this.zzsRate = FuncMath.roundFloatTo((aTMarketPrice / bTMarketPrice - 1) * 100, 0);
        }else {
            this.zzsRate = 0.00d;
        }
    }

    /**
     * Both values are skipped when locked; `setZzsRate` repeats the lock check and rounds the
     * rate.
     */
    public void setATMarketPrice_zzsRate(double aTMarketPrice, double zzs) {
        if (locked) {
            return;
        }
        this.aTMarketPrice = aTMarketPrice;
        this.setZzsRate(zzs);
    }

    /**
     * Unlike the individual setters, this ignores the price lock and sends no notification;
     * `calcCBMarketPrice` relies on it to write the summed pair before setting the market price.
     */
    public void updateMarketPrice_BT_AT(double bTMarketPrice, double aTMarketPrice) {
        this.bTMarketPrice = bTMarketPrice;
        this.aTMarketPrice = aTMarketPrice;
        this.calcZZSRate();
    }

    public boolean canEditBAMarketPrice() {

        // 政策调整的价格不可编辑
        String monCode = getMonCode();
        // A price whose source is the policy-adjustment text, with no mon code, is treated as
        // policy-set and cannot be edited.
        if (monCode == null && StringUtil.sameStr("政策调整", this.getSource())) {
            return false;
        }

        // The "POLICY" mon code also blocks editing regardless of the source.
        if ("POLICY".equals(monCode)) {
            return false;
        }
        return true;
    }


    public double getZzsRate() {
        return zzsRate;
    }

    /**
     * 方法名：setZzsRate
     * 说明：存入增值税率
     * @param zzsRate
     */
    public void setZzsRate(double zzsRate) {
        if (locked) {
            return;
        }
        // VAT is stored rounded with precision 0, the same rounding `calcZZSRate` applies.
        this.zzsRate = FuncMath.roundFloatTo(zzsRate, 0);
    }


    public void setMonPrice(double monPrice) {
        if (locked) {
            return;
        }
        this.monPrice = monPrice;
    }

    public double getMonPrice() {
        return monPrice;
    }

    public double getAfterTaxPrice() {
        return afterTaxPrice;
    }

    public void setAfterTaxPrice(double afterTaxPrice) {
        this.afterTaxPrice = afterTaxPrice;
    }

    public double getBeforeTaxPrice() {
        return beforeTaxPrice;
    }

    public void setBeforeTaxPrice(double beforeTaxPrice) {
        this.beforeTaxPrice = beforeTaxPrice;
    }

    /**
     * Only `PARTY_A` counts as JG; any other provider, including null, returns false.
     */
    public boolean isJg() {
        return MateProvider.PARTY_A.equals(mateProv);
    }

    // 定额工程量
    public double getQty(long id) {
        // Each quantity getter reads the bucket for the given id and rounds with `DISPLAY_DEC`.
        return FuncMath.roundFloatTo(directUsage.getQty(id), DISPLAY_DEC);
    }

    public double getGJQty(long id) {
        return FuncMath.roundFloatTo(gjUsage.getQty(id), DISPLAY_DEC);
    }

    public double getBcpQty(long id) {
        return FuncMath.roundFloatTo(bcpUsage.getQty(id), DISPLAY_DEC);
    }

    public double getJXQty(long id) {
        return FuncMath.roundFloatTo(jxUsage.getQty(id), DISPLAY_DEC);
    }

    /**
     * Sums direct, bcp and jx usage before rounding once; gj and spt are left out.
     */
    public double getAllQty(long id) {
        return FuncMath
                .roundFloatTo(directUsage.getQty(id) + bcpUsage.getQty(id) + jxUsage.getQty(id),
                        DISPLAY_DEC);
    }

    /**
     * Like `getAllQty` but also adds spt usage.
     */
    public double getSumQty(long id) {
        return FuncMath.roundFloatTo(directUsage.getQty(id) + bcpUsage.getQty(id)
                +
                jxUsage.getQty(id) +

                sptUsage.getQty(id), DISPLAY_DEC);
    }

    /**
     * Same sum as `getAllQty` without rounding, for callers that need full precision.
     */
    public double getAllQtyNoDec(long id) {
        return (directUsage.getQty(id) +
                bcpUsage.getQty(id) +
                jxUsage.getQty(id));
    }

    public double getQtyNoDec(long id) {
        return directUsage.getQty(id);
    }

    /**
     * Total is the rounded all-source quantity times `getMarketPrice`; for a percent item this
     * equals the quantity because the price reads as 1.0.
     */
    public double getTotalPrice(long id) {
        return FuncMath.roundFloatTo(getAllQty(id) * getMarketPrice(), DISPLAY_DEC);
    }

    /**
     * Uses the tax-exclusive market price in place of the market price.
     */
    public double getSQTotalPrice(long id) {
        return FuncMath.roundFloatTo(getAllQty(id) * getbTMarketPrice(), DISPLAY_DEC);
    }

    /**
     * Uses the tax-inclusive market price in place of the market price.
     */
    public double getSHTotalPrice(long id) {
        return FuncMath.roundFloatTo(getAllQty(id) * getaTMarketPrice(), DISPLAY_DEC);
    }

    public double getSptQty(long id) {
        return FuncMath.roundFloatTo(sptUsage.getQty(id), DISPLAY_DEC);
    }

    /**
     * 方法名：getReportAllQty
     * 说明：获取报表用工程量
     */
    public double getReportAllQty() {
        // Uses the owning list's temporary id; with no owner the id 0 is used. The cast assumes
        // any owner is a `MaterialList`.
        long tmpID = 0;

        MaterialList owner = (MaterialList) this.getOwner();
        if (owner != null) {
            tmpID = owner.getTmpID();
        }
        return getAllQty(tmpID);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRCJType() {
        return RCJType;
    }

    public void setRCJType(String RCJType) {
        // With `rcjLocked` set the type cannot change; a null argument or a case-insensitively
        // equal type is also ignored.
        if (rcjLocked) {
            return;
        }

        if (RCJType != null) {
            if (!RCJType.equalsIgnoreCase(this.RCJType)) {
                // The first assignment skips content migration; later changes go through
                // `switchRCJType` when content rows exist, so their quantities are re-applied
                // under the new type.
                if (this.RCJType == null) {
                    // 首次直接设置
                    this.RCJType = RCJType;
                } else {
                    // 有含量时需转移子含量
                    if (hasContent()) {
                        switchRCJType(RCJType);
                    } else {
                        this.RCJType = RCJType;
                    }
                }
                // Runs after the type is stored, because `setGJRCJType` and the price
                // recalculation it triggers read the current type.
                setGJRCJType(RCJType);

                // Sent once per effective type change, after any quota reset and price
                // recalculation.
                notify(this, IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }

    /**
     * 方法名：setGJRCJType
     * 说明：若是对广材机与材料供应类型进行切换，需要重置
     * 参数：@param rcjType
     */
    private void setGJRCJType(String rcjType) {
        // Only switching to "G" resets each attached `ComponentQuota`'s calculated flag and
        // rebuilds the price from them; other types leave the quotas alone.
        if (StringUtil.sameStr("G", rcjType)) {
            if (this.hasQuota()) {
                List<BaseItem> children = this.getQuotaChildren();

                ComponentQuota gjQuota;
                for (BaseItem item : children) {
                    if (item instanceof ComponentQuota) {
                        gjQuota = (ComponentQuota) item;
                        // 重置计算标记
                        gjQuota.setCalced(false);
                    }
                }
                calcMarketPrice();
            }
        }

    }

    public List<IMessage> getObserverList() {
        // Lazily recreates the list, so attach and detach still work on an instance whose list was
        // nulled.
        if (observerList == null) {
            observerList = new ArrayList<IMessage>();
        }
        return observerList;
    }

    public void attach(IMessage observer) {
        // Duplicates are rejected, so an observer is notified at most once per message.
        if (!(getObserverList().contains(observer))) {
            getObserverList().add(observer);
        }
    }

    public void detach(IMessage observer) {
        getObserverList().remove(observer);
    }

    /**
     * 方法名：notify
     * 说明：内存数据观察者模式，监听内容迭代修改
     */
    public void notify(Object src, IMessage.MsgType msg) {
        // Only update messages are dispatched, and only observers that are `Content` get
        // `calcNotify`; `Quota` observers receive nothing through this path.
        if (msg == IMessage.MsgType.UPMSG_TYPE) {
            if (observerList == null) {
                return;
            }

            for (IMessage observer : observerList) {
                if (observer instanceof Content) {
                    observer.calcNotify(this, msg);
                }
            }
        }
    }

    /**
     * 方法名：notifyAuditCalc
     * 说明：监听材料审查信息编辑
     * @param msg
     */
    public void notifyAuditCalc(IMessage.MsgType msg) {
        // Audit changes use a separate route that also reaches `Quota` observers, unlike `notify`.
        if (msg == IMessage.MsgType.UPMSG_TYPE) {
            calcAuditNotify(this,msg);
        }
    }

    /**
     *
     * 方法名：calcAuditNotify
     * 说明：向子节点自下而上拾阶递归改变定额信息
     */
    private void calcAuditNotify(Material mate, IMessage.MsgType type) {

        // Walks upward: a `Content` owned by a quota passes the message to that quota, one owned
        // by a material recurses into that material, and a direct `Quota` observer is called
        // itself.
        List<IMessage> observerList = mate.getObserverList();

        if (CollectionUtil.isEmpty(observerList)) {
            return;
        }

        for (IMessage iMessage : observerList) {
            if (iMessage instanceof Content) {
                Content content = (Content) iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota) {
                    Quota quota = (Quota) owner;

                    quota.calcAuditNotify(quota, type);
                } else if (owner instanceof Material) {
                    // Recursion ends at materials with no observers; a cycle of contents and
                    // materials would not terminate.
                    calcAuditNotify((Material) owner, type);
                }
            } else if (iMessage instanceof Quota) {
                // Quotas observing the material directly are handled the same way as quotas
                // reached through a `Content`.
                Quota quota = (Quota) iMessage;
                quota.calcAuditNotify(quota, type);
            }
        }
    }

    /**
     * 方法名：addDirectQty
     * 说明：迭代计算定额工程量，通过迭代统计子节点用量，向上汇总-不清除重置
     */
    public void addDirectQty(String flag, double qty) {
        // Blank or null flags are dropped, so quantities are only recorded under a real tag; each
        // add method accumulates without clearing.
        if (flag == null || "".equals(flag.trim())) {
            return;
        }

        directUsage.addQty(flag, qty);
    }

    /**
     * 方法名：addGJQty
     * 说明：添加广材机定额使用量
     */
    public void addGJQty(String flag, double qty) {
        // Same blank-flag rule for the gj bucket, which no combined getter includes.
        if (flag == null || "".equals(flag.trim())) {
            return;
        }

        gjUsage.addQty(flag, qty);
    }

    /**
     * Feeds the bcp bucket that `getAllQty` and `getSumQty` both include.
     */
    public void addBcpQty(String flag, double qty) {
        if (flag == null || "".equals(flag.trim())) {
            return;
        }

        bcpUsage.addQty(flag, qty);
    }

    /**
     * Feeds the jx bucket that `getAllQty` and `getSumQty` both include.
     */
    public void addJXQty(String flag, double qty) {
        if (flag == null || "".equals(flag.trim())) {
            return;
        }

        jxUsage.addQty(flag, qty);
    }

    /**
     * Feeds the spt bucket, counted by `getSumQty` but not `getAllQty`.
     */
    public void addSptQty(String flag, double qty) {
        if (flag == null || "".equals(flag.trim())) {
            return;
        }

        sptUsage.addQty(flag, qty);
    }

    /**
     * 方法名：calcMarketPrice
     * 说明：根据材料属性（基价材料、有含量材料）计算市场价格
     */

    public void calcMarketPrice() {
        // 仅这三种类型需要重算市场价格
        if (!"CB".equals(getRCJType()) && !"G".equals(getRCJType()) && !"J".equals(getRCJType())) {
            // Any type other than "CB", "G" or "J" keeps its entered price.
            return;
        }

        // 机械下含量
        if ("J".equals(this.getRCJType())) {
            // "J" items with no content keep their price, while "CB" and "G" items with nothing to
            // sum are reset to 0; "J" and "CB" sum content rows, and "G" sums attached quotas.
            if (this.hasChildren()) {
                calcCBMarketPrice();
            }
        }
        //G1含量投标价
        else if (StringUtil.sameStr("CB", this.getRCJType())) {
            if (!this.hasChildren()) {
                this.setMarketPrice(0);
                return;
            }
            this.calcCBMarketPrice();
        } else {
            // G2广材机成本价组成-定额
            if (!this.hasQuota()) {
                this.setMarketPrice(0);
                return;
            }
            this.calcGJMarketPrice();
        }

    }

    /**
     * 方法名：calcGJMarketPrice
     * 说明：计算广材机市场价
     */
    private void calcGJMarketPrice() {
        // 计算广材定额人材机市场价
        // 迭代设值子节点定额
        IBaseItem root = this.getRoot();
        // Outside a project the quotas are calculated with a null parameter and the default
        // precision is used.
        IProjectParam projectParam = null;
        if (root instanceof Project) {
            projectParam = ((Project) root).getProjectParam();
        }
        double tmpPrice = 0.00d;
        List<BaseItem> children = this.getQuotaChildren();
        // Each `ComponentQuota` is recalculated before its total is read, so stale totals are not
        // summed; other item types are skipped.
        for (BaseItem bItem : children) {
            if (bItem instanceof ComponentQuota) {
                ComponentQuota componentQuota = (ComponentQuota) bItem;
                componentQuota.calc(projectParam);
                tmpPrice += componentQuota.getTotal();
            }
        }

        int priceDec = getBCPMatePriceDec(projectParam);
        // Goes through the syncing `setMarketPrice`, so the tax pair is derived from the summed
        // price rather than summed separately.
        this.setMarketPrice(FuncMath.roundFloatTo(tmpPrice, priceDec));
    }

    /**
     * 方法名：calcCBMarketPrice
     * 说明：计算本地配合比市场价格
     */
    private void calcCBMarketPrice() {

        // Sums the price and both tax-side prices of the content rows, then stores all three.
        IBaseItem root = getRoot();
        IProjectParam projectParam = null;
        if (root instanceof Project) {
            projectParam = ((Project) root).getProjectParam();
        }

        // 项目中是否是17年营改增费用定额
        boolean is17JYJS = is17JYJSCostQuota();

        // 项目参数：甲供材是否计入配合比含量价
        boolean includeJGContent = isIncludeJGContent();

        // 项目参数：细化含量统计方式
        boolean isbcpSumByContent = isBCPSumByContent();
        // A content row is added only if it has a material and `canAddToPrice` accepts it: every
        // row when summing by content, otherwise non-JG rows, and JG rows only when the project
        // includes them.
        double tmpPrice = 0.00d;
        // b, s含税、除税价
        double tmpATPrice = 0.00d;
        double tmpBTPrice = 0.00d;
        List<Content> percentList = new ArrayList<>();
        // First pass covers ordinary rows calculated with the project parameter; percent rows are
        // collected and handled only after all of these.
        for (BaseItem bItem : this.getChildren()) {

            if (bItem instanceof Content) {
                if (((Content) bItem).isPercentContent()) {
                    percentList.add((Content) bItem);
                } else {
                    // 方法会重算自身总价
                    Content cont = ((Content) bItem);
                    cont.calc(projectParam);
                    if (cont.getMaterial() != null) {
                        Material m = cont.getMaterial();
                        // 参数不计入
                        if (canAddToPrice(m, includeJGContent, isbcpSumByContent)) {
                            tmpPrice += cont.getTotal();
                            tmpATPrice += cont.calcATPrice();

                            // In 17-type projects the exclusive price uses each row's own
                            // `calcBTPrice`; otherwise the row total stands in for it.
                            if (is17JYJS) {
                                tmpBTPrice += cont.calcBTPrice();
                            } else {
                                tmpBTPrice += cont.getTotal();
                            }
                        }
                    }
                }
            }
        }

        // Percent rows are calculated with a null parameter and go through the same inclusion
        // filter and price sums as the first pass.
        if (percentList.size() > 0) {

            for (Content cont : percentList) {
                // 百分比含量自身定额进入运算前必须重算总价
                cont.calc(null);
                Material percentMaterial = cont.getMaterial();
                // 参数不计入
                if (percentMaterial == null
                        || !canAddToPrice(percentMaterial, includeJGContent, isbcpSumByContent)) {

                    continue;
                }
                tmpPrice += cont.getTotal();
                tmpATPrice += cont.calcATPrice();

                if (is17JYJS) {
                    tmpBTPrice += cont.calcBTPrice();
                } else {
                    tmpBTPrice += cont.getTotal();
                }
            }
        }

        // 计价书精度位设定
        int priceDec = getBCPMatePriceDec(projectParam);

        // Each sum is rounded separately with the same precision before storing.
        tmpPrice = FuncMath.roundFloatTo(tmpPrice, priceDec);

        // b,s
        tmpATPrice = FuncMath.roundFloatTo(tmpATPrice, priceDec);
        tmpBTPrice = FuncMath.roundFloatTo(tmpBTPrice, priceDec);
        // Worked case: rows with totals 30 and 20 and inclusive prices 33.9 and 22.6 give 50 and
        // 56.5, so in a non-17 project the exclusive price is 50 and the derived VAT is 13.
        this.updateMarketPrice_BT_AT(tmpBTPrice, tmpATPrice);

        // The market price is stored without syncing, so the summed tax pair written just before
        // is not overwritten.
        this.setMarketPrice(tmpPrice, false);
    }

    /**
     * 方法名：getBCPMatePriceDec
     * 说明：计价书精度位
     * 参数：@param projectParam
     * 参数：@return
     */
    private int getBCPMatePriceDec(IProjectParam projectParam) {
        // Without project parameters, machine items ("J") use -2 and others -5; with parameters,
        // each kind reads its own named precision.
        int priceDec = -5;

        boolean isJx = "J".equals(getRCJType());
        if (projectParam == null) {
            if (isJx) {
                priceDec = -2;
            }
            return priceDec;
        }

        priceDec = isJx ? projectParam.getPrecision("JXQuotaMaterial.Price")
                : projectParam.getPrecision("BCPMaterial.Price");
        return priceDec;
    }

    /**
     * 方法名：is17JYJSCostQuota
     * 说明：是否是17版费用定额
     */
    private boolean is17JYJSCostQuota() {
        IBaseItem root = this.getRoot();

        if (root instanceof Project) {
            return ((Project) root).is17JYJSCostQuota();
        }

        return false;
    }

    /**
     * <p>根据甲乙供材及设置判断是否计入含量价</p>
     * @param m
     * @param includeJGContent
     * @return
     */
    private boolean canAddToPrice(Material m, boolean includeJGContent, boolean bcpSumByContent) {
        // 参数不计入
        return bcpSumByContent ? true : (!m.isJg() || includeJGContent);
    }

    /**
     * 方法名：isIncludeJGContent
     * 说明：是否计入甲供材
     */
    private boolean isIncludeJGContent() {
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            return ((Project) root).getProjectParam().getBoolParam("bcpPriceIncludeJG");
        }
        // Outside a project, JG rows are included in summed prices.
        return true;
    }

    /**
     * 方法名：isBCPSumByContent
     * 说明：是否按照细化含量统计
     */
    private boolean isBCPSumByContent() {
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            return ((Project) root).getProjectParam()
                    .getBoolParam("bcpSumByContent", false);
        }
        // Outside a project this returns true, which makes `canAddToPrice` accept every row
        // regardless of supplier.
        return true;
    }

    public String getMonCode() {
        return monCode;
    }

    public void setMonCode(String code) {
        if (locked) {
            return;
        }
        this.monCode = code;
    }

    public String getSource() {
        // A brand with a non-null source overrides the item's own source.
        if (brand != null && brand.getSource() != null) {
            return brand.getSource();
        }
        // Null and the literal text "null" both read as an empty string.
        return source != null && !StringUtil.sameStr(source, "null") ? source : "";
    }

    public void setSource(String source) {
        if (locked) {
            return;
        }

        this.source = source;
    }

    public void setCType(String cType) {
        CType = cType;
    }

    public String getCType() {
        return CType;
    }

    public MateProvider getMateProv() {
        return mateProv;
    }

    public void setMateProv(MateProvider mateProv) {
        if (provLocked) {
            return;
        }

        // A null provider or the current one is ignored and sends no notification.
        if (mateProv != null && mateProv != this.mateProv) {
            this.mateProv = mateProv;

            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public String getMateProvName() {
        return MateProviderUtil.getMateProviderName(this);
    }

    public void setMateProvName(String provName) {
        if (provLocked) {
            return;
        }

        // The display name is mapped back to a provider by `MateProviderUtil`; an unknown name
        // giving null leaves the provider as it is.
        MateProvider provider = MateProviderUtil.getMateProvider(this, provName);
        if (provider != null && provider != this.mateProv) {
            this.mateProv = provider;

            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public boolean isMainMate() {
        return mainMate;
    }

    public void setMainMate(boolean mainMate) {
        // Changing the main flag recomputes the control price, so demoting an item clears it to 0.
        this.mainMate = mainMate;

        calcCtrlPrice();
    }

    public void setMateSrc(MateSource mateSrc) {
        this.mateSrc = mateSrc;
    }

    public MateSource getMateSrc() {
        return mateSrc;
    }


    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    /**
     * <p>从编码值取显示编码</p>
     * <p>规则 基础编码+副编码(如存在)</p>
     * @return
     */
    public String getDispCode() {
        // Display code is built from the base and sub codes by the shared utility.
        return MateCodeUtil.getDisplayCode(mateCode, subCode);
    }

    /**
     * 方法名：assign
     * 说明：赋值
     * 参数：@param src
     */
    @Override
    public void assign(IBaseItem src) {
        // Sources that are not a `Material` are ignored entirely, including the base-class fields.
        if (src instanceof Material) {
            super.assign(src);

            Material srcMate = (Material) src;

            this.code = srcMate.getCode();
            this.mateCode = srcMate.getMateCode();
            this.subCode = srcMate.getSubCode();
            this.name = srcMate.getName();
            this.calcUnit = srcMate.getCalcUnit();
            this.basePrice = srcMate.basePrice;
            // Reading through the getter means a percent-unit source copies 1.0, not its stored
            // price.
            this.marketPrice = srcMate.getMarketPrice();
            this.monPrice = srcMate.getMonPrice();
            this.afterTaxPrice = srcMate.getAfterTaxPrice();
            this.beforeTaxPrice = srcMate.getBeforeTaxPrice();

            this.aTMarketPrice = srcMate.getaTMarketPrice();
            this.bTMarketPrice = srcMate.getbTMarketPrice();

            this.mspec = srcMate.getMspec();
            this.monCode = srcMate.getMonCode();
            this.type = srcMate.getType();
            this.CType = srcMate.getCType();
            this.mateSrc = srcMate.getMateSrc();

            this.mainMate = srcMate.isMainMate();
            this.mateProv = srcMate.getMateProv();
            this.RCJType = srcMate.getRCJType();
            this.mateSrc = srcMate.mateSrc;

            this.source = srcMate.source;

            this.comparePrice = srcMate.comparePrice;
            this.compareType = srcMate.compareType;
            this.xmCompareType = srcMate.xmCompareType;
            this.xmComparePrice = srcMate.xmComparePrice;
            this.fixRate = srcMate.fixRate;
            this.priceFixType = srcMate.priceFixType;

            this.transFeeRate = srcMate.transFeeRate;

            this.equipAddTotal = srcMate.equipAddTotal;
            this.ctrlPrice = srcMate.ctrlPrice;
            this.jgWasteRate = srcMate.jgWasteRate;
            this.notCalcJGWaste = srcMate.notCalcJGWaste;

            this.zzsRate = srcMate.zzsRate;
            this.aTMarketPrice = srcMate.aTMarketPrice;
            this.bTMarketPrice = srcMate.bTMarketPrice;

            this.fxCoef = srcMate.fxCoef;
            this.standardPrice = srcMate.standardPrice;
            this.confirmPrice = srcMate.confirmPrice;

            // Flag and tag sets are copied into new sets so the two items do not share them; a
            // null source set becomes null here.
            if (srcMate.mateFlag != null) {
                mateFlag = new HashSet<>();
                mateFlag.addAll(srcMate.mateFlag);
            } else {
                mateFlag = null;
            }

            if (srcMate.mateTag != null) {
                mateTag = new HashSet<>();
                mateTag.addAll(srcMate.mateTag);
            } else {
                mateTag = null;
            }

            // A brand is copied only when the source has one; otherwise this item keeps its
            // current brand.
            if (srcMate.brand != null) {
                brand = new Brand();
                brand.assign(srcMate.brand);
            }
        }
    }

    /**
     * <p>
     * Description: <br/>
     * 计算市场价来源建材名称
     * </p>
     * @return
     */
    public String getMonName() {
        // Null gives an empty name and "POLICY" maps to the policy-adjustment label; any other
        // code is returned as is.
        if (this.monCode == null) {
            return "";
        } else {
            if ("POLICY".equals(monCode)) {
                return "政策调整";
            }
            return this.monCode;
        }
    }

    @Override
    public Material clone() throws CloneNotSupportedException {
        // Starts from a shallow copy, then replaces every shared mutable part so the copy can be
        // edited on its own.
        Material mate = (Material) super.clone();
        if (materialAudit != null) {
            mate.materialAudit = materialAudit.clone();
        }


        // The copy starts with an empty apply range rather than sharing or copying the original's.
        mate.setApplyRange(new HashSet<>());
        // 政策调整标记不复制
        if ("POLICY".equals(this.monCode)) {
            // A policy mon code is cleared to an empty string, not null, so the copy falls into
            // the non-null branch of `isPriceModified`.
            mate.monCode = "";
        }

        // Quantities, observers and group ids start empty in the copy, and its price lock is off.
        mate.directUsage = new MaterialUsage();
        mate.gjUsage = new MaterialUsage();
        mate.bcpUsage = new MaterialUsage();
        mate.sptUsage = new MaterialUsage();
        mate.jxUsage = new MaterialUsage();
        mate.observerList = new ArrayList<>();
        mate.groupID = new HashSet<>();
        mate.setLocked(false);

        // Only `Content` and `ComponentQuota` children are cloned and re-owned by the copy; any
        // other item type is dropped.
        if (this.items != null) {
            mate.items = new ArrayList<BaseItem>();
            if (!this.items.isEmpty()) {
                for (BaseItem bItem : items) {
                    if (bItem instanceof Content) {
                        Content newCont = (Content) bItem.clone();
                        mate.items.add(newCont);
                        ((BaseItem) newCont).setOwner(mate);
                    } else if (bItem instanceof ComponentQuota) {
                        ComponentQuota quota = (ComponentQuota) bItem.clone();
                        mate.items.add(quota);
                        ((BaseItem) quota).setOwner(mate);
                    }
                }
            }
        }

        if (this.mateFlag != null) {
            mate.mateFlag = new HashSet<>();
            mate.mateFlag.addAll(this.mateFlag);
        }

        if (this.mateTag != null) {
            mate.mateTag = new HashSet<>();
            mate.mateTag.addAll(this.mateTag);
        }

        // The brand is cloned rather than shared.
        if (this.brand != null) {
            mate.brand = this.brand.clone();
        }

        mate.priceFixType = priceFixType;
        mate.fixRate = fixRate;

        mate.transFeeRate = transFeeRate;

        mate.equipAddTotal = equipAddTotal;

        return mate;
    }

    private void switchRCJType(String newType) {
        // Swaps the type while re-applying every content row's quantity expression.
        int size = this.subSize();
        String[] oldQtys = new String[size];

        double tmpMarketPrice = marketPrice;

        double tmpBTPrice = 0.00d;
        double tmpATPrice = 0.00d;

        // Tax prices to restore are computed only when the project uses tax-exclusive prices;
        // otherwise both stay 0.
        IBaseItem root = this.getRoot();

        if (root instanceof Project) {
            Project project = (Project) root;

            // Example: a market price of 100 at a VAT of 13 restores an exclusive price of 100 and
            // an inclusive price of 113.
            if (project.isUseBeforeTaxPrice()) {
                tmpBTPrice = marketPrice;
                tmpATPrice = FuncMath
                        .roundFloatTo(marketPrice * (1 + zzsRate / 100), -5);
            }
        }

        // Expressions are saved and zeroed while the old type is still set, then restored after
        // the change, so `setQtyExpr` runs once under each type. Slots that are not `Content` stay
        // null and are skipped on restore.
        for (int i = 0; i < size; i++) {
            if (this.getItem(i) instanceof Content) {
                Content cont = (Content) this.getItem(i);
                oldQtys[i] = cont.getCalcQtyExp();
                cont.setQtyExpr("0");
            }
        }
        // Only leaving "CB" or "J", or entering "CS" or "CZ", restores the saved price and pair;
        // other switches keep whatever the content updates produced.
        String oldRCJType = this.RCJType;
        this.RCJType = newType;

        for (int i = 0; i < size; i++) {
            if (this.getItem(i) instanceof Content) {
                Content cont = (Content) this.getItem(i);
                cont.setQtyExpr(oldQtys[i]);
            }
        }

        // 切换人材机价格类型
        if ("CB".equals(oldRCJType) || "J".equals(oldRCJType) || "CS".equals(newType)
                || "CZ".equals(newType)) {
            // 基价材料
            this.marketPrice = tmpMarketPrice;

            this.aTMarketPrice = tmpATPrice;
            this.bTMarketPrice = tmpBTPrice;
            // The rate here is rounded with precision -2, unlike the precision 0 used by
            // `calcZZSRate`, and a zero exclusive price gives a rate of 0.
            if (!NumberUtil.doubleIsZero(tmpBTPrice)) {
                this.zzsRate = FuncMath.roundFloatTo((aTMarketPrice/bTMarketPrice-1)*100, -2);
            }else {
                this.zzsRate = 0.00d;
            }
        }
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public boolean isPercentMaterial() {
        // Both the ASCII and the full-width percent sign mark a percent item.
        if ("%".equals(this.getCalcUnit()) || "％".equals(this.getCalcUnit())) {
            return true;
        }
        return false;
    }

    /**
     * 方法名：clearQty
     * 说明：清空人材机工程量，不能置空，其他地方直接引用原对象计算
     */
    public void clearQty() {
        // The usage objects are emptied in place, not replaced, so callers holding references see
        // the cleared state.
        bcpUsage.clearUsage();
        directUsage.clearUsage();
        sptUsage.clearUsage();
        gjUsage.clearUsage();
        jxUsage.clearUsage();
    }


    // 材料分组ID
    private Set<Integer> groupID;

    /**
     * Group ids form a set, so adding an existing id has no effect.
     */
    public void addGroupID(int ID) {
        if (this.groupID == null) {
            groupID = new HashSet<>();
        }
        groupID.add(ID);
    }

    /**
     * Removing from a null set first creates an empty set, so `getGroupID` is non-null afterward.
     */
    public void removeGroupID(int ID) {
        if (this.groupID == null) {
            groupID = new HashSet<>();
        }
        if (groupID.contains(ID)) {
            groupID.remove(ID);
        }
    }

    public Set<Integer> getGroupID() {
        return groupID;
    }

    public void setGroupID(Set<Integer> groupID) {
        this.groupID = groupID;
    }

    private boolean samePrice(double d1, double d2) {
        // Prices within 0.00001 of each other count as equal.
        if (Math.abs(d1 - d2) < 0.00001) {
            return true;
        }
        return false;
    }

    public boolean isPriceModified() {
        // A policy price is compared with the executor's price for this code; when there is no
        // such price, or no project root, it counts as modified.
        if ("POLICY".equals(monCode)) {
            IBaseItem root = getRoot();
            if (root instanceof Project) {
                Project project = (Project) root;
                Double policyPrice = project.getExecutor().getRGMaterialPrice(project, code);
                if (policyPrice == null) {
                    return true;
                }
                return !samePrice(marketPrice, policyPrice);
            }
            return true;
        } else if (monCode != null) {
            if (hasContent()) {
                if ("CS".equals(RCJType) || "CZ".equals(RCJType)) {
                    return !samePrice(marketPrice, monPrice);
                } else {
                    return false;
                }
            } else {
                return !samePrice(marketPrice, monPrice);
            }
        } else {
            // With no mon code the same rules apply, but the comparison is against the base price.
            if (hasContent()) {
                if ("CS".equals(RCJType) || "CZ".equals(RCJType)) {
                    return !samePrice(marketPrice, basePrice);
                } else {
                    return false;
                }
            } else {
                return !samePrice(marketPrice, basePrice);
            }
        }
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
        // Clearing the compare type also zeroes its price; observers are notified on every call,
        // changed or not.
        if (this.compareType == null || compareType.isEmpty()) {
            this.comparePrice = 0;
        }
        notify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public double getComparePrice() {
        return comparePrice;
    }

    public void setComparePrice(double comparePrice) {
        // Changes smaller than 0.000001 are ignored and send no notification.
        if (Math.abs(this.comparePrice - comparePrice) > 0.000001) {
            this.comparePrice = comparePrice;
            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public String getXmCompareType() {
        return xmCompareType;
    }

    public void setXmCompareType(String xmCompareType) {
        this.xmCompareType = xmCompareType;
        // An empty or null type resets the suggestion price; notification happens on every call.
        if (StringUtil.isStringEmptyOrNull(xmCompareType)) {
            this.xmComparePrice = 0.0;
        }
        notify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public double getXmComparePrice() {
        return xmComparePrice;
    }

    public void setXmComparePrice(double xmComparePrice) {
        if (Math.abs(this.xmComparePrice - xmComparePrice) > 0.000001) {
            this.xmComparePrice = xmComparePrice;
            notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public boolean isMateContainFlag(String flag) {
        if (this.mateFlag == null) {
            return false;
        }
        // Flags are stored in lower case and the query is lowered too, so matching ignores case; a
        // null flag is not accepted.
        return this.mateFlag.contains(flag.toLowerCase());
    }

    public void addMateFlag(String flag) {
        if (this.mateFlag == null) {
            this.mateFlag = new HashSet<>();
        }
        // Adding notifies observers even if the flag was already present.
        mateFlag.add(flag.toLowerCase());
        notify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    /**
     * Same as `addMateFlag` but sends no notification.
     */
    public void directAddMateFlag(String flag) {
        if (this.mateFlag == null) {
            this.mateFlag = new HashSet<>();
        }
        mateFlag.add(flag.toLowerCase());
    }

    public void removeMateFlag(String flag) {
        if (this.mateFlag == null) {
            return;
        }
        mateFlag.remove(flag.toLowerCase());
        notify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public void clearMateFlag() {
        // Sets the flag set to null rather than emptying it; later adds recreate it.
        this.mateFlag = null;
        notify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public boolean hasTag(int tag) {
        // True only when every bit of `tag` is set; for example, tag 6 needs both bits 2 and 4.
        if ((this.getTag() & tag) == tag) {
            return true;
        }
        return false;
    }

    public String getDispName() {
        // A non-empty tag id is prefixed directly to the name with no separator.
        if (!StringUtil.isStringEmptyOrNull(this.getTagID())) {
            return new StringBuilder(this.getTagID()).append(getName()).toString();
        } else {
            return this.getName();
        }
    }

    public String getTagName() {
        StringBuilder sb = new StringBuilder();

        // A null name gives an empty string whatever the tag id is.
        if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID())) {
            sb.append(this.getTagID());
            sb.append(this.getName());
        } else if (this.getName() != null && StringUtil.isStringEmptyOrNull(this.getTagID())) {
            sb.append(this.getName());
        }

        return sb.toString();
    }

    public String getReportTagName() {
        // With a tag id present, the global export setting decides whether it is prefixed; a null
        // name always gives an empty string.
        boolean listingTagName =
                GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
        StringBuilder sb = new StringBuilder();

        //参数开启且有编号有名称时，使用编号+名称
        if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID())
                && listingTagName) {
            sb.append(this.getTagID());
            sb.append(this.getName());
        } else if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID())
                && !listingTagName) {
            sb.append(this.getName());
        }
        //若无编号有名称，使用名称
        else if (this.getName() != null && StringUtil.isStringEmptyOrNull(this.getTagID())) {
            sb.append(this.getName());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Text is the name in brackets, for display and logging.
        return new StringBuilder("材料【").append(this.getName()).append("】").toString();
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public String getMSpecDisplayName() {
        // Null parts become empty strings before the display name and spec are joined with no
        // separator.
        String name = StringUtil.getStringWhetherNull(this.getDispName());
        String spec = StringUtil.getStringWhetherNull(this.mspec);
        return new StringBuilder(name).append(spec).toString();
    }

    public String getMSpecReportTagName() {
        String name = StringUtil.getStringWhetherNull(this.getReportTagName());
        String spec = StringUtil.getStringWhetherNull(this.mspec);
        return new StringBuilder(name).append(spec).toString();
    }

    /**
     *
     * 方法名：getPriceFixByMateType
     * 说明：不同rcjType（供材类型）取不同的计算方式（在列表中使用）
     */
    public double getPriceFixByMateType() {
        // CB（含量价材料）按含量计算的价格计算
        if ("CB".equals(RCJType)) {
            // Content-priced items measure the fix against the price rebuilt from their contents,
            // not against the supervision price.
            return getCBPriceFixRate();
        }
        // The fix is the percentage by which the market price sits below the supervision price;
        // for example, 100 and 90 give 10. A zero supervision price returns 0.
        if (NumberUtil.doubleIsZero(monPrice)) {
            return 0.00d;
        }
        double reducePrice = monPrice - getMarketPrice();
        return FuncMath.roundFloatTo(reducePrice / monPrice * 100, -2);
    }

    private double getCBPriceFixRate() {
        List<BaseItem> children = this.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return 0.00d;
        }

        //计算材料基期间价
        double cbPrice = calcCBPrice();
        // A zero rebuilt price returns 0 instead of dividing by zero.
        if (NumberUtil.doubleIsZero(cbPrice)) {
            return 0.00d;
        }

        double reducePrice = cbPrice - getMarketPrice();
        return FuncMath.roundFloatTo(reducePrice / cbPrice * 100, -2);
    }

    private double calcCBPrice() {
        if (CollectionUtil.isEmpty(items)) {
            return 0.00d;
        }

        IBaseItem root = this.getRoot();
        // Row totals and the final price use the project's content-total and bcp-price precisions,
        // or -5 outside a project.
        IProjectParam projectParam = root instanceof Project ? ((Project) root).getProjectParam() : null;
        int totalDec = -5;
        int priceDec = -5;
        if (projectParam != null) {
            totalDec = projectParam.getPrecision("Content.Total");
            priceDec = projectParam.getPrecision("BCPMaterial.Price");
        }
        
        //项目参数：甲供材是否计入配合比含量价
        boolean includeJGContent = isIncludeJGContent();

        //项目参数：细化含量统计方式
        boolean isbcpSumByContent = isBCPSumByContent();
        // Ordinary rows are priced first and their totals recorded per type in `priceMap`; percent
        // rows are priced afterward from those per-type sums.
        double tempPrice = 0.00d;
        List<Content> percentList = new ArrayList<>();
        //材料类型-含量总价
        Map<String, Double> priceMap = new HashMap<>();
        for (BaseItem baseItem : items) {
            if (!(baseItem instanceof Content)) {
                continue;
            }

            Content content = (Content) baseItem;
            if (content.isPercentContent()) {
                percentList.add((Content) baseItem);
                continue;
            }

            Material material = content.getMaterial();
            if (material == null) {
                continue;
            }

            //监督价为0时取市场价
            double contentMonPrice = material.getMonPrice();
            // Each row uses its material's supervision price, or the market price when that is
            // zero.
            double price = NumberUtil.doubleIsZero(contentMonPrice) ?
                    material.getMarketPrice() : contentMonPrice;
            double contentPrice = 0.00d;
            // A row rejected by `canAddToPrice` still writes its type into `priceMap`, with a
            // contribution of 0.
            if (canAddToPrice(material, includeJGContent, isbcpSumByContent)) {
                contentPrice = FuncMath.roundFloatTo(price * content.getCalcAllQty(), totalDec);
                tempPrice += contentPrice;
            }

            String type = material.getRCJType();
            priceMap.put(type, getTotalPriceByRCJType(priceMap, type) + contentPrice);
        }

        //按照填充方式进行百分比材料含量计算
        if (percentList.size() > 0) {
            // A percent row takes the summed totals of its own material type and applies its
            // quantity as a percentage; for example, a base of 500 with a quantity of 2 adds 500 *
            // 2 * 0.01 = 10.
            for (Content cont : percentList) {
                Material percentMaterial = cont.getMaterial();
                //参数不计入
                if (percentMaterial == null || (!canAddToPrice(percentMaterial, includeJGContent, isbcpSumByContent))) {
                    continue;
                }
                
                double price = sumPercentContentPrice(priceMap, percentMaterial.getRCJType());
                tempPrice += FuncMath.roundFloatTo(price * cont.getCalcAllQty() * 0.01, totalDec);
            }
        }

        // The sum of rounded row totals is rounded once more with the price precision.
        return FuncMath.roundFloatTo(tempPrice, priceDec);
    }

    /**
     * 描述：按明细材料类型汇总
     *
     * @param priceMap
     * @param rcjType
     * @return
     */
    private double sumPercentContentPrice(Map<String, Double> priceMap, String rcjType) {
        double result = 0.0;
        // A null or empty type has no base and returns 0.
        if (StringUtil.isStringEmptyOrNull(rcjType)) {
            return result;
        }

        result = getTotalPriceByRCJType(priceMap, rcjType);
        // A percent row of type "C" also counts "CB" and "CS" totals, and type "Z" also counts
        // "CZ"; any other type uses only its own total.
        if ("C".equals(rcjType)) {
            result += getTotalPriceByRCJType(priceMap, "CB") + getTotalPriceByRCJType(priceMap, "CS");
        }
        if ("Z".equals(rcjType)) {
            result += getTotalPriceByRCJType(priceMap, "CZ");
        }

        return FuncMath.roundFloatTo(result, -5);
    }

    private double getTotalPriceByRCJType(Map<String, Double> priceMap, String rcjType) {
        // Missing types count as 0, so the map can be summed without prior entries.
        Double result = priceMap.get(rcjType);
        return result == null ? 0 : result.doubleValue();
    }

    public String getPriceFixType() {
        return priceFixType;
    }

    public double getFixRate() {
        return fixRate;
    }

    public void setPriceFixType(String priceFixType) {
        this.priceFixType = priceFixType;
    }

    public void setFixRate(double fixRate) {
        this.fixRate = fixRate;
    }

    public String getTradeMark() {
        // No brand gives an empty trade mark.
        if (brand == null) {
            return "";
        }
        return this.brand.getTradeMark();
    }

    public String getFactory() {
        if (brand == null) {
            return "";
        }
        // A missing brand or factory both give an empty string.
        if (brand.getFactory() == null) {
            return "";
        }
        return brand.getFactory();
    }

    public double getTransFeeRate() {
        return transFeeRate;
    }

    public void setTransFeeRate(double transFeeRate) {
        this.transFeeRate = transFeeRate;
    }

    public double getCtrlPrice() {
        return ctrlPrice;
    }

    public boolean isLowCtrlPrice() {
        // Compares the raw stored price, not `getMarketPrice`, so the percent-unit 1.0 rule does
        // not apply here.
        if (marketPrice - ctrlPrice < 0) {
            return true;
        }
        return false;
    }

    public Boolean isEquipAddTotal() {
        return equipAddTotal;
    }

    public void setEquipAddTotal(Boolean equipAddTotal) {
        this.equipAddTotal = equipAddTotal;
    }

    /**
     * 取价来源信息
     * <p>
     * Description: <br/>
     *
     * @return
     */
    public String getPriceSource() {
        // Content-priced items, and machine items with content, report the summarised label rather
        // than a source.
        if ("CB".equals(getRCJType()) || ("J".equals(getRCJType()) && this.hasChildren())) {
            return "自动汇总";
        }

        String priceSource = StringUtil.getStringWetherNull(getSource());

        String monName = this.getMonName();
        if (!StringUtil.isStringEmptyOrNull(monName)) {
            // The mon name is added in brackets only when non-empty; for example, an empty source
            // with mon code "POLICY" gives "(政策调整)".
            priceSource += "(" + monName + ")";
        }
        return priceSource;
    }

    /**
     * 获取产品的使用范围
     */
    public Set<String> getApplyRange() {
        return applyRange;
    }

    public void setApplyRange(Set<String> applyRange) {
        this.applyRange = applyRange;
    }

    public void addApplyRange(String range) {
        if (applyRange == null) {
            applyRange = new HashSet<>();
        }
        applyRange.add(range);
    }

    /**
     * @return boolean
     * 方法名 containMonIdPath
     * <p>
     * 描述 适用范围中是否有该范围
     * <p>
     * 参数 范围
     */
    public boolean containMonIdPath(String monIdPath) {
        // A null range set means no range matches.
        if (applyRange == null) {
            return false;
        }
        return applyRange.contains(monIdPath);
    }

    /**
     * 方法名：getMaterialAudit
     * 说明：获取材料单元审查信息
     * @return
     */
    public MaterialAudit getMaterialAudit() {
        return materialAudit;
    }

    /**
     * 方法名：setMaterialAudit
     * 说明：存入材料单元审查信息
     * @param materialAudit
     */
    public void setMaterialAudit(MaterialAudit materialAudit) {
        this.materialAudit = materialAudit;
    }

    /**
     * 方法名：mergeAuditDirectUsage
     * 说明：将直接用量合并至审查用量中
     */
    public void mergeAuditDirectUsage() {
        // Without an audit object nothing is merged; otherwise each merge clears the audit bucket
        // and then copies the live bucket in.
        if (this.materialAudit == null) {
            return;
        }
        MaterialUsage auditDirectUsage = this.materialAudit.getAuditDirectUsage();
        if (auditDirectUsage == null) {
            auditDirectUsage = new MaterialUsage();
            this.materialAudit.setAuditDirectUsage(auditDirectUsage);
        }

        // Clearing first keeps repeated merges from stacking up old quantities.
        auditDirectUsage.clearUsage();
        auditDirectUsage.mergeUsage(this.directUsage);
    }

    /**
     * 方法名：mergeAuditBCPUsage
     * 说明：将配合比用量合并至审查用量中
     */
    public void mergeAuditBCPUsage() {
        // Same pattern as the direct merge, for the bcp bucket.
        if (this.materialAudit == null) {
            return;
        }
        MaterialUsage auditBCPUsage = this.materialAudit.getAuditBCPUsage();
        if (auditBCPUsage == null) {
            auditBCPUsage = new MaterialUsage();
            this.materialAudit.setAuditBCPUsage(auditBCPUsage);
        }
        auditBCPUsage.clearUsage();
        auditBCPUsage.mergeUsage(this.bcpUsage);
    }

    /**
     * 方法名：mergeAuditJXUsage
     * 说明：将机械用量合并至审查用量中
     */
    public void mergeAuditJXUsage() {
        // Same pattern as the direct merge, for the jx bucket.
        if (this.materialAudit == null) {
            return;
        }
        MaterialUsage auditJXUsage = this.materialAudit.getAuditJXUsage();
        if (auditJXUsage == null) {
            auditJXUsage = new MaterialUsage();
            this.materialAudit.setAuditJXUsage(auditJXUsage);
        }
        auditJXUsage.clearUsage();
        auditJXUsage.mergeUsage(this.jxUsage);
    }

    /**
     * 方法名：mergeAuditSPTUsage
     * 说明：将SPT用量合并至审查用量中
     */
    public void mergeAuditSPTUsage() {
        // Same pattern as the direct merge, for the spt bucket.
        if (this.materialAudit == null) {
            return;
        }
        MaterialUsage auditSPTUsage = this.materialAudit.getAuditSPTUsage();
        if (auditSPTUsage == null) {
            auditSPTUsage = new MaterialUsage();
            this.materialAudit.setAuditSPTUsage(auditSPTUsage);
        }
        auditSPTUsage.clearUsage();
        auditSPTUsage.mergeUsage(this.sptUsage);
    }

    /**
     * 方法名：mergeToEquipAuditUsage
     * 说明：将直接、配合比、机械用量合并至给定用量中
     */
    public void mergeToEquipAuditUsage(MaterialUsage equipAuditUsage) {
        // Collects the same three buckets that `getAllQty` sums into the caller's usage object,
        // leaving gj and spt out.
        if (equipAuditUsage == null) {
            return;
        }

        // The target is cleared before merging, so it holds only this item's current quantities.
        equipAuditUsage.clearUsage();
        equipAuditUsage.mergeUsage(this.directUsage);

        equipAuditUsage.mergeUsage(this.bcpUsage);
        equipAuditUsage.mergeUsage(this.jxUsage);
    }

    public double getJgWasteRate() {
        return jgWasteRate;
    }

    /**
     * 方法名：setJgWasteRate
     * 说明：存入甲供材负扣率
     * @param jgWasteRate
     */
    public void setJgWasteRate(double jgWasteRate) {
        // Observers are notified only when `NumberUtil.sameDouble` reports a real change.
        if (!NumberUtil.sameDouble(jgWasteRate, this.jgWasteRate)) {
            this.jgWasteRate = jgWasteRate;

            this.notify(this, IMessage.MsgType.UPMSG_TYPE);
        }

    }

    public boolean isNotCalcJGWaste() {
        return notCalcJGWaste;
    }

    /**
     * 方法名：setNotCalcJGWaste
     * 说明：存入是否不计负扣率
     * @param calcJGWaste
     */
    public void setNotCalcJGWaste(boolean calcJGWaste) {
        // The argument is stored as the not-calculate flag, and observers are notified only on
        // change.
        if (this.notCalcJGWaste != calcJGWaste) {
            this.notCalcJGWaste = calcJGWaste;
            this.notify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    /**
     * 方法名：getCreateIndex
     * 说明：获取创建顺序
     * @return
     */
    public int getCreateIndex() {
        return createIndex;
    }

    public void setCreateIndex(int createIndex) {
        this.createIndex = createIndex;
    }

    @Override
    public List<BaseItem> getChildren() {
        // Children of a material are its `Content` rows only; quotas are reached through
        // `getQuotaChildren`.
        return this.getContentChildren();
    }

    private List<BaseItem> getContentChildren() {
        // A null or empty item list is returned as it is, so callers may get null; a filled list
        // yields a new list.
        if (CollectionUtil.isEmpty(items)) {
            return items;
        }

        List<BaseItem> result = new ArrayList<>();
        for (BaseItem baseItem : items) {
            if (baseItem instanceof Content) {
                result.add(baseItem);
            }
        }

        return result;
    }

    /**
     * <p>获取材料下挂机械和配合比定额</p>
     * @return
     */
    public List<BaseItem> getQuotaChildren() {
        // Same null-or-empty pass-through as `getContentChildren`, filtering for `ComponentQuota`
        // instead.
        if (CollectionUtil.isEmpty(items)) {
            return items;
        }

        List<BaseItem> result = new ArrayList<>();
        for (BaseItem baseItem : items) {
            if (baseItem instanceof ComponentQuota) {
                result.add(baseItem);
            }
        }

        return result;
    }

    /**
     * <p>初始化广材机工程量使用信息对象</p>
     */
    public void iniGJUsage() {
        // Recreates the gj bucket only if it was nulled, for example by deserialisation that
        // skipped it.
        if (gjUsage == null) {
            gjUsage = new MaterialUsage();
        }
    }

    public String getQcl() {
        return qcl;
    }

    public void setQcl(String qcl) {
        this.qcl = qcl;
    }

    public String getSupplyTime() {
        return supplyTime;
    }

    public void setSupplyTime(String supplyTime) {
        this.supplyTime = supplyTime;
    }

    public String getArrivePlace() {
        return arrivePlace;
    }

    public void setArrivePlace(String arrivePlace) {
        this.arrivePlace = arrivePlace;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getMateTag() {
        // Tags are joined with commas and the trailing comma is dropped; set order is not fixed,
        // so the joined order may vary.
        if (mateTag == null || mateTag.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String tag : mateTag) {
                sb.append(tag).append(',');
            }

            return sb.substring(0, sb.length() - 1);
        }
    }

    public void setMateTag(String tags) {
        // An empty string clears the tags to null; otherwise the text is split on commas with no
        // trimming, so "a, b" stores " b".
        if(StringUtil.isStringEmptyOrNull(tags)){
            mateTag = null;
            return;
        }
        this.mateTag = new HashSet<>();
        String[] split = tags.split(",");
        for(String s : split){
            mateTag.add(s);
        }
    }

    public boolean containMateTag(String tag) {
        // A null tag set contains nothing.
        return mateTag == null?false:mateTag.contains(tag);
    }

    public void addMateTag(String tag) {
        if (mateTag == null) {
            mateTag = new HashSet<>();
        }

        mateTag.add(tag);
    }

    public void removeTag(String tag) {
        if (this.mateTag == null) {
            return;
        }
        this.mateTag.remove(tag);
    }

    /**
     * 方法名：isQuotaRGFMaterial
     * 说明：判断是否是编码为000100400且市场价等于人工费动态系数的定额人工费材料
     * @return
     */
    public boolean isQuotaRGFMaterial() {
        // Requires the fixed code and a market price equal to the project's dynamic index; outside
        // a project that index is 1.0.
        if ("000100400".equals(this.code)
                && NumberUtil.sameDouble(this.marketPrice, getRGFDynamicIndex())) {
            return true;
        }

        return false;
    }

    /**
     * 方法名：getRGFDynamicIndex
     * 说明：取ProjectParam中的人工费动态系数
     * @return
     */
    public double getRGFDynamicIndex() {
        // The cast assumes the project parameter is a `ProjectParam`.
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            ProjectParam prjParam = (ProjectParam) project.getProjectParam();

            return prjParam.getRGFDynamicIndex();
        }

        return 1.00d;
    }

    /**
     * 方法名：getQuotaRGFMatePriceStr
     * 说明：取定额人工费的取价公式
     * @return
     */
    public String getQuotaRGFMatePriceStr() {
        double value = getRGFDynamicIndex();
        // An index of 1.0 gives no formula; for example, 1.05 gives "1*1.05".
        if (!NumberUtil.sameDouble(1.0d, value)) {
            return "1*" + String.valueOf(value);
        }
        return "";
    }

    /**
     * 方法名：isPriceFix
     * 说明：判断是否进行过调价
     * 参数：@return
     */
    public boolean isPriceFix() {
        //含量价材料不能参与调价
        if ("CB".equals(this.getRCJType())) {
            // Both fix methods apply the same filters in the same order: not content-priced, a
            // nonzero supervision price, and a unit that is neither "元" nor percent.
            return false;
        }

        //监督价格为0不进行调价
        double monPrice = this.getMonPrice();
        if (NumberUtil.doubleIsZero(monPrice)) {
            return false;
        }

        //计价单位为%和元的材料不能参与调价
        if ("元".equals(this.getCalcUnit()) || this.isPercentMaterial()) {
            return false;
        }

        IBaseItem root = getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;

            //判断项目中是否包含调价文件获取调价文件中材料调整信息List
            PriceFixFile priceFixFile = project.getPriceFixFile();
            // Without a project root or a price-fix file nothing is fixed.
            if (priceFixFile == null) {
                return false;
            }
            List<MatePriceFix> fixList = priceFixFile.getMatePriceFixList();

            //参考定额
            String mateXMType = MateXMTypeUtil.getMateXMType(project, this.getCode(), this.getType());
            //判断调价文件中是否包含该材料
            if (mateXMType != null && fixList != null) {
                // The first entry whose code is a prefix of the reference type wins; later matches
                // are not checked.
                for (MatePriceFix matePriceFix : fixList) {
                    if (mateXMType.startsWith(matePriceFix.getCode())) {
                        return matePriceFix.isPriceFix(this);
                    }
                }
            }

        }

        return false;
    }

    /**
     * 方法名：setPriceFix
     * 说明：设置材料调价
     */
    public void setPriceFix() {
        //含量价材料不能参与调价
        if ("CB".equals(this.getRCJType())) {
            // Mirrors the filters in `isPriceFix`, so an item reported as fixable is the one that
            // receives `apply2Material`.
            return;
        }

        //监督价格为0不进行调价
        double monPrice = this.getMonPrice();
        if (NumberUtil.doubleIsZero(monPrice)) {
            return;
        }

        //计价单位为%和元的材料不能参与调价
        if ("元".equals(this.getCalcUnit()) || this.isPercentMaterial()) {
            return;
        }

        IBaseItem root = getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;

            //判断项目中是否包含调价文件获取调价文件中材料调整信息List
            PriceFixFile priceFixFile = project.getPriceFixFile();
            if (priceFixFile == null) {
                return;
            }
            List<MatePriceFix> fixList = priceFixFile.getMatePriceFixList();

            //参考定额
            String mateXMType = MateXMTypeUtil.getMateXMType(project, this.getCode(), this.getType());
            // A missing reference type or fix list stops the apply without error.
            if (mateXMType == null || fixList == null) {
                return;
            }

            //判断调价文件中是否包含该材料
            for (MatePriceFix matePriceFix : fixList) {
                // Only the first prefix match is applied, matching the lookup in `isPriceFix`.
                if (mateXMType.startsWith(matePriceFix.getCode())) {
                    matePriceFix.apply2Material(this, true);
                    return;
                }
            }

        }

        return;
    }

    public boolean isMainLocked() {
        return mainLocked;
    }

    /**
     * Only stored here; while set, the name, spec and unit setters ignore input.
     */
    public void setMainLocked(boolean mainLocked) {
        this.mainLocked = mainLocked;
    }

    public boolean isQtyLocked() {
        return qtyLocked;
    }

    public void setQtyLocked(boolean qtyLocked) {
        this.qtyLocked = qtyLocked;
    }

    public boolean isRcjLocked() {
        return rcjLocked;
    }

    public void setRcjLocked(boolean rcjLocked) {
        this.rcjLocked = rcjLocked;
    }

    public boolean isProvLocked() {
        return provLocked;
    }

    public void setProvLocked(boolean provLocked) {
        this.provLocked = provLocked;
    }

    public double getFxCoef() {
        return fxCoef;
    }

    public void setFxCoef(double fxCoef) {
        this.fxCoef = fxCoef;
    }

    /**
     * The string must be non-null; the plus-minus sign is removed, and text that does not parse
     * leaves the previous coefficient.
     */
    public void setFxCoef(String fxCoef) {

        // 去掉±号
        fxCoef= fxCoef.replace("±", "");
        if(NumberUtil.isDouble(fxCoef)) {
            this.fxCoef = Double.valueOf(fxCoef);
        }
    }

    public double getStandardPrice() {
        return standardPrice;
    }

    public void setStandardPrice(double standardPrice) {
        this.standardPrice = standardPrice;
    }

    public double getConfirmPrice() {
        return confirmPrice;
    }

    public void setConfirmPrice(double confirmPrice) {
        this.confirmPrice = confirmPrice;
    }

    /**
     * Transient backup of the market price, kept only in memory.
     */
    public Double getBackupMarketPrice() {
        return backupMarketPrice;
    }

    public void setBackupMarketPrice(Double backupMarketPrice) {
        this.backupMarketPrice = backupMarketPrice;
    }

    public String getErpRemark() {
        return erpRemark;
    }

    public void setErpRemark(String erpRemark) {
        this.erpRemark = erpRemark;
    }

    /**
     * 方法名：setMaterialCost
     * 说明：设置人材机计算值
     * 参数：@param typeKey
     * 参数：@param key
     * 参数：@param value
     * 参数：@param dec
     */
    public void setMaterialCost(String typeKey, String key, double value, int dec) {
        // Values are stored as formatted strings inside the JSON object for `typeKey`, which is
        // created when missing.
        JSONObject extendProp = this.getExtendProp(typeKey);
        if (extendProp == null) {
            extendProp = new JSONObject();
        }

        // Rounded with the caller's precision through `FormatUtil` before storing.
        String valueStr = FormatUtil.roundDecimal(value, dec);
        extendProp.put(key, valueStr);

        // Set back explicitly so a newly created object is attached to the item.
        this.setExtendProp(extendProp, typeKey);
    }

    /**
     * Replaces the jx bucket object itself; earlier references to the old bucket no longer see new
     * quantities.
     */
    public void setJxUsage(MaterialUsage jxUsage) {
        this.jxUsage = jxUsage;
    }

    public MaterialUsage getJxUsage() {
        return jxUsage;
    }

}
