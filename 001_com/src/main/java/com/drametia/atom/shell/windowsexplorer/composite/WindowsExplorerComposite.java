/*
 * Builds a two-pane explorer, with a folder tree on the left and a ViewerHolderComposite on the
 * right, each topped by a toolbar in a locked cool bar. The constructor runs init, which creates
 * the two overflow popup menus, then createFileArea, which builds both panes, then afterCreate,
 * which links tree selection to the viewer and loads the tree. The panes stay in step through
 * listeners: selecting a tree folder refreshes the viewer, double-clicking a folder in the viewer
 * locates it in the tree, and a viewer refresh refreshes the tree. When a cool bar is too narrow
 * for its toolbar, clicking its chevron opens a popup menu holding the tool items that do not fit.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.shell.windowsexplorer.listener.ITreeChangedListener;
import com.drametia.atom.shell.windowsexplorer.listener.IViewerSwitchListener;
import com.drametia.atom.shell.windowsexplorer.listener.ViewerChangedAdapter;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerParams;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HCoolBar;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class WindowsExplorerComposite extends HComposite {

	protected FileTreeComposite fileTree;//文件树
	protected ViewerHolderComposite viewerHolder;
	protected WindowsExplorerParams params;
	
	protected CoolBar leftCoolBar;
	protected CoolBar rightCoolBar;
	protected CoolItem leftCoolItem;
	protected CoolItem rightCoolItem;
	protected Menu leftmoreMenu;
	protected Menu rightmoreMenu;

	public FileTreeComposite getFileTree() {
		return fileTree;
	}

	public ViewerHolderComposite getViewerHolder() {
		return viewerHolder;
	}
	
	/**
	 * params is assigned first because createFileTree and createLeftToolbar read it; init,
	 * createFileArea and afterCreate are overridable and run before any subclass fields are set.
	 */
	public WindowsExplorerComposite(Composite parent, int style , WindowsExplorerParams params) {
		super(parent, style);
		this.params = params;
		this.setLayout(new GridLayout());
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
		init();
		createFileArea(this);
		afterCreate();
	}

	/**
	 * 初始化完成后处理
	 */
	protected void afterCreate() {
		//文件树选中文件夹后刷新文件展现区
		fileTree.addTreeChangedListener(new ITreeChangedListener() {

			public void fileSelected(FileWrapper newFile) {
				viewerHolder.refreshFileViewer(newFile);
			}
		});
		// The selection listener is added before the tree input is loaded, so any selection made
		// while loading already reaches the viewer.
		fileTree.initTreeInput();
	}

	
	protected void init() {
		// These menus must exist before the panes are built, since addCoolItemListener captures
		// them.
		leftmoreMenu = new Menu(getShell(),SWT.POP_UP);
		rightmoreMenu = new Menu(getShell(),SWT.POP_UP);
	}
	
	private void createFileArea(Composite parent){
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL|SWT.LEFT);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createFileTreeArea(sashForm);
		createViewerHolderArea(sashForm);
		// Weights apply to the two children created just above, giving the tree a quarter of the
		// width and the viewer area three quarters.
		sashForm.setWeights(new int[]{25,75});
	}

	private void createFileTreeArea(Composite sashForm) {
		HComposite composite =  new HComposite(sashForm,SWT.NONE);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = getFileTreeAreaCompositeMarginHeight();
		glComposite.verticalSpacing = 1;
		composite.setLayout(glComposite);
		
		createLeftTopPanel(composite);
		createFileTree(composite);
		createLeftBottomComposite(composite);
		
		fileTree.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	protected void createLeftBottomComposite(Composite composite) {}

	protected int getFileTreeAreaCompositeMarginHeight() {
		return 0;
	}
	protected int getViewerHolderAreaCompositeMarginHeight(){
		return 0;
	}
	/**
	 * 创建文件容纳区域（包含工具区，文件展示区）
	 * @param sashForm
	 */
	private void createViewerHolderArea(Composite sashForm) {
		HComposite composite =  new HComposite(sashForm,SWT.MULTI);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = getViewerHolderAreaCompositeMarginHeight();
		glComposite.verticalSpacing = 1;
		composite.setLayout(glComposite);
		
		createRightTopPanel(composite);
		
		createViewerHolder(composite);
		viewerHolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// switchFileViewer calls its switch listener whenever it replaces the viewer, so a
		// do-nothing listener is registered to give it one.
		viewerHolder.addViewerSwitchListener(new IViewerSwitchListener() {
			public void viewerSwitched(AbstractViewerComposite comp) {}
		});
		// Links viewer events back to the tree: a double-clicked folder is located in the tree,
		// and a viewer refresh also refreshes the tree.
		viewerHolder.addViewerChangedListener(new ViewerChangedAdapter() {

			@Override
			public void folderDoubleClick(FileWrapper newFolder) {
				fileTree.locateSubFolder(newFolder);
			}

			@Override
			public void notifyRefresh() {
				fileTree.refresh();
				
			}
			
		});
		
		createRightBottomPanel(composite);
	}
	protected void createLeftTopPanel(Composite composite) {
		Composite coolBarComposite =  new HComposite(composite,SWT.NONE);
		coolBarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		coolBarComposite.setLayout(new GridLayout());
		leftCoolBar = new HCoolBar(coolBarComposite, SWT.FLAT);
		ToolBar leftToolBar = createLeftToolbar();
		leftCoolItem = createCoolItem(leftCoolBar, leftToolBar );

		ToolBar emptyToolBar = new ToolBar(leftCoolBar, SWT.NONE);
		createCoolItem(leftCoolBar, emptyToolBar);

		// Locking stops the user from dragging or reordering the cool items.
		leftCoolBar.setLocked(true);
		addCoolItemListener(coolBarComposite,leftCoolBar,leftCoolItem,leftmoreMenu);
	}
	
	protected void addCoolItemListener(final Composite coolBarComposite, final CoolBar coolBar,final CoolItem coolItem,final Menu moreMenu){
		// On every resize the cool item is stretched to the composite's width minus 5 pixels at
		// the bar's current height; when that is narrower than its preferred size, SWT shows the
		// chevron of this drop-down cool item.
		coolBarComposite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				Rectangle rect = coolBarComposite.getBounds();
				coolItem.setSize(rect.width-5, coolBar.getSize().y);
				super.controlResized(e);
			}
		});
		
		// For a drop-down cool item this fires on a chevron click; the menu is rebuilt each time
		// and placed 15 pixels in from the item's bottom-right corner, converted to screen
		// coordinates.
		coolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = coolItem.getBounds();
				Point point = new Point(rect.width-15, rect.height-15);
				point = coolItem.getControl().toDisplay(point);
				createMoreMenu(coolItem,moreMenu);
				moreMenu.setLocation(point);
				moreMenu.setVisible(true);
			}
		});
	}
	/**
	 * Adds up tool item widths from left to right, and the first item whose running total exceeds
	 * the toolbar's width, together with every item after it, goes into the menu. For example, a
	 * width of 100 with three 40-pixel items gives totals 40, 80 and 120, so only the third item
	 * goes into the menu. If every item fits, the menu is left empty.
	 */
	protected void createMoreMenu(CoolItem coolItem, Menu moreMenu) {
		if(coolItem == null){
			return;
		}
		if(coolItem.getControl() instanceof ToolBar){
			ToolBar toolBar = (ToolBar)coolItem.getControl();
			ToolItem[] items = toolBar.getItems();
			if(CollectionUtil.isEmpty(items)){
				return;
			}
			disposedMenuItems(moreMenu);
			int sum = 0;
			for (int i = 0; i < items.length; i++) {
				sum += items[i].getWidth();
				if(toolBar.getSize().x < sum ){
					createMemuItem(moreMenu,items,i);
					return;
				}
			}
		}
	}
	/**
	 * Each menu item copies the tool item's text, image and every Selection listener, so choosing
	 * it runs the same handler as the toolbar button.
	 */
	private void createMemuItem(Menu moreMenu ,ToolItem[] toolItems,int toolItemIndex ){
		for (int i = toolItemIndex; i < toolItems.length; i++) {
			MenuItem menuItem = createMenuItem(moreMenu,toolItems[i]);
			menuItem.setImage(toolItems[i].getImage());
			Listener[] listeners = toolItems[i].getListeners(SWT.Selection);
			
			if(!CollectionUtil.isEmpty(listeners)){
				for (Listener listener : listeners) {
					menuItem.addListener(SWT.Selection, listener);
				}
			}
		}
	}

	private MenuItem createMenuItem(Menu moreMenu, ToolItem toolItem) {
		// Drop-down tool items become cascade items whose submenu comes from createDropDownMenu.
		if(toolItem.getStyle() == SWT.DROP_DOWN){
			MenuItem menuItem = new MenuItem(moreMenu,SWT.CASCADE);
			menuItem.setText(toolItem.getText());
			menuItem.setMenu(createDropDownMenu(toolItem));
			return menuItem;
		}else{
			return WidgetFactory.createMenuItem(moreMenu, toolItem.getText());
		}
	}
	/**
	 * 子类可覆盖
	 */
	public Menu createDropDownMenu(ToolItem toolItem){
		// The default submenu is empty.
		return new Menu(getShell(),SWT.DROP_DOWN);
	}
	/**
	 * Old items are disposed before the rebuild so repeated chevron clicks do not pile up entries.
	 */
	private void disposedMenuItems(Menu moreMenu){
		if (moreMenu == null) {
			return;
		}
		MenuItem[] items = moreMenu.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for(MenuItem item : items){
			item.dispose();
		}
	}
	protected CoolItem createCoolItem(CoolBar coolBar, ToolBar toolBar){
		// The preferred size comes from the toolbar's current size, so the toolbar should be
		// sized, for example packed, before this call.
		Point size = toolBar.getSize();
		CoolItem coolItem = new CoolItem(coolBar,SWT.DROP_DOWN);
		coolItem.setControl(toolBar);
		Point preferred = coolItem.computeSize(size.x, size.y);
		coolItem.setPreferredSize(preferred);
		return coolItem;
	}
	/**
	 * 创建左侧工具条
	 */
	public ToolBar createLeftToolbar(){
		// Reads leftCoolBar, so it must run after createLeftTopPanel has assigned that field.
		ToolBar toolBar = new HToolBar(leftCoolBar, SWT.FLAT|SWT.RIGHT);
		WidgetFactory.createToolItem(toolBar, "刷新", "icons/refresh.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reloads through refreshOld first, then refreshes the tree.
				fileTree.refreshOld();
				fileTree.refresh();
			}
		});
		WidgetFactory.createToolItem(toolBar, "添加"+params.getTypeName(), "icons/工作空间16.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fileTree.addWorkspace();
			}
		});
		WidgetFactory.createToolItem(toolBar, "新建文件夹", "icons/文件夹16.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fileTree.createFolder();
			}
		});
		WidgetFactory.createToolItem(toolBar, "删除", "icons/delete.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fileTree.deleteSelectedFile();
			}
		});
		WidgetFactory.createToolItem(toolBar, "重命名", "icons/重命名.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fileTree.renameSelectedFile();
			}
		});
		ToolItem tiSpace = new ToolItem(toolBar, SWT.DROP_DOWN);
		tiSpace.setText("  ");
		tiSpace.setEnabled(false);
		tiSpace.setWidth(0);
		tiSpace.dispose();
		// Packing gives the toolbar the size of its items, which createCoolItem reads to set the
		// preferred size.
		toolBar.pack();
 		return toolBar;
	}
	
	protected abstract void createRightBottomPanel(Composite composite);

	protected void createRightTopPanel(Composite composite) {
		Composite coolBarComposite =  new HComposite(composite,SWT.NONE);
		coolBarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		coolBarComposite.setLayout(new GridLayout());
		rightCoolBar = new HCoolBar(coolBarComposite, SWT.FLAT);
		ToolBar rightToolBar = new HToolBar(rightCoolBar, SWT.FLAT|SWT.RIGHT);
		createRightToolBar(rightToolBar);
		rightCoolItem = createCoolItem(rightCoolBar, rightToolBar);

		ToolBar emptyToolBar = new ToolBar(rightCoolBar, SWT.NONE);
		createCoolItem(rightCoolBar, emptyToolBar);

		rightCoolBar.setLocked(true);
		addCoolItemListener(coolBarComposite,rightCoolBar,rightCoolItem,rightmoreMenu);
	}
	protected abstract void createRightToolBar(ToolBar toolBar);
	
	protected void createFileTree(Composite composite){
		fileTree = new FileTreeComposite(composite,params);
	}
	protected abstract void createViewerHolder(Composite composite);
	
}
