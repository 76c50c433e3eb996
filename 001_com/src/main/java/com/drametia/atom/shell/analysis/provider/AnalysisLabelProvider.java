/*
 * Supplies the text a JFace tree shows for analysis nodes: the node's content, or an empty string
 * when the content is null or the element is not a node.
 */
package com.drametia.atom.shell.analysis.provider;

import com.drametia.atom.cost.extend.analysis.AnalysisTreeNode;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Tree label provider: an AnalysisTreeNode shows its content text; anything else shows nothing.
 */
public class AnalysisLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof AnalysisTreeNode) {
			String content = ((AnalysisTreeNode) element).getContent();
			return content == null ? "" : content;
		}
		return "";
	}
}
