/*
 * Marks a fixed set of survey entries read-only on any item that carries a survey.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class LockSurveyItemTransHandler extends AbsBaseItemTransHandler {

	@Override
	protected boolean canProc(BaseItem item) {
		return item instanceof ISurvey;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		// Names missing from a given survey are skipped, so the same list works for surveys that
		// hold only some of these entries.
		List<String> readOnlyTexts = CollectionUtil.createList("地市","区县","碎砾石","招标甲供材料费","取费层次","计价方式","费用定额","总建筑面积(㎡)","合同价","合同甲供材料费","总建筑面积","建筑面积");
		ISurvey surveyPro = (ISurvey) item;
		Survey survey = surveyPro.getSurvey();
		for(String text : readOnlyTexts){
			SurveyItem sItem = survey.getItemByName(text);
			if(sItem==null){
				continue;
			}
			sItem.setReadOnly(true);
		}
		return true;
	}

}
