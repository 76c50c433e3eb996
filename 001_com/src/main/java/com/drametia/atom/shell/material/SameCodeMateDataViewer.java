/*
 * Material grid reader that adds a select column tied to the current content node.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

public class SameCodeMateDataViewer extends MaterialDataViewer{
	private ProblemContent pContent;
	
	public ProblemContent getpContent() {
		return pContent;
	}

	public void setpContent(ProblemContent pContent) {
		this.pContent = pContent;
	}


	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// The checked row is the confirmed material, or the content's current material when none
		// is confirmed, compared by identity; with no content node set, the base viewer answers.
		if("select".equals(fieldName) && pContent != null){
			Material confirmMate = pContent.getConfirmMate();
			if(confirmMate != null){
				
				if(confirmMate == obj){
					return true;
				}else{
					return false;
				}
			}else{
				if(pContent.getContent().getMaterial() == obj){
					return true;
				}else{
					return false;
				}
			}
			
		}
		return super.getFieldValue(obj, fieldName);
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		// Checking a row makes its material the confirmation and asks for a full table refresh, so
		// the previously checked row is redrawn unchecked.
		if("select".equals(fieldName)){
			pContent.setConfimMate((Material)obj);
			return AbstractDataViewer.RefreshType.TABLE;
		}
		return super.setFieldValue(obj, fieldName, element);
	}
}
