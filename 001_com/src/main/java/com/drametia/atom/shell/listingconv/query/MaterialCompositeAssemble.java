/*
 * Installs a ProjectSelMateInfoProvider on a system-material selection composite. The provider is
 * built from the active project and that project's material price sources. Either of these may be
 * null when no project helper, project or material list is active.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.select.ProjectSelMateInfoProvider;
import com.drametia.atom.shell.listingconv.query.select.SelectMaterialComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

public class MaterialCompositeAssemble {
	
	/**
	 * 
	 * @Description: 为系统材料查询界面设置查询中相关信息提供者
	 * @param sysMaterialComposite 系统材料查询Composite
	 * void
	 */
	public static void setSelSysMateInfoProvider(SelectMaterialComposite sysMaterialComposite) {
		// Returns without change for a null or disposed composite, so the call does nothing once
		// the widget is gone.
		if (sysMaterialComposite == null || sysMaterialComposite.isDisposed())
			return;
		
		ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Project project = null;
		if (ph != null && ph.getProject() != null) {
			project = ph.getProject();
		}
		
		MaterialPriceSrcs materialPriceSrcs = null;
		if (project != null && project.getMaterialList() != null) {
			materialPriceSrcs = project.getMaterialList().getMpriceSrcs();
		}
		ProjectSelMateInfoProvider selMateInfoProvider = new  ProjectSelMateInfoProvider(project, materialPriceSrcs);
		sysMaterialComposite.setMateInfoProvider(selMateInfoProvider);
	}
}
