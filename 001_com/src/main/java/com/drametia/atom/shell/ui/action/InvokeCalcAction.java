/*
 * Starts the operating system's calculator. run picks an executable name from the OS name and, on
 * Linux, from the distributor string, then asks the OS support service to invoke it with no
 * arguments.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <pre>
 * 类说明：启动计算器
 * </pre>
 */
public class InvokeCalcAction implements IWorkbenchWindowActionDelegate {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		IOSSupportService osSupport = ServiceFactory.createService(IOSSupportService.class);
		String osName = osSupport.getOSName();
		String appName=null;
		// Any name starting with WINDOWS maps to calc; LINUX must match exactly, and then only a
		// distributor containing UOS or KYLIN yields a calculator name.
		if(osName.startsWith("WINDOWS")) {
			appName="calc";
		}else if("LINUX".equals(osName)) {
			String dis = osSupport.getOSDistributor();
			if(dis.contains("UOS")) { //国产uos
				appName="deepin-calculator"; 
			}else if(dis.contains("KYLIN")){
				appName="mate-calc";
			}
		}
		// Other systems, or Linux distributors matching neither marker, leave appName null and get
		// a not-supported message.
		if(appName == null) { 
			DialogAssistant.openInfomation("暂不支持调用当前系统的计算器。");
			return;
		}
		// Exceptions from invoke are caught and dropped, so a failed start shows the user nothing.
		try {
			osSupport.invoke(appName, new String[0]);
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
