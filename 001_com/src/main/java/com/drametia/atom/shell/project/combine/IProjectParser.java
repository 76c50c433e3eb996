/*
 * Declares a single parse step over a ProjectDataModel that returns a boolean result.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.transfer.project.model.ProjectDataModel;

/**
 *
 * 工程解析器
 *
 */
public interface IProjectParser {

	public boolean parse(ProjectDataModel dataModel);

}
