package com.drametia.atom.cost.business.project;

/**
 * 编制工程内容发生修改
 */
public interface IProjectDirtyListener
{
    /**
     * 工程内容发生修改时触发
     *
     * @param project 被修改的工程
     */
    void projectModify(Project project);
}
