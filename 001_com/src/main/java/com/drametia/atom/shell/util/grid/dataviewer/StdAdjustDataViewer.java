/*
 * Displays StdAdjustDataModel rows. The "name" column combines the model's name with a translated
 * form of its expression, and other columns go to the base viewer.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.shell.quotaconv.StdAdjTranslator;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

/**
 * <p>Title: StdAdjustDataViewer</p>
 * <p>Description: StdAdjustDataModel的DataViewer</p>
 */
public class StdAdjustDataViewer extends EasyDataViewer {
    /** 换行符 */
    private static final String WRAP_STRING = "\n  ";

    /** 标准调整的转换器 */
    private StdAdjTranslator translator = new StdAdjTranslator();



    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        StdAdjustDataModel sadm = (StdAdjustDataModel) obj;
        // The match ignores case, so "Name" and "NAME" also get the combined text.
        if ("name".equalsIgnoreCase(fieldName)) {
            return this.getListingName(sadm, false);
        }
        return super.getFieldValue(obj, fieldName);
    }
    



    

	private Object getListingName(StdAdjustDataModel stdAdjustDataModel,
			 boolean only) {
		String expr = stdAdjustDataModel.getExpr();
		// An expression containing ";", such as "7Y7;8Y4", is translated with ";" as separator.
		// Every other expression, including an empty or null one, is translated with "/". The
		// result is the name, a newline plus two spaces, then the translation.
		if ((!StringUtil.isStringEmptyOrNull(expr)) && expr.contains(";")) {
			// 表达式含分号时按分号分隔转换,如:7Y7;8Y4
			return stdAdjustDataModel.getName() + WRAP_STRING + translator.translate(expr, ";");
		} else {
			return stdAdjustDataModel.getName() + WRAP_STRING + translator.translate(expr, "/");
		}
	}
    
    
}
