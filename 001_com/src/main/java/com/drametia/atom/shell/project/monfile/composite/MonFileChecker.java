/*
 * Static helpers for price files. The code extracts a first-of-month date from a file name by
 * trying several patterns, finds an area's administrative code through the city options under the
 * project-information system option, and fetches a per-area deadline, checking a local history
 * before asking the server. The static initializer fills the quarter-to-month map and registers
 * the deadline history with PrivilegeSupportManager.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.atom.shell.authority.PrivilegeSupportManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 预算书信息价文件工具类.
 */
public class MonFileChecker {
	/**
	 * The patterns are tried in order; group 1 is the year and group 2 the month or quarter
	 * character. Examples: "201512" gives 2015 and 12; "2015-1-12" fails the first pattern and
	 * then gives 2015 and 12 from the second; "2015年第三季度" gives 2015 and 三.
	 */
	private static Pattern[] TIME_PATTERNS = {
		Pattern.compile("(\\d{4})(\\d{1,2})"), // yyyyMM: 201512
		Pattern.compile("(\\d{4})\\D+\\d{1,2}-(\\d{1,2})"), // 例: 2015-1-12
		Pattern.compile("(\\d{4}).+第(.)季度"), // 中文季度
	};
	
	private static Map<String, String> MON_MAP = new HashMap<String, String>();
	
	private static MonFileDeadLineHistory deadLineHis = null;
	
	static {
		// Each quarter maps to its last month, so a third-quarter name yields "2015-09-01".
		MON_MAP.put("一", "3");
		MON_MAP.put("二", "6");
		MON_MAP.put("三", "9");
		MON_MAP.put("四", "12");
		
		if (deadLineHis == null) {
			deadLineHis = new MonFileDeadLineHistory();
			PrivilegeSupportManager.getInstance().addSupport(deadLineHis);
		}
	}
	
	/**
	 * 获取文件的日期
	 * @param fileName
	 * @return
	 */
	public static String getMonFileDate(String fileName) {
		if (fileName == null) {
			return null;
		}
		
		for(Pattern pattern : TIME_PATTERNS) {
			Matcher mat = pattern.matcher(fileName);
			if (mat.find()) {
				String year = mat.group(1); // 年
				String month = mat.group(2); // 月
				if (MON_MAP.containsKey(month)) {
					month = MON_MAP.get(month); // 中文季度转换成数字
				}
				
				// A group-2 value that is neither numeric nor a mapped quarter character skips to
				// the next pattern; so does a month outside 1–12.
				if (!NumberUtil.isDouble(month)) {
					continue;
				} else {
					int mon = Integer.valueOf(month);
					if (mon < 1 || mon > 12) {
						continue;
					}
					
					// Pads single-digit months, so "3" becomes "03" and the result is
					// "yyyy-MM-01".
					if (month.length() < 2) {
						month = "0" + month;
					}
					return year + "-" + month + "-01";
				}
			} 
		}
		
		// No usable match gives an empty string, which differs from the null returned for a null
		// name.
		return "";
	}

	/**
	 * 能否增加预算书
	 * @return
	 */
	public static boolean canAdd(String monFileName) {
		return true;
	}
	
	/**
	 * 返回登录时间
	 * @param server
	 * @return
	 */
	public static Date getLoginDate(IPrivilegeService server) {
		LoginInfo info = server.genLoginInfo();
		if (info == null) {
			// Falls back to the current local time when the server returns no login info.
			return Calendar.getInstance().getTime();
		}
		return info.getLoginDate();
	}
	
	/**
	 * 从服务器获取预算书过期时间
	 * @return
	 */
	private static String getMonFileDeadLine(IPrivilegeService server, String areaCode) {
		String monFileDeadLine = "";
		// The cached deadline for the area is used when non-empty; otherwise the server is queried
		// and its answer is stored in the history.
		monFileDeadLine = deadLineHis.getMonFileDeadLine(areaCode);
		if (StringUtil.isStringEmptyOrNull(monFileDeadLine)) {
			// 从服务器获取最新的
			monFileDeadLine = server.getMonFileDeadLine(areaCode);
			deadLineHis.add(areaCode, monFileDeadLine); // 保存到deadLineHis
		}
		return monFileDeadLine;
	}
	
	
	/**
	 * 获取MonFile的城市行政区代码.
	 * @param monFile
	 * @return
	 */
	private static String getMonFileAreaCode(MonFile monFile) {
		if (monFile == null) {
			return "";
		}
		String area = monFile.getArea();
		if (StringUtil.isStringEmptyOrNull(area)) {
			// Without an explicit area, the first two characters of the file name are taken as the
			// area name.
			area = getMonFileArea(monFile.getName());
		}
		
		return getMonAreaCode(area);
	}
	
	/**
	 * MonFile的城市行政区.
	 * @param monFileName
	 * @return
	 */
	private static String getMonFileArea(String monFileName) {
		if (StringUtil.isStringEmptyOrNull(monFileName) 
				|| monFileName.length() < 2) {
			return "";
		}
			
		return monFileName.substring(0, 2);
	}
	
	/**
	 * 根据系统选项中的城市行政区，查询对应的城市行政代码.
	 * @param areaName
	 * @return
	 */
	private static String getMonAreaCode(String areaName) {
		if (StringUtil.isStringEmptyOrNull(areaName)) {
			return "";
		}
		
		// The city code is found by an exact name match among the "city" options. Any missing list
		// or missing match gives an empty string.
		OptionList optionList = SystemOption.getOptionList("工程信息");
		if (optionList == null) {
			return "";
		}
		
		List<Option> options = optionList.getOptionListByType("city");
		if (CollectionUtil.isEmpty(options)) {
			return "";
		}
		
		for (Option option : options) {
			if (areaName.equals(option.getName())) {
				return option.getCode();
			}
		}
		
		return "";
	}
}
