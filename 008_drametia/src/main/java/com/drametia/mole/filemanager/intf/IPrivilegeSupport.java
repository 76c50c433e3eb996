package com.drametia.mole.filemanager.intf;

/**
 * 权限变化支持：用户权限（登录、会员状态等）变化时，由权限管理器通知其刷新自身状态。
 */
public interface IPrivilegeSupport {

	/**
	 * 权限变化时调用，刷新与权限相关的状态或缓存
	 */
	void changeStatus();
}
