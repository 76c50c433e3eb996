/*
 * Completes the summary array in place. It adds a zero entry for each top-level rule missing from
 * the array. It then creates or refreshes one "工程概况" entry whose items hold the project's survey
 * name and value pairs. ZBFXAction calls it after readProjectXML and writes the survey entry as
 * its own block.
 */
package com.drametia.mole.zbfx.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.zbfx.basic.model.Summary;

import java.util.List;

/**
 * 工程特征（GCTZ）整理：补齐规则中有而汇总结果中没有的指标（合价为零），并加入工程概况各项。
 */
public class GCTZTransfer {

	/** 工程概况一项的名称 */
	public static final String SURVEY_NAME = "工程概况";

	private GCTZTransfer() {
	}

	public static void loadGCTZ(Project project, JSONArray jsonArray, List<Summary> sumList) {
		if (jsonArray == null) {
			return;
		}
		if (sumList != null) {
			for (Summary summary : sumList) {
				// An array from readProjectXML with the same rules already has one entry per rule,
				// so nothing is added then. Entries added here have no slunit or items.
				if (find(jsonArray, summary.getName()) == null) {
					JSONObject json = new JSONObject();
					json.put("name", summary.getName());
					json.put("total", 0d);
					json.put("qty", 0d);
					jsonArray.add(json);
				}
			}
		}
		Survey survey = project == null ? null : project.getSurvey();
		if (survey == null || survey.getSurveyItems() == null) {
			return;
		}
		JSONArray items = new JSONArray();
		for (SurveyItem item : survey.getSurveyItems()) {
			// Survey items without a name are left out.
			if (item.getName() == null || item.getName().isEmpty()) {
				continue;
			}
			JSONObject json = new JSONObject();
			json.put("name", item.getName());
			// A null value becomes "" so the value cell is never null.
			json.put("value", item.getValue() == null ? "" : item.getValue());
			items.add(json);
		}
		JSONObject gctz = find(jsonArray, SURVEY_NAME);
		// An existing survey entry is reused and its items replaced, so repeated calls do not
		// duplicate it.
		if (gctz == null) {
			gctz = new JSONObject();
			gctz.put("name", SURVEY_NAME);
			jsonArray.add(gctz);
		}
		gctz.put("items", items);
	}

	private static JSONObject find(JSONArray jsonArray, String name) {
		for (Object object : jsonArray) {
			// A null name never matches, and the first entry with the name wins.
			if (object instanceof JSONObject && name != null && name.equals(((JSONObject) object).getString("name"))) {
				return (JSONObject) object;
			}
		}
		return null;
	}
}
