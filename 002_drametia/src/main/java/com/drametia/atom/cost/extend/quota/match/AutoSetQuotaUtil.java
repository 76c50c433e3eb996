/*
 * Fills in quota codes for uncoded quotas from two quota families chosen by flags: isAutoSet for
 * new quotas and isAutoSetOld for old ones. autoSetQuota builds a unit-type-to-spec-name map from
 * all quota options and narrows the spec names by substring when only one flag is set. For each
 * uncoded quota, matchQuota runs exact lookups for the enabled families, then keyword matching.
 * Keyword matching uses a static keyMap of QuotaMatchMap tries, loaded once from the service on
 * first need and reused afterwards. Matches go through QuotaContentGenerator, and the batch ends
 * with a crushed-stone adjustment taken from the project survey.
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
import java.util.Set;

/**
 * 自动套取定额
 */
public class AutoSetQuotaUtil {
	/**
	 * Maps each first key piece to the trie holding every keyword model whose key starts with that
	 * piece; it is null until the first keyword match, then kept for the life of the class.
	 */
	private static Map<String, QuotaMatchMap> keyMap;
	/**
	 * Created once when the class loads and shared by all static methods here.
	 */
	private static IQuotaMatchService service = ServiceFactory
			.createService(IQuotaMatchService.class);

	/**
	 * Returns the count of quotas QuotaContentGenerator reported as set; with both flags false
	 * nothing is matched and the crushed-stone step is skipped.
	 */
	public static int autoSetQuota(List<Quota> quotas, boolean isAutoSet,
			boolean isAutoSetOld) {
		int autoSetSize = 0;
		if (CollectionUtil.isEmpty(quotas)) {
			return autoSetSize;
		}
		if (!isAutoSetOld && !isAutoSet) {
			return autoSetSize;
		}
		List<Option> optionList = SystemOption.getOptionList("工程信息")
				.getOptionListByType("quota");
		if (CollectionUtil.isEmpty(optionList)) {
			return 0;
		}
		Map<String, List<String>> specMap = transformFrom(optionList);

		for (Quota quota : quotas) {
			if (!StringUtil.isStringEmptyOrNull(quota.getCode())) {
				continue;
			}
			Tuple<String, String> tuple = null;
			// With both families enabled, every spec is searched; otherwise the spec names are
			// filtered to the enabled family, and this filtered map is rebuilt for each uncoded
			// quota.
			if (isAutoSet && isAutoSetOld) {
				tuple = matchQuota(quota, specMap, isAutoSet, isAutoSetOld);
			} else {
				tuple = matchQuota(quota, filterSpec(specMap, isAutoSet, isAutoSetOld), isAutoSet, isAutoSetOld);
			}
			if (tuple == null) {
				continue;
			}
			// The code is written before QuotaContentGenerator runs and stays even if that call
			// returns false, so such a quota is skipped next time but is not counted.
			quota.setCode(tuple.left());
			boolean flag = QuotaContentGenerator.autoSetQuota(tuple.left(),
					tuple.right(), quota);
			if (flag) {
				autoSetSize++;
			}
		}
		// Runs over the whole list, including quotas coded earlier or left unmatched.
		handleConcrete(quotas);
		return autoSetSize;
	}

