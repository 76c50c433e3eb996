/*
 * Base for the persister of one project part. It holds the folder where that part's files live and
 * a progress listener, and subclasses implement save and load on a Project. Reading and writing go
 * through the shared ProjectPersistentManager, so the last setType call decides whether files are
 * XML or binary, not this object.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

public abstract class AbstractPersist {

	private File folderDest;// 工程文件夹路径

	/**
	 * Starts as a DefaultProgressTool, so it is set even if no caller supplies one. The project
	 * persistent classes overwrite it for every part.
	 */
	private IProgressTool progressTool = new DefaultProgressTool(); // 进度监听器

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public AbstractPersist() {

	}

	public AbstractPersist(File folderDest) {
		this.folderDest = folderDest;
	}

	/**
	 * 该模块保存文件所在的文件夹目录位置
	 * 
	 * @return
	 */
	public File getFolderDest() {
		return folderDest;
	}

	/**
	 * 该模块保存文件所在的文件夹目录位置
	 * 
	 * @param folderDest
	 */
	public void setFolderDest(File folderDest) {
		this.folderDest = folderDest;
	}

	/**
	 * 保存成员信息
	 * 
	 * @param project
	 *            工程对象
	 * @throws IOException
	 */
	public abstract void save(Project project) throws IOException;

	/**
	 * 加载成员信息
	 * 
	 * @param project
	 *            工程对象
	 * @throws IOException
	 */
	public abstract Project load(Project project) throws IOException;

	protected XStream getXStream() {
		return PersistentUtil.getXStream();
	}

	/**
	 * Delegates to the singleton manager, so the same XStream gives XML or binary files depending
	 * on the manager's current type.
	 */
	protected Object loadEntity(XStream xs, File path) throws IOException {
		return ProjectPersistentManager.getManager().loadEntity(xs, path);
	}

	protected void saveEntity(XStream xs, Object entity, File path)
			throws IOException {
		ProjectPersistentManager.getManager().saveEntity(xs, entity, path);
	}

}
