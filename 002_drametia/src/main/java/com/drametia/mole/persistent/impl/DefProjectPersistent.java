/*
 * Builds the default project persistence chain, in which each part of a project is saved and
 * loaded by its own persist object under one folder. The base constructor calls addSubPersistent,
 * so the list is filled before this constructor switches the shared manager to XML.
 */
package com.drametia.mole.persistent.impl;

import com.drametia.mole.persistent.inf.AbstractProjectPersistent;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.common.persist.ProjectExtendPersist;
import com.drametia.mole.persistent.project.persist.CostQuotaPersist;
import com.drametia.mole.persistent.project.persist.MaterialPersist;
import com.drametia.mole.persistent.project.persist.ProjectPersist;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;
import com.drametia.mole.persistent.project.persist.SeparatePersist;
import com.drametia.support.progress.DefaultProgressTool;

import java.io.File;

public class DefProjectPersistent extends AbstractProjectPersistent {

	/**
	 * Kept so setStartSaveThread can forward the flag to it. It must have no initializer, because
	 * an initializer would run after super() and clear the reference that addSubPersistent set.
	 */
	private SeparatePersist specPersist;

	public DefProjectPersistent(File dest, boolean startThread) {
		super(dest, startThread);

		ProjectPersistentManager.getManager().setType("xml");
	}

	@Override
	public void addSubPersistent(File dest) {
		persists.add(new ProjectPersist(dest));

		persists.add(new ProjectSurveyPersist(dest));

		persists.add(new CostQuotaPersist(dest));

		persists.add(new MaterialPersist(dest));

		specPersist = new SeparatePersist(dest, startThread);
		persists.add(specPersist);

		persists.add(new ProjectExtendPersist(dest));

		// This comes after every add because setProgressTool only reaches the persists that are
		// already in the list.
		setProgressTool(new DefaultProgressTool());
	}

	public void setStartSaveThread(boolean startThread) {
		super.setStartSaveThread(startThread);
		if (specPersist != null) {
			specPersist.setStartThread(startThread);
		}
	}

}
