/*
 * Declares one hook through which a UI builds its common action enable states.
 */
package com.drametia.atom.shell.frame.views.utils;

/**
 * 构造界面实现的CommonAction的enable等控制
 */
public interface IBuildCommonActionStatus {
    void buildCommonActionStatus();
}
