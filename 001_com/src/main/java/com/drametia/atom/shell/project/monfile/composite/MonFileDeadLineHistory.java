/*
 * Keeps a map from area code to a deadline string. Calling add again for the same code overwrites
 * the entry, an unknown code looks up as null, and changeStatus empties the whole map.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.mole.filemanager.intf.IPrivilegeSupport;

import java.util.HashMap;
import java.util.Map;

public class MonFileDeadLineHistory implements IPrivilegeSupport {

	private Map<String,String> usageHistory = new HashMap<String,String>();
	
	public MonFileDeadLineHistory() {
		
	}
	
	public void add(String areaCode, String deadLine) {
		this.usageHistory.put(areaCode, deadLine);
	}
	
	public String getMonFileDeadLine(String areaCode) {
		return this.usageHistory.get(areaCode);
	}

	@Override
	public void changeStatus() {
		this.usageHistory.clear();
	}
}
