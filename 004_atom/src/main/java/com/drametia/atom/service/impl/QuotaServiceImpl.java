/*
 * Keeps each quota library locally through LocalLibraryStore under its library code: quotas, their
 * material contents, chapters, work contents and the three kinds of adjustment. Every method loads
 * the whole list for a kind, searches or changes it in memory and, for writes, saves the whole
 * list back, so one change rewrites the whole stored list of that kind. Quota numbers are matched
 * without regard to case through sameCode, while chapter codes, work-content codes and adjustment
 * names go through StringUtil.sameStr. Contents, chapters, auto adjustments and work contents are
 * stored as tuples whose left side is the quota number, parent chapter code or work-content code.
 * Business rule failures are thrown as RemoteBusinessException with a message for the user.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 定额库服务（本地）。
 * <p>
 * 每个定额库以定额库代码（orderCode，即定额的 quotaDef，如用户补充定额库 User）为键，存于本地库：
 * quota（定额 QuotaDataModel，按保存先后排列）、quota-content（定额的人材机组成，带定额编号）、
 * quota-chapter（章节，带上级章节编码）、quota-workname（工作内容：工作内容编码及其文字）、
 * quota-adjust（标准换算 AdjustDataModel，适用的定额为其 QAdjustDataModel 的编号）、quota-qadjust、
 * quota-autoadjust（自动换算，带定额编号）。定额编号不区分大小写。
 * 系统定额库由服务端维护，本机没有时为空库；用户保存的补充定额、换算等即是以后查得到的数据。
 */
public class QuotaServiceImpl implements IQuotaService {

	/** 定额 */
	private static final String KIND = "quota";

	/** 定额的人材机组成 */
	private static final String CONTENT_KIND = "quota-content";

	/** 章节 */
	private static final String CHAPTER_KIND = "quota-chapter";

	/** 工作内容 */
	private static final String WORKNAME_KIND = "quota-workname";

	/** 标准换算 */
	private static final String ADJUST_KIND = "quota-adjust";

	/** 定额换算（Q 换算） */
	private static final String QADJUST_KIND = "quota-qadjust";

	/** 自动换算 */
	private static final String AUTOADJUST_KIND = "quota-autoadjust";

	/**
	 * A blank first code never matches anything, so a blank quota number finds no quota and no
	 * content.
	 */
	private static boolean sameCode(String code, String other) {
		return !StringUtil.isStringEmptyOrNull(code) && StringUtil.sameStrIgnoreCase(code, other);
	}

	private static List<QuotaDataModel> loadQuotas(String orderCode) {
		return LocalLibraryStore.load(KIND, orderCode);
	}

