/*
 * Fills in quota codes for quotas that have none, using only spec options whose names start with
 * "17". autoSetQuota17 turns the project options into a map from unit-type key to spec names. For
 * each uncoded quota, matchQuota17 translates those names to spec codes, tries an exact name
 * lookup through the service, and falls back to keyword matching against a per-spec cache held in
 * static fields. A match is applied through QuotaContentGenerator, and the batch ends with a
 * crushed-stone adjustment. matchQuota17 must refresh quotaMatchPos before matchByKeyword17 runs,
 * because the keyword tie-break reads it.
 */
package com.drametia.atom.cost.extend.quota.match;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按"17"开头的专业配置自动套取定额
 */
public class AutoSetQuota17Util {
	/**
	 * Keyword models per spec code, each with its key split on single spaces. The map is built on
	 * keyword matches for spec codes not yet loaded and reused by later calls.
	 */
	private static Map<String, List<QuotaMatchModel>> quotaMatch;
	/**
	 * Maps each spec code to its index in the spec code list of the latest matchQuota17 call; it
	 * is rebuilt on every call and read only by the keyword tie-break, where a lower index means a
	 * preferred spec.
	 */
	private static Map<String, Integer> quotaMatchPos;
	/**
	 * Created once when the class loads and shared by every static method here.
	 */
	private static IQuotaMatchService service = ServiceFactory
			.createService(IQuotaMatchService.class);

	/**
	 * Returns how many quotas QuotaContentGenerator reported as set, not how many were matched.
	 */
	public static int autoSetQuota17(List<Quota> quotas) {
		int autoSetSize = 0;
		if (CollectionUtil.isEmpty(quotas)) {
			return autoSetSize;
		}
		// Without any quota options there is nothing to match against, and the method returns 0
		// before the crushed-stone step runs.
		List<Option> optionList = SystemOption.getOptionList("工程信息").getOptionListByType("quota");
		if (CollectionUtil.isEmpty(optionList)) {
			return 0;
		}
		Map<String, List<String>> specMap = transformFrom(optionList);

		// Quotas that already carry a code are left untouched, so running again over the same list
		// only retries the uncoded ones.
		for (Quota quota : quotas) {
			if (!StringUtil.isStringEmptyOrNull(quota.getCode())) {
				continue;
			}
			Tuple<String, String> tuple = matchQuota17(quota, specMap);
			if (tuple == null) {
				continue;
			}
			// The code is written before QuotaContentGenerator runs and stays even when that call
			// returns false, so such a quota is skipped on any later run but is not counted here.
			quota.setCode(tuple.left());
			boolean flag = QuotaContentGenerator.autoSetQuota(tuple.left(), tuple.right(), quota);
			if (flag) {
				autoSetSize++;
			}
		}
		// Runs over the whole list, including quotas that were coded beforehand or left unmatched.
		handleConcrete(quotas);
		return autoSetSize;
	}

	/**
	 * 自动套取定额
	 * 
	 * @param quota
	 * @param specMap
	 * @return Tuple<String 专业, String 定额编号>
	 */
	public static Tuple<String, String> matchQuota17(Quota quota, Map<String, List<String>> specMap) {
		if (quota == null) {
			return null;
		}
		// 需要查询的专业代码
		List<String> specCodes = getSpecCodes17(quota.getOwnerByClass(UnitProject.class), specMap);
		if (CollectionUtil.isEmpty(specCodes)) {
			return null;
		}
		// Must run before the keyword match, which ranks equal-length keys by these positions.
		buildPosition(specCodes);

		String name = quota.getName().trim();
		List<QuotaMatchModel> result = new ArrayList<>();
		// 完全匹配
		if (!CollectionUtil.isEmpty(specCodes)) {
			// All whitespace is removed, so both the exact lookup and the keyword containment test
			// see "C15 混凝土" as "C15混凝土".
			name = name.replaceAll("\\s", "");
			List<QuotaMatchModel> newQuotas_17 = service.queryNewQuotas17(specCodes, name);
			if (!CollectionUtil.isEmpty(newQuotas_17)) {
				result.addAll(newQuotas_17);
			}
		}
		// No exact hit falls through to keyword matching; a single hit is taken as it is.
		if (CollectionUtil.isEmpty(result)) {
			// 关键字匹配
			return matchByKeyword17(specCodes, name);
		} else if (result.size() > 1) {
			// 如果定位到的定额大于1，则判断当前科目中是否有同一个定额
			String code = quota.getOwnerByClass(Listing.class).getCode();
			// Several exact hits are narrowed by asking the service for a quota of the same name
			// under the owning listing's code; if none is found, the first exact hit is used.
			Tuple<String, String> tuple = matchBySameName(name, code);
			if (tuple != null) {
				return tuple;
			}
		}
		QuotaMatchModel model = result.get(0);
		return new Tuple<String, String>(model.getSpec(), model.getCode());
	}

