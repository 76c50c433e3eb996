/*
 * Stores a project's Survey alone as Survey.xml in the destination folder, using PersistentUtil's
 * XStream for both directions. load sets the object it reads on the given project and returns that
 * same project.
 */
package com.drametia.mole.persistent.project.persist8_1;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 项目Survey的存取
 */
public class ProjectSurveyPersist8_1 extends ProjectSurveyPersist {

	private static final String FILE_NAME = "Survey.xml";

	public ProjectSurveyPersist8_1(File folderDest) {
		super(folderDest);
	}

	/**
	 * 读取项目Survey
	 */
	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		// The cast fails with ClassCastException if the file holds anything other than a Survey.
		Survey projectSurvey = (Survey) PersistentUtil.loadFromXML(xs, new File(this.getFolderDest(), FILE_NAME));
		owner.setSurvey(projectSurvey);
		return owner;
	}

	@Override
	public void save(Project project) throws IOException {
		Survey ps = project.getSurvey();
		XStream xs = PersistentUtil.getXStream();
		PersistentUtil.saveToXML(ps, xs, new File(this.getFolderDest(), FILE_NAME));
	}
}
