/*
 * Holds the quantity rows of one cost item and turns them into a total quantity. The list always
 * starts with a summary row; each summary row takes the sum of the collectable rows after it up to
 * the next summary row. recalc does the work only when the owner is a CostItem: it evaluates the
 * ordinary rows in sorter order, fills the summary rows, multiplies their sum by sumRatio and
 * rounds it into totalQty. It then notifies the owner, propagates upward and recalculates child
 * formulas. The formula is also a script scope, so rows can refer to one another by code.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MultyFormulaUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 复杂的工程量公式
 * 
 */
public class MultyFormula implements Cloneable, IScript {

    /**
     * Every recalculation and project-precision lookup depends on this being a CostItem or
     * BaseItem; while it is null, recalc does nothing.
     */
    private transient IFormulaProvider owner;

    /**
     * The first element is a CaptionQtyExpression; the constructors, add on a null list and
     * insertFirstCaption all create one.
     */
    private List<QtyExpression> qtyExpressionList;

    /**
     * 合计工程量
     */
    private double totalQty = 0;
    /**
     * 调整系数
     */
    private double ratio = 1;

    /**
     * 汇总调整系数
     */
    private double sumRatio = 1;

    /**
     * Used only as the rounding argument for sumRatio in setSumRatio.
     */
    private final static int RATIO_DEC = -7;// 不是精度范围，特殊使用




    /**
     * 用于显示的工程量公式
     */
    private String dispExpr;

    /**
     * The owner is not set yet, so the recalc inside add returns at once and totalQty stays 0.
     */
    public MultyFormula() {
        qtyExpressionList = new ArrayList<QtyExpression>();
        insertFirstCaptionQtyExpression();
        totalQty = 0;
    }

    /**
     * For "12.5" this builds a summary row plus one row with sum flag "1" and text "12.5", and
     * sets totalQty to 12.5 directly, because recalc is a no-op without an owner. Non-numeric text
     * makes Double.valueOf throw NumberFormatException.
     */
    public MultyFormula(String realyQty) {
        qtyExpressionList = new ArrayList<QtyExpression>();
        insertFirstCaptionQtyExpression();

        QtyExpression qtyExp = new QtyExpression();
        qtyExp.setSum("1");
        qtyExp.setQtyExpr(String.valueOf(realyQty));
        add(qtyExp);
        this.setTotalQty(Double.valueOf(realyQty));
        recalc();
    }

    /**
     * 直接使用这个公式
     */
    public MultyFormula(QtyExpression copyExpr) {
        qtyExpressionList = new ArrayList<QtyExpression>();
        insertFirstCaptionQtyExpression();
        add(copyExpr);
        recalc();
    }

    /**
     * True for a null or empty list or a lone summary row; two summary rows with nothing else
     * count as not empty here, unlike isFormulaEmptyOrOnlyCaptions.
     */
    public boolean isFormulaEmpty() {
        boolean isEmpty = CollectionUtil.isEmpty(qtyExpressionList);
        if (!isEmpty && qtyExpressionList.size() == 1 && qtyExpressionList.get(0) instanceof CaptionQtyExpression)
            return true;
        return isEmpty;
    }

    public boolean isFormulaEmptyOrOnlyCaptions() {
        boolean isEmpty = CollectionUtil.isEmpty(qtyExpressionList);
        if (isEmpty) return true;

        // Starts from the full size and subtracts each summary row; for example, 3 rows with 2
        // summary rows leave 1, which is not empty.
        int exprSize = qtyExpressionList.size();
        for (QtyExpression exp : qtyExpressionList) {
            if (exp instanceof CaptionQtyExpression) exprSize--;
        }

        if (exprSize == 0) return true;

        return false;
    }

    /**
     * 是否有至少2行可编辑的行（排除汇总行）
     */
    public boolean hasManyEditableExprs() {
        if (!CollectionUtil.isEmpty(qtyExpressionList)) {
            int count = 0;
            for (QtyExpression exp : qtyExpressionList) {
                if (!(exp instanceof CaptionQtyExpression)) count++;

                // Returns as soon as the second non-summary row is seen, without scanning the
                // rest.
                if (count >= 2) return true;
            }
        }

        return false;
    }

    // 确保有第一行,这个第一行不能删除
    private void insertFirstCaptionQtyExpression() {
        //先添加头行合计
        CaptionQtyExpression captionQty = new CaptionQtyExpression();
        add(captionQty);
    }

    // 确保有第一行,这个第一行不能删除
    public void insertFirstCaption() {
        // sumRatio goes back to 1 before the new summary row is put at index 0, and insert then
        // triggers recalc.
        this.sumRatio = 1;
        CaptionQtyExpression captionQty = new CaptionQtyExpression();
        insert(0, captionQty);
    }

