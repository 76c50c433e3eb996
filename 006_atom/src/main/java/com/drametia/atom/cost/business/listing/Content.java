/*
 * Models one consumption entry: a link between a material and an owner, which is a quota, a
 * material or a component quota, plus the quantity it uses. The quantity comes from an expression
 * evaluated with CalcObj, or from a pipe-separated fall-effect expression, and is then multiplied
 * by coef, adjustCoef and the owner quota's labour coefficient to give allQty. Quantity and
 * expression are read and written through ContentExtendUtil, not the deprecated fields. Each
 * setter that changes allQty follows one order: check the material's quantity lock, read the old
 * allQty, recompute it, pass the difference to modifyQty, then call calcNotify. afterCalc prices
 * the entry with BigDecimal, and percent entries take their price from the totals of their sibling
 * entries.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.calc.AbstractSummary;
import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.content.ContentExtendUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 工料机构成(含量)实体类
 */
public class Content extends CostItem implements IReCalcQty {

    private static final long serialVersionUID = 340819476528867069L;

    /**
     * 材料子码
     */
    private String subCode;

    /**
     * 含量表达式
     * 
     * @deprecated 因为需要根据阶段，小数位数，修正系数，滑坡影响，每次调用前，需要重新计算，否则设计上容易出错
     */
    private @Deprecated
    String qtyExp;

    /**
     * 含量
     * 
     * @deprecated 因为需要根据阶段，小数位数，修正系数，滑坡影响，每次调用前，需要重新计算，否则设计上容易出错
     */
    private @Deprecated
    double qty;

    /**
     * 工程量
     * 
     * @deprecated 因为需要根据阶段，小数位数，修正系数，滑坡影响，每次调用前，需要重新计算，否则设计上容易出错
     */
    private @Deprecated
    double allQty;

    /**
     * 滑落影响量表达式
     */
    private String fallEffectExpr;

    /**
     * 是否计算百分比
     */
    private boolean calcPercent = true;

    /**
     * 关联的材料
     */
    private Material material;

    /**
     * 含量调整系数
     */
    private double coef = 1D;

    /**
     * 含量回退值
     */
    private Double backQty;

    /**
     * Total at the AT market price, set by calATTotal from the same rounded quantity string that
     * afterCalc uses for the main total.
     */
    private double atTotal;

    /**
     * Total at the BT market price, set by calBTTotal in the same way as atTotal.
     */
    private double btTotal;

    /**
     * 工程节约调整系数
     */
    private double adjustCoef = 1d;

    /**
     * 调整系数备份值
     */
    private transient Double backupAdjustCoef = null;

    /**
     * 有关联材料时取材料的编码
     */
    @Override
    public String getCode() {
        // Without a material this falls back to the stored code; setMaterial and syncCodeB4Save
        // keep that stored code copied from the material.
        return material != null ? material.getCode() : super.getCode();
    }

