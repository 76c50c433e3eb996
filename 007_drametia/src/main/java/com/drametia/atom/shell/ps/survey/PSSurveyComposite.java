/*
 * Tree editor for project survey items in the project cost view. It blocks editing of group items
 * and read-only items. When a non-blank value differs from the stored one, it saves the value
 * through SurveyUtil. If the edited item is the current period name or the current period creation
 * time, it then asks the composites registered in PSCompositeManager to update their columns.
 */
package com.drametia.atom.shell.ps.survey;

import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.ps.PSCompositeManager;
import com.drametia.atom.shell.ps.summary.ProjectCostSummaryGridComposite;
import com.drametia.atom.shell.survey.SurveyComposite;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * 项目成本下 项目资料汇总界面
 */

public class PSSurveyComposite extends SurveyComposite {

	public PSSurveyComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * The element is cast to TreeNode, and its data is cast to SurveyItem. A group item is never
	 * editable, whatever its read-only flag says.
	 */
	protected boolean viewerEditorCanEdit(Object element) {
		TreeNode currentRiver = (TreeNode) element;
		SurveyItem surveyItem = (SurveyItem) currentRiver.getData();
		if (SurveyItem.ClassType.GROUP == surveyItem.getClassType()) {
			return false;
		}
		return !surveyItem.isReadOnly();
	}

	/**
	 * 重写父类的方法，因为修改了“本期名称”和"本期创建时间" 所以需要重鑫显示
	 */
	protected void setCurrentInfo(SurveyItem survetItem, Object value) {
		// 如果新值为空或者新值为空白字符
		if (StringUtil.isEmpty(value)) {
			return;
		}
		if (value instanceof String) {
			String str = (String) value;
			if (StringUtil.isEmpty(str.trim())) {
				return;
			}
		}
		// 如果新值没有改变
		if (StringUtil.sameStr((String) value, survetItem.getValue())) {
			return;
		}
		// Only a non-blank value that differs from the stored value gets here. The earlier returns
		// skip the save, the column refresh and afterSetValue.
		SurveyUtil.setSurveyValue(survetItem, (String) value);

		if ("本期名称".equals(survetItem.getName())) {
			// A name change refreshes every registered composite. A creation-time change stops at
			// the first summary grid.
			refreshAllGridViewer(false);
		} else if ("本期创建时间".equals(survetItem.getName())) {
			refreshAllGridViewer(true);
		}
		afterSetValue();
	}

	/**
	 * 刷新所有的gridViewer
	 * 
	 * @param isDateField
	 *            传入的标识 true-》如果是日期则只要第一个ProjectCostSummaryGridComposite的就好了，
	 *            其它ProjectCostSummaryGridComposite不用管
	 */
	private void refreshAllGridViewer(boolean isDateField) {
		List<IRefreshColumn> compositeList = PSCompositeManager.getInstance().getCompositeList();
		if (CollectionUtil.isEmpty(compositeList)) {
			return;
		}
		// Composites are updated in list order. With a date change and the list [A, Summary1,
		// Summary2], A and Summary1 are updated and Summary2 is not.
		for (IRefreshColumn iRefreshColumn : compositeList) {
			iRefreshColumn.updateColumn();
			if (isDateField && iRefreshColumn instanceof ProjectCostSummaryGridComposite) {
				break;
			}
		}
	}
}
