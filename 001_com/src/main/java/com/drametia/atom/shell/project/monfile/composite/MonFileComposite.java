/*
 * Shows and edits the ordered list of month-file names linked to one cost item, either the monthly
 * list or the other price-file list as chosen by isMonFile. setCostItem reads the item's codes,
 * turns them into names through the project's material price sources, keeps them as the baseline
 * in monFileNames and fills the list widget. The toolbar buttons and key shortcuts add, delete,
 * reorder or restore entries in the widget only. isDirty compares the widget against the baseline,
 * and doWithdrawAction puts the baseline back. setMonFileList registers the names with the price
 * sources, copies each missing file out of the archive into the month-file folder, rebuilds the
 * archive and writes the accepted names back to the item.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.zip.ZipExportEngine;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MonFileComposite extends Composite {
	private Label lblGroup;
	private ToolBar toolBar;
	private List monFileList;
	private CostItem costItem;
	/**
	 * Baseline names from the last setCostItem. Only initMonFileList assigns it, so saving through
	 * setMonFileList does not move the baseline that isDirty and restore use.
	 */
	private String[] monFileNames;
	/**
	 * Fixed at construction. It picks getMonList or getJxtbList on the cost item, the ".zhj" or
	 * ".tbj" file extension, and is passed inverted to addMonFile.
	 */
	private boolean isMonFile;

	/**
	 * Create the composite. 
	 * @param isMonFile isMonFile为true表示月报，为false表示进项调差
	 */
	public MonFileComposite(Composite parent, int style, boolean isMonFile) {
		super(parent, style);

		this.isMonFile = isMonFile;
		// Two columns: the title label and the toolbar share the first row, and the list spans
		// both columns below them.
		GridLayout glThis = new GridLayout(2, false);
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		
		setLayout(glThis);
		createMonFileComposite(this);
	}

	/**
	 * 创建月报或进项调差信息列表
	 * @param parent
	 */
	private void createMonFileComposite(Composite parent) {
		// 创建月报分组标题label
		lblGroup = new HLabel(parent, SWT.NONE);
		lblGroup.setFont(ResourceManager.getFont("宋体", 15, SWT.BOLD));
		
		// 创建月报工具栏
		toolBar = new ToolBar(parent, SWT.HORIZONTAL | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createToolItems(toolBar);
		
		// 创建月报信息列表
		monFileList = new List(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		monFileList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		monFileList.setFont(ResourceManager.getFont("宋体", 12, SWT.NONE));

		monFileList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.DEL) {
					doDeleteAction();
				}

				// 上下移动：Ctrl+U 上移，Ctrl+I 下移
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'u') {
					doMoveUpAction();
				}

				if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'i') {
					doMoveDownAction();
				}
			}
		});
	}

	private ToolItem createToolItem(ToolBar toolBar, String text, String imageName){
		ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
		toolItem.setText(text);
		toolItem.setImage(ShareIcons.getIcons(imageName));

		return toolItem;
	}
	/**
	 * 创建月报工具栏中的编辑按钮
	 * @param toolBar
	 */
	private void createToolItems(ToolBar toolBar) {
		ToolItem toolItemAdd = createToolItem(toolBar, "添加", "添加.png");
		toolItemAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddAction();
			}
		});
		
		ToolItem toolItemDelete = createToolItem(toolBar, "删除", "delete.gif");
		toolItemDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDeleteAction();
			}
		});
		
		ToolItem toolItemMoveUp = createToolItem(toolBar, "上移", "上移.png");
		toolItemMoveUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMoveUpAction();
			}
		});
		
		ToolItem toolItemMoveDown = createToolItem(toolBar, "下移", "下移.png");
		toolItemMoveDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMoveDownAction();
			}
		});
		
		ToolItem toolItemWithdraw = createToolItem(toolBar, "还原", "reverse.png");
		toolItemWithdraw.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doWithdrawAction();
			}
		});
	}
	
	
	/**
	 * 添加月报文件
	 */
	private void doAddAction() {
		// costItem must be set through setCostItem first, and its root must be a Project. The
		// current items are handed to the dialog along with the project's area and city.
		Project prj = (Project)costItem.getRoot();
		MonFileSelectionDialog monFileSelectionDialog = new MonFileSelectionDialog(getShell(),prj.getSurveyArea(), prj.getSurveyCity(), isMonFile, monFileList.getItems(),true);
		if (monFileSelectionDialog.open() != Window.OK) {
			return;
		}
		
		java.util.List<String> fileNames = monFileSelectionDialog.getSelectionMonFiles();
		if (fileNames == null || fileNames.isEmpty()) {
			return;
		}
		
		// Selected names are appended in the order the dialog returns them, and this method adds
		// them without any duplicate check.
		for (String fileName : fileNames) {
			monFileList.add(fileName);
		}
	}

	/**
	 * 删除月报项
	 */
	private void doDeleteAction() {
		// 获取选择的索引
		int index = monFileList.getSelectionIndex();
		if (index < 0)
			return;

		// 删除选择项，并重新调整选择指定
		monFileList.remove(index);
		// After a removal the selection stays at the same index, or moves back one when the last
		// row was removed. For example, with 3 items and index 2 deleted, the count becomes 2,
		// which equals the index, so index 1 is selected.
		if (monFileList.getItemCount() <= 0) {
			return;
		}
		if (monFileList.getItemCount() == index) {
			monFileList.setSelection(index - 1);
		} else {
			monFileList.setSelection(index);
		}
	}

	/**
	 * 月报项上移操作
	 */
	private void doMoveUpAction() {
		// 获取选择的索引
		int index = monFileList.getSelectionIndex();

		// 如果是第一项或未选中则返回
		if (index < 1) {
			return;
		}

		String selectItem = monFileList.getItem(index);
		String lastItem = monFileList.getItem(index - 1);

		// The swap rewrites both row texts in place, and the selection then follows the moved
		// item.
		monFileList.setItem(index - 1, selectItem);
		monFileList.setItem(index, lastItem);

		monFileList.setSelection(index - 1);
	}

	/**
	 * 月报项下移动作
	 */
	private void doMoveDownAction() {
		// 获取选择的索引
		int index = monFileList.getSelectionIndex();
		// 如果是最后一项或未选中则返回
		if (index < 0 || index >= (monFileList.getItemCount() - 1)) {
			return;
		}

		String selectItem = monFileList.getItem(index);
		String nextItem = monFileList.getItem(index + 1);

		monFileList.setItem(index + 1, selectItem);
		monFileList.setItem(index, nextItem);

		monFileList.setSelection(index + 1);
	}

	/**
	 * 恢复月报修改
	 */
	private void doWithdrawAction() {
		// Nothing differs from the baseline, so the confirmation prompt is skipped.
		if (!isDirty()) {
			return;
		}
		
		if (DialogAssistant.openConfirm("确定放弃当前所做的修改？")) {
			setMonFileNames2List();
		}
	}
	
	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * 设置当前选中的审计分组
	 * @param costItem
	 */
	public void setCostItem(CostItem costItem) {
		// Reloading replaces both the baseline and the list, which discards any unsaved edits in
		// the widget.
		this.costItem = costItem;
		
		// 更新月报信息列表
		initMonFileList(costItem, isMonFile);
	}
	
	/**
	 * 初始化月报信息
	 * @param costItem
	 * @param isMonFile 是否是月报
	 */
	private void initMonFileList(CostItem costItem, boolean isMonFile) {
		Project project = getProject(costItem);
		java.util.List<String> lstMonFileCodes = getMonFileCodes(costItem, isMonFile);
		// A missing project, missing codes, missing price sources or codes that all fail to
		// resolve give null here, which shows as an empty list.
		monFileNames = convertMonFileCode2Name(project, lstMonFileCodes);
		
		setMonFileNames2List();
	}
	
	/**
	 * 将月报文件名设置到列表中
	 */
	private void setMonFileNames2List() {
		if (monFileNames == null || monFileNames.length == 0) {
			monFileList.setItems(new String[0]);
			return;
		}
		
		monFileList.setItems(monFileNames);
	}
	
	/**
	 * 判断月报信息是否发生变化
	 * @return true表示列表内容与原月报信息不一致
	 */
	public boolean isDirty() {
		String [] curMonFileNames = monFileList.getItems();
		// A null baseline counts as equal to an empty list. Otherwise the comparison is ordered
		// and element by element, so ["A","B"] against ["B","A"] is dirty.
		if (monFileNames == null) {
			if (curMonFileNames.length == 0) {
				return false;
			}
			
			return true;
		} else {
			if (monFileNames.length != curMonFileNames.length) {
				return true;
			}
			
			for (int i = 0; i < monFileNames.length; i++) {
				if (!monFileNames[i].equals(curMonFileNames[i])) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 *  将月报/调差信息设置到工程/分部工程信息
	 */
	public void setMonFileList() {
		// 获取工程信息
		Project project = getProject(costItem);
		// This local shadows the field: it is the widget content being saved, not the baseline.
		String [] monFileNames = monFileList.getItems();
		java.util.List<String> lstMonFileCodes = addMonFileToProject(project, monFileNames, isMonFile);
		// Null only when there is no project or no price sources, and then nothing is copied or
		// written back. An empty widget yields an empty list and still clears the item's codes.
		if (lstMonFileCodes == null) {
			return;
		}

		
		ZipExportEngine zipEngine = new ZipExportEngine();
		java.util.List<File> pigonholeFile = zipEngine.getPigonholeFile();
		for(String lstMonFile : lstMonFileCodes){
			// For example, the name "A" becomes "A.zhj" for month files and "A.tbj" otherwise.
			lstMonFile = lstMonFile+(isMonFile ? ".zhj" : ".tbj");
			String tempFileName = SystemPathInfo.getMonthFilePath() + lstMonFile;
			File tempFile = new File(tempFileName);
			if(tempFile.exists()){
				continue;
			}
			// A null or empty archive list leaves a file that is missing from the month-file
			// folder uncopied.
			if(CollectionUtil.isEmpty(pigonholeFile)){
				continue;
			}
			for(File file:pigonholeFile){
				if(file.getName().equals(lstMonFile)){
					// Every archive entry with exactly this file name is copied into the
					// month-file folder and then deleted from its current location.
					FileUtil.copyFile(file, new File(SystemPathInfo.getMonthFilePath(), lstMonFile));
					file.delete();
				}
			}
		}
		// Runs even when nothing was copied, but not when the archive was missing or could not be
		// unpacked, so a failed unpack never rebuilds it without its contents. The temporary export
		// directory is removed afterwards.
		if (pigonholeFile != null) {
			zipEngine.zipNewPigonholeFile(SystemPathInfo.getPigonholePath());
		}
		zipEngine.deleteExportDir();

		// addMonFileToProject collects the names themselves, so the codes stored on the item are
		// the display names, in list order.
		setMonFileCodes(costItem, lstMonFileCodes, isMonFile);
	}
	/**
	 * 清空月报/调差设置
	 */
	public void clearMonFileList() {
		// Writing null clears the list on the item. Items that do not implement
		// IPriceFileSettingSupport are left unchanged.
		setMonFileCodes(costItem, null, isMonFile);
	}
	
	public void setGroupTitle(String title) {
		lblGroup.setText(title);
	}
	
	/**
	 * 获取指定成本项所对应的工程信息
	 * @param costItem
	 * @return
	 */
	public Project getProject(CostItem costItem) {
		// SubProject and UnitProject resolve through their root. Any other type, or null, gives
		// null.
		if (costItem instanceof Project) {
			return (Project)costItem;
		}
		
		if (costItem instanceof SubProject) {
			SubProject subProject = (SubProject)costItem; 
			return (Project)subProject.getRoot();
		}
		
		if (costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject)costItem;
			return (Project)unitProject.getRoot();
		}
		
		return null;
	}
	
	/**
	 * 获取工程中的材料价格文件清单
	 * @param project
	 * @return
	 */
	private MaterialPriceSrcs getMaterialPriceSrcs(Project project) {
		if (project == null) {
			return null;
		}
		
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return null;
		}
		
		return materialList.getMpriceSrcs();
	}
	
	/**
	 * 获取指定工程项中的月报/调差代码信息
	 * @param costItem
	 * @param isMonFile 是否是月报
	 * @return
	 */
	private java.util.List<String> getMonFileCodes(CostItem costItem, boolean isMonFile) {
		// Items that do not support price-file settings have no codes, so the caller shows an
		// empty list.
		if (costItem == null || !(costItem instanceof IPriceFileSettingSupport)) {
			return null;
		}
		
		IPriceFileSettingSupport fileSetSupport = (IPriceFileSettingSupport)costItem;
		if (isMonFile) {
			return fileSetSupport.getMonList();
		}
		
		return fileSetSupport.getJxtbList();
	}
	
	/**
	 * 设置指定工程项中月报/调差代码信息
	 * @param costItem
	 * @param lstMonFileCodes
	 * @param isMonFile
	 */
	private void setMonFileCodes(CostItem costItem, java.util.List<String> lstMonFileCodes, boolean isMonFile) {
		if (costItem == null || !(costItem instanceof IPriceFileSettingSupport)) {
			return;
		}
		
		IPriceFileSettingSupport fileSetSupport = (IPriceFileSettingSupport)costItem;
		if (isMonFile) {
			fileSetSupport.setMonList(lstMonFileCodes);
			return;
		}
		
		fileSetSupport.setJxtbList(lstMonFileCodes);
	}
	
	/**
	 * 将月报信息项代码转换为月报信息项全名
	 * @param project 工程信息对象
	 * @param lstMonFileCodes 月报信息项代码
	 * @return
	 */
	private String[] convertMonFileCode2Name(Project project, java.util.List<String> lstMonFileCodes) {
		if (project == null) {
			return null;
		}
		
		if (lstMonFileCodes == null || lstMonFileCodes.isEmpty()) {
			return null;
		}
		
		MaterialPriceSrcs materialPriceSrcs = getMaterialPriceSrcs(project);
		if (materialPriceSrcs == null) {
			return null;
		}
		
		java.util.List<String> lstMonFileNames = new ArrayList<String>();
		
		// Codes with no matching MonFile in the price sources are dropped. If every code is
		// dropped, the result is null rather than an empty array.
		for (String monFileCode : lstMonFileCodes) {
			MonFile monFile = materialPriceSrcs.getMonFile(monFileCode);
			if (monFile != null) {
				lstMonFileNames.add(monFile.getName());
			}
		}
		
		if (lstMonFileNames.isEmpty()) {
			return null;
		}
		
		String [] monFileNames = new String[lstMonFileNames.size()];
		return lstMonFileNames.toArray(monFileNames);
	}

	/**
	 * 将月报信息列表更新到工程中
	 * @param project
	 * @param monFileNames
	 * @param isMonFile 是否是月报
	 */
	private java.util.List<String> addMonFileToProject(Project project, String [] monFileNames, boolean isMonFile) {
		if (project == null) {
			return null;
		}
		
		MaterialPriceSrcs materialPriceSrcs = getMaterialPriceSrcs(project);
		if (materialPriceSrcs == null) {
			return null;
		}
		
		
		java.util.List<String> lstMonFile = new ArrayList<String>();
		// An empty list, not null, is returned here so that the caller still clears the stored
		// codes.
		if (monFileNames == null || monFileNames.length == 0) {
			return lstMonFile;
		}
		
		for (String monFileName : monFileNames) {
			// Names for which addMonFile returns null are left out of the result and so are not
			// stored on the item.
			MonFile monFile = materialPriceSrcs.addMonFile(monFileName, !isMonFile);
			
			if(monFile!=null){
				lstMonFile.add(monFileName);
			}
		}
		return lstMonFile;
	}

	/**
	 * 获取月报文件名
	 * @return
	 */
	public java.util.List<String> getMonFileNames() {
		java.util.List<String> monFiles = new ArrayList<String>();
		for (String name : monFileList.getItems()) {
			String extendName = isMonFile ? ".zhj" : ".tbj";
			// The full path is the month-file folder, then the name, then the extension. For
			// example, "A" becomes the folder path followed by "A.zhj".
			String fullName = SystemPathInfo.getMonthFilePath() + name + extendName;
			monFiles.add(fullName);
		}
		return monFiles;
	}

	/**
	 * 返回月报/调差名称 
	 * @return 返回当前list内容值，没有则为空
	 */
	public java.util.List<String> getMonNames() {
		return CollectionUtil.asList(monFileList.getItems());
	}

	/**
	 * 删除指定文件 
	 * @param fileName
	 */
	public void deleteMonFile(String fileName) {
		// Only the first row equal to fileName is removed, and a name not in the list is ignored.
		int indexOf = monFileList.indexOf(fileName);
		if (indexOf >= 0) {
			monFileList.remove(indexOf);
		}
		
	}

	/**
	 * @param enabled
	 */
	public void setToolBarEnabled(boolean enabled) {
		toolBar.setEnabled(enabled);		
	}

}
