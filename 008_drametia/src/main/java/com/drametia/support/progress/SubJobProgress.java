/*
 * Wraps a parent monitor in a SubProgressMonitor that maps this tool's whole length onto workLoad
 * parent units and prefixes the parent's label to subtask names. Nested sub-progress wraps this
 * monitor again, so workloads compose. E.g. a child of length 100 given 10 parent units moves the
 * parent by 0.1 for each unit it reports.
 */
package com.drametia.support.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * 子进度：自身的全部工作折合为父监视器的 workLoad 个单位。
 * 结束（{@link #clearProgress()}）时，父监视器上未报告的部分一并记为完成。
 */
@SuppressWarnings("deprecation")
public class SubJobProgress implements IProgressTool {

	private final SubProgressMonitor monitor;

	private final String taskName;

	public SubJobProgress(IProgressMonitor parent, String taskName, int workLoad) {
		this.monitor = new SubProgressMonitor(parent, workLoad, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		this.taskName = taskName == null ? "" : taskName;
	}

	@Override
	public void startProgress(int progressLength) {
		monitor.beginTask(taskName, progressLength);
	}

	@Override
	public void startSubTask(String name) {
		monitor.subTask(name);
	}

	@Override
	public void updateProgress(int workFinished) {
		monitor.worked(workFinished);
	}

	@Override
	public void clearProgress() {
		monitor.done();
	}

	@Override
	public IProgressTool createSubProgress(String name, int workLoad) {
		return new SubJobProgress(monitor, name, workLoad);
	}
}
