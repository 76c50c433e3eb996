/*
 * Loads the mapping from old listing codes to new ones out of 08To13mapping.txt in the system data
 * directory and answers lookups from it. The file is read once, when getInstance first runs. Each
 * line is oldCode,newCode; an old code may appear on several lines, and its new codes are kept in
 * file order.
 */
package com.drametia.atom.shell.listing.batch;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListingReplaceDataManage {
	private Map<String, List<String>> codeMap = new HashMap<>();
	private static ListingReplaceDataManage instance;
	public static ListingReplaceDataManage getInstance() {
		if(instance == null) {
			instance = new ListingReplaceDataManage();
		}
		return instance;
	}
	
	public ListingReplaceDataManage() {
		BufferedReader br = null;
		String dirPath = SystemPathInfo.getSystemDataFilePath();
		File file = new File(dirPath+"08To13mapping.txt");
		// Without the file the map stays empty and every lookup returns null.
		if(!file.exists()){
			return;
		}
		
		try {
			br = new BufferedReader(new FileReader(file));
			String str = br.readLine();
			// Reading stops at end of file or at the first empty line; lines that do not split
			// into exactly two parts are skipped, and whitespace around codes is kept.
			while (str != null && str.length() > 0) {
				String[] code = str.split(",");
				
				if (code.length == 2) {
					List<String> mapCodes = codeMap.get(code[0]);
					if(mapCodes == null) {
						mapCodes = new ArrayList<>();
					}
					mapCodes.add(code[1]);
					codeMap.put(code[0], mapCodes);
				}
				
				str = br.readLine();
			}
		} catch (IOException e) {
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public List<String> get13Codes(String code){
		return codeMap.get(code);
	}
}
