package com.drametia.support.progress;

/**
 * 进度工具：长任务用它报告进度。
 * <p>
 * 用法：先 {@link #startProgress(int)} 给出总工作量，再以增量调用 {@link #updateProgress(int)}，
 * 结束时 {@link #clearProgress()}。一段子工作可由 {@link #createSubProgress(String, int)} 分出，
 * 子进度的全部工作折合为父进度的 workLoad 个单位。
 */
public interface IProgressTool {

	/**
	 * 开始进度。
	 * @param progressLength 总工作量
	 */
	void startProgress(int progressLength);

	/**
	 * 开始一个子任务，显示其名称。
	 * @param taskName 子任务名称
	 */
	void startSubTask(String taskName);

	/**
	 * 报告完成的工作量。
	 * @param workFinished 本次完成的工作量（增量，不是绝对位置）
	 */
	void updateProgress(int workFinished);

	/**
	 * 结束进度：余下的工作量全部记为完成。
	 */
	void clearProgress();

	/**
	 * 分出子进度。
	 * @param taskName 子任务名称
	 * @param workLoad 子进度在本进度中所占的工作量
	 * @return 子进度
	 */
	IProgressTool createSubProgress(String taskName, int workLoad);
}
