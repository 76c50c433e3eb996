/*
 * Lets the user build a list of files through an Add button, a Delete button and the Delete key,
 * and copies that list into a folder. The grid's input is the selFileList object itself. Adding
 * and deleting change that list and then call the grid's refresh to redraw it and set the
 * selection. copyFile walks the same list and stops at the first missing source or failed copy.
 */
package com.drametia.atom.shell.yjba.selectfile;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 选择文件列表类
 * 
 */
public class SelFileListComposite extends HComposite {

	private FileListGridComposite fileListGridComposite;

	private String[] filterExtensions;

	private String[] filterNames;

	/**
	 * This same list object is the grid input, so changes here appear after the grid is refreshed.
	 */
	private List<FileGrid> selFileList = new ArrayList<FileGrid>();

	public SelFileListComposite(Composite parent, String[] filterExtensions,
			String[] filterNames) {
		super(parent, SWT.NONE);
		this.filterExtensions = filterExtensions;
		this.filterNames = filterNames;
		createMainPart(this);
	}

	private void createMainPart(Composite parent) {
		GridLayout layout = LayOutUtil.createFillGridLayout();
		parent.setLayout(layout);

		ToolBar toolBar = WidgetFactory.createToolBar(parent);
		WidgetFactory.createToolItem(toolBar, "添加", ShareIcons
				.getIcons("添加.png"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doChooseFile();
			}
		});
		WidgetFactory.createToolItem(toolBar, "删除", ShareIcons
				.getIcons("delete.gif"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doDel();
			}
		});
		fileListGridComposite = new FileListGridComposite(this,
				"chooseFileGridScheme.xml") {
			@Override
			protected void buildGridTreeViewer(Composite parent) {
				super.buildGridTreeViewer(parent);
				grid.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.character == SWT.DEL) {
							doDel();
						}
					}
				});
			}
		};
		fileListGridComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		fileListGridComposite.setInput(selFileList);

	}

	/**
	 * 选择文件
	 */
	private void doChooseFile() {
		FileDialog fileDialog = FileDialogCreator.getOpenDialog((getShell()));
		// Filters are applied only when extensions were given, and filterNames is expected to
		// match them one to one.
		if (filterExtensions.length > 0) {
			fileDialog.setFilterExtensions(filterExtensions);
			fileDialog.setFilterNames(filterNames);
		}
		String url = fileDialog.open();
		String fileName = fileDialog.getFileName();
		// An empty path means the dialog was cancelled, so nothing is added.
		if (StringUtil.isEmpty(url)) {
			return;
		}
		File file = new File(url);

		FileGrid fileGrid = new FileGrid();
		fileGrid.setName(fileName);
		fileGrid.setUrl(url);
		// Size is stored in whole kilobytes by integer division, so 1536 bytes gives 1 and files
		// under 1024 bytes give 0.
		fileGrid.setFileSize((FileUtil.getFileSize(file)) / 1024L);
		if (!hasAddFile(fileGrid)) {
			add2Grid(fileGrid);
			// Refreshing with the new entry selects it in the grid.
			fileListGridComposite.refresh(fileGrid);
		}
	}

	/**
	 * 检测是否已经添加该文件
	 * 
	 * @param fileGrid
	 * @return 路径被判断为重复则返回true 否则返回false
	 */
	private boolean hasAddFile(FileGrid fileGrid) {

		// Duplicates are found by exact path text or by file name, since files are copied by name
		// only; a match also shows an information dialog.
		boolean isHas = false;
		// The scan stops at the first match, so the dialog appears once.
		for (int i = 0; i < selFileList.size(); i++) {
			FileGrid old = selFileList.get(i);
			if (old.getUrl().equals(fileGrid.getUrl())
					|| fileGrid.getName().equals(old.getName())) {
				DialogAssistant.openInfomation("选择的文件已经添加到列表");
				isHas = true;
				break;
			}
		}
		return isHas;

	}

	/**
	 * 添加到列表
	 * 
	 * @param fileGrid
	 */
	public void add2Grid(FileGrid fileGrid) {
		// Neither checks for duplicates nor refreshes the grid, so callers must call refresh
		// themselves.
		selFileList.add(fileGrid);
	}

	/**
	 * 删除选中的文件项
	 */
	public void doDel() {
		List<FileGrid> selectFiles = fileListGridComposite.getSelectFile();
		if (CollectionUtil.isEmpty(selectFiles)) {
			DialogAssistant.openInfomation("请选择要删除的文件。");
			return;
		}
		for (FileGrid fileGrid : selectFiles) {
			selFileList.remove(fileGrid);
		}
		// Passing null keeps the selection near where the deleted rows were.
		fileListGridComposite.refresh(null);
	}

	/**
	 * 拷贝列表中的文件到指定的文件夹
	 * 
	 * @param url
	 *            目标路径
	 * 
	 * @return 拷贝是否成功，如果所有的文件拷贝成功返回true,失败返回false；如果没有拷贝的文件返回true
	 */
	public boolean copyFile(String url) {
		if (CollectionUtil.isEmpty(selFileList)) {
			// An empty list counts as success, since there is nothing to copy.
			return true;
		}
		boolean copyStatus = false;
		for (int i = 0; i < selFileList.size(); i++) {
			FileGrid fileGrid = selFileList.get(i);
			String chooseUrl = fileGrid.getUrl();
			String fileName = fileGrid.getName();
			File srcFile = new File(chooseUrl);
			if (!FileUtil.fileExist(srcFile)) {//某一个不存在，则全部取消，则立刻停止拷贝防止浪费不必要的时间
				// Returns false at the first missing source. Files copied before it stay in the
				// target folder.
				copyStatus = false;
				break;
			}

			// The target name is the file name only; entries with the same name are refused when
			// chosen in the dialog.
			File desFile = new File(url + File.separator + fileName);
			// Each successful copy sets the status, so the result is true only if every entry was
			// copied.
			copyStatus = FileUtil.copyFile(srcFile, desFile, true);
			if (!copyStatus) {
				break;
			}
		}
		return copyStatus;
	}

	/**
	 * 是否为空的文件列表
	 * 
	 * @return 只有列表中没有记录才返回true,否则返回false
	 */
	public boolean isEmptyFileList() {
		// True only when no entries remain in the list.
		return CollectionUtil.isEmpty(selFileList);
	}

}
