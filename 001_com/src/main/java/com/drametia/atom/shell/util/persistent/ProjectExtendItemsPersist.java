/*
 * Loads and saves a project's report scheme extension item as DefaultScheme.xml in the destination
 * folder given to the base class.
 */
package com.drametia.atom.shell.util.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractPersist;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProjectExtendItemsPersist extends AbstractPersist {

	private static final String FILE_NAME="DefaultScheme.xml";

	public ProjectExtendItemsPersist(File folderDest) {
		super(folderDest);
	}

	public ProjectExtendItemsPersist() {
		super();
	}


	public Project load(Project project) throws IOException {

		// xml filepath
		File filePath=new File(getFolderDest(), FILE_NAME);
		// A missing file leaves the project unchanged. Each load appends one more item, so loading
		// the same project twice adds the item twice.
		if (filePath.exists()) {
			Object extendItem=PersistentUtil.loadFromXML((filePath));
			project.getExtendItems().add(extendItem);
		}

		return project;
	}

	public void save(Project project) throws IOException {
		List<Object> lstExtendItems=project.getExtendItems();
		if (lstExtendItems.isEmpty()) {
			return;
		}
		// Only the first ReportSchemeItem is written, and later ones are ignored. If the list
		// holds none, no file is written and any existing one is kept.
		for (Object extendItem : lstExtendItems) {
			// 只保存第一个报表方案
			if (extendItem instanceof ReportSchemeItem) {
				PersistentUtil.saveToXML(extendItem, new File(getFolderDest(), FILE_NAME));
				return;
			}
		}
	}

}
