package com.drametia.atom.shell.frame.views.utils;

import java.util.Map;

/**
 * 通用操作 命令应有view实现
 */
public interface ICommonActionForView {
    /**
     * 执行命令
     */
    public void excuteCommonAction(CommonActionIdEnum id);

    /**
     * 构建 公共命令的可用状态
     */
    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap();
}