    public String getMateCode() {
        // The fallback is the plain stored code, not a material code, so the display code still
        // has a base when no material is linked.
        return material != null ? material.getMateCode() : super.getCode();
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    /**
     * 前台展示的时候使用code+subcode
     */
    @Override
    public String getDispCode() {
        // MateCodeUtil combines the material code from getMateCode with this entry's own subCode
        // to build the code shown to users.
        return MateCodeUtil.getDisplayCode(getMateCode(), subCode);
    }

    @Override
    public String getName() {
        // Name lives only on the material, so an unlinked entry has a null name and setName does
        // nothing to it.
        return material != null ? material.getName() : null;
    }

    /**
     * 名称保存在关联的材料上
     */
    @Override
    public void setName(String name) {
        if (material != null)
            material.setName(name);
    }

    public @Deprecated
    double getQty() {
        // Returns the deprecated field; getCalcQty reads the quantity that every calculation in
        // this class uses.
        return qty;
    }

    @Deprecated
    public String getQtyExp() {
        // Formats the deprecated qty field once and caches the string in qtyExp. Later calls
        // return that first string. Outside a Project the precision defaults to 6.
        if (this.qtyExp == null) {
            int qtyDec = 6;
            IBaseItem root = getRoot();
            if (root instanceof Project) {
                qtyDec = ((Project) root).getProjectParam().getPrecision(this, "Qty");
            }
            qtyExp = FormatUtil.roundDecimal(this.qty, qtyDec);
        }
        return qtyExp;
    }

    public double getCalcQty() {

        // This is the base quantity before coef, adjustCoef, the labour coefficient and the fall
        // effect are applied.
        return ContentExtendUtil.getQty(this);
    }

    /**
     * 获取含量表达式，为空时按含量生成并保存
     */
    public String getCalcQtyExp() {

        // When no expression is stored yet, one is built from the current quantity and saved.
        // After that, recalcQty and changeMaterial reuse the stored text instead of rebuilding it.
        String qtyExpr = ContentExtendUtil.getQtyExpr(this);

        if (qtyExpr == null) {
            int qtyDec = 6;
            IBaseItem root = getRoot();
            if (root instanceof Project) {
                qtyDec = ((Project) root).getProjectParam().getPrecision(this, "Qty");
            }
            qtyExpr = FormatUtil.roundDecimal(getCalcQty(), qtyDec);

            // 保存起来
            ContentExtendUtil.setQtyExpr(this, qtyExpr);
        }
        return qtyExpr;
    }

    /**
     * 含量表达式为空时，按含量生成表达式
     */
    public void initQtyExprByQty(int qtyDec) {
        // Works like getCalcQtyExp, but the caller supplies the precision, nothing is returned,
        // and an existing expression is never replaced.
        String qtyExpr = ContentExtendUtil.getQtyExpr(this);

        if (qtyExpr == null) {

            qtyExpr = FormatUtil.roundDecimal(getCalcQty(), qtyDec);
            // 保存起来
            ContentExtendUtil.setQtyExpr(this, qtyExpr);
        }
    }

    /**
     * 更新含量表达式及含量，不重算消耗量，也不通知
     * 
     * @param val
     */
    public void updateQtyExp(String val) {
        // Locked materials ignore the update. Unlike setQtyExpr, allQty is not recomputed here and
        // no difference reaches the material totals, so those stay at their old values until
        // calcAllQty runs again.
        if (material != null && material.isQtyLocked()) {
            return;
        }

        ContentExtendUtil.setQtyExpr(this, val);
        // The expression text is evaluated as a formula. Only the rounded result is stored as qty,
        // while the text itself is kept as entered.
        double temp = CalcObj.getCalcObjInstance().calc(val, null);

        // A precision of -6 is used when the entry is not under a Project root.
        int qtyDec = -6;
        IBaseItem root = getRoot();
        if (root instanceof Project) {
            qtyDec = ((Project) root).getProjectParam().getPrecision(this, "Qty");
        }

        ContentExtendUtil.setQty(this, FuncMath.roundFloatTo(temp, qtyDec));
    }

    /**
     * value即用户修改后的值，同时需要将值更新到qty、allQty
     */
    public void setQtyExpr(String val) {
        setQtyExpr(val, false);
    }

    /**
     * 设置含量表达式，还原时忽略含量锁定
     * 
     * @param val
     * @param isRestore
     */
    public void setQtyExpr(String val, boolean isRestore) {
        // isRestore is true only on restore paths such as changeMaterial, which must write the
        // expression back even when the new material is locked.
        if (material != null && !isRestore && material.isQtyLocked()) {
            return;
        }

        // The zero set here is overwritten below: the empty expression is still stored and
        // evaluated, and that result is written as qty.
        if (StringUtil.isStringEmptyOrNull(val)) {
            ContentExtendUtil.setQty(this, 0);
        }

        ContentExtendUtil.setQtyExpr(this, val);

        double temp = CalcObj.getCalcObjInstance().calc(val, null);

        int qtyDec = -6;
        IBaseItem root = getRoot();
        if (root instanceof Project) {
            qtyDec = ((Project) root).getProjectParam().getPrecision(this, "Qty");
        }

        temp = FuncMath.roundFloatTo(temp, qtyDec);

        // With a material, allQty is rebuilt and its change is added to the material totals, then
        // the owner is notified. Without a material, only qty is stored and allQty keeps its
        // previous value.
        if (material != null) {

            // The old allQty must be read before qty changes, because modifyQty needs both the
            // value before and the value after.
            double oldQty = getCalcAllQty();

            ContentExtendUtil.setQty(this, temp);
            // 按调整系数重算消耗量，与 _intenalRecalAllQty 保持一致
            calcAllQty(qtyDec);

            double newQty = getCalcAllQty();
            // Percent entries are skipped here; afterCalc passes the change of their total
            // instead.
            if (!this.isPercentContent())
                modifyQty(oldQty, newQty);
            calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
        } else {
            ContentExtendUtil.setQty(this, temp);
        }
    }

    public double getCalcAllQty() {
        // This is the value calcAllQty writes: qty or the fall-effect result, multiplied by all
        // coefficients and rounded.
        return ContentExtendUtil.getAllQty(this);
    }

    /**
     * allQty = qty * coef + 滑落影响量
     * 
     * @deprecated 使用 getCalcAllQty
     */
    public @Deprecated
    double getAllQty() {
        // Deprecated field. getCalcAllQty holds the value used by calculations.
        return allQty;
    }

    public void setAllQty(double allQty) {
        // Writes allQty directly, with no rounding, no modifyQty and no notification, so material
        // totals do not follow this change.
        ContentExtendUtil.setAllQty(this, allQty);
    }

    /**
     * 滑落影响量表达式
     * 
     * @return 以|分隔，每段首字符为运算符，如 +1|*2
     */
    public String getFallEffectExpr() {
        return fallEffectExpr;
    }

    /**
     * 设置滑落影响量表达式并重算消耗量
     * 
     * @param fallEffectExpr
     */
    public void setFallEffectExpr(String fallEffectExpr) {
        // 含量锁定时不允许修改
        if (material != null && material.isQtyLocked()) {
            return;
        }

        // 前后都为空时不处理
        if (this.fallEffectExpr == null && fallEffectExpr == null) {
            // A change from null to an empty string still goes on; calcAllQty treats a blank
            // expression the same as none.
            return;
        }
        double oldQty = getCalcAllQty();

        this.fallEffectExpr = fallEffectExpr;

        int qtyDec = getQtyDec();

        // calcAllQty uses the new expression whenever it is not blank, so oldQty and newQty
        // bracket exactly this change.
        calcAllQty(qtyDec);

        double newQty = getCalcAllQty();
        if (!this.isPercentContent())
            modifyQty(oldQty, newQty);
        calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    /**
     * 清空滑落影响量表达式
     */
    public void clearFallEffectExpr() {
        // Clears only the field. allQty and the material totals keep the fall-effect values until
        // something calls calcAllQty again.
        this.fallEffectExpr = null;
    }

    private int getQtyDec() {
        // Same precision lookup that several setters repeat inline: the project's "Qty" precision,
        // or -6 when the root is not a Project.
        int qtyDec = -6;
        IBaseItem root = this.getRoot();
        if (root instanceof Project) {
            qtyDec = ((Project) root).getProjectParam().getPrecision(this, "Qty");
        }
        return qtyDec;
    }

    public Material getMaterial() {
        return this.material;
    }

    /**
     * 关联材料，并同步code和subCode
     * 
     * @param mate
     */
    public void setMaterial(Material mate) {
        // Only the observer link and the codes change here, and no quantities move. linkMaterial
        // and changeMaterial wrap this call with the quantity bookkeeping. Passing null leaves
        // both code and subCode null.
        if (this.material != null) {
            this.material.detach(this);
        }

        this.setCode(null);
        this.setSubCode(null);

        this.material = mate;
        if (this.material != null) {
            this.material.attach(this);
            // 设置code和subCode和置material一起
            this.setCode(this.material.getCode());
            this.setSubCode(mate.getSubCode());
        }
    }

    /**
     * 将消耗量的变化量累加到材料的汇总数量
     * 
     * @param oldQty
     * @param newQty
     */
    public void modifyQty(double oldQty, double newQty) {
        // Differences smaller than 1E-07 are treated as rounding noise and dropped.
        double difQty = newQty - oldQty;
        if (Math.abs(difQty) < 1E-07) {
            return;
        }

        // The multiplier depends on the owner chain. For example, a difference of 0.5 under a
        // quota of quantity 4 inside a unit-price listing of quantity 10 adds 0.5 * 4 * 10 = 20,
        // while a listing with another calc type adds 0.5 * 4 = 2. Owners of any other type add
        // nothing.
        if (getOwner() instanceof Quota) {
            if (getOwner().getOwner() instanceof Listing) {

                if (CalcType.UNIT_PRICE == ((Listing) getOwner().getOwner()).getCalcType()) {
                    addMateQty(difQty * ((Quota) (getOwner())).getQty() * ((Listing) getOwner().getOwner()).getQty());
                } else {
                    addMateQty(difQty * ((Quota) (getOwner())).getQty());
                }

            }
            else {
                addMateQty(difQty * ((Quota) (getOwner())).getQty());
            }

        }
        else if (getOwner() instanceof Material) {
            // When the owner is a material, the difference is spread across every entry that uses
            // that owner material.
            addBcpNSptQty((Material) this.getOwner(), difQty);
        }
        else if (getOwner() instanceof ComponentQuota) {
            addGJQty((ComponentQuota) getOwner(), difQty);
        }

    }

    /**
     * 组件定额下的含量变化时，按引用其所属材料的各含量累加汇总数量
     * 
     * @param componentQuota
     * @param vqty
     */
    private void addGJQty(ComponentQuota componentQuota, double vqty) {
        // The component quota's owner material can be used in several places, and each place is an
        // observer entry. The difference is scaled by that entry's allQty and by its multiplier,
        // then added to this entry's material under the entry's flag. For example, vqty 0.2,
        // observer allQty 3, quota quantity 2 and component quantity 5 add 0.2 * 3 * 2 * 5 = 6.
        if (componentQuota == null) {
            return;
        }

        IBaseItem owner = componentQuota.getOwner();
        if (!(owner instanceof Material)) {
            return;
        }

        Material ownerMate = (Material) owner;
        List<IMessage> observers = ownerMate.getObserverList();
        if (CollectionUtil.isEmpty(observers)) {
            return;
        }

        for (IMessage observer : observers) {
            if (!(observer instanceof Content)) {
                continue;
            }
            // When an observer is not under a quota, multi stays 1, so the component quota's
            // quantity is not applied to that observer.
            double multi = 1;

            Content conObserver = (Content) observer;

            if (conObserver.getOwner() instanceof Quota) {
                if (conObserver.getOwner().getOwner() instanceof Listing) {

                    if (CalcType.UNIT_PRICE == ((Listing) conObserver.getOwner().getOwner()).getCalcType()) {
                        multi = ((Quota) (conObserver.getOwner())).getQty()
                                * ((Listing) conObserver.getOwner().getOwner()).getQty() * componentQuota.getQty();
                    } else {
                        multi = ((Quota) (conObserver.getOwner())).getQty() * componentQuota.getQty();
                    }

                }
                else {
                    multi = ((Quota) (conObserver.getOwner())).getQty() * componentQuota.getQty();
                }

            }
            // The observer's flag is used, not this entry's, so each amount is recorded against
            // the listing path of that particular use.
            String conflag = conObserver.getQtyFlag();
            material.addGJQty(conflag, vqty * conObserver.getCalcAllQty() * multi);
        }
    }

    /**
     * 按变化量累加材料的直接数量，并传递到材料的子含量
     * 
     * @param diffQty
     */
    public void addMateQty(double diffQty) {

        // The difference is always recorded as a direct quantity of the material first. When the
        // material has children, it is then passed one level down into the child materials, into a
        // bucket chosen by the material's type.
        if (material == null) {
            return;
        }
        String flag = this.getQtyFlag();

        material.addDirectQty(flag, diffQty);

        if (!material.hasChildren()) {
            return;
        }

        // Type "G" goes through its component quotas. Each child's share is the difference times
        // the child's allQty times the component quota's quantity, recorded with addGJQty.
        if ("G".equals(material.getRCJType())) {
            // 按组件定额下的子含量传递
            List<BaseItem> quotaChildren = material.getQuotaChildren();
            if (CollectionUtil.isEmpty(quotaChildren)) {
                return;
            }
            for (BaseItem baseItem : quotaChildren) {
                // Every quota child is cast to ComponentQuota and every grandchild to Content, so
                // any other child type throws ClassCastException.
                ComponentQuota quota = (ComponentQuota) baseItem;
                if (!quota.hasChildren()) {
                    continue;
                }
                List<BaseItem> children = quota.getChildren();
                for (BaseItem item : children) {
                    Content content = (Content) item;
                    Material conMate = content.getMaterial();
                    if (conMate == null) {
                        continue;
                    }

                    // A percent child uses its monetary total as the factor, without allQty and
                    // without the quota quantity.
                    if (content.isPercentContent()) {
                        conMate.addGJQty(flag, diffQty * content.getTotal());
                        continue;
                    }
                    conMate.addGJQty(flag, diffQty * content.getCalcAllQty() * quota.getQty());
                }
            }
        } else if ("J".equals(material.getRCJType())) {// 借用机械

            // Type "J" passes the difference to its child materials' JX quantity, scaled by each
            // child's allQty.
            List<BaseItem> children = material.getChildren();
            for (BaseItem item : children) {

                Content content = (Content) item;
                Material conMate = content.getMaterial();
                if (conMate == null) {
                    continue;
                }

                if (content.isPercentContent()) {
                    conMate.addJXQty(flag, diffQty * content.getTotal());
                    continue;
                }

                conMate.addJXQty(flag, diffQty * content.getCalcAllQty());
            }
        } else {
            // "CB" children go to the Bcp bucket; any other type besides G and J goes to the Spt
            // bucket.
            List<String> rcjType = CollectionUtil.createList(new String[] {"CB"});
            if (!rcjType.contains(material.getRCJType())) {
                List<BaseItem> children = material.getChildren();

                for (BaseItem item : children) {
                    Content content = (Content) item;
                    Material conMate = content.getMaterial();
                    if (conMate == null) {
                        continue;
                    }

                    if (content.isPercentContent()) {
                        conMate.addSptQty(flag, diffQty * content.getTotal());
                        continue;
                    }

                    conMate.addSptQty(flag, diffQty * content.getCalcAllQty());
                }
            } else {
                List<BaseItem> children = material.getChildren();
                for (BaseItem item : children) {
                    Content content = (Content) item;
                    Material conMate = content.getMaterial();
                    if (conMate == null) {
                        continue;
                    }

                    if (content.isPercentContent()) {
                        conMate.addBcpQty(flag, diffQty * content.getTotal());
                        continue;
                    }

                    conMate.addBcpQty(flag, diffQty * content.getCalcAllQty());
                }
            }
        }
    }

    /**
     * 材料下的含量变化时，按引用该材料的各含量累加汇总数量
     * 
     * @param ownerMate
     * @param vqty
     */
    private void addBcpNSptQty(Material ownerMate, double vqty) {
        // Mirrors addGJQty with no component factor. The bucket depends on the owner material's
        // type: "J" goes to JX, "CB" to Bcp, anything else to Spt. For example, vqty 0.5, observer
        // allQty 2 and quota quantity 3 add 3 to the chosen bucket of this entry's material.
        if (ownerMate == null) {
            return;
        }

        List<IMessage> observers = ownerMate.getObserverList();
        if (CollectionUtil.isEmpty(observers)) {
            return;
        }

        for (IMessage observer : observers) {
            if (!(observer instanceof Content)) {
                continue;
            }
            double multi = 1;
            Content conObserver = (Content) observer;
            if (conObserver.getOwner() instanceof Quota) {
                if (conObserver.getOwner().getOwner() instanceof Listing) {
                    if (CalcType.UNIT_PRICE == ((Listing) conObserver.getOwner().getOwner()).getCalcType()) {
                        multi = ((Quota) (conObserver.getOwner())).getQty()
                                * ((Listing) conObserver.getOwner().getOwner()).getQty();
                    } else {
                        multi = ((Quota) (conObserver.getOwner())).getQty();
                    }
                } else {
                    multi = ((Quota) (conObserver.getOwner())).getQty();
                }
            }
            String conflag = conObserver.getQtyFlag();
            List<String> rcjType = CollectionUtil.createList(new String[] {"CB"});
            if ("J".equals(ownerMate.getRCJType())) {
                material.addJXQty(conflag, vqty * conObserver.getCalcAllQty() * multi);
            } else if (!rcjType.contains(ownerMate.getRCJType())) {
                material.addSptQty(conflag, vqty * conObserver.getCalcAllQty() * multi);
            } else {
                material.addBcpQty(conflag, vqty * conObserver.getCalcAllQty() * multi);
            }
        }
    }

    /**
     * 更换关联材料，保留含量表达式和滑落影响量表达式
     * 
     * @param mate
     */
    public void changeMaterial(Material mate) {
        // The expression is read before clearQty overwrites it with "0". The fall expression is
        // saved for the same reason, because clearQty nulls it.
        if (this.getMaterial() == mate) {
            return;
        }

        String oqty = getCalcQtyExp();

        // 滑落表达式不应该被清空
        String oFall = this.fallEffectExpr;

        // clearQty runs while the old material is still linked, so its contribution is taken out
        // of the old material's totals.
        this.clearQty();

        this.fallEffectExpr = oFall;

        this.setMaterial(mate);

        // Writing the saved expression back with the lock ignored recomputes allQty and adds the
        // full amount to the new material through modifyQty.
        setQtyExpr(oqty, true);
    }

    /**
     * 关联材料，先从旧材料扣除汇总数量，再累加到新材料
     * 
     * @param mate
     */
    public void linkMaterial(Material mate) {

        // The whole old contribution is withdrawn before setMaterial, because modifyQty always
        // posts to the currently linked material. Non-percent entries withdraw allQty and percent
        // entries withdraw their total.
        if (this.material != null) {
            if (this.material == mate) {
                return;
            }
            if (!this.isPercentContent())
                this.modifyQty(this.getCalcAllQty(), 0D);
            else
                this.modifyQty(this.getTotal(), 0D);
        }

        this.setMaterial(mate);

        // isPercentContent is evaluated again here against the new material, so the add may use a
        // different measure than the withdrawal did.
        if (!this.isPercentContent())
            this.modifyQty(0D, this.getCalcAllQty());
        else
            this.modifyQty(0D, this.getTotal());

    }

    /**
     * 重新绑定材料，只注册为观察者，不更新code和汇总数量
     * 
     * @param mate
     */
    public void rebindMaterial(Material mate) {
        // Sets the link and adds this entry to the observer list directly. It does not detach from
        // an old material, sync codes or move quantities, and calling it twice for the same
        // material adds a duplicate observer.
        if (mate == null) {
            return;
        }

        this.material = mate;
        mate.getObserverList().add(this);

    }

    /**
     * 获取消耗量标识：定额在清单下时为清单的ID路径
     */
    public String getQtyFlag() {
        // Entries that are not in a quota under a listing all share the empty flag, so their
        // amounts are recorded under one key.
        String qflag = "";
        if (this.getOwner() instanceof Quota && this.getOwner().getOwner() instanceof Listing) {
            qflag = ((CostItem) this.getOwner().getOwner()).getIDPath();
        }
        return qflag;
    }

    @Override
    public int afterCalc(IProjectParam projParam) {
        // priceDec is always -5; only the total and quantity precisions come from projParam. Price
        // and quantity are rounded to strings and multiplied as BigDecimal, scaled by 0.01 for
        // percent entries, then set to abs(totalDec) places HALF_UP. For example, price 12.5 and
        // quantity 3 on a percent entry give 37.5 * 0.01 = 0.375.
        int result = 0;

        try {

            int totalDec = -5;
            int qtyDec = -6;
            int priceDec = -5;
            if (projParam != null) {
                totalDec = getTotalDec(projParam);
                qtyDec = projParam.getPrecision(this, "Qty");
            }
            double tempTotal = 0D;
            String priceStr = FormatUtil.roundDecimal(this.getMarketPrice(), priceDec);
            String qtyStr = FormatUtil.roundDecimal(this.getCalcAllQty(), qtyDec);
            BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));

            if (isPercentContent())
                bd = bd.multiply(new BigDecimal("0.01"));

            tempTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();

            // atTotal and btTotal reuse the same rounded quantity string, so all three totals are
            // based on the same quantity.
            calATTotal(qtyStr, priceDec, totalDec);
            calBTTotal(qtyStr, priceDec, totalDec);

            // This must run before setTotal, because getTotal still holds the previous total here
            // and the change is posted as the difference.
            if (isPercentContent()) {
                modifyQty(this.getTotal(), tempTotal);
            }

            this.setTotal(tempTotal);
        } catch (Exception e) {
            // Any failure, such as an unparseable number string, zeroes the main total; atTotal or
            // btTotal may already have been updated. The method returns 0 on success and on
            // failure alike.
            this.setTotal(0D);
            result = 0;
        }
        return result;
    }