	/**
	 * For a code listed twice, the later put wins, so that code ranks by its last index.
	 */
	private static void buildPosition(List<String> specCodes) {
		quotaMatchPos = new HashMap<>();
		for (int i = 0; i < specCodes.size(); i++) {
			quotaMatchPos.put(specCodes.get(i), i);
		}
	}

	// 对专业科目进行转换
	private static Map<String, List<String>> transformFrom(List<Option> optionList) {
		// Keeps only options whose name starts with "17". A global parameter named like the option
		// replaces the option's own name list with a ";"-separated list, so "A;B" gives ["A",
		// "B"].
		Map<String, List<String>> map = CollectionUtil.createMap();
		for (Option option : optionList) {
			String name = option.getName();
			if (StringUtil.isStringEmptyOrNull(name) || !name.startsWith("17")) {
				continue;
			}
			String property = GlobalParams.getParams().getProperty(name);
			List<String> list = new ArrayList<>();
			if (StringUtil.isStringEmptyOrNull(property)) {
				option.getNameList(list);
			} else {
				list = CollectionUtil.asList(property.split(";"));
			}
			// The first kept option is also stored under the null key, which getSpecCodes17 uses
			// when a quota has no owning unit project.
			if (map.isEmpty()) {
				// 默认专业
				map.put(null, list);
			}
			map.put(name, list);
		}
		return map;
	}

	/**
	 * 对批量定额关联中的碎砾石调整做特殊处理
	 * 
	 * @param quotas
	 */
	private static void handleConcrete(List<Quota> quotas) {
		// 确定项目是否已创建测算信息
		Quota quota = quotas.get(0);
		// The list is non-empty here because autoSetQuota17 returns early otherwise; only the
		// first quota's root decides which project survey applies to the whole batch.
		IBaseItem root = quota.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		Survey survey = project.getSurvey();
		if (survey == null) {
			return;
		}
		// 获取碎砾石设置
		SurveyItem si = survey.getItemByName("碎砾石");
		if (si == null) {
			return;
		}
		// 如果碎砾石设置为空或为定额默认，则直接返回
		String value = si.getValue();
		// An empty value or the quota default means no stone adjustment is applied.
		if (StringUtil.isEmpty(value) || "定额默认".equals(value)) {
			return;
		}
		// 从定额集合中过滤出能处理砼调整的定额
		List<BaseItem> concretes = new ArrayList<>();
		// Only quotas whose name yields a concrete description from ConcreteAdjustUtil are passed
		// on for the stone change.
		for (Quota conQuota : quotas) {
			if (ConcreteAdjustUtil.getQuotaConDescription(conQuota.getName()) != null) {
				concretes.add(conQuota);
			}
		}
		StoneAdjustDealer.getInstance().doStoneChange(concretes, value);
	}

	/**
	 * 获取单位工程对应的定额专业代码，key值为"17"加unitProject的unitProjectType
	 */
	private static List<String> getSpecCodes17(UnitProject unitProject, Map<String, List<String>> specMap) {
		// With no owning unit project, the default list under the null key is used; otherwise the
		// key is "17" plus the unit type, so type "03" looks up "1703". A missing key yields null
		// and so no match.
		if (unitProject == null) {
			return transName2Code(specMap.get(null));
		}
		String unitType = unitProject.getUnitProjectType();
		return transName2Code(specMap.get("17" + unitType));
	}

