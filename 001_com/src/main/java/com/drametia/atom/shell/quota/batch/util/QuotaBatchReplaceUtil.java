/*
 * Finds replacement quotas through named translation schemes and applies the chosen replacements
 * to project quotas. genQuotaBatchReplaceModel gathers candidates from every given scheme for each
 * quota and builds one model per quota, proposing the first candidate. replaceQuotas writes each
 * model's new quota and quantity into the old quota, then recalculates once from the last replaced
 * quota's root. The scheme-aware overload also splits quotas into main and referencing ones by
 * their fall-effect links, and remaps fall-effect chapter and options through the schemes' data
 * around each replacement. It then deletes referencing quotas left without main quotas and
 * rebuilds fall effects for the main quotas. closeAllConnect releases the scheme connections held
 * by QuotaTranSchemesManager.
 */
package com.drametia.atom.shell.quota.batch.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.FallEffectLink;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.atom.shell.quota.batch.QuotaBatchReplaceMainComp;
import com.drametia.atom.shell.quota.batch.QuotaSelectDialog;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.FalleffectReplaceData;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 量价查询工具类
 */
public class QuotaBatchReplaceUtil {
	/**
	 * Separator of fall-effect option strings, used both to split them and to rejoin them.
	 */
	private static final String CONDTION_SPLIT_TOKEN = ";";
	public static String DIF_NAME = "名称有区别";
	public static String DIF_UNIT = "单位不同";
	public static String MUL_QUOTA = "多条定额对应";
	public static String USER_DEFINE = "用户自定义";

	public static String NEW_QUOTA_CODE = "newQuota.number";
	public static String NEW_QUOTA_NAME = "newQuota.name";
	public static String NEW_QUOTA_UNIT = "newQuota.unit";
	private static IQuotaService SERVICE = ServiceFactory.createService(IQuotaService.class);

	public static List<QuotaReplaceModel> getReplaceQuota(Quota quota, String scheme, boolean isSys) {
		// Returns null when no scheme of that name exists in the chosen system or user set, and
		// the caller treats this as having no candidates.
		QuotaTranScheme transScheme = QuotaTranSchemesManager.getInstance().getSchemeByName(scheme, isSys);
		if (transScheme == null) {
			return null;
		}
		return transScheme.findReplaceModel(quota.getCode(), quota.getQuotaDef());
	}

	/**
	 * 量价查询结果
	 *
	 * @param quotas
	 * @return
	 */
	public static List<QuotaBatchReplaceModel> genQuotaBatchReplaceModel(List<Quota> quotas, List<String> dbNames,
			boolean isSys) {
		// Unlike the 17 utility, empty input yields an empty list, and every quota produces a
		// model, including unmatched ones.
		List<QuotaBatchReplaceModel> models = new ArrayList<>();
		if (CollectionUtil.isEmpty(quotas)) {
			return models;
		}
		for (Quota oldQuota : quotas) {
			List<QuotaReplaceModel> allLstQuotaModels = new ArrayList<>();
			// Candidates from all schemes are concatenated in dbNames order, so the first scheme's
			// first candidate becomes the proposal. dbNames must be non-null whenever quotas is
			// non-empty.
			for (String dbName : dbNames) {
				List<QuotaReplaceModel> lstQuotaModel = getReplaceQuota(oldQuota, dbName, isSys);
				if (!CollectionUtil.isEmpty(lstQuotaModel)) {
					allLstQuotaModels.addAll(lstQuotaModel);
				}
			}
			if (CollectionUtil.isEmpty(allLstQuotaModels)) {
				QuotaBatchReplaceModel model = setQuotaBatchReplaceModel(oldQuota);
				models.add(model);
			} else {
				QuotaBatchReplaceModel model = setQuotaBatchReplaceModel(oldQuota, allLstQuotaModels);
				models.add(model);
			}
		}
		return models;
	}

