/*
 * Clears the sub code of every Listing in the project that owns a given cost item. clear resolves
 * the root Project and looks for listings, reporting and stopping if there are none. It asks for
 * confirmation, marks the project dirty and disposes its command history, because the change
 * cannot be undone. It then runs doSubCodeClear inside a ProgressDialog. doSubCodeClear queries
 * the listings again and calls clearSubCode on each one, reporting one unit of progress per
 * listing.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * 清除清单后缀码
 * 
 */
public class ClearListingSubCodeAction {
    
    /**
     * 命令执行处理
     * 
     * @param shell
     * @param item
     */
    public void clear(Shell shell, CostItem item) {
        // A null item, or one whose root is not a Project, returns silently with no dialog.
        if (item == null) {
            return;
        }
        IBaseItem root = item.getRoot();
        if (! (root instanceof Project)) {
            return;
        }
        final Project project = (Project)root;
        
        Class[] searchClass = {Listing.class};
        // This list is only used for the emptiness check; doSubCodeClear runs its own query inside
        // the runnable.
        final List<BaseItem> items = project.getChildItemByClass(searchClass, searchClass);
        if (items == null || items.isEmpty()) {
            DialogAssistant.openInfomation("\u5de5\u7a0b\u4e2d\u6ca1\u6709\u6e05\u5355\uff0c\u65e0\u6cd5\u6e05\u9664\u6e05\u5355\u540e\u7f00\u7801\u3002");
            return;
        }
        
        // Cancelling here returns before the dirty flag or history are touched.
        if (!DialogAssistant.openConfirm("\u6e05\u9664\u540e\u4e0d\u53ef\u6062\u590d\uff0c\u786e\u5b9a\u6e05\u9664\u5de5\u7a0b\u4e0b\u6240\u6709\u6e05\u5355\u540e\u7f00\u7801\uff1f")) {
            return;
        }
        
        // 设置工程为修改脏状态
        ProjectViewUtils.setActiveDirty(true);
        // 清空工程的命令历史记录
        CommandHistoryManager.getInstance().disposeHistory(project);
        
        // The dirty flag and history disposal above already took effect before this dialog runs,
        // even if the run then fails.
        ProgressDialog dialog = new ProgressDialog(shell, "\u6e05\u9664\u6e05\u5355\u540e\u7f00\u7801");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    doSubCodeClear(project, monitor);
                }
            });
        }
        catch (InvocationTargetException e) {
            // Failures are only printed; the user sees no message, and listings handled before the
            // failure stay cleared.
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 执行清除后缀码
     * 
     * @param project
     * @param monitor
     */
    private void doSubCodeClear(Project project, IProgressMonitor monitor) {
        Class[] searchClass = {Listing.class};
        // If the query comes back empty, the method returns before beginTask is called.
        List<BaseItem> items = project.getChildItemByClass(searchClass, searchClass);
        if (items == null || items.isEmpty()) {
            // 无数据，不需要清除
            return;
        }
        
        // 设置任务
        monitor.beginTask("\u6b63\u5728\u6e05\u9664\u540e\u7f00\u7801\u2026", items.size());
        
        // 遍历清单，清除后缀码
        for (BaseItem bi : items) {
            // The cast relies on the search by Listing class returning only Listing items.
            Listing listing = (Listing)bi;
            listing.clearSubCode();
            // One unit per listing matches the items.size() total given to beginTask.
            monitor.worked(1);
        }
        monitor.done();
    }
}