    /**
     * 获取引用了定额的表达式
     */
    @SuppressWarnings("unchecked")
    public QuotaRelatedQtyExpression getQtyExpression(CostItem source, String workBook) {
        List<QtyExpression> exprs = this.getQtyExpressionList();
        for (QtyExpression expr : exprs) {
            if (expr instanceof QuotaRelatedQtyExpression) {
                QuotaRelatedQtyExpression relatedExpr = (QuotaRelatedQtyExpression) expr;
                // The source is matched by reference identity, not equals; the first row whose
                // type equals workBook is returned.
                if (relatedExpr.getSource() != source) continue;

                if (expr.getType().equals(workBook)) return relatedExpr;
            }
        }
        return null;
    }

    public List<QuotaRelatedQtyExpression> getQtyExpressions(CostItem source, String workBook) {
        List<QuotaRelatedQtyExpression> relatedExprs = TypeCastUtil.filterAndCastToType(this.getQtyExpressionList(), QuotaRelatedQtyExpression.class);
        // Returns null when the formula has no quota-related rows at all, but an empty list when
        // such rows exist and none match the source and workBook.
        if (CollectionUtil.isEmpty(relatedExprs)) return null;
        List<QuotaRelatedQtyExpression> exprs = new ArrayList<QuotaRelatedQtyExpression>();

        for (QuotaRelatedQtyExpression expr : relatedExprs) {
            if (expr.getSource() != source) continue;

            if (expr.getType().equals(workBook)) exprs.add(expr);
        }
        return exprs;
    }

    /**
     * 最终的工程量，考虑调整比精度因素
     */
    public String getRealQtyExpr() {
        // Applies the adjustment ratio after the fact: totalQty 10 with ratio 1.05 gives 10.5,
        // formatted with getPrecision.
        return FormatUtil.roundDecimal(totalQty * ratio, getPrecision());
    }

    /**
     * 汇总行工程量，不考虑汇总调整系数
     *  
     */
    public String getSumQtyExpr() {
        double qty = 0;
        // Yields 0 unless the owner is a CostItem; sumRatio is deliberately not applied.
        if ((owner instanceof CostItem)) qty = sumCaptionQtyWithoutSumRadio((CostItem) owner);
        return FormatUtil.roundDecimal(qty, getQtyExpPrecision());
    }

    private void calcCaptionQtyExpression(CostItem owner) {
        // Example: [summary A, row 5, row 3, summary B, row 4], all collectable, gives A = 8 and B
        // = 4. Rows whose isCollect is false are still in the list but add nothing.
        double sum = 0;
        CaptionQtyExpression preCptExpr = null;
        for (QtyExpression qty : qtyExpressionList) {
            if (qty instanceof CaptionQtyExpression) {
                qty.setPrecision(getQtyExpPrecision());

                // 当到达另一行汇总行时，说明前一汇总行结束了
                setCaptionQty(sum, preCptExpr);

                preCptExpr = (CaptionQtyExpression) qty;
                sum = 0;
            } else {
                if (qty.isCollect()) sum += qty.getQty();
            }
        }

        // 最后的一行。
        setCaptionQty(sum, preCptExpr);

        // 生成用于显示的表达式
        String dispExpr = MultyFormulaUtil.getQuotaOrListingFormulaDispExpr(owner);
        this.setDispExpr(dispExpr);
    }

    private void setCaptionQty(double sum, CaptionQtyExpression preCptExpr) {
        // preCptExpr is null for rows that come before any summary row, so their subtotal has no
        // target and is dropped.
        if (preCptExpr != null) preCptExpr.setCalcValue(sum);
    }

    /**
     * 最终的工程量，考虑调整比精度因素
     */
    public double getRealQty() {
        // The numeric counterpart of getRealQtyExpr, rounded with the same precision.
        double finalValue = totalQty * ratio;
        return FuncMath.roundFloatTo(finalValue, getPrecision());
    }

    /**
     * 工程量小数位数，取工程参数中对应单位的数量精度
     */
    public int getPrecision() {
        // Reads the project's unit-specific "Qty" precision for the owner's calc unit; it falls
        // back to -2 when the owner is not a BaseItem whose root is a Project.
        if ((owner instanceof BaseItem)) {
            BaseItem ownerCi = (BaseItem) owner;
            IBaseItem itemRoot = ownerCi.getRoot();
            if (itemRoot instanceof Project) {
                Project projRoot = (Project) itemRoot;
                return projRoot.getProjectParam().getUnitPre(owner, "Qty", owner.getCalcUnit());
            }
        }

        return -2;
    }

