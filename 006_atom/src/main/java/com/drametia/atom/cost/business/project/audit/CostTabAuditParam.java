/*
 * Names a set of cost table types and the ID path of their owner, inheriting value accumulation
 * from BaseAuditParam.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

// 取费程序的 审核参数
public class CostTabAuditParam extends BaseAuditParam {

	private List<String> costTabTypes = new ArrayList<String>();
	private String belongIDPath;

	public CostTabAuditParam(String name, List<String> costTabTypes, String belongIDPath) {
		super(name);
		// Copies the types into this object's own list, so later changes to the caller's list
		// don't reach it; empty input leaves the list empty.
		if (!CollectionUtil.isEmpty(costTabTypes)) {
			this.costTabTypes.addAll(costTabTypes);
		}
		this.belongIDPath = belongIDPath;
	}

	public List<String> getCostTabTypes() {
		return costTabTypes;
	}

	public String getBelongIDPath() {
		return belongIDPath;
	}

	public void setBelongIDPath(String belongIDPath) {
		this.belongIDPath = belongIDPath;
	}

}
