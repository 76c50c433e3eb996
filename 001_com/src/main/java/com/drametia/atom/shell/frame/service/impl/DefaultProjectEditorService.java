/*
 * Derives the layout schema key from the project's quota name and two survey values, and opens
 * projects in ProjectDetailView.
 */
package com.drametia.atom.shell.frame.service.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.ProjectDetailView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultProjectEditorService implements IProjectEditorService {

	/**
	 * If the quota name matches, the key starts with "福建", then adds "模拟" when the calc type
	 * contains it; otherwise it adds the last two-digit run before the tail, e.g. "福建2018x" gives
	 * "18". The first two characters of the cost type always follow, so that value needs at least
	 * two characters.
	 */
	@Override
	public String getSchemaKey(Project project){
		Pattern pattern = Pattern.compile("(福建|厦门).+(\\d{2}).*");
		Matcher matcher = pattern.matcher(project.getCostQuotaName());
		Survey survey = project.getSurvey();
		String calcType = SurveyUtil.getSurveyItemValue(survey, "计价方式");
		String costType = SurveyUtil.getSurveyItemValue(survey, "取费层次");
		StringBuffer sb = new StringBuffer();
		if(matcher.find()){
			sb.append("福建");
			if(calcType.contains("模拟")){
				sb.append("模拟");
			}else{
				sb.append(matcher.group(2));
			}
		}
		sb.append(costType.substring(0, 2));
		return sb.toString();
	}
	
	@Override
	public String getProjectEditorID() {
		return ProjectDetailView.getViewID();
	}

}
