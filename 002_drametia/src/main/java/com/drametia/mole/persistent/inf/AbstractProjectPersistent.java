/*
 * Runs a list of part persisters as one project save or load and keeps their folder and progress
 * tool in step. Subclasses fill the list in addSubPersistent, which the constructor calls after
 * dest and startThread are set, so overrides can read both.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.progress.IProgressTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractProjectPersistent {
	protected File dest;//保存路径

	protected boolean startThread;//是否开启保存线程

	protected List<AbstractPersist> persists = new ArrayList<AbstractPersist>();

	public AbstractProjectPersistent(File dest, boolean startThread) {
		this.dest = dest;
		this.startThread = startThread;

		addSubPersistent(dest);
	}

	public List<AbstractPersist> getPersists() {
		return persists;
	}

	public void saveProject(Project project) throws IOException {
		for (AbstractPersist ap : persists) {
			ap.save(project);
		}
	}

	public Project loadProject() throws IOException {
		Project project = null;
		for (AbstractPersist ap : persists) {
			// Each part receives the Project returned by the part before it. The first part gets
			// null, and if the list is empty, null is returned.
			project = ap.load(project);
		}
		return project;
	}

	/**
	 * 获取保存地址
	 * 
	 * @return
	 */
	public File getDest() {
		return dest;
	}

	/**
	 * 设置保存地址
	 * 
	 * @param dest
	 */
	public void setDest(File dest) {
		this.dest = dest;

		for (AbstractPersist ap : persists) {
			ap.setFolderDest(dest);
		}
	}

	public void setProgressTool(IProgressTool progressTool) {
		for (AbstractPersist ap : persists) {
			ap.setProgressTool(progressTool);
		}
	}

	/**
	 * Only stores the flag. Parts already built keep the value they were given, so subclasses
	 * forward the change themselves.
	 */
	public void setStartSaveThread(boolean startThread){
		this.startThread = startThread;
	}

	public boolean isSaveStartThread() {
		return startThread;
	}
	
	public abstract void addSubPersistent(File dest);
}
