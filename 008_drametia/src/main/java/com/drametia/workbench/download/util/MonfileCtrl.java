/*
 * Holds the update check for the two file kinds. checkMonFileUpdate ignores both arguments and
 * always returns null, so callers always take the no-update branch.
 */
package com.drametia.workbench.download.util;

import java.util.List;

/**
 * 信息价与机械台班文件的更新检查。
 * <p>
 * 更新信息由下载服务器提供；本程序没有该服务的查询接口，所以不能得到更新信息，
 * 检查的结果总是“无需更新”（null）。下载本身经启动器的下载功能完成。
 */
public class MonfileCtrl {

	public MonfileCtrl() {
	}

	/**
	 * 检查文件是否有更新。
	 * @param fileNames 本地的文件名
	 * @param isMon true 为信息价，false 为机械台班
	 * @return 可更新的文件名；无需更新或不能得到更新信息时为 null（本程序中总是 null，见类说明）
	 */
	public String checkMonFileUpdate(List<String> fileNames, boolean isMon) {
		return null;
	}
}
