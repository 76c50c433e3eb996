/*
 * Names the layers a report can be attached to, each with a code stored on report items and a
 * display name; declaration order is the print order used when sorting.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public enum ReportBelongTo {
	PROJECT_COVER("project_cover", "封面"), PROJECT_DESCRIPTION("project_description", "总说明"), PROJECT("project", "工程层"), SUBPROJECT(
			"subProject", "单项工程层"), UNITPROJECT("unitProject", "单位工程层"), UNITPROJECT_MATERIAL(
					"unitProject_material", "单位材料表"), PROJECT_MATERIAL(
							"project_material", "材料表");

	private String code;
	private String name;

	private ReportBelongTo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static List<ReportBelongTo> getBelongs(ReportBelongTo parent) {
		List<ReportBelongTo> result = new ArrayList<ReportBelongTo>();
		for (ReportBelongTo reportBelongTo : ReportBelongTo.values()) {
			String code = reportBelongTo.getCode();
			// Plain prefix match on codes, so PROJECT returns the cover, description, project and
			// project material constants, and UNITPROJECT also returns UNITPROJECT_MATERIAL.
			if (code.startsWith(parent.getCode())) {
				result.add(reportBelongTo);
			}
		}
		return result;
	}

	public boolean isBelongto(ReportBelongTo parent) {
		return getCode().startsWith(parent.getCode());
	}

	public static ReportBelongTo get(String code) {
		for (ReportBelongTo bt : ReportBelongTo.values()) {
			if (StringUtil.sameStr(bt.getCode(), code)) {
				return bt;
			}
		}
		// Returns null for a code matching no constant; the sorting action then falls back to
		// PROJECT.
		return null;
	}
}
