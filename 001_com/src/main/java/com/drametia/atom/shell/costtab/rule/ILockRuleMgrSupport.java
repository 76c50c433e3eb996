package com.drametia.atom.shell.costtab.rule;

/**
 * 锁定规则管理器进入退出支持
 */
public interface ILockRuleMgrSupport {
	
	/**
	 * 进入锁定规则<br/>
	 * @param lockRuleType 类型
	 */
	public void enterLock(LockRuleManager.LockRuleType lockRuleType);

	/**
	 * 退出锁定规则<br/>
	 * @param lockRuleType 类型
	 */
	public void exitLock(LockRuleManager.LockRuleType lockRuleType);

}