	/**
	 * Keeps the input order, which becomes each spec's rank in quotaMatchPos; returns null rather
	 * than an empty list when there are no names.
	 */
	private static List<String> transName2Code(List<String> specNames) {
		if (CollectionUtil.isEmpty(specNames)) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String specName : specNames) {
			result.add(QuotaDefSingleton.getQuotaDBCode(specName));
		}
		return result;
	}

	/**
	 * 关键字匹配
	 * 
	 * @param specCodes
	 * @param name
	 * @return Tuple<String 专业, String 定额编号>
	 */
	private static Tuple<String, String> matchByKeyword17(List<String> specCodes, String name) {
		// The cache is extended, not rebuilt, whenever it lacks any of the requested specs.
		if (quotaMatch == null || !quotaMatch.keySet().containsAll(specCodes)) {
			buildKeyMatchMap(specCodes);
		}
		List<QuotaMatchModel> tempList = new ArrayList<>();
		for (String spec : specCodes) {
			List<QuotaMatchModel> quotaList = quotaMatch.get(spec);
			// An empty model list for any spec ends the search with null, dropping matches already
			// found for earlier specs.
			if (CollectionUtil.isEmpty(quotaList)) {
				return null;
			}
			for (QuotaMatchModel quotaMatch : quotaList) {
				String[] qkeys = quotaMatch.getKeys();
				boolean judge = true;
				// A model matches when the name contains every key piece, in any order and at any
				// position; pieces "垫层" and "C15" both occur in "C15混凝土垫层".
				for (int j = 0; j < qkeys.length; j++) {
					if (!name.contains(qkeys[j])) {
						judge = false;
						break;
					}
				}
				if (judge) {
					tempList.add(quotaMatch);
				}
			}
		}
		if (CollectionUtil.isEmpty(tempList)) {
			return null;
		} else if (tempList.size() == 1) {
			QuotaMatchModel result = tempList.get(0);
			return new Tuple<String, String>(result.getSpec(), result.getCode());
		} else {
			// Starts from the first candidate. A later candidate replaces it when its key is
			// longer both with and without spaces, or, when raw key lengths are equal, when its
			// spec sits earlier in specCodes. For example, "混凝土 垫层" (6 chars) beats "垫层" (2), and
			// of two 4-char keys from specs at positions 1 and 0, the position-0 one is picked.
			QuotaMatchModel result = tempList.get(0);
			if (tempList.size() > 1) {
				List<QuotaMatchModel> subList = tempList.subList(1, tempList.size());
				for (QuotaMatchModel model : subList) {
					String modelKey = model.getKey();
					String resultKey = result.getKey();
					if (modelKey.length() > resultKey.length()
							&& modelKey.replace(" ", "").length() > resultKey.replace(" ", "").length()) {
						result = model;
					}
					if (modelKey.length() == resultKey.length()) {
						if (quotaMatchPos.get(model.getSpec()) < quotaMatchPos.get(result.getSpec())) {
							result = model;
						}
					}
				}
			}
			return new Tuple<String, String>(result.getSpec(), result.getCode());
		}
	}

	/**
	 * Queries the service only for specs not yet cached. An empty result is cached as an empty
	 * list, so that spec is not queried again. Each model's key is split on single spaces into its
	 * pieces; models with an empty key get no pieces set.
	 */
	private static void buildKeyMatchMap(List<String> specCodes) {
		if (quotaMatch == null) {
			quotaMatch = new HashMap<>();
		}
		for (String spec : specCodes) {
			if (quotaMatch.containsKey(spec)) {
				continue;
			}
			List<QuotaMatchModel> models = service.queryByKeyMatch17(spec);
			if (CollectionUtil.isEmpty(models)) {
				quotaMatch.put(spec, new ArrayList<QuotaMatchModel>());
				continue;
			}
			for (QuotaMatchModel model : models) {
				if (StringUtil.isEmpty(model.getKey())) {
					continue;
				}
				String[] keys = model.getKey().split(" ");
				model.setKeys(keys);
			}
			quotaMatch.put(spec, models);
		}
	}

	/**
	 * 同科目内名称是否存在
	 * 
	 * @param name
	 * @param lno
	 * @return
	 */
	private static Tuple<String, String> matchBySameName(String name, String lno) {
		// Asks the service for a quota with this whitespace-free name under the given listing
		// code; null means no such quota exists there.
		QuotaMatchModel result = service.queryBySameName(name, lno);
		if (result == null) {
			return null;
		}
		return new Tuple<String, String>(result.getSpec(), result.getCode());
	}
}
