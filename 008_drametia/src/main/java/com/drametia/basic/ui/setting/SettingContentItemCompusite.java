/*
 * Lays out one section of the settings content in a single column: a bold title label showing
 * menuName, a horizontal separator, and the compContent panel. Subclasses fill compContent in
 * createContentArea. That method runs through createContent, either at the end of the constructor
 * or, when autoCreate is false, whenever the subclass calls createContent. getMenuName is the key
 * that AbstractSettingContentCompusite and the menu use to match sections with menu items.
 */
package com.drametia.basic.ui.setting;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 设置内容区中的一节：标题（即菜单项的名称）、分隔线与内容面板 {@link #compContent}。
 * 子类在 {@link #createContentArea()} 中向内容面板加入控件；{@link #createContent()} 调用它，
 * 构造时 autoCreate 为 false 的子类需自行调用 {@link #createContent()}。
 */
public abstract class SettingContentItemCompusite extends Composite implements ISettingDialogContant {

	/** 菜单项名称（本节标题） */
	private final String menuName;

	/** 内容面板 */
	protected Composite compContent;

	/**
	 * @param parent     设置内容区
	 * @param style      样式
	 * @param menuName   菜单项名称
	 * @param autoCreate 是否在构造时就调用 {@link #createContent()}
	 */
	public SettingContentItemCompusite(Composite parent, int style, String menuName, boolean autoCreate) {
		super(parent, style);
		// Assigned before createContent runs, so subclass code can already read getMenuName.
		this.menuName = menuName;
		setBackground(colorDialogBG);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// GridData requires the parent to use GridLayout, as the content panel of
		// AbstractSettingContentCompusite does; the section fills the width and keeps its
		// preferred height.
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label title = new Label(this, SWT.NONE);
		// A null name shows an empty title, but getMenuName still returns null.
		title.setText(menuName == null ? "" : menuName);
		title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		title.setBackground(colorDialogBG);
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		compContent = new Composite(this, SWT.NONE);
		compContent.setBackground(colorDialogBG);
		compContent.setLayout(new GridLayout(1, false));
		compContent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// With autoCreate true, subclass code runs before the subclass's field initialisers; a
		// subclass that needs its fields passes false.
		if (autoCreate) {
			createContent();
		}
	}

	/**
	 * 创建本节的内容
	 */
	protected void createContent() {
		// Overridable hook between construction and createContentArea.
		createContentArea();
	}

	/**
	 * 向 {@link #compContent} 加入本节的控件
	 */
	protected abstract void createContentArea();

	/**
	 * 创建若干列的面板（横向填满）
	 * 
	 * @param numColumns 列数
	 * @param parent     父面板
	 * @return 面板
	 */
	protected Composite createNumColumnsComposite(int numColumns, Composite parent) {
		// Zero margins keep nested columns aligned with the section's edge; the panel fills the
		// parent's width, so the parent must use GridLayout.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(colorDialogBG);
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return composite;
	}

	/**
	 * @return 菜单项名称（本节标题）
	 */
	public String getMenuName() {
		return menuName;
	}
}
