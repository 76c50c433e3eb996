/*
 * Runs progress settlement on cost items: it snapshots an item's quantity, price and total under a
 * string prefix ("HT" for the contract, "PS" for finished work, or an audit key) through
 * PSConstantUtil. It then accumulates finished amounts into "PS" and expresses stored or live
 * totals as a percentage of the contract total. The audit keys are kept as one joined string on
 * the project root, and the newest key counts as the current one. A second group of methods works
 * out material price adjustments: the adjustment price beyond a risk band, its amount per cost
 * item (optionally grossed up by the project's SJ rate), and a rise/fall coefficient.
 * progressHandlerProc walks an item tree and calls a handler on each node after its children.
 */
package com.drametia.mole.molemanager;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.IPSTJCostTab;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultPSServiceImpl implements IProgressSettlementService {

    /**
     * Matched by exact class in getBaseItemInfo, so subclasses of these types are not caught here.
     * A plain Caption takes this total-only branch, and the later Caption branch is reached only
     * by Caption subclasses.
     */
    private static final List SUMMARY_TOTAL_CLS = CollectionUtil.createList(
            Project.class, SubProject.class, UnitProject.class, SpecListing.class, GrpListing.class, Caption.class, CostTab.class, FlatCostTab.class);

    /**
     * Creating an instance changes the workbench: it removes one action and one action set, and
     * limits the file menu to the two listed actions.
     */
    public DefaultPSServiceImpl() {
        // 移除指定操作
        ActionInternalUtil.removeAction(CollectionUtil.createList(
                "com.drametia.mole.commonui.downtbaction"));

        // 移除指定操作集
        ActionInternalUtil.removeActionSet(CollectionUtil.createList(
                "com.drametia.atom.shell.funcSet:3"));

        // 文件菜单仅保留新建和打开
        ActionInternalUtil.keepActions("com.drametia.atom.shell.fileA", CollectionUtil.createList(
                "com.drametia.atom.shell.newfileAction",
                "com.drametia.mole.molemanager.openfile"));
    }

    /**
     * 是否存在合同
     *
     * @param baseItem
     * @return
     */
    @Override
    public boolean hasContract(BaseItem baseItem) {
        // Checks for the "HT" prefix, which trans2Constract writes.
        return PSConstantUtil.hasPrefix(baseItem, "HT");
    }

    /**
     * 获取名称
     *
     * @param baseItem
     * @return
     */
    @Override
    public List<String> getAuditNames(BaseItem baseItem) {
        Object root = baseItem.getRoot();
        // Falls back to the active project when the item's root is not a Project; the cast below
        // relies on one of the two being a Project.
        if(! (root instanceof Project)) root = ProjectViewUtils.getActiveProject();
        Project project = (Project)root;

        // All audit names live in one string under "AT"/"NAME" on the project. A null or empty
        // string yields a fresh empty list, which addAuditKey then appends to.
        String names = PSConstantUtil.getStringValue(project, "AT", "NAME");
        List<String>result = new ArrayList<>();
        if(!StringUtil.isStringEmptyOrNull(names)) {
            result = CollectionUtil.split(names);
        }
        return result;
    }

    /**
     * 获取当前名称
     *
     * @param baseItem
     * @return
     */
    @Override
    public String getCurAuditName(BaseItem baseItem) {
        List<String> auditNames = getAuditNames(baseItem);
        if(CollectionUtil.isEmpty(auditNames)) {
            return null;
        }
        // The last name is the current audit, because addAuditKey appends new keys at the end.
        return auditNames.get(auditNames.size() - 1);
    }

    /**
     * 添加审核键
     * 成功: true
     * 失败: false
     *
     * @param baseItem
     * @param auditKey
     * @return
     */
    @Override
    public boolean addAuditKey(BaseItem baseItem, String auditKey) {
        // A null item or key is rejected without touching the stored names.
        if(CollectionUtil.hasNull(baseItem, auditKey))return false;

        Project project = (Project) baseItem.getRoot();
        List<String> auditNames = getAuditNames(project);
        if(CollectionUtil.isEmpty(auditNames)) {
            auditNames.add(auditKey);
        } else if(auditNames.contains(auditKey)) {
            return false;
        } else {
            auditNames.add(auditKey);
        }

        // The whole list is joined again and written back, so with "A1" stored, adding "A2" stores
        // both names with "A2" last.
        String names = StringUtil.join(auditNames);
        PSConstantUtil.setValue(project, "AT", "NAME", names);

        return true;
    }

    /**
     * 转入审核
     *
     * @param baseItem
     * @param auditKey
     */
    @Override
    public void trans2Audit(BaseItem baseItem, String auditKey) {
        // Copies the item's current snapshot under the audit key, so getAuditRatio can later read
        // its TOTAL.
        setInfo2JSON(baseItem, auditKey);
    }

    /**
     * 清理审核
     *
     * @param baseItem
     * @param auditKey
     */
    @Override
    public void cleanAudit(BaseItem baseItem, String auditKey) {
        // Drops what was stored on this item under the audit key prefix.
        PSConstantUtil.removeValue(baseItem, auditKey);
    }

    /**
     * 转入合同
     *
     * @param baseItem
     */
    @Override
    public void trans2Constract(BaseItem baseItem) {
        // The "HT" snapshot taken here supplies the contract TOTAL that every ratio divides by.
        setInfo2JSON(baseItem, "HT");
    }

    /**
     * 汇总完成 (工程量)
     *
     * @param baseItem
     * @return
     */
    @Override
    public double summaryFinishQty(BaseItem baseItem) {
        // Precision comes from the project parameters for "Qty"; summaryFinishTotal does the same
        // with "Total".
        int precision = getPrecision(baseItem, "Qty");
        return summaryFinishProp(baseItem, "QTY", precision);
    }

    /**
     * 汇总完成 (总价)
     *
     * @param baseItem
     * @return
     */
    @Override
    public double summaryFinishTotal(BaseItem baseItem) {
        int precision = getPrecision(baseItem, "Total");
        return summaryFinishProp(baseItem, "TOTAL", precision);
    }

    /**
     * 获取完成率
     *
     * @param baseItem
     * @return
     */
    @Override
    public double getFinishRatio(BaseItem baseItem) {
        return calcRatio(baseItem, "PS");
    }

    /**
     * 获取当前审核完成率
     *
     * @param baseItem
     * @param auditKey
     * @return
     */
    @Override
    public double getAuditRatio(BaseItem baseItem, String auditKey) {
        return calcRatio(baseItem, auditKey);
    }

    /**
     * 获取当前完成率
     *
     * @param baseItem
     * @return
     */
    @Override
    public double getCurrentRatio(BaseItem baseItem) {
        // A null prefix makes calcRatio use the item's live total instead of a stored one.
        return calcRatio(baseItem, null);
    }

    /**
     * 获取合同属性值
     *
     * @param baseItem
     * @param prop
     * @return
     */
    @Override
    public double getContractDoubleProp(BaseItem baseItem, String prop) {
        return PSConstantUtil.getDoubleValue(baseItem, "HT", prop);
    }

    /**
     * 获取完成属性值
     *
     * @param baseItem
     * @param prop
     * @return
     */
    @Override
    public double getPSDoubleProp(BaseItem baseItem, String prop) {
        return PSConstantUtil.getDoubleValue(baseItem, "PS", prop);
    }

    /**
     * 获取审核属性值
     *
     * @param baseItem
     * @param auditPrefix
     * @param prop
     * @return
     */
    public double getAudtiDoubleProp(BaseItem baseItem, String auditPrefix, String prop) {
        return PSConstantUtil.getDoubleValue(baseItem, auditPrefix, prop);
    }

    /**
     * Takes TOTAL from the stored prefix, or from the live snapshot when the prefix is null or
     * empty, and divides it by the contract total. Example: stored PS total 250 against contract
     * 1000 gives 250*100/1000 = 25.0, rounded to 2 decimals.
     */
    private double calcRatio(BaseItem baseItem, String prefix) {
        double curTotal = 0d;
        if(!StringUtil.isStringEmptyOrNull(prefix)) {
            curTotal = PSConstantUtil.getDoubleValue(baseItem, prefix, "TOTAL");
        } else {
            Map<String, Object> baseItemInfo = getBaseItemInfo(baseItem);
            if(baseItemInfo.containsKey("TOTAL")){
                // The cast holds because getBaseItemInfo only stores Double values under TOTAL.
                // When TOTAL is absent, for example for an item no branch matches, the numerator
                // stays 0.
                curTotal = (double) baseItemInfo.get("TOTAL");
            }
        }
        double contrastTotal = getContractDoubleProp(baseItem, "TOTAL");
        // 合同总价为0时避免除零
        if(NumberUtil.doubleIsZero(contrastTotal)) {
            return 0d;
        }
        return FuncMath.roundFloatTo( curTotal * 100 / contrastTotal, 2);
    }

    /**
     * 汇总完成
     *
     * @param baseItem
     * @param prop
     * @return
     */
    private double summaryFinishProp(BaseItem baseItem, String prop, int precision){
        // Adds the item's current value to the running figure stored under "PS" and writes the sum
        // back, so each call adds the current value once more. Example: PS QTY 10 plus current qty
        // 4 at precision 2 stores and returns 14.0.
        double finished = PSConstantUtil.getDoubleValue(baseItem, "PS", prop);
        Map<String, Object> baseItemInfo = getBaseItemInfo(baseItem);
        double curFinish = 0d;
        if(baseItemInfo.containsKey(prop)) {
            curFinish = (double) baseItemInfo.get(prop);
        }

        double allFinish = FuncMath.roundFloatTo(finished + curFinish, precision);
        PSConstantUtil.setValue( baseItem, "PS", prop, allFinish);
        return allFinish;
    }

    /**
     * These keys name the entries of the snapshot map and are also the property names stored under
     * each prefix, matching the literals "QTY" and "TOTAL" used above.
     */
    private static final String QTY = "QTY";
    private static final String PRICE = "PRICE";
    private static final String TOTAL = "TOTAL";
    private static final String CSQDTOTAL = "CSQDTOTAL";
    private static final String EXPR = "EXPR";

    /**
     * Builds a snapshot map holding only non-null values, so a missing key means no value. The
     * branches run in order: exact summary classes give only a total, and FlatCalcCostItem maps
     * rate to QTY, base value to PRICE and base expression to EXPR. Material returns early with
     * its own keys, and Listing, Quota and Caption give qty, price and total. StepCost gives its
     * total plus its listing total as CSQDTOTAL, and any other type yields an empty map.
     */
    private Map<String , Object> getBaseItemInfo(BaseItem baseItem) {
        Double qty = null;
        Double price = null;
        Double total = null;
        Double csqdTotal = null;
        String expr = null;
        Map<String, Object> result = new HashMap<>();

        if(SUMMARY_TOTAL_CLS.contains(baseItem.getClass())) {
            total = ((CostItem) baseItem).getTotal();
        } else if(baseItem instanceof FlatCalcCostItem) {
            FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) baseItem;
            qty = flatCalcCostItem.getRate();
            price = flatCalcCostItem.getBaseValue();
            total = flatCalcCostItem.getTotal();
            expr = flatCalcCostItem.getBaseExpression();
        } else if(baseItem instanceof Material) {
            Material mate = (Material) baseItem;
            price = mate.getMarketPrice();
            qty = mate.getAllQty(0L);
            price = mate.getMarketPrice();
            // The material total is derived from the quantity and market price read just above,
            // not read from the item.
            total = FuncMath.roundFloatTo(qty * price, -2);
            if(qty != null) result.put(QTY, qty);
            if(total != null) result.put(TOTAL, total);
            if(price != null) result.put(PRICE, price);
            // "JC" holds a JSON object of this material's price-difference amount for each
            // project-level node id.
            Object jcObj = getMateJCObject(mate);
            if(jcObj != null) result.put("JC", jcObj);
            // The settlement unit price goes in as "JSDJ" only when one is set.
            Double jsdj = getJSPrice(mate);
            if(jsdj != null) {
                result.put("JSDJ", jsdj);
            }
            return result;
        } else if(baseItem instanceof Listing) {
            Listing listing = (Listing) baseItem;
            qty = listing.getQty();
            price = listing.getPrice();
            total = listing.getTotal();
        } else if(baseItem instanceof Quota) {
            Quota quota = (Quota) baseItem;
            qty = quota.getQty();
            price = quota.getPrice();
            total = quota.getTotal();
        } else if(baseItem instanceof Caption) {
            Caption caption = (Caption) baseItem;
            qty = caption.getQty();
            price = caption.getPrice();
            total = caption.getTotal();
        } else if(baseItem instanceof StepCost) {
            StepCost stepCost = (StepCost) baseItem;
            total = stepCost.getTotal();
            csqdTotal = stepCost.getStepCostListingTotal();
        }

        if(qty != null) result.put(QTY, qty);
        if(total != null) result.put(TOTAL, total);
        if(csqdTotal != null) result.put(CSQDTOTAL, csqdTotal);
        if(price != null) result.put(PRICE, price);
        if (expr != null) {
            result.put(EXPR, expr);
        }
        return result;
    }

    private Object getMateJCObject(Material mate) {
        JSONObject result = new JSONObject();
        IBaseItem project = mate.getRoot();
        // A material without a root gets an empty JSON object.
        if(project == null) {
            return result;
        }
        // 递归构造
        result = getCostItemJCObj(mate, (BaseItem) project, result);
        return result;
    }

    /**
     * Records getCLJC for this material at Project, SubProject, UnitProject and SpecListing nodes,
     * keyed by the node id cast to int and turned into a string. It recurses only through Project,
     * SubProject and UnitProject, so a SpecListing ends the walk. A null amount (zero quantity, no
     * price adjustment or no TJ price) adds no key. Example: SubProject id 12 with amount 35.5
     * adds "12": 35.5.
     */
    public JSONObject getCostItemJCObj(Material mate, BaseItem item, JSONObject result) {

        if(item instanceof Project
                || item instanceof SubProject
                || item instanceof UnitProject || item instanceof SpecListing) {
            Double cljc = getCLJC(mate, ((CostItem) item).getId());
            if (cljc != null) {
                result.put(Integer.toString((int)((CostItem) item).getId()), cljc);
            }
        }

        if((item instanceof Project
                || item instanceof SubProject
                || item instanceof UnitProject)
                && item.hasChildren()) {
            for (BaseItem subItem : item.getChildren()) {
                result = getCostItemJCObj(mate, subItem, result);
            }
            return result;
        }

        return result;
    }

    /**
     * progress handler处理
     *
     * @param handler
     * @param item
     */
    public void progressHandlerProc(AbsBaseItemTransHandler handler, BaseItem item) {
        // Content items are skipped together with everything below them.
        if (item instanceof Content) {
            return;
        }

        // 处理材价表
        if(item instanceof Project) {
            MaterialList materialList = ((Project)item).getMaterialList();
            progressHandlerProc(handler, materialList);
        }

        if(item instanceof ICostTabSupport) {
            List<CostTab> costTabs = ((ICostTabSupport)item).getCostTabList();
            if(!CollectionUtil.isEmpty(costTabs)) {
                for(CostTab costTab : costTabs) {
                    progressHandlerProc(handler, costTab);
                }
            }
        }

        if(item instanceof StepCost) {
            progressHandlerProc(handler, ((StepCost)item).getCostTab());
        }

        // 非平行结构
        if(!(item instanceof FlatCalcCostItem)
                && item.hasChildren()) {
            for (BaseItem subItem : item.getChildren()) {
                progressHandlerProc(handler, subItem);
            }
        }

        handler.execute(item);
    }

    /**
     * Writes each snapshot entry under the prefix. Keys missing from the snapshot are not written
     * by this loop, so earlier values stored under them are not overwritten here.
     */
    private void setInfo2JSON(BaseItem baseItem, String prefix) {
        Map<String, Object> baseItemInfo = getBaseItemInfo(baseItem);
        Set<Map.Entry<String, Object>> infoSet = baseItemInfo.entrySet();
        for(Map.Entry<String, Object> info: infoSet) {
            PSConstantUtil.setValue(baseItem, prefix, info.getKey(), info.getValue());
        }
    }

    private int getPrecision(BaseItem baseItem, String prop) {
        IBaseItem root = baseItem.getRoot();
        // When the item's root is not a Project, the root of that root's owner is tried. If that
        // also fails, precision defaults to 2.
        if(! (root instanceof Project)) {
            root = root.getOwner().getRoot();
        }
        if(!(root instanceof Project)) {return 2;}

        Project project = (Project)root;
        return project.getProjectParam().getPrecision(baseItem, prop);
    }
    /**
     * 将 TJJC 各项写入值集
     *
     * @param costItem
     */
    public void calcTJJC(CostItem costItem, ValueSet sumPriceValueSet, String type, CostTab srcCostTab, IProjectParam projParam) {
        // Gets the adjustment-cost service from ServiceFactory and copies each name/value pair it
        // returns into the value set. A null or empty result leaves the set unchanged.
        IPSTJCostTab service = ServiceFactory.createService(IPSTJCostTab.class);
        Tuples<String, Double> tjjcs = service.getTJJC(costItem, projParam, type, srcCostTab);

        if(tjjcs == null || tjjcs.isEmpty()) {
            return;
        }

        for(Tuple<String, Double> tjjc : tjjcs) {
            sumPriceValueSet.setValue(tjjc.left(), tjjc.right());
        }
    }

    @Override
    public Boolean isListingLockConstract(Listing listing) {
        return PSConstantUtil.isListingLockConstract((listing));
    }

    @Override
    public void setListingLockConstract(BaseItem baseItem, Boolean value) {
        PSConstantUtil.setListingLockConstract(baseItem, value);
    }

    @Override
    public Double getTJPrice(BaseItem baseItem) {
        return PSConstantUtil.getTJPrice(baseItem);
    }

    @Override
    public void setTJPrice(BaseItem baseItem, Double tjPrice) {
        PSConstantUtil.setTJPrice(baseItem, tjPrice);
    }

    @Override
    public Double getJSPrice(BaseItem baseItem) {
        return PSConstantUtil.getJSPrice(baseItem);
    }

    @Override
    public void setJSPrice(BaseItem baseItem, Double jsPrice) {
        PSConstantUtil.setJSPrice(baseItem, jsPrice);
    }

    @Override
    public Boolean isAdjustPrice(BaseItem baseItem) {
        return PSConstantUtil.isAdjustPtice(baseItem);
    }

    @Override
    public void setAdjustPrice(BaseItem baseItem, Boolean value) {
        PSConstantUtil.setAdjustPtice(baseItem, value);
    }

    @Override
    public Double calcTJ(Material material) {
        // Only materials marked for price adjustment get a value; others return null.
        if(!isAdjustPrice(material)) return null;

        double tjPrice = 0d;
        double jsPrice = getJSPrice(material);
        double standardPrice = NumberUtil.getDoubleValue(material.getStandardPrice());
        double fxCoef = NumberUtil.getDoubleValue(material.getFxCoef());

        // 基价 * 风险系数 / 100
        double standardJc = standardPrice * fxCoef / 100;
        double curJc = jsPrice - standardPrice;
        double bl = 1d;
        if(curJc < 0) {
            bl = -1;
        }

        // 价差超出风险幅度
        if(Math.abs(curJc) > standardJc) {
            // Only the part of the difference beyond the band counts, with its sign kept. With a
            // band of 5, a settlement price of 112 gives 7, 97 gives 0 because it is inside the
            // band, and 90 gives -5.
            tjPrice = bl * Math.abs(Math.abs(curJc) - standardJc);
        }
        return FuncMath.roundFloatTo(Double.valueOf(tjPrice), -6);
    }

    @Override
    public void calcCLJC(CostItem costItem, boolean calcSJ) {
        IBaseItem root = costItem.getRoot();
        if(root instanceof Project) {
            Project project = (Project) root;
            MaterialList materialList = project.getMaterialList();
            if(materialList == null) return;

            List<Material> materials = materialList.getChildrenByClass(Material.class);
            if(CollectionUtil.isEmpty(materials)) {
                return;
            }

            double sj = 0d;
            // The SJ rate is applied only when the caller asks for it; otherwise sj stays 0 and
            // the factor below is 1.
            if(calcSJ) {
                sj = getSJRate(project);
            }

            double jcTotal = 0d;
            for(Material material : materials) {
                Double cljc = getCLJC(material, costItem.getId(), sj);
                if(cljc == null) {
                    continue;
                }
                jcTotal += cljc;
            }

            int totalDec = getTotalDec(costItem);

            ValueSet rs = costItem.getResultValueSet();
            rs.add("CLJCHJ", jcTotal, totalDec);

        }
    }

    /**
     * Without a project the default of -2 is returned. A Quota uses its "Price" precision, and a
     * SpecListing uses the "Total" precision of its owner when CostItemUtil treats it as a unit
     * cost, or its own otherwise. Any other item uses its own "Total" precision.
     */
    private int getTotalDec(CostItem costItem) {
        int totalDec = -2;
        IBaseItem root = costItem.getRoot();
        if(!(root instanceof Project)) {return totalDec;}

        IProjectParam projParam = ((Project) root).getProjectParam();

        if(costItem instanceof Quota) {
            return projParam.getPrecision(costItem, "Price");
        } else if( costItem instanceof SpecListing) {
            totalDec = projParam.getPrecision(CostItemUtil.isUnitCost(costItem)? costItem.getOwner(): costItem, "Total");
            return totalDec;
        } else {
            return projParam.getPrecision(costItem, "Total");
        }

    }

    private double getSJRate(Project project) {
        // A numeric SJ string is parsed directly, for example "9" gives 9.0; anything else is
        // evaluated as an Expression against the project.
        String rateStr = project.getSJ();
        if (NumberUtil.isDouble(rateStr)) {
            return Double.valueOf(rateStr);
        } else {
            Expression expr = new Expression();
            expr.setExpr(rateStr);
            expr.calc(project);
            return expr.getValue();
        }
    }

    @Override
    public Double getCLJC(Material material, long id, double sj) {

        double allQty = material.getAllQty(id);
        if(NumberUtil.doubleIsZero(allQty)) return null;

        if(!isAdjustPrice(material)) return null;

        Double tjPrice = getTJPrice(material);
        if(tjPrice == null) return null;

        // Computes tj price * quantity * (1 + sj/100) in BigDecimal and rounds HALF_UP to 5
        // decimals. Example: 7 * 10 * 1.09 gives 76.3.
        BigDecimal bd = new BigDecimal(tjPrice).multiply(new BigDecimal(material.getAllQty(id))).multiply(new BigDecimal( 1 + sj / 100));
        return bd.setScale(5, RoundingMode.HALF_UP).doubleValue();
    }

    private Double getCLJC(Material material, long id) {
        IBaseItem root = material.getRoot();
        if(!(root instanceof Project)) {
            return null;
        }
        IProjectParam projParam = ((Project) root).getProjectParam();
        // The "CL_JC_JS" project flag, true when unset, decides whether the SJ rate is applied.
        boolean calcSJ = projParam.getBoolParam("CL_JC_JS", true);
        double sj = 0d;
        if(calcSJ) {
            sj = getSJRate((Project) root);
        }
        return getCLJC(material, id, sj);
    }

    @Override
    public Double getZdCoef(BaseItem baseItem) {
        return PSConstantUtil.getZdCoef(baseItem);
    }

    @Override
    public void setZdCoef(BaseItem baseItem, Double value) {
        PSConstantUtil.setZdCoef(baseItem, value);
    }

    @Override
    public Double calcZdcoef(Material material) {
        if(!isAdjustPrice(material)) return null;

        double currentDj = getJSPrice(material);
        double standardDj = NumberUtil.getDoubleValue(material.getStandardPrice());
        double fxCoef = NumberUtil.getDoubleValue(material.getFxCoef());

        // The risk coefficient is a percentage, so 5 becomes 0.05 here.
        fxCoef /= 100;

        double flag = currentDj - standardDj;
        double value = Math.abs(flag);
        Double zdCoef = 0d;

        int zd = 1;
        if(flag < 0){
            zd = -1;
        }

        // A zero standard price returns 0 before dividing, and in that case nothing is stored.
        if(standardDj == 0) {
            return zdCoef;
        }

        // Example: standard 100, risk 5 and current 112 give a difference of 12, above the band of
        // 5, so the coefficient is 0.12*1000 = 120. A current price of 90 gives -100. Inside the
        // band it stays 0.
        if(value > standardDj * fxCoef) {
            // 差值 / 基价 * 1000, 取整后再 / 10
            zdCoef = zd * (value / standardDj) * 1000 ;
        }

        // intValue truncates toward zero, so 123.9 becomes 123 and then 12.3. The result is the
        // percentage change with one truncated decimal, and it is stored on the material before it
        // is returned.
        double val = zdCoef.intValue() / 10.0;
        setZdCoef(material, val);

        return FuncMath.roundFloatTo(Double.valueOf(val), 0);
    }

    @Override
    public String getJsSource(Material material) {
        return PSConstantUtil.getJsSource(material);
    }

    @Override
    public void setJsSource(Material material, String source) {
        PSConstantUtil.setJsSource(material, source);
    }
}
