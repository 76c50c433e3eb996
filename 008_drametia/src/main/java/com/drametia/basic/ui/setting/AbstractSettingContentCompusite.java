/*
 * Builds the scrolling content side of a settings dialog: an outer composite holding one
 * ScrolledComposite, whose content panel receives the sections that createContent adds and records
 * in listComps. It works as a pair with SettingMenuComposite through property change events, and
 * each must be added as the other's listener for this to work. propertyChange scrolls to the
 * section named in a PROP_MENU_SELECTED event. Moving the vertical bar fires PROP_CONTENT_SHOWN
 * with the title of the section at the top. shownTitle holds the last title handled in either
 * direction, so the same title is not sent twice.
 */
package com.drametia.basic.ui.setting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * 设置对话框的内容区：可滚动，依次排列各节（{@link SettingContentItemCompusite}，记在 {@link #listComps} 中）。
 * <p>
 * 与菜单（{@link SettingMenuComposite}）互为监听：菜单选中某项时滚动到该节；滚动时把最上方可见的节通知菜单。
 */
public abstract class AbstractSettingContentCompusite extends Composite
		implements ISettingDialogContant, PropertyChangeListener {

	/** 各节，按排列顺序 */
	protected List<Composite> listComps = new ArrayList<Composite>();

	/**
	 * Fires PROP_CONTENT_SHOWN with this composite as the event source.
	 */
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private final ScrolledComposite scrolled;

	/** 放各节的面板 */
	private final Composite content;

	/** 最近通知的节 */
	private String shownTitle;

	/**
	 * @param parent     父容器
	 * @param style      样式（{@link SWT#V_SCROLL}、{@link SWT#H_SCROLL} 作用于内容的滚动）
	 * @param autoCreate 是否在构造时就调用 {@link #createContent()}
	 */
	public AbstractSettingContentCompusite(Composite parent, int style, boolean autoCreate) {
		// Scroll bits are removed from the outer composite and passed to the ScrolledComposite, so
		// only the inner panel scrolls.
		super(parent, style & ~(SWT.V_SCROLL | SWT.H_SCROLL));
		setBackground(colorDialogBG);
		setLayout(new GridLayout(1, false));
		int scrollStyle = style & (SWT.V_SCROLL | SWT.H_SCROLL);
		// When style has no scroll bits, vertical scrolling is used.
		scrolled = new ScrolledComposite(this, scrollStyle == 0 ? SWT.V_SCROLL : scrollStyle);
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Expanding both ways makes the content fill the viewport; together with setMinSize, the
		// scroll bars appear only when the viewport is smaller than the content.
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setBackground(colorDialogBG);
		content = new Composite(scrolled, SWT.NONE);
		content.setBackground(colorDialogBG);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		content.setLayout(layout);
		scrolled.setContent(content);
		// Each resize recomputes the content height for the new width, because controls that wrap
		// can change height.
		scrolled.addListener(SWT.Resize, e -> updateMinSize());
		ScrollBar bar = scrolled.getVerticalBar();
		if (bar != null) {
			// Only the vertical bar triggers notifications, since horizontal scrolling cannot
			// change which section is at the top.
			bar.addListener(SWT.Selection, e -> notifyShown());
		}
		// Java runs subclass field initialisers after super() returns, so createContent runs
		// before them here; a subclass that needs its fields passes false and calls createContent
		// itself.
		if (autoCreate) {
			createContent();
		}
	}

	/**
	 * 创建各节（放入 {@link #getContent()}，并记入 {@link #listComps}）
	 */
	protected abstract void createContent();

	/**
	 * @return 放各节的面板
	 */
	public Composite getContent() {
		return content;
	}

	/**
	 * @return 各节的标题（菜单项名称）
	 */
	public List<String> getCompTitleList() {
		List<String> titles = new ArrayList<String>();
		for (Composite comp : listComps) {
			// Only SettingContentItemCompusite entries have titles; other composites in listComps
			// are skipped, so the result may be shorter than listComps.
			if (comp instanceof SettingContentItemCompusite) {
				titles.add(((SettingContentItemCompusite) comp).getMenuName());
			}
		}
		return titles;
	}

	public void addCompositePropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * 菜单选中某项时滚动到该节
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Ignores events with any other property name, and all events after disposal.
		if (!SettingMenuComposite.PROP_MENU_SELECTED.equals(evt.getPropertyName()) || isDisposed()) {
			return;
		}
		for (Composite comp : listComps) {
			if (comp instanceof SettingContentItemCompusite
					&& ((SettingContentItemCompusite) comp).getMenuName().equals(evt.getNewValue())) {
				// The minimum size is refreshed first so the scroll range covers the current
				// content; then the section's y within the content panel becomes the new origin.
				updateMinSize();
				// Recording the title keeps the next scroll notification from reporting the same
				// section back to the menu.
				shownTitle = ((SettingContentItemCompusite) comp).getMenuName();
				scrolled.setOrigin(0, comp.getBounds().y);
				return;
			}
		}
	}

	private void updateMinSize() {
		if (content.isDisposed()) {
			return;
		}
		int width = scrolled.getClientArea().width;
		// The height is computed for the current viewport width, or for the preferred width while
		// the scroller has no size yet.
		Point size = content.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT);
		scrolled.setMinSize(size);
	}

	/**
	 * 把最上方可见的节通知监听者
	 */
	private void notifyShown() {
		int top = scrolled.getOrigin().y;
		String title = null;
		for (Control comp : listComps) {
			if (comp instanceof SettingContentItemCompusite) {
				// Keeps the last section whose top is at or above the origin, falling back to the
				// first section. For example, sections at y 0, 300 and 700 with the origin at 350
				// give the second section.
				if (title == null || comp.getBounds().y <= top) {
					title = ((SettingContentItemCompusite) comp).getMenuName();
				}
			}
		}
		// Fires only when the top section has changed.
		if (title != null && !title.equals(shownTitle)) {
			String old = shownTitle;
			shownTitle = title;
			support.firePropertyChange(SettingMenuComposite.PROP_CONTENT_SHOWN, old, title);
		}
	}
}
