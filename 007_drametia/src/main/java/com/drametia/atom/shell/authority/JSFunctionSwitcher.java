/*
 * Treats printing as a free-user action when the service reports no PS membership, optionally
 * showing the upgrade dialog, and leaves every other case to the parent switcher.
 */
package com.drametia.atom.shell.authority;

import com.drametia.basic.ui.util.ShellUtils;

public class JSFunctionSwitcher extends FunctionSwitcher {
    /**
     * <p>功能描述：判断打印时候打开VIP升级界面.</p>
     * @param funcName 功能名
     * @param needShow 是否需要显示vip升级界面
     * @return 是否为免费用户
     */
    @Override
    public boolean isFreeUser(String funcName, boolean needShow) {
        // Only the exact name 打印 is intercepted, and only without PS membership.
        if("打印".equals(funcName) && !this.service.hasPSMember()) {
            if(needShow) {
                FreeUserUpgrade.showFeature(ShellUtils.getActiveShell());
            }
            return true;
        }
        return super.isFreeUser(funcName, needShow);
    }
}
