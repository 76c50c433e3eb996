/*
 * Answers enterprise quota library queries by loading the whole quota list stored under the
 * library key on every call and filtering it in memory. Paged results are handed to
 * LocalLibraryStore.page. Chapter, listing-code and text searches filter on section code, listing
 * code or bean properties. Adjust and work-content lookups first find a single quota through
 * findQuota, which uses the inner code and falls back to the number. No state is kept between
 * calls, so each method sees the library as stored at that moment and calls need no particular
 * order.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseContentDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 企业定额库服务（本地），同时提供企业清单定额的查询（IEnterpriseListingQuotaService 继承 IEnterpriseQuotaService，
 * 一个对象同时服务两个接口）。
 * <p>
 * 每个企业定额库是本地库 enterprise-quota 中以库名为键的企业定额列表（EnterpriseQuotaDataModel，含调整、组成内容）；
 * 调用方以定额的定额库名（quota.getQuotaDef()）作为接口中的“项目UUID”传入，定额以内码区分。
 * 企业定额库由服务端维护，本机没有时为空库。
 */
public class EnterpriseQuotaServiceImpl implements IEnterpriseListingQuotaService {

	/** 企业定额库 */
	private static final String KIND = "enterprise-quota";

	/** 全字段查询所查的字段 */
	private static final String[] ALL_FIELDS = { "number", "name", "unit", "workContent" };

	/**
	 * 库中企业定额的定额库名称
	 * 
	 * @return 空库时为 null
	 */
	@Override
	public String getQuotaDBAccessID(String dbKey) {
		// The spec of the first stored quota stands for the whole library, so a library that mixes
		// specs reports only the spec of its first entry.
		List<EnterpriseQuotaDataModel> quotas = LocalLibraryStore.load(KIND, dbKey);
		return quotas.isEmpty() ? null : quotas.get(0).getSpec();
	}

