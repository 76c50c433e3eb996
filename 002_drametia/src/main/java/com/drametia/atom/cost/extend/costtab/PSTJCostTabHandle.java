/*
 * Loads and caches per-quota adjustment data and answers the two adjustment queries with it. A
 * cost quota name selects a tjCostTab.xml file under that quota's directory, which readData maps
 * onto PSTJCostTab, its adjust entries and the policy classes. getCostTabExtend reads each name
 * once and keeps the result in a static map, null included. getRGTJCostTab takes the quota name
 * from the caller, while getRGTJJC finds the Project at the item's root and uses that project's
 * quota name. Both then pass the work on to PSTJCostTab.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.policy.CostTabPolicy;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAddFee;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAddFeeBase;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyBaseExprReplace;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyRemoveFee;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyRemoveFeeBase;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 费用表扩展管理类
 */
public class PSTJCostTabHandle {

	/**
	 * Created on the first getInstance call; the constructor puts a new, empty map into the static
	 * cache.
	 */
	private static PSTJCostTabHandle instance = null;
	
	private static String FILE_NAME = "tjCostTab.xml";
	
	//缓存各费用定额的费用调整列表
	private static Map<String, PSTJCostTab> costTabExts;
	
	/**
	 * @return
	 */
	public static PSTJCostTabHandle getInstance() {
		if (instance == null) {
			instance = new PSTJCostTabHandle();
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	private PSTJCostTabHandle() {
		costTabExts = new HashMap<String, PSTJCostTab>();
	}
	
	/**
	 * 从xml文档读取数据
	 * @param costQuotaName
	 * @return
	 */
	private PSTJCostTab readData(String costQuotaName) {
		// The path is the quota root path, then the quota name as a subdirectory, then the file
		// name. A missing file gives null and nothing is parsed.
		String filePath = SystemPathInfo.getCostQuatoFilePath() + costQuotaName + "/" + FILE_NAME;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.addLoaderByClass(new Class[] { PSTJCostTabHandle.class });
		// The aliases tie XML element names to these classes. autoMark registers the same classes
		// plus the CostTabPolicy base, so the listed policy kinds are read under those element
		// names.
		assistant.alias(PSTJCostTab.class, "newCostTab");
		assistant.alias(PSTJCostTabAdjust.class, "COSTTABPOL");
		assistant.alias(CostTabPolicyBaseExprReplace.class, "CTPBER");
		assistant.alias(CostTabPolicyAddFeeBase.class, "CTPAFB");
		assistant.alias(CostTabPolicyAddFee.class, "CTPAF");
		assistant.alias(CostTabPolicyRemoveFee.class, "CTPRF");
		assistant.alias(CostTabPolicyRemoveFeeBase.class, "CTPRFB");
		assistant.autoMark(new Class[] {PSTJCostTab.class,PSTJCostTabAdjust.class,CostTabPolicy.class,
										CostTabPolicyBaseExprReplace.class,CostTabPolicyAddFeeBase.class,
										CostTabPolicyAddFee.class,CostTabPolicyRemoveFee.class,
										CostTabPolicyRemoveFeeBase.class});
		// A parsed object that is not a PSTJCostTab would fail the cast below.
		Object object = assistant.readConfig(filePath);
		if (object == null) {
			return null;
		}
		return (PSTJCostTab) object;
	}
	
	/**
	 * 检查费用定额是否含有费用表扩展数据
	 * @param costQuotaName
	 * @return
	 */
	public boolean hasCostTabExtend(String costQuotaName) {
		PSTJCostTab costTabExt = getCostTabExtend(costQuotaName);
		if (costTabExt != null) {
			return true;
		}
		return false;
	}
	/**
	 * 获取费用模板扩展
	 * @param costQuotaName 费用定额名
	 * @return 费用模板
	 */
	private PSTJCostTab getCostTabExtend(String costQuotaName) {
		// 如果不包含
		if (!costTabExts.containsKey(costQuotaName)) {
			// Presence is checked with containsKey rather than a null value, so a quota without a
			// file is stored as null and its file is not read again.
			costTabExts.put(costQuotaName, readData(costQuotaName));
		}
		return costTabExts.get(costQuotaName);
	}
	
	/**
	 * 获取调整后的费用表
	 * @param costQuotaName
	 * @param type
	 * @param costTab
	 * @return
	 */
	public CostTab getRGTJCostTab(String costQuotaName, String type, CostTab costTab) {
		if (StringUtil.isStringEmptyOrNull(costQuotaName)) {
			return null;
		}
		PSTJCostTab costTabExtend = getCostTabExtend(costQuotaName);
		if (costTabExtend == null) {
			return null;
		}
		return costTabExtend.getTJCostTab(type, costTab);
	}
	
	/**
	 * 基础增减费
	 * @param costItem
	 * @param projParam
	 * @param type
	 * @param costTab
	 * @return
	 */
	public Tuples<String, Double> getRGTJJC(CostItem costItem, IProjectParam projParam, String type, CostTab costTab) {
		if (costItem == null) {
			return null;
		}
		IBaseItem root = costItem.getRoot();
		// Only items under a Project are handled. getJCRGFDynamicIndex must also return a value; a
		// null index returns null before any file is read.
		if (!(root instanceof Project)) {
			return null;
		}
		Project project = (Project) root;
		ProjectParam projectParam = (ProjectParam) project.getProjectParam();
		Double jczs = projectParam.getJCRGFDynamicIndex();
		if (jczs == null) {
			return null;
		}
		// The quota name comes from the project rather than from a parameter. The caller's
		// projParam is passed on and used for the recalculation.
		PSTJCostTab costTabExtend = getCostTabExtend(project.getCostQuotaName());
		if (costTabExtend == null) {
			return null;
		}
		return costTabExtend.getTJJC(costItem, projParam, type, costTab);
	}
}
