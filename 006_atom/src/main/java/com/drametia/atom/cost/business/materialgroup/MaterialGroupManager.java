/*
 * Keeps a list of material groups and handles adding, finding, deleting and numbering them. A
 * specify group is marked on each chosen material by its id. Adding one therefore tags the
 * materials first, and deleting one calls beforeDelete to remove those tags before the group
 * leaves the list. generateSpecifyGroupID derives the next id from the specify groups already
 * held.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MaterialGroupManager {

	/**材料分组管理*/
	private List<MaterialGroup> materialGroupList = new ArrayList<MaterialGroup>();

	public List<MaterialGroup> getMaterialGroupList() {
		// Recreates the list if the setter left it null.
		if(materialGroupList == null){
			materialGroupList = new ArrayList<MaterialGroup>();
		}
		return materialGroupList;
	}

	public void setMaterialGroupList(List<MaterialGroup> materialGroupList) {
		this.materialGroupList = materialGroupList;
	}

	/**增加分组，非分类分组时给所选材料添加分组id*/
	public void addSMaterialGroup(MaterialGroup materialGroup, List<Material> mateList){
		// For a non-class group, each listed material gets the group's id before the group is
		// stored; a class group is stored as is, since it picks materials by attributes.
		if(!(materialGroup instanceof ClassGroup)){
			for(Material item : mateList){
				if(item instanceof Material){
					//向分组id集合中添加id
					item.addGroupID(((SpecifyGroup)materialGroup).getId());
				}
			}
			materialGroupList.add(materialGroup);
		}else{
			materialGroupList.add(materialGroup);
		}
	}

	public int generateSpecifyGroupID() {
		if(materialGroupList == null || materialGroupList.size() == 0){
			return 1;
		}
		// Example: specify ids 2 and 5 give 6; a list holding only class groups gives 1, the same
		// as an empty list.
		int max = 0;
		for (MaterialGroup materialGroup : materialGroupList) {
			if (materialGroup instanceof SpecifyGroup) {
				int id = ((SpecifyGroup)materialGroup).getId();
				if(id > max){
					max = id;
				}
			}
		}
		return max + 1;
	}

	/*删除*/
	public void deleteMaterialGroup(String materialGroupName, Project project) {
		if(materialGroupList == null || materialGroupList.size() == 0){
			return;
		}
		for(MaterialGroup materialGroup : materialGroupList){
			// A group with a null name ends the search at once, so groups after it are not
			// checked.
			if(materialGroup.getName() == null){
				return;
			}
			if (materialGroup.getName().equals(materialGroupName)) {
				materialGroup.beforeDelete(project);
				// The group to remove is found again by name through getMaterialGroup; the break
				// right after keeps the loop from continuing over a list it has just changed.
				materialGroupList.remove(getMaterialGroup(materialGroupName));
				break;
			}
		}
	}

	/*寻找指定的材料分组*/
	public MaterialGroup getMaterialGroup(String materialGroupName) {

		if (CollectionUtil.isEmpty(materialGroupList) || StringUtil.isEmpty(materialGroupName)) {
			return null;
		}

		for (MaterialGroup materialGroup : materialGroupList) {
			if (StringUtil.sameStr(materialGroup.getName(), materialGroupName)) {
				return materialGroup;
			}

		}
		return null;
	}

	/*向此容器中添加分组*/
	public void addSMaterialGroup(MaterialGroup materialGroup) {
		materialGroupList.add(materialGroup);
	}

}
