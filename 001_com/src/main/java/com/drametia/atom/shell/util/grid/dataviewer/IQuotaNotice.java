/*
 * Callback receiving the Quota affected by a quota code change.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.listing.Quota;

/**
 * 用于定额代码变动时的提示
 */
public interface IQuotaNotice {
	
	public void notice(Quota quota);

}
