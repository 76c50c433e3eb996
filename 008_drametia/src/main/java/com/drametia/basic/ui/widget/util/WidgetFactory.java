/*
 * Static factory that builds SWT and JFace controls with consistent defaults: it maps null text to
 * "", skips null listeners and images, and loads images from path strings through getImage. It
 * also has helpers that hide or prune controls, tool items and menu items by their text, toggle
 * enablement while ignoring disposed widgets, and run work under a progress dialog.
 */
package com.drametia.basic.ui.widget.util;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.nebula.widgets.grid.Grid;

import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.HandCLabel;
import com.drametia.basic.ui.widget.NecessaryPointComposite;
import com.drametia.mole.resourcemanager.ResourceManager;

/**
 * 控件工厂: 按统一的风格创建常用控件(按钮、文本框、工具栏、菜单、页签等), 以及隐藏、启用控件的辅助方法.
 * <p>
 * 以字符串给出的图片是插件根目录下的相对路径(如 "icons/添加.png"), 空串或 null 表示不带图片.
 */
public class WidgetFactory {

	private WidgetFactory() {
	}

	// ------------------------------------------------------------ 容器

	/**
	 * 创建单列、无边距的容器.
	 */
	public static Composite createComposite(Composite parent, int style) {
		return createHComposite(parent, style);
	}

	/**
	 * 创建单列、无边距的容器.
	 */
	public static HComposite createHComposite(Composite parent, int style) {
		HComposite composite = new HComposite(parent, style);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		return composite;
	}

	/**
	 * 创建带标题的分组框, 布局为 GridLayout.
	 * 
	 * @param numColumns            列数
	 * @param makeColumnsEqualWidth 各列是否等宽
	 */
	public static HGroup createGroup(Composite parent, String text, int numColumns, boolean makeColumnsEqualWidth) {
		HGroup group = new HGroup(parent, SWT.NONE);
		group.setText(nvl(text));
		// numColumns and equal-width go straight to GridLayout; the group's style is always
		// SWT.NONE.
		group.setLayout(new GridLayout(numColumns, makeColumnsEqualWidth));
		return group;
	}

	/**
	 * 创建平面风格、带边框的页签容器.
	 */
	public static HCTabFolder createTabFolder(Composite parent) {
		return createTabFolder(parent, SWT.FLAT | SWT.BORDER);
	}

	/**
	 * 创建页签容器; {@link #createTabItem} 建页签时, 容器还没有选中页则选中它的第一页.
	 */
	public static HCTabFolder createTabFolder(Composite parent, int style) {
		return new HCTabFolder(parent, style);
	}

	/**
	 * 创建页签, 以 control 作为页签内容. 页签容器还没有选中页时选中它的第一页.
	 */
	public static CTabItem createTabItem(CTabFolder tabFolder, String text, Control control) {
		return createTabItem(tabFolder, text, null, control);
	}

	/**
	 * 创建页签, 以 control 作为页签内容, 插在文字为 befTabItemText 的页签前面; 没有该页签(或它为空)时加在最后.
	 * 页签容器还没有选中页时选中它的第一页.
	 */
	public static CTabItem createTabItem(CTabFolder tabFolder, String text, String befTabItemText, Control control) {
		// -1 means append. The first tab whose text matches befTabItemText gives the insert
		// position.
		int index = -1;
		if (befTabItemText != null && befTabItemText.length() > 0) {
			CTabItem[] items = tabFolder.getItems();
			for (int i = 0; i < items.length; i++) {
				if (befTabItemText.equals(items[i].getText())) {
					index = i;
					break;
				}
			}
		}
		// With tabs A, B, C and befTabItemText "B", index is 1; the new tab takes position 1 and B
		// moves to 2.
		CTabItem item = index < 0 ? new CTabItem(tabFolder, SWT.NONE) : new CTabItem(tabFolder, SWT.NONE, index);
		item.setText(nvl(text));
		if (control != null) {
			item.setControl(control);
		}
		// Only an empty selection is filled, and with tab 0, which need not be the tab just
		// created.
		if (tabFolder.getSelectionIndex() < 0) {
			tabFolder.setSelection(0);
		}
		return item;
	}