    public MultyFormula clone() throws CloneNotSupportedException {
        // The expression list is deep-copied and each copy is rebound to the new formula, so edits
        // to the clone leave this one untouched. The owner is cleared, so recalc on the clone does
        // nothing until a new owner is set.
        MultyFormula formula = (MultyFormula) super.clone();

        formula.qtyExpressionList = new ArrayList<QtyExpression>();
        if (!CollectionUtil.isEmpty(qtyExpressionList)) {
            for (QtyExpression qtyExp : qtyExpressionList) {
                QtyExpression clone = qtyExp.clone();
                clone.setFormula(formula);
                formula.qtyExpressionList.add(clone);
            }
        }

        formula.setOwner(null);

        return formula;
    }

    public void insert(int index, QtyExpression qtyExpression) {
        // There is no bounds check, so an index outside 0..size makes ArrayList throw
        // IndexOutOfBoundsException.
        qtyExpressionList.add(index, qtyExpression);
        qtyExpression.setFormula(this);
        recalc();
    }

    public void add(QtyExpression qtyExpression) {
        // A null list is rebuilt with a leading summary row first, so the summary-first rule still
        // holds.
        if (qtyExpressionList == null) {
            qtyExpressionList = new ArrayList<QtyExpression>();
            CaptionQtyExpression captionQtyExpression = new CaptionQtyExpression();
            qtyExpressionList.add(captionQtyExpression);
        }
        qtyExpressionList.add(qtyExpression);
        qtyExpression.setFormula(this);
        recalc();
    }

    public void remove(int index) {
        // An out-of-range index is silently ignored and no recalculation happens.
        if (index < 0 || index >= qtyExpressionList.size()) return;

        QtyExpression expr = qtyExpressionList.get(index);
        if (expr != null) expr.setFormula(null);

        qtyExpressionList.remove(index);
        recalc();
    }

    public int remove(QtyExpression item) {
        int index = qtyExpressionList.indexOf(item);
        // Returns -1 without recalculating when the row is absent; otherwise it returns the index
        // the row had.
        if (index == -1) return index;

        if (item != null) item.setFormula(null);
        qtyExpressionList.remove(index);
        recalc();
        return index;
    }

    public void removeAll() {
        if (CollectionUtil.isEmpty(qtyExpressionList)) return;

        CaptionQtyExpression sumExpr = null;
        int i = 0;
        // Only a summary row at index 0 survives. Summary rows elsewhere and ordinary rows are
        // unlinked from this formula, while cost-item reference rows keep their link.
        for (QtyExpression expr : qtyExpressionList) {
            if (i == 0 && expr instanceof CaptionQtyExpression) {
                sumExpr = (CaptionQtyExpression) qtyExpressionList.get(i);
            } else if (expr instanceof CostItemRefQtyExpression) { //是引用清单项目的表达式不需要置空
            } else {
                expr.setFormula(null);
            }
            i++;
        }
        qtyExpressionList.clear();

        // 保留汇总行
        if (sumExpr != null) qtyExpressionList.add(sumExpr);
        recalc();
    }

    public int indexOf(QtyExpression qtyExp) {
        return qtyExpressionList.indexOf(qtyExp);
    }

    public <T extends QtyExpression> List<T> getQtyExprByType(Class<T> exprType) {
        // Returns null for an empty list, but an empty list when rows exist and none are of the
        // type.
        if (CollectionUtil.isEmpty(qtyExpressionList)) return null;

        List<T> exprs = new ArrayList<T>();
        for (QtyExpression expr : qtyExpressionList) {
            if (exprType.isInstance(expr)) exprs.add((T) expr);
        }
        return exprs;
    }

    public QtyExpression getQtyExprByExpr(String expr) {
        if (CollectionUtil.isEmpty(qtyExpressionList) || StringUtil.isStringEmptyOrNull(expr)) return null;

        for (QtyExpression qtyExpr : qtyExpressionList) {
            // Substring match: the first row whose quantity text contains expr wins, so searching
            // "2" can return a row with text "12*3".
            if (qtyExpr.getQtyExpr().contains(expr)) return qtyExpr;
        }

        return null;
    }

    /**
     * 是否包含有“关联内容”的工程量表达式
     */
    public boolean containsQuotaRelatedExpr() {
        if (CollectionUtil.isEmpty(qtyExpressionList)) return false;

        for (QtyExpression expr : qtyExpressionList) {
            if (QuotaRelatedQtyExpression.class.isInstance(expr)) return true;
        }

        return false;
    }

