package com.drametia.atom.service.inf;

/**
 * Project options: the auto-save path, a password taken from data, and whether that data needs a
 * password check.
 */
public interface IProjectOptService {
    public String getPrjAutoSavePath();

    public String getPwd(String data);

    public boolean isNeedcheckPwd(String data);
}
