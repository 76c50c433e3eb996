/*
 * Keeps a bounded counter: startProgress resets it, updates add increments capped at the total,
 * and clearProgress jumps to the total. toString shows the task name and the count.
 */
package com.drametia.support.progress;

/**
 * 没有界面的进度工具：只记下进度，不显示。用于不需要显示进度的调用。
 */
public class DefaultProgressTool implements IProgressTool {

	private int total;

	private int finished;

	private String taskName = "";

	public DefaultProgressTool() {
	}

	@Override
	public void startProgress(int progressLength) {
		total = progressLength;
		finished = 0;
	}

	@Override
	public void startSubTask(String name) {
		taskName = name == null ? "" : name;
	}

	@Override
	public void updateProgress(int workFinished) {
		finished = Math.min(total, finished + workFinished);
	}

	@Override
	public void clearProgress() {
		finished = total;
	}

	@Override
	public IProgressTool createSubProgress(String name, int workLoad) {
		// The sub-progress is an independent tool, and its work never reaches this counter.
		return new DefaultProgressTool();
	}

	@Override
	public String toString() {
		return taskName + " " + finished + "/" + total;
	}
}
