/*
 * Keeps search settings in static fields that every caller in the process shares: the search
 * terms, type, property, match type and a current-item flag, each read and written through plain
 * accessors. isQDJJ looks at the item selected in the active project detail view, walks to its
 * root project and reads that project's survey item named 计价方式.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;

public class CostItemSearchUtil
{

	/**
	 * Starts as an empty array, so getSearchItems returns null only after a caller stores null.
	 */
	private static String[] searchItems = new String[0];
	private static String searchType;
	private static String searchProp;
	private static int matchType = 0;
	private static boolean currentItem = false;

	public static String[] getSearchItems()
	{
		return searchItems;
	}

	public static void setSearchItems(String[] searchItems)
	{
		CostItemSearchUtil.searchItems = searchItems;
	}

	/**
	 * True when the value is missing or does not contain 定额. A missing value comes from no detail
	 * view, no selection, a root that is not a Project, no survey or no such survey item. A value
	 * containing 定额 gives false, and with no open detail view the result is true.
	 */
	public static boolean isQDJJ()
	{
		String jjlx = getJJLX();

		return (jjlx == null || jjlx.indexOf("定额") < 0);
	}

	private static String getJJLX()
	{
		String jjlx = null;
		CostItem item = getCurrentCostItem();
		if (item == null)
			return null;
		IBaseItem root = item.getRoot();

		// Only a Project root carries a survey; any other root leaves the result null.
		if (root instanceof Project)
		{
			Survey survey = ((Project)root).getSurvey();
			if (survey != null)
			{
				SurveyItem surveyItem = survey.getItemByName("计价方式");
				if (surveyItem != null)
					jjlx = surveyItem.getValue();
			}
		}

		return jjlx;
	}

	/**
	 * Returns null when no project detail view is active, which ends getJJLX early.
	 */
	private static CostItem getCurrentCostItem()
	{
		ProjectDetailView prjDetailView = ProjectViewUtils.getActiveProjectDetailView();

		return prjDetailView == null ? null : prjDetailView.getSelectedItem();
	}

	public static String getSearchType() {
		return searchType;
	}

	public static void setSearchType(String searchType) {
		CostItemSearchUtil.searchType = searchType;
	}

	public static String getSearchProp() {
		return searchProp;
	}

	public static void setSearchProp(String searchProp) {
		CostItemSearchUtil.searchProp = searchProp;
	}

	public static int getMatchType() {
		return matchType;
	}

	public static void setMatchType(int matchType) {
		CostItemSearchUtil.matchType = matchType;
	}

	public static boolean isCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(boolean currentItem) {
		CostItemSearchUtil.currentItem = currentItem;
	}
}
