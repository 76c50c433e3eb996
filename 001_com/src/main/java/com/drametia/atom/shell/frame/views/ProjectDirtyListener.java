/*
 * Single lazily created listener that, when a project changes, tells each open ProjectDetailView
 * holding that same project instance (compared by reference) to fire its dirty-state change.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.cost.business.project.IProjectDirtyListener;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.workbench.ViewInternalUtil;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;

public class ProjectDirtyListener implements IProjectDirtyListener{
	private static ProjectDirtyListener instance;
	public static ProjectDirtyListener getInstance(){
		if(instance == null){
			instance = new ProjectDirtyListener();
		}
		return instance;
	}
	
	private ProjectDirtyListener()
	{}
	
	
	@Override
	public void projectModify(Project p) {
		if(p == null){
			return;
		}
		// 显示该工程的视图通知工作台其修改状态(保存后不再提示保存)，工程可能在后台线程中保存
		Display.getDefault().syncExec(() -> {
			for (IViewReference ref : ViewInternalUtil.getViewReferences()) {
				// getPart(false) does not create parts that are not yet restored; those yield null
				// and are skipped.
				IWorkbenchPart part = ref.getPart(false);
				if (part instanceof ProjectDetailView && ((ProjectDetailView) part).getProject() == p) {
					((ProjectDetailView) part).fireDirtyChanged();
				}
			}
		});
	}

}
