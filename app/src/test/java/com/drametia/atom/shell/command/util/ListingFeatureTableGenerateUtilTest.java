/*
 * Switching a listing's features to table mode with text made only of CRLF pairs must succeed and
 * leave the feature table null or empty.
 */
package com.drametia.atom.shell.command.util;

import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureShowModelCommand;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.junit.Test;

/**
 * 项目特征改为表格方式编辑：特征文本只有换行时得到空的特征表。
 */
public class ListingFeatureTableGenerateUtilTest {

	@Test
	public void onlyLineBreaksGiveAnEmptyTable() {
		final Project project = new Project();
		// The command runs with the project open as active. The helper is removed in finally so a
		// failed assertion does not leave it registered.
		ProjectHelper helper = CalcTestEnv.openAsActive(project);
		try {
			Listing listing = new Listing();
			assertTrue(new ModifyListingFeatureShowModelCommand(listing, true, "\r\n\r\n").execute().success());
			assertTrue(listing.getFeatureList() == null || listing.getFeatureList().isEmpty());
		} finally {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
		}
	}
}
