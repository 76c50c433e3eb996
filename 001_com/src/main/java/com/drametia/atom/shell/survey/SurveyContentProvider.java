/*
 * Supplies the survey grid's rows and filters out hidden ones unless showHidden is set. Top-level
 * elements and child nodes both go through checkVisble. Items named in the audit set, or whose
 * name starts with "审前", follow the root project's in-auditing flag; all others follow their own
 * visible flag. The project is found through the root of the item's Survey owner. When showHidden
 * is true or the input is null, FlatContentProvider's unfiltered result is returned.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.util.grid.flatgrid.FlatContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 概况内容提供
 */
//类型已知
@SuppressWarnings("unchecked")
public class SurveyContentProvider extends FlatContentProvider {

	/**
	 * 是否显示全部
	 */
	private boolean showHidden = false;
	
	
	public boolean isShowHidden() {
		return showHidden;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}




	/**
	 * Names of audit figures whose visibility tracks whether the project is in auditing, not the
	 * item's own flag.
	 */
	private Set<String> set = CollectionUtil.createSet(new String[] { "审前总造价", "审前总造价(劳保费按招标)", "核增核减",
			"核增核减(劳保费按招标)", "审前发包价合计", "发包价核增核减" });

	
	
	
	/**
	 * 获取项目属性
	 * 
	 * @param surItem
	 * @return
	 */
	private Project getProject(SurveyItem surItem)
	{
		Survey sur = surItem.getOwner();

		return getProject(sur);
	}

	/**
	 * 获得项目
	 * 
	 * @param sur
	 * @return
	 */
	private Project getProject(Survey sur)
	{
		// Only a BaseItem owner can reach a root; any other owner, or a root that is not a
		// Project, yields null.
		if (sur.getOwner() instanceof BaseItem)
		{
			IBaseItem root = ((BaseItem)sur.getOwner()).getRoot(); 
			if(root instanceof Project)
				return (Project)root; 
		}

		return null;
	}

	/**
	 * 验证显示影藏
	 * 
	 * @param surItem
	 * @return
	 */
	private boolean checkVisble(SurveyItem surItem, Project project,String bzlx)
	{
		// Visibility is decided by name, so renaming an item can move it between the audit rule
		// and its own visible flag.
		String name = surItem.getName();

		//返回审前的隐藏属性与项目设置一致
		if (this.set.contains(name) || name.startsWith("审前"))
			return project.isInAuditing();
		
		if(StringUtil.sameStr("发包价合计", name))
			return surItem.isVisible();
		
		return surItem.isVisible();
	}

	
	@Override
	public Object[] getChildren(Object parentElement)
	{
		// Filtering applies only while hidden rows are suppressed; the parent's project is looked
		// up once for all its children.
		if (!showHidden && parentElement != null)
		{
			TreeNode parentNode = (TreeNode)parentElement;
			Project project = getProject((SurveyItem)parentNode.getData());
			String bzlx = project.getSurveyBZLX();
			if (parentNode.getChildren() != null)
			{
				List<TreeNode> result = new ArrayList<TreeNode>();
				for (Object child : parentNode.getChildren())
				{
					TreeNode treeNode = (TreeNode) child;
					SurveyItem item = (SurveyItem)treeNode.getData();
					if (checkVisble(item, project,bzlx))
						result.add(treeNode);
				}
				// A parent with no children list falls through to the superclass result.
				return result.toArray();
			}
		} 
		return super.getChildren(parentElement);
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (!showHidden && inputElement != null)
		{
			List<TreeNode> result = new ArrayList<TreeNode>();
			List<TreeNode> treeNodeList = (List<TreeNode>)inputElement ;
			for (TreeNode treeNode : treeNodeList)
			{
				SurveyItem item = (SurveyItem)treeNode.getData();
				Project project = getProject(item);
				// If any top-level item has no root project, the whole element list comes back
				// empty, not just that row.
				if(project == null)
					return new Object[0];
				String bzlx = project.getSurveyBZLX();
				if (checkVisble(item, project,bzlx))
					result.add(treeNode);
			}
			return result.toArray();
		}
		return super.getElements(inputElement);
	}

}
