/*
 * Supplies the cost-quota files for bid import, keeping from the parent service's full list only
 * those CostQuotaUtil places after 2017.
 */
package com.drametia.mole.molemanager.serviceimpl;

import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.query.db4o.impl.CostQuotaFileServiceImpl;

import java.util.ArrayList;
import java.util.List;

//加载定额库 招标导入用定额库文件
public class BidCostQuotaFileServiceImpl extends CostQuotaFileServiceImpl{

	@Override
	public List<String> getCostQuotaFiles() {
		List<String> costQuotaFiles = super.getCostQuotaFiles();
		List<String> result = new ArrayList<String>();
		for (String cqFile : costQuotaFiles) {
			// Kept files stay in the parent's order; if none pass the year check, the result is
			// empty.
			if(CostQuotaUtil.isAfterCostQuotaYear(cqFile,2017)){
				result.add(cqFile);
			}
		}
		return result;
	}
	
	
}
