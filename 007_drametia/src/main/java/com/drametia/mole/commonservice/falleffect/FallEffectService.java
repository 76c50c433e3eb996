/*
 * Loads the fall-effect library XML into a list of group sorts and answers lookups by walking down
 * from that list: specialty, then group name, then condition, then option, then operations. Every
 * library lookup goes through loadGroupSorts. That method is synchronized and keeps one cached
 * list per file path, keyed to the file's modification time. Public getters hand out fresh lists,
 * but the group, condition and operation objects inside them are the cached instances and are
 * shared by all callers. Manual eave-height entries are kept apart from the library. They are read
 * and written whole in the user data directory, with no cache.
 */
package com.drametia.mole.commonservice.falleffect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.mole.commonservice.falleffect.model.SpecFalleffectFilter;
import com.drametia.mole.persistent.config.PersistentUtil;

/**
 * 降效库查询。
 * <p>
 * 降效库文件（{@link SystemPathInfo#getFallEffectFilePath()}）是 XML 持久化的降效分组列表
 * （{@link JXConGroupSort}：专业、分组名称、适用定额、条件 → 选项 → 操作），读入后按文件缓存，
 * 文件修改后重新读取。用户手编的檐高降效保存在用户数据目录的 {@value #MANUAL_CGJX_FILE} 中。
 */
public class FallEffectService {

	/** 用户手编檐高降效文件名 */
	private static final String MANUAL_CGJX_FILE = "ManualCGJX.xml";

	/** 降效库文件 -> 读入的分组 */
	private static final Map<String, List<JXConGroupSort>> CACHE = new HashMap<String, List<JXConGroupSort>>();

	/**
	 * Modification time of each cached file at load. A cache entry is reused only while the file's
	 * current lastModified equals this value exactly.
	 */
	private static final Map<String, Long> CACHE_TIME = new HashMap<String, Long>();

	private FallEffectService() {
	}

