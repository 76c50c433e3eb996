/*
 * Finds, lists and reads price-limit files and fee-rate (下浮率) files for a project's cost quota.
 * Lookups try the quota's system or user folder first, then the user folder, then the shared
 * folder. Name lists come from index text files plus folder listings. Each listing records in a
 * static cache which source a name came from, keyed by quota name, "&" and file name, and that
 * cache decides whether a file may be edited. Default names per quota are cached statically too.
 * When the class loads, shared policy files are copied into both user folders and then deleted.
 */
package com.drametia.atom.cost.extend.pricefix;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.text.TextLoader;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceFixFileHelper {
	/**
	 * Names starting with this prefix are looked up first in the quota's user folder; all other
	 * names start in the quota's system folder.
	 */
	private static String USER_FILE="自定义_";
	
	/**
	 * Per-quota default names, written only when the first listed name is chosen; a cached entry
	 * is reused only while its file still exists.
	 */
	private static Map<String,String> defaulPriceFixFileMap = new HashMap<String,String>();
	private static Map<String,String> defaulRatePriceFixFileMap = new HashMap<String,String>();
	
	//厦门定额
	public static String XM_AUDIT_FILE="厦门审核下浮率方案";
	
	public static String USER_EDIT_FILE="自定义";
	
	/**
	 * Joins quota and file name into cache keys, e.g. quota "A" and file "B" give "A&B".
	 */
	public static String SPILT_CHAR= "&";
	
	//缓存价格文件和费率文件类型 key=费用定额名称&文件名称
	private static Map<String, PriceFixType> priceName2FixTypeMap = new HashMap<String, PriceFixType>();
	private static Map<String, PriceFixType> rateName2FixTypeMap = new HashMap<String, PriceFixType>();
	
	
	static {
		//将共享目录中的限价政策文件复制到用户限价文件和下浮率文件目录
		File folder = new File(SystemPathInfo.getUserCommonPriceFixFilePath());
		// Skipped when the folder is absent, so loading the class never fails for a missing shared
		// folder.
		if (FileUtil.directoryExist(folder)) {
			File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File subFile) {
					// The extension is lowercased before comparison, and hidden files are left in
					// place.
					if (FileExtension.PRICE_FIX_FILE.equals(FileUtil.getFileExtension(subFile).toLowerCase()) && !subFile.isHidden()) {
						return true;
					}
					return false;
				}
			});
			if (!CollectionUtil.isEmpty(files)) {
				for (File file : files) {
					// Each file goes to both user folders so the same policy appears in the
					// price-limit list and in the rate list.
					File targetFile = FileUtil.build(SystemPathInfo.getUserPriceFixFilePath(), file.getName());
					FileUtil.copyFile(file, targetFile);
					File targetFile1 = FileUtil.build(SystemPathInfo.getUserAdjustRateFilePath(), file.getName());
					FileUtil.copyFile(file, targetFile1);
					//复制完成后，删除该文件
					FileUtil.deleteFile(file);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name or an unreadable file; otherwise keeps only the
	 * FeeRateDictOption entries, with values still unscaled.
	 */
	public static List<FeeRateDictOption> readFeeRateDictOptionList(String costName, String fileName) {
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return null;
		}
		return TypeCastUtil.filterAndCastToType(readPriceFixList(fileName,costName, !fileName.startsWith(USER_FILE), true), FeeRateDictOption.class);
	}
	
	/**
	 * 判断限价文件是否存在，依次查找定额目录、用户目录和共享目录；文件名为空时视为存在
	 * @param costName
	 * @param fileName
	 * @return
	 */
	public static boolean  isPriceFixFileExist(String costName,String fileName) {
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return true;
		}
		// The first folder depends on the USER_FILE prefix, as in readPriceFixList.
		boolean exist = new File(getFilePath(costName, !fileName.startsWith(USER_FILE)),fileName+FileExtension.PRICE_FIX_FILE).exists();
		if (exist) {
			return true;
		}
		//判断用户文件夹中是否含有要查找的下浮率文件
		exist = FileUtil.build(SystemPathInfo.getUserPriceFixFilePath(),fileName+FileExtension.PRICE_FIX_FILE).exists();
		if (exist) {
			return true;
		}
		//判断共享文件夹中是否含有要查找的下浮率文件
		exist = FileUtil.build(SystemPathInfo.getCommonPriceFixFilePath(), fileName+FileExtension.PRICE_FIX_FILE).exists();
		return exist;
	}
	
	/**
	 * 下浮率文件类型 每年可能存在多份，因此负责对外提供读取返回文件名的集合
	 * @param project
	 * @param readUserData
	 * @return
	 */
	public static List<String> readMinFeeRateList(Project project, boolean readUserData) {
		// Names are appended in order: system index, user index, user folder (only when
		// readUserData), shared folder. Duplicates are kept, and later sources overwrite earlier
		// cache types for the same key.
		String costName = project.getCostQuotaName();
		List<String> result = new ArrayList<String>();
		String sysFile = SystemPathInfo.getDefaultMinFeeRatePath(costName, true);
		if (new File(sysFile).exists()) {
			TextLoader loader = new TextLoader(sysFile, "UTF-8");
			List<String> names = loader.readLines() ;
			result.addAll(names);
			cacheData(costName, names, PriceFixType.COSTQUOTA,true);
		}
		File userFile = new File(SystemPathInfo.getDefaultMinFeeRatePath(costName, false));
		if (userFile.exists()) {
			List<String> names = TextLoader.create(userFile.getPath(), "UTF-8").readLines();
			result.addAll(names);
			cacheData(costName, names, PriceFixType.COSTQUOTA,true);
		}
		if (readUserData) {
			List<String> names = readUserDataFixFile(true);
			if (!CollectionUtil.isEmpty(names)) {
				result.addAll(names);
				cacheData(costName, names, PriceFixType.USERDATA, true);
			}
		}
		//读取共享下浮率方案，和下浮率文件统一放置一个位置，用户选择时
		readCommonFixFile(result, project, true);
		return result;
	}
	

	/**
	 * Scales each value in place by 100, e.g. 0.05 becomes 5.0; null stays null. Calling it twice
	 * on one list scales twice.
	 */
	private static void buildFeeRateOptions(List<FeeRateDictOption> feeRateDictOptionList) {
		if (CollectionUtil.isEmpty(feeRateDictOptionList)) {
			return ;
		}
		for(FeeRateDictOption option :feeRateDictOptionList){
			Double newVal = option.getValue() != null ?  option.getValue() * 100 : null;
			option.setValue(newVal);
		}
	}

	/**
	 * Returns null when no price-limit name can be found. An empty rate name leaves the
	 * adjust-rate list null.
	 */
	public static PriceFixFile getPriceFixFile(Project project) {
		String costName = project.getCostQuotaName();
		String defaultName = getDefaultPriceFixName(project);
		if (StringUtil.isStringEmptyOrNull(defaultName)) {
			return null;
		}
		String rateDefaultName = getDefaultRatePriceFixName(project);
		PriceFixFile file = new PriceFixFile(defaultName,rateDefaultName);
		List<MatePriceFix> matePriceFixList = readMatePriceFixList(costName,defaultName);
		file.setMatePriceFixList(matePriceFixList);
		List<FeeRateDictOption> feeRateDictOptionList = readFeeRateDictOptionList(costName, rateDefaultName);
		buildFeeRateOptions(feeRateDictOptionList);
		file.setAdjustRateList(feeRateDictOptionList);
		return file;
	}

	/**
	 * Tries, in order: the name stored on the project; USER_EDIT_FILE for quotas where
	 * CostQuotaUtil.isXMCostQuota holds and the file exists; the cached default if its file
	 * exists; the first listed name. Returns "" when nothing fits.
	 */
	public static String getDefaultPriceFixName(Project project) {
		String costName = project.getCostQuotaName();
		String defaultName = project.getMatePriceFixFileName();
		if (!StringUtil.isEmpty(defaultName)) {
			return defaultName;
		}
		// USER_EDIT_FILE lacks the USER_FILE prefix, so its lookup starts in the system folder.
		if (CostQuotaUtil.isXMCostQuota(costName) && isPriceFixFileExist(costName, USER_EDIT_FILE)) {
			return USER_EDIT_FILE;
		}else {
			defaultName = defaulPriceFixFileMap.get(costName);
			if (!StringUtil.isStringEmptyOrNull(defaultName) && isPriceFixFileExist(costName,defaultName)) {
				return defaultName;
			}else {
				// With false, user-folder files are never picked as defaults, but shared-folder
				// files still are.
				List<String> nameList = readPriceFixNameList(project, false);
				if (CollectionUtil.isEmpty(nameList)) {
					return "";
				}else {
					defaultName = nameList.get(0);
					// For other quotas, a custom file listed first yields "" and nothing is
					// cached, so the next call lists the files again.
					if (!CostQuotaUtil.isXMCostQuota(costName) && USER_EDIT_FILE.equals(defaultName)) {
						return "";
					} else {
						
						defaulPriceFixFileMap.put(costName, defaultName);
						return defaultName;
					}
				}
			}
		}
	}
	
	/**
	 * Same steps as getDefaultPriceFixName, but using the project's rate name, the rate list and
	 * the rate default cache.
	 */
	public static String getDefaultRatePriceFixName(Project project) {
		String costName = project.getCostQuotaName();
		String defaultName = project.getAdjustRateFileName();
		if (!StringUtil.isEmpty(defaultName)) {
			return defaultName;
		}
		if (CostQuotaUtil.isXMCostQuota(costName) && isPriceFixFileExist(costName, USER_EDIT_FILE)) {
			return USER_EDIT_FILE;
		}else {
			defaultName = defaulRatePriceFixFileMap.get(costName);
			if (!StringUtil.isStringEmptyOrNull(defaultName) && isPriceFixFileExist(costName,defaultName)) {
				return defaultName;
			}else {
				List<String> nameList = readMinFeeRateList(project, false);
				if (CollectionUtil.isEmpty(nameList)) {
					return "";
				}else {
					defaultName = nameList.get(0);
					if (!CostQuotaUtil.isXMCostQuota(costName) && USER_EDIT_FILE.equals(defaultName)) {
						return "";
					} else {
						
						defaulRatePriceFixFileMap.put(costName, defaultName);
						return defaultName;
					}
				}
			}
		}
	}
	
	/**
	 * 限价文件类型 每年可能存在多份，因此负责对外提供读取返回文件名的集合
	 * @param project
	 * @param readUserData
	 * @return
	 */
	public static List<String> readPriceFixNameList(Project project, boolean readUserData) {
		// Same order and caching as readMinFeeRateList, but with the price-limit index files, the
		// user price-limit folder and the price cache.
		String costName = project.getCostQuotaName();
		List<String> result = new ArrayList<String>();
		String sysFile = SystemPathInfo.getDefaultPriceFixListPath(costName, true);
		if (new File(sysFile).exists()) {
			TextLoader loader = new TextLoader(sysFile, "UTF-8");
			List<String> names = loader.readLines() ;
			result.addAll(names);
			cacheData(costName, names, PriceFixType.COSTQUOTA,false);
		}
		File userFile = new File(SystemPathInfo.getDefaultPriceFixListPath(costName, false)); 
		if (userFile.exists()) {
			List<String> names = TextLoader.create(userFile.getPath(), "UTF-8").readLines();
			result.addAll(names);
			cacheData(costName, names, PriceFixType.COSTQUOTA,false);
		}
		if (readUserData) {
			List<String> names = readUserDataFixFile(false);
			if (!CollectionUtil.isEmpty(names)) {
				result.addAll(names);
				cacheData(costName, names, PriceFixType.USERDATA, false);
			}
		}
		//读取共享限价方案
		readCommonFixFile(result, project, false);
		return result;
	}
	/**
	 * Tags every name with one type under its quota key; a repeated key takes the latest type.
	 */
	private static void cacheData(String costName, List<String> names, PriceFixType fixType,boolean isFeeRate) {
		if (CollectionUtil.isEmpty(names)) {
			return;
		}
		for(String name: names) {
			if (isFeeRate) {
				rateName2FixTypeMap.put(costName + SPILT_CHAR + name, fixType);
			}else {
				priceName2FixTypeMap.put(costName + SPILT_CHAR + name, fixType);
			}
		}
	}
	
	/**
	 * Lists every entry in the folder without filtering by extension. Returns null when the folder
	 * is missing or empty.
	 */
	private static List<String> readUserDataFixFile(boolean isFeeRate) {
		String userPath =  isFeeRate?SystemPathInfo.getUserAdjustRateFilePath():SystemPathInfo.getUserPriceFixFilePath();
		File folder = new File(userPath);
		if (folder.exists() && folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (CollectionUtil.isEmpty(files)) {
				return null;
			}
			List<String> names = new ArrayList<String>();
			for (File file : files) {
				String name = FileUtil.getTrueFileName(file.getPath());
				names.add(name);
			}
			return names;
		}
		return null;
	}
	
	/**
	 * 读取共享限价方案
	 * @param result
	 * @param project
	 * @param isRate
	 */
	private static void readCommonFixFile(List<String> result,
			Project project, boolean isRate) {
		// Both list kinds read this one shared folder; the filter and isRate decide what is shown
		// and which cache is filled.
		File folder = FileUtil.build(SystemPathInfo.getCommonPriceFixFilePath());
		if (folder.exists() && folder.isDirectory()) {
			final String costName = project.getCostQuotaName();
			File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File subFile) {
					String fileName = FileUtil.getTrueFileName(subFile.getPath());
					// For quotas other than XM, every entry except XM_AUDIT_FILE is accepted, with
					// no extension or hidden check.
					if (!CostQuotaUtil.isXMCostQuota(project.getCostQuotaName())) {
						//非厦门定额不显示共享审核下浮率方案
						return !XM_AUDIT_FILE.equals(fileName);
					}else {
						IPrivilegeService privilegeService = ServiceFactory.createService(IPrivilegeService.class); 
						if (isRate) {
							//下浮率文件不显示共享审核下浮率方案
							return !XM_AUDIT_FILE.equals(fileName);
						}else {
							// Only this branch, for a price list with the privilege, filters by
							// extension and hidden state, and so it shows the audit file.
							boolean canUseFunction = privilegeService.canUseStatus("厦门审核版", false);//检查用户是否有“厦门审核版”的权限
							//没有权限不显示共享审核下浮率方案
							if (!canUseFunction) {
								return !XM_AUDIT_FILE.equals(fileName);
							}else {
								if (FileExtension.PRICE_FIX_FILE.equals(FileUtil.getFileExtension(subFile).toLowerCase()) && !subFile.isHidden()) {
									return true;
								}
								return  false;
							}
						}
					}
				}
			});
			if(CollectionUtil.isEmpty(files)) {
				return;
			}
			for(File file :files) {
				String name = FileUtil.getTrueFileName(file.getPath());
				result.add(name);
				// A shared file named USER_EDIT_FILE is tagged USEREDIT, which canEdit allows;
				// every other shared file is COMMON.
				PriceFixType priceFixType = USER_EDIT_FILE.equals(name)?PriceFixType.USEREDIT:PriceFixType.COMMON;
				String fullName = costName + SPILT_CHAR + name;
				if (isRate) {
					rateName2FixTypeMap.put(fullName, priceFixType);
				}else {
					priceName2FixTypeMap.put(fullName, priceFixType);
				}
			}
		}
	}
	
	/**
	 * Like readFeeRateDictOptionList, but it falls back to the user price-limit folder and keeps
	 * only MatePriceFix entries.
	 */
	public static List<MatePriceFix> readMatePriceFixList(String costName,String fileName) {
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return null;
		}
		return TypeCastUtil.filterAndCastToType(readPriceFixList(fileName,costName, !fileName.startsWith(USER_FILE), false), MatePriceFix.class);
	}
	
	/**
	 * Registers both entry classes, so one file may hold either kind; callers filter the result by
	 * type.
	 */
	private static List<Object> readPriceFixList(String fileName,String costName, boolean isSystem, boolean isFeeRate) {
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(MatePriceFix.class, FeeRateDictOption.class);
		// The first path uses the quota's price-limit folder for both kinds; only the fallback
		// user folder depends on isFeeRate.
		String path = getFilePath(costName, isSystem) +File.separator + fileName + FileExtension.PRICE_FIX_FILE;
		if (new File(path).exists()) {
			return (List<Object>)ca.readConfig(path);
		}else {
			//不存在则读取用户文件夹
			String userPath =  isFeeRate?SystemPathInfo.getUserAdjustRateFilePath():SystemPathInfo.getUserPriceFixFilePath();
			path = FileUtil.build(userPath, fileName + FileExtension.PRICE_FIX_FILE).getPath();
			if (new File(path).exists()) {
				return (List<Object>)ca.readConfig(path);
			}else {
				//不存在则读取公共定额路径
				path = FileUtil.build(SystemPathInfo.getCommonPriceFixFilePath(), fileName + FileExtension.PRICE_FIX_FILE).getPath();
				if (new File(path).exists()) {
					return (List<Object>)ca.readConfig(path);
				}else {
					return null;
				}
			}
		}
	}
	
	private static String getFilePath(String costName, boolean isSystem) {
		return isSystem?SystemPathInfo.getSysPriceFixFilePath(costName):SystemPathInfo.getUserPriceFixFilePath(costName);
	}
	
	/**
	 * A cache miss re-reads the full list including user data, which refills the cache for every
	 * listed name.
	 */
	public static PriceFixType getPriceFixType(String fileName, Project project, boolean isFeeRate) {
		if (StringUtil.isEmpty(fileName)) {
			return null;
		}
		String fullName = project.getCostQuotaName() + SPILT_CHAR + fileName;
		if (isFeeRate) {
			// The cache is filled lazily whenever the requested name is not yet cached; names
			// found in no list return null.
			if (!rateName2FixTypeMap.containsKey(fullName)) {
				readMinFeeRateList(project, true);
			}
			return rateName2FixTypeMap.get(fullName);
		}else {
			if (!priceName2FixTypeMap.containsKey(fullName)) {
				readPriceFixNameList(project, true);
			}
			return priceName2FixTypeMap.get(fullName);
		}
	}
	
	/**
	 * Only user-folder and custom files are editable. Quota, shared and unknown (null) names are
	 * not.
	 */
	public static boolean canEdit(String fileName, Project project, boolean isFeeRate) {
		PriceFixType priceFixType = getPriceFixType(fileName, project, isFeeRate);
		if ((PriceFixType.USERDATA == priceFixType) || (PriceFixType.USEREDIT== priceFixType)) {
			return true;
		}
		return false;
	}

	/**
	 * 删除文件类型缓存
	 * @param fileName 缓存的键
	 * @param isFeeRate true:下浮率文件缓存, false:限价文件缓存
	 */
	public static void delCache(String fileName, boolean isFeeRate){
		// The key must be the full "quota&name" form used by the caches, not a bare file name.
		if (StringUtil.isEmpty(fileName)){
			return;
		}
		if (isFeeRate) {
			rateName2FixTypeMap.remove(fileName);
		}else {
			priceName2FixTypeMap.remove(fileName);
		}
	}

	/**
	 * Takes a full "quota&name" key and tags it USERDATA, which makes canEdit return true for it.
	 */
	public static void addCache(String fileName,boolean isFeeRate){
		if (StringUtil.isEmpty(fileName)){
			return;
		}
		if (isFeeRate){
			rateName2FixTypeMap.put(fileName,PriceFixType.USERDATA);
		}else {
			priceName2FixTypeMap.put(fileName,PriceFixType.USERDATA);
		}
	}
	
}
