/*
 * Login service hook: it refreshes user info, signs in again over a Shell with force and
 * fullBinding flags, and checks for a free user.
 */
package com.drametia.atom.service.inf;

import org.eclipse.swt.widgets.Shell;

/**
 * @Description: 应用服务的用户登录
 */
public interface IUserLoginService {

    void refreshUserInfo();

    boolean reLogin(Shell shell, boolean force, boolean fullBinding);

    boolean isFreeUser();
}