    private int getTotalDec(IProjectParam projParam) {
        // 针对借用机械单用给单独的小数位数
        IBaseItem owner = this.getOwner();
        // When the owner is a "J" material, the total uses the "JXQuotaMaterial.Price" precision
        // instead of this entry's "Total" precision.
        if (owner instanceof Material) {
            Material material = (Material) owner;
            if ("J".equals(material.getRCJType())) {
                return projParam.getPrecision("JXQuotaMaterial.Price");
            }
        }

        return projParam.getPrecision(this, "Total");
    }

    /**
     * 按 AT 市场价计算 atTotal
     * 
     * @param qtyStr
     * @param priceDec
     * @param totalDec
     */
    public void calATTotal(String qtyStr, int priceDec, int totalDec) {
        // qtyStr arrives already rounded by the caller, so only the AT price is rounded here.
        String priceStr = FormatUtil.roundDecimal(this.getATMarketPrice(), priceDec);

        BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));
        if (isPercentContent())
            bd = bd.multiply(new BigDecimal("0.01"));

        atTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();

    }

    /**
     * 按 BT 市场价计算 btTotal
     * 
     * @param qtyStr
     * @param priceDec
     * @param totalDec
     */
    public void calBTTotal(String qtyStr, int priceDec, int totalDec) {
        // Same steps as calATTotal, using the BT market price.
        String priceStr = FormatUtil.roundDecimal(this.getBTMarketPrice(), priceDec);

        BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));
        if (isPercentContent())
            bd = bd.multiply(new BigDecimal("0.01"));

        btTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();

    }

    public void calATTotal(IProjectParam projParam) {
        // Recomputes atTotal alone, with the same default precisions and the same quantity
        // rounding as afterCalc.
        int totalDec = -5;
        int qtyDec = -6;
        int priceDec = -5;
        if (projParam != null) {
            totalDec = getTotalDec(projParam);
            qtyDec = projParam.getPrecision(this, "Qty");
        }
        String qtyStr = FormatUtil.roundDecimal(this.getCalcAllQty(), qtyDec);
        calATTotal(qtyStr, priceDec, totalDec);

    }

    /**
     * Returns an AT total with fixed precisions and no projParam, without storing it in atTotal;
     * any exception yields 0.
     */
    public double calcATPrice() {
        double result = 0d;
        try {
            int totalDec = -5;
            int qtyDec = -6;
            int priceDec = -5;
            double tempTotal = 0D;
            String priceStr = FormatUtil.roundDecimal(this.getATMarketPrice(), priceDec);
            String qtyStr = FormatUtil.roundDecimal(this.getCalcAllQty(), qtyDec);
            BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));

            if (isPercentContent()) {
                bd = bd.multiply(new BigDecimal("0.01"));
            }

            tempTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();
            return tempTotal;
        } catch (Exception e) {
            result = 0D;
        }
        return result;
    }

    /**
     * Same as calcATPrice but with the BT price; nothing is stored.
     */
    public double calcBTPrice() {
        double result = 0d;
        try {
            int totalDec = -5;
            int qtyDec = -6;
            int priceDec = -5;
            double tempTotal = 0D;
            String priceStr = FormatUtil.roundDecimal(this.getBTMarketPrice(), priceDec);
            String qtyStr = FormatUtil.roundDecimal(this.getCalcAllQty(), qtyDec);
            BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));

            if (isPercentContent()) {
                bd = bd.multiply(new BigDecimal("0.01"));
            }

            tempTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();
            return tempTotal;
        } catch (Exception e) {
            result = 0D;
        }
        return result;
    }

    public double getATMarketPrice() {
        if (this.getMaterial() != null) {
            if (this.isPercentContent()) {
                // A percent entry's "price" is the summed total of its matching siblings, not a
                // material price.
                return sumPercentContentBase(this.getMaterial().getRCJType());
            }

            // 不使用税前价格或为17费率时取市场价
            IBaseItem root = this.getRoot();
            if (root instanceof Project) {
                Project project = (Project) root;
                // Inside a Project, the plain market price replaces the AT price when before-tax
                // prices are off or when is17JYJSCostQuota is true. Outside a Project the AT price
                // is always used.
                if (!project.isUseBeforeTaxPrice() || project.is17JYJSCostQuota()) {
                    return this.getMaterial().getMarketPrice();
                }
            }
            return this.getMaterial().getaTMarketPrice();
        }
        return 0;
    }

    /**
     * Unlike the AT price, there is no project switch: non-percent entries always take the
     * material's BT price.
     */
    public double getBTMarketPrice() {
        if (this.getMaterial() != null) {
            if (this.isPercentContent()) {
                return sumPercentContentBase(this.getMaterial().getRCJType());
            }
            return this.getMaterial().getbTMarketPrice();
        }
        return 0;
    }

    /**
     * 加入汇总
     * 
     * @param valueSet
     * @param projectParam
     */
    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {

        // The summary implementation is looked up by class; when none is registered, the entry
        // adds nothing to the summary.
        AbstractSummary summary = CostItemSummaryAdapter.getInstance().getCostItemSummary(Content.class);
        if (summary != null) {
            summary.addToSummary(this, valueSet, projectParam);
        }

    }

    /**
     * 是否为以工日计量的人工材料
     * 
     * @param mate
     * @return
     */
    public boolean isRGMaterial(Material mate) {
        // Checks the given material, not this entry's: type "R" in any case and a calc unit of
        // exactly "工日".
        if (mate != null && "R".equalsIgnoreCase(mate.getRCJType())
                && "工日".equals(mate.getCalcUnit())) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDelete(BaseItem sender) {
        // 删除前清空含量并解除材料关联
        this.fallEffectExpr = null;
        clearQty();
        setMaterial(null);
        super.beforeDelete(sender);

    }

    @Override
    public void calcNotify(Object src, IMessage.MsgType msg) {
        // When an entry inside a material changes, that parent material reprices and notifies its
        // own observers, so the change travels upward.
        super.calcNotify(src, msg);

        if (this.getOwner() instanceof Material) {
            // 所属材料重算市场价并通知
            Material ownMate = (Material) this.getOwner();

            ownMate.calcMarketPrice();

            ownMate.notify(ownMate, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    @Override
    public CostItem clone() throws CloneNotSupportedException {
        // The clone has no material, so until it is linked again it is not an observer,
        // isPercentContent is false and its name is null.
        Content content = (Content) super.clone();
        // 克隆对象不保留材料关联
        content.material = null;

        return content;
    }

    /**
     * 是否百分比含量
     * 
     * @return
     */
    public boolean isPercentContent() {
        // Whether an entry counts as a percent entry depends only on its material, so it can
        // change when the material changes.
        return material == null ? false : material.isPercentMaterial();
    }

    /**
     * 百分比含量取同级含量按类型汇总的合价
     * 
     * @return
     */
    public double getMarketPrice() {
        if (this.getMaterial() != null) {
            if (this.isPercentContent()) {
                return sumPercentContentBase(this.getMaterial().getRCJType());
            }
            return this.getMaterial().getMarketPrice();
        }
        return 0;
    }

    public void setMarketPrice(double val) {
        // Ignored for percent entries and for entries without a material; otherwise the price is
        // written onto the linked material.
        if (this.getMaterial() != null && !this.isPercentContent()) {
            this.getMaterial().setMarketPrice(val);
        }
    }

    /**
     * 按工料机类型汇总同级非百分比含量的合价
     * 
     * @return
     */
    private double sumPercentContentBase(String rcjType) {
        // Only non-percent siblings with calcPercent set are counted, which also keeps this entry
        // out of its own base. "C" additionally counts CB, CS, Z and CZ, and "Z" additionally
        // counts CZ. For example, under "C" with siblings C 100, CB 50, Z 20 and R 30, the base is
        // 170. Each sibling contributes its last computed total, so siblings must be calculated
        // before this entry.
        double result = 0;
        if (rcjType == null || "".equals(rcjType)) {
            return result;
        }
        IBaseItem own = this.getOwner();
        if (!(own instanceof BaseItem)) {
            return result;
        }

        List<BaseItem> children = ((BaseItem) own).getChildren();
        for (BaseItem bItem : children) {

            if (!(bItem instanceof Content)) {
                continue;
            }
            Content cont = (Content) bItem;
            if (cont.getMaterial() == null) {
                continue;
            }
            String mateType = cont.getMaterial().getRCJType();
            if (!cont.isPercentContent() && cont.isCalcPercent()) {

                if (rcjType.equals(mateType)) {
                    result += cont.getTotal();
                }

                // C 类型同时计入 CB、CS、Z、CZ
                if ("C".equals(rcjType)) {

                    if (("CB".equals(mateType) || "CS".equalsIgnoreCase(mateType)
                            || "Z".equals(mateType) || "CZ".equals(mateType))) {
                        result += cont.getTotal();
                    }
                }

                // Z 类型同时计入 CZ
                if ("Z".equals(rcjType)) {
                    if ("CZ".equals(mateType)) {
                        result += cont.getTotal();
                    }
                }
            }
        }
        return FuncMath.roundFloatTo(result, -5);

    }

    /**
     * 计算消耗量
     * 
     * @param qtyDec
     *            小数位数
     */
    private void calcAllQty(int qtyDec) {
        // For example, qty 2 with coef 1.5, adjustCoef 0.9 and a labour coefficient of 1.2 gives 2
        // * 1.5 * 0.9 * 1.2 = 3.24 before rounding. A non-blank fall expression replaces qty as
        // the base.
        double quotaCoef = getRgCoef();
        if (this.fallEffectExpr == null || "".equals(this.fallEffectExpr.trim())) {
            // 数量 = 含量 * 调整系数 * 工程节约调整系数 * 人工系数
            ContentExtendUtil.setAllQty(this, FuncMath.roundFloatTo(ContentExtendUtil.getQty(this)
                    * coef * adjustCoef * quotaCoef, qtyDec));
            return;
        }
        ContentExtendUtil.setAllQty(this, FuncMath.roundFloatTo(calcFallEffectExpr()
                * coef * adjustCoef * quotaCoef, qtyDec));
    }

    /**
     * 人工类材料取所属定额的人工系数
     * @return
     */
    public double getRgCoef() {
        // Only a material of type "R" (in any case) whose entry sits directly under a Quota takes
        // that quota's coefficient; every other case returns 1.
        if (material == null) {
            return 1D;
        }

        IBaseItem owner = this.getOwner();
        if (owner instanceof Quota) {
            Quota quota = (Quota) owner;
            if(StringUtil.sameStrIgnoreCase(material.getRCJType(), "R")){
                return quota.getRgCoef();
            }
        }

        return 1d;
    }

    /**
     * 重算消耗量
     * 
     * @param qtyDec
     */
    public void _intenalRecalAllQty(int qtyDec) {
        // Recomputes allQty without posting to material totals and without notifying, so the
        // caller is responsible for keeping the totals consistent.
        calcAllQty(qtyDec);
    }

    /**
     * 计算滑落影响量表达式
     * 
     * @return double
     */
    private double calcFallEffectExpr() {
        // Each segment is one operator character followed by a number, and every segment is
        // applied to the base qty.
        String[] exprs = fallEffectExpr.split("\\|");

        double result = 0D;
        int used = 0;

        for (String exp : exprs) {
            if (exp == null || exp.trim().length() == 0) {
                continue;
            }

            // 分解表达式
            String op = exp.substring(0, 1);
            String value = exp.substring(1);

            double right = 0.0D;

            // 值无法解析时按0处理
            try {
                // A number that cannot be parsed becomes 0, so "*x" contributes 0 and "/x"
                // contributes 0 through the divide-by-zero rule.
                right = Double.valueOf(value);
            } catch (NumberFormatException e) {

            }

            result += calcByOp(ContentExtendUtil.getQty(this), right, op);
            used++;
        }
        // 每段结果都包含一次含量，多段时扣除重复的部分
        if (used > 1) {
            // Each non-empty segment applies its operator to the base qty on its own, not to the
            // previous segment's result. Subtracting qty once per extra segment leaves qty plus
            // each segment's change. With qty 10 and "+1|*2" this gives 11 + 20 - 10 = 21. The
            // count excludes empty segments that the loop skipped.
            result -= (used - 1) * ContentExtendUtil.getQty(this);
        }
        return result;
    }

    /**
     * 不经过调整系数计算工程量
     */
    public double getAllQtyWithoutCoef() {
        // Returns the base quantity, or the fall-effect result, rounded without coef, adjustCoef
        // or the labour coefficient.
        int qtyDec = getQtyDec();
        // 没滑落
        if (StringUtil.isStringEmptyOrNull(fallEffectExpr)) {
            return FuncMath.roundFloatTo(ContentExtendUtil.getQty(this), qtyDec);
        }
        // 有滑落去计算滑落
        return FuncMath.roundFloatTo(calcFallEffectExpr(), qtyDec);
    }

    /**
     * 根据操作符计算值
     * 
     * @param left
     *            左值
     * @param right
     *            右值
     * @param op
     *            操作符
     */
    private double calcByOp(double left, double right, String op) {
        // An unknown operator returns 0 for that segment, and so does division by zero instead of
        // Infinity or NaN.
        double result = 0D;
        if ("+".equals(op)) {
            result = left + right;
        } else if ("-".equals(op)) {
            result = left - right;
        } else if ("*".equals(op)) {
            result = left * right;
        } else if ("/".equals(op)) {

            // 除数为0时结果为0
            if (Double.compare(0D, right) == 0) {
                result = 0D;
            } else {
                result = left / right;
            }
        }

        return result;
    }

    /**
     * 清除含量值
     */
    public void clearQty() {
        // The expression becomes "0" rather than null, so getCalcQtyExp does not rebuild it from
        // the quantity afterwards.
        double oldQty = this.getCalcAllQty();

        // 清除含量表达式
        ContentExtendUtil.setQtyExpr(this, "0");

        // 清除含量
        ContentExtendUtil.setQty(this, 0D);

        // 滑落也清空
        this.fallEffectExpr = null;

        // With qty zero and the fall expression cleared, the product is 0 whatever coefficients
        // apply, so the precision passed here does not matter.
        this.calcAllQty(-1);

        // Non-percent entries post the drop of allQty; percent entries withdraw their whole total.
        // This happens before setTotal wipes the total.
        if (!this.isPercentContent()) {
            this.modifyQty(oldQty, this.getCalcAllQty());
        } else {
            this.modifyQty(this.getTotal(), 0D);
        }

        this.setTotal(0D);
    }

    /**
     * 计算合价，已计算过的非百分比含量直接返回
     */
    @Override
    public int calc(IProjectParam projParam) {
        int result = 0;
        // A non-percent entry is calculated once until its calced flag is reset. A percent entry
        // is recalculated on every call, because its price depends on sibling totals that may have
        // changed.
        if (this.isCalced() && !this.isPercentContent()) {
            return result;
        }

        beforeCalc(projParam);
        result = calcing(projParam);
        // afterCalc runs only when calcing returns 0, but the entry is still marked calced
        // whatever the result.
        if (result == 0) {
            result = afterCalc(projParam);
        }

        this.setCalced(true);
        return result;
    }

    /**
     * 按当前含量表达式重算
     */
    @Override
    public void recalcQty() {
        // Re-applies the current expression through the normal path, so the lock is respected and
        // allQty, the material totals and notification all follow. A missing expression is first
        // built from the quantity.
        this.setQtyExpr(this.getCalcQtyExp());
    }

    @Override
    public String toString() {

        // Without a material the name is null, and StringBuilder writes it as "null".
        final StringBuilder sb = new StringBuilder("含量【");
        sb.append(this.getName()).append("】");
        return sb.toString();
    }

    /**
     * 是否计算百分比
     * 
     * @return boolean
     */
    public boolean isCalcPercent() {
        // When false, this entry is left out of the base that sibling percent entries sum in
        // sumPercentContentBase.
        return calcPercent;
    }

    public void setCalcPercent(boolean calcPercent) {
        this.calcPercent = calcPercent;
    }

    /**
     * 获取调整系数
     * 
     * @return double
     */
    public double getCoef() {
        return coef;
    }

    /**
     * 设置调整系数并重算消耗量
     * 
     * @param coef
     *            调整系数
     */
    public void setCoef(double coef) {
        // 含量锁定时不允许修改
        if (material != null && material.isQtyLocked()) {
            return;
        }
        // A locked material drops the change silently. Without a material, coef is stored but
        // nothing is recomputed.
        this.coef = FuncMath.roundFloatTo(coef, -7);
        if (material == null) {
            return;
        }

        int qtyDec = -6;
        IBaseItem root = getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            qtyDec = project.getProjectParam().getPrecision(this, "Qty");
        }
        double oldQty = getCalcAllQty();
        calcAllQty(qtyDec);
        if (!this.isPercentContent()) {
            modifyQty(oldQty, this.getCalcAllQty());
        }

        // 触发价格计算
        calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    /**
     * 设置调整系数，不重算
     * 
     * @param coef
     */
    public void setCoefNoCalc(double coef) {
        // Skips the lock check, rounding and recalculation, so allQty keeps using the old
        // coefficient until calcAllQty runs again.
        this.coef = coef;
    }

    public double getJgWasteRate() {
        // Returns 0 when no material is linked.
        return material == null ? 0d : material.getJgWasteRate();
    }

    public boolean isNotCalcJGWaste() {
        return material == null ? false : material.isNotCalcJGWaste();
    }

    public Double getBackQty() {
        return this.backQty;
    }

    public void setBackQty(Double backQty) {
        this.backQty = backQty;
    }

    public double getAtTotal() {
        return atTotal;
    }

    public double getBtTotal() {
        return btTotal;
    }

    /**
     * 获取工程节约调整系数
     * 
     * @return double
     */
    public double getAdjustCoef() {
        return adjustCoef;
    }

    public void setAdjustCoef(double adjustCoef) {
        // 含量锁定时不允许修改
        if (material != null && material.isQtyLocked()) {
            return;
        }
        
        // Follows the same steps as setCoef: lock check, rounding, recompute allQty, post the
        // difference unless the entry is a percent entry, then notify.
        this.adjustCoef = FuncMath.roundFloatTo(adjustCoef, -7);
        if (material == null) {
            return;
        }

        int qtyDec = -6;
        IBaseItem root = getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            qtyDec = project.getProjectParam().getPrecision(this, "Qty");
        }
        double oldQty = getCalcAllQty();
        calcAllQty(qtyDec);
        if (!this.isPercentContent()) {
            this.modifyQty(oldQty, this.getCalcAllQty());
        }
        calcNotify(this, IMessage.MsgType.UPMSG_TYPE);

    }

    public void setAdjustCoefNoCalc(double adjustCoef) {
        // Skips the lock check, rounding and recalculation, like setCoefNoCalc.
        this.adjustCoef = adjustCoef;
    }

    /**
     * Transient, so the backup is not serialized; null means no backup is held.
     */
    public Double getBackupAdjustCoef() {
        return backupAdjustCoef;
    }

    public void setBackupAdjustCoef(Double backupAdjustCoef) {
        this.backupAdjustCoef = backupAdjustCoef;
    }

    /**
     * 保存前同步material 与code 之间的关系
     */
    public void syncCodeB4Save() {
        // Copies the code and subCode from the material again, so the saved codes match the
        // material even if its codes changed after linking. subCode is set directly, without the
        // setter.
        if (this.material == null) {
            return;
        }

        setCode(material.getCode());
        this.subCode = material.getSubCode();
    }
}
