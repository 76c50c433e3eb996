/*
 * Script type that also carries a Survey, read and replaced through these accessors.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IScript;

/**
 * 用于表示包含测量功能的公式涵数
 * 
 */
public interface ISurvey extends IScript {
	Survey getSurvey();

	void setSurvey(Survey survey);
}
