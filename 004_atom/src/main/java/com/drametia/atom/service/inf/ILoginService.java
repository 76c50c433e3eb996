package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.privilege.model.UserDataModel;

/**
 * @描述：用户登录控制类
 */
public interface ILoginService {
    /**
     * @功能：用户登录
     * @param user
     *            （用户名）
     * @param password
     *            （密码）
     * @return 登录用户信息
     */
    public UserDataModel login(String user, String password);
}