    private double calc(CostItem owner) {
        // The summary total, already scaled by sumRatio, is rounded with getPrecision and stored
        // as totalQty.
        double captionEXpressionQty = sumCaptionQty(owner);
        totalQty = FuncMath.roundFloatTo(captionEXpressionQty, getPrecision());
        return totalQty;
    }

    private double sumCaptionQty(CostItem owner) {
        double sum = 0;
        // This formula is searched before the owner, so row codes shadow the owner's names of the
        // same text.
        IScript varContext = new CombineScriptEnv(this, owner);
        for (QtyExpression qty : qtyExpressionList) {
            if (qty instanceof CaptionQtyExpression) sum += qty.calc(varContext);
        }

        // Example: summary rows 8 and 4 with sumRatio 1.5 give 18.
        return sum * getSumRatio();
    }

    private double sumCaptionQtyWithoutSumRadio(CostItem owner) {
        double sum = 0;
        IScript varContext = new CombineScriptEnv(this, owner);
        for (QtyExpression qty : qtyExpressionList) {
            if (qty instanceof CaptionQtyExpression) sum += qty.calc(varContext);
        }

        return sum;
    }

    /**
     * 重新计算合计工程量
     */
    public void recalc() {
        // The order matters: summary rows read the quantities the ordinary rows have just
        // computed, and calc reads the summary rows.
        if (!(owner instanceof CostItem)) return;

        // Read before calc overwrites totalQty, so the owner receives the true old and new values.
        double oldQty = getTotalQty();
        // 1.计算除合计行外的工程量表达式，并确保合计精度正确
        calcNormalExpression((CostItem) owner);
        // 2.处理合计行
        calcCaptionQtyExpression((CostItem) owner);
        // 3.记录合计工程量到项目上
        double totalQty = calc((CostItem) owner);

        //更新项目显示
        owner.qtyChanged(oldQty, totalQty);

        //更新颜色标记
        ColorTagProc.autoSetValue((CostItem) owner, "fQty");

        //向上汇总
        if (owner instanceof CostItem) {
            // Sends an upward message so parents can re-aggregate after this item changes.
            CostItem costItem = (CostItem) owner;
            costItem.calcNotify(owner, IMessage.MsgType.UPMSG_TYPE);

            //子项也响应
            if (costItem.hasChildren()) {
                // Children are recalculated in order, and the loop stops at the first child that
                // is not an IFormulaProvider, leaving any later children untouched.
                List<BaseItem> children = costItem.getChildren();
                for (BaseItem bItem : children) {
                    if (bItem instanceof IFormulaProvider) {
                        MultyFormula mf = ((IFormulaProvider) bItem).getFormula();
                        if (mf != null) mf.recalc();
                    } else
                        break;
                }
            }
        }

    }

    @Deprecated
    public void updateRecalc() {
        // The same three calculation steps as recalc, without the owner notice, color tag update,
        // upward message or child recalculation.
        if (!(owner instanceof CostItem)) return;

        //计算除合计行外的其它表达式
        calcNormalExpression((CostItem) owner);

        //计算合计行
        calcCaptionQtyExpression((CostItem) owner);

        //记录到项目上
        calc((CostItem) owner);
    }

    /**
     * 计算除合计表达式外的其它表达式
     */
    private void calcNormalExpression(CostItem owner) {
        if (CollectionUtil.isEmpty(qtyExpressionList)) return;

        List<QtyExpression> sortedQtyExps = collectExpressions();

        //排序
        AbstractSorter<QtyExpression> sorter = new QtyExpSorter(sortedQtyExps);
        // The rows are reordered by QtyExpSorter before evaluation, so evaluation follows the
        // sorter's order rather than list order.
        sorter.outputSortedItems(sortedQtyExps);

        // A single scope is shared by every row, so a row can read values that rows evaluated
        // earlier in this loop have just produced.
        IScript varContext = new CombineScriptEnv(MultyFormula.this, owner);
        // 1.计算表达式
        for (QtyExpression exp : sortedQtyExps) {
            exp.setPrecision(getQtyExpPrecision());//重新设置精度
            exp.calc(varContext);//根据表达式结果，重新更新工程量
        }
    }

    /**
     * 收集除汇总行外的工程量表达式
     */
    public List<QtyExpression> collectExpressions() {
        List<QtyExpression> sortedQtyExps = new ArrayList<QtyExpression>();
        for (QtyExpression qty : qtyExpressionList) {
            if (qty instanceof CaptionQtyExpression) continue;

            sortedQtyExps.add(qty);
        }
        return sortedQtyExps;
    }