	private static Map<String, List<String>> filterSpec(
			Map<String, List<String>> specMap, boolean isAutoSet,
			boolean isAutoSetOld) {
		// Entries whose spec names all fail canAdd are dropped, so a unit type with none left
		// finds no spec codes; the null default key is carried over like any other key.
		Map<String, List<String>> filterSpecMap = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : specMap.entrySet()) {
			List<String> specList = new ArrayList<String>();
			for (String spec : entry.getValue()) {
				if (canAdd(spec, isAutoSet, isAutoSetOld)) {
					specList.add(spec);
				}
			}
			if (!CollectionUtil.isEmpty(specList)) {
				filterSpecMap.put(entry.getKey(), specList);
			}
		}
		return filterSpecMap;
	}

	private static boolean canAdd(String spec, boolean isAutoSet,
			boolean isAutoSetOld) {
		// Tests by substring anywhere in the spec name. With isAutoSet, a name containing "05",
		// "07", "12", "修缮2002" or "16" passes; otherwise, with isAutoSetOld, a name containing
		// "01" or "02" passes. The isAutoSet test wins when both flags are set.
		if (isAutoSet) {
			if (!(spec.indexOf("05") > -1 || spec.indexOf("07") > -1
					|| spec.indexOf("12") > -1 || spec.indexOf("修缮2002") > -1 || spec
						.indexOf("16") > -1)) {
				return false;
			}else{
				return true;
			}
		} else if (isAutoSetOld) {
			if (!(spec.indexOf("01") > -1 || spec.indexOf("02") > -1)) {
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
		
	}

	// 对专业科目进行转换
	private static Map<String, List<String>> transformFrom(
			List<Option> optionList) {
		// Unlike the "17" variant, every option is kept; a global parameter named like the option
		// replaces its name list with a ";"-separated list.
		Map<String, List<String>> map = CollectionUtil.createMap();
		for (Option option : optionList) {
			String name = option.getName();
			String property = GlobalParams.getParams().getProperty(name);
			List<String> list = new ArrayList<String>();
			if (StringUtil.isStringEmptyOrNull(property)) {
				option.getNameList(list);
			} else {
				list = CollectionUtil.asList(property.split(";"));
			}
			// The first option also becomes the default under the null key, which is used when a
			// quota has no owning unit project.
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
		// Only the first quota's root decides which project survey applies to the whole batch; the
		// list is non-empty here because autoSetQuota returns early otherwise.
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
		// An empty setting or the quota default leaves every quota unchanged.
		if (StringUtil.isEmpty(value) || "定额默认".equals(value)) {
			return;
		}
		// 从定额集合中过滤出能处理砼调整的定额
		List<BaseItem> concretes = new ArrayList<BaseItem>();
		// Collects quotas whose name gives a concrete description from ConcreteAdjustUtil; they
		// are passed on together with the survey value.
		for (Quota conQuota : quotas) {
			if (ConcreteAdjustUtil.getQuotaConDescription(conQuota.getName()) != null) {
				concretes.add(conQuota);
			}
		}
		StoneAdjustDealer.getInstance().doStoneChange(concretes, value);
	}

	public static Tuple<String, String> matchQuota(Quota quota,
			Map<String, List<String>> specMap, boolean isAutoSet,
			boolean isAutoSetOld) {
		if (quota == null) {
			return null;
		}
		// 需要查询的专业代码
		List<String> specCodes = getSpecCodes(
				quota.getOwnerByClass(UnitProject.class), specMap);
		if (CollectionUtil.isEmpty(specCodes)) {
			return null;
		}

		String name = quota.getName().trim();
		List<QuotaMatchModel> result = new ArrayList<QuotaMatchModel>();
		// 完全匹配
		if (!CollectionUtil.isEmpty(specCodes)) {
			// Removes all whitespace, so exact lookups and keyword containment compare names
			// without spaces.
			name = name.replaceAll("\\s", "");
			// New-quota hits are added before old-quota hits, so when the same-name check finds
			// nothing, a new quota wins the first-hit fallback.
			if (isAutoSet) {
				List<QuotaMatchModel> newQuotas = service.queryNewQuotas(
						specCodes, name);
				if (!CollectionUtil.isEmpty(newQuotas)) {
					result.addAll(newQuotas);
				}
			}
			if (isAutoSetOld) {
				List<QuotaMatchModel> oldQuotas = service.queryOldQuotas(
						specCodes, name);
				if (!CollectionUtil.isEmpty(oldQuotas)) {
					result.addAll(oldQuotas);
				}
			}
		}
		// No exact hit in the enabled families falls through to keyword matching.
		if (CollectionUtil.isEmpty(result)) {
			// 关键字匹配
			return matchByKeyword(specCodes, name);
		} else if (result.size() > 1) {
			// 如果定位到的定额大于1，则判断当前科目中是否有同一个定额
			String code = (quota.getOwnerByClass(Listing.class))
					.getCode();
			// Several hits are narrowed by a same-name lookup under the owning listing's code; if
			// that finds none, the first hit is taken.
			Tuple<String, String> tuple = matchBySameName(name, code);
			if (tuple != null) {
				return tuple;
			}
		}
		QuotaMatchModel model = result.get(0);
		return new Tuple<String, String>(model.getSpec(), model.getCode());
	}

	/**
	 * 获取单位工程对应的定额专业代码，key值为unitProject的unitProjectType
	 */
	private static List<String> getSpecCodes(UnitProject unitProject,
			Map<String, List<String>> specMap) {
		// With no unit project, the default null-key list is used; otherwise the unit type is used
		// as the key directly, with no "17" prefix. A missing key gives null and so no match.
		if (unitProject == null) {
			return transName2Code(specMap.get(null));
		}
		String unitType = unitProject.getUnitProjectType();
		return transName2Code(specMap.get(unitType));
	}

	/**
	 * Preserves the input order, which sets the spec priority in matchByKeyMap.
	 */
	private static List<String> transName2Code(List<String> specNames) {
		if (CollectionUtil.isEmpty(specNames)) {
			return null;
		}
		List<String> result = new ArrayList<String>();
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
	private static Tuple<String, String> matchByKeyword(
			List<String> specCodes, String name) {
		// Loaded only once; an empty service result leaves an empty but non-null map, so the
		// service is not asked again.
		if (keyMap == null) {
			buildKeyMatchMap(service.queryByKeyMatch());
		}
		List<QuotaMatchModel> tempList = matchByKeyMap(specCodes, name);
		if (CollectionUtil.isEmpty(tempList)) {
			return null;
		} else {
			// Among the candidates, the one with the longest raw key wins and ties keep the
			// earlier one; all candidates share one spec because matchByKeyMap returns a single
			// spec's list. Of "垫层" and "混凝土 垫层", the latter is picked.
			QuotaMatchModel result = tempList.get(0);
			if (tempList.size() > 1) {
				List<QuotaMatchModel> subList = tempList.subList(1,
						tempList.size());
				for (QuotaMatchModel model : subList) {
					if (model.getKey().length() > result.getKey().length()) {
						result = model;
					}
				}
			}
			return new Tuple<String, String>(result.getSpec(),
					result.getCode());
		}
	}

	private static List<QuotaMatchModel> matchByKeyMap(
			List<String> specCodes, String name) {
		// Takes the first trie whose root piece occurs in the name and whose match yields results;
		// HashMap iteration order decides which root is tried first when several occur.
		Set<Map.Entry<String, QuotaMatchMap>> entrySet = keyMap.entrySet();
		Map<String, List<QuotaMatchModel>> map = null;
		for (Map.Entry<String, QuotaMatchMap> entry : entrySet) {
			if (name.contains(entry.getKey())) {
				map = entry.getValue().match(name);
				if (map != null) {
					break;
				}
			} else {
				continue;
			}
		}
		if (map == null) {
			return null;
		}
		List<QuotaMatchModel> result = null;
		// Returns the list for the first spec code, in specCodes order, that has matches; other
		// specs are ignored, and null means none of the requested specs matched.
		for (String specCode : specCodes) {
			result = map.get(specCode);
			if (!CollectionUtil.isEmpty(result)) {
				break;
			}
		}
		return result;
	}

	/**
	 * 同科目内名称是否存在
	 * 
	 * @param name
	 * @param lno
	 * @return
	 */
	private static Tuple<String, String> matchBySameName(String name, String lno) {
		QuotaMatchModel result = service.queryBySameName(name, lno);
		if (result == null) {
			return null;
		}
		return new Tuple<String, String>(result.getSpec(), result.getCode());
	}

	/**
	 * 构建匹配词MAP
	 * 
	 * @param quotas
	 */
	private static void buildKeyMatchMap(List<QuotaMatchModel> quotas) {
		// Replaces the whole map, then files each model under the trie of its first key piece; a
		// key "混凝土 垫层 C15" is stored under root "混凝土" along the path "垫层", "C15".
		keyMap = new HashMap<String, QuotaMatchMap>();
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for (QuotaMatchModel model : quotas) {
			List<String> keys = getMatchKeys(model.getKey());
			if (CollectionUtil.isEmpty(keys)) {
				continue;
			}
			String key = keys.get(0);
			if (keyMap.containsKey(key)) {
				keyMap.get(key).add(model, keys);
			} else {
				QuotaMatchMap temp = new QuotaMatchMap(key);
				temp.add(model, keys);
				keyMap.put(key, temp);
			}
		}
	}

	/**
	 * 根据匹配字串 获得每级的key数组
	 * 
	 * @param key
	 * @return
	 */
	private static List<String> getMatchKeys(String key) {
		// Splits on single spaces; the caller uses the first piece as the trie root.
		if (StringUtil.isStringEmptyOrNull(key)) {
			return null;
		}
		return CollectionUtil.createList((key.split(" ")));
	}
}
