/*
 * Implements the material service on top of LocalLibraryStore files. Each call resolves the
 * MateDest to one or two library keys (system, supplementary, or both in that order), loads those
 * files fresh, joins the lists and filters them in memory; nothing is cached between calls. Writes
 * load the target file, replace or append by material number, and save the whole list back.
 * Chapters join the stored chapter records with the type codes found on materials, and
 * parent/child chapters are worked out purely from code prefixes.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 人材机（材料）库服务（本地）。
 * <p>
 * 材料库由 MateDest 选定：每个材料库单位（sourceKey）有系统材料库（S）和补充材料库（C）两个库，各是本地库
 * material 中以“sourceKey_S”“sourceKey_C”为键的材料列表（MaterialDataModel）；类型为 A（全部）时依次查系统库、补充库，
 * 写入时按材料来源选库。材料以编号（number）区分，查询不区分大小写。章节（材料分类）是 material-chapter 库中的章节，
 * 加上库中材料的分类编码。固结定额（构件的组成定额）及其组成内容只在服务端的定额库中，本机的
 * material-gjquota、material-gjlink、material-gjcontent 库没有时为空。
 */
public class MaterialServiceImpl implements IMaterialService {

	/** 材料库 */
	private static final String KIND = "material";

	/** 材料章节（分类）库 */
	private static final String CHAPTER_KIND = "material-chapter";

	/** 材料库的全部固结定额 */
	private static final String GJQUOTA_KIND = "material-gjquota";

	/** 构件材料关联的固结定额，键为“库键_材料编号” */
	private static final String GJLINK_KIND = "material-gjlink";

	/** 固结定额的组成内容，键为“库键_定额编号” */
	private static final String GJCONTENT_KIND = "material-gjcontent";

	/** 按百分比计算的材料的单位 */
	private static final String PERCENT_UNIT = "%";

	/**
	 * 查询所用的库键：S、C 为对应的库，其他（A）为系统库和补充库
	 */
	private static List<String> libraryKeys(MateDest val) {
		MateDest dest = MateDest.drawDest(val);
		// The source type is upper-cased, so a lower-case source letter selects the same libraries
		// as its upper-case form.
		char type = Character.toUpperCase(dest.getSourceType());
		List<String> keys = new ArrayList<String>();
		// Example: type S gives only "key_S", C gives only "key_C", and any other letter such as A
		// gives both with system first. Because of that order, merged lists and first-match
		// lookups put system entries ahead of supplementary ones.
		if (type != MateDest.USERMATE_SOURCE) {
			keys.add(libraryKey(dest, MateDest.SYSMATE_SOURCE));
		}
		if (type != MateDest.SYSMATE_SOURCE) {
			keys.add(libraryKey(dest, MateDest.USERMATE_SOURCE));
		}
		return keys;
	}

	private static String libraryKey(MateDest dest, char type) {
		// Example: sourceKey "X01" with type C gives the file key "X01_C".
		return dest.getSourceKey() + "_" + type;
	}

	/**
	 * 写入的库：S、C 为对应的库；A 时系统材料写系统库，其他写补充库
	 */
	private static char writeType(MateDest val, char mateSrc) {
		char type = Character.toUpperCase(MateDest.drawDest(val).getSourceType());
		// An explicit S or C on the destination overrides the material's own source.
		if (type == MateDest.SYSMATE_SOURCE || type == MateDest.USERMATE_SOURCE) {
			return type;
		}
		// Only a mateSrc exactly equal to SYSMATE_SOURCE goes to the system library; anything
		// else, including a lower-case letter, goes to the supplementary one.
		return mateSrc == MateDest.SYSMATE_SOURCE ? MateDest.SYSMATE_SOURCE : MateDest.USERMATE_SOURCE;
	}

