/*
 * Shows a Rule row's text for the "text" column and leaves all other columns to the base viewer.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * <p>Title: RuleDataViewer.java</p>
 * <p>Description: 规则的DataViewer</p>
 */
public class RuleDataViewer extends EasyDataViewer {
	private static final String CODE_AND_NAME = "text";

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// The cast assumes every row passed to this viewer is a Rule.
		Rule rule = (Rule) obj;
		if (CODE_AND_NAME.equals(fieldName)) {
			return rule.getText();
		}
		return super.getFieldValue(obj, fieldName);
	}
}
