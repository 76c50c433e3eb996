/*
 * Holds a login date and, for a project, a list of login records copied from other projects.
 * addCopyLoginInfo creates the list on first use and skips nulls and duplicates.
 */
package com.drametia.atom.cost.security.protect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 登录信息：登录时间；工程中还记着编辑过该工程的登录记录(跨工程粘贴时从源工程复制过来)。
 */
public class LoginInfo {

	/**
	 * 登录时间
	 */
	private Date loginDate;

	/**
	 * 工程的登录记录
	 */
	private List<LoginInfo> logs;

	public Date getLoginDate() {
		return loginDate;
	}

	public List<LoginInfo> getLogs() {
		return logs;
	}

	/**
	 * 加入从其它工程复制来的登录记录，已有的记录不重复加入
	 * @param info
	 */
	public void addCopyLoginInfo(LoginInfo info) {
		if (info == null) {
			return;
		}
		// The list exists only after the first add, so getLogs returns null until then.
		if (logs == null) {
			logs = new ArrayList<LoginInfo>();
		}
		// contains uses equals, which this class does not override, so only the same instance
		// counts as a duplicate.
		if (!logs.contains(info)) {
			logs.add(info);
		}
	}
}
