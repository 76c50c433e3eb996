/*
 * Loads per-folder policy scheme and area scheme XML files from the cost quota directory into two
 * maps, then answers lookups against them. The shared instance scans the directory once, on the
 * first getInstance call. For each subfolder that holds the fixed policy folder, it reads
 * PolicyScheme.xml and AreaScheme.xml. Each parsed result is stored under the subfolder's name,
 * and that name is the costQuotaName every public lookup takes. The lookups only read the two
 * maps, which are filled during construction and not changed afterwards.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicySchemeManage {
	/**
	 * Created lazily by getInstance and reused on later calls.
	 */
	private static PolicySchemeManage instance;
	/**
	 * The lists built by getPolicySchemes and getAreaPolicySchemes always put this name first, and
	 * getDefaultAreaScheme falls back to it when no area matches.
	 */
	public static String PERSONAL_SCHEME = "自定义";//默认为个性化方案
	/**
	 * Keyed by the cost quota subfolder name. A subfolder gets an entry only if its
	 * PolicyScheme.xml exists and parses to a non-null object.
	 */
	private Map<String, PolicyScheme> policySchemeMap = new HashMap<String, PolicyScheme>();
	/**
	 * Same keys as policySchemeMap but filled from AreaScheme.xml, so a quota may appear in one
	 * map and not the other.
	 */
	private Map<String, AreaScheme> areaSchemeMap = new HashMap<String, AreaScheme>();
	public static String POLICY_SCHEME_TITLE = "政策文件方案";
	public static String POLICY_AREA_SCHEME_TITLE = "地区政策方案";
	/**
	 * The directory scan runs here, so each new instance rereads every scheme file from disk.
	 */
	public PolicySchemeManage(){
		initPolicyScheme();
	}
	private void initPolicyScheme() {
		String path = SystemPathInfo.getCostQuatoFilePath();
		File costQuotafolder = new File(path);
		// A missing directory, or one that cannot be listed (listFiles returns null), leaves both
		// maps empty, and every lookup then takes its not-found branch.
		if(!costQuotafolder.exists()) {
			return;
		}
		File[] files = costQuotafolder.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {
			if (!file.isDirectory()) {
				continue;
			}
			File file2 = new File(file, "政策文件");
			if (!file2.exists()) {
				continue;
			}
			// The two files are read independently, so a missing or unparsable area file does not
			// prevent the policy file of the same folder from loading.
			buildPolicyScheme(file.getName(), file2);
			buildAreaScheme(file.getName(), file2);
		}
	}
	private void buildAreaScheme(String name, File policyFolder) {
		if (!policyFolder.exists()) {
			return;
		}
		File file = new File(policyFolder, "AreaScheme.xml");
		if (!file.exists()) {
			return;
		}
		Object o = readAreaSchemeFile(file.getPath());
		if (o == null) {
			return;
		}
		// The cast throws ClassCastException if the file's root is not an AreaScheme.
		areaSchemeMap.put(name, (AreaScheme) o);

	}
	
	public Object readAreaSchemeFile(String filePath) {
		ConfigAssistant assistant = new ConfigAssistant();
		// Area files map only the name attribute of AreaScheme and SchemeItem, unlike
		// readFromLocalFile, which also maps remark, isJYJS and the default and JYJS scheme names.
		assistant.addLoaderByClass(new Class[] { PolicySchemeManage.class });
		assistant.alias(AreaScheme.class);
		assistant.useAttr(AreaScheme.class, "name");
		assistant.alias(SchemeItem.class);
		assistant.useAttr(SchemeItem.class, "name");
		return assistant.readConfig(filePath);
	}
	private void buildPolicyScheme(String name, File policyFolder) {
		if (!policyFolder.exists()) {
			return;
		}
		File file = new File(policyFolder, "PolicyScheme.xml");
		if (!file.exists()) {
			return;
		}
		Object o = readFromLocalFile(file.getPath());
		if (o == null) {
			return;
		}
		policySchemeMap.put(name, (PolicyScheme) o);

	}
	public Object readFromLocalFile(String filePath) {
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.addLoaderByClass(new Class[] { PolicySchemeManage.class });
		assistant.alias(PolicyScheme.class);
		assistant.useAttr(PolicyScheme.class, "name");
		assistant.useAttr(PolicyScheme.class, "defaultScheme");
		assistant.useAttr(PolicyScheme.class, "jyjsScheme");
		// The itemList field and SchemeItem's polcies field are both bound to the element name
		// items, so nested items lists are read into each of them.
		assistant.aliasField(PolicyScheme.class, "itemList", "items");
		assistant.alias(SchemeItem.class);
		assistant.useAttr(SchemeItem.class, "name");
		assistant.useAttr(SchemeItem.class, "remark");
		assistant.useAttr(SchemeItem.class, "isJYJS");
		assistant.aliasField(SchemeItem.class, "polcies", "items");
		return assistant.readConfig(filePath);
	}
	public static PolicySchemeManage getInstance() {
		if (instance == null) {
			instance = new PolicySchemeManage();
		}
		return instance;
	}
	/**
	 * 获取默认的政策文件
	 * 
	 * @param costQuotaName
	 * @return
	 */
	public List<String> getDefaultPolicies(String costQuotaName) {
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);

		if (policyScheme == null) {
			return null;
		}
		// If no scheme item has this default's name, or the default is empty, getPoliciesByName
		// returns null.
		String defaultScheme = policyScheme.getDefaultScheme();
		return getPoliciesByName(costQuotaName, defaultScheme);
	}
	/**
	 * 根据方案的名字获取政策列表
	 * 
	 * @param costQuotaName
	 * @param schemeName
	 * @return
	 */
	public List<String> getPoliciesByName(String costQuotaName, String schemeName) {
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);
		if (policyScheme == null || StringUtil.isStringEmptyOrNull(schemeName)) {
			return null;
		}
		List<SchemeItem> itemList = policyScheme.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return null;
		}
		SchemeItem target = null;
		// The first item whose name equals schemeName wins, so a later duplicate name is never
		// reached.
		for (SchemeItem item : itemList) {
			if (schemeName.equals(item.getName())) {
				target = item;
				break;
			}
		}
		if (target != null) {
			return target.getPolcies();
		}
		return null;
	}
	/**
	 * 获取政策方案的类型
	 * 
	 * @param costQuotaName
	 * @param schemeName
	 * @return
	 */
	public int getPolicySchemeType(String costQuotaName, String schemeName) {
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);
		if (policyScheme == null || StringUtil.isStringEmptyOrNull(schemeName)) {
			return 0;
		}
		List<SchemeItem> itemList = policyScheme.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return 0;
		}
		SchemeItem target = null;
		for (SchemeItem item : itemList) {
			if (schemeName.equals(item.getName())) {
				target = item;
				break;
			}
		}
		// Result codes: 0 when the quota, name or item list is missing or nothing matches; 1 for a
		// matching item whose isJYJS is null or false; 2 when it is true.
		if (target != null) {
			Boolean isJYJS = target.isJYJS();
			if (isJYJS == null) {
				return 1;
			}
			return isJYJS ? 2 : 1;
		}
		return 0;
	}
	/**
	 * 获取默认的政策文件方案
	 * 
	 * @param costQuotaName
	 * @return
	 */
	public String getDefaultScheme(String costQuotaName) {
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);

		if (policyScheme == null) {
			return null;
		}
		return policyScheme.getDefaultScheme();
	}
	/**
	 * 获取所有政策方案的名字
	 * 
	 * @param costQuotaName
	 * @return
	 */
	public List<String> getPolicySchemes(String costQuotaName) {
		// The list is built fresh on each call and keeps item names in file order, duplicates
		// included, after the PERSONAL_SCHEME entry.
		List<String> schemes = new ArrayList<String>();
		schemes.add(PERSONAL_SCHEME);
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);
		if (policyScheme == null) {
			return schemes;
		}
		List<SchemeItem> itemList = policyScheme.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return schemes;
		}
		for (SchemeItem item : itemList) {
			schemes.add(item.getName());
		}
		return schemes;
	}
	/**
	 * 获取JYJS政策方案
	 * 
	 * @param costQuotaName
	 * @return
	 */
	public String getJYJSScheme(String costQuotaName){
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);

		if (policyScheme == null) {
			return null;
		}
		return policyScheme.getJyjsScheme();
	}
	/**
	 * 默认地区政策文件方案
	 * 
	 * @param costQuotaName
	 * @return
	 */
	public String getDefaultAreaScheme(String costQuotaName, String Area) {
		AreaScheme areaScheme = areaSchemeMap.get(costQuotaName);
		if (areaScheme == null) {
			return PERSONAL_SCHEME;
		}
		List<SchemeItem> items = areaScheme.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return PERSONAL_SCHEME;
		}
		for (SchemeItem item : items) {
			String areaName = item.getName();
			if (areaName == null) {
				continue;
			}
			// This is a substring test, not equality: an Area of "A" matches an item named "A-B",
			// and an empty Area matches the first item with a non-null name. A null Area throws
			// NullPointerException.
			if (areaName.contains(Area)) {
				// The matched item's full name is returned, not the Area argument.
				return item.getName();
			}
		}
		return PERSONAL_SCHEME;
	}
	/**
	 * 获取地区政策方案列表
	 * @param costQuotaName
	 * @return
	 */
	public List<String> getAreaPolicySchemes(String costQuotaName) {
		List<String> schemes = new ArrayList<String>();
		schemes.add(PERSONAL_SCHEME);
		AreaScheme policyScheme = areaSchemeMap.get(costQuotaName);
		if (policyScheme == null) {
			return schemes;
		}
		List<SchemeItem> itemList = policyScheme.getItems();
		if (CollectionUtil.isEmpty(itemList)) {
			return schemes;
		}
		for (SchemeItem item : itemList) {
			schemes.add(item.getName());
		}
		return schemes;
	}
	/**
	 * 获取地区默认的政策文件
	 * @param costQuotaName
	 * @param Area
	 * @return
	 */
	public List<String> getDefaultAreaPolicies(String costQuotaName, String Area) {
		AreaScheme areaScheme = areaSchemeMap.get(costQuotaName);
		if (areaScheme == null) {
			return null;
		}
		List<SchemeItem> items = areaScheme.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		for (SchemeItem item : items) {
			String areaName = item.getName();
			if (areaName == null) {
				continue;
			}
			// Uses the same first-substring-match rule as getDefaultAreaScheme, so the two methods
			// pick the same item for the same Area.
			if (areaName.contains(Area)) {
				return item.getPolcies();
			}
		}
		return null;
	}
	/**
	 * 根据地区方案方案名称获取地区方案下的政策文件
	 * @param costQuotaName
	 * @param schemeName
	 * @return
	 */
	public List<String> getAreaPolicies(String costQuotaName,String schemeName) {	
		AreaScheme areaScheme = areaSchemeMap.get(costQuotaName);
		if (areaScheme == null) {
			return null;
		}
		List<SchemeItem> items = areaScheme.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		for (SchemeItem item : items) {
			String areaName = item.getName();
			if (areaName == null) {
				continue;
			}
			// Matches on StringUtil.sameStr rather than the substring test used by
			// getDefaultAreaPolicies, so a partial scheme name finds nothing here.
			if (StringUtil.sameStr(schemeName, item.getName())) {
				return item.getPolcies();
			}
		}
		return null;
	}
	/**
	 * 获取全部地区政策文件
	 * @param costQuotaName
	 * @return
	 */
	public List<String> getAllAreaPolicies(String costQuotaName){	
		AreaScheme areaScheme = areaSchemeMap.get(costQuotaName);
		if (areaScheme == null) {
			return null;
		}
		List<SchemeItem> items = areaScheme.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		// Policies from all named items are concatenated in file order, and the same policy listed
		// under two areas appears twice.
		List<String> policys = new ArrayList<String>();

		for (SchemeItem item : items) {
			if (item.getName() == null) {
				continue;
			}
			policys.addAll(item.getPolcies());	
		}
		return policys;
	}
	/**
	 * Checks the same condition as getPoliciesByName's lookup but reports only whether an item
	 * with exactly this name exists.
	 */
	public boolean hasPolicySchema(String costQuotaName, String schemeName) {
		PolicyScheme policyScheme = policySchemeMap.get(costQuotaName);
		if (policyScheme == null || StringUtil.isStringEmptyOrNull(schemeName)) {
			return false;
		}
		List<SchemeItem> itemList = policyScheme.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return false;
		}
		SchemeItem target = null;
		for (SchemeItem item : itemList) {
			if (schemeName.equals(item.getName())) {
				target = item;
				break;
			}
		}
		if (target != null) {
			return true;
		}
		return false;
	}
	/**
	 * An empty or null schemeName returns false before any item is compared. Otherwise the result
	 * mirrors getAreaPolicies finding a match.
	 */
	public boolean hasAreaSchema(String costQuotaName, String schemeName) {
		AreaScheme areaScheme = areaSchemeMap.get(costQuotaName);
		if (areaScheme == null||StringUtil.isStringEmptyOrNull(schemeName)) {
			return false;
		}
		List<SchemeItem> itemList = areaScheme.getItems();
		if (CollectionUtil.isEmpty(itemList)) {
			return false;
		}
		for (SchemeItem item : itemList) {
			if (item.getName() == null) {
				continue;
			}
			if (StringUtil.sameStr(schemeName, item.getName())) {
				return true;
			}
		}
		return false;
	}
}
