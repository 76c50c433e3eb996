/*
 * Runs a project load or save through a static, shared registry of extra persister classes. Each
 * registered class is created reflectively, given this object's destination folder, and then asked
 * to load or save the same project. Classes that cannot be created this way are skipped silently.
 * Classes must be registered with addPersist before load or save for them to take part.
 */
package com.drametia.mole.persistent.project.common.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.inf.AbstractPersist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 工程扩展持久化
 *
 */
public class ProjectExtendPersist extends AbstractPersist {


	public ProjectExtendPersist(File folderDest) {
		super(folderDest);
	}

	/**
	 * Shared by every instance; the contains check in addPersist keeps entries unique, and
	 * registration order is the order in which load and save run them.
	 */
	private static List<Class<? extends AbstractPersist>> extendPersitend = new ArrayList<Class<? extends AbstractPersist>>();

	public static void addPersist(Class<? extends AbstractPersist> persistType) {
		if (!extendPersitend.contains(persistType)) {
			extendPersitend.add(persistType);
		}
	}

	@Override
	public Project load(Project owner) throws IOException {
		// Both branches return owner unchanged; extension persisters are expected to fill it in
		// place, and the value their own load returns is ignored.
		if (!extendPersitend.isEmpty()) {
			for (Class<? extends AbstractPersist> persistType : extendPersitend) {
				try {
					// newInstance needs an accessible no-argument constructor; an
					// InstantiationException or IllegalAccessException skips just that class,
					// while an IOException from its load or save propagates and stops the
					// remaining classes.
					AbstractPersist persist = persistType.newInstance();
					persist.setFolderDest(getFolderDest());
					persist.load(owner);
				} catch (InstantiationException | IllegalAccessException e) {}
			}
			return owner;
		}
		return owner;
	}



	@Override
	public void save(Project project) throws IOException {
		if (!extendPersitend.isEmpty()) {
			for (Class<? extends AbstractPersist> persistType : extendPersitend) {
				try {
					AbstractPersist persist = persistType.newInstance();
					persist.setFolderDest(getFolderDest());
					persist.save(project);
				} catch (InstantiationException | IllegalAccessException e) {}
			}
		}

	}


}