	private static QuotaBatchReplaceModel setQuotaBatchReplaceModel(Quota oldQuota,
			List<QuotaReplaceModel> lstQuotaModel) {
		QuotaBatchReplaceModel model = new QuotaBatchReplaceModel();
		List<QuotaReplaceModel> quotaReplaceModels = new ArrayList<>(lstQuotaModel);
		QuotaReplaceModel quotaModel = lstQuotaModel.get(0);
		// When the detail is not found, the model keeps its candidates with a null new quota, and
		// replaceQuotas later skips such a model.
		QuotaDataModel replaceQuota = getQuotaDataModel(quotaModel);
		model.setRemark(quotaModel.getRemark());
		model.setChecked(true);
		model.setNewQuota(replaceQuota);
		model.setOldQuota(oldQuota);
		model.setLstNewQuota(quotaReplaceModels);
		// 定额库中查不到替换定额时不计算工程量
		if (replaceQuota != null) {
			setNewQty(oldQuota, model, quotaModel, replaceQuota.getUnit());
		}
		return model;
	}

	public static QuotaDataModel getQuotaDataModel(QuotaReplaceModel quotaReplaceModel) {
		return SERVICE.queryQuotaDetail(quotaReplaceModel.getNspec(), quotaReplaceModel.getNqno());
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
		// A coefficient wins over unit conversion; for example, qty 4 with coef 2.5 gives 10.
		if (quotaModel.getCoef() != null) {
			model.setNewQty(oldQuota.getQty() * quotaModel.getCoef());
		} else {
			double ratio = UnitSyncUtil.getRatio(quotaDataModelUnit, oldQuota.getCalcUnit());
			double newQty = oldQuota.getQty() * ratio;
			model.setNewQty(newQty);
		}
	}

	/**
	 * Always uses the unit ratio and ignores any coefficient, for callers that hold only the quota
	 * detail.
	 */
	public static void setNewQty(Quota oldQuota, QuotaBatchReplaceModel model, QuotaDataModel quotaModel) {
		double ratio = UnitSyncUtil.getRatio(quotaModel.getUnit(), oldQuota.getCalcUnit());
		double newQty = oldQuota.getQty() * ratio;
		model.setNewQty(newQty);
	}

	private static QuotaBatchReplaceModel setQuotaBatchReplaceModel(Quota oldQuota) {
		QuotaBatchReplaceModel model = new QuotaBatchReplaceModel();
		// An unmatched model is checked but has no new quota, so replaceQuotas skips it unless a
		// new quota is set later.
		model.setRemark("");
		model.setChecked(true);
		model.setOldQuota(oldQuota);
		return model;
	}

	public static void replaceQuotas(List<QuotaBatchReplaceModel> models) {
		if (CollectionUtil.isEmpty(models)) {
			return;
		}
		Quota target = null;
		for (QuotaBatchReplaceModel model : models) {
			Quota oldQuota = model.getOldQuota();
			QuotaDataModel newQuota = model.getNewQuota();
			// A model is skipped when it lacks an old quota, a new quota, or a new quota number.
			if (oldQuota == null || newQuota == null || StringUtil.isStringEmptyOrNull(newQuota.getNumber())) {
				continue;
			}
			replaceQuota(oldQuota, newQuota, model.getNewQty());
			// Only the last replaced quota is kept. One recalculation from its root covers the
			// batch, so quotas under another root are not recalculated by this call.
			target = oldQuota;
		}
		if (target == null) {
			return;
		}
		recalc(target);
	}

	public static void replaceQuotas(List<QuotaBatchReplaceModel> models, List<QuotaTranScheme> schemes) {
		if (CollectionUtil.isEmpty(models)) {
			return;
		}
		Quota target = null;
		// 处理主定额
		Set<Quota> mainQuotas = getMainQuotas(models);
		// 处理引用定额
		Set<Quota> refQuotas = getRefQuotas(models);
		// The map is built once before the loop, so every model is looked up against the same
		// scheme data.
		Map<String, FalleffectReplaceData> fallMap = genFallMap(schemes);
		for (QuotaBatchReplaceModel model : models) {
			Quota oldQuota = model.getOldQuota();
			QuotaDataModel newQuota = model.getNewQuota();
			if (oldQuota == null || newQuota == null || StringUtil.isStringEmptyOrNull(newQuota.getNumber())) {
				continue;
			}
			// 不是主定额，不处理
			if (!mainQuotas.contains(oldQuota)) {
				// Referencing quotas are not replaced directly. They are handled after the loop
				// once their main quotas have changed.
				continue;
			}
			// The key is read before replaceQuota and the remapped values are written after it.
			// This way the lookup uses the pre-replacement definition and chapter.
			prepareFalleffects(oldQuota, fallMap, model);
			replaceQuota(oldQuota, newQuota, model.getNewQty());
			// changeFalleffects writes the model's chapter and options unconditionally. When no
			// mapping matched, it writes whatever the model already held.
			changeFalleffects(oldQuota, model);
			target = oldQuota;
		}
		// 主定额定额替换，引用相关处理
		handleRefQuotas(refQuotas);
		// 处理递折相关，组装主定额
		redoFalleffect(mainQuotas);
		if (target == null) {
			return;
		}
		recalc(target);
	}

