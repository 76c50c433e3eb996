/*
 * Implements ICostTabExtend by forwarding both calls to the shared CostTabExtendHandle instance;
 * only the EJG policy path is exposed, which applies or undoes the EJG file and returns its cached
 * copy.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.atom.cost.business.project.policy.PolicyFile;

public class CostTabExtendImpl implements ICostTabExtend {

	@Override
	public void dealEJG(Project project, boolean excute) {
		CostTabExtendHandle.getInstance().dealEJG(project, excute);
	}

	@Override
	public PolicyFile getEJGCostTabExtend(String costQuotaName) {
		return CostTabExtendHandle.getInstance().getEJGCostTabExtend(costQuotaName);
	}

}
