/*
 * Derives a numeric activation code from a project name and a dash-separated UUID. The first two
 * hex digits of each of the first three UUID groups are reduced modulo 100. Type 1 adds matching
 * byte pairs taken from the MD5 hex of the project name before the modulo, while other types use
 * the UUID values alone. Each value is written as at least two digits, giving up to six digits.
 */
package com.drametia.atom.cost.business.project;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class HyActivationCodeCreator {
	
	private static boolean isStringEmptyOrNull(String src) {
		if (src == null || "".equals(src.trim())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty string for a zero or negative length.
	 */
	private static String getFillStr(char fillChar, int length) {
		StringBuffer sb = new StringBuffer();
		if (length > 0) {
			for (; length>0; length--) {
				sb.append(fillChar);
			}
		} 
		
		return sb.toString();
	}
		
	/**
	 * Left-pads to the given length and never truncates; a null source is treated as "".
	 */
	private static String fillLeft(String src, char fillChar, int length) {
		if(src == null) {
			src = "";
		}
		String fillStr = null;
		String result = src;
		if (length > src.length()) {
			int fillLength = length - src.length();
			fillStr = getFillStr(fillChar, fillLength);
			result =  fillStr + src;
		}
		return result;
	}
	
	/**
	 * get MD5 code
	 * @param srcString
	 * @return
	 */
	private static String getMD5(String srcString) {
		// Yields a 32-character lowercase hex digest of the UTF-8 bytes; an encoding failure
		// returns "", and a missing digest algorithm returns the input unchanged.
		if(srcString == null) {
			return srcString;
		}
		byte[] unencodedPassword = null;
        MessageDigest md = null;
		try {
			unencodedPassword = srcString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			unencodedPassword = null;
			e1.printStackTrace();
			return "";
		}
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return srcString;
		}

		md.reset();//重置
		md.update(unencodedPassword);
		byte[] encodedPassword = md.digest();
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < encodedPassword.length; i++) {
            // Bytes below 0x10 get a leading zero so that every byte is two hex characters.
            if ((encodedPassword[i] & 0xff) < 0x10){
            	buf.append("0");
            }
            buf.append(Long.toString(encodedPassword[i] & 0xff, 16));
        }
        String encStr = buf.toString();
		return encStr;
	}
	
	/**
	 * generate activity code
	 * @param prjName
	 * @param uuid
	 * @param type
	 * @return
	 */
	public static String genActCode(String prjName, String uuid, int type) {
		// A blank UUID, or one with fewer than three dash-separated groups, produces "".
		if (isStringEmptyOrNull(uuid)) {
			return "";
		}
		String[] grps = uuid.split("\\-");
		if (grps.length < 3) {
			return "";
		}
		if (isStringEmptyOrNull(prjName)) {
			prjName = "examplecorp";//默认项目名称
		}
		String nmMD5 = getMD5(prjName);//项目名称的MD5码
		// An empty digest is replaced by "111111" so that the six-character substring below still
		// works.
		if (isStringEmptyOrNull(nmMD5)) {
			nmMD5 = fillLeft(nmMD5, '1', 6);//如果MD5码异常，则默认是111111
		}
		String nmInfo = nmMD5.substring(0, 6);
		List<Long> cntLst = new ArrayList<Long>();
		List<Long> prjLst = new ArrayList<Long>();
		for (int i=0; i<3; i++) {
			String grp = grps[i];
			// A group shorter than two characters stops the loop, so the code may hold fewer than
			// three pairs.
			if (isStringEmptyOrNull(grp) || grp.length() < 2) {//出现异常立即中断
				break;
			}
			String value = grp.substring(0, 2);
			// Example: groups starting "3f", "b1", "07" give 63, 177 % 100 = 77 and 7, so cntLst
			// is [63, 77, 7]; with name digest "0a1b2c…", prjLst is [73, 4, 51].
			cntLst.add(Long.parseLong(value, 16) % 100);
			prjLst.add((Long.parseLong(value, 16) + Long.parseLong(nmInfo.substring(i*2, i*2+2), 16)) % 100);
		}
		int adjValue = 0;
		// For type 1, each value is raised by one when sameList reports both lists equal, so its
		// output differs from the plain UUID code.
		if (type == 1) {
			adjValue = sameList(cntLst, prjLst)?1:0;
			return toString(prjLst, adjValue);
		}
		return toString(cntLst, adjValue);
		
	}
	
	/**
	 * Each value plus the adjustment is padded to two digits, e.g. [73, 4, 51] becomes "730451"; a
	 * value of 99 raised to 100 gives three digits.
	 */
	private static String toString(List<Long> values, int adjValue) {
		StringBuffer sbResult = new StringBuffer();
		for (long value:values) {
			sbResult.append(fillLeft(String.valueOf(value+adjValue), '0', 2));
		}
		return sbResult.toString();
	}
	
	/**
	 * check list1 and list2 is same list or not
	 * @param list1
	 * @param list2
	 * @return
	 */
	private static boolean sameList(List<Long> list1, List<Long> list2) {
		// Lists of different length never match.
		if (list1.size() != list2.size()) {
			return false;
		}
		int len = Math.min(list1.size(), list2.size());
		for (int i=0; i<len; i++) {
			if (list1.get(i) != list2.get(i)) {
				return false;
			}
		}
		return true;
	}
}
