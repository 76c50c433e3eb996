/*
 * Shows a tree of workspace folders and lets the user select nodes, add or remove workspaces, and
 * create, delete or rename folders through a context menu or the Delete key. Roots come from a
 * path string held in params, split on "; ", and a missing default workspace is created on disk.
 * Every action reads the shared selection pair selectedFileWrapper and selectedItem, which
 * setSelectedFile keeps in step and reports to the single listener. Actions that change files call
 * refresh, which prunes treeInput and then refreshTreeViewer to restore or reset the selection.
 * initTreeInput must run after construction, since treeInput stays null until then and the actions
 * iterate it.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.windowsexplorer.action.CreateFolderAction;
import com.drametia.atom.shell.windowsexplorer.action.DeleteAction;
import com.drametia.atom.shell.windowsexplorer.action.RenameAction;
import com.drametia.atom.shell.windowsexplorer.listener.ITreeChangedListener;
import com.drametia.atom.shell.windowsexplorer.provider.FileTreeContentProvider;
import com.drametia.atom.shell.windowsexplorer.provider.FileTreeLabelProvider;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerParams;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 文件树的封装
 */
@SuppressWarnings("restriction")
public class FileTreeComposite extends HComposite
{
	/**
	 * Only one listener is held; addTreeChangedListener replaces any earlier one rather than
	 * adding to a list.
	 */
	private ITreeChangedListener listener;

	protected FileWrapper selectedFileWrapper;// 原生文件

	/**
	 * Paired with selectedFileWrapper; it can be disposed after treeViewer.refresh, which is why
	 * refreshTreeViewer checks isDisposed before trusting it.
	 */
	private TreeItem selectedItem;

	protected TreeViewer treeViewer;

	protected Tree tree;

	private WindowsExplorerParams params;

	private MenuItem itemNewFolder;

	private MenuItem itemDelete;

	private MenuItem itemRename;

	/**
	 * The same list object is the viewer input, so refresh, addWorkspace and deleteSelectedFile
	 * change the roots by mutating it and then refreshing the viewer.
	 */
	private List<FileWrapper> treeInput;

	public List<FileWrapper> getTreeInput()
	{
		return treeInput;
	}

	public FileWrapper getSelectedFile()
	{
		return selectedFileWrapper;
	}

	/**
	 * Builds the viewer and menu but loads no roots; initTreeInput does that.
	 */
	public FileTreeComposite(Composite parent, WindowsExplorerParams params)
	{
		super(parent, SWT.NONE);
		this.params = params;
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		this.setLayout(glThis);

		createTreeViewer(this);
	}

	private void createTreeViewer(Composite parent)
	{
		// SWT.VIRTUAL makes items on demand, and hash lookup lets the viewer find items by element
		// for expandToLevel and refresh.
		treeViewer = new TreeViewer(parent, SWT.VIRTUAL | SWT.BORDER);
		createContentProviderForTreeViewer();
		treeViewer.setLabelProvider(new FileTreeLabelProvider());
		treeViewer.setUseHashlookup(true);
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		addListnerToTree();
		createTreeMenu();
	}

	/**
	 * Overridable so a subclass can install a different content provider before the label provider
	 * and tree are set up.
	 */
	protected void createContentProviderForTreeViewer()
	{
		treeViewer.setContentProvider(new FileTreeContentProvider(treeViewer));
	}

