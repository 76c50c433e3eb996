/*
 * Forwards each progress call to one Eclipse monitor. The message set before startProgress becomes
 * the beginTask name. Sub-progress wraps the same monitor in a SubJobProgress that takes workLoad
 * units of it.
 */
package com.drametia.support.progress;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 把 Eclipse 的 {@link IProgressMonitor}（如 ProgressMonitorDialog、Job 的监视器）用作进度工具。
 */
public class JobProgress implements IProgressTool {

	private final IProgressMonitor monitor;

	private String message = "";

	public JobProgress(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * 设置显示的任务说明；开始进度前设置的说明作为任务名。
	 */
	public void setMessage(String message) {
		this.message = message == null ? "" : message;
		// Also updates the monitor's task name at once, not only at the next startProgress.
		monitor.setTaskName(this.message);
	}

	@Override
	public void startProgress(int progressLength) {
		monitor.beginTask(message, progressLength);
	}

	@Override
	public void startSubTask(String taskName) {
		monitor.subTask(taskName);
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
	public IProgressTool createSubProgress(String taskName, int workLoad) {
		return new SubJobProgress(monitor, taskName, workLoad);
	}
}
