/*
 * Keeps a static, shared registry of project extension builders and runs each one on a project in
 * registration order. Duplicates are rejected through equals-based contains.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.inf.IProjectExtendBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProjectExtendBuilderManager {

	private static List<IProjectExtendBuilder> builderList = new ArrayList<>();

	public static void addProjectExtendBuilder(IProjectExtendBuilder extendBuilder) {
		if (!builderList.contains(extendBuilder))
			builderList.add(extendBuilder);
	}

	public static void BuildProjectExtend(Project project) {

		if (builderList != null) {
			for (IProjectExtendBuilder builder : builderList)
				builder.buildExtend(project);

			return;
		}

	}

}
