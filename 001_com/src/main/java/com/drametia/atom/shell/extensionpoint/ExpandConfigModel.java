/*
 * Describes one contributed tab: its id and caption, an insertion path relative to existing tabs,
 * the hosting control, its icon, and the IViewTabExtend class that fills it. The path and position
 * strings are only stored here; they are interpreted by whoever reads this model.
 */
package com.drametia.atom.shell.extensionpoint;

/**
 * One tab contributed by the tab extension point: where it goes, its text and icon, and the
 * IViewTabExtend class that fills it.
 */
public class ExpandConfigModel {
	private String id;
	private String name;
	/** 插入位置，如 "pre:xxx" 表示插到名为 xxx 的页签之前 */
	private String path;
	/** 所在控件，如 "tabfolder" */
	private String position;
	/**
	 * Resolved against the bundle named in bundleName; both values are needed to load the icon.
	 */
	private String iconPath;
	/** 声明该扩展的插件名，用来取图标 */
	private String bundleName;
	/**
	 * Stored as a Class rather than an instance, and nothing in this model creates the
	 * IViewTabExtend from it.
	 */
	private Class<IViewTabExtend> tabExtendCls;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	public String getBundleName() {
		return bundleName;
	}
	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}
	public Class<IViewTabExtend> getTabExtendCls() {
		return tabExtendCls;
	}
	public void setTabExtendCls(Class<IViewTabExtend> tabExtendCls) {
		this.tabExtendCls = tabExtendCls;
	}
}
