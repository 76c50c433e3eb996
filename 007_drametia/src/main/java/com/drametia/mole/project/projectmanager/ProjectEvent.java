package com.drametia.mole.project.projectmanager;

/**
 * 工程事件：由 {@link ProjectHelperManager} 发给 {@link IPrjEventListener}
 */
public enum ProjectEvent {
	/** 工程已打开 */
	OPEN,
	/** 工程内容或当前选择已改变 */
	CHANGE,
	/** 工程已关闭 */
	CLOSE
}
