/*
 * Stands in for the remote filing service without any network traffic. login always reports
 * success, uploadYJBA always reports a same-project result that did not succeed, and
 * replaceProject and addProject always succeed with a fixed message. Each of the three file
 * operations ignores filePath and waits one second before returning a freshly built result. The
 * only shared state is the LoginInfo that login stores and isLogin reads; connect and logout do
 * nothing, so after the first login isLogin stays true for the life of the instance.
 */
package com.drametia.atom.shell.yjba.service;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.transfer.gjmd.model.AddProjectInfo;
import com.drametia.atom.transfer.gjmd.model.LoginInfo;
import com.drametia.atom.transfer.gjmd.model.ReplaceInfo;
import com.drametia.atom.transfer.gjmd.model.UpLoadInfo;

public class MockYJBAServiceImple implements IYJBAService {

    /**
     * Null until login is first called, and never cleared afterwards, because logout leaves it
     * untouched.
     */
    private LoginInfo loginInfo;

    @Override
    public void connect() {

    }

    @Override
    public LoginInfo login(final String companyName, final String userName, final String password) throws RemoteBusinessException {
        // A new LoginInfo replaces any earlier one on every call; the three arguments are never
        // read.
        loginInfo = new LoginInfo();
        loginInfo.setIsSuccess(true);
        return loginInfo;
    }

    @Override
    public UpLoadInfo uploadYJBA(final String filePath) throws RemoteBusinessException {
        final UpLoadInfo upLoadInfo = new UpLoadInfo();
        // The result always says isSameProject true and isSuccess false, whatever path is passed
        // in.
        upLoadInfo.setIsSameProject(true);
        upLoadInfo.setIsSuccess(false);
        try {
            // Blocks the calling thread for one second; an interrupt is only printed, the
            // interrupted status stays cleared, and the result is still returned.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return upLoadInfo;
    }

    @Override
    public ReplaceInfo replaceProject(final String filePath) {
        final ReplaceInfo replaceInfo = new ReplaceInfo();
        replaceInfo.setIsSuccess(true);
        replaceInfo.setMessage("覆盖成功");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return replaceInfo;
    }

    @Override
    public AddProjectInfo addProject(final String filePath) {
        final AddProjectInfo addProjectInfo = new AddProjectInfo();
        addProjectInfo.setIsSuccess(true);
        addProjectInfo.setMessage("追加成功");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return addProjectInfo;
    }

    @Override
    public boolean isLogin() {
        if (loginInfo == null) {
            return false;
        }
        // True only after login has run, since login always sets isSuccess to true.
        if (loginInfo.isIsSuccess()) {
            return true;
        }
        return false;
    }

    @Override
    public void logout() {

    }
}
