package com.drametia.mole.project.projectmanager;

import com.drametia.atom.cost.business.project.Project;

/**
 * 工程事件监听，由 {@link ProjectHelperManager#addListener(IPrjEventListener)} 注册
 */
public interface IPrjEventListener {

	/**
	 * 工程发生事件时调用
	 * 
	 * @param project 发生事件的工程
	 * @param event 事件
	 */
	void trigger(Project project, ProjectEvent event);
}