	/**
	 * 库中定额所在的章节（按定额的章节编码，依次不重复）；库中不保存章节名称，名称即编码
	 * 
	 * @param parentCode 上级章节编码，为空时取全部章节
	 */
	@Override
	public List<Chapter> queryChapters(String dbKey, String parentCode) {
		// A LinkedHashSet drops repeated section codes but keeps first-seen order, so a chapter
		// shared by many quotas appears once, in library order rather than sorted order.
		Set<String> codes = new LinkedHashSet<String>();
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			String code = quota.getSectionCode();
			if (StringUtil.isStringEmptyOrNull(code)) {
				continue;
			}
			// The && binds tighter than the ||, so with a parent only strictly longer codes that
			// carry its prefix are kept. With parent "01", both "0101" and "010203" are kept (all
			// descendants, not just direct children), while "01" itself and "02" are dropped.
			if (StringUtil.isStringEmptyOrNull(parentCode) || code.startsWith(parentCode) && !code.equals(parentCode)) {
				codes.add(code);
			}
		}
		List<Chapter> chapters = new ArrayList<Chapter>();
		for (String code : codes) {
			Chapter chapter = new Chapter();
			chapter.setChapterCode(code);
			// The store holds no chapter names, so the code is reused as the name.
			chapter.setChapterName(code);
			chapters.add(chapter);
		}
		return chapters;
	}

	/**
	 * 章节下的定额（章节编码以 chapterCode 开头）；chapterCode 为空时取全部
	 */
	@Override
	public IResponseDataNPage queryList(String dbKey, String chapterCode, IRequestPage requestPage) {
		return LocalLibraryStore.page(listOfChapter(dbKey, chapterCode), requestPage);
	}

	/**
	 * Shared by queryList and queryLocation, so a location index refers to the same filtered order
	 * that the pages show.
	 */
	private List<EnterpriseQuotaDataModel> listOfChapter(String dbKey, String chapterCode) {
		List<EnterpriseQuotaDataModel> result = new ArrayList<EnterpriseQuotaDataModel>();
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			// A prefix match also pulls in quotas from every sub-chapter. An empty chapterCode
			// short-circuits before the section code is read.
			if (StringUtil.isStringEmptyOrNull(chapterCode)
					|| StringUtil.getStringWhetherNull(quota.getSectionCode()).startsWith(chapterCode)) {
				result.add(quota);
			}
		}
		return result;
	}

	/**
	 * 编号或名称中含检索词的定额；检索词为空时取全部
	 */
	@Override
	public IResponseDataNPage quickQuery(String dbKey, String codeWord, IRequestPage requestPage) {
		List<EnterpriseQuotaDataModel> result = new ArrayList<EnterpriseQuotaDataModel>();
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			if (LocalLibraryStore.matches(quota.getNumber(), codeWord, LocalLibraryStore.MATCH_ANY)
					|| LocalLibraryStore.matches(quota.getName(), codeWord, LocalLibraryStore.MATCH_ANY)) {
				result.add(quota);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * 编号、名称、单位、工作内容中任一字段与检索词匹配的定额
	 * 
	 * @param fieldType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryByAllField(String dbKey, String codeWord, int fieldType, IRequestPage requestPage) {
		List<EnterpriseQuotaDataModel> result = new ArrayList<EnterpriseQuotaDataModel>();
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			// Each ALL_FIELDS name is read as a bean property through fieldValue. The break stops
			// at the first matching field, so a quota that matches several fields is added only
			// once.
			for (String field : ALL_FIELDS) {
				if (LocalLibraryStore.matches(fieldValue(quota, field), codeWord, fieldType)) {
					result.add(quota);
					break;
				}
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * 指定字段与检索词匹配的定额；定额没有该字段时为空结果
	 * 
	 * @param fieldName 字段名（定额模型的属性名）
	 * @param fieldType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String dbKey, String codeWord, String fieldName, int fieldType,
			IRequestPage requestPage) {
		List<EnterpriseQuotaDataModel> result = new ArrayList<EnterpriseQuotaDataModel>();
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			String value = fieldValue(quota, fieldName);
			// The null check separates a missing property (null, which matches nothing) from a
			// property whose value is null (returned as "", which is still passed to matches).
			if (value != null && LocalLibraryStore.matches(value, codeWord, fieldType)) {
				result.add(quota);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * 定额在章节定额列表中的位置
	 * 
	 * @return 从 0 起的序号，没有该定额时为 -1
	 */
	@Override
	public int queryLocation(String dbKey, String chapterCode, String quotaCode) {
		// Positions are counted in the same chapter-filtered list that queryList pages through, so
		// the index lines up with the paged order.
		List<EnterpriseQuotaDataModel> quotas = listOfChapter(dbKey, chapterCode);
		for (int i = 0; i < quotas.size(); i++) {
			// If numbers repeat, the first quota with that number in library order gives the
			// position.
			if (StringUtil.sameStr(quotas.get(i).getNumber(), quotaCode)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 清单项下设定的定额（定额的清单编码为 listingCode）
	 */
	@Override
	public List<EnterpriseQuotaDataModel> getQuotas(String dbKey, String listingCode) {
		List<EnterpriseQuotaDataModel> result = new ArrayList<EnterpriseQuotaDataModel>();
		// Returns before loading, so quotas with no listing code are never returned as a group by
		// asking for an empty code.
		if (StringUtil.isStringEmptyOrNull(listingCode)) {
			return result;
		}
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			if (StringUtil.sameStr(quota.getLcode(), listingCode)) {
				result.add(quota);
			}
		}
		return result;
	}

	/**
	 * Pages the list that getQuotas builds, so an empty listing code gives an empty page.
	 */
	@Override
	public IResponseDataNPage queryListByListingCode(String dbKey, String listingCode, IRequestPage requestPage) {
		return LocalLibraryStore.page(getQuotas(dbKey, listingCode), requestPage);
	}

	/**
	 * 库中全部定额的组成内容
	 */
	@Override
	public List<EnterpriseContentDataModel> getContents(String dbKey) {
		List<EnterpriseContentDataModel> result = new ArrayList<EnterpriseContentDataModel>();
		// Contents are joined quota by quota in library order. Quotas whose content list is null
		// are skipped rather than failing.
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			if (quota.getContentModels() != null) {
				result.addAll(quota.getContentModels());
			}
		}
		return result;
	}

	/**
	 * 企业定额的调整
	 * 
	 * @param innerCode 定额内码
	 * @param clzz 结果类型，不是该类型的调整不取
	 * @return 没有该定额或调整时为空列表
	 */
	@Override
	public <T> List<T> getAdjusts(String dbKey, String innerCode, Class<T> clzz) {
		List<T> result = new ArrayList<T>();
		// findQuota also returns null for an empty inner code, so that case gives an empty list as
		// well.
		EnterpriseQuotaDataModel quota = findQuota(dbKey, innerCode);
		if (quota == null || quota.getAdjustDataModels() == null) {
			return result;
		}
		for (EnterpriseAdjustDataModel adjust : quota.getAdjustDataModels()) {
			// isInstance drops adjusts of other subclasses, so asking for a subtype returns only
			// those; passing EnterpriseAdjustDataModel.class returns every adjust.
			if (clzz.isInstance(adjust)) {
				result.add(clzz.cast(adjust));
			}
		}
		return result;
	}

	/**
	 * 库中定额组成内容所用的材料（按编号不重复）
	 */
	@Override
	public List<MaterialDataModel> getMaterials(String dbKey) {
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		Set<String> numbers = new LinkedHashSet<String>();
		// getContents loads the library once and yields every quota's contents. numbers.add
		// returns false for a number already seen, so only the first material with each number is
		// kept.
		for (EnterpriseContentDataModel content : getContents(dbKey)) {
			MaterialDataModel material = content.getMaterialDataModel();
			if (material != null && numbers.add(StringUtil.getStringWhetherNull(material.getNumber()))) {
				result.add(material);
			}
		}
		return result;
	}

	/**
	 * 企业定额的工作内容
	 * 
	 * @param innerCode 定额内码
	 * @return 没有该定额时为 null
	 */
	@Override
	public String getWorkName(String dbKey, String innerCode) {
		// A null result can mean either no matching quota or a matched quota whose work content is
		// null; callers cannot tell the two apart.
		EnterpriseQuotaDataModel quota = findQuota(dbKey, innerCode);
		return quota == null ? null : quota.getWorkContent();
	}

	/**
	 * 按内码查找定额；定额没有内码时以编号为内码
	 */
	private EnterpriseQuotaDataModel findQuota(String dbKey, String innerCode) {
		if (StringUtil.isStringEmptyOrNull(innerCode)) {
			return null;
		}
		for (EnterpriseQuotaDataModel quota : LocalLibraryStore.<EnterpriseQuotaDataModel>load(KIND, dbKey)) {
			// A quota without an inner code is found by its number. For example, number "A1-1"
			// with an empty inner code is matched by innerCode "A1-1".
			String code = StringUtil.isStringEmptyOrNull(quota.getInnerCode()) ? quota.getNumber() : quota.getInnerCode();
			if (StringUtil.sameStr(code, innerCode)) {
				return quota;
			}
		}
		return null;
	}

	/**
	 * 定额模型的属性值（文本）
	 * 
	 * @return 没有该属性时为 null，属性值为 null 时为空串
	 */
	private static String fieldValue(EnterpriseQuotaDataModel quota, String fieldName) {
		// An empty name can never be a property, so null is returned before any introspection.
		if (StringUtil.isStringEmptyOrNull(fieldName)) {
			return null;
		}
		try {
			// Properties come from JavaBeans introspection of EnterpriseQuotaDataModel. fieldName
			// must therefore be the derived property name, such as "workContent" for
			// getWorkContent, not a display label.
			for (PropertyDescriptor property : Introspector.getBeanInfo(EnterpriseQuotaDataModel.class)
					.getPropertyDescriptors()) {
				if (property.getName().equals(fieldName) && property.getReadMethod() != null) {
					Object value = property.getReadMethod().invoke(quota);
					// String.valueOf turns non-text property values into text so they can be
					// matched. A null value becomes "" so it stays distinct from a missing
					// property.
					return value == null ? "" : String.valueOf(value);
				}
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are treated as a missing field, so a bad property makes the
			// search return nothing instead of throwing.
			return null;
		}
		return null;
	}

}
