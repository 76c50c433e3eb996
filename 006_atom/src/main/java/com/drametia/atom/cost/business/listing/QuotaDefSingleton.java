/*
 * Keeps process-wide static lists of quota library definitions and answers lookups against them.
 * The static initializer fetches the library list once from the query service, and readQuotaInfo
 * copies each entry into allQuotaSpecs. It also puts entries it judges older, by their name's year
 * suffix, into oldQuotaSpecs. Callers add extension and enterprise libraries later into separate
 * lists, which name lookups fall back to. A default library code sits in a shared static field; it
 * is either set explicitly or chosen lazily as the first usable entry, and guessSpec and
 * getDefaultQutoaDefCode read it. The isOld flag on many methods picks oldQuotaSpecs instead of
 * allQuotaSpecs.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuotaDefSingleton {

	// 默认定额定义代码
	private static String defaultQuotaDefCode;
	// 所有的定额名称列表
	private static List<AvailableQuotaSpecialty> allQuotaSpecs = new ArrayList<AvailableQuotaSpecialty>();
	// 所有的扩展定额库定义列表
	private static List<AvailableQuotaSpecialty> extQuotaDBs = new ArrayList<AvailableQuotaSpecialty>();
	// 所有的与老版本兼容的定额名称列表
	private static List<AvailableQuotaSpecialty> oldQuotaSpecs = new ArrayList<AvailableQuotaSpecialty>();
	
	//企业定额建设可见库
	private static List<AvailableQuotaSpecialty> enterpriseListingQuotaDBs = new ArrayList<AvailableQuotaSpecialty>();
	//企业定额建设配置库
	private static List<AvailableQuotaSpecialty> enterpriseQuotaDBs = new ArrayList<AvailableQuotaSpecialty>();
	//定额库年份
	private static final Pattern COSTQUOTAYEARPATTERN = Pattern.compile("(\\d{2})");
	/**
	 * Stays null if the static initializer could not obtain the service, and refreshCanUseSpecs
	 * checks for that.
	 */
	private static IQueryService queryService =null;
	
	static {
		// Runs once at class load. A CommException or BusinessException is only printed and the
		// lists stay empty, so later lookups return empty results or null.
		if (allQuotaSpecs.isEmpty()) {
			List<AvailableQuotaSpecialty> specs = null;
			try {
				queryService = QueryServiceManager.getQueryService();
				specs = queryService.getQuotaSpecs();
			} catch (CommException e) {
				e.printStackTrace();
			} catch (BusinessException e) {
				e.printStackTrace();
			}

			if (specs != null) {
				readQuotaInfo(specs);
			}
		}
	}
	public static List<AvailableQuotaSpecialty> getAllQuotaSpecs() {
		return allQuotaSpecs;
	}
	
	public static List<AvailableQuotaSpecialty> getAllQuotaSpecs(boolean isOld) {
		if (isOld) {
			return oldQuotaSpecs;
		}
		return allQuotaSpecs;
	}

	public static void addExtQuotaDB(AvailableQuotaSpecialty qDB) {
		extQuotaDBs.add(qDB);
	}
	
	//加入企业定额库配置库
	public static void addEnterpriseDB(AvailableQuotaSpecialty qDB,boolean isListing) {
		if(isListing){
			enterpriseListingQuotaDBs.add(qDB);
		}else{
			enterpriseQuotaDBs.add(qDB);
		}
	}
	
	/**
	 * 重新刷新定额库可用与不可用条件
	 */
	public static void refreshCanUseSpecs(){
		if(queryService == null){
			return ;
		}
		queryService.refreshCanUseSpecs(allQuotaSpecs);
	}
	
	/**
	 * Appends to allQuotaSpecs without clearing it, while oldQuotaSpecs is rebuilt from scratch.
	 */
	private static void readQuotaInfo(List<AvailableQuotaSpecialty> specs) {
		// 定额库与老版本的兼容
		oldQuotaSpecs.clear();

		// 依次累加定额名称
		for (AvailableQuotaSpecialty aq : specs) {
			// Makes a new entry for each service entry instead of reusing it; the prefix list is
			// joined with '|' into one string.
			AvailableQuotaSpecialty spec = new AvailableQuotaSpecialty();
			// 定额缩写
			spec.setCodePrefix(StringUtil.join(aq.getCodePrefixs(), "|"));
			// 定额库代码
			spec.setShortName(aq.getShortName());
			// 定额库名称
			String specName = aq.getSpec();
			spec.setSpec(specName);
			// 是否可用
			spec.setCanUse(aq.isCanUse());
			//扩展定额定义
			spec.setRemark(aq.getRemark());
			// 判断是否过期 从后向前取两位
			String year = specName.substring(specName.length() - 2);
			if (NumberUtil.isDouble(year)) {
				if ("16".compareTo(year) > 0)
					oldQuotaSpecs.add(spec);
			} else {
				oldQuotaSpecs.add(spec);
			}

			allQuotaSpecs.add(spec);
		}
	}
	
	/**
	 * Empties only the two lists filled from the service; the extension and enterprise lists and
	 * the default code are kept.
	 */
	public static void clearSpec(){
		allQuotaSpecs.clear();
		oldQuotaSpecs.clear();
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching allQuotaSpecs.
	 */
	public static List<AvailableQuotaSpecialty> getUnAvailableQuotaDef(){
		List<AvailableQuotaSpecialty> result = new ArrayList<AvailableQuotaSpecialty>();
		if(allQuotaSpecs != null){
			for(AvailableQuotaSpecialty db : allQuotaSpecs){
				if(!db.isCanUse()){
					result.add(db);
				}
			}
			return result;
		}
		return result;
		
	}
	
	/**
	 * Compares the full library name, not the short name.
	 */
	public static boolean isUnAvailableQuotaDB(String spec){
		List<AvailableQuotaSpecialty> unAvailableQuotaDef = getUnAvailableQuotaDef();
		if(CollectionUtil.isEmpty(unAvailableQuotaDef)){
			return false;
		}
		for(AvailableQuotaSpecialty specialty : unAvailableQuotaDef){
			if(spec.equals(specialty.getSpec())){
				return true;
			}
		}
		return false;
	}
	
	public static List<AvailableQuotaSpecialty> getAvailableQuotaDef(){
		List<AvailableQuotaSpecialty> result = new ArrayList<AvailableQuotaSpecialty>();
		if(allQuotaSpecs != null){
			for(AvailableQuotaSpecialty db : allQuotaSpecs){
				if(db.isCanUse()){
					result.add(db);
				}
			}
			return result;
		}
		return result;
		
	}
	

	public static String searchQuotaName(String shortName) {
		return getQuotaDBName(shortName);
	}

	/**
	 * Searches by short name in this order: service libraries, extension libraries, enterprise
	 * listing libraries, then enterprise configuration libraries. The first match's name is
	 * returned, and an empty string means no list has the name.
	 */
	public static String getQuotaDBName(String shortname) {
		AvailableQuotaSpecialty quotaDB = getQuotaDBName(allQuotaSpecs, shortname);
		if(quotaDB == null){
			//用户在计价层加扩展、企业级，如序列中无法获得，再次在扩展库序列中查找下
			quotaDB = getQuotaDBName(extQuotaDBs, shortname);
		}
		
		if(quotaDB == null){
			quotaDB = getQuotaDBName(enterpriseListingQuotaDBs, shortname);
			}
		
		if(quotaDB == null){
			quotaDB = getQuotaDBName(enterpriseQuotaDBs, shortname);
			}
		
		if(quotaDB == null) {
			return "";
		}
		return quotaDB.getSpec();
	}
	
	public static boolean isExtendQuotaDB(String qDBCode) {
		AvailableQuotaSpecialty qDB = getQuotaDBName(extQuotaDBs, qDBCode);
		if(qDB != null){
			return true;
		}
		return false;
	}
	
	public static boolean isEnterpriseQuotaDB(String qDBCode){
		AvailableQuotaSpecialty qDB = getQuotaDBName(enterpriseListingQuotaDBs, qDBCode);
		if(qDB == null){
			qDB = getQuotaDBName(enterpriseQuotaDBs, qDBCode);
			}
		if(qDB != null){
			return true;
			}
		return false;
		}
	
	public static AvailableQuotaSpecialty getEnterpriseDBConfig(String qDBCode,boolean isEnterListing){
		return getQuotaDBName((isEnterListing)?enterpriseListingQuotaDBs:enterpriseQuotaDBs, qDBCode);
		}

	/**
	 * Returns the first entry whose short name equals the argument, scanning in order; a null name
	 * or null list gives null. The parameter hides the field of the same name, so it searches
	 * whichever list is passed in.
	 */
	private static AvailableQuotaSpecialty getQuotaDBName(List<AvailableQuotaSpecialty> allQuotaSpecs,String shortname) {
		if(shortname == null) {
			return null;
		}
		if(allQuotaSpecs == null){
			return null;
		}
		for (AvailableQuotaSpecialty db : allQuotaSpecs) {
			if (shortname.equals(db.getShortName())) {
				return db;
			}
		}

		return null;
	}
	/**
	 * The reverse of getQuotaDBName, searching allQuotaSpecs only: it maps a name to its short
	 * name and returns an empty string when nothing matches.
	 */
	public static String getQuotaDBCode(String dbName) {
		if(allQuotaSpecs == null) {
			return "";
		}
		for (AvailableQuotaSpecialty db : allQuotaSpecs) {
			if (dbName.equals(db.getSpec())) {
				return db.getShortName();
			}
		}

		return "";
	}
	
	/**
	 *功能:通过定额库名称查找到定额库编码 
	 * @param name 定额库名称
	 * @return String 定额库代号
	 */
	public static String getAvaliableQuotaCodeByName(String name){
		// Unlike getQuotaDBCode, this skips libraries marked unusable and returns null instead of
		// an empty string.
		List<AvailableQuotaSpecialty> availableQuotaDef = getAvailableQuotaDef();
		if(availableQuotaDef == null){
			return null;
		}
		if(availableQuotaDef == null || availableQuotaDef.isEmpty()){
			return null;
		}
		for (AvailableQuotaSpecialty aqs : availableQuotaDef) {
			if (aqs.getSpec().equals(name)) {
				return aqs.getShortName();
			}
		}
		return null;
		
	}

	// 获取当前默认定额库代码
	public static String getDefaultQuotaDefCodeInstance() {
		return getDefaultQuotaDefCodeInstance(true);
	}
	
	// 获取当前默认定额库代码
	public static String getDefaultQuotaDefCodeInstance(boolean isOld) {
		// Computes the default only while the field is null. Once any value is stored it is
		// returned without looking at isOld again. With entries [unusable A, usable B] the default
		// becomes B's short name; with no usable entry it stays null.
		List<AvailableQuotaSpecialty> quotaSpecs = getAllQuotaSpecs(isOld);
		if (defaultQuotaDefCode == null) {
			if(quotaSpecs == null || quotaSpecs.isEmpty()){
				return null;
			}
			int i = 0;
			//默认定额库应该选择第一个可用的
			while (i < quotaSpecs.size() && !quotaSpecs.get(i).isCanUse())
				i++;
			if (i < quotaSpecs.size()) {
				defaultQuotaDefCode = quotaSpecs.get(i).getShortName();
			}
			return defaultQuotaDefCode;
		} else {
			return defaultQuotaDefCode;
		}
	}
	
	/**
	 * Finds the entry in the chosen list whose short name equals the stored default. It returns
	 * null when no default is stored or the default is not in that list.
	 */
	public static AvailableQuotaSpecialty getDefaultQutoaDefCode(boolean isOld) {
		List<AvailableQuotaSpecialty> quotaSpecs = getAllQuotaSpecs(isOld);
		for(AvailableQuotaSpecialty quotaSpec: quotaSpecs) {
			if(quotaSpec.getShortName().equals(defaultQuotaDefCode)) {
				return quotaSpec;
			}
		}
		return null;
	}

	// 获取当前默认定额库名称
	public static String getDefaultQuotaName() {
		return getQuotaDBName(defaultQuotaDefCode);
	}
	
	public static List<String> getQuotaSpecNames(){
		List<AvailableQuotaSpecialty> specs = allQuotaSpecs;
		if (specs == null || specs.isEmpty())
			return new ArrayList<String>(0);
		
		List<String> names = new ArrayList<String>(specs.size());
		for (AvailableQuotaSpecialty spec : specs) {
			names.add(spec.getSpec());
		}
		
		return names;
	}

	/**
	 * Takes a library name, not a code. An unknown name stores an empty string, and
	 * getDefaultQuotaDefCodeInstance then returns that empty string instead of choosing a library.
	 */
	public static void setDefaultQuotaDef(String dbSpec) {
		String specBySpec = getQuotaDBCode(dbSpec);
		defaultQuotaDefCode = specBySpec;
	}

	/**
	 * Falls back to the stored default code when no library prefix matches.
	 */
	public static String guessSpecByCode(String code) {
		AvailableQuotaSpecialty spec = QuotaDefSingleton.guessSpec(code);
		if (spec == null)
			return defaultQuotaDefCode;
		else
			return spec.getShortName();
	}
	
	public static String guessSpecByCode(String code, boolean isOld) {
		AvailableQuotaSpecialty spec = QuotaDefSingleton.guessSpec(code, isOld);
		if (spec == null)
			return defaultQuotaDefCode;
		else
			return spec.getShortName();
	}

	public static AvailableQuotaSpecialty guessSpec(String code) {
		return guessSpec(code, true);
	}
	
	/**
	 * Prefix matching ignores case. The current default library's prefixes are tried first, so it
	 * wins when several libraries share a prefix; otherwise the first library in list order with a
	 * matching prefix is returned.
	 */
	public static AvailableQuotaSpecialty guessSpec(String code, boolean isOld) {
		if (StringUtil.isStringEmptyOrNull(code))
			return null;

		// 数字-数字 视为续项，不影响定额库
		if (code.trim().matches("\\d+-\\d+"))
			return null;

		String quotaCode = code.trim().toUpperCase();

		AvailableQuotaSpecialty currentQuotaDef = getDefaultQutoaDefCode(isOld);
		if (currentQuotaDef != null) {
			List<String> codePrefixs = currentQuotaDef.getCodePrefixs();

			if (!CollectionUtil.isEmpty(codePrefixs)) {
				for (String codePrefix : codePrefixs) {
					if (quotaCode.startsWith(codePrefix.toUpperCase()))
						return currentQuotaDef;
				}
			}
		}

		List<AvailableQuotaSpecialty> quotaSpecs = getAllQuotaSpecs(isOld);
		for (AvailableQuotaSpecialty spec : quotaSpecs) {
			List<String> codePrefixs = spec.getCodePrefixs();
			if (CollectionUtil.isEmpty(codePrefixs))
				continue;

			for (String codePrefix : codePrefixs) {
				if (quotaCode.startsWith(codePrefix.toUpperCase()))
					return spec;
			}
		}

		return null;
	}
	
	public static String filterCodePrefix(String code) {
		return filterCodePrefix(code, true);
	}

	/**
	 * A null code, or one with two or fewer trimmed characters, is returned unchanged and
	 * untrimmed. Longer codes that start with a digit or two letters are returned trimmed.
	 * Otherwise, if the code starts with any library's one-character, non-digit prefix, that first
	 * character is dropped: with prefix 'A', 'A1-3' becomes '1-3'.
	 */
	public static String filterCodePrefix(String code, boolean isOld) {
		if(code != null && code.trim().length() > 2){
			String quotaCode = code.trim();
			char start = quotaCode.charAt(0);
			char second = quotaCode.charAt(1);
			if(Character.isDigit(start) || (Character.isLetter(start) && Character.isLetter(second))){
				return quotaCode;
			}
			
			String toMatch = quotaCode.toUpperCase();
			List<AvailableQuotaSpecialty> quotaSpecs = getAllQuotaSpecs(isOld);
			for (AvailableQuotaSpecialty spec : quotaSpecs) {
				List<String> codePrefixs = spec.getCodePrefixs();
				for(String prefix : codePrefixs){
					if(!isSpecialPrefix(prefix))
						continue;
					
					if(toMatch.startsWith(prefix.toUpperCase())){
						quotaCode = quotaCode.substring(1);
						return quotaCode;
					}
				}
			}
			
			return quotaCode;
		}
		
		return code;
	}
	
	private static boolean isSpecialPrefix(String prefix){
		if(prefix == null)
			return false;
		
		if(prefix.length() != 1)
			return false;
		
		return !Character.isDigit(prefix.charAt(0));
	}
	
	public static Map<String, String> getPrefixSpecMapping(){
		return getPrefixSpecMapping(true);
	}
	
	/**
	 * Maps each code prefix to a library short name, keeping insertion order. When libraries share
	 * a prefix, the one with the larger getYear value wins, and on a tie the earlier one stays.
	 * For short names 'X12' then 'Y15', the prefix maps to 'Y15'.
	 */
	public static Map<String, String> getPrefixSpecMapping(boolean isOld){
		Map<String, String> mapping = new LinkedHashMap<String, String>();
		
		List<AvailableQuotaSpecialty> quotaSpecs = getAllQuotaSpecs(isOld);
		for(AvailableQuotaSpecialty spec : quotaSpecs){
			List<String> codePrefixs = spec.getCodePrefixs();
			for(String codePrefix : codePrefixs){
				// 如Z的对应的值 密切反映了定制码表的前后次序 请保证定额表的前后次序和时效性
				String value = mapping.get(codePrefix);
				if(value == null){
					mapping.put(codePrefix, spec.getShortName());
				}else{
					int lastYear = getYear(value);
					int curYear = getYear(spec.getShortName());
					if(curYear > lastYear)
						mapping.put(codePrefix, spec.getShortName());
				}
			}
		}
		
		return mapping;
	}
	
	private static int getYear(String spec){
		Matcher matcher = COSTQUOTAYEARPATTERN.matcher(spec);
		if(!matcher.find())
			return 0;
		// group(1) is always two digits, so the result is 0 to 99; names with no two adjacent
		// digits give 0.
		return Integer.valueOf(matcher.group(1));
	}
	
	/**
	 * 当前定额默认定额库
	 * @param quota 定额
	 * @return 是否是默认定额库
	 */
	public static boolean isCurSpec(final Quota quota){
		// Returns true for a system quota inside a unit project when its quota definition starts
		// with the letters PinyinHelper.strToAlpha makes from the unit project type. For TJ and
		// ZS, either prefix is accepted. In every other case it falls back to hasDefaultQFLB.
		if(quota == null)
			return false;
		final boolean sysQuota = quota.isSysQuota();
		if(sysQuota == false){
			return false;
		}
		final UnitProject unitProject = (UnitProject) quota.getOwnerItemByClass(UnitProject.class);
		if(unitProject == null)
			return false;
		String unitProjectType = unitProject.getUnitProjectType();
		String curSpec = PinyinHelper.strToAlpha(unitProjectType);
		String quotaDef = quota.getQuotaDef();
		if("TJ".equals(curSpec)||"ZS".equals(curSpec)) {//TJ 与 ZS 同一个库也会存在多种单位工程类别，这里进行特殊处理。
			if(quotaDef.startsWith(("TJ"))||quotaDef.startsWith(("ZS")))
				return true;
			else
				return hasDefaultQFLB(quota,unitProjectType);
		}
		if(quotaDef.startsWith(curSpec)){
			return true;
		}
		return hasDefaultQFLB(quota,unitProjectType);
	
	}
	
	// 取费类型中该定额的定额章节有定额取费
		private static boolean hasDefaultQFLB(Quota quota,String unitType){
			// Walks the cost-quota rule tree: the '取费类别' rule, then its '单位工程类别' branch for the
			// unit type, then a '定额章节' branch keyed by the quota's work code. A missing level, or
			// a root that is not a Project, gives false.
			IBaseItem root = quota.getRoot();
			if(!(root instanceof Project))
				return false;
			
			Project project = (Project) root;
			Rule rule = project.getCostQuota().getRuleByName("取费类别");
			if(rule == null)
				return false;
			
			rule = rule.getBranch("单位工程类别", unitType);
			if(rule == null)
				return false;
			
			int index = rule.indexOfBranch("定额章节", quota.getWorkCode());
			if(index >= 0)
				return true;
			else
				return false;
		}
		
    public static List<AvailableQuotaSpecialty> getQuota02Specs(){
    	List<AvailableQuotaSpecialty> list = new ArrayList<AvailableQuotaSpecialty>();
    	List<AvailableQuotaSpecialty> allSpec = getAllQuotaSpecs();
    	// Collects libraries whose name contains '2001' or '2002', plus libraries whose name
    	// contains '补充定额'.
    	Pattern pattern = Pattern.compile("200(1|2)");
    	for(AvailableQuotaSpecialty spec : allSpec){
    		if(pattern.matcher(spec.getSpec()).find()){
    			list.add(spec);
    		}
    		if(StringUtil.isStringEmptyOrNull(spec.getSpec()))
    			continue;
    		if(spec.getSpec().contains("补充定额"))
    			list.add(spec);
    	}
    	
    	return list;
    }
    public static String getUserQuotaDBCode(){
    	String dbName = "用户补充定额";
    	// Looks up this fixed library name and returns an empty string if that library was not
    	// loaded.
    	return getQuotaDBCode(dbName);
    	
    }
	public static List<String> getUseQuotaRemark(Project project){
		// Gathers the distinct, non-empty remarks of the service libraries used by the project's
		// quotas, in the order the quotas come back. Quotas whose definition matches no entry in
		// allQuotaSpecs are skipped.
		List<String> result = new ArrayList<String>();
		if(project == null){
			return result;
		}
		
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return result;
		}
		
		for(Quota quota : quotas){
			String quotaDef = quota.getQuotaDef();
			AvailableQuotaSpecialty quotaDB = getQuotaDBName(allQuotaSpecs, quotaDef);
			if(quotaDB == null)
				continue;
			String remark = quotaDB.getRemark();
			
			if(StringUtil.isStringEmptyOrNull(remark))
				continue;
			
			if(result.contains(remark))
				continue;
			result.add(remark);
		}
		
		return result;
	}

}
