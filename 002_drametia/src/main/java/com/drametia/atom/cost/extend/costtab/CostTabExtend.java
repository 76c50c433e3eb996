/*
 * Holds the extension settings of a cost tab: calculation options, tab managers, policy
 * adjustments, schemes and a version string. All of them are set and read as plain properties, and
 * only the options have a lookup helper.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAdjust;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CostTabExtend {
	private List<CostTabOption> options;				// 算法设置
	private List<CostTabManagers> tabMngrs;
	private List<CostTabPolicyAdjust> costTabAdjusts;
	private List<CostTabScheme> costTabSchemes;
	private String version;
	public CostTabExtend() {
		super();
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<CostTabOption> getOptions() {
		return options;
	}
	public void setOptions(List<CostTabOption> options) {
		this.options = options;
	}
	
	/**
	 * Returns the first option whose type matches ignoring case, so with duplicate types the
	 * earlier entry wins. Returns null when the list is null or empty, the type is blank, or
	 * nothing matches.
	 */
	public CostTabOption getOptionByType(String type) {
		if (CollectionUtil.isEmpty(options) || StringUtil.isStringEmptyOrNull(type)) {
			return null;
		}
		for (CostTabOption opt : options) {
			if (type.equalsIgnoreCase(opt.getType())) {
				return opt;
			}
		}
		return null;
	}
	
	public List<CostTabManagers> getTabMngrs() {
		return tabMngrs;
	}

	public void setTabMngrs(List<CostTabManagers> tabMngrs) {
		this.tabMngrs = tabMngrs;
	}
	

	public List<CostTabPolicyAdjust> getCostTabAdjusts() {
		return costTabAdjusts;
	}

	public void setCostTabAdjusts(List<CostTabPolicyAdjust> costTabAdjusts) {
		this.costTabAdjusts = costTabAdjusts;
	}

	public List<CostTabScheme> getCostTabSchemes() {
		return costTabSchemes;
	}

	public void setCostTabSchemes(List<CostTabScheme> costTabSchemes) {
		this.costTabSchemes = costTabSchemes;
	}
}
