/*
 * Minimal chain that saves and loads only the project and survey parts, with the save-thread flag
 * always false.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.mole.persistent.project.persist.ProjectPersist;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;
import com.drametia.support.progress.DefaultProgressTool;

import java.io.File;

public class SumProjectPersistent extends AbstractProjectPersistent {

	public SumProjectPersistent(File dest) {
		super(dest, false);
	}

	@Override
	public void addSubPersistent(File dest) {
		persists.add(new ProjectPersist(dest));

		persists.add(new ProjectSurveyPersist(dest));

		setProgressTool(new DefaultProgressTool());
	}
}
