/*
 * Models a report scheme: a container of report entries with flags for system and project schemes,
 * a version, and two transient markers for deletion and modification. Its clone gives the copy its
 * own list holding cloned children, so the copy and the original can be changed separately.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;

public class ReportSchemeItem extends ReportItemContainer{

	/**
	 * True for schemes that came from the system; saveScheme clears it on the copy it stores.
	 */
	private boolean systemed;
	/**
	 * 是否工程项目方案
	 */
	private boolean isProjectScheme;
	
	/**
	 * 是否删除此报表（不持久化），默认不删除。
	 */
	protected transient boolean isDelete;

	/**
	 * 修改标记（不持久化）
	 */
	private transient boolean isModfiy = false;
	
	/**
	 * Stored with the scheme; saveScheme sets it to 1 on every copy it saves.
	 */
	private int version;
	
	public boolean isSystemed() {
		return systemed;
	}

	public void setSystemed(boolean systemed) {
		this.systemed = systemed;
	}

	public boolean isProjectScheme() {
		return isProjectScheme;
	}

	public void setProjectScheme(boolean isProjectScheme) {
		this.isProjectScheme = isProjectScheme;
	}

	@Override
	public ReportSchemeItem clone() throws CloneNotSupportedException {
		ReportSchemeItem item = (ReportSchemeItem) super.clone();
		// 实体参数等不能只复制地址，必须要重新new一下参数。
		item.setItemList(new ArrayList<ReportData>());
		item.setSystemed(systemed);
		item.setVersion(version);
		item.setRemark(remark);
		item.setProjectScheme(isProjectScheme);
		if (!CollectionUtil.isEmpty(itemList)) {
			// Each child is cloned and added, so the entries of the copy are separate objects.
			for (ReportData child : itemList) {
				item.addItem(child.clone());
			}
		}
		return item;
	}

	public boolean isModfiy() {
		return isModfiy;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setModfiy(boolean isModfiy) {
		this.isModfiy = isModfiy;
	}
}
