/*
 * Builds the add-unit-project dialog for a project whose cost quota offers a single unit-project
 * type, then reads the spec-part check boxes the dialog lays out. The system option lists are
 * loaded first from the option file on the test classpath, because the dialog takes its default
 * part names from them. findGroup walks the dialog's widget tree to reach the Group that holds
 * those buttons.
 */
package com.drametia.atom.shell.views.projecttree;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.option.SystemOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 新增单位工程：分部模板取自程序目录中的系统选项文件（工程信息中的“类别+默认分部”）。
 */
public class UnitProjectAddDialogTest {

	/**
	 * Depth-first, in child order: returns the first Group found at any depth, or null when the
	 * tree holds none.
	 */
	private static Group findGroup(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Group) {
				return (Group) c;
			}
			if (c instanceof Composite) {
				Group found = findGroup((Composite) c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void defaultSpecPartsOfTheTypeComeFromTheShippedOptionFile() throws Exception {
		// Must run before the dialog is created; the classpath resource is turned into a
		// file-system path because loadOptionLists takes a path string.
		SystemOption.loadOptionLists(new File(getClass().getResource("/" + SystemOption.OPTION_FILE).toURI()).getPath());
		Option types = new Option("单位工程类别");
		types.addOptionItem("土建", "土建");
		CostQuota costQuota = new CostQuota();
		costQuota.addCondOption(types);
		Project project = new Project();
		project.setCostQuota(costQuota);

		Shell shell = new Shell(Display.getDefault());
		try {
			UnitProjectAddDialog dialog = new UnitProjectAddDialog(shell, "add", project);
			dialog.create();
			List<String> parts = new ArrayList<String>();
			// Every child of the group is cast to Button, so the group must hold only the part
			// check boxes.
			for (Control c : findGroup(dialog.getShell()).getChildren()) {
				parts.add(((Button) c).getText());
			}
			assertEquals(Arrays.asList("土石方工程"), parts);
		} finally {
			// Disposing the parent shell also disposes the dialog shell created under it.
			shell.dispose();
		}
	}
}
