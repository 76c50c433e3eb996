/*
 * Adapts an SWT ProgressBar to IProgressTool: startProgress sets the range from zero,
 * updateProgress adds increments to the selection, and clearProgress jumps to the maximum.
 */
package com.drametia.atom.shell.util.other;

import com.drametia.support.progress.IProgressTool;

import org.eclipse.swt.widgets.ProgressBar;

public class Progress implements IProgressTool {

	private ProgressBar bar;
	public Progress(ProgressBar bar) {
		this.bar = bar;
	}

	@Override
	public void clearProgress() {
		bar.setSelection(bar.getMaximum());
	}

	/**
	 * Sub-progress reuses this same bar, so sub-task work adds to the shared selection.
	 */
	public IProgressTool createSubProgress(String taskName, int workLoad) {
		return this;
	}

	@Override
	public void startProgress(int progressLength) {
		bar.setMinimum(0);
		bar.setMaximum(progressLength);
	}

	@Override
	public void startSubTask(String taskName) {
		
	}

	@Override
	public void updateProgress(int workFinished) {
		bar.setSelection(bar.getSelection() + workFinished);
	}

}
