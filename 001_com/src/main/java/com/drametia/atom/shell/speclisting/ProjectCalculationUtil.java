/*
 * Reports whether a project is priced by quota ("定额计价") or by listing ("清单计价"), for the active
 * project or for the root of a given cost item; anything that is not quota pricing counts as
 * listing.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

public class ProjectCalculationUtil {

	/**
	 * 判断工程是否清单模式计算,即非定额模式
	 */
	public static boolean isListingCalculate() {
		String calctype = getProjectCalctype();
		return !"定额计价".equals(calctype);
	}
	
	/**
	 * 双模式选择的为定额计价模式
	 */
	public static boolean isQuotaCalcType(){
		String calctype = getProjectCalctype();
		return "定额计价".equals(calctype);
	}
	
	
	/**
	 * 获得当前工程的计价方式
	 */
	public static String getProjectCalctype() {
		// Reads the active project without null checks, so an active project helper is required.
		ProjectHelperManager unitProjectManager = ProjectHelperManager.getInstance();
		ProjectHelper projectHelper = unitProjectManager.getActiveProjectHelper();
		Project project = projectHelper.getProject();
		return getCalcType(project);
	}

	/**
	 * A null item or a root that is not a Project falls back to "清单计价".
	 */
	public static String getProjectCalcType(CostItem costItem) {
		if (costItem == null) {
			return "清单计价";
		}
		IBaseItem project = costItem.getRoot();
		if (project instanceof Project) {
			return getCalcType((Project)project);
		} else {
			return "清单计价";
		}
	}
	
	private static String getCalcType(Project project){
		if (project != null && project.isQuotaPricingType()) {
			return "定额计价";
		}
		return "清单计价";
	}
}