	/**
	 * Returns the position of the first quota whose number matches without regard to case, or -1.
	 */
	private static int indexOf(List<QuotaDataModel> quotas, String quotaCode) {
		for (int i = 0; i < quotas.size(); i++) {
			if (sameCode(quotaCode, quotas.get(i).getNumber())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the library on each call, so callers that also need the list load it themselves to
	 * change and save it.
	 */
	private static QuotaDataModel findQuota(String orderCode, String quotaCode) {
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		int index = indexOf(quotas, quotaCode);
		return index < 0 ? null : quotas.get(index);
	}

	/**
	 * 定额库中的章节：章节库中以 parentCode 为上级的章节；在根（parentCode 为空）下再加上库中定额所用、
	 * 章节库里没有的章节编码，名称即编码
	 */
	@Override
	public List<Chapter> queryChapters(String orderCode, String parentCode) {
		List<Chapter> result = new ArrayList<Chapter>();
		Set<String> known = new LinkedHashSet<String>();
		// Each tuple holds the parent chapter code on the left and the chapter on the right.
		List<Tuple<String, Chapter>> chapters = LocalLibraryStore.load(CHAPTER_KIND, orderCode);
		for (Tuple<String, Chapter> item : chapters) {
			known.add(StringUtil.getStringWhetherNull(item.right().getChapterCode()).trim());
			if (StringUtil.sameStr(item.left(), parentCode)) {
				result.add(item.right());
			}
		}
		// Chapters used by quotas but missing from the table are added only at the root, so a
		// listing of sub-chapters shows only the chapter table.
		if (StringUtil.isStringEmptyOrNull(parentCode)) {
			for (QuotaDataModel quota : loadQuotas(orderCode)) {
				String section = StringUtil.getStringWhetherNull(quota.getSectionCode()).trim();
				// known.add returns false for codes already seen, so each section code is added
				// once even when many quotas share it, e.g. ten quotas in "0102" add one chapter
				// "0102".
				if (!section.isEmpty() && known.add(section)) {
					Chapter chapter = new Chapter();
					chapter.setChapterCode(section);
					chapter.setChapterName(section);
					result.add(chapter);
				}
			}
		}
		return result;
	}

	/**
	 * 章节中的定额（章节编码以该章节编码开头的定额），按库中次序
	 */
	private static List<QuotaDataModel> chapterQuotas(String orderCode, String chapterCode) {
		String chapter = StringUtil.getStringWhetherNull(chapterCode).trim();
		List<QuotaDataModel> rows = new ArrayList<QuotaDataModel>();
		for (QuotaDataModel quota : loadQuotas(orderCode)) {
			// A prefix test, so chapter "01" takes quotas in "01", "0101" and "0102"; a blank
			// chapter code matches every quota.
			if (StringUtil.getStringWhetherNull(quota.getSectionCode()).trim().startsWith(chapter)) {
				rows.add(quota);
			}
		}
		return rows;
	}

	/**
	 * 章节中的定额，一页
	 * 
	 * @param orderCode 定额库代码（QuotaSearchHandler 传入的第一个参数）
	 * @param chapterCode 章节编码，为空时为库中全部定额
	 */
	@Override
	public IResponseDataNPage queryList(String orderCode, String chapterCode, IRequestPage requestPage) {
		// Filtering is done over the whole library, and the store then cuts out the requested
		// page.
		return LocalLibraryStore.page(chapterQuotas(orderCode, chapterCode), requestPage);
	}

	/**
	 * @return 库中没有该编号的定额时为 null
	 */
	@Override
	public QuotaDataModel queryQuotaDetail(String orderCode, String quotaCode) {
		return findQuota(orderCode, quotaCode);
	}

	/**
	 * 定额库中的全部定额
	 */
	@Override
	public List<QuotaDataModel> queryQuotasBySpecCode(String specCode) {
		return loadQuotas(specCode);
	}

	/**
	 * 按关键字在编号、名称、名称首字母中任意位置匹配
	 */
	@Override
	public IResponseDataNPage quickQuery(String orderCode, String text, IRequestPage requestPage) {
		// Anywhere-matching over the same four fields that queryByAllField checks.
		return queryByAllField(orderCode, text, 0, requestPage);
	}

	/**
	 * 按关键字在编号、名称、单位、名称首字母中匹配
	 * 
	 * @param type 匹配方式：0 任意位置，1 开头，2 完全
	 */
	@Override
	public IResponseDataNPage queryByAllField(String orderCode, String text, int type, IRequestPage requestPage) {
		List<QuotaDataModel> rows = new ArrayList<QuotaDataModel>();
		for (QuotaDataModel quota : loadQuotas(orderCode)) {
			// A quota is kept if any of number, name, unit or name initials matches; the checks
			// stop at the first hit.
			if (LocalLibraryStore.matches(quota.getNumber(), text, type) || LocalLibraryStore.matches(quota.getName(), text, type)
					|| LocalLibraryStore.matches(quota.getUnit(), text, type) || LocalLibraryStore.matches(spell(quota), text, type)) {
				rows.add(quota);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	/**
	 * 按关键字在一个字段中匹配
	 * 
	 * @param field 字段：编号、名称、单位、首字母；其他字段查不到定额
	 * @param type 匹配方式：0 任意位置，1 开头，2 完全
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String orderCode, String text, String field, int type,
			IRequestPage requestPage) {
		List<QuotaDataModel> rows = new ArrayList<QuotaDataModel>();
		for (QuotaDataModel quota : loadQuotas(orderCode)) {
			// An unknown field name gives a null value, which is expected not to match, so such
			// queries return no quotas.
			if (LocalLibraryStore.matches(fieldValue(quota, field), text, type)) {
				rows.add(quota);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	private static String spell(QuotaDataModel quota) {
		// The initials are made from the name by PinyinHelper.strToAlpha on each call; a quota
		// without a name has no initials.
		return quota.getName() == null ? null : PinyinHelper.strToAlpha(quota.getName());
	}

	private static String fieldValue(QuotaDataModel quota, String field) {
		// Field names are the Chinese labels the callers pass, compared exactly.
		if ("编号".equals(field)) {
			return quota.getNumber();
		} else if ("名称".equals(field)) {
			return quota.getName();
		} else if ("单位".equals(field)) {
			return quota.getUnit();
		} else if ("首字母".equals(field)) {
			return spell(quota);
		}
		return null;
	}

	/**
	 * 定额的工作内容（按定额的工作内容编码取工作内容库中的文字）
	 * 
	 * @return 没有该定额或其工作内容时为 null
	 */
	@Override
	public String getWorkName(String orderCode, String quotaCode) {
		QuotaDataModel quota = findQuota(orderCode, quotaCode);
		// A quota without a work-content code has no text to look up.
		if (quota == null || StringUtil.isStringEmptyOrNull(quota.getWorkCode())) {
			return null;
		}
		// The text is found by exact match on the work-content code, using the same lookup as
		// create and save.
		Tuple<String, String> workName = findWorkName(LocalLibraryStore.<Tuple<String, String>>load(WORKNAME_KIND, orderCode),
				quota.getWorkCode());
		return workName == null ? null : workName.right();
	}

	/**
	 * 适用于该定额的标准换算，每个换算的 linkQuotaCodes 为该定额编号
	 */
	@Override
	public List<StdAdjustDataModel> getAdjust(String orderCode, String quotaCode) {
		// Delegates to the list form, so each returned adjustment lists this one code.
		List<String> codes = new ArrayList<String>();
		codes.add(quotaCode);
		return getAdjust(orderCode, codes);
	}

	@Override
	public List<AutoAdjustDataModel> getAutoAdjust(String orderCode, String quotaCode) {
		List<AutoAdjustDataModel> result = new ArrayList<AutoAdjustDataModel>();
		// The tuple's left side is the quota number the auto adjustment belongs to, matched
		// without regard to case.
		for (Tuple<String, AutoAdjustDataModel> item : LocalLibraryStore
				.<Tuple<String, AutoAdjustDataModel>>load(AUTOADJUST_KIND, orderCode)) {
			if (sameCode(quotaCode, item.left())) {
				result.add(item.right());
			}
		}
		return result;
	}

	/**
	 * 新增定额；定额的 spec 记为所在定额库的代码（定额取出后作为定额的定额库）
	 * 
	 * @throws RemoteBusinessException 编号为空或库中已有该编号
	 */
	@Override
	public void createQuota(String orderCode, QuotaDataModel quotaDataModel) {
		// A null model or blank number is rejected before the library is read.
		if (quotaDataModel == null || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {
			throw new RemoteBusinessException("定额编号不能为空！");
		}
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		// Duplicate check ignores case, so "1-1" is refused when "1-1" or its other-case spelling
		// exists.
		if (indexOf(quotas, quotaDataModel.getNumber()) >= 0) {
			throw new RemoteBusinessException("定额编号【" + quotaDataModel.getNumber() + "】已经存在！");
		}
		quotaDataModel.setSpec(orderCode);
		// The new id is one more than the largest stored id, e.g. ids 3 and 7 give 8, and an empty
		// library gives 1; ids are not reused after removal.
		long id = 0;
		for (QuotaDataModel quota : quotas) {
			id = Math.max(id, quota.getId());
		}
		quotaDataModel.setId(id + 1);
		// New quotas go to the end, which sets their place in chapter listings and range queries.
		quotas.add(quotaDataModel);
		LocalLibraryStore.save(KIND, orderCode, quotas);
	}

	/**
	 * 按编号改写库中的定额；spec 同样记为所在定额库的代码
	 * 
	 * @throws RemoteBusinessException 库中没有该编号的定额
	 */
	@Override
	public void saveQuota(String orderCode, QuotaDataModel quotaDataModel) {
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		// A null model is treated like an unknown number and ends in the same exception.
		int index = quotaDataModel == null ? -1 : indexOf(quotas, quotaDataModel.getNumber());
		if (index < 0) {
			throw new RemoteBusinessException("定额库中没有该定额！");
		}
		quotaDataModel.setSpec(orderCode);
		// Replacing at the found index keeps the quota's position in the library order.
		quotas.set(index, quotaDataModel);
		LocalLibraryStore.save(KIND, orderCode, quotas);
	}

	/**
	 * 改写定额的工作内容；定额还没有工作内容编码时生成一个并存入定额
	 * 
	 * @throws RemoteBusinessException 库中没有该定额
	 */
	@Override
	public void updateQuotaWorkContent(String orderCode, QuotaDataModel quotaDataModel, String strContent) {
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		int index = quotaDataModel == null ? -1 : indexOf(quotas, quotaDataModel.getNumber());
		if (index < 0) {
			throw new RemoteBusinessException("定额库中没有该定额！");
		}
		QuotaDataModel quota = quotas.get(index);
		String workCode = quota.getWorkCode();
		if (StringUtil.isStringEmptyOrNull(workCode)) {
			// A new code is made from the quota number, made unique against the stored work
			// contents.
			workCode = genSessionCodeForWokName(orderCode, quota.getNumber());
			quota.setWorkCode(workCode);
			// The stored quota and the caller's model both get the code, so the caller can save
			// its model without losing it.
			quotaDataModel.setWorkCode(workCode);
			// Quotas are rewritten only when a new code was assigned; the text itself is always
			// written next.
			LocalLibraryStore.save(KIND, orderCode, quotas);
		}
		putWorkName(orderCode, workCode, strContent);
	}

	@Override
	public boolean checkQuotaCodeIsExit(String orderCode, String quotaCode) {
		return findQuota(orderCode, quotaCode) != null;
	}

	/**
	 * 删除定额及其组成
	 */
	@Override
	public void removeQuota(String orderCode, String quotaCode) {
		// Unknown numbers are ignored without error.
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		int index = indexOf(quotas, quotaCode);
		if (index < 0) {
			return;
		}
		quotas.remove(index);
		// The quota list is saved before the contents are cleaned, so if the second save fails the
		// quota is gone but its contents remain.
		LocalLibraryStore.save(KIND, orderCode, quotas);
		List<Tuple<String, ContentDataModel>> contents = LocalLibraryStore.load(CONTENT_KIND, orderCode);
		// Contents are removed for the given number without regard to case, matching how they were
		// looked up.
		contents.removeIf(item -> sameCode(quotaCode, item.left()));
		LocalLibraryStore.save(CONTENT_KIND, orderCode, contents);
	}

	private static Tuple<String, String> findWorkName(List<Tuple<String, String>> workNames, String workName) {
		for (Tuple<String, String> item : workNames) {
			// Exact match on the work-content code, unlike quota numbers.
			if (StringUtil.sameStr(workName, item.left())) {
				return item;
			}
		}
		return null;
	}

	private static void putWorkName(String orderCode, String workName, String workContents) {
		List<Tuple<String, String>> workNames = LocalLibraryStore.load(WORKNAME_KIND, orderCode);
		// Any entry with the same code is removed before the new one is appended, so an updated
		// entry moves to the end of the list.
		workNames.removeIf(item -> StringUtil.sameStr(workName, item.left()));
		// The code is trimmed when stored.
		workNames.add(new Tuple<String, String>(workName.trim(), workContents));
		LocalLibraryStore.save(WORKNAME_KIND, orderCode, workNames);
	}

	/**
	 * 编码含关键字的工作内容（二元组：工作内容编码、文字），一页
	 */
	@Override
	public IResponseDataNPage queryWorkName(String orderCode, String workName, IRequestPage requestPage) {
		List<Tuple<String, String>> rows = new ArrayList<Tuple<String, String>>();
		for (Tuple<String, String> item : LocalLibraryStore.<Tuple<String, String>>load(WORKNAME_KIND, orderCode)) {
			// A blank keyword returns every work content; otherwise only the code is searched,
			// anywhere in it.
			if (StringUtil.isStringEmptyOrNull(workName) || LocalLibraryStore.matches(item.left(), workName, 0)) {
				rows.add(item);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	/**
	 * 编码或文字含关键字的工作内容，一页
	 */
	@Override
	public IResponseDataNPage quictQueryWorkName(String orderCode, String workName, IRequestPage requestPage) {
		List<Tuple<String, String>> rows = new ArrayList<Tuple<String, String>>();
		for (Tuple<String, String> item : LocalLibraryStore.<Tuple<String, String>>load(WORKNAME_KIND, orderCode)) {
			// Code or text may contain the keyword anywhere.
			if (LocalLibraryStore.matches(item.left(), workName, 0) || LocalLibraryStore.matches(item.right(), workName, 0)) {
				rows.add(item);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	@Override
	public void removeWorkName(String orderCode, String workName) {
		List<Tuple<String, String>> workNames = LocalLibraryStore.load(WORKNAME_KIND, orderCode);
		// Saves only when something was actually removed.
		if (workNames.removeIf(item -> StringUtil.sameStr(workName, item.left()))) {
			LocalLibraryStore.save(WORKNAME_KIND, orderCode, workNames);
		}
	}

	/**
	 * 库中还没有的工作内容编码：work_name 本身，已有时依次加 1、2……
	 */
	@Override
	public String genSessionCodeForWokName(String orderCode, String work_name) {
		List<Tuple<String, String>> workNames = LocalLibraryStore.load(WORKNAME_KIND, orderCode);
		String base = StringUtil.getStringWhetherNull(work_name).trim();
		String code = base;
		// Tries the trimmed base first, then base plus 1, 2 and so on until unused, e.g. with
		// "1-1" and "1-11" taken it returns "1-12"; a blank base starts at "1".
		for (int i = 1; code.isEmpty() || findWorkName(workNames, code) != null; i++) {
			code = base + i;
		}
		return code;
	}

	/**
	 * @throws RemoteBusinessException 编码为空或库中已有该工作内容编码
	 */
	@Override
	public void createWorkName(String orderCode, String workName, String workContents) {
		if (StringUtil.isStringEmptyOrNull(workName)) {
			throw new RemoteBusinessException("工作内容编码不能为空！");
		}
		// Duplicate codes are refused; the message shows the trimmed code.
		if (findWorkName(LocalLibraryStore.<Tuple<String, String>>load(WORKNAME_KIND, orderCode), workName) != null) {
			throw new RemoteBusinessException("工作内容【" + workName.trim() + "】已经存在！");
		}
		putWorkName(orderCode, workName, workContents);
	}

	/**
	 * @throws RemoteBusinessException 库中没有该工作内容编码
	 */
	@Override
	public void saveWorkName(String orderCode, String workName, String workContents) {
		// Only existing codes can be rewritten; putWorkName then replaces the entry and moves it
		// to the end.
		if (findWorkName(LocalLibraryStore.<Tuple<String, String>>load(WORKNAME_KIND, orderCode), workName) == null) {
			throw new RemoteBusinessException("定额库中没有该工作内容！");
		}
		putWorkName(orderCode, workName, workContents);
	}

	/**
	 * 定额的人材机组成（同一定额下，材料编码相同即同一条），按组成的顺序号排列
	 * 
	 * @return 没有时为空列表
	 */
	@Override
	public List<ContentDataModel> getQuotaContentList(String orderCode, String quotaCode) {
		return quotaContents(orderCode, quotaCode);
	}

	/**
	 * 定额库中一个定额的组成，按顺序号排列（顺序号相同时按保存先后）；IContentService 也从这里读
	 */
	static List<ContentDataModel> quotaContents(String orderCode, String quotaCode) {
		// Package-visible so another service can read contents from the same stored kind.
		List<ContentDataModel> result = new ArrayList<ContentDataModel>();
		for (Tuple<String, ContentDataModel> item : LocalLibraryStore.<Tuple<String, ContentDataModel>>load(CONTENT_KIND,
				orderCode)) {
			if (sameCode(quotaCode, item.left())) {
				result.add(item.right());
			}
		}
		// List.sort is stable, so contents with the same sequence keep their saved order.
		result.sort(Comparator.comparingInt(ContentDataModel::getSequence));
		return result;
	}

	/**
	 * One content row is identified by its quota number, ignoring case, together with its material
	 * code.
	 */
	private static boolean isItemOf(Tuple<String, ContentDataModel> item, String quotaCode, ContentDataModel content) {
		return sameCode(quotaCode, item.left())
				&& StringUtil.sameStr(item.right().getMaterialCode(), content.getMaterialCode());
	}

	/**
	 * 按材料编码改写定额的组成
	 * 
	 * @throws RemoteBusinessException 定额没有该材料
	 */
	@Override
	public void saveQuotaContent(String orderCode, String quotaCode, ContentDataModel content) {
		List<Tuple<String, ContentDataModel>> contents = LocalLibraryStore.load(CONTENT_KIND, orderCode);
		for (int i = 0; i < contents.size(); i++) {
			if (isItemOf(contents.get(i), quotaCode, content)) {
				// The stored quota number on the left is kept, and only the first matching row is
				// replaced.
				contents.set(i, new Tuple<String, ContentDataModel>(contents.get(i).left(), content));
				LocalLibraryStore.save(CONTENT_KIND, orderCode, contents);
				return;
			}
		}
		throw new RemoteBusinessException("定额【" + quotaCode + "】中没有材料【" + content.getMaterialCode() + "】！");
	}

	@Override
	public void deleteQuotaContent(String orderCode, String quotaCode, ContentDataModel content) {
		List<Tuple<String, ContentDataModel>> contents = LocalLibraryStore.load(CONTENT_KIND, orderCode);
		// Every matching row is removed, and the store is written only if one was found.
		if (contents.removeIf(item -> isItemOf(item, quotaCode, content))) {
			LocalLibraryStore.save(CONTENT_KIND, orderCode, contents);
		}
	}

	/**
	 * 为库中的定额添加一条组成
	 * 
	 * @throws RemoteBusinessException 库中没有该定额，或定额已有该材料
	 */
	@Override
	public void createQuotaContent(String orderCode, String quotaCode, ContentDataModel content) {
		// The quota must exist before a content can be added.
		QuotaDataModel quota = findQuota(orderCode, quotaCode);
		if (quota == null) {
			throw new RemoteBusinessException("定额库中没有定额【" + quotaCode + "】！");
		}
		if (isQuotaContentContain(orderCode, quotaCode, content)) {
			throw new RemoteBusinessException("定额【" + quotaCode + "】中已有材料【" + content.getMaterialCode() + "】！");
		}
		List<Tuple<String, ContentDataModel>> contents = LocalLibraryStore.load(CONTENT_KIND, orderCode);
		// The quota's stored number is used as the key, so the row follows the library's spelling
		// rather than the caller's case.
		contents.add(new Tuple<String, ContentDataModel>(quota.getNumber(), content));
		LocalLibraryStore.save(CONTENT_KIND, orderCode, contents);
	}

	@Override
	public boolean isQuotaContentContain(String orderCode, String quotaCode, ContentDataModel content) {
		for (Tuple<String, ContentDataModel> item : LocalLibraryStore.<Tuple<String, ContentDataModel>>load(CONTENT_KIND,
				orderCode)) {
			if (isItemOf(item, quotaCode, content)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按字段匹配的定额（全部，不分页）
	 * 
	 * @param queryType 字段（编号、名称、单位、首字母），为空时按全部字段
	 * @param scope 匹配方式：0 任意位置，1 开头，2 完全
	 */
	@Override
	public IResponseDataNPage queryList4QuotaLocation(String orderCode, String filter, String queryType, int scope) {
		// A blank field name searches all fields; passing null as the page request means no
		// paging, as the method comment states.
		if (StringUtil.isStringEmptyOrNull(queryType)) {
			return queryByAllField(orderCode, filter, scope, null);
		}
		return queryBySingleField(orderCode, filter, queryType, scope, null);
	}

	/**
	 * 适用于这些定额的标准换算，每个换算一项，其 linkQuotaCodes 为其中适用该换算的定额编号
	 */
	@Override
	public List<StdAdjustDataModel> getAdjust(String orderCode, List<String> quotaCodes) {
		List<StdAdjustDataModel> result = new ArrayList<StdAdjustDataModel>();
		if (quotaCodes == null || quotaCodes.isEmpty()) {
			return result;
		}
		// Results follow the stored order of adjustments, not the order of the codes passed in.
		for (AdjustDataModel adjust : loadAdjusts(orderCode)) {
			StdAdjustDataModel model = null;
			for (String quotaCode : quotaCodes) {
				if (!links(adjust, quotaCode)) {
					continue;
				}
				// One result per adjustment, created at its first linked code, e.g. an adjustment
				// linked to "1-1" and "1-3" with codes "1-1", "1-2", "1-3" gives one result
				// listing "1-1" and "1-3".
				if (model == null) {
					model = new StdAdjustDataModel();
					model.setName(adjust.getName());
					model.setExpr(adjust.getExpr());
					result.add(model);
				}
				model.addLinkQuotaCode(quotaCode);
			}
		}
		return result;
	}

	/**
	 * 定额在章节中的位置
	 * 
	 * @return 从 0 开始；章节中没有该定额时为 -1
	 */
	@Override
	public int queryLocation(String orderCode, String chapterCode, String quotaCode) {
		// Uses the same prefix rule as the chapter listing, so the index matches the row's
		// position in queryList before paging.
		return indexOf(chapterQuotas(orderCode, chapterCode), quotaCode);
	}

	/**
	 * 名称相同的定额
	 */
	@Override
	public List<QuotaDataModel> queryQuotaByName(String orderCode, String name) {
		List<QuotaDataModel> result = new ArrayList<QuotaDataModel>();
		for (QuotaDataModel quota : loadQuotas(orderCode)) {
			// Names must match exactly with no whitespace stripping; a blank name returns an empty
			// list.
			if (!StringUtil.isStringEmptyOrNull(name) && StringUtil.sameStr(name, quota.getName())) {
				result.add(quota);
			}
		}
		return result;
	}

	private static List<AdjustDataModel> loadAdjusts(String orderCode) {
		return LocalLibraryStore.load(ADJUST_KIND, orderCode);
	}

	private static int indexOfAdjust(List<AdjustDataModel> adjusts, String name) {
		for (int i = 0; i < adjusts.size(); i++) {
			// Adjustments are identified by exact name, which is the key for create, save and
			// delete.
			if (StringUtil.sameStr(name, adjusts.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 换算是否适用于该定额（换算的适用定额中有该编号，如用户库中的“D1|1-2”）
	 */
	private static boolean links(AdjustDataModel adjust, String quotaCode) {
		// An adjustment without linked quotas applies to none.
		if (adjust.getModels() == null) {
			return false;
		}
		for (QAdjustDataModel qAdjust : adjust.getModels()) {
			// Linked quota numbers are compared without regard to case.
			if (sameCode(quotaCode, qAdjust.getQno())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 新增标准换算
	 * 
	 * @throws RemoteBusinessException 名称为空或已有同名的换算
	 */
	@Override
	public void createAdjust(String orderCode, AdjustDataModel adjustDataModel) {
		if (adjustDataModel == null || StringUtil.isStringEmptyOrNull(adjustDataModel.getName())) {
			throw new RemoteBusinessException("换算名称不能为空！");
		}
		List<AdjustDataModel> adjusts = loadAdjusts(orderCode);
		// Names must be unique in the library, which is why save and delete can look adjustments
		// up by name.
		if (indexOfAdjust(adjusts, adjustDataModel.getName()) >= 0) {
			throw new RemoteBusinessException("已存在相同名称的换算！");
		}
		adjusts.add(adjustDataModel);
		LocalLibraryStore.save(ADJUST_KIND, orderCode, adjusts);
	}

	/**
	 * 按名称改写标准换算
	 * 
	 * @throws RemoteBusinessException 库中没有该名称的换算
	 */
	@Override
	public void saveAdjust(String orderCode, AdjustDataModel adjustDataModel) {
		List<AdjustDataModel> adjusts = loadAdjusts(orderCode);
		// A null model ends in the same exception as an unknown name.
		int index = adjustDataModel == null ? -1 : indexOfAdjust(adjusts, adjustDataModel.getName());
		if (index < 0) {
			throw new RemoteBusinessException("定额库中没有该换算！");
		}
		// Replacing in place keeps the adjustment's stored order.
		adjusts.set(index, adjustDataModel);
		LocalLibraryStore.save(ADJUST_KIND, orderCode, adjusts);
	}

	/**
	 * 记下一条定额换算（编号不重复）
	 */
	@Override
	public void createQAdjust(String orderCode, QAdjustDataModel qAdjustDataModel) {
		List<QAdjustDataModel> qAdjusts = LocalLibraryStore.load(QADJUST_KIND, orderCode);
		for (QAdjustDataModel qAdjust : qAdjusts) {
			// A second record with the same number, ignoring case, is dropped without error and
			// without saving.
			if (sameCode(qAdjustDataModel.getQno(), qAdjust.getQno())) {
				return;
			}
		}
		qAdjusts.add(qAdjustDataModel);
		LocalLibraryStore.save(QADJUST_KIND, orderCode, qAdjusts);
	}

	/**
	 * 适用于该定额的标准换算
	 */
	@Override
	public List<AdjustDataModel> queryAdjusts(String orderCode, String quotaCode) {
		List<AdjustDataModel> result = new ArrayList<AdjustDataModel>();
		for (AdjustDataModel adjust : loadAdjusts(orderCode)) {
			if (links(adjust, quotaCode)) {
				result.add(adjust);
			}
		}
		return result;
	}

	/**
	 * 按名称删除标准换算
	 */
	@Override
	public void deleteAdjust(String orderCode, AdjustDataModel adjustDataModel) {
		List<AdjustDataModel> adjusts = loadAdjusts(orderCode);
		// Every adjustment with the given name is removed, and the store is written only if one
		// was found.
		if (adjusts.removeIf(adjust -> StringUtil.sameStr(adjustDataModel.getName(), adjust.getName()))) {
			LocalLibraryStore.save(ADJUST_KIND, orderCode, adjusts);
		}
	}

	@Override
	public void deleteQAdjust(String orderCode, QAdjustDataModel qAdjustDataModel) {
		List<QAdjustDataModel> qAdjusts = LocalLibraryStore.load(QADJUST_KIND, orderCode);
		// Removes by quota number without regard to case.
		if (qAdjusts.removeIf(qAdjust -> sameCode(qAdjustDataModel.getQno(), qAdjust.getQno()))) {
			LocalLibraryStore.save(QADJUST_KIND, orderCode, qAdjusts);
		}
	}

	/**
	 * 库中从起始定额到终止定额（按库中次序，两端都含；起止颠倒时同样取两者之间）的定额
	 * 
	 * @return 库中没有起始或终止定额时为空列表
	 */
	@Override
	public List<QuotaDataModel> queryQuotasBetween(String orderCode, String beginQuota, String endQuota) {
		List<QuotaDataModel> quotas = loadQuotas(orderCode);
		int begin = indexOf(quotas, beginQuota);
		int end = indexOf(quotas, endQuota);
		if (begin < 0 || end < 0) {
			return new ArrayList<QuotaDataModel>();
		}
		// The range includes both ends, in either order, e.g. begin at index 5 and end at 2 gives
		// rows 2 to 5; the copy keeps callers from changing the loaded list.
		return new ArrayList<QuotaDataModel>(quotas.subList(Math.min(begin, end), Math.max(begin, end) + 1));
	}

	@Override
	public boolean hasStdAdjust(String orderCode, String quotaCode) {
		// Stops at the first adjustment linked to the quota.
		for (AdjustDataModel adjust : loadAdjusts(orderCode)) {
			if (links(adjust, quotaCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 库中标准换算适用的全部定额编号（不重复）
	 */
	@Override
	public List<String> getAllQuotaHasAdj(String orderCode) {
		Map<String, String> codes = new LinkedHashMap<String, String>();
		for (AdjustDataModel adjust : loadAdjusts(orderCode)) {
			if (adjust.getModels() == null) {
				continue;
			}
			for (QAdjustDataModel qAdjust : adjust.getModels()) {
				if (!StringUtil.isStringEmptyOrNull(qAdjust.getQno())) {
					// Numbers are trimmed and de-duplicated by their upper-case form, keeping the
					// first spelling met, e.g. "d1|1-2" then "D1|1-2" gives only "d1|1-2".
					codes.putIfAbsent(qAdjust.getQno().trim().toUpperCase(), qAdjust.getQno().trim());
				}
			}
		}
		return new ArrayList<String>(codes.values());
	}

	@Override
	public boolean hasStdAdjustByName(String orderCode, String name) {
		return indexOfAdjust(loadAdjusts(orderCode), name) >= 0;
	}

	/**
	 * 这些定额编号中有标准换算的（按传入次序，不重复）
	 */
	@Override
	public List<String> getHasAdjQuotaCodes(String orderCode, List<String> quotaCodes) {
		Set<String> result = new LinkedHashSet<String>();
		// A null list gives an empty result, before the adjustments are loaded.
		if (quotaCodes == null) {
			return new ArrayList<String>();
		}
		List<AdjustDataModel> adjusts = loadAdjusts(orderCode);
		for (String quotaCode : quotaCodes) {
			for (AdjustDataModel adjust : adjusts) {
				// One linked adjustment is enough, so the search for this code stops there; the
				// set drops repeated codes.
				if (links(adjust, quotaCode)) {
					result.add(quotaCode);
					break;
				}
			}
		}
		return new ArrayList<String>(result);
	}

	/**
	 * @return 章节库中没有该章节时为 null
	 */
	@Override
	public Chapter queryChapter(String orderCode, String chapterCode) {
		if (StringUtil.isStringEmptyOrNull(chapterCode)) {
			return null;
		}
		for (Tuple<String, Chapter> item : LocalLibraryStore.<Tuple<String, Chapter>>load(CHAPTER_KIND, orderCode)) {
			// Chapters are looked up by exact code across every parent, which keeps codes unique
			// in the whole library.
			if (StringUtil.sameStr(chapterCode, item.right().getChapterCode())) {
				return item.right();
			}
		}
		return null;
	}

	/**
	 * 在上级章节下新增章节
	 * 
	 * @param innerCode 章节编码
	 * @param tempName 章节名称
	 * @param parentInnerCode 上级章节编码，为空时为根下的章节
	 * @throws RemoteBusinessException 编码为空或已有该章节
	 */
	@Override
	public void createChapter(String orderCode, String innerCode, String tempName, String parentInnerCode) {
		if (StringUtil.isStringEmptyOrNull(innerCode)) {
			throw new RemoteBusinessException("章节编码不能为空！");
		}
		// A code already used under any parent is refused.
		if (queryChapter(orderCode, innerCode) != null) {
			throw new RemoteBusinessException("章节【" + innerCode.trim() + "】已经存在！");
		}
		Chapter chapter = new Chapter();
		chapter.setChapterCode(innerCode.trim());
		chapter.setChapterName(tempName);
		List<Tuple<String, Chapter>> chapters = LocalLibraryStore.load(CHAPTER_KIND, orderCode);
		// A null or blank parent is stored as an empty string, which marks a root chapter.
		chapters.add(new Tuple<String, Chapter>(StringUtil.getStringWhetherNull(parentInnerCode).trim(), chapter));
		LocalLibraryStore.save(CHAPTER_KIND, orderCode, chapters);
	}
}