	private void addListnerToTree()
	{
		tree.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleSelectionEvent();
			}
		});

		tree.addKeyListener(new KeyListener()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{}

			@Override
			public void keyPressed(KeyEvent e)
			{
				// The Delete key goes through the same checks as the menu's delete item.
				if (e.character == SWT.DEL)
				{
					deleteSelectedFile();
				}
			}
		});
	}

	private void handleSelectionEvent()
	{
		if ((tree.getSelectionCount() == 1))
		{
			TreeItem item = tree.getSelection()[0];
			Object data = item.getData();
			if (data == null)
			{
				return;
			}
			FileWrapper file = (FileWrapper) data;

			// A node whose file was removed outside the program is not selected; the tree is
			// refreshed instead so stale roots drop out.
			if (!file.getFile().exists())
			{
				openInformation("你选择的对象不存在，可能已被删除或移动");
				refresh();
				return;
			}
			// Expands one level so the children of the chosen folder become visible.
			treeViewer.expandToLevel(file, 1);
			setSelectedFile(file, item);
			changeActiveWorkspace(file);
		}
	}

	/**
	 * Empty hook that subclasses can override; it runs after every successful user selection.
	 */
	protected void changeActiveWorkspace(FileWrapper file)
	{}

	/**
	 * After loading, the first root is expanded and selected, which also notifies the listener;
	 * with no roots nothing is selected.
	 */
	public void initTreeInput()
	{

		treeInput = getFileTreeInput();
		treeViewer.setInput(treeInput);
		treeViewer.expandToLevel(1);
		if (!CollectionUtil.isEmpty(treeInput))
		{
			FileWrapper file = treeInput.get(0);
			treeViewer.expandToLevel(file, 1);
			setSelectedFile(file, tree.getItem(0));
		}
	}

	/**
	 * Blank entries are skipped and missing ones dropped, except the default workspace, which is
	 * created with mkdirs and kept. Example: "C:\a; C:\b" with C:\b missing and not the default
	 * yields one root, C:\a, in the same order as the string.
	 */
	protected List<FileWrapper> getFileTreeInput()
	{
		String[] workspaceArray = getWorkspace();
		List<FileWrapper> roots = new ArrayList<FileWrapper>();
		for (int i = 0; i <= workspaceArray.length - 1; i++)
		{
			String workspace = workspaceArray[i];
			if (!StringUtil.isStringEmptyOrNull(workspace))
			{
				File fileWorkspace = new File(workspace);
				if (!fileWorkspace.exists())
				{
					if (workspace.equals(getDefaultWorkspace()))
					{
						fileWorkspace.mkdirs();
						roots.add(wrapFile(fileWorkspace));
					}
				}
				else
				{
					roots.add(wrapFile(fileWorkspace));
				}
			}
		}
		return roots;
	}

	protected String[] getWorkspace()
	{
		// The separator is a semicolon followed by a space, so entries joined with a bare
		// semicolon stay one entry.
		return WindowsExplorerUtil.getPathString(params).split("; ");
	}
	
	protected String getDefaultWorkspace()
	{
		return WindowsExplorerUtil.getDefaultPath(params);
	}

	protected FileWrapper wrapFile(File file)
	{
		// Root wrappers get a null parent, which deleteSelectedFile, renameSelectedFile and the
		// menu use to tell roots from subfolders.
		return WindowsExplorerUtil.wrapFile(null, file);
	}

	public void locateSubFolder(FileWrapper subFolder)
	{
		locateSubFolder(selectedFileWrapper, selectedItem, subFolder);
	}

	/**
	 * Does nothing unless supFolder contains subFolder. Otherwise it expands the parent one level
	 * and walks its direct child items, briefly selecting and deselecting each before reading its
	 * data; the match becomes the selection, and with no match the selection is left unchanged.
	 */
	protected void locateSubFolder(final FileWrapper supFolder, final TreeItem parentItem, final FileWrapper subFolder)
	{
		if (supFolder.contains(subFolder))
		{
			treeViewer.expandToLevel(supFolder, 1);

			for (TreeItem item : parentItem.getItems())
			{
				tree.setSelection(item);
				FileWrapper file = (FileWrapper) item.getData();
				tree.deselect(item);
				if (subFolder.equalTo(file))
				{
					setSelectedFile(file, item);
					break;
				}
			}
			return;
		}
	}

	/**
	 * Drops from treeInput each root whose path is no longer among the roots getFileTreeInput
	 * reports; it never adds roots, which only addWorkspace does. The loop runs backwards so a
	 * removal does not shift entries not yet visited. Example: input [A, B, C] with B gone from
	 * disk gives [A, C].
	 */
	public void refresh()
	{
		List<FileWrapper> correctWorkspaceList = getFileTreeInput();
		FileWrapper fileWrapper;
		for (int i = treeInput.size() - 1; i >= 0; i--)
		{
			fileWrapper = treeInput.get(i);
			String path = fileWrapper.getPath();
			boolean exist = false;
			for (FileWrapper fileWrapper2 : correctWorkspaceList)
			{
				if (path.equals(fileWrapper2.getPath()))
				{
					exist = true;
					break;
				}
			}
			if (!exist)
			{
				treeInput.remove(fileWrapper);
			}
		}
		refreshTreeViewer();
	}

	public void refreshOld()
	{}

	/**
	 * Keeps the old selection only if selectedItem still exists and shows the same path; otherwise
	 * it falls back to the first root, and with an empty tree the stale selection is left as is.
	 */
	public void refreshTreeViewer()
	{
		if ((treeViewer == null) || (treeViewer.getTree().isDisposed()))
		{
			return;
		}
		treeViewer.refresh();

		if ((selectedFileWrapper == null) || (selectedItem == null) || (selectedItem.isDisposed()) || (selectedItem.getData() == null)
				|| (!((FileWrapper) selectedItem.getData()).getPath().equals(selectedFileWrapper.getPath())))
		{
			if (treeViewer.getTree().getItemCount() > 0)
			{
				// Assumes the first top-level item shows the first entry of treeInput.
				setSelectedFile(treeInput.get(0), tree.getItem(0));
			}
		}
		else
		{
			setSelectedFile(selectedFileWrapper, selectedItem);
		}
	}

	public TreeItem getSelectedItem()
	{
		return selectedItem;
	}

	public void setSelectedItem(TreeItem selectedItem)
	{
		this.selectedItem = selectedItem;
	}

	protected void setSelectedFile(FileWrapper file, TreeItem item)
	{
		this.selectedFileWrapper = file;
		this.selectedItem = item;
		// Tree.indexOf only finds top-level items, so for a child node the fields change but the
		// widget selection is not set here.
		if (tree.indexOf(item) >= 0)
		{
			tree.setSelection(item);
		}
		// The listener is told on every call, even when the same file is selected again.
		if (listener != null)
		{
			listener.fileSelected(selectedFileWrapper);
		}
	}

	public void addTreeChangedListener(ITreeChangedListener listener)
	{
		this.listener = listener;
	}

	private void createTreeMenu()
	{
		Menu menu = new Menu(tree);
		tree.setMenu(menu);

		createOpenDirMenuItem(menu);//打开所在目录
		createRefreshMenuItem(menu);
		WidgetFactory.createSeparatorMenu(menu);

		createNewMenuGroup(menu);
		WidgetFactory.createSeparatorMenu(menu);

		createDeleteMenuGroup(menu);

		addListenerToMenu(menu);
	}

	private void createOpenDirMenuItem(Menu menu)
	{
		WidgetFactory.createMenuItem(menu, "打开所在目录", "icons/打开s.png", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				openDir();
			}
		});
	}

	private void openDir()
	{
		if (selectedFileWrapper == null)
		{
			return;
		}
		File f = selectedFileWrapper.getFile();
		IOSSupportService oss = ServiceFactory.createService(IOSSupportService.class);
		oss.openInExplorer(f.getPath());
	}

	private void addListenerToMenu(Menu menu)
	{
		menu.addMenuListener(new MenuAdapter()
		{
			// Item states are worked out each time the menu opens: new folder needs an existing
			// file, delete is off for the default workspace (compared ignoring case), and rename
			// is off for roots. With no selection the items keep their previous states.
			public void menuShown(MenuEvent e)
			{
				if (selectedFileWrapper == null)
				{
					return;
				}

				File file = selectedFileWrapper.getFile();
				boolean exists = file.exists();
				itemNewFolder.setEnabled(exists);
				if (exists)
				{
					String path = selectedFileWrapper.getFile().getPath();
					itemDelete.setEnabled(!path.equalsIgnoreCase(getDefaultWorkspace()));
					itemRename.setEnabled(selectedFileWrapper.getSupFolder() != null);
				}
				else
				{
					itemDelete.setEnabled(false);
					itemRename.setEnabled(false);
				}
			}
		});
	}

	private void createRefreshMenuItem(Menu menu)
	{
		WidgetFactory.createMenuItem(menu, "刷新", "icons/refresh.png", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// refreshOld is empty here, so only refresh has an effect unless a subclass
				// overrides it.
				refreshOld();
				refresh();
			}
		});
	}

	private void createNewMenuGroup(Menu parent)
	{
		WidgetFactory.createMenuItem(parent, "添加" + params.getTypeName(), "icons/工作空间16.png", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				addWorkspace();
			}
		});
		

		itemNewFolder = WidgetFactory.createMenuItem(parent, "新建文件夹", "icons/文件夹16.png", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				createFolder();
			}
		});
	}

	private void createDeleteMenuGroup(Menu menu)
	{
		itemDelete = WidgetFactory.createMenuItem(menu, "删除", "icons/delete.gif", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				deleteSelectedFile();
			}
		});
		itemRename = WidgetFactory.createMenuItem(menu, "重命名", "icons/重命名.png", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				renameSelectedFile();
			}
		});
	}

	/**
	 * A root is only removed from the configured paths and nothing on disk is deleted; the default
	 * workspace can't be removed. A subfolder is deleted on disk by doDeleteFile after a lock
	 * check.
	 */
	public void deleteSelectedFile()
	{
		if (selectedFileWrapper == null)
		{
			openInformation("请选择一个" + params.getTypeName());
			return;
		}

		if (!checkSelectedFileExist())
		{
			return;
		}
		
		FileWrapper supFolder = selectedFileWrapper.getSupFolder();
		if (supFolder == null)
		{
			String path = selectedFileWrapper.getFile().getPath();
			if (path.equalsIgnoreCase(getDefaultWorkspace()))
			{
				openInformation("不允许移除默认的" + params.getTypeName());
			}
			else
			{
				if (selectedFileWrapper.getFile().isFile() && FileUtil.isFileLock(selectedFileWrapper.getPath()))
				{
					DialogAssistant.openInfomation("文件被占用，删除失败。");
					return;
				}
				String temp = "(所有文件不会被删除)";
				if (openConfirm("确定要移除选中的" + params.getTypeName() + "?" + temp))
				{
					// The path is removed from the stored list before refresh, because refresh
					// only prunes treeInput against that list.
					deleteWorkspace(path);
					String workspace = selectedFileWrapper.getPath();
					for (FileWrapper fileWrapper : treeInput)
					{
						if (workspace.equals(fileWrapper.getPath()))
						{
							treeInput.remove(fileWrapper);
							// Breaking right after the removal keeps the for-each loop from
							// continuing over the list it just changed.
							break;
						}
					}
					refresh();
				}
			}
		}
		else
		{
			if (FileUtil.isFileLock(selectedFileWrapper.getPath()))
			{
				DialogAssistant.openInfomation("文件被占用，删除失败。");
				return;
			}
			doDeleteFile(supFolder);
		}
	}

	/**
	 * Deletes only when listFiles gives no entries, then moves the selection. Example: siblings
	 * [a, b, c]; deleting b (index 1, size 3) selects c, while deleting c (index 2, size 3)
	 * selects the parent.
	 */
	private void doDeleteFile(FileWrapper supFolder)
	{
		File file = this.selectedFileWrapper.getFile();
		File[] listFiles = file.listFiles();
		if (CollectionUtil.isEmpty(listFiles))
		{
			List<FileWrapper> subFolders = supFolder.getSubFolders();
			int size = subFolders.size();
			int index = subFolders.indexOf(selectedFileWrapper);

			if ((size == 1) || (size == index + 1))
			{
				// The parent item is read before the refresh, since the refresh may replace the
				// selected item.
				TreeItem parentItem = this.selectedItem.getParentItem();
				file.delete();
				this.treeViewer.refresh();

				setSelectedFile(supFolder, parentItem);
			}
			else
			{
				// The next sibling is taken from the list before the file is deleted and the
				// viewer refreshed.
				FileWrapper nextFile = subFolders.get(index + 1);
				file.delete();
				treeViewer.refresh();
				// The item is looked up again after the refresh; if it isn't found, the old
				// selectedItem is passed along.
				TreeItem item = TreeUtil.findItemByData(tree.getItems(), nextFile);
				if (item != null)
				{
					this.selectedItem = item;
				}
				setSelectedFile(nextFile, selectedItem);
			}
		}
		else
		{
			openInformation("该文件夹下含有子文件，请先将子文件清空再删除！");
		}
	}

	protected void deleteFile()
	{
		if (this.selectedFileWrapper.isDirectory())
		{
			List<File> allFile = new ArrayList<File>();
			FileUtil.getFiles(this.selectedFileWrapper.getPath(), allFile, FileExtension.FILE_EXTENSION, true);
			for (File file : allFile)
			{
				System.err.println("不支持方法：deleteProject");
			}
		}

		// A locked path stops the deletion before DeleteAction runs.
		if (FileUtil.isFileLock(selectedFileWrapper.getPath()))
		{
			DialogAssistant.openInfomation("文件被占用，删除失败。");
			return;
		}
		new DeleteAction().run(selectedFileWrapper);
	}

	protected void deleteWorkspace(String fullpath)
	{
		WindowsExplorerUtil.deletePath(fullpath, params);
	}

	public void renameSelectedFile()
	{
		if (selectedFileWrapper == null)
		{
			openInformation("请选择一个" + params.getTypeName());
			return;
		}

		if (!checkSelectedFileExist())
		{
			return;
		}

		FileWrapper supFolder = selectedFileWrapper.getSupFolder();
		// The parent item is captured before the rename, because refresh can dispose the selected
		// item.
		TreeItem parentItem = selectedItem.getParentItem();

		if (supFolder == null)
		{
			openInformation(params.getTypeName() + "不能重命名。");
		}
		else
		{
			// Paths that are parent folders of a workspace are skipped with no message.
			if (WindowsExplorerUtil.isParentFolderOfWorkspace(selectedFileWrapper.getPath()))
			{
				return;
			}
			doingRename(supFolder, parentItem);
		}
	}

	protected void doingRename(final FileWrapper supFolder, final TreeItem parentItem)
	{
		if (FileUtil.isFileLock(selectedFileWrapper.getPath()))
		{
			DialogAssistant.openInfomation("文件被占用，重命名失败。");
			return;
		}
		
		// The wrapper returned by RenameAction is then found under the old parent item, so the
		// renamed folder ends up selected.
		final FileWrapper newFile = new RenameAction().run(selectedFileWrapper);
		refresh();
		
		locateSubFolder(supFolder, parentItem, newFile);
	}

	public void addWorkspace()
	{
		final DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText("添加" + params.getTypeName());
		dialog.setMessage("请选择一个" + params.getTypeName());
		String workspace = dialog.open();
		if (workspace != null)
		{
			File file4 = new File(workspace);
			if (file4.exists())
			{
				boolean isAdd = true;
				for (FileWrapper fileWrapper : treeInput)
				{
					// Duplicates are matched ignoring case; the existing root is selected instead
					// of being added again.
					if (fileWrapper.getFile().getPath().equalsIgnoreCase(workspace))
					{
						isAdd = false;
						openInformation("该" + params.getTypeName() + "已存在列表中");

						for (TreeItem treeItem : tree.getItems())
						{
							if (fileWrapper.equals((FileWrapper) treeItem.getData()))
							{
								setSelectedFile(fileWrapper, treeItem);
							}
						}
						break;
					}
				}

				if (isAdd)
				{
					addWorkspace(workspace);
					// The new root goes to index 0, so it shows first and is the one
					// refreshTreeViewer falls back to when the old selection no longer matches.
					treeInput.add(0, wrapFile(new File(workspace)));
					refresh();
					refreshOld();
				}
			}
		}
	}

	protected void addWorkspace(String workspace)
	{
		WindowsExplorerUtil.addPath(workspace, params);
	}

	public void createFolder()
	{
		if (selectedFileWrapper == null)
		{
			openInformation("请选择一个" + params.getTypeName());
			return;
		}

		if (!checkSelectedFileExist())
		{
			return;
		}

		// The tree is refreshed only when CreateFolderAction reports success.
		if (new CreateFolderAction().run(selectedFileWrapper))
		{
			refresh();
		}
	}

	public TreeViewer getTreeViewer()
	{
		return treeViewer;
	}

	private boolean checkSelectedFileExist()
	{
		if (this.selectedFileWrapper == null)
		{
			openInformation("您尚未选择对象，请选择一个对象后执行当前操作");
			return false;
		}
		// A selection whose file has gone triggers a refresh and a message, and the caller's
		// action is not run.
		if (!this.selectedFileWrapper.getFile().exists())
		{
			openInformation("你选择的对象不存在，可能已被删除或移动");
			refresh();
			return false;
		}
		return true;
	}

	/**
	 * Returns the path of the top-level workspace holding the selection, or null when nothing is
	 * selected.
	 */
	public String getCurrentWorkSpace()
	{
		FileWrapper selectedFile = getSelectedFile();
		if (selectedFile == null)
		{
			return null;
		}
		FileWrapper root = getRootFileWrapper(selectedFile);
		return root.getFile().toString();
	}

	/**
	 * Follows getSupFolder upward until it reaches a wrapper with no parent; the recursion depth
	 * equals the nesting depth.
	 */
	private FileWrapper getRootFileWrapper(FileWrapper fileWrapper)
	{
		if (fileWrapper == null)
		{
			return null;
		}
		if (fileWrapper.getSupFolder() != null)
		{
			return getRootFileWrapper(fileWrapper.getSupFolder());
		}
		return fileWrapper;
	}
}
