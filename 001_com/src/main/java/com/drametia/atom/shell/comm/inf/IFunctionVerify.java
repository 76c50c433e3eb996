package com.drametia.atom.shell.comm.inf;

/**
 * Permission check that decides whether a function may be used.
 */
public interface IFunctionVerify {
    /**
     * 权限验证, 是否可以使用
     *
     * @return
     */
    boolean canUse();
}
