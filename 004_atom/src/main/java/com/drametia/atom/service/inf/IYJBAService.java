package com.drametia.atom.service.inf;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.transfer.gjmd.model.AddProjectInfo;
import com.drametia.atom.transfer.gjmd.model.LoginInfo;
import com.drametia.atom.transfer.gjmd.model.ReplaceInfo;
import com.drametia.atom.transfer.gjmd.model.UpLoadInfo;

/**
 * Remote YJBA client. It logs in with a node, work code and password, uploads from a resource
 * path, replaces or adds projects, and offers login state, logout and connect. Only login and
 * uploadYJBA declare RemoteBusinessException.
 */
public interface IYJBAService {
    public LoginInfo login(String node, String workCode, String workPwd) throws RemoteBusinessException;

    public UpLoadInfo uploadYJBA(String resourcePath) throws RemoteBusinessException;

    public ReplaceInfo replaceProject(String projectID);

	public AddProjectInfo addProject(String projectName);

    public boolean isLogin();

    public void logout();

    public void connect();
}
