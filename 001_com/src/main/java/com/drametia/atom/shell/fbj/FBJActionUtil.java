/*
 * Clears a project's 发包价 data. Each SpecListing under the project loses its 发包价 cost table and
 * sends recalculation notices, and the survey items tied to the 发包价 are hidden or removed. dealFBJ
 * hands the table clearing to FBJCostTabManager and then deletes three survey items by name.
 * clearProjectFBJ hides the 发包价合计 item and clears each listing itself through clearFBJ.
 */
package com.drametia.atom.shell.fbj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 发包价通用操作方法
 *
 */
public class FBJActionUtil {
	
	/**
	 * 清除发包价并删除发包价相关的核增核减项.
	 *
	 * @param project the project
	 * @param newCostQuotaName the new cost quota name
	 */
	public static void dealFBJ(Project project, String newCostQuotaName) {
		if(project==null){
			return;
		}
		// 删除发包价表
		FBJCostTabManager.clearProjectFBJ(project);
		// 删除核增核减项
		removeSurveyItem(project);
	}
	

	/**
	 * 清除所有规费项目的发包价
	 * @param project
	 */
	public static void clearProjectFBJ(Project project){
		if(project==null){
			return;
		}
		Survey survey = project.getSurvey();
		//隐藏核增核减发包价合计
		if(survey != null) {
			SurveyItem findItem = survey.getItemByName("发包价合计");
			if (findItem != null){
				findItem.setVisible(false);
			}
		}
		List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
		// An empty listing list ends the method early, but the 发包价合计 item has already been hidden
		// by then.
		if(CollectionUtil.isEmpty(specListings)) {
			return;
		}
		for (SpecListing specListing : specListings){
			clearFBJ(specListing);
		}
	}

	/**
	 * 清除单个规费项目的发包价
	 * 
	 * @param specListing
	 */
	public static void clearFBJ(SpecListing specListing) {
		specListing.setFbjCostTab(null);
		specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
		// The root is cast to Project, so the listing must sit in a Project tree. The audit-side
		// update notice goes out only while that project is in auditing, after the normal update
		// notice for the dropped table.
		if(((Project)specListing.getRoot()).isInAuditing()) {
			specListing.calcAuditNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * 删除核增核减项
	 *
	 * @param project the project
	 */
	private static void removeSurveyItem(Project project) {
		// 删除核增核减项
		Survey survey = project.getSurvey();
		if (survey == null) {
			return;
		}
		// Items are removed by exact name, so the total, the pre-audit total and the
		// increase/decrease item each need their own call.
		survey.removeItemByName("发包价合计");
		survey.removeItemByName("审前发包价合计");
		survey.removeItemByName("发包价核增核减");
	}
}
