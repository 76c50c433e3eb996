/*
 * Prepares a user-sourced material for the project's material list and returns what
 * MaterialList.preAddUserMate gives back.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

public class ExternalMateAddUtil {

	/**
	 * Returns null unless the material source is 'U'.
	 */
	public static Material preAddMateModel2MaterialList(BaseItem item,MaterialDataModel materialDataModel){
			//仅处理来源为用户('U')的材料
			if('U' != materialDataModel.getMateSrc()){
				return null;
			}
			Project prj = ProjectViewUtils.getActiveProject();
			// When an item is given, the project is the item's root, not the active one, so the
			// material goes to the item's own project.
			if(item != null){
				prj = (Project)item.getRoot();
			}
			MaterialList materialList = prj.getMaterialList();
			return materialList.preAddUserMate(item, materialDataModel);
	}
}
