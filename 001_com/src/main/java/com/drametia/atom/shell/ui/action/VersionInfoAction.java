/*
 * Starts a version notes viewer: it looks for an executable in a fixed folder under the area
 * workbench path and, if that is a regular file, runs it with no arguments through the OS support
 * service; otherwise it tells the user the viewer is missing.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 版本说明查看.
 *
 */
public class VersionInfoAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {
		
	}

	@Override
	public void init(IWorkbenchWindow window) {
		
	}

	@Override
	public void run(IAction action) {
		// The folder name is joined to getAreaWorkBenchPath() by plain string concatenation, so
		// that path must already end with a separator.
		File f  = new File(SystemPathInfo.getAreaWorkBenchPath()+"版本说明","版本说明.exe");
		if(f.exists() && f.isFile()) {
			IOSSupportService serv = ServiceFactory.createService(IOSSupportService.class);
			serv.invoke(f.getPath(), new String[]{});
		}else {
			DialogAssistant.openInfomation("版本说明查看器不存在。");
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}
}
