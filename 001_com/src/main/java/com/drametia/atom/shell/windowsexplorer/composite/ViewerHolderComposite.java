/*
 * Shows the children of the selected folder in one replaceable file viewer, sorted by a
 * comparator, and builds the context menus that drive it. Choosing a view type or a sort field in
 * the menu goes through switchFileViewer or switchFileComparator, and both end in
 * refreshFileViewer, which sorts the current folder's children and hands them to the viewer. When
 * the view type changes, the old viewer is disposed and a new one gets the stored changed listener
 * and filename text. Subclasses supply the new, import and export menus and the open, rename,
 * delete and old-refresh actions.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.windowsexplorer.comparator.FileComparator;
import com.drametia.atom.shell.windowsexplorer.comparator.SortField;
import com.drametia.atom.shell.windowsexplorer.listener.IViewerChangedListener;
import com.drametia.atom.shell.windowsexplorer.listener.IViewerSwitchListener;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.MenuHadler;
import com.drametia.atom.shell.windowsexplorer.util.ViewerType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public abstract class ViewerHolderComposite extends HComposite {
	protected AbstractViewerComposite fileViewer;//文件展现区
	/**
	 * 所有文件一律采用文件夹形式操作（单文件通过所在目录操作）
	 */
	public FileWrapper selectedFolder;

	private File selectedFile;

	public File getSelectedFile() {
		return selectedFile;
	}

	public void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	/**
	 * Only one switch listener is held; addViewerSwitchListener replaces any earlier one, and
	 * switchFileViewer calls it whenever it replaces the viewer.
	 */
	private IViewerSwitchListener switchListener;
	
	/**
	 * Starts as name order and is later flipped or replaced only by switchFileComparator.
	 */
	private FileComparator comparator;//比较器

	/**
	 * Kept so it can be attached again to every new viewer created by switchFileViewer and called
	 * by the refresh menu item, which needs it set.
	 */
	public IViewerChangedListener changedListener;

	/**
	 * The default viewer is built inside this constructor, so an initFileViewer override runs
	 * before the subclass's own fields are initialised.
	 */
	public ViewerHolderComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		this.setLayout(glThis);
		this.setBackground(ResourceManager.getSystemColor(SWT.COLOR_WHITE));
		createDefaultFileViewer();
	}

	private void createDefaultFileViewer(){
		// The comparator must exist before any refresh, because refreshFileViewer sorts with it.
		comparator = SortField.NAME.newInstance();
		initFileViewer();
		fileViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	/**
	 * Keeps the current viewer when it already has the requested type; otherwise it replaces the
	 * viewer, and in both cases it reloads the current folder.
	 */
	private void switchFileViewer(ViewerType viewerType){
		if(fileViewer.typeOf(viewerType)){
			
		}else{
			// The filename text is taken before dispose so that the new viewer reuses the same
			// Text widget.
			Text filenameText = fileViewer.getFilenameText();
			
			
			fileViewer.dispose();
			fileViewer = viewerType.newInstance(this);
			// A new viewer has no listeners of its own, so the stored one is attached again here.
			fileViewer.addViewerChangedListener(changedListener);
			fileViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
			fileViewer.setFilenameText(filenameText);
			switchListener.viewerSwitched(fileViewer);
		}
		// This runs in both branches so the new viewer is filled; if no folder has been selected
		// yet, nothing is loaded.
		refreshFileViewer(this.selectedFolder);
	}
	/**
	 * Choosing the field that is already active flips the sort direction; a different field gets a
	 * new comparator from that field.
	 */
	public void switchFileComparator(SortField sortField){
		if(comparator.sortBy(sortField)){
			comparator.switchSortType();
		}else{
			comparator = sortField.newInstance();
		}
		refreshFileViewer(this.selectedFolder);
	}
	public void refreshFileViewer(FileWrapper selectedFolder){
		// A null folder is ignored, so the previous folder and its listing stay as they were.
		if(selectedFolder == null){
			return;
		}
		this.selectedFolder = selectedFolder;
		List<FileWrapper> subFiles = selectedFolder.getSubFiles();
		// The list is sorted in place; a null list is passed to the viewer unsorted.
		if(subFiles != null){
			Collections.sort(subFiles, comparator);
		}
		fileViewer.refreshFiles(subFiles);
		this.layout();
	}
	public void addViewerSwitchListener(IViewerSwitchListener switchListener){
		// The new listener is told about the current viewer at once, without waiting for the first
		// switch.
		this.switchListener = switchListener;
		switchListener.viewerSwitched(fileViewer);
	}
	public void addViewerChangedListener(final IViewerChangedListener changedListener){
		this.changedListener = changedListener;
		fileViewer.addViewerChangedListener(changedListener);
	}
	/**
	 * Menu order is the view group, a separator, the sort group, refresh, a separator, then the
	 * subclass's new group and import item.
	 */
	public void createViewerMenu(Menu parent) {
		createViewerMenuGroup(parent);
		WidgetFactory.createSeparatorMenu(parent);
		createSortMenuGroup(parent);
		createRefreshMenuItem(parent);
		WidgetFactory.createSeparatorMenu(parent);
		createNewMenuGroup(parent);
		createImportMenuItem(parent);
	}
	public MenuListener buildViewerMenuListener(final Menu menu) {
		return new MenuAdapter(){

			@Override
			public void menuShown(MenuEvent e) {
				// Groups are found by their visible text, so changing the labels in
				// createViewerMenuGroup or createSortMenuGroup means changing them here too.
				for(MenuItem item : menu.getItems()){
					Menu menuGroup = item.getMenu();
					if(item.getText().equals("查看")){
						MenuHadler.setViewMenuStatus(menuGroup, fileViewer);
					}
					if(item.getText().equals("排列图标")){
						MenuHadler.setSortMenuStatus(menuGroup, comparator);
					}
				}
			}
			
		};
	}
	public MenuListener buildFileMenuListener(final Menu menu) {
		return new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Only the first selected file decides item states; with no selection the items
				// keep their last states.
				List<FileWrapper> selectedFiles = fileViewer.getSelectedFiles();
				if(CollectionUtil.isEmpty(selectedFiles)){
					return;
				}
				setViewerMenuStatus(menu, selectedFiles.get(0));
			}
		};
	}
	private void createViewerMenuItem(Menu parent,final ViewerType viewerType) {
		SelectionListener listener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// In SWT a radio menu item also fires on the item being unselected, so the
				// getSelection check acts only on the newly chosen one.
				if(((MenuItem)e.widget).getSelection()){
					switchFileViewer(viewerType);
				}
			}
		};
		String text = viewerType.getName();
		WidgetFactory.createRadioMenuItem(parent, text, listener);
	}
	private void createSortMenuItem(Menu parent,final SortField sortField) {
		SelectionListener listener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(((MenuItem)e.widget).getSelection()){
					switchFileComparator(sortField);
				}
			}
		};
		String text = sortField.getName();
		WidgetFactory.createRadioMenuItem(parent, text, listener);
	}
	private void createViewerMenuGroup(Menu parent) {
		Menu menuGroup = WidgetFactory.createMenuGroup(parent, "查看");
		//文件视图类型
		createViewerMenuItem(menuGroup,ViewerType.ABBREVIATE);
		createViewerMenuItem(menuGroup,ViewerType.DETAIL);
	}
	private void createSortMenuGroup(Menu parent) {
		Menu menuGroup = WidgetFactory.createMenuGroup(parent, "排列图标");
		//文件排列方式
		createSortMenuItem(menuGroup, SortField.NAME);
		createSortMenuItem(menuGroup, SortField.LENGTH);
		createSortMenuItem(menuGroup, SortField.DATE);
	}
	public AbstractViewerComposite getFileViewer() {
		return fileViewer;
	}
	
	private void createOpenDirMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "打开所在目录", "icons/打开s.png", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openDir();
			}
		});
	}

	private void createRefreshMenuItem(Menu parent) {
		WidgetFactory.createMenuItem(parent, "刷新", "icons/refresh.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The tree side is told first, then the subclass reloads through refreshOld.
				changedListener.notifyRefresh();
				refreshOld();
			}
		});
	}
	protected abstract void refreshOld();
	protected abstract void createNewMenuGroup(Menu parent);
	
	protected abstract void createImportMenuItem(Menu menu);
	
	protected void initFileViewer() {
		fileViewer = ViewerType.DETAIL.newInstance(this);
	}
	
	protected void createFileMenu(Menu parent){
		createOpenDirMenuItem(parent);
		WidgetFactory.createSeparatorMenu(parent);
		
		createOpenFileMenuItem(parent);
		createCopyFileMenuItem(parent);
		createDeletFileMenuItem(parent);
		createRenameFileMenuItem(parent);
		WidgetFactory.createSeparatorMenu(parent);
		createExportFileMenuItem(parent);
	}
	
	protected void createCopyFileMenuItem(Menu menu) {}

	protected void setViewerMenuStatus(Menu menu, FileWrapper file) {
		MenuItem[] items = menu.getItems();
		// The open-containing-folder item is left as it is, and every other item is enabled only
		// when the file still exists on disk.
		boolean isExist = file.getFile().exists();
		for(MenuItem item : items){
			if(!item.getText().equals("打开所在目录")){
				item.setEnabled(isExist);
			}
		}
	}
	private void createRenameFileMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "重命名", "icons/重命名.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				//只对单选生效
				if(fileViewer.getSelectedCount() == 1){
					doingRename();
				}
			}
		});
	}
	protected abstract void doingRename();

	private void createDeletFileMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "删除", "icons/delete.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doingDelete();
			}
		});
	}

	public abstract void doingDelete();

	protected abstract void createExportFileMenuItem(Menu menu);
	
	private void createOpenFileMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "打开", "icons/打开s.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doingOpenFileOrFolder();
			}
		});
	}

	
	private void openDir() {
		// Opens the system file explorer at the first selected file's path, and does nothing when
		// there is no selection or the file is gone.
		List<FileWrapper> selectedFiles = fileViewer.getSelectedFiles();
		if(CollectionUtil.isEmpty(selectedFiles)){
			return;
		}
		File selectedFile = selectedFiles.get(0).getFile();
		if(!selectedFile.exists()){
			return;
		}
		IOSSupportService osService = ServiceFactory.createService(IOSSupportService.class);
		osService.openInExplorer(selectedFile.getPath());
	}
	public  abstract void doingOpenFileOrFolder();
	public abstract void doingOpenFile();

}