	/**
	 * Rereads every selected file on each call, so results always reflect the latest saves.
	 */
	private static List<MaterialDataModel> loadMaterials(MateDest val) {
		List<MaterialDataModel> materials = new ArrayList<MaterialDataModel>();
		for (String key : libraryKeys(val)) {
			materials.addAll(LocalLibraryStore.<MaterialDataModel>load(KIND, key));
		}
		return materials;
	}

	private static boolean sameCode(String code, String other) {
		// A null or empty code never matches, so a blank code never finds a material.
		return !StringUtil.isStringEmptyOrNull(code) && StringUtil.sameStrIgnoreCase(code, other);
	}

	/**
	 * Returns only the first position. removeMaterial calls this repeatedly to reach later
	 * duplicates.
	 */
	private static int indexOf(List<MaterialDataModel> materials, String code) {
		for (int i = 0; i < materials.size(); i++) {
			if (sameCode(code, materials.get(i).getNumber())) {
				return i;
			}
		}
		return -1;
	}

	private static List<MaterialDataModel> findByCode(String code, MateDest val) {
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : loadMaterials(val)) {
			if (sameCode(code, material.getNumber())) {
				result.add(material);
			}
		}
		return result;
	}

	/**
	 * Because the key order puts system first, a number present in both libraries resolves to the
	 * system copy.
	 */
	private static MaterialDataModel firstByCode(String code, MateDest val) {
		List<MaterialDataModel> found = findByCode(code, val);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void checkMaterial(MaterialDataModel material) {
		// Every write path checks this first, so no material without a number reaches a library
		// file.
		if (material == null || StringUtil.isStringEmptyOrNull(material.getNumber())) {
			throw new IllegalArgumentException("材料编号不能为空");
		}
	}

	/**
	 * 按编号查询材料：先是编号相同的材料，再是这些材料组成内容中的材料（在同一材料库单位的系统库、补充库中查）
	 * 
	 * @param code 材料编号
	 * @return 没有时为空列表
	 */
	@Override
	public List<MaterialDataModel> queryMaterialsByCode(String code, MateDest val) {
		List<MaterialDataModel> result = findByCode(code, val);
		if (result.isEmpty()) {
			return result;
		}
		// Seeding with the direct hits stops a component from being added again when it is also
		// one of the requested materials.
		Set<String> added = new HashSet<String>();
		for (MaterialDataModel material : result) {
			added.add(material.getNumber().trim().toUpperCase());
		}
		// Components are looked up in both libraries of the same sourceKey, whatever type the
		// caller asked for.
		MateDest all = MateDest.drawDest(val).castTypeTo(MateDest.ALL);
		// The loop walks over a copy because components are appended to result inside it; walking
		// result itself would throw ConcurrentModificationException. Components added here are not
		// expanded further, so only one level is followed.
		for (MaterialDataModel material : new ArrayList<MaterialDataModel>(result)) {
			if (material.getContentDataModelList() == null) {
				continue;
			}
			for (ContentDataModel content : material.getContentDataModelList()) {
				String subCode = content.getMaterialCode();
				// Set.add returns false for a code seen before, so each component code is looked
				// up at most once. Components missing from the libraries are skipped without
				// error.
				if (StringUtil.isStringEmptyOrNull(subCode) || !added.add(subCode.trim().toUpperCase())) {
					continue;
				}
				MaterialDataModel sub = firstByCode(subCode, all);
				if (sub != null) {
					result.add(sub);
				}
			}
		}
		return result;
	}

	/**
	 * 按材料编码（电规编码）查询材料
	 * 
	 * @return 没有时为空列表
	 */
	@Override
	public List<MaterialDataModel> queryMaterialsByMateCode(String mateCode, MateDest val) {
		// Matches on mateNumber, not on number, ignoring case; a blank mateCode matches nothing.
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : loadMaterials(val)) {
			if (sameCode(mateCode, material.getMateNumber())) {
				result.add(material);
			}
		}
		return result;
	}

	@Override
	public List<MaterialDataModel> queryAllMaterialOfMateDest(MateDest val) {
		return loadMaterials(val);
	}

	/**
	 * 章节编码到章节名称：章节库中的章节，加上库中材料的分类编码（章节库中没有的以编码为名称）
	 */
	private static Map<String, String> loadChapters(MateDest val) {
		// Insertion order is kept and the first record for a code wins, so a system-library
		// chapter name takes precedence over a supplementary one with the same code.
		Map<String, String> chapters = new LinkedHashMap<String, String>();
		for (String key : libraryKeys(val)) {
			for (Chapter chapter : LocalLibraryStore.<Chapter>load(CHAPTER_KIND, key)) {
				if (!StringUtil.isStringEmptyOrNull(chapter.getChapterCode()) && !chapters.containsKey(chapter.getChapterCode())) {
					chapters.put(chapter.getChapterCode(), chapter.getChapterName());
				}
			}
		}
		// Type codes that no chapter record defines still appear, with the code as their name, so
		// every material belongs to a listed chapter.
		for (MaterialDataModel material : loadMaterials(val)) {
			String type = material.getType();
			if (!StringUtil.isStringEmptyOrNull(type) && !chapters.containsKey(type)) {
				chapters.put(type, type);
			}
		}
		return chapters;
	}

	/**
	 * 下级章节：编码以上级编码开头、且其间没有别的章节的章节
	 * 
	 * @param prjUUID 上级章节编码，为空时取第一级章节
	 * @return 没有时为空列表
	 */
	@Override
	public List<Chapter> queryChapters(String prjUUID, MateDest val) {
		// A null parent becomes "", which makes every code a candidate; only the top-level codes
		// then pass the directness test.
		String parent = StringUtil.getStringWhetherNull(prjUUID).trim();
		Map<String, String> chapters = loadChapters(val);
		List<Chapter> result = new ArrayList<Chapter>();
		for (Map.Entry<String, String> entry : chapters.entrySet()) {
			String code = entry.getKey();
			// A candidate must be strictly longer than the parent and start with it.
			if (code.length() <= parent.length() || !code.startsWith(parent)) {
				continue;
			}
			boolean direct = true;
			// A code is a direct child only if no other code sits between it and the parent.
			// Example: with codes 01, 0101 and 010101 and parent "", only 01 is kept; with parent
			// 01, only 0101 is kept. This check compares every pair of codes.
			for (String other : chapters.keySet()) {
				if (other.length() > parent.length() && other.length() < code.length() && code.startsWith(other)
						&& other.startsWith(parent)) {
					direct = false;
					break;
				}
			}
			if (direct) {
				Chapter chapter = new Chapter();
				chapter.setChapterCode(code);
				chapter.setChapterName(entry.getValue());
				result.add(chapter);
			}
		}
		return result;
	}

	/**
	 * @return 章节库中没有该章节时为 null
	 */
	@Override
	public String queryChapterName(String chapterCode, MateDest val) {
		// Only stored chapter records are searched, not codes taken from materials, so a chapter
		// listed by queryChapters can still return null here. Lookup stops at the first matching
		// record, system first.
		for (String key : libraryKeys(val)) {
			for (Chapter chapter : LocalLibraryStore.<Chapter>load(CHAPTER_KIND, key)) {
				if (StringUtil.sameStr(chapter.getChapterCode(), chapterCode) && !StringUtil.isStringEmptyOrNull(chapterCode)) {
					return chapter.getChapterName();
				}
			}
		}
		return null;
	}

	/**
	 * 按关键字在编号、名称、规格、单位、拼音缩写中任意位置匹配
	 */
	@Override
	public IResponseDataNPage quickQuery(String prjUUID, IRequestPage requestPage, MateDest val) {
		// 0 is LocalLibraryStore.MATCH_ANY.
		return queryByAllField(prjUUID, 0, requestPage, val);
	}

	/**
	 * 按关键字在编号、名称、规格、单位、拼音缩写中匹配
	 * 
	 * @param fieblType 匹配方式：0 任意位置，1 开头，2 完全
	 */
	@Override
	public IResponseDataNPage queryByAllField(String prjUUID, int fieblType, IRequestPage requestPage, MateDest val) {
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : loadMaterials(val)) {
			// A material is kept when any one of the five fields matches; a blank keyword keeps
			// every material.
			if (LocalLibraryStore.matches(material.getNumber(), prjUUID, fieblType) || LocalLibraryStore.matches(material.getName(), prjUUID, fieblType)
					|| LocalLibraryStore.matches(material.getSpec(), prjUUID, fieblType) || LocalLibraryStore.matches(material.getUnit(), prjUUID, fieblType)
					|| LocalLibraryStore.matches(material.getSpell(), prjUUID, fieblType)) {
				rows.add(material);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	/**
	 * 按关键字在一个字段中匹配
	 * 
	 * @param sourceField 字段：编号、名称、规格、单位、首字母；其他字段查不到材料
	 * @param fieblType 匹配方式：0 任意位置，1 开头，2 完全
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String prjUUID, String sourceField, int fieblType, IRequestPage requestPage,
			MateDest val) {
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : loadMaterials(val)) {
			// An unrecognized field gives a null value, which matches only when the keyword is
			// blank, so a blank keyword still returns everything.
			if (LocalLibraryStore.matches(fieldValue(material, sourceField), prjUUID, fieblType)) {
				rows.add(material);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	private static String fieldValue(MaterialDataModel material, String field) {
		// Field names are compared exactly against these labels, with no trimming or case folding.
		if ("编号".equals(field)) {
			return material.getNumber();
		} else if ("名称".equals(field)) {
			return material.getName();
		} else if ("规格".equals(field)) {
			return material.getSpec();
		} else if ("单位".equals(field)) {
			return material.getUnit();
		} else if ("首字母".equals(field)) {
			return material.getSpell();
		}
		return null;
	}

	/**
	 * 章节（分类编码以章节编码开头）中的材料
	 */
	private static List<MaterialDataModel> queryChapterMaterials(String chapterCode, MateDest val) {
		String chapter = StringUtil.getStringWhetherNull(chapterCode).trim();
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : loadMaterials(val)) {
			// This is a plain prefix test on the type. A blank chapter keeps all materials,
			// including those with no type, while a non-blank chapter drops materials whose type
			// is null.
			if (StringUtil.getStringWhetherNull(material.getType()).startsWith(chapter)) {
				rows.add(material);
			}
		}
		return rows;
	}

	/**
	 * 章节中的材料
	 * 
	 * @param prjUUID 章节编码，为空时为全部材料
	 */
	@Override
	public IResponseDataNPage queryList(String prjUUID, IRequestPage requestPage, MateDest val) {
		return LocalLibraryStore.page(queryChapterMaterials(prjUUID, val), requestPage);
	}

	/**
	 * 章节中编号以 code 开头的材料
	 */
	@Override
	public IResponseDataNPage queryListPrice(String prjUUID, IRequestPage requestPage, String code, MateDest val) {
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : queryChapterMaterials(prjUUID, val)) {
			// A blank code keeps the whole chapter; otherwise the number must start with the code,
			// ignoring case.
			if (StringUtil.isStringEmptyOrNull(code) || LocalLibraryStore.matches(material.getNumber(), code, LocalLibraryStore.MATCH_START)) {
				rows.add(material);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	/**
	 * 章节中按关键字在各字段任意位置匹配的材料
	 */
	@Override
	public IResponseDataNPage quickQueryPrice(String codeWord, IRequestPage requestPage, String prjUUID, MateDest val) {
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : queryChapterMaterials(prjUUID, val)) {
			// Unlike quickQuery, the unit field is not searched here.
			if (LocalLibraryStore.matches(material.getNumber(), codeWord, 0) || LocalLibraryStore.matches(material.getName(), codeWord, 0)
					|| LocalLibraryStore.matches(material.getSpec(), codeWord, 0) || LocalLibraryStore.matches(material.getSpell(), codeWord, 0)) {
				rows.add(material);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	@Override
	public IResponseDataNPage queryAllPrice(IRequestPage requestPage, String prjUUID, MateDest val) {
		// Returns the same result as queryList.
		return queryList(prjUUID, requestPage, val);
	}

	/**
	 * 章节中价格为 0 的材料
	 */
	@Override
	public IResponseDataNPage queryZeroPrice(IRequestPage requestPage, String prjUUID, MateDest val) {
		List<MaterialDataModel> rows = new ArrayList<MaterialDataModel>();
		for (MaterialDataModel material : queryChapterMaterials(prjUUID, val)) {
			// Only an exact zero counts; a small non-zero price is kept out.
			if (material.getPrice() == 0d) {
				rows.add(material);
			}
		}
		return LocalLibraryStore.page(rows, requestPage);
	}

	/**
	 * 从 MateDest 选定的库中删除该编号的材料（类型为 A 时系统库和补充库都删）
	 */
	@Override
	public void removeMaterial(String code, MateDest val) {
		// Every selected library is cleaned, so with type A the number is removed from both the
		// system and the supplementary file.
		for (String key : libraryKeys(val)) {
			List<MaterialDataModel> materials = LocalLibraryStore.load(KIND, key);
			int index;
			boolean removed = false;
			// Repeated until no copy remains, so all duplicates of the number are removed,
			// ignoring case.
			while ((index = indexOf(materials, code)) >= 0) {
				materials.remove(index);
				removed = true;
			}
			// A file is rewritten only when something was removed, so a miss never creates or
			// touches a library file.
			if (removed) {
				LocalLibraryStore.save(KIND, key, materials);
			}
		}
	}

	/**
	 * 保存材料：库中已有该编号的材料时替换之，否则新增（调用方传入的新建/修改标志不一，以库中是否已有为准）。
	 * 材料来源记为所在的库（S 系统、C 补充）。
	 * 
	 * @throws IllegalArgumentException 材料或编号为空
	 */
	@Override
	public void saveMaterial(MaterialDataModel material, boolean isNew, MateDest val) {
		// The check is made here before the list is built, so a null material fails before any
		// library is loaded.
		checkMaterial(material);
		List<MaterialDataModel> list = new ArrayList<MaterialDataModel>();
		list.add(material);
		batchSaveMaterial(list, val);
	}

	/**
	 * 逐个保存材料（同 saveMaterial）
	 * 
	 * @return 保存的材料
	 */
	@Override
	public List<MaterialDataModel> batchSaveMaterial(List<MaterialDataModel> mateList, MateDest val) {
		List<MaterialDataModel> saved = new ArrayList<MaterialDataModel>();
		if (mateList == null) {
			return saved;
		}
		// Each target library is loaded once and kept here. Later items in the same batch
		// therefore see earlier ones: a repeated number replaces the earlier entry, and the last
		// one wins.
		Map<String, List<MaterialDataModel>> libraries = new HashMap<String, List<MaterialDataModel>>();
		for (MaterialDataModel material : mateList) {
			checkMaterial(material);
			char type = writeType(val, material.getMateSrc());
			String key = libraryKey(MateDest.drawDest(val), type);
			List<MaterialDataModel> materials = libraries.get(key);
			if (materials == null) {
				materials = LocalLibraryStore.load(KIND, key);
				libraries.put(key, materials);
			}
			material.setMateSrc(type);
			// An existing entry with the same number, ignoring case, is replaced in place, so its
			// position in the list is kept.
			int index = indexOf(materials, material.getNumber());
			if (index >= 0) {
				materials.set(index, material);
			} else {
				materials.add(material);
			}
			saved.add(material);
		}
		// Files are written only after every item has passed its check, so an invalid item
		// anywhere in the batch leaves all files unchanged.
		for (Map.Entry<String, List<MaterialDataModel>> entry : libraries.entrySet()) {
			LocalLibraryStore.save(KIND, entry.getKey(), entry.getValue());
		}
		return saved;
	}

	/**
	 * 编号是否已在库中
	 */
	@Override
	public boolean checkCode(String codeVal, MateDest val) {
		// Searches every selected library, ignoring case; a blank code always gives false.
		return indexOf(loadMaterials(val), codeVal) >= 0;
	}

	/**
	 * 材料编码（电规编码）是否已在库中
	 */
	@Override
	public boolean checkMateCode(String materials, MateDest typeVal) {
		// The parameter named materials is the material code being checked.
		return !queryMaterialsByMateCode(materials, typeVal).isEmpty();
	}

	/**
	 * 库中该编号材料的描述：“编码：…，名称：…，规格：…，单位：…”
	 * 
	 * @return 库中没有时为 null
	 */
	@Override
	public String checkMaterialSameByCode(String applyMate, MateDest val) {
		MaterialDataModel material = firstByCode(applyMate, val);
		return material == null ? null : describe(material.getNumber(), material);
	}

	/**
	 * 库中该材料编码（电规编码）材料的描述：“编码：…，名称：…，规格：…，单位：…”
	 * 
	 * @return 库中没有时为 null
	 */
	@Override
	public String checkMaterialSameByMateCode(String applyMate, MateDest val) {
		List<MaterialDataModel> found = queryMaterialsByMateCode(applyMate, val);
		// Only the first match is described, and its mateNumber is shown as the code.
		return found.isEmpty() ? null : describe(found.get(0).getMateNumber(), found.get(0));
	}

	private static String describe(String code, MaterialDataModel material) {
		return new StringBuilder("编码：").append(StringUtil.getStringWhetherNull(code).trim()).append("，名称：")
				.append(StringUtil.getStringWhetherNull(material.getName()).trim()).append("，规格：")
				.append(StringUtil.getStringWhetherNull(material.getSpec()).trim()).append("，单位：")
				.append(StringUtil.getStringWhetherNull(material.getUnit()).trim()).toString();
	}

	/**
	 * 按一个字段匹配的全部材料（不分页）
	 */
	@Override
	public IResponseDataNPage queryList4MaterialLocation(String prjUUID, String sourceField, int fieblType, MateDest val) {
		// Passes a null page request to the same filtering path used by queryBySingleField.
		return queryBySingleField(prjUUID, sourceField, fieblType, null, val);
	}

	/**
	 * 编号在章节材料中的位置
	 * 
	 * @param prjUUID 章节编码
	 * @param sourceField 材料编号
	 * @return 从 0 开始；找不到时为 -1
	 */
	@Override
	public int queryLocation(String prjUUID, String sourceField, MateDest val) {
		// The position is counted in the chapter-filtered list joined system first, so it matches
		// the row order that queryList pages over.
		return indexOf(queryChapterMaterials(prjUUID, val), sourceField);
	}

	/**
	 * 编号为 code 或以“code_”开头的材料个数（用于生成“编号_序数”的新编号）
	 */
	@Override
	public int queryCount(String prjUUID, MateDest val) {
		if (StringUtil.isStringEmptyOrNull(prjUUID)) {
			return 0;
		}
		// Example: "m1" gives the prefix "M1_". Numbers "M1", "m1_2" and "M12" then count 2, since
		// "M12" is neither equal to nor prefixed by it.
		String prefix = prjUUID.trim().toUpperCase() + "_";
		int count = 0;
		for (MaterialDataModel material : loadMaterials(val)) {
			String number = StringUtil.getStringWhetherNull(material.getNumber()).trim().toUpperCase();
			if (sameCode(prjUUID, number) || number.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 新建或改名章节
	 * 
	 * @param prjUUID 章节编码
	 * @param mark 章节名称
	 */
	@Override
	public void createChapter(String prjUUID, String mark, MateDest val) {
		if (StringUtil.isStringEmptyOrNull(prjUUID)) {
			throw new IllegalArgumentException("章节编码不能为空");
		}
		// Chapters go to the library that writeType picks for a supplementary source: the system
		// library only when the destination is explicitly S, otherwise the supplementary one.
		String key = libraryKey(MateDest.drawDest(val), writeType(val, MateDest.USERMATE_SOURCE));
		List<Chapter> chapters = LocalLibraryStore.load(CHAPTER_KIND, key);
		Chapter chapter = null;
		for (Chapter item : chapters) {
			// The comparison is exact and the loop does not stop at a hit, so if several records
			// share the code, the last one is renamed.
			if (StringUtil.sameStr(item.getChapterCode(), prjUUID)) {
				chapter = item;
			}
		}
		if (chapter == null) {
			chapter = new Chapter();
			chapter.setChapterCode(prjUUID.trim());
			chapters.add(chapter);
		}
		chapter.setChapterName(mark);
		LocalLibraryStore.save(CHAPTER_KIND, key, chapters);
	}

	/**
	 * 给半成品材料加一条组成内容
	 * 
	 * @param prjUUID 半成品材料的编号
	 * @throws IllegalArgumentException 库中没有该材料
	 */
	@Override
	public void createBcpContent(String prjUUID, ContentDataModel material, MateDest val) {
		// The material is found across the destination's libraries, system first.
		MaterialDataModel bcp = firstByCode(prjUUID, val);
		if (bcp == null) {
			throw new IllegalArgumentException("材料库中没有材料【" + prjUUID + "】");
		}
		bcp.addContent(material);
		bcp.setHasContent(true);
		// The destination is cast to the material's recorded source, so the updated material is
		// written back to the library it was read from.
		saveMaterial(bcp, false, MateDest.drawDest(val).castTypeTo(bcp.getMateSrc()));
	}

	/**
	 * 新增材料
	 * 
	 * @throws IllegalArgumentException 材料或编号为空
	 * @throws IllegalStateException 库中已有该编号的材料
	 */
	@Override
	public void createMaterial(MaterialDataModel material, MateDest val) {
		checkMaterial(material);
		String key = libraryKey(MateDest.drawDest(val), writeType(val, material.getMateSrc()));
		// Duplicates are checked only in the target library, so the same number may still exist in
		// the other library.
		if (indexOf(LocalLibraryStore.<MaterialDataModel>load(KIND, key), material.getNumber()) >= 0) {
			throw new IllegalStateException("材料库中已有编号为【" + material.getNumber() + "】的材料");
		}
		saveMaterial(material, true, val);
	}

	/**
	 * 构件材料关联的固结定额
	 * 
	 * @param prjUUID 构件材料的编号
	 * @return 没有时为空列表
	 */
	@Override
	public List<GJQuotaDataModel> queryGJQuotas(String prjUUID, MateDest val) {
		List<GJQuotaDataModel> result = new ArrayList<GJQuotaDataModel>();
		if (StringUtil.isStringEmptyOrNull(prjUUID)) {
			return result;
		}
		for (String key : libraryKeys(val)) {
			// Link files are keyed by library key and trimmed code, for example "X01_S_M100", with
			// the code's case kept as given.
			result.addAll(LocalLibraryStore.<GJQuotaDataModel>load(GJLINK_KIND, key + "_" + prjUUID.trim()));
		}
		return result;
	}

	/**
	 * 固结定额的组成内容
	 * 
	 * @param prjUUID 固结定额的编号
	 * @return 没有时为空列表
	 */
	@Override
	public List<ContentDataModel> queryContents(String prjUUID, MateDest val) {
		List<ContentDataModel> result = new ArrayList<ContentDataModel>();
		if (StringUtil.isStringEmptyOrNull(prjUUID)) {
			return result;
		}
		for (String key : libraryKeys(val)) {
			// Content files use the same key form, with the quota number in place of the material
			// code.
			result.addAll(LocalLibraryStore.<ContentDataModel>load(GJCONTENT_KIND, key + "_" + prjUUID.trim()));
		}
		return result;
	}

	/**
	 * 材料库的全部固结定额
	 * 
	 * @return 没有时为空列表
	 */
	@Override
	public List<GJQuotaDataModel> queryAllGjQuotas(MateDest val) {
		List<GJQuotaDataModel> result = new ArrayList<GJQuotaDataModel>();
		for (String key : libraryKeys(val)) {
			// Results are joined system first when both libraries are selected.
			result.addAll(LocalLibraryStore.<GJQuotaDataModel>load(GJQUOTA_KIND, key));
		}
		return result;
	}

	/**
	 * 按材料编码或 ctype 查询材料
	 * 
	 * @return 没有时为空列表
	 */
	@Override
	public List<MaterialDataModel> getMaterialByCType(String cType, MateDest val) {
		List<MaterialDataModel> result = new ArrayList<MaterialDataModel>();
		if (StringUtil.isStringEmptyOrNull(cType)) {
			return result;
		}
		for (MaterialDataModel material : loadMaterials(val)) {
			// ctype is compared exactly, while number is compared ignoring case, so one argument
			// can match either field.
			if (StringUtil.sameStr(cType, material.getCtype()) || sameCode(cType, material.getNumber())) {
				result.add(material);
			}
		}
		return result;
	}

	/**
	 * 库中材料的全部 ctype（依次不重复）
	 */
	@Override
	public List<String> getAllMaterialCTypes(MateDest val) {
		// Keeps the first-seen order and drops exact duplicates; values that differ only in case
		// are both kept.
		Set<String> ctypes = new LinkedHashSet<String>();
		for (MaterialDataModel material : loadMaterials(val)) {
			if (!StringUtil.isStringEmptyOrNull(material.getCtype())) {
				ctypes.add(material.getCtype());
			}
		}
		return new ArrayList<String>(ctypes);
	}

	/**
	 * 材料的人材机类型
	 * 
	 * @param cType 材料编号
	 * @return 库中没有该材料时为 null
	 */
	@Override
	public String queryRCJType(String cType, MateDest val) {
		MaterialDataModel material = firstByCode(cType, val);
		return material == null ? null : material.getRCJType();
	}

	/**
	 * 材料的 ctype
	 * 
	 * @param mc 材料编号
	 * @return 库中没有该材料时为 null
	 */
	@Override
	public String queryCType(String mc, MateDest val) {
		// Like queryRCJType, this reads from the first match, so a system copy shadows a
		// supplementary copy with the same number.
		MaterialDataModel material = firstByCode(mc, val);
		return material == null ? null : material.getCtype();
	}

	/**
	 * 按百分比计算的材料（单位为 %）的编号
	 */
	@Override
	public List<String> queryPercentMates(MateDest val) {
		List<String> result = new ArrayList<String>();
		for (MaterialDataModel material : loadMaterials(val)) {
			// The unit is trimmed before comparison, so " % " also counts as a percent unit.
			if (PERCENT_UNIT.equals(StringUtil.getStringWhetherNull(material.getUnit()).trim())
					&& !StringUtil.isStringEmptyOrNull(material.getNumber())) {
				result.add(material.getNumber());
			}
		}
		return result;
	}

	/**
	 * 本地服务不缓存报告期文件名，为空表
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map getPeriodFileNameCacheMap() {
		// A new empty map is returned on every call, so changes made by a caller are not kept.
		return new HashMap<String, String>();
	}
}
