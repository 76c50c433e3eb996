/*
 * Static helpers that pass recent-file bookkeeping to the privilege service; the project-model
 * overload turns a project's path, creation date and total price into the plain values the service
 * takes.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.support.tools.FileUtil;

import java.text.SimpleDateFormat;

public class WorkbenchMutualUtil {
	
	public static void refreshFile(int appType,String filePath, double total, String createDate){
		// Files missing on disk are skipped, so the service is never asked to refresh them.
		if(!FileUtil.fileExist(filePath)) 
			return;
		IPrivilegeService serv = ServiceFactory.createService(IPrivilegeService.class);
		serv.refreshFile(appType,filePath, total, createDate);
	}

	public static void saveRecentFile(int appType, String filePath){
		IPrivilegeService serv = ServiceFactory.createService(IPrivilegeService.class);
		serv.saveRecentFile(appType,filePath);
	}
	
	public static void refreshFile(ProjectDataModel pdm,int appType){
		String filePath = pdm.getPath();
		if(!FileUtil.fileExist(filePath)) 
			return;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A null creation date becomes an empty string and a null total price becomes 0, so the
		// service always gets non-null values.
		String createDate = pdm.getCreateDate() == null ? "" : df.format(pdm.getCreateDate());
		double total = pdm.getTotalPrice() == null ? 0 : pdm.getTotalPrice().doubleValue();
		refreshFile(appType,filePath, total, createDate);
	}
}
