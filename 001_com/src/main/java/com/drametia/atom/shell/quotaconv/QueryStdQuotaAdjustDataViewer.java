/*
 * Supplies the grid's cell values for standard adjustments, showing the name and a translated
 * expression; a non-null obj must be a StdAdjustDataModel.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

public class QueryStdQuotaAdjustDataViewer extends EasyDataViewer {

	private StdAdjTranslator translator = new StdAdjTranslator();
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj!=null){
			StdAdjustDataModel stdAdjustDataModel = (StdAdjustDataModel)obj;
			if("name".equalsIgnoreCase(fieldName))
				return stdAdjustDataModel.getName();
			else if("expr".equalsIgnoreCase(fieldName)) {
                String expr = stdAdjustDataModel.getExpr();
                // An empty expression or one without ';' is translated with '/' as the separator,
                // otherwise ';' is used; other field names and a null object give null.
                if (StringUtil.isStringEmptyOrNull(expr) || !expr.contains(";")) {
                    return translator.translate(expr, "/");
                }
				return translator.translate(expr, ";");
			}
		}
		
		return null;
	}

}
