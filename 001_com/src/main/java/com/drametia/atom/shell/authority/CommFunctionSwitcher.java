/*
 * Reports a free user whenever service.hasG3NBidMember() is false, showing the upgrade popup when
 * needShow is set. Otherwise the inherited check decides.
 */
package com.drametia.atom.shell.authority;

import com.drametia.basic.ui.util.ShellUtils;

/**
 * 通用授权判断控制逻辑
 */

public class CommFunctionSwitcher extends FunctionSwitcher {
	
	
	@Override
	public boolean isFreeUser(String funcName, boolean needShow) {
		if(!service.hasG3NBidMember()){
			if(needShow)
			FreeUserUpgrade.showFeature(ShellUtils.getActiveShell());
			return true;
		}else{
		return super.isFreeUser(funcName, needShow);}
	}

}
