/*
 * Describes one contributed view action: its id and label, an insertion path relative to existing
 * items, the container it goes into, its icon, and the action to run. This model holds a ready
 * IViewExtendAction instance, where ExpandConfigModel keeps only a class. Every user of one model
 * therefore shares the same action object.
 */
package com.drametia.atom.shell.extensionpoint;

/**
 * One action contributed by the view action extension point: where it shows (button bar, tool bar,
 * pop-up menu), its text and icon, and the IViewExtendAction that runs it.
 */
public class ExtendActionModel {
	private String id;
	private String name;
	/** 插入位置，如 "pre:xxx" 表示插到名为 xxx 的项之前 */
	private String path;
	/** 所在控件：buttonbar、toolbar 或 popmenu */
	private String position;
	/**
	 * Read together with bundleName, which names the bundle that holds the icon file.
	 */
	private String iconPath;
	/** 声明该扩展的插件名，用来取图标 */
	private String bundleName;
	/**
	 * One shared instance per model; setting it replaces the action for every later use of this
	 * model.
	 */
	private IViewExtendAction extendAction;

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
	public IViewExtendAction getExtendAction() {
		return extendAction;
	}
	public void setExtendAction(IViewExtendAction extendAction) {
		this.extendAction = extendAction;
	}
}
