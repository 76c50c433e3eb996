/*
 * Supplies a JFace tree viewer with its structure. The input List becomes the top-level elements,
 * and each AnalysisTreeNode yields its children list and its parent. Any other object is treated
 * as a leaf with no parent.
 */
package com.drametia.atom.shell.analysis.provider;

import com.drametia.atom.cost.extend.analysis.AnalysisTreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AnalysisContentProvider implements ITreeContentProvider{

	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

	@SuppressWarnings("rawtypes")
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			List list = (List) inputElement;
			return list.toArray();
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement == null) return null;
		
		if (parentElement instanceof List) {
			List list = (List) parentElement;
			return list.toArray();
		}
		else if (parentElement instanceof AnalysisTreeNode) {
			AnalysisTreeNode fee = (AnalysisTreeNode) parentElement;
			return fee.getChildren() != null? fee.getChildren().toArray() : null;
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		if(element == null) return null;
		if(element instanceof AnalysisTreeNode){
			AnalysisTreeNode fee = (AnalysisTreeNode)element; 
			return fee.getParent();
		}

		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element == null) return false;
		if(element instanceof AnalysisTreeNode){
			AnalysisTreeNode fee = (AnalysisTreeNode)element; 
			return (fee.getChildren() != null && fee.getChildren().size() > 0)? true : false;
		}

		return false;
	}
}
