/*
 * Content provider that turns a Survey input into its list of survey items before
 * LevelContentProvider builds the root elements; any other input passes through unchanged.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.basic.ui.grid.contentprovider.LevelContentProvider;

public class SummaryItemContentProvider extends LevelContentProvider {
	/**
	 * @see ITreeContentProvider#getElements(java.lang.Object)
	 */	
	@Override
	public Object[] getElements(Object input) {
		if(input instanceof Survey) {
			input = ((Survey)input).getSurveyItems();
		}
		return super.getElements(input);
	}
}
