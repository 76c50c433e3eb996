/*
 * Keeps the AnalysisDetailComposite given to its constructor in a private field.
 */
package com.drametia.atom.shell.analysis.view;

public class AnalysisDetailCompositeCtrl {
	private AnalysisDetailComposite analysisDetailComposite;

	public AnalysisDetailCompositeCtrl (AnalysisDetailComposite analysisDetailComposite) {
		this.analysisDetailComposite=analysisDetailComposite;

	}
}
