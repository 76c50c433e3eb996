/*
 * Contract for checking a ProjectDataModel with a message list, filling an existing model, or
 * creating a new one.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.transfer.project.model.ProjectDataModel;

import java.util.List;

public interface IProjectDataFiller {
	boolean isDataValid( ProjectDataModel pdm, List<String> msg );
	ProjectDataModel fill( ProjectDataModel pdm );
	ProjectDataModel create();
}
