/*
 * Clears the settlement quantities of every listing in the project tree's project. The locks on
 * listing and quota quantity are turned off for the edit and put back afterwards. A listing with a
 * StepCost owner and unit "项" has itself and its quotas set to the expression "0". Any other
 * listing has each non-zero quota quantity rewritten as an expression scaled by QDL over the old
 * listing quantity, and the listing is then set to "0". When a tree composite is present, the work
 * runs inside a progress dialog and ends with a recalculation.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * 
 * 清空清单定额工程量action
 * 
 *
 */
public class ClearLNQQtyAction extends ProjectTreeAction {

    /**
     * Tree the action was built from; it also supplies the project each time run starts.
     */
    private ProjectTreeComposite projectTreeComposite;

    /**
     * Target project: taken from the composite when one exists, otherwise only what setProject
     * stored.
     */
    private Project              project;

    public ClearLNQQtyAction(ProjectTreeComposite projectTreeComposite) {
        super(projectTreeComposite);
        this.projectTreeComposite = projectTreeComposite;
        setText("清空清单定额工程量(结算)");
    }

    @Override
    public void run() {
        // With a composite, its current project replaces any value given through setProject.
        if (projectTreeComposite != null) {
            project = projectTreeComposite.getProject();
        }
        if (project == null) {
            return;
        }
        // A composite is present, so the clear runs inside the modal progress dialog and then
        // recalculates.
        if (projectTreeComposite != null) {
            ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(), "清空清单定额工程量");
            try {
                dialog.run(true, false, new IRunnableWithProgress() {

                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        monitor.setTaskName("正在清空清单定额工程量……");
                        clearQty(true);
                        monitor.done();
                    }
                });

            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        // Reached only without a composite: clears synchronously against the project from
        // setProject and skips the recalculation.
        clearQty(false);
    }

    /**
     * needCalc decides whether project.calc runs once after all listings are handled; an empty
     * listing set returns before the locks are touched.
     */
    private void clearQty(boolean needCalc) {
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        // Lock states are saved before being switched off so each setter below takes effect, then
        // restored so the user's lock settings stay as they were.
        boolean listingQtyLock = project.isListingQtyLock();
        boolean quotaQtyLock = project.isQuotaQtyLock();
        project.setListingQtyLock(false);
        project.setQuotaQtyLock(false);
        for (Listing listing : listings) {
            if (needSetUnLock(listing)) {
                handleQuotaModel(listing);
            } else {
                handleListingModel(listing);
            }
        }
        project.setListingQtyLock(listingQtyLock);
        project.setQuotaQtyLock(quotaQtyLock);
        if (needCalc)
            project.calc();
    }

    /**
     * Keeps each quota's total by tying it to the listing quantity QDL. For example, quota qty 2.5
     * under listing qty 10 becomes the text of 2.5 followed by "*QDL/10".
     */
    private void handleListingModel(Listing listing) {
        double lHTQty = listing.getQty();
        // A zero listing quantity divides by 1 so the expression never divides by zero.
        String lHtQ = StringUtil.formatDecimalByDef(NumberUtil.doubleIsZero(lHTQty) ? 1.0 : lHTQty);
        // 对定额的工程量表达式进行处理
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (!CollectionUtil.isEmpty(quotas)) {
            for (Quota quota : quotas) {
                double qQ = quota.getQty();
                // Zero-quantity quotas keep their value and ratio untouched.
                if (NumberUtil.doubleIsZero(qQ)) {
                    continue;
                }
                String qExpression = StringUtil.formatDecimalByDef(qQ);
                qExpression = qExpression + "*QDL" + "/" + lHtQ;
                quota.setQty(qExpression);
                // 恢复定额的含量比例
                quota.setQtySumRatio(1.0);
            }
        }
        // Runs even when the listing has no quotas.
        listing.setQtyExpr("0");
    }

    /**
     * Used for lump-sum listings: both the quotas and the listing get the plain expression "0"
     * with no scaling.
     */
    private void handleQuotaModel(Listing listing) {
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (!CollectionUtil.isEmpty(quotas)) {
            for (Quota quota : quotas) {
                quota.setQtyExpr("0");
            }
        }
        listing.setQtyExpr("0");
    }

    /**
     * True only when the listing has a StepCost owner and its calculation unit equals "项"; any
     * other listing takes the scaled-expression path.
     */
    private boolean needSetUnLock(Listing listing) {
        StepCost owner = listing.getOwnerByClass(StepCost.class);
        if (owner != null && StringUtil.sameStr("项", listing.getCalcUnit())) {
            return true;
        }
        return false;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
