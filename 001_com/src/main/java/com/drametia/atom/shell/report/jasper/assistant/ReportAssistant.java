/*
 * Finds, replaces and tests for the print scheme stored among a project's extend items, marking
 * whichever scheme it returns as the project scheme.
 */
package com.drametia.atom.shell.report.jasper.assistant;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ReportAssistant {
	public static ReportSchemeItem getProjectScheme(Project project) {
		List<Object> extendItems = project.getExtendItems();
		if (CollectionUtil.isEmpty(extendItems)) {
			return null;
		}

		ReportSchemeItem prjScheme = null;
		// There is no break, so with several scheme items the last one wins; reading also sets its
		// remark and flag, so even containProjectScheme changes it.
		for (Object object : extendItems) {
			if (object instanceof ReportSchemeItem) {
				prjScheme = (ReportSchemeItem) object;
			}
		}
		if (prjScheme != null) {
			prjScheme.setRemark("工程打印方案");
			prjScheme.setProjectScheme(true);
		}
		return prjScheme;
	}

	public static boolean containProjectScheme(Project project) {
		ReportSchemeItem projectScheme = getProjectScheme(project);
		if (projectScheme != null) {
			return true;
		}
		return false;
	}

	public static void setProjectScheme(Project project, ReportSchemeItem schemeItem) {
		ReportSchemeItem projectScheme = getProjectScheme(project);
		// Only the scheme returned above is removed before the new one is appended.
		if (projectScheme != null) {
			project.getExtendItems().remove(projectScheme);
		}
		project.getExtendItems().add(schemeItem);
		project.setDirty(true);
	}
}
