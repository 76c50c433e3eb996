/*
 * Keeps the AnalysisListComposite given to its constructor in a private field.
 */
package com.drametia.atom.shell.analysis.view;

public class AnalysisListlCompositeCtrl {
	private AnalysisListComposite analysisListComposite;
	
	public AnalysisListlCompositeCtrl (AnalysisListComposite analysisListComposite) {
		this.analysisListComposite=analysisListComposite;
	}
}