	/**
	 * 读降效库文件中的所有分组；文件不存在或无法读取时为空列表
	 */
	@SuppressWarnings("unchecked")
	private static synchronized List<JXConGroupSort> loadGroupSorts(String filePath) {
		// A null path or a path that is not a regular file returns a fresh empty list, and nothing
		// is cached, so a file created later is picked up on the next call.
		if (filePath == null) {
			return new ArrayList<JXConGroupSort>();
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return new ArrayList<JXConGroupSort>();
		}
		List<JXConGroupSort> sorts = CACHE.get(filePath);
		Long time = CACHE_TIME.get(filePath);
		// Any change to the file's modification time, forward or backward, forces a reload; the
		// list object cached before is replaced, not updated.
		if (sorts != null && time != null && time.longValue() == file.lastModified()) {
			return sorts;
		}
		// A non-List root object is skipped without error, and so is any list item that is not a
		// JXConGroupSort. After an IOException the empty or partial list is still cached under the
		// current modification time. A broken file is therefore not read again until it is
		// modified.
		sorts = new ArrayList<JXConGroupSort>();
		try {
			Object obj = PersistentUtil.loadFromXML(file);
			if (obj instanceof List) {
				for (Object item : (List<Object>) obj) {
					if (item instanceof JXConGroupSort) {
						sorts.add((JXConGroupSort) item);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		CACHE.put(filePath, sorts);
		CACHE_TIME.put(filePath, file.lastModified());
		return sorts;
	}

	/**
	 * Specialty codes match ignoring case and surrounding spaces, so " tj" matches "TJ". A null on
	 * either side never matches, so a null specCode yields no groups.
	 */
	private static boolean sameSpec(String spec1, String spec2) {
		return spec1 != null && spec2 != null && spec1.trim().equalsIgnoreCase(spec2.trim());
	}

	/**
	 * 专业的所有分组
	 */
	public static List<JXConGroupSort> getGroupSorts(String specCode, String filePath) {
		// Each call scans the whole cached list and builds a new result list; the groups in it are
		// the cached objects.
		List<JXConGroupSort> result = new ArrayList<JXConGroupSort>();
		for (JXConGroupSort sort : loadGroupSorts(filePath)) {
			if (sameSpec(specCode, sort.getSpec())) {
				result.add(sort);
			}
		}
		return result;
	}

	/**
	 * 专业中名称列在 sortNames（以“;”分隔）中的分组，按 sortNames 的顺序
	 */
	public static List<JXConGroupSort> getGroupSorts(String specCode, String sortNames, String filePath) {
		List<JXConGroupSort> result = new ArrayList<JXConGroupSort>();
		if (sortNames == null) {
			return result;
		}
		// For sortNames "B;A;;B" the result is group B and then group A. Blank pieces are skipped,
		// the repeated B is dropped by the contains check, and names with no matching group are
		// left out.
		for (String sortName : sortNames.split(";")) {
			if (sortName.trim().isEmpty()) {
				continue;
			}
			// Each name triggers a full specialty scan through getGroupSorts, so the cost grows
			// with the number of names times the number of groups.
			JXConGroupSort sort = getConGroupSort(specCode, sortName.trim(), filePath);
			if (sort != null && !result.contains(sort)) {
				result.add(sort);
			}
		}
		return result;
	}

	/**
	 * 专业中的一个分组
	 * 
	 * @return 没有时为 null
	 */
	public static JXConGroupSort getConGroupSort(String specCode, String sortName, String filePath) {
		// Names compare exactly and are case-sensitive. If two groups in the specialty share a
		// name, the first one in file order wins.
		for (JXConGroupSort sort : getGroupSorts(specCode, filePath)) {
			if (sortName != null && sortName.equals(sort.getName())) {
				return sort;
			}
		}
		return null;
	}

	/**
	 * 分组下的降效条件
	 * 
	 * @return 没有时为空列表
	 */
	public static List<JXCondition> getConditionGroups(String specCode, String sortName, String filePath) {
		JXConGroupSort sort = getConGroupSort(specCode, sortName, filePath);
		if (sort == null || sort.getConGroup() == null || sort.getConGroup().getConditions() == null) {
			return new ArrayList<JXCondition>();
		}
		// The list is a copy, so callers may add to or remove from it, but its JXCondition
		// elements are the cached ones.
		return new ArrayList<JXCondition>(sort.getConGroup().getConditions());
	}

	/**
	 * 分组下名为 grpName 的降效条件
	 * 
	 * @return 没有时为 null
	 */
	public static JXCondition getConditionGroup(String specCode, String sortName, String grpName, String filePath) {
		JXConGroupSort sort = getConGroupSort(specCode, sortName, filePath);
		if (sort == null || sort.getConGroup() == null) {
			return null;
		}
		return sort.getConGroup().getCondition(grpName);
	}

	/**
	 * 分组下条件 grpName 的选项 optName 的操作
	 * 
	 * @return 没有时为 null
	 */
	public static List<IOperate> queryOperates(String specCode, String sortName, String grpName, String optName, String filePath) {
		JXCondition condition = getConditionGroup(specCode, sortName, grpName, filePath);
		if (condition == null) {
			// Null here and below means either the condition or the option was not found. Callers
			// cannot tell which, and must handle null rather than an empty list.
			return null;
		}
		OptionOperate optionOperate = condition.getOptionOperate(optName);
		if (optionOperate == null || optionOperate.getOperates() == null) {
			return null;
		}
		return new ArrayList<IOperate>(optionOperate.getOperates());
	}

	/**
	 * 专业中是否有适用于该定额的分组
	 */
	public static boolean isSupportQuota(String specCode, String quotaNo, String filePath) {
		for (JXConGroupSort sort : getGroupSorts(specCode, filePath)) {
			// Returns at the first group in the specialty that supports the quota; a specialty
			// with no groups gives false.
			if (sort.isSupportQuota(quotaNo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 降效库中的所有分组
	 */
	public static List<JXConGroupSort> getAllGroupSorts() {
		// Always reads the configured system library path and returns a copy of the cached list.
		return new ArrayList<JXConGroupSort>(loadGroupSorts(SystemPathInfo.getFallEffectFilePath()));
	}

	/**
	 * 降效库中所有分组的降效条件
	 */
	public static List<JXCondition> getAllConditions() {
		List<JXCondition> result = new ArrayList<JXCondition>();
		for (JXConGroupSort sort : getAllGroupSorts()) {
			if (sort.getConGroup() != null && sort.getConGroup().getConditions() != null) {
				result.addAll(sort.getConGroup().getConditions());
			}
		}
		return result;
	}

	/**
	 * 专业的分组过滤：只登记列出了适用定额的分组
	 * 
	 * @return 专业没有这样的分组时为 null
	 */
	public static SpecFalleffectFilter getFallEffectFilter(String specCode) {
		// The filter is created lazily on the first group that lists quotas. Groups with a null or
		// empty quota list are never registered, and a specialty with no such group returns null.
		SpecFalleffectFilter filter = null;
		for (JXConGroupSort sort : getGroupSorts(specCode, SystemPathInfo.getFallEffectFilePath())) {
			if (sort.getQuotaNos() == null || sort.getQuotaNos().isEmpty()) {
				continue;
			}
			if (filter == null) {
				filter = new SpecFalleffectFilter();
			}
			filter.addSortQuotas(sort.getName(), sort.getQuotaNos());
		}
		return filter;
	}

	private static File getManualCGJXFile() {
		// The file sits directly under the user data directory. The parent directory is created
		// only when writing.
		return new File(SystemPathInfo.getUserDataFilePath(), MANUAL_CGJX_FILE);
	}

	/**
	 * 读用户手编的檐高降效
	 * 
	 * @return 没有保存过或无法读取时为 null
	 */
	@SuppressWarnings("unchecked")
	public static List<ManualCGGroupModel> readManualCGJXCond() {
		// Reads the file fresh on every call, with no cache. The list is cast unchecked and its
		// elements are not type-checked.
		File file = getManualCGJXFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			Object obj = PersistentUtil.loadFromXML(file);
			if (obj instanceof List) {
				return (List<ManualCGGroupModel>) obj;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存用户手编的檐高降效
	 */
	public static void writeManualCGJXCond(List<ManualCGGroupModel> models) {
		File file = getManualCGJXFile();
		// Missing parent directories are created first. The mkdirs result is not checked, so a
		// failure surfaces only as the IOException from the save.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			// A null list is saved as an empty list. The models are always copied into a new
			// ArrayList before saving.
			PersistentUtil.saveToXML(new ArrayList<ManualCGGroupModel>(models == null ? new ArrayList<ManualCGGroupModel>() : models), file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
