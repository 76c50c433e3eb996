/*
 * Answers fee and material questions from three sets: fixed reverse-coefficient and model-lock fee
 * keys in "prefix.name" form, and material codes loaded from config/RGMate.xml on the classpath.
 * getInstance lazily creates one shared instance and loads the material codes; a directly
 * constructed instance has an empty material set.
 */
package com.drametia.atom.constants.application;

import com.drametia.basic.config.xml.ConfigAssistant;

import java.util.HashSet;
import java.util.Set;

public class SystemParam {
	/**逆向系数项目名称加代号，只包括个别逆向系数的费用项 */
	private Set<String> reverseItems = new HashSet<String>();
	/**锁定模型系数的项目名称加代号 */
	private Set<String> modelLockItems = new HashSet<String>();
	/**费用标准为RG*的材料代号 */
	private Set<String> rgMates = new HashSet<String>();

	private static SystemParam instance = null;

	/**
	 * Not synchronized: two threads racing on the first call can each build and load an instance.
	 */
	public static SystemParam getInstance() {
		if (instance == null) {
			instance = new SystemParam();
			instance.loadRGMates();
		}
		return instance;
	}

	public SystemParam() {
		reverseItems.add("StepCost.文明施工费");
		reverseItems.add("StepCost.安全施工费");
		reverseItems.add("StepCost.临时设施费");
		reverseItems.add("StepCost.优质工程增加费");
		reverseItems.add("StepCost.安全文明施工费");

		modelLockItems.add("StepCost.安全文明施工费");
		modelLockItems.add("ZLJE.优质工程增加费");
	}

	/**
	 * 判断费用项是否为逆向系数
	 */
	public boolean isReverseItem(String feeName) {
		return reverseItems.contains(feeName);
	}
	
	public boolean isModelLockItem(String feeName) {
		return modelLockItems.contains(feeName);
	}

	@SuppressWarnings("rawtypes")
	private void loadRGMates() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class[] { Set.class });
		rgMates = (Set) ca.readConfig(SystemParam.class.getClassLoader().getResourceAsStream("config/RGMate.xml"));
	}

	public static boolean isOneOfReverseStyle(String reverseRateStyle) {
		return ("RevYes".equals(reverseRateStyle)
				|| "RevLock".equals(reverseRateStyle)
				|| "IN_CONTROLING".equals(reverseRateStyle));
	}

	public boolean isRGMate(String code) {
		// Codes are upper-cased before lookup, so "rg01" matches a stored "RG01"; null gives
		// false.
		return code == null ? false : rgMates.contains(code.toUpperCase());
	}
}