	/**
	 * 重新组装递折
	 *
	 * @param mainQuotas
	 */
	private static void redoFalleffect(Set<Quota> mainQuotas) {
		if (CollectionUtil.isEmpty(mainQuotas)) {
			return;
		}
		// The set is copied into a list because FallEffectOperator.redoFallEffect takes a list.
		List<Quota> list = new ArrayList<>(mainQuotas);
		FallEffectOperator.redoFallEffect(list);
	}

	/**
	 * 替换
	 *
	 * @param oldQuota
	 * @param model
	 */
	private static void changeFalleffects(Quota oldQuota, QuotaBatchReplaceModel model) {
		oldQuota.setFallEffectChapter(model.getFallEffectChapter()); // 新章节
		oldQuota.setFallEffectOptions(model.getFallEffectOption());
	}

	/**
	 * 处理引用定额
	 *
	 * @param refQuotas
	 */
	private static void handleRefQuotas(Set<Quota> refQuotas) {
		if (CollectionUtil.isEmpty(refQuotas)) {
			return;
		}
		// 已无主定额的引用定额，从所属节点删除
		for (Quota quota : refQuotas) {
			// Only referencing quotas whose main quota list is now empty are removed, and only
			// when their owner is a BaseItem.
			List<Quota> mainQuotas = quota.getMainQuotas();
			if (!CollectionUtil.isEmpty(mainQuotas)) {
				continue;
			}
			IBaseItem owner = quota.getOwner();
			if (owner instanceof BaseItem) {
				((BaseItem) owner).delete(quota);
			}
		}
	}

	/**
	 * 生成映射
	 *
	 * @param schemes
	 * @return
	 */
	private static Map<String, FalleffectReplaceData> genFallMap(List<QuotaTranScheme> schemes) {
		Map<String, FalleffectReplaceData> map = CollectionUtil.createMap();
		if (CollectionUtil.isEmpty(schemes)) {
			return map;
		}
		for (QuotaTranScheme scheme : schemes) {
			List<FalleffectReplaceData> falleffectDatas = scheme.getFalleffectDatas();
			if (CollectionUtil.isEmpty(falleffectDatas)) {
				continue;
			}
			for (FalleffectReplaceData data : falleffectDatas) {
				String key = getKey(data);
				// For duplicate keys the first scheme in the given order wins.
				if (!map.containsKey(key)) {
					map.put(key, data);
				}
			}
		}
		return map;
	}

	/**
	 * 查找递折
	 *
	 * @param oldQuota
	 * @param fallMap
	 */
	private static void prepareFalleffects(Quota oldQuota, Map<String, FalleffectReplaceData> fallMap,
			QuotaBatchReplaceModel model) {
		String key = getKey(oldQuota);
		if (!fallMap.containsKey(key)) {
			return;
		}
		// The model receives the mapped new section, plus the old options translated through the
		// entry's option map.
		FalleffectReplaceData data = fallMap.get(key);
		model.setFallEffectChapter(data.getNewSection());
		Map<String, String> optionMaps = data.getOptionMaps();
		String options = getReplaceOptions(oldQuota.getFallEffectOptions(), optionMaps);
		model.setFallEffectOption(options);
	}

