/*
 * Extends a cost table's grid data viewer with audit columns whose field names start with audit.
 * These cover the audit rate, base expression, base value, total and total difference of a
 * FlatCalcCostItem, all taken from its NormalCalcCostItemAudit. Reads unwrap TreeNode rows, format
 * the rate to three decimals and turn the stored code expression into a display form. Writes chain
 * downward: setting the total derives the base value, and setting the base value writes it out as
 * an expression. Setting the expression converts row numbers to codes and rejects missing rows or
 * circular references. It then recalculates the item's audit, notifies dependent cells and
 * recalculates the whole project, returning TABLE.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.costtab.dealer.CodeSorterCreator;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;

public class AuditSupportCostTabDataView extends EasyDataViewer {

    /**
     * These field names route to the audit getters and setters; the setters match them ignoring
     * case, while getAuditValue compares them exactly.
     */
    public final static String AUDIT_TOTAL_DIFF = "audit.totalDiff";

    public final static String AUDIT_BASE_EXPR = "audit.auditBaseExpr";

    public final static String AUDIT_RATE = "audit.auditRate";

    public final static String AUDIT_BASE_VALUE = "audit.auditBaseValue";

    public final static String AUDIT_TOTAL = "audit.auditTotal";

    /**
     * Created once and then reused; each getCodeCtrl call rebinds it to the current item's cost
     * table.
     */
    private CostItemCodeCtrl codeCtrl;

    protected CostItemCodeCtrl getCodeCtrl(CalcCostItem calcItem) {
        if (codeCtrl == null) {
            codeCtrl = new CostItemCodeCtrl((FlatCostTab) calcItem.getOwnerCostTab());
        }

        // Rebinding on every call keeps the cached control from working against the table of an
        // item edited earlier.
        codeCtrl.setCostTab((FlatCostTab) calcItem.getOwnerCostTab());
        return codeCtrl;
    }

    /**
     * 重写它的父类方法。
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // Tree rows carry the cost item as their node data.
        if (obj instanceof TreeNode) {
            obj = ((TreeNode) obj).getData();
        }

        // 以audit.开头的字段。
        if (fieldName.startsWith("audit.")) {
            return getAuditValue(obj, fieldName);
        }
        return super.getFieldValue(obj, fieldName);
    }

    /**
     * 重写它的父类方法。
     */
    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
        // Only the base expression gets a special edit value; every other field, and any row that
        // is not a FlatCalcCostItem, uses the default edit value.
        Object element = obj;
        if (obj instanceof TreeNode) {
            TreeNode node = (TreeNode) obj;
            element = node.getData();
        }
        if (!(element instanceof FlatCalcCostItem)) {
            return super.getFieldEditValue(obj, fieldName);
        }

        FlatCalcCostItem costItem = (FlatCalcCostItem) element;
        if (AUDIT_BASE_EXPR.equals(fieldName)) {
            Object val = super.getFieldValue(costItem, fieldName);
            if (val instanceof String) {
                // The edit text always uses the ROWNO format, whatever display type
                // ExprFormatTypeCtrl gives getAuditValue, so the user edits the row-number form
                // that getAuditExpression parses back.
                return ExpressionFormat.formatExpression((FlatCostTab) costItem.getOwnerCostTab(),
                                ((String) val),
                                ExpressionFormat.FormatType.ROWNO);
            }
        }

        return super.getFieldEditValue(obj, fieldName);
    }

    private Object getAuditValue(Object obj, String fieldName) {
        if (!(obj instanceof FlatCalcCostItem)) {
            return super.getFieldValue(obj, fieldName);
        }
        FlatCalcCostItem costItem = (FlatCalcCostItem) obj;
        // Rate and base expression are formatted only when the item has an owner that itself has
        // an owner; otherwise both reach the default lookup at the end of the method.
        if (AUDIT_RATE.equals(fieldName) && costItem.getOwner() != null
                        && costItem.getOwner().getOwner() != null) {
            Object val = super.getFieldValue(costItem, fieldName);
            if (val != null && val instanceof Double) {
                double db = ((Double) val).doubleValue();
                // A zero rate shows as an empty cell; any other Double is shown as text with three
                // decimals.
                if (db == 0.0) {
                    return null;
                }
                return FormatUtil.formatDecimal(db, 3);
            }
            // A value that is not a Double is returned unformatted.
            return val;
        } else if (AUDIT_BASE_EXPR.equals(fieldName) && costItem.getOwner() != null
                        && costItem.getOwner().getOwner() != null) {
            Object val = super.getFieldValue(costItem, fieldName);
            if (val != null && val instanceof String) {
                // Formatting needs the owner to be a FlatCostTab; a non-string value or any other
                // owner type shows nothing.
                if (costItem.getOwner() instanceof FlatCostTab) {
                    String expr = val.toString();
                    return ExpressionFormat.formatExpression((FlatCostTab) costItem.getOwner(), expr,
                                    ExprFormatTypeCtrl.getInstance()
                                                    .getType());
                }
            }
            return null;
        } else if (AUDIT_TOTAL_DIFF.equals(fieldName)) {
            // Without a NormalCalcCostItemAudit, the difference column shows the item's plain
            // total.
            if (costItem.getAudit() instanceof NormalCalcCostItemAudit) {
                NormalCalcCostItemAudit itemAudit = (NormalCalcCostItemAudit) costItem.getAudit();
                return itemAudit.getTotalDiff(costItem);
            }

            return costItem.getTotal();
        }

        return super.getFieldValue(costItem, fieldName);
    }

    /**
     * 设置审核费率。
     */
    protected RefreshType setAuditRate(FlatCalcCostItem costItem, Double input) {
        // getCalcAuditItem builds any missing audit objects first, so audit is null only when the
        // item still has none after that.
        NormalCalcCostItemAudit audit = getCalcAuditItem(costItem);
        // A rate equal to the stored one under Double.equals does nothing; otherwise the stored
        // rate is the input parsed back from its three-decimal text.
        if (audit != null && !input.equals(audit.getAuditRate())) {
            String formValue = FormatUtil.formatDecimal(input, 3);
            audit.setAuditRate(Double.valueOf(formValue));
            // Order matters: the item's audit is recalculated with the new rate first, then
            // dependent cells are notified, then the whole project recalculates.
            calcCalcCostItemAudit(costItem);
            calcNotify(costItem);
            Project project = (Project) costItem.getRoot();
            project.calc();
            return RefreshType.TABLE;
        }

        return RefreshType.NONE;
    }

    /**
     * 父类方法重写。
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object input) {
        // Only audit fields on FlatCalcCostItem rows are handled here; every other write goes to
        // the base viewer with the original object, which may be a TreeNode.
        Object data = obj;
        if (obj instanceof TreeNode) {
            TreeNode node = (TreeNode) obj;
            data = node.getData();
        }

        if (fieldName.startsWith("audit.") && (data instanceof FlatCalcCostItem)) {
            return setAuditFieldValue((FlatCalcCostItem) data, fieldName, input);
        } else {
            return super.setFieldValue(obj, fieldName, input);
        }
    }

    private RefreshType setAuditFieldValue(FlatCalcCostItem costItem, String fieldName,
                                           Object input) {
        // Each audit field accepts only its expected type, and a wrong type is ignored with NONE.
        // Audit names not listed here, such as the total difference, go to the base viewer with
        // the unwrapped item.
        if (AUDIT_RATE.equalsIgnoreCase(fieldName)) {
            if (input instanceof Double) {
                return setAuditRate(costItem, (Double) input);
            }
            return RefreshType.NONE;
        }
        if (AUDIT_BASE_EXPR.equalsIgnoreCase(fieldName)) {
            if (input instanceof String) {
                return setAuditBaseExpr(costItem, (String) input);
            }
            return RefreshType.NONE;
        }
        if (AUDIT_BASE_VALUE.equalsIgnoreCase(fieldName)) {
            if (input instanceof Double) {
                return setAuditBaseVal(costItem, (Double) input);
            }
            return RefreshType.NONE;
        }
        if (AUDIT_TOTAL.equalsIgnoreCase(fieldName)) {
            if (input instanceof Double) {
                return setAuditTotal(costItem, (Double) input);
            }
            return RefreshType.NONE;
        }

        return super.setFieldValue(costItem, fieldName, input);
    }

    /**
     * 设置审核金额。
     */
    protected RefreshType setAuditTotal(FlatCalcCostItem costItem, Double input) {
        NormalCalcCostItemAudit audit = getCalcAuditItem(costItem);
        // A changed total back-solves the base value, treating the rate as a percentage: total 250
        // at rate 12.5 gives a base of 250 * 100 / 12.5 = 2000, rounded to five decimals. A rate
        // within 1e-7 of zero would divide by almost nothing, so the rate becomes 100 and the base
        // equals the total.
        if (audit != null && !input.equals(audit.getAuditTotal())) {
            if (Math.abs(audit.getAuditRate()) > 1.0E-07D) {
                audit.setAuditTotal(input);
                return setAuditBaseVal(costItem, FuncMath.roundFloatTo(input * 100
                                / audit.getAuditRate(),
                                5));
            }

            audit.setAuditTotal(input);
            audit.setAuditRate(100.0D);
            return setAuditBaseVal(costItem, input);
        }

        return RefreshType.NONE;
    }

    /**
     * 设置审核基数。
     */
    protected RefreshType setAuditBaseVal(FlatCalcCostItem costItem, Double input) {
        NormalCalcCostItemAudit audit = getCalcAuditItem(costItem);
        if (audit != null) {
            double mainVal = audit.getAuditBaseValue();
            // A value equal to the stored one under NumberUtil.sameDouble stops here. A new value
            // is stored and also written as a plain decimal expression, so the expression path
            // does the recalculation and refresh.
            if (NumberUtil.sameDouble(mainVal, input)) {
                return RefreshType.NONE;
            }

            audit.setAuditBaseValue(input);
            return setAuditBaseExpr(costItem, StringUtil.formatDecimalByDef(input));
        }

        return RefreshType.NONE;
    }

    /**
     * 设置审核基数表达式。
     */
    protected RefreshType setAuditBaseExpr(FlatCalcCostItem costItem, String input) {
        NormalCalcCostItemAudit audit = getCalcAuditItem(costItem);
        // Null input counts as empty. The stored expression is compared with the converted code
        // form, so re-entering an equal expression in row-number form changes nothing.
        input = (input == null ? "" : input);
        String oldVal = audit.getAuditBaseExpr();
        oldVal = (oldVal == null ? "" : oldVal);
        // On a missing row or a cycle, getAuditExpression returns the old expression; that equals
        // oldVal, so the method ends with NONE. On success it has already stored the new code
        // expression on the audit.
        String expr = getAuditItemExpression(costItem, input);
        if (StringUtil.sameStr(expr, oldVal)) {
            return RefreshType.NONE;
        }

        // Stored again here because a blank input returns from the conversion without being
        // stored, and storing it here is what clears the expression.
        audit.setAuditBaseExpr(expr);
        calcCalcCostItemAudit(costItem);

        // 通知界面上需要关联变化的数据。
        calcNotify(costItem);

        Project project = (Project) costItem.getRoot();
        project.calc();
        return RefreshType.TABLE;
    }

    /**
     * Converts edits made in the audit view, passing true as the in-audit flag to the sorter
     * creator.
     */
    protected String getAuditItemExpression(FlatCalcCostItem costItem, String expr) {
        return getAuditExpression(costItem, expr, true);
    }

    /**
     * 将输入的行号表达式转换为编码表达式；行号不存在或出现循环引用时返回原表达式。
     */
    public String getAuditExpression(FlatCalcCostItem costItem, String expr, boolean inAudit) {
        // A blank token after ExpressionUtil.getToken is returned as it is, without any row or
        // cycle check.
        expr = ExpressionUtil.getToken(expr);
        CodeSorter codeSort = new CodeSorterCreator().createSort(costItem.getOwnerCostTab(),
                        inAudit);
        if (expr == null || "".equals(expr.trim())) {
            return expr;
        }

        // 先保留好原来的表达式。
        String oldVal = "";
        // When reached from setAuditBaseExpr, the audit has already been built by getCalcAuditItem
        // before this cast.
        NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit) costItem.getAudit();
        oldVal = audit.getAuditBaseExpr();
        oldVal = (oldVal == null ? "" : oldVal);

        // 统一大小写。
        expr = expr.toUpperCase();

        CostItemCodeCtrl codeCtrl = getCodeCtrl(costItem);

        expr = codeCtrl.replaceSpecCh(expr);
        // The shared control collects missing row numbers across calls, so the list is cleared
        // before each conversion to keep stale entries from rejecting this one.
        codeCtrl.getNotExitRowNOs().clear();
        String codeExpr = ExpressionFormat.toCodeExpression((FlatCostTab) costItem.getOwner(),
                        expr,
                        codeCtrl);
        // Any unknown row number rejects the whole expression; the message lists the missing
        // numbers, and the audit keeps its old expression.
        if (codeCtrl.getNotExitRowNOs().size() > 0) {
            DialogAssistant.openInfomation(MessageFormat.format("行号{0}不存在！",
                            codeCtrl.getNotExitRowNOs()
                                            .toString()));
            return oldVal;
        }

        // The candidate is stored on the audit before the sorter's checkCostTab runs, and it is
        // taken back out if that check fails.
        audit.setAuditBaseExpr(codeExpr);

        if (!checkCostTabRecycle(codeSort)) {
            DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
            audit.setAuditBaseExpr(oldVal);
            return oldVal;
        }

        return codeExpr;
    }

    private boolean checkCostTabRecycle(CodeSorter codeSorter) {
        return codeSorter.checkCostTab();
    }

    /**
     * Builds audit objects on demand for both the item and its owning table before returning the
     * item's audit; the cast expects a NormalCalcCostItemAudit.
     */
    protected NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
        if (costItem.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(costItem, false);
        }

        CostTab ct = costItem.getOwnerCostTab();
        if (ct != null && ct.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(ct, false);
        }
        return (NormalCalcCostItemAudit) costItem.getAudit();
    }

    /**
     * 重新计算费用项的审核数据。
     */
    private void calcCalcCostItemAudit(FlatCalcCostItem item) {
        NormalCalcCostItemAudit itemAudit = null;

        // Recalculates only when the item has a NormalCalcCostItemAudit and its root is a Project;
        // the calced flag is reset before calc runs with the project's parameters.
        if (item.getAudit() instanceof NormalCalcCostItemAudit) {
            itemAudit = (NormalCalcCostItemAudit) item.getAudit();
        }

        if (itemAudit != null) {
            IBaseItem base = item.getRoot();
            if (base instanceof Project) {
                Project project = (Project) base;
                itemAudit.setCalced(false);
                itemAudit.calc(item, project.getProjectParam());
            }
        }
    }

    /**
     * 通知界面，哪些计算后的数据需要刷新。
     */
    protected void calcNotify(FlatCalcCostItem costItem) {
        // Sends an UPMSG_TYPE audit notification that starts from the item itself.
        IMessage.MsgType typeve = IMessage.MsgType.UPMSG_TYPE;
        costItem.calcAuditNotify(costItem, typeve);
    }

}
