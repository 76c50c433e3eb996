/*
 * Reads and writes the Project root itself as Project.xml, using a fresh XStream with
 * SeparateItemConverter registered on both paths. load ignores owner and returns a newly
 * deserialized Project, so callers must continue with the returned object. Persisters that fill an
 * owner in place can only work on that result after this one has run.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaAdjustNoCreator;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.converter.SeparateItemConverter;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 工程基本信息持久化
 *
 */
public class ProjectPersist extends AbstractPersist {

	/**
	 * 文件名称
	 */
	protected final static String FILE_NAME = "Project.xml";


	/**
	 * 工程信息持久化
	 * @param folderDest 目标目录
	 */
	public ProjectPersist(File folderDest) {
		super(folderDest);
	}


	/**
	 * 加载数据
	 * @return 工程信息
	 * @throws IOException
	 */
	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		// Registered for both load and save so that separate items are read back in the same form
		// they were written.
		xs.registerConverter(new SeparateItemConverter());
		Project project = (Project) loadEntity(xs, new File(getFolderDest(), FILE_NAME));
		// The creator may be missing from a saved project; when it is present, recycle is switched
		// on after every load.
		QuotaAdjustNoCreator creator = project.getQuotaAdjustNoCreator();
		if(creator != null) {
			creator.setRecycle(true);
		}
		// Restores the analyzer's back-reference to the project it belongs to; a null analyzer
		// here throws NullPointerException.
		project.getAuditAnalizer().setProject(project);
		return project;
	}



	/**
	 * 保存数据
	 * @param project 工程基本信息
	 * @throws IOException
	 */
	@Override
	public void save(Project project) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		xs.registerConverter(new SeparateItemConverter());
		saveEntity(xs, project, new File(getFolderDest(), FILE_NAME));
	}






}
