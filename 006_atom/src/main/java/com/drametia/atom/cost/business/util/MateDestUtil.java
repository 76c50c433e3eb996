/*
 * Holds one process-wide current material destination, which material-code lookups read through
 * current(). Registering a project switches it to that project's source, while unregistering or
 * registering null resets it to the default. The project's source key comes from its parameters,
 * or from the survey item "材料库", and the derived key is written back.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.StringUtil;

public class MateDestUtil {
	
	private static MateDest CURRENT = MateDest.defaultDest();
	
	/**
	 * 按传入的材料类型转换当前的 MateDest
	 * @param mateType
	 * @return MateDest
	 */
	public static MateDest current(char mateType) {
		return CURRENT.castTypeTo(mateType);
	}
	
	public static void regDestFrom(Project project){
		if(project==null){
			//为空重置为默认
			CURRENT = MateDest.defaultDest();
		} else {
			CURRENT = createDestFrom(project);
		}
	}

	public static MateDest createDestFrom(Project project) {
		return getMateDestFrom(project);
	}
	
	public static MateDest getMateDestFrom(Project project) {
		String sourceKey = project.getProjectParam().getStringParam("materialSourceKey");
		if (StringUtil.isStringEmptyOrNull(sourceKey)) {
			String valueFromSurvey = project.getSurvey().getItemByName("材料库").getValue();
			sourceKey = MateDest.MateDB.getKey(valueFromSurvey);
			// Once a non-empty key is stored, later calls read it from the parameters and skip the
			// survey.
			project.getProjectParam().setStringParam("materialSourceKey", sourceKey);
		}
		return new MateDest(sourceKey); 
	}
	
	public static void unregDestFrom(Project project){
		CURRENT = MateDest.defaultDest();
	}

	public static void setCurrentMateDest(MateDest mateDest) {
		CURRENT = mateDest;
	}
}
