/*
 * Builds the same chain as the default class but uses the 7.3 material and separate persists, and
 * constructing it sets the shared manager to XML entity files. Parts are saved and loaded in the
 * order they are added.
 */
package com.drametia.mole.persistent.impl;

import com.drametia.mole.persistent.inf.AbstractProjectPersistent;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.common.persist.ProjectExtendPersist;
import com.drametia.mole.persistent.project.persist.CostQuotaPersist;
import com.drametia.mole.persistent.project.persist.ProjectPersist;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;
import com.drametia.mole.persistent.project.persist7_3.MaterialPersist7_3;
import com.drametia.mole.persistent.project.persist7_3.SeparatePersist7_3;
import com.drametia.support.progress.DefaultProgressTool;

import java.io.File;

public class SystemProjectPersistent7_3 extends AbstractProjectPersistent {
	/**
	 * Protected so the 8.1 subclass can assign it in its own addSubPersistent. It has no
	 * initializer, since one would run after super() and clear the value.
	 */
	protected SeparatePersist7_3 specPersist;

	public SystemProjectPersistent7_3(File dest, boolean startThread) {
		super(dest, startThread);

		ProjectPersistentManager.getManager().setType("xml");
	}

	@Override
	public void addSubPersistent(File dest) {
		persists.add(new ProjectPersist(dest));

		persists.add(new ProjectSurveyPersist(dest));

		persists.add(new CostQuotaPersist(dest));

		persists.add(new MaterialPersist7_3(dest));

		specPersist = new SeparatePersist7_3(dest, startThread);//需要开启保存片段
		persists.add(specPersist);

		persists.add(new ProjectExtendPersist(dest));

		setProgressTool(new DefaultProgressTool());
	}

	/**
	 * Runs after construction, so the flag has to be passed by hand to the separate persist, which
	 * was given the earlier value when it was built.
	 */
	public void setStartSaveThread(boolean startThread) {
		super.setStartSaveThread(startThread);
		if (specPersist != null) {
			specPersist.setStartThread(startThread);
		}
	}

}
