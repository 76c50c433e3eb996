/*
 * Label provider for the material-category tree. Every node gets the same icon. The text is the
 * chapter name for Chapter nodes and the name for MatePriceFix nodes, and any other element gets
 * no text.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class BaseMateTypeTreeLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		return ShareIcons.getIcons("history.gif");
	}

	@Override
	public String getText(Object element) {
		if(element instanceof Chapter){
			Chapter chapter = (Chapter)element;
			return chapter.getChapterName();
		}else if(element instanceof MatePriceFix){
			return ((MatePriceFix) element).getName();
		}
		return null;
	}

	
	
}
