/*
 * Walks a project's sub-projects recursively and fills each item's "zbTempName" field with the
 * name of a system GCTZ template found by YJBAHelper.findSysGCTZ. All writes go through
 * projectDataViewer.setFieldValue. For sub-projects the template name is treated as a
 * comma-separated list, and one fitting entry is chosen. Unit projects and captions take the whole
 * template name. A SpecListing is matched itself when the project is not unit-cost; otherwise the
 * walk moves on into its "FX" and "CS" item lists instead.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.shell.yjba17v2_0.YJBAProjectDataviewer;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class AutoMatchProjectZBTempAction extends YJBAProjectAction {
	public AutoMatchProjectZBTempAction(YJBAProjectDataviewer yjbaDataViewer, String text) {
		super(yjbaDataViewer, text);
	}

	@Override
	public void run() {
	}

	public void run(Project project) {
		List<SubProject> subPrjs = project.getChildrenByClass(SubProject.class);
		if(CollectionUtil.isEmpty(subPrjs)) {
			return;
		}
		
		// The unit-cost flag is read once here and passed unchanged down the whole recursion.
		doAutoMatchZBTemplate(CollectionUtil.castUp(subPrjs, BaseItem.class), project.isUnitCost());
	}

	protected void doAutoMatchZBTemplate(List<BaseItem> items, boolean isUnit) {
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (BaseItem baseItem : items) {
			if (baseItem instanceof SubProject) {
				SubProject sub = (SubProject) baseItem; //子项
				
				String subProjectName = sub.getName();
				GCTZ sysGCTZ = YJBAHelper.findSysGCTZ(sub, subProjectName);
				if (sysGCTZ != null) {
					String subNames = sysGCTZ.getName();
					// Example: template name "Hall,Lobby" and sub-project name "Main Hall". "Main
					// Hall".contains("Hall") is true, so "Hall" is written.
					String[] subNameArray = subNames.split("\\,");
					for (String sysName : subNameArray) {
						if(sysName.contains(subProjectName) || subProjectName.contains(sysName)) {
							projectDataViewer.setFieldValue(sub, "zbTempName", sysName); //匹配到，则设置
							// Only the first fitting entry is used; if none fits, the field is
							// left as it was.
							break;
						}
					}
				}
				
				// Children are visited whether or not this sub-project was matched.
				doAutoMatchZBTemplate(sub.getChildren(),isUnit);
			} else if (baseItem instanceof UnitProject) {
				UnitProject unit = (UnitProject) baseItem; //单位工程
				
				GCTZ sysGCTZ = YJBAHelper.findSysGCTZ(unit, unit.getName());
				if (sysGCTZ != null) {
					projectDataViewer.setFieldValue(unit, "zbTempName", sysGCTZ.getName());
				}
				
				doAutoMatchZBTemplate(unit.getChildren(),isUnit);
			} else if (baseItem instanceof SpecListing) {
				SpecListing spec = (SpecListing) baseItem;
				// For a project that is not unit-cost, the SpecListing itself gets the template,
				// and continue skips its child items.
				if (!isUnit) {
					GCTZ sysGCTZ = YJBAHelper.findSysGCTZ(spec, spec.getName()); //分部工程
					if (sysGCTZ != null) {
						projectDataViewer.setFieldValue(spec, "zbTempName", sysGCTZ.getName());
					}
					continue;
				}
				
				// The child named "FX" is cast to GrpListing and the one named "CS" to StepCost.
				// Their items are fed back into this method, where only SpecListing and Caption
				// entries are handled further.
				GrpListing grpListing = (GrpListing) spec.getObjectByName("FX"); // 分项工程
				List<CostItem> cItems = CalcUtil.getItems(grpListing, 0);
				doAutoMatchZBTemplate(CollectionUtil.castUp(cItems, BaseItem.class),isUnit);

				StepCost stepCost = (StepCost) spec.getObjectByName("CS"); // 措施项目
				cItems = CalcUtil.getItems(stepCost, 0);
				doAutoMatchZBTemplate(CollectionUtil.castUp(cItems, BaseItem.class),isUnit);
			} else if (baseItem instanceof Caption) {
				Caption caption = (Caption) baseItem; //清单分类

				GCTZ sysGCTZ = YJBAHelper.findSysGCTZ(caption, caption.getName());
				if (sysGCTZ != null) {
					projectDataViewer.setFieldValue(caption, "zbTempName", sysGCTZ.getName());
				}
			}
		}
	}
}
