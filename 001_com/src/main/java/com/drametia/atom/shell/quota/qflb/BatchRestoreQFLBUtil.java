/*
 * Finds which of a project's quotas carry a fee category that differs from the default their
 * conditions produce, and keeps the result for BatchRestoreQFLBDialog. checkQuotas fills the list
 * under a progress dialog and reports whether anything was found. The dialog then reads that same
 * list through getQuotaNeedRestore and the project through getProject. The list object is created
 * once and reused, so each checkQuotas call replaces the previous result.
 */
package com.drametia.atom.shell.quota.qflb;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.basic.ui.progress.ProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * @function 批量恢复帮助
 */
public class BatchRestoreQFLBUtil {

    private List<QuotaRestorQFLBItem> quotaNeedRestore;
    private Project project;

    public BatchRestoreQFLBUtil(Project project) {
        this.project = project;
        quotaNeedRestore = new ArrayList<QuotaRestorQFLBItem>();
    }

    /**
     * 检查定额是否需要进行恢复默认取费类别
     * @param quotas
     * @param parentShell
     * @return
     */
    public boolean checkQuotas(List<Quota> quotas, Shell parentShell) {
        // Cleared first so a repeated check replaces the earlier result instead of adding to it.
        quotaNeedRestore.clear();
        ProgressDialog progress = new ProgressDialog(parentShell, "检查定额取费类别");
        // Cancellation is turned off here and in the run call, so the loop visits every quota
        // unless something throws.
        progress.setCancelable(false);
        try {
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    monitor.beginTask("检查定额取费类别", quotas.size());
                    
                    // A scratch quota reused for every entry: the project's default condition
                    // values are written onto it and its QFLB is read back, so the quotas being
                    // checked are not touched by the check.
                    Quota tempQuota = new Quota();
                    CostQuota cq = project.getCostQuota();
                    
                    int i = 0;
                    for (Quota quota : quotas) {
                        monitor.worked(++i);
                        CondSet cs = QuotaContentGenerator.getCondsetForInitDefCondset(quota);
                        cq.setDefaultCondSetValue(tempQuota, cs);
                        String defQFLB = tempQuota.getQFLB();
                        // Example: current 'A' with default 'B' adds a row; a default of 'A', or a
                        // null default, adds nothing.
                        if (defQFLB != null && !defQFLB.equals(quota.getQFLB())) {
                            QuotaRestorQFLBItem qItem = new QuotaRestorQFLBItem();
                            qItem.setQuota(quota);
                            qItem.setDefQFLB(defQFLB);
                            quotaNeedRestore.add(qItem);
                        }
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            // On failure the stack trace is printed, and the return value reflects only the rows
            // added before the failure.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return !quotaNeedRestore.isEmpty();
    }

    public List<QuotaRestorQFLBItem> getQuotaNeedRestore() {
        return quotaNeedRestore;
    }

    public Project getProject() {
        return project;
    }

}
