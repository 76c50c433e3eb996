/*
 * Reads and writes the listingCalType project parameter as text and maps it to a CalcType. The
 * no-argument methods act on the project of the active project helper. getCalcType(Project) works
 * on a given project and returns null when the project or its parameters are missing.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

public class ListingCalTypeOperator {

	public Project getProject(){
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		return projectHelper.getProject();
	}

	/**
	 * 根据工程设置参数返回用户选择的费用种类（单价、议价、合价）
	 */
	public CalcType getCalcType() {
		String calTypeText = getCalTypeText();
		return getCalcTypeByText(calTypeText);
	}

	/**
	 * Any text other than 单价 or 议价, including null, falls back to TOTAL_PRICE.
	 */
	private CalcType getCalcTypeByText(String calTypeText) {
		if("单价".equals(calTypeText)){
			return CalcType.UNIT_PRICE;
		}else if("议价".equals(calTypeText)){
			return CalcType.CONSULTED_PRICE;
		}
		return CalcType.TOTAL_PRICE;
	}
	
	public String getCalTypeText() {
		IProjectParam projectParam = getProject().getProjectParam();
		return projectParam.getStringParam("listingCalType");
	}

	/**
	 * The stored text is what getCalcTypeByText later matches, so any value other than the two
	 * recognised strings reads back as TOTAL_PRICE.
	 */
	public void setCalTypeText(String calTypeText) {
		IProjectParam projectParam = getProject().getProjectParam();
		projectParam.setStringParam("listingCalType", calTypeText);
	}

	public CalcType getCalcType(Project project) {
        if(project == null || project.getProjectParam() == null){
            return null;
        }
			String stringParam = project.getProjectParam().getStringParam("listingCalType");
			return getCalcTypeByText(stringParam);
	}
}
