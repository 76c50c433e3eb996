/*
 * Builds replacement proposals that move quotas from the older quota sets onto their 17-set
 * equivalents. genQuotaReplaceModels keeps only quotas whose definition has an entry in specMap.
 * For each kept quota, genQuotaReplaceModel asks the replace service for candidates under "系统方案/"
 * plus the mapped name. With no code, no candidate, or no detail for the first candidate, the
 * quota gets an unmatched model. Otherwise genReplaceModel adopts the first candidate, scales the
 * quantity, and can append remarks. The two services and the remark tag are static state set once
 * in the static initializer.
 */
package com.drametia.atom.shell.quota.batch.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 旧定额转成17定额
 */
public class QuotaBatchReplace17Util {
	/**
	 * Maps an old quota definition code to the scheme name searched under the system scheme
	 * folder. TJ05 and ZS05 share one scheme, and any definition not listed is skipped.
	 */
	private static Map<String, String> specMap = new HashMap<String, String>();
	private static IQuotaService quotaService = null;
	private static IQuotaReplaceService replaceService = null;

	/**
	 * Prefix written into every remark segment built by getRemark.
	 */
	private static String REMARK_TAG = null;
	static {
		specMap.put("TJ05", "土建装饰05转17");
		specMap.put("ZS05", "土建装饰05转17");
		specMap.put("YL05", "园林05转17");
		specMap.put("SZ05", "市政05转17");
		specMap.put("AZ12", "安装12转17");

		quotaService = ServiceFactory.createService(IQuotaService.class);
		replaceService = ServiceFactory.createService(IQuotaReplaceService.class);

		REMARK_TAG = "旧定额转17定额";
	}

	/**
	 * 量价查询结果
	 *
	 * @param quotas
	 * @param needRemark-是否需要生成备注信息
	 * @return
	 */
	public static List<QuotaBatchReplaceModel> genQuotaReplaceModels(Project project, List<Quota> quotas,
			boolean needRemark) {
		// Empty or null input returns null rather than an empty list, so callers must check for
		// null.
		if (CollectionUtil.isEmpty(quotas)) {
			return null;
		}
		List<QuotaBatchReplaceModel> models = new ArrayList<>();
		for (Quota oldQuota : quotas) {
			String quotaDef = oldQuota.getQuotaDef();
			String dbName = specMap.get(quotaDef);
			// A quota with no mapped scheme produces no model at all, so the result can be shorter
			// than the input list.
			if (StringUtil.isStringEmptyOrNull(dbName)) {// 找不到
				continue;
			}
			QuotaBatchReplaceModel model = genQuotaReplaceModel(project, dbName, oldQuota, needRemark);
			models.add(model);
		}
		return models;
	}

	private static QuotaBatchReplaceModel genQuotaReplaceModel(Project project, String dbName, Quota oldQuota,
			boolean needRemark) {
		String code = oldQuota.getCode();
		if (StringUtil.isStringEmptyOrNull(code)) {
			return genNullReplaceModel(oldQuota, needRemark);
		}
		// The scheme path is "系统方案/" plus the mapped name, so a YL05 quota is looked up under
		// "系统方案/园林05转17".
		List<QuotaReplaceModel> quotaModels = replaceService.findReplaceModel(oldQuota.getCode(),
				oldQuota.getQuotaDef(), new StringBuilder("系统方案/").append(dbName).toString(), true);
		if (CollectionUtil.isEmpty(quotaModels)) {
			return genNullReplaceModel(oldQuota, needRemark);
		}
		return genReplaceModel(project, oldQuota, quotaModels, needRemark);
	}

	private static QuotaBatchReplaceModel genReplaceModel(Project project, Quota oldQuota,
			List<QuotaReplaceModel> lstQuotaModel, boolean needRemark) {
		QuotaBatchReplaceModel model = new QuotaBatchReplaceModel();
		// The model keeps a copy of every candidate, including the first, which is the one
		// actually adopted.
		List<QuotaReplaceModel> quotaReplaceModels = new ArrayList<>(lstQuotaModel);
		QuotaReplaceModel quotaModel = lstQuotaModel.get(0);
		QuotaDataModel replaceQuota = getQuotaDataModel(quotaModel);
		// If the quota service has no detail for the first candidate, the quota is reported
		// unmatched even when later candidates exist.
		if (replaceQuota == null) {
			return genNullReplaceModel(oldQuota, needRemark);
		}
		model.setRemark(quotaModel.getRemark());
		model.setChecked(true);
		model.setNewQuota(replaceQuota);
		model.setOldQuota(oldQuota);
		model.setLstNewQuota(quotaReplaceModels);
		setNewQty(oldQuota, model, quotaModel, replaceQuota.getUnit());
		// Without remarks, the remark copied from the candidate stays as it is.
		if (!needRemark) {
			return model;
		}

		// setRemark replaces the candidate remark with one built from the old quota's own remark
		// plus any difference notes. setMulRemark then appends the alternative codes to that
		// result, so the call order matters.
		setRemark(model, oldQuota, replaceQuota);

		setMulRemark(model, lstQuotaModel);
		return model;
	}

