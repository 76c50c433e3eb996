/*
 * Reports quota usage to the user by showing the quota-limit notice on the UI thread.
 */
package com.drametia.atom.shell.authority;

import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.swt.widgets.Display;

public class XMFreeQuotaUseService implements IQuotaUseService {
	public void init() {

	}

	public void notifyQuotaUsage(final int usedCnt, final int maxCnt) {
		// asyncExec lets callers on any thread post the notice without waiting; usedCnt and maxCnt
		// are final so the Runnable can capture them.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				FreeUserUpgrade.showQuotaLimit(ShellUtils.getActiveShell(), usedCnt, maxCnt);
			}
		});
	}
}
