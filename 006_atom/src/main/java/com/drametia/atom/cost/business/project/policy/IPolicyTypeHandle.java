package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.project.Project;

public interface IPolicyTypeHandle {
	/**
	 * 根据政策文件，构建相应的调整处理逻辑
	 * @param project
	 * @param file
	 */
	public void buildAdjustHandler(Project project, PolicyFile file);
	
	/**
	 * 根据政策文件，判断相应的调整处理是否需要重建
	 * @param file
	 * @return
	 */
	public boolean needReBuild(PolicyFile file);
	
	/**
	 * 执行当前政策对项目的调整
	 * @param project 政策调整工作目标项目
	 */
	public void excute(Project project);

	/**
	 * 还原当前政策对项目的调整
	 * @param project 政策调整工作目标项目
	 */
	public void undoAdjustAll(Project project);
	
	/**
	 * Applies this policy's effect on cost quotas, or reverts it when forUndo is true. Every
	 * handler shown here leaves it empty.
	 */
	public void applyToCostQuota(Project project, boolean forUndo);
}