    public void roundQty(int qtyPrecision) {
        // Only rounds the stored total; no recalculation or notification follows.
        this.totalQty = FuncMath.roundFloatTo(this.totalQty, qtyPrecision);
    }

    public double getTotalQty() {
        return totalQty;
    }

    public String getTotalQtyExpr() {
        return FormatUtil.roundDecimal(totalQty, this.getPrecision());
    }

    public List<QtyExpression> getQtyExpressionList() {
        return qtyExpressionList;
    }

    public int childrenSize() {
        if (CollectionUtil.isEmpty(qtyExpressionList)) return 0;

        return qtyExpressionList.size();
    }

    public boolean hasExpressions() {
        return !qtyExpressionList.isEmpty();
    }

    /**
     * 是否有计算类型的工程量表达式
     */
    public boolean hasCalcExpressions() {
        if (CollectionUtil.isEmpty(qtyExpressionList)) return false;

        for (QtyExpression expr : qtyExpressionList) {
            if (expr instanceof CaptionQtyExpression) continue;
            return true;
        }

        return false;
    }

    public void setTotalQty(double totalQty) {
        // Sets the total without recalculation; the next recalc with a CostItem owner overwrites
        // it.
        this.totalQty = totalQty;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        // Zero or negative ratios fall back to 1, so setRatio(-2) and setRatio(0) both store 1.
        if (ratio <= 0) {
            this.ratio = 1;
        } else {
            this.ratio = ratio;
        }

        //重算
        recalc();
    }

    @Deprecated
    public void updateSetRatio(double ratio) {
        if (ratio <= 0) {
            this.ratio = 1;
        } else {
            this.ratio = ratio;
        }

        //重算
        updateRecalc();
    }

    public double getSumRatio() {
        return sumRatio;
    }

    public void setSumRatio(Double sumRatio) {
        // Null resets the ratio to 1; any other value is stored after rounding with RATIO_DEC, and
        // recalc follows either way.
        if (sumRatio != null) {
            this.sumRatio = FuncMath.roundFloatTo(sumRatio, RATIO_DEC);
        } else {
            this.sumRatio = 1;
        }

        //重算
        recalc();
    }

    public IFormulaProvider getOwner() {
        return owner;
    }

    public void setOwner(IFormulaProvider owner2) {
        this.owner = owner2;
    }

    public void setQtyExpressionList(List<QtyExpression> qtyExpressionList) {
        // Each non-null row is bound to this formula before the list is swapped in; a null list
        // throws NullPointerException in this loop.
        for (QtyExpression qtyExp : qtyExpressionList) {
            if (qtyExp != null) qtyExp.setFormula(this);
        }

        this.qtyExpressionList = qtyExpressionList;
        recalc();
    }

    @Override
    public Double getValueByName(String name) {
        // This is how a row's code becomes a script variable: the row's calculated value, or null
        // when no row has that code.
        QtyExpression exp = this.getExpByCode(name);
        if (exp == null) return null;

        return exp.getCalcValue();
    }

    @Override
    public IScript getObjectByName(String name) {
        // The formula exposes only numeric values, never nested script objects.
        return null;
    }

    @Override
    public void getVariables(VariableMap varMap) {

    }

    private QtyExpression getExpByCode(String name) {
        // Returns the first row whose code matches by StringUtil.sameStr, so a duplicated code
        // resolves to the earlier row.
        if (!this.hasExpressions()) return null;

        for (QtyExpression exp : qtyExpressionList) {
            if (StringUtil.sameStr(name, exp.getCode())) return exp;
        }
        return null;
    }



    public int getQtyExpPrecision() {
        // Uses the project's general "Qty" precision for rows, unlike getPrecision's unit-specific
        // value; it falls back to -5 when there is no Project root.
        if ((owner instanceof BaseItem)) {
            BaseItem ownerCi = (BaseItem) owner;
            IBaseItem itemRoot = ownerCi.getRoot();
            if (itemRoot instanceof Project) {
                Project projRoot = (Project) itemRoot;
                return projRoot.getProjectParam().getPrecision(this, "Qty");
            }
        }
        return -5;
    }

    public String getDispExpr() {
        // Built lazily only when the owner is a CostItem; otherwise null is returned until
        // setDispExpr or a recalc fills it.
        if (dispExpr == null && (owner instanceof CostItem)) {
            dispExpr = MultyFormulaUtil.getQuotaOrListingFormulaDispExpr((CostItem) owner);
        }

        return dispExpr;
    }

    public void setDispExpr(String dispExpr) {
        this.dispExpr = dispExpr;
    }
}
