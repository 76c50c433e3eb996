/*
 * Finds the cost items of a project's quotas whose current rate differs from the default their fee
 * rules give, and keeps them as a QuotaItem tree for the restore dialog. checkQuotas clears that
 * tree and runs resetQuotaCosttabRate under a progress dialog. For each quota, its IFeeHolder
 * owner supplies rule lists, and the first list containing a cost item's code decides its rule.
 * That rule's conclusion for the quota's default condition set is the default rate text.
 * transRateStr turns this text into a number by parsing or expression evaluation, and
 * QuotaDefRateItem.getDefRate uses it too.
 */
package com.drametia.atom.shell.quota.rate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.basic.ui.progress.ProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class RestoreQuotaDefRateUtil {
    //工程
    private Project project;
    //可还原项
    private List<QuotaItem> quotaNeedRestore;

    /**
     * The list is created empty once, and each checkQuotas call refills this same instance, so the
     * dialog and grid can keep a reference to it.
     */
    public RestoreQuotaDefRateUtil(Project project) {
        super();
        this.project = project;
        this.quotaNeedRestore = new ArrayList<QuotaItem>();
    }

    /**
     * 检查定额
     *
     * @param quotas
     * @param parentShell
     * @return
     */
    public boolean checkQuotas(final List<Quota> quotas, Shell parentShell) {
        // Clearing first keeps results from piling up across checks. The return value is true only
        // if at least one quota got an entry.
        quotaNeedRestore.clear();
        ProgressDialog progress = new ProgressDialog(parentShell, "检查独立取费定额取费费率");
        progress.setCancelable(false);
        try {
            // Exceptions from the run are only printed, and the method still reports whatever
            // entries were gathered before them.
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    monitor.beginTask("检查独立取费定额取费费率", IProgressMonitor.UNKNOWN);
                    resetQuotaCosttabRate(quotas);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return !quotaNeedRestore.isEmpty();
    }

    /**
     * 获取费用代码对应的费率
     *
     * @param quotas
     */
    public void resetQuotaCosttabRate(List<Quota> quotas) {
        // Appends to quotaNeedRestore without clearing it, so two direct calls add duplicate
        // quotas; checkQuotas clears first.
        CondSet cs;
        BaseItem ip;
        RuleList rules;
        int ruleIndex;
        QuotaItem qItem;
        QuotaDefRateItem rItem;
        for (Quota quota : quotas) {
            // Skipped are template tables, quotas with no IFeeHolder owner, and quotas with null
            // or empty rate rules.
            if (quota.isTemplateTab()) {
                continue;
            }
            // Reset for each quota so that its QuotaItem is made only when the first differing
            // rate turns up; quotas whose rates all match never appear.
            qItem = null;
            cs = QuotaContentGenerator.getCondsetForInitDefCondset(quota);
            ip = quota.getOwnerItemByClass(IFeeHolder.class);
            if (ip == null) {
                continue;
            }
            List<RuleList> ruleList = ((IFeeHolder) ip).getRateRules();
            if ((ruleList == null) || ruleList.size() == 0) {
                continue;
            }
            CostTab ct = quota.getCostTab();
            for (int i = 0; i < ct.subSize(); i++) {
                if (ct.getItem(i) instanceof CalcCostItem) {
                    CalcCostItem cItem = (CalcCostItem) ct.getItem(i);
                    //遍历取费规则
                    for (Iterator iterator = ruleList.iterator(); iterator.hasNext(); ) {
                        rules = (RuleList) iterator.next();
                        ruleIndex = rules.indexOf(cItem.getCode());
                        if (ruleIndex >= 0) {
                            Rule rule = rules.getItem(ruleIndex);
                            String rateStr = rule.getConclusion(cs);
                            // Example: with current rate 10, text "10.000001" differs by 1E-6,
                            // under the 1E-5 tolerance, so no entry is made, while text "12" adds
                            // a restore entry.
                            if (!sameRate(cItem, rateStr)) {
                                if (qItem == null) {
                                    qItem = new QuotaItem(quota);
                                    quotaNeedRestore.add(qItem);
                                    qItem.expand(false);
                                }
                                rItem = new QuotaDefRateItem(cItem, rateStr);
                                qItem.add(rItem);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取有默认费率的费用项
     *
     * @param quota
     * @return
     */
    public List<QuotaDefRateItem> getDefRateItem(Quota quota) {
        // Unlike resetQuotaCosttabRate, this returns every matched cost item even when its rate
        // already equals the default. It returns null for a null or template quota, and an empty
        // list when there is no fee holder or no rules.
        if (quota != null && !quota.isTemplateTab()) {
            List<QuotaDefRateItem> items = new ArrayList<>();
            CondSet cs = QuotaContentGenerator.getCondsetForInitDefCondset(quota);
            BaseItem ip = quota.getOwnerItemByClass(IFeeHolder.class);
            if (ip == null) {
                return items;
            }
            List<RuleList> ruleList = ((IFeeHolder) ip).getRateRules();
            if ((ruleList == null) || ruleList.size() == 0) {
                return items;
            }
            CostTab ct = quota.getCostTab();
            for (int i = 0; i < ct.subSize(); i++) {
                BaseItem item = ct.getItem(i);
                if (item instanceof CalcCostItem) {
                    CalcCostItem cItem = (CalcCostItem) item;
                    //遍历取费规则
                    for (Iterator iterator = ruleList.iterator(); iterator.hasNext(); ) {
                        RuleList rules = (RuleList) iterator.next();
                        int ruleIndex = rules.indexOf(cItem.getCode());
                        if (ruleIndex >= 0) {
                            Rule rule = rules.getItem(ruleIndex);
                            String rateStr = rule.getConclusion(cs);
                            QuotaDefRateItem rItem = new QuotaDefRateItem(cItem, rateStr);
                            items.add(rItem);
                            break;
                        }
                    }
                }
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * 将费率逻辑表达式转换为费率数值
     *
     * @param calcItem
     * @param rateStr
     * @return
     */
    public static double transRateStr(CalcCostItem calcItem, String rateStr) {
        // Null or empty text gives 0 and "3.5" parses to 3.5. Any other text is evaluated by
        // Expression.calc with the cost item passed in.
        if (rateStr == null || "".equals(rateStr)) {
            return 0;
        } else {
            try {
                return Double.valueOf(rateStr);
            } catch (NumberFormatException e) {
                Expression expr = new Expression();
                expr.setExpr(rateStr);
                return expr.calc(calcItem);
            }
        }
    }

    /**
     * Rates count as equal when they differ by less than 1E-5, so tiny differences after parsing
     * or evaluation do not flag a restore.
     */
    private boolean sameRate(CalcCostItem calcItem, String rateStr) {
        double rate = transRateStr(calcItem, rateStr);
        if (Math.abs(calcItem.getRate() - rate) < 1E-5) {
            return true;
        } else {
            return false;
        }
    }

    public List<QuotaItem> getQuotaNeedRestore() {
        return quotaNeedRestore;
    }

    public Project getProject() {
        return project;
    }

}
