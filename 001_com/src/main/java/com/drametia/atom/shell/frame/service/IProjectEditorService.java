/*
 * Contract for a project editor: its view id and a per-project schema key, which the default
 * method turns into a layout file name.
 */
package com.drametia.atom.shell.frame.service;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.project.Project;

public interface IProjectEditorService {

	public String getProjectEditorID();
	
	public default String getProjectLayoutSchema(Project p, Rule schemaRule) {
		String schemaKey = getSchemaKey(p);
		CondSet cs = new CondSet("", "");
		cs.addCond("cond", schemaKey, "");
		// The key is the value of one condition named "cond"; a conclusion X gives "X.xml".
		String conclusion = schemaRule.getConclusion(cs);
		return conclusion + ".xml";
	}
	
	public String getSchemaKey(Project p);
}
