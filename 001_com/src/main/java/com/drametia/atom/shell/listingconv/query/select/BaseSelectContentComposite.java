/*
 * Builds a selection panel with a top search bar, an SWT virtual table whose rows a
 * LazyLoadingSearchListener fills on demand, and actions that pass the selected rows to an
 * ISelectionDialogReceiver. Each query, whether by chapter, by keyword or by keyword plus a
 * position, sets up the AbstractSearchHandler from getHandler and runs it through performSearch.
 * performSearch resets the table and the lazy cache, then sets the row count from the result's
 * total. The handler, the lazy listener, the match-type tool item and the field combo are shared
 * state that every search path reads. Double-click and context-menu actions go to exControl when
 * one is set, and otherwise to the selection receiver in table order.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.shell.listingconv.query.LazyLoadingSearchListener;
import com.drametia.atom.shell.listingconv.query.OperationToolBar;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.TableCompositeLabelProvider;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.AbstractSearchHandler;
import com.drametia.mole.query.ISearchHandler;
import com.drametia.mole.query.SearchType;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class BaseSelectContentComposite extends BaseTableComposite {

	/**
	 * The field labels serve two purposes: they are the default items of matchFieldCmb, and
	 * quickSearch sends the chosen label to the handler as the field name, except for
	 * ALL_FIELD_MATCH, which switches to an all-fields search.
	 */
	protected static final String ALL_FIELD_MATCH = "全部";
	protected static final String CODE_MATCH = "编号";
	protected static final String NAME_MATCH = "名称";
	protected static final String FEATURE_MATCH = "项目特征";
	protected static final String SPELL_MATCH = "首字母";
	protected static final String SPEC_MATCH = "规格";
	protected static final String UNIT_MATCH = "单位";
	protected static final String BRAND_MATCH = "品牌";

	/**
	 * The match-type labels are the texts of the drop-down menu items and of matchTypeToolItem,
	 * and quickSearch maps them to handler match types 0, 1 and 2.
	 */
	protected static final String MATCH_ALL = "完全";
	protected static final String MATCH_START = "开头";
	protected static final String MATCH_ANY = "任意";

	protected OperationToolBar toolBar;

	protected Combo matchFieldCmb;
	protected Combo cmbQuickSearch;

	/**
	 * The text of this item is the current match type: a menu pick writes it, and each search
	 * reads it back.
	 */
	protected ToolItem matchTypeToolItem;
	protected Menu matchTypeMenu;

	protected LazyLoadingSearchListener lazyListener;// 懒加载Listener

	private String chapterCode;// 当前章节code

	private OperationType opType;// 操作类型

	protected OptionParams optionParams;// 选择参数

	/**
	 * When true, locating a row is posted through Display.asyncExec instead of selecting at once.
	 */
	private boolean asynLocatObject = true;

	protected ISelectionDialogReceiver selectionReceiver;// 选择接收器

	/**
	 * When set, this takes over double-click and context-menu handling, and the default
	 * insertSelection path is skipped.
	 */
	private IExSelectionReciverControl exControl;// 选择接收器控制逻辑

	/**
	 * @Desc 构造函数
	 * @param parent
	 * @param optionParams
	 * @param schemeName
	 */
	public BaseSelectContentComposite(Composite parent, OptionParams optionParams, String schemeName) {
		super(parent, SWT.NONE);
		// optionParams and schemeName are assigned before createMainArea so that any part builder
		// it reaches can read them, such as createTableControl, createOperatorTypePart or
		// addMenu2Table.
		this.optionParams = optionParams;
		this.schemeName = schemeName;
		createMainArea();
	}

	@Override
	protected void createTableControl(Composite parent) {
		// SWT.VIRTUAL makes the table ask for row contents through SWT.SetData events, which the
		// lazy listener answers; SWT.MULTI is added only when the options allow multi-selection.
		int style = SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
		if (optionParams.isMulti()) {
			style = style | SWT.MULTI;
		}
		super.createTableControl(parent, style);
	}

	/**
	 * @Desc 获取输入关键字
	 * @return
	 */
	public String getInputKeyWord() {
		return cmbQuickSearch.getText();
	}

	public void createTablePart(Composite parent) {
		// The order matters: the label providers and the lazy listener need the column viewers and
		// the column list that super.createTablePart builds.
		super.createTablePart(parent);
		configLabelProvider();// 设置Label渲染器

		handleTableViewerMouseWheelEvent();

		// lazyListener is assigned only here, so registDataViewer must not run until the table
		// part exists.
		lazyListener = new LazyLoadingSearchListener(columnGenerator.getColumnList());
		table.addListener(SWT.SetData, lazyListener);

		addMenu2Table();

		handleTableViewerDbClickEvent();
	}

	/**
	 * @Desc 设置双击action
	 */
	protected void handleTableViewerDbClickEvent() {
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
				doGridDoubleClickAction(getOperationType());
			};

		});
	}

	private void handleTableViewerMouseWheelEvent() {
		table.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(MouseEvent e) {

				// Worked example: with row 10 selected, e.count 3 gives 10-3+2 = 9 and e.count -3
				// gives 10+3-2 = 11. With no selection (index -1) and count 3, the result -2 is
				// clamped to 0.
				int index = table.getSelectionIndex();
				int newSelectIndex = 0;
				if (e.count > 0) {
					// 滚轮向上
					newSelectIndex = index - e.count + 2;
				} else {
					newSelectIndex = index - e.count - 2;
				}
				newSelectIndex = newSelectIndex >= 0 ? newSelectIndex : 0;
				// A target past the last row leaves the selection unchanged; otherwise the
				// Selection event is fired by hand so listeners see the change.
				if (newSelectIndex > (table.getItemCount() - 1)) {
					return;
				}
				table.setSelection(newSelectIndex);
				table.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	public void setDataViewer() {
		super.setDataViewer();
	}

	public BaseTableComposite registDataViewer(Class<?> cls, AbstractDataViewer dataViewer) {
		// The data viewer is registered both with the table and with the lazy listener, so rows
		// filled on demand use the same viewer for their class.
		BaseTableComposite tblComp = super.registDataViewer(cls, dataViewer);
		lazyListener.registerDataViewer(cls, dataViewer);
		return tblComp;
	}

	private void configLabelProvider() {
		Map<String, TableViewerColumn> colViewers = columnGenerator.getColumnViewers();

		List<ColumnProperty> columnList = columnGenerator.getColumnList();
		// An empty column map leaves the columns without these label providers.
		if (colViewers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, TableViewerColumn> colViewer : colViewers.entrySet()) {
			String fieldName = colViewer.getKey();

			// A style is applied only when getColumnStyle finds one for this field; a null result
			// keeps the provider's default.
			String defStyle = getColumnStyle(columnList, fieldName);

			TableCompositeLabelProvider labelProv = new TableCompositeLabelProvider(fieldName, tableViewer,
					columnGenerator.getDataViewers());
			if (defStyle != null) {
				labelProv.setStyleName(defStyle);
			}

			colViewer.getValue().setLabelProvider(labelProv);
		}
	};

	public Control createTopPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		// The controls below fill the grid row left to right in the order they are created:
		// optional operation toolbar, spacer label, field combo, keyword combo, match-type tool
		// item.
		gridLayout.numColumns = 6;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createOperatorTypePart(composite);

		Label lab = new Label(composite, SWT.NONE);

		lab.setText("  ");
		createSearchFieldPart(composite);

		createCmbSearchContentPart(composite);
		createSearchButtonPart(composite);

		return composite;
	}

	private void createSearchButtonPart(Composite parent) {
		createMatchToolItem(parent);

		createMatchTypeMenus();
	}

	private void createMatchTypeMenus() {
		// Items that already exist are disposed first, so rebuilding the menu never duplicates
		// entries.
		MenuItem[] items = matchTypeMenu.getItems();
		if (!CollectionUtil.isEmpty(items)) {
			for (MenuItem item : items) {
				if (item.isDisposed()) {
					continue;
				}
				item.dispose();
			}
		}

		MenuItem menuItem = null;
		String[] matchTypes = getSupportMatchTypes();
		// Each supported match type gets its own push item; subclasses can narrow the list by
		// overriding getSupportMatchTypes.
		for (String matchType : matchTypes) {
			menuItem = new MenuItem(matchTypeMenu, SWT.PUSH);
			menuItem.setText(matchType);
			menuItem.addSelectionListener(addMatchTypeListener());
		}

	}

	protected String[] getSupportMatchTypes() {
		return new String[] { MATCH_ANY, MATCH_START, MATCH_ALL };
	}

	private void createMatchToolItem(Composite parent) {

		// This local toolBar is a separate widget from the toolBar field, which holds the
		// operation toolbar.
		ToolBar toolBar = WidgetFactory.createToolBar(parent, SWT.FLAT | SWT.RIGHT);
		matchTypeToolItem = WidgetFactory.createToolItem(toolBar, MATCH_ANY, SWT.DROP_DOWN);
		matchTypeToolItem.setImage(ResourceManager.getImage("icons/s_search.gif"));
		// The menu's parent is the toolbar's parent rather than the toolbar, and the dispose
		// listener below disposes it together with this composite.
		matchTypeMenu = new Menu(toolBar.getParent());

		matchTypeToolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// A click on the arrow opens the menu just below the item, converted to display
				// coordinates; a click on the body searches with the current keyword and match
				// type.
				if (event.detail == SWT.ARROW) {
					Rectangle bounds = matchTypeToolItem.getBounds();
					Point point = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
					matchTypeMenu.setLocation(point);
					matchTypeMenu.setVisible(true);
				} else {
					quickSearch(cmbQuickSearch.getText(), matchTypeToolItem.getText(), 1);
				}
			}
		});
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (matchTypeMenu != null) {
					matchTypeMenu.dispose();
				}

			}
		});

	}

	private void createCmbSearchContentPart(Composite parent) {
		this.cmbQuickSearch = new Combo(parent, SWT.BORDER | SWT.SEARCH);
		cmbQuickSearch.setLayoutData(new GridData(80, SWT.DEFAULT));
		cmbQuickSearch.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = cmbQuickSearch.getText();
				// Picking an empty entry from the drop-down does nothing. A search with empty text
				// still happens through Enter or the tool item, and then quickSearch falls back to
				// the chapter query.
				if ("".equals(text)) {
					return;
				}
				quickSearch(cmbQuickSearch.getText(), matchTypeToolItem.getText(), 1);
			}
		});
		cmbQuickSearch.setToolTipText("匹配方式支持:任意匹配、开头匹配和完全匹配。\n例：“人工 三类土”（空格间隔）-->搜索出名称中既含“人工”又含“三类土”的数据。");
		cmbQuickSearch.addKeyListener(buildQuickSearchKeyListener());
		cmbQuickSearch.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// The Return traversal starts a search from the combo's text with the current
				// match type.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					String quickSearchText = cmbQuickSearch.getText();
					quickSearch(quickSearchText, matchTypeToolItem.getText(), 1);
				}
			}
		});

	}

	private KeyListener buildQuickSearchKeyListener() {
		return new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				// Only the carriage-return character starts a search; every other key is ignored.
				if (e.character != SWT.CR) {
					return;
				}

				Combo cb = (Combo) e.getSource();
				String quickSearchText = cb.getText();
				quickSearch(quickSearchText, matchTypeToolItem.getText(), 1);
			}
		};
	}

	private SelectionListener addMatchTypeListener() {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem menuItem = (MenuItem) e.widget;
				// The chosen label is stored on the tool item first, so later searches that read
				// the tool item use the same match type.
				matchTypeToolItem.setText(menuItem.getText());
				quickSearch(cmbQuickSearch.getText(), menuItem.getText(), 1);
			}
		};
	}

	/**
	 * Description:获取查询字段
	 *
	 * @return
	 */
	public abstract String[] getSearchFields();

	/**
	 * Description: 获取handler
	 * 
	 * @return
	 */
	public abstract AbstractSearchHandler getHandler();

	/**
	 * Description: 重新请求选个某个章节
	 */
	public void reQueryChapterSelection() {
		// Reuses the last chapter passed to queryList or queryList4Location; it is null if none
		// has been queried yet.
		queryList(chapterCode, 1);
	}

	/**
	 * @Desc 按当前输入和匹配方式快速搜索
	 * @param page
	 */
	public void quickSearch(int page) {
		// Reads both the keyword and the match type from the widgets, so it repeats whatever
		// search the user last set up.
		quickSearch(cmbQuickSearch.getText(), matchTypeToolItem.getText(), page);

	}

	public void quickSearch(String input, int page) {
		quickSearch(input, matchTypeToolItem.getText(), page);
	}

	/**
	 * @Desc 快速搜索
	 * @param input
	 * @param matchType
	 * @param page
	 */
	public void quickSearch(String input, String matchType, int page) {
		// Null and blank input are treated the same, for example "  " trims to "", and both fall
		// back to showing the remembered chapter.
		String key = (input == null) ? "" : input.trim();
		if ("".equals(key)) {
			reQueryChapterSelection();
		} else {
			// 将输入的字符串添加到下拉列表中
			if (cmbQuickSearch.indexOf(key) < 0) {
				cmbQuickSearch.add(key, 0);
			}
			AbstractSearchHandler handler = getHandler();
			// Without a handler the table is cleared and no search runs.
			if (handler == null) {
				clearData();
				return;
			}
			handler.setKey(key);// 快速搜索的关键字
			// A match type that is none of the three labels leaves the handler's previous match
			// type unchanged.
			if (MATCH_ANY.equals(matchType)) {
				handler.setMatchType(0);
			} else if (MATCH_START.equals(matchType)) {
				handler.setMatchType(1);
			} else if (MATCH_ALL.equals(matchType)) {
				handler.setMatchType(2);
			}
			// The field combo's label chooses the scope: ALL_FIELD_MATCH searches all fields, and
			// any other label is passed as the field name.
			if (ALL_FIELD_MATCH.equals(matchFieldCmb.getText())) {
				handler.setType(SearchType.FIELD_ALL);// 按所有字段搜索
			} else {
				handler.setType(SearchType.FIELD);// 按某个指定字段搜索
				handler.setFieldName(matchFieldCmb.getText());
			}
			performSearch(handler);
		}
	}

	/**
	 * @Desc 查询章节中的数据
	 * @param chapterCode 章节code
	 * @param page
	 */
	public void queryList(String chapterCode, int page) {
		// The chapter is remembered even when no handler exists, so a later blank quick search
		// reloads it.
		this.chapterCode = chapterCode;
		AbstractSearchHandler handler = getHandler();
		if (handler == null) {
			clearData();
			return;
		}
		handler.setChapterCode(chapterCode);
		performSearch(handler);
	}

	/**
	 * 根据key查询 并定位
	 * 
	 * @param chapterCode
	 * @param code
	 */
	public void queryList4Location(String chapterCode, String code) {
		// 第一步查询所有数据
		this.chapterCode = chapterCode;
		queryList(chapterCode);
		// 第二步定位在某个对象上
		AbstractSearchHandler handler = getHandler();
		if (handler == null) {
			return;
		}
		// The location is the row index the handler reports for the code within the chapter; a
		// negative value means nothing to select, and the list stays as just loaded.
		int location = handler.searchLocation(chapterCode, code);
		if (location < 0) {
			return;
		}
		locateSelectObject(location);

	}

	/**
	 * @Desc 定位指定的项
	 * @param location
	 */
	protected void locateSelectObject(int location) {
		// The row is then selected either now or after the current UI event finishes, depending on
		// asynLocatObject.
		beforeLocation(location);
		if (asynLocatObject) {
			asyncLocationObject(location);
		} else {
			locationObject(location);

		}
	}

	public void setAsynLocatObject(boolean asynLocatObject) {
		this.asynLocatObject = asynLocatObject;
	}

	public void beforeLocation(int location) {
		if (location >= 0 && location < table.getItemCount()) {
			return;
		}
	}

	/**
	 * @Desc 异步定位指定的项
	 * @param location
	 */
	public void asyncLocationObject(final int location) {
		// The Runnable runs later on the UI thread, after the current event handling returns.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				locationObject(location);
			}
		});
	}

	public void locationObject(int location) {
		// An index outside 0..itemCount-1 is ignored, for example 5 in a table of 5 rows.
		if (location < 0 || location >= table.getItemCount()) {
			return;
		}

		TableItem item = table.getItem(location);
		if (item != null) {
			// Focus moves to the table before selecting, and the Selection event is fired by hand
			// because setSelection does not send one.
			table.setFocus();
			table.setSelection(item);
			table.notifyListeners(SWT.Selection, new Event());
		}

	}

	/**
	 * @Desc 查询章节中的数据
	 * @param chapterCode
	 */
	private void queryList(String chapterCode) {
		AbstractSearchHandler handler = getHandler();
		if (handler == null) {
			clearData();
			return;
		}
		handler.setChapterCode(chapterCode);
		performSearch(handler);
	}

	/**
	 * @Desc 执行查询操作
	 */
	private void performSearch(ISearchHandler handler) {
		// The handler searches once here, and that result seeds the lazy listener's cache; the
		// rows it returns become table content through SWT.SetData.
		IResponseDataNPage result = handler.search(new RequestPage(25, 1));
		// Scrolling to the top and clearing come before the new handler and cache are installed,
		// so no virtual row is filled from the previous search.
		table.setTopIndex(0);
		clearData();

		// The handler and cache are reset even when the result turns out to be null, so a failed
		// search leaves an empty table tied to the new handler.
		lazyListener.setHandler(handler);
		lazyListener.resetCacheBy(result);

		if (result == null) {
			return;
		}
		if (result.getResponsePage() == null) {
			return;
		}
		int count = result.getResponsePage().getTotalCount();
		// In a virtual table, setting the count creates that many empty rows, which are filled
		// only when they are shown.
		table.setItemCount(count);// 创建对应的数量的Item
		table.select(0);
		table.notifyListeners(SWT.Selection, new Event());

	}

	/**
	 * @Desc 创建搜索域中的下拉框
	 * @param parent
	 */
	private void createSearchFieldPart(Composite parent) {
		String[] comboItems = getSearchFields();
		// A null from getSearchFields falls back to four default labels, with ALL_FIELD_MATCH
		// first.
		if (comboItems == null) {
			comboItems = new String[] { ALL_FIELD_MATCH, CODE_MATCH, NAME_MATCH, SPEC_MATCH };
		}
		matchFieldCmb = WidgetFactory.createCombo(parent, comboItems, null, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().indent(0, 3).hint(30, -1).applyTo(matchFieldCmb);
		// Selecting index 0 puts the first label in the read-only combo, which for the defaults
		// means an all-fields search.
		matchFieldCmb.select(0);
	}

	/**
	 * @Desc 构建操作按钮区域
	 * @param parent
	 */
	protected void createOperatorTypePart(Composite parent) {
		// 如果不存在，直接返回
		if (!optionParams.hasToolBar()) {
			return;
		}

		// The anonymous subclass builds three radio items for add, insert and replace in the
		// inherited tolItmAdd, tolItmInsert and tolItmReplace fields, then lets setToolItemStatus
		// set their state.
		this.toolBar = new OperationToolBar(parent, SWT.None, SWT.RIGHT) {
			protected void createToolBar(Composite parent, int toolBarStyle) {
				ToolBar toolBar = new ToolBar(parent, toolBarStyle);
				tolItmAdd = new ToolItem(toolBar, SWT.RADIO);
				tolItmAdd.setText("添加");
				tolItmAdd.setImage(ShareIcons.getIcons("添加.png"));

				tolItmInsert = new ToolItem(toolBar, SWT.RADIO);
				tolItmInsert.setText("插入");
				tolItmInsert.setImage(ShareIcons.getIcons("插入.png"));

				tolItmReplace = new ToolItem(toolBar, SWT.RADIO);
				tolItmReplace.setText("替换");
				tolItmReplace.setImage(ShareIcons.getIcons("替换.png"));

				setToolItemStatus();
			};

		};
	}

	public OperationType getOperationType() {
		// When a toolbar exists its radio state wins; without one the stored opType is returned,
		// which is null until setOperationType has been called.
		return toolBar != null ? toolBar.getOperationType() : opType;
	}

	public void setOperationType(OperationType operationType) {
		// A null argument is stored as ADD, and the toolbar is kept in step when there is one.
		if (operationType == null) {
			operationType = OperationType.ADD;
		}
		this.opType = operationType;
		if (toolBar != null) {
			toolBar.setOperationType(operationType);
		}
	}

	/**
	 * @Desc 添加Menu
	 */
	protected Menu addMenu2Table() {
		// 如果不存在，直接返回
		if (!optionParams.hasMenuBar()) {
			return null;
		}
		// The menu offers the same three operations as the toolbar, each sent through
		// doMenuClickAction with a fixed OperationType.
		Menu menu = new Menu(table);
		// 添加按钮
		MenuItem menuAdd = new MenuItem(menu, SWT.NONE);
		menuAdd.setText("添加");
		menuAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.ADD);
			}
		});

		// 插入按钮
		MenuItem menuInsert = new MenuItem(menu, SWT.NONE);
		menuInsert.setText("插入");
		menuInsert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.INSERT);
			}
		});

		// 替换按钮
		MenuItem menuReplace = new MenuItem(menu, SWT.NONE);
		menuReplace.setText("替换");
		menuReplace.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doMenuClickAction(OperationType.REPLACE);
			}
		});

		// 设置Table的右键菜单
		table.setMenu(menu);
		// The menu is disposed together with this composite.
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				menu.dispose();
			}
		});
		return menu;
	}

	public ISelectionDialogReceiver getSelectionReceiver() {
		return selectionReceiver;
	}

	public void setSelectionReceiver(ISelectionDialogReceiver selectionReceiver) {
		this.selectionReceiver = selectionReceiver;
	}

	public IExSelectionReciverControl getExControl() {
		return exControl;
	}

	public void setExControl(IExSelectionReciverControl exControl) {
		this.exControl = exControl;
	}

	/**
	 * @Desc 点击了Menu时需要做的事情
	 * @param operationType
	 */
	protected void doMenuClickAction(OperationType operationType) {
		if (exControl != null) {
			exControl.doMenuClickAction(operationType);
			return;
		}

		insertSelection(operationType);

	}

	/**
	 * @Desc 双击了Table时需要做的事情
	 * @param opType
	 */
	protected void doGridDoubleClickAction(OperationType opType) {
		if (exControl != null) {
			exControl.doGridDoubleClickAction(opType);
			return;
		}
		insertSelection(opType);
	}

	/**
	 * @Desc 将选中项交给选择接收器
	 * @param operationType
	 */
	protected void insertSelection(OperationType operationType) {
		if (selectionReceiver == null) {
			return;
		}
		// Rows come back in table order, not in the order they were clicked.
		List<TableItem> lstItems = getSelectedItemsByUIOrder(tableViewer);
		if (lstItems.isEmpty()) {
			return;
		}
		doOperationAction(lstItems, operationType);

	}

	protected void doOperationAction(List<TableItem> lstItems, OperationType operationType) {
		if (selectionReceiver == null) {
			return;
		}
		// REPLACE takes exactly one row: more than one shows a message and delivers nothing.
		if (operationType == OperationType.REPLACE) {
			// 如果当前选择了多条数据时，则提示不能选择多条，提示
			if (lstItems.size() > 1) {
				DialogAssistant.openInfomation("只能选择一条数据！");
				return;
			}
			selectionReceiver.insertSelection(lstItems.get(0).getData(), operationType);
			return;
		}
		if (operationType == OperationType.INSERT) {
			// 反向插入
			for (int i = lstItems.size() - 1; i >= 0; i--) {
				int result = selectionReceiver.insertSelection(lstItems.get(i).getData(), operationType);
				// A return of -1 from the receiver stops the loop; rows already delivered are not
				// undone.
				if (result == -1) {
					return;
				}
			}
		} else {
			for (TableItem item : lstItems) {
				int result = selectionReceiver.insertSelection(item.getData(), operationType);
				if (result == -1) {
					return;
				}
			}
		}

	}

	/**
	 * @Desc 获取按UI顺序排列的选中项
	 * @param tableViewer
	 * @return
	 */
	protected List<TableItem> getSelectedItemsByUIOrder(TableViewer tableViewer) {
		// The method always returns a list, empty when there is no viewer or no selection.
		List<TableItem> items = CollectionUtil.createList(new TableItem[0]);
		if (tableViewer == null) {
			return items;
		}
		Table grid = tableViewer.getTable();
		// Every row index is checked against the selection, so the cost grows with the total row
		// count, not with the number of selected rows.
		for (int i = 0; i < grid.getItemCount(); i++) {
			if (grid.isSelected(i)) {
				items.add(grid.getItem(i));
			}
		}
		return items;
	}

	/**
	 * @Desc 获取选中的元素
	 * @return
	 */
	public List<Object> getSelectedElements() {
		List<TableItem> list = getSelectedItemsByUIOrder(tableViewer);
		List<Object> objects = new ArrayList<>();
		for (TableItem item : list) {
			// Each entry is the data object attached to the selected row, in the same table order.
			objects.add(item.getData());
		}
		return objects;
	}

}
