package com.drametia.atom.shell.costtab.rule;

/**
 * 符合指定规则的单元格，或者说匹配规则的单元格<br/>
 */
public interface ILockMatchRule {
	
	/**
	 * 是否单元格符合制定规则<br/>
	 * 需要匹配的规则都由实现类完成<br/>
	 */
	public boolean isMatch();

}
