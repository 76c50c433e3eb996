/*
 * Keeps the project's Survey in Survey.xml under the destination folder, using the XStream from
 * PersistentUtil. load attaches the deserialized Survey to the owner and returns the owner; save
 * writes project.getSurvey().
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 工程输入信息持久化
 *
 */
public class ProjectSurveyPersist extends AbstractPersist {


	/**
	 * 文件名称
	 */
	private final static String FILE_NAME = "Survey.xml";


	/**
	 * 工程输入信息持久化
	 * @param folderDest 目标目录
	 */
	public ProjectSurveyPersist(File folderDest) {
		super(folderDest);
	}


	/**
	 * 加载数据
	 * @return 工程输入信息
	 * @throws IOException
	 */
	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		// The cast expects a Survey at the XML root; any other type throws ClassCastException.
		Survey projectSurvey = (Survey) loadEntity(xs, new File(getFolderDest(), FILE_NAME));
		owner.setSurvey(projectSurvey);
		return owner;
	}



	/**
	 * 保存数据
	 * @param project 工程信息
	 * @throws IOException
	 */
	@Override
	public void save(Project project) throws IOException {
		Survey ps = project.getSurvey();
		XStream xs = PersistentUtil.getXStream();
		saveEntity(xs, ps, new File(getFolderDest(), FILE_NAME));
	}


}
