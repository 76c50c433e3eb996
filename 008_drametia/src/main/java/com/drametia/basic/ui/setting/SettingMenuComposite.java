/*
 * Draws the settings menu as a column of CLabel items, one per section title, and highlights one
 * of them with COLOR_SELECTED. Clicking an item highlights it and fires PROP_MENU_SELECTED with
 * its title. A PROP_CONTENT_SHOWN event from the content side highlights the matching item without
 * firing anything, so the two panels never echo events back and forth. Titles come from
 * createContent, for example those from getCompTitleList, and each call appends more items.
 */
package com.drametia.basic.ui.setting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 设置对话框左侧的菜单：每节一项，点击时通知内容区滚动到该节；内容区滚动时突出显示对应的项。
 */
public class SettingMenuComposite extends Composite implements ISettingDialogContant, PropertyChangeListener {

	/** 属性名：在菜单中选择了某一项（新值为项的标题） */
	static final String PROP_MENU_SELECTED = "menuSelected";

	/** 属性名：内容区滚动到某一项（新值为项的标题） */
	static final String PROP_CONTENT_SHOWN = "contentShown";

	/** 菜单项选中时的背景色 */
	private static final Color COLOR_SELECTED = new Color(221, 235, 247);

	/**
	 * Fired with a null old value, so every click is delivered, even a repeated click on the same
	 * item.
	 */
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	/** 菜单项 */
	private final List<CLabel> items = new ArrayList<CLabel>();

	public SettingMenuComposite(Composite parent, int style) {
		super(parent, style);
		setBackground(colorDialogBG);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		setLayout(layout);
	}

	/**
	 * 按标题创建菜单项，第一项为选中
	 * 
	 * @param titles 各节的标题
	 */
	public void createContent(List<String> titles) {
		// A null list adds nothing; an empty list adds nothing and selects nothing.
		if (titles == null) {
			return;
		}
		for (final String title : titles) {
			final CLabel item = new CLabel(this, SWT.NONE);
			item.setText(title);
			item.setBackground(colorDialogBG);
			item.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			item.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			// Highlights the item locally before notifying, so the menu is already up to date when
			// the content panel scrolls.
			item.addListener(SWT.MouseUp, e -> {
				select(title);
				support.firePropertyChange(PROP_MENU_SELECTED, null, title);
			});
			items.add(item);
		}
		if (!titles.isEmpty()) {
			select(titles.get(0));
		}
		layout(true);
	}

	/**
	 * 突出显示该标题的菜单项
	 */
	private void select(String title) {
		// Matches by text, so duplicate titles are highlighted together; disposed items are
		// skipped.
		for (CLabel item : items) {
			if (!item.isDisposed()) {
				item.setBackground(item.getText().equals(title) ? COLOR_SELECTED : colorDialogBG);
			}
		}
	}

	public void addCompositePropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * 内容区滚动到某节时突出显示对应的项
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (PROP_CONTENT_SHOWN.equals(evt.getPropertyName()) && !isDisposed()) {
			// String.valueOf turns a null value into "null", which normally matches no item, so
			// every item loses its highlight.
			select(String.valueOf(evt.getNewValue()));
		}
	}
}