	/**
	 * 获得匹配的option
	 *
	 * @param fallEffectOptions
	 * @param optionMaps
	 * @return
	 */
	private static String getReplaceOptions(String fallEffectOptions, Map<String, String> optionMaps) {
		// Null or empty options are returned unchanged.
		if (StringUtil.isStringEmptyOrNull(fallEffectOptions)) {
			return fallEffectOptions;
		}
		List<String> list = new ArrayList<>();
		// Each option is swapped through optionMaps when mapped or else kept, and each is followed
		// by ";". With map a→x, "a;b" becomes "x;b;", so a trailing separator always remains. Only
		// the whole string is trimmed, not each option.
		String[] options = fallEffectOptions.trim().split(CONDTION_SPLIT_TOKEN);
		for (String option : options) {
			if (optionMaps.containsKey(option)) {
				list.add(optionMaps.get(option));
				list.add(CONDTION_SPLIT_TOKEN);
			} else {
				list.add(option);
				list.add(CONDTION_SPLIT_TOKEN);
			}
		}// for
		return StringUtil.join(list, "");
	}

	private static String getKey(Quota quota) {
		// The key is definition, then "|", then chapter. A trailing ";" is dropped so "D|C;"
		// becomes "D|C". A null chapter formats as "null".
		String format = String.format("%s|%s", quota.getQuotaDef(), quota.getFallEffectChapter());
		if (format.endsWith(";")) {
			return format.substring(0, format.length() - 1);
		}
		return format;
	}

	private static String getKey(FalleffectReplaceData data) {
		// Keyed by the old section so it lines up with the chapter a quota holds before
		// replacement.
		return String.format("%s|%s", data.getQuotaDef(), data.getOldSection());
	}

	private static Set<Quota> getMainQuotas(List<QuotaBatchReplaceModel> models) {
		Set<Quota> quotas = new HashSet<Quota>();
		for (QuotaBatchReplaceModel model : models) {
			Quota quota = model.getOldQuota();
			// Main quotas are those with no link or whose link has no main quotas. getRefQuotas
			// takes exactly the other case, so the two sets split the models' quotas between them.
			FallEffectLink link = quota.getFallEffectLink();
			if (link != null && !CollectionUtil.isEmpty(link.getMainQuotas())) {
				continue;
			}
			quotas.add(quota);
		}
		return quotas;
	}

	private static Set<Quota> getRefQuotas(List<QuotaBatchReplaceModel> models) {
		Set<Quota> quotas = new HashSet<Quota>();
		for (QuotaBatchReplaceModel model : models) {
			Quota quota = model.getOldQuota();
			FallEffectLink link = quota.getFallEffectLink();
			if (link == null) {
				continue;
			}
			if (CollectionUtil.isEmpty(link.getMainQuotas())) {
				continue;
			}
			quotas.add(quota);
		}
		return quotas;
	}

	private static void recalc(CostItem target) {
		// Recalculation happens only when the root is a Project; otherwise nothing is
		// recalculated.
		IBaseItem root = target.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		project.calc();
	}

	private static void replaceQuota(Quota oldQuota, QuotaDataModel newQuota, double qty) {
		ListingInsertAndReplaceUtil.replaceDataViaDialog(oldQuota, newQuota);
		// The quantity is rounded with FormatUtil.roundDecimal and stored as the quantity
		// expression string. The reverse-price flag is then cleared.
		String qtyExpr = FormatUtil.roundDecimal(qty, -7);
		oldQuota.setQtyExpr(qtyExpr);
		oldQuota.setReversePrice(false);
	}

	public static void closeAllConnect() {
		QuotaTranSchemesManager.getInstance().closeSchemeConnect();
	}

	public static void setQuotaSelectDialog(QuotaBatchReplaceMainComp comp, QuotaBatchReplaceModel model) {
		QuotaDataModel newQuota = model.getNewQuota();
		// A temporary Quota holding only the code and definition lets the dialog show the current
		// proposal. It stays null when the model has no new quota, and the spec code is then null
		// too.
		Quota quota = null;
		if (newQuota != null) {
			quota = new Quota();
			quota.setCode(newQuota.getNumber());
			quota.setQuotaDef(newQuota.getSpec());
		}
		QuotaSelectDialog dialog = new QuotaSelectDialog(comp, quota);
		if (quota != null) {
			dialog.setSpecCode(quota.getQuotaDef());
		} else {
			dialog.setSpecCode(null);
		}
		dialog.open();
	}
}
