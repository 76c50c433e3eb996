/*
 * Decides which survey rows a tree viewer shows. Rows named "密码" or "材料库" are always hidden. Names
 * containing "按招标)" are shown only when the project's policy executor reports no 2017 LBFTZ. Names
 * in slItemNames are shown only for projects that use the SListing calc type. The project is found
 * through the root of the survey's owner, and elements that are not tree nodes always pass.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;

import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SurveyViewerFilter extends ViewerFilter {

	/**
	 * Item names kept visible only when the project reports isSListingCalcType.
	 */
	private Set<String> slItemNames = CollectionUtil.createSet("合同形式","最高投标限价","竣工结算价");
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if(element instanceof TreeNode){
			if(element instanceof TreeNode) {
				SurveyItem item = (SurveyItem)((TreeNode)element).getData();
				String name = item.getName();
				if("密码".equals(name)) {
					return false;
				}
				if("材料库".equals(name)) {
					return false;
				}
				
				Project project = getProject(item);
				
				
				// This check returns, so such items never reach the slItemNames test; with no
				// project found they fall through.
				if(name.contains("按招标)") && (project != null)) {
					PolicyExecutor executor = project.getExecutor();
					
					return !executor.has2017LBFTZ();
				}
				
				
				// When no project is found these items stay visible.
				if(project != null && !project.isSListingCalcType() && slItemNames.contains(name)) {
					return false;
				}
			}
			return true;
		}else{
			return true;
		}
	}
	
	private Project getProject(SurveyItem surItem) {
		Survey sur = surItem.getOwner();
		return getProject(sur);
	}
	
	/**
	 * Gives null when the survey's owner is not a BaseItem or its root is not a Project; callers
	 * then skip the project-based rules.
	 */
	private Project getProject(Survey sur) {
		if (sur.getOwner() instanceof BaseItem) {
			IBaseItem root = ((BaseItem)sur.getOwner()).getRoot();
			if (root instanceof Project)
				return (Project) root;
		}
		
		return null;
	}
}