	// ------------------------------------------------------------ 标签、文本、下拉框

	/**
	 * 创建标签.
	 */
	public static Label createLabel(Composite parent, String text, int style) {
		return createHLabel(parent, text, style);
	}

	/**
	 * 创建标签.
	 */
	public static HLabel createHLabel(Composite parent, String text, int style) {
		HLabel label = new HLabel(parent, style);
		label.setText(nvl(text));
		return label;
	}

	/**
	 * 创建水平分隔线, 横向铺满父容器.
	 */
	public static Label createHorizontalSeparator(Composite parent) {
		HLabel label = new HLabel(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The separator spans every column so it crosses the whole row; under other layouts it
		// gets no layout data.
		if (parent.getLayout() instanceof GridLayout) {
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
			label.setLayoutData(data);
		}
		return label;
	}

	/**
	 * 创建鼠标移上时显示手形光标的标签, 作为可点击的链接使用, 点击由 mouseListener 处理.
	 * 
	 * @param text    标签文字
	 * @param toolTip 提示
	 * @param style   风格(如 SWT.LEFT)
	 */
	public static HandCLabel createHandCLabel(Composite parent, Image image, MouseListener mouseListener, String text,
			String toolTip, int style) {
		HandCLabel label = new HandCLabel(parent, style);
		label.setImage(image);
		label.setText(nvl(text));
		if (toolTip != null) {
			label.setToolTipText(toolTip);
		}
		if (mouseListener != null) {
			label.addMouseListener(mouseListener);
		}
		return label;
	}

	/**
	 * 创建文本框, text 为 null 时显示空串.
	 */
	public static HText createText(Composite parent, String text, int style) {
		HText txt = new HText(parent, style);
		txt.setTextWithNull2Str(text);
		return txt;
	}

	/**
	 * 创建文本框, message 为内容为空时显示的提示.
	 */
	public static HText createText(Composite parent, String text, String message, int style) {
		HText txt = createText(parent, text, style);
		txt.setMessage(nvl(message));
		return txt;
	}

	/**
	 * 创建下拉框.
	 * 
	 * @param items    下拉项, 可为 null
	 * @param listener 选择监听, 可为 null
	 */
	public static Combo createCombo(Composite parent, String[] items, SelectionListener listener, int style) {
		Combo combo = new Combo(parent, style);
		if (items != null) {
			combo.setItems(items);
		}
		if (listener != null) {
			combo.addSelectionListener(listener);
		}
		return combo;
	}

	/**
	 * 创建带必填标记的下拉框: necessary 为 true 时下拉框前显示红色星号. 下拉框由
	 * {@link NecessaryPointComposite#getControl()} 取得.
	 */
	public static NecessaryPointComposite createNecessaryCombo(Composite parent, boolean necessary, String[] items,
			int style) {
		NecessaryPointComposite composite = new NecessaryPointComposite(parent, SWT.NONE, necessary);
		// The star label was created by the composite's constructor, so this combo becomes the
		// second child and lands in the input column.
		Combo combo = new Combo(composite, style);
		if (items != null) {
			combo.setItems(items);
		}
		composite.setControl(combo);
		return composite;
	}

	// ------------------------------------------------------------ 按钮

	/**
	 * 创建普通按钮.
	 */
	public static HButton createButton(Composite parent, String text, SelectionListener listener) {
		return createButton(parent, text, SWT.PUSH, null, listener);
	}

	/**
	 * 创建带图片的普通按钮.
	 * 
	 * @param image 图片路径, 空串表示不带图片
	 */
	public static HButton createButton(Composite parent, String text, String image, SelectionListener listener) {
		return createButton(parent, text, SWT.PUSH, getImage(image), listener);
	}

	/**
	 * 创建带图片的普通按钮.
	 */
	public static HButton createButton(Composite parent, String text, Image image, SelectionListener listener) {
		return createButton(parent, text, SWT.PUSH, image, listener);
	}

	/**
	 * 创建指定风格的按钮.
	 * 
	 * @param image 图片, 可为 null
	 */
	public static HButton createButton(Composite parent, String text, int style, Image image,
			SelectionListener listener) {
		HButton button = new HButton(parent, style);
		// Arrow buttons never get text; null text leaves the button's default text untouched.
		if (text != null && (style & SWT.ARROW) == 0) {
			button.setText(text);
		}
		if (image != null) {
			button.setImage(image);
		}
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	/**
	 * 创建未勾选的复选框.
	 */
	public static HButton createCheckButton(Composite parent, String text, SelectionListener listener) {
		return createCheckButton(parent, text, false, listener);
	}

	/**
	 * 创建复选框.
	 * 
	 * @param selection 初始是否勾选
	 */
	public static HButton createCheckButton(Composite parent, String text, boolean selection,
			SelectionListener listener) {
		HButton button = createButton(parent, text, SWT.CHECK, null, listener);
		// Selection is applied after creation, so a listener passed in is not triggered by it.
		button.setSelection(selection);
		return button;
	}

	/**
	 * 创建未选中的单选按钮.
	 */
	public static HButton createRadioButton(Composite parent, String text, SelectionListener listener) {
		return createRadioButton(parent, text, listener, false);
	}

	/**
	 * 创建单选按钮.
	 * 
	 * @param selection 初始是否选中
	 */
	public static HButton createRadioButton(Composite parent, String text, SelectionListener listener,
			boolean selection) {
		HButton button = createButton(parent, text, SWT.RADIO, null, listener);
		button.setSelection(selection);
		return button;
	}

	/**
	 * 是否复选框.
	 */
	public static boolean isChkButton(Button button) {
		// Disposed or null buttons count as not checkboxes, so callers need no separate checks.
		return button != null && !button.isDisposed() && (button.getStyle() & SWT.CHECK) != 0;
	}

	// ------------------------------------------------------------ 工具栏

	/**
	 * 创建平面、文字在图片右侧的工具栏.
	 */
	public static ToolBar createToolBar(Composite parent) {
		return createToolBar(parent, SWT.FLAT | SWT.RIGHT);
	}

	/**
	 * 创建工具栏.
	 */
	public static ToolBar createToolBar(Composite parent, int style) {
		return new HToolBar(parent, style);
	}

	/**
	 * 创建普通工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text) {
		return createToolItem(toolBar, text, SWT.PUSH, (Image) null, null);
	}

	/**
	 * 创建指定风格的工具项; SWT.SEPARATOR 创建分隔符.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, int style) {
		return createToolItem(toolBar, text, style, (Image) null, null);
	}

	/**
	 * 创建普通工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, SelectionListener listener) {
		return createToolItem(toolBar, text, SWT.PUSH, (Image) null, listener);
	}

	/**
	 * 创建指定风格的工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, int style, SelectionListener listener) {
		return createToolItem(toolBar, text, style, (Image) null, listener);
	}

	/**
	 * 创建带图片的工具项.
	 * 
	 * @param image 图片路径
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, String image) {
		return createToolItem(toolBar, text, SWT.PUSH, getImage(image), null);
	}

	/**
	 * 创建带图片的工具项.
	 * 
	 * @param image 图片路径
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, String image, SelectionListener listener) {
		return createToolItem(toolBar, text, SWT.PUSH, getImage(image), listener);
	}

	/**
	 * 创建带图片的指定风格工具项.
	 * 
	 * @param image 图片路径
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, String image, int style,
			SelectionListener listener) {
		return createToolItem(toolBar, text, style, getImage(image), listener);
	}

	/**
	 * 在工具栏的 index 处插入指定风格的工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, int style, int index,
			SelectionListener listener) {
		// The index is clamped to 0..item count; with 3 items, 10 becomes 3 (append) and -2
		// becomes 0.
		ToolItem item = new ToolItem(toolBar, style, Math.max(0, Math.min(index, toolBar.getItemCount())));
		if (text != null && text.length() > 0) {
			item.setText(text);
		}
		if (listener != null) {
			item.addSelectionListener(listener);
		}
		return item;
	}

	/**
	 * 创建带图片的工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, Image image) {
		return createToolItem(toolBar, text, SWT.PUSH, image, null);
	}

	/**
	 * 创建带图片的工具项.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, String text, Image image, SelectionListener listener) {
		return createToolItem(toolBar, text, SWT.PUSH, image, listener);
	}

	private static ToolItem createToolItem(ToolBar toolBar, String text, int style, Image image,
			SelectionListener listener) {
		ToolItem item = new ToolItem(toolBar, style);
		// Separators return before text, image and listener are applied, so those arguments are
		// ignored for SWT.SEPARATOR.
		if ((style & SWT.SEPARATOR) != 0) {
			return item;
		}
		if (text != null && text.length() > 0) {
			// When an image is also present, the text is repeated as the tooltip. Empty text sets
			// neither.
			item.setText(text);
			if (image != null) {
				item.setToolTipText(text);
			}
		}
		if (image != null) {
			item.setImage(image);
		}
		if (listener != null) {
			item.addSelectionListener(listener);
		}
		return item;
	}

	/**
	 * 创建承载控件的工具项(分隔符风格), 宽度取控件的首选宽度.
	 */
	public static ToolItem createToolItem(ToolBar toolBar, Control control) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		// The width is taken once from the preferred size; later changes to the control's size do
		// not resize the item.
		Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		item.setWidth(size.x);
		item.setControl(control);
		return item;
	}

	/**
	 * 创建下拉工具项: 点击时在工具项下方弹出 menuManager 的菜单.
	 */
	public static ToolItem createPopToolItem(ToolBar toolBar, String text, Image image,
			final MenuManager menuManager) {
		final ToolItem item = new ToolItem(toolBar, SWT.DROP_DOWN);
		if (text != null) {
			item.setText(text);
		}
		if (image != null) {
			item.setImage(image);
		}
		// The handler does not check event.detail, so clicking either the arrow or the body opens
		// the menu.
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				ToolBar bar = item.getParent();
				Menu menu = menuManager.getMenu();
				// The menu is built on first use and reused afterwards; it is rebuilt only if it
				// was disposed.
				if (menu == null || menu.isDisposed()) {
					menu = menuManager.createContextMenu(bar);
				}
				Rectangle bounds = item.getBounds();
				// Item bounds are in toolbar coordinates; toDisplay converts the item's
				// bottom-left corner to screen coordinates for the popup.
				Point location = bar.toDisplay(bounds.x, bounds.y + bounds.height);
				menu.setLocation(location);
				menu.setVisible(true);
			}
		});
		return item;
	}

	/**
	 * 工具项是否可用(已释放的视为不可用).
	 */
	public static boolean isEnable(ToolItem item) {
		return item != null && !item.isDisposed() && item.isEnabled();
	}

	/**
	 * 移除工具栏中文字在 texts 中的工具项.
	 */
	public static void hideToolItem(ToolBar toolBar, List<String> texts) {
		if (toolBar == null || toolBar.isDisposed() || texts == null) {
			return;
		}
		// Items are disposed while looping over the array fetched before the loop. Matching uses
		// exact text, so image-only items with empty text match only if texts contains "".
		for (ToolItem item : toolBar.getItems()) {
			if (texts.contains(item.getText())) {
				item.dispose();
			}
		}
		// Relayouting the toolbar's parent reclaims the space freed by the removed items.
		toolBar.getParent().layout(true, true);
	}

	// ------------------------------------------------------------ 菜单

	/**
	 * 创建普通菜单项.
	 */
	public static MenuItem createMenuItem(Menu menu, String text) {
		return createMenuItem(menu, text, SWT.PUSH);
	}

	/**
	 * 创建指定风格的菜单项(如 SWT.CASCADE, SWT.CHECK).
	 */
	public static MenuItem createMenuItem(Menu menu, String text, int style) {
		MenuItem item = new MenuItem(menu, style);
		item.setText(nvl(text));
		return item;
	}

	/**
	 * 创建普通菜单项.
	 */
	public static MenuItem createMenuItem(Menu menu, String text, SelectionListener listener) {
		MenuItem item = createMenuItem(menu, text, SWT.PUSH);
		if (listener != null) {
			item.addSelectionListener(listener);
		}
		return item;
	}

	/**
	 * 创建带图片的菜单项.
	 * 
	 * @param image 图片路径
	 */
	public static MenuItem createMenuItem(Menu menu, String text, String image, SelectionListener listener) {
		return createMenuItem(menu, text, getImage(image), listener);
	}

	/**
	 * 创建带图片的菜单项.
	 */
	public static MenuItem createMenuItem(Menu menu, String text, Image image, SelectionListener listener) {
		MenuItem item = createMenuItem(menu, text, listener);
		if (image != null) {
			item.setImage(image);
		}
		return item;
	}

	/**
	 * 创建单选菜单项.
	 */
	public static MenuItem createRadioMenuItem(Menu menu, String text, SelectionListener listener) {
		MenuItem item = createMenuItem(menu, text, SWT.RADIO);
		if (listener != null) {
			item.addSelectionListener(listener);
		}
		return item;
	}

	/**
	 * 创建菜单分隔线.
	 */
	public static MenuItem createSeparatorMenu(Menu menu) {
		return new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * 创建级联菜单项, 返回其子菜单.
	 */
	public static Menu createMenuGroup(Menu parent, String text) {
		return createMenuGroup(parent, null, text);
	}

	/**
	 * 创建带图片的级联菜单项, 返回其子菜单.
	 * 
	 * @param image 图片路径
	 */
	public static Menu createMenuGroup(Menu parent, String image, String text) {
		MenuItem item = createMenuItem(parent, text, SWT.CASCADE);
		Image img = getImage(image);
		if (img != null) {
			item.setImage(img);
		}
		// A Menu built on a Menu parent is a drop-down that becomes the cascade item's submenu
		// through setMenu.
		Menu menu = new Menu(parent);
		item.setMenu(menu);
		return menu;
	}

	/**
	 * 只保留菜单中文字在 texts 中的菜单项(连同其子菜单), 其余的移除: 现有的立即移除, 菜单以后每次弹出时(菜单项可能重建)再移除一次.
	 * 紧跟在被移除项后面的多余分隔线一并移除.
	 */
	public static void hideMenuItem(final List<String> texts, Menu... menus) {
		if (texts == null || menus == null) {
			return;
		}
		for (Menu menu : menus) {
			if (menu == null || menu.isDisposed()) {
				continue;
			}
			removeMenuItems(menu, texts);
			// The listener keeps the texts list itself, so later changes to the list affect later
			// pruning. Each call adds another listener to the same menu.
			menu.addListener(SWT.Show, new Listener() {
				public void handleEvent(Event event) {
					removeMenuItems((Menu) event.widget, texts);
				}
			});
		}
	}

	private static void removeMenuItems(Menu menu, List<String> texts) {
		// First pass removes every non-separator item whose text is not in texts; separators
		// survive until the second pass.
		for (MenuItem item : menu.getItems()) {
			if (item.isDisposed()) {
				continue;
			}
			if ((item.getStyle() & SWT.SEPARATOR) == 0 && !texts.contains(item.getText())) {
				item.dispose();
			}
		}
		// 去掉开头、结尾和相邻的重复分隔线
		MenuItem previous = null;
		// previous is the last kept item. A separator is dropped when it comes first or follows
		// another kept separator, and one left at the end is dropped after the loop. Example:
		// [Sep, A, Sep, Sep, B, Sep] becomes [A, Sep, B].
		for (MenuItem item : menu.getItems()) {
			boolean separator = (item.getStyle() & SWT.SEPARATOR) != 0;
			if (separator && (previous == null || (previous.getStyle() & SWT.SEPARATOR) != 0)) {
				item.dispose();
				continue;
			}
			previous = item;
		}
		if (previous != null && (previous.getStyle() & SWT.SEPARATOR) != 0) {
			previous.dispose();
		}
	}

	// ------------------------------------------------------------ 表格

	/**
	 * 创建表格列.
	 * 
	 * @param alignment 对齐方式(SWT.LEFT/CENTER/RIGHT)
	 * @param listener  点击列头的监听, 可为 null
	 */
	public static TableColumn createTableColumn(Table table, int alignment, String text, int width,
			SelectionListener listener) {
		// The alignment is passed as the column's style bits.
		TableColumn column = new TableColumn(table, alignment);
		column.setText(nvl(text));
		column.setWidth(width);
		if (listener != null) {
			column.addSelectionListener(listener);
		}
		return column;
	}

	/**
	 * 把表格设为只读: 去掉各列的单元格编辑器, 右键菜单保留.
	 */
	public static void mkGrid2ReadOnly(Grid[] grids) {
		GridUtil.removeGridEditor(grids, false);
	}

	/**
	 * grid 是否在 owner 之内(owner 为 grid 本身或其祖先容器).
	 */
	public static boolean isOwner(Control owner, Grid grid) {
		if (owner == null || grid == null) {
			return false;
		}
		// The walk starts at the grid itself, so owner == grid counts as containing it.
		for (Control c = grid; c != null; c = c.getParent()) {
			if (c == owner) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------ 隐藏、启用

	/**
	 * 隐藏控件, 布局中不再为它们留出位置.
	 */
	public static void hide(Control[] controls) {
		if (controls == null) {
			return;
		}
		for (Control control : controls) {
			hide(control);
		}
	}

	/**
	 * 隐藏控件, 布局中不再为它留出位置.
	 */
	public static void hide(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		// Hiding alone leaves an empty cell in GridLayout. exclude also removes the cell; layout
		// data that is not GridData is left alone, so the space remains in that case.
		control.setVisible(false);
		Object data = control.getLayoutData();
		if (data == null) {
			GridData gridData = new GridData();
			gridData.exclude = true;
			control.setLayoutData(gridData);
		} else if (data instanceof GridData) {
			((GridData) data).exclude = true;
		}
		Composite parent = control.getParent();
		if (parent != null && !parent.isDisposed()) {
			// layout(true, true) recomputes the parent and all its descendants, so the change is
			// visible at once.
			parent.layout(true, true);
		}
	}

	/**
	 * 隐藏 parent 中(含各级子容器)文字在 texts 中的按钮.
	 */
	public static void hideButton(Composite parent, List<String> texts) {
		if (parent == null || parent.isDisposed() || texts == null) {
			return;
		}
		// Depth-first over the whole tree. Each matching button is hidden separately, and each
		// hide relayouts that button's parent.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button) {
				if (texts.contains(((Button) child).getText())) {
					hide(child);
				}
			} else if (child instanceof Composite) {
				hideButton((Composite) child, texts);
			}
		}
	}

	/**
	 * 设置动作是否可用.
	 */
	public static void setEnable(IAction action, boolean enable) {
		if (action != null) {
			action.setEnabled(enable);
		}
	}

	/**
	 * 设置控件是否可用(已释放的忽略).
	 */
	public static void setEnable(Control control, boolean enable) {
		if (control != null && !control.isDisposed()) {
			control.setEnabled(enable);
		}
	}

	/**
	 * 设置菜单项是否可用(已释放的忽略).
	 */
	public static void setEnable(MenuItem item, boolean enable) {
		if (item != null && !item.isDisposed()) {
			item.setEnabled(enable);
		}
	}

	// ------------------------------------------------------------ 进度

	/**
	 * 以不确定进度的对话框运行 runnable(在后台线程中, 不可取消). runnable 抛出的异常以 RuntimeException 抛出.
	 * 
	 * @param title 对话框标题
	 */
	public static void runUnknownStepProgress(Shell shell, final String title, IRunnableWithProgress runnable) {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				if (title != null) {
					newShell.setText(title);
				}
			}
		};
		try {
			// fork=true runs the runnable off the UI thread; cancelable=false disables the Cancel
			// button.
			dialog.run(true, false, runnable);
		} catch (InvocationTargetException e) {
			// RuntimeException and Error are rethrown unchanged and checked causes are wrapped.
			// When there is no cause, the InvocationTargetException itself is wrapped.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method returns normally, without an
			// exception.
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------ 内部

	private static Image getImage(String path) {
		// Null, empty or whitespace-only paths yield null, which every caller treats as no image.
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		return ResourceManager.getImage(path);
	}

	private static String nvl(String text) {
		return text == null ? "" : text;
	}
}