	/**
	 * 设置工程量
	 *
	 * @param oldQuota
	 * @param model
	 * @param quotaModel
	 * @param quotaDataModelUnit
	 */
	public static void setNewQty(Quota oldQuota, QuotaBatchReplaceModel model, QuotaReplaceModel quotaModel,
			String quotaDataModelUnit) {
		// A coefficient on the candidate takes priority over unit conversion: qty 10 with coef 0.5
		// gives 5. Otherwise the quantity is multiplied by the UnitSyncUtil ratio between the new
		// unit and the old calc unit.
		if (quotaModel.getCoef() != null) {
			model.setNewQty(oldQuota.getQty() * quotaModel.getCoef());
		} else {
			double ratio = UnitSyncUtil.getRatio(quotaDataModelUnit, oldQuota.getCalcUnit());
			double newQty = oldQuota.getQty() * ratio;
			model.setNewQty(newQty);
		}
	}

	public static QuotaDataModel getQuotaDataModel(QuotaReplaceModel quotaReplaceModel) {
		return quotaService.queryQuotaDetail(quotaReplaceModel.getNspec(), quotaReplaceModel.getNqno());
	}

	private static void setMulRemark(QuotaBatchReplaceModel replaceModel, List<QuotaReplaceModel> lstQuotaModel) {
		List<QuotaReplaceModel> newCodes = new ArrayList<>(lstQuotaModel);
		// The first candidate is already adopted, so only the rest are listed. Candidates A, B, C
		// yield "备选定额编码：B,C".
		newCodes.remove(0);
		if (CollectionUtil.isEmpty(newCodes)) {
			return;
		}
		if (newCodes.size() < 1) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (QuotaReplaceModel quotaReplaceModel : newCodes) {
			String nqno = quotaReplaceModel.getNqno();
			// A comma is written before every code except the first.
			if (count != 0) {
				sb.append(",");
			}
			count++;
			sb.append(nqno);
		}
		String msg = new StringBuilder("备选定额编码：").append(sb.toString()).toString();
		String remark = replaceModel.getRemark();
		replaceModel.setRemark(getRemark(remark, msg));
	}

	private static void setRemark(QuotaBatchReplaceModel replaceModel, Quota quota, QuotaDataModel quotaModel) {
		String remark = quota.getRemark();// 备注信息
		// Name and unit are compared separately, and each mismatch adds its own remark line.
		if (!StringUtil.sameStr(quota.getName(), quotaModel.getName())) {
			remark = getRemark(remark, "名称差异");
		}
		if (!StringUtil.sameStr(quota.getCalcUnit(), quotaModel.getUnit())) {
			remark = getRemark(remark, "单位差异");
		}
		replaceModel.setRemark(remark);
	}

	/**
	 * The model gets no new quota and setChecked is not called here.
	 */
	private static QuotaBatchReplaceModel genNullReplaceModel(Quota quota, boolean needRemark) {
		QuotaBatchReplaceModel replaceModel = new QuotaBatchReplaceModel();
		replaceModel.setOldQuota(quota);
		if (needRemark) {
			replaceModel.setRemark(getRemark(quota.getRemark(), "无匹配定额"));
		}
		return replaceModel;
	}

	private static String getRemark(String oldContent, String content) {
		String remark = StringUtil.getStringWhetherNull(oldContent);
		if (!StringUtil.isStringEmptyOrNull(remark)) {
			remark = new StringBuilder(remark).append("\n").toString();
		} else {
			remark = new StringBuilder(REMARK_TAG).append("@@").toString();
		}
		return new StringBuilder(remark).append(REMARK_TAG).append("：").append(content).toString();
	}

}
