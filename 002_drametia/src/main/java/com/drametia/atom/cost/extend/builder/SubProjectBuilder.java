/*
 * Creates a SubProject under a project and binds survey data to it from a fixed XML resource,
 * selected by cost-quota name. buildSubProject must run before buildSurvey or getSubProject, since
 * it sets the field both of them read. An index of -1 appends the subproject, and any other index
 * inserts it at that position.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.inf.ISubProjectBuilder;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;

public class SubProjectBuilder implements ISubProjectBuilder {

	private static final String SUBPROJECT_SURVEY_FILE_PATH = "SubProjectSurvey.xml";
	private SubProject subProject;

	@Override
	public void buildSubProject(Project project, String name, int index) {
		subProject = new SubProject();
		subProject.setName(name);

		if (index == -1) {
			project.add(subProject);
		} else {
			project.insert(index, subProject);
		}
	}

	@Override
	public void buildSurvey(String costQuotaName) {
		SurveyUtil.bindSurvey(SUBPROJECT_SURVEY_FILE_PATH, costQuotaName, this.subProject);
	}

	public Survey getSystemSurvey(String costQuotaName) {
		return SurveyUtil.getSystemSurvey(SUBPROJECT_SURVEY_FILE_PATH, costQuotaName);
	}

	@Override
	public SubProject getSubProject() {
		return subProject;
	}

}
