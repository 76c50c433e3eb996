/*
 * Manages printing report schemes in a resizable dialog. A tree on the left shows the scheme
 * groups and their schemes from ReportManager, and a grid on the right lists the ReportItem
 * entries of the selected scheme. Toolbar buttons, a context menu and the Delete and F2 keys drive
 * deleting, renaming, importing, exporting and restoring system schemes. Each of these actions
 * works on the shared inputData groups and the files written by ReportSchemeUtil, then calls
 * refresh() so the tree shows the new state. The only button-bar button is a cancel-style exit.
 */
package com.drametia.atom.shell.report.dialog;

import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportRefBuilder;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.provider.ReportSchemeContentProvider;
import com.drametia.atom.shell.report.jasper.provider.ReportSchemeLabelProvider;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.StreamException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 打印方案管理器
 * 
 */
public class ReportSchemeManagerDialog extends CommonDialog {
	/**
	 * File name of the grid column layout that ColumnPropertyPersistent reads when the right-hand
	 * grid is built.
	 */
	private static String		SCHEME_NAME	= "reportItemScheme.xml";
	private TreeViewer			treeViewer;
	private GridTreeViewer		gridTreeViewer;
	/**
	 * Top-level scheme groups, loaded once in the constructor; the tree displays them and the
	 * restore and import actions read and change them in place.
	 */
	private List<ReportData>	inputData;

	public ReportSchemeManagerDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.inputData = ReportManager.getReportSchemeData();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.HORIZONTAL | SWT.LEFT);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The left area must exist before addListener runs, because the listener is attached to
		// treeViewer, which createLeftArea creates.
		createLeftArea(sashForm);
		createRightArea(sashForm);
		// The left tree gets 30 percent of the width and the grid gets 70 percent.
		sashForm.setWeights(new int[] { 30, 70 });
		addListener();
		return container;
	}

	private void addListener() {
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				Object selectionItem = ((IStructuredSelection) selection).getFirstElement();
				List<ReportItem> datas = null;
				// Group nodes are not ReportSchemeItem, so selecting one leaves datas null and
				// clears the grid.
				if (selectionItem instanceof ReportSchemeItem) {
					ReportSchemeItem scheme = (ReportSchemeItem) selectionItem;
					datas = scheme.getItems(scheme, ReportItem.class);
				}
				setGridInput(datas);
			}
		});
	}

	private void setGridInput(List<ReportItem> datas) {
		// Grid selections are cleared first so no selected cells carry over from the previous
		// scheme's rows.
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.setInput(datas);
		gridTreeViewer.refresh();
	}

	/**
	 * 创建右侧区域
	 * 
	 * @param parent
	 */
	private void createRightArea(Composite parent) {
		createGridTreeViewer(parent);
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(SCHEME_NAME);
		// 创建列生成器
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		settingGridTreeViewer(columnGenerator);
		columnGenerator.generateColumns();
	}

	private void settingGridTreeViewer(ColumnGenerator generator) {
		generator.registDataViewer(ReportItem.class, new EasyDataViewer());
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	private void createGridTreeViewer(Composite parent) {
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		Grid grid = gridTreeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// 注册Gird事件
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		// 注册Grid tree树形结构事件
		GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
	}

	/**
	 * 创建左侧区域
	 * 
	 * @param parent
	 *          父级
	 */
	private void createLeftArea(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createLeftTopArea(composite);
		// No SWT.MULTI style is given, so the tree allows a single selection, which
		// getSelectionScheme relies on.
		treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.V_SCROLL);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.setContentProvider(new ReportSchemeContentProvider());
		treeViewer.setLabelProvider(new ReportSchemeLabelProvider());
		buildTreePopupMenu(treeViewer.getTree());
		buildTreeKeyEvent(treeViewer.getTree());
		// The toolbar and popup menu are wired before the input is set, and expandAll shows every
		// group's schemes at once.
		treeViewer.setInput(inputData);
		treeViewer.expandAll();
	}

	private void buildTreeKeyEvent(Tree tree) {
		tree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Delete key removes the selected scheme; F2 renames it, matching the context menu
				// and toolbar actions.
				if (EventUtil.isDeleteEvent(e)) {
					deleteScheme();
				} else if (e.keyCode == SWT.F2) {
					renameScheme();
				}

				super.keyPressed(e);
			}

		});

	}

	private void buildTreePopupMenu(Tree tree) {
		Menu menu = new Menu(tree);
		WidgetFactory.createMenuItem(menu, "删除", "icons/delete.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteScheme();
			}

		});

		WidgetFactory.createMenuItem(menu, "重命名", "icons/重命名.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				renameScheme();
			}

		});

		WidgetFactory.createMenuItem(menu, "导入方案", "icons/import.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				importScheme();
			}

		});

		WidgetFactory.createMenuItem(menu, "导出方案", "icons/export.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				exportScheme();
			}

		});
		WidgetFactory.createMenuItem(menu, "还原系统方案", "icons/还原.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				recoverSysScheme();
			}

		});
		tree.setMenu(menu);
	}

	/**
	 * Restores each non-user group from its system scheme list and asks what to do with user
	 * schemes whose names clash with system schemes. The order matters: the items are captured
	 * first, then the backup is updated, the list is written, the report items are filled, and the
	 * in-memory group is rebuilt.
	 */
	private void recoverSysScheme() {
		if (!openConfirm("确定还原系统方案？")) {
			return;
		}
		if (CollectionUtil.isEmpty(inputData)) {
			return;
		}
		for (ReportData data : inputData) {
			String schemeType = data.getName();
			// The "用户方案" group holds user schemes and has no system version to restore, so it is
			// skipped.
			if ("用户方案".equals(schemeType)) {
				continue;
			}
			ReportData sysScheme = ReportSchemeUtil.readReportSchemeListByType(schemeType, false, true);
			List<ReportSchemeItem> conflictUseSchemes = getConflictUseSchemes(sysScheme);
			// By default every conflicting user scheme is kept and left out of the restore; this
			// stays the choice if the conflict dialog is cancelled.
			List<ReportSchemeItem> excludeSchemes = conflictUseSchemes;// 不恢复到系统上的用户方案
			if (!CollectionUtil.isEmpty(conflictUseSchemes)) {
				ConflictReportSchemeDialog dialog = new ConflictReportSchemeDialog(getShell(), conflictUseSchemes);
				// On OK, the user schemes the user chose to restore over are deleted, and only the
				// rest remain excluded.
				if (dialog.open() == Window.OK) {
					excludeSchemes = dialog.getUnRecoverSchemes();
					removeRecoverUserScheme(dialog.getRecoverSchemes());
				}
			}
			List<ReportSchemeItem> items = sysScheme.getItems(sysScheme, ReportSchemeItem.class);// 恢复之前的tree
			doRecoverScheme(excludeSchemes);
			ReportSchemeUtil.writeReportSchemeList(sysScheme);
			ReportSchemeUtil.fillReportItem2Scheme(items);
			// The group is emptied and refilled from the freshly read system list, minus schemes
			// recorded as deleted, and then its references are rebuilt.
			data.clear();
			ReportSchemeUtil.removeDeletedScheme(sysScheme.getItemList());
			data.addItems(sysScheme.getItemList());
			ReportRefBuilder.rebuildReportData(data);
		}
		refresh();
	}

	private void removeRecoverUserScheme(List<ReportSchemeItem> recoverSchemes) {
		if (CollectionUtil.isEmpty(recoverSchemes)) {
			return;
		}
		for (ReportSchemeItem reportSchemeItem : recoverSchemes) {
			ReportSchemeUtil.deleteScheme(reportSchemeItem);
		}
	}

	/**
	 * For each system scheme in data, looks up a user scheme with the same name through
	 * ReportManager and collects the matches. Returns null, not an empty list, when data has no
	 * schemes, and an empty list when nothing clashes.
	 */
	private List<ReportSchemeItem> getConflictUseSchemes(ReportData data) {
		ReportManager instance = ReportManager.getInstance();
		List<ReportSchemeItem> sysSchemes = data.getItems(data, ReportSchemeItem.class);
		if (CollectionUtil.isEmpty(sysSchemes)) {
			return null;
		}
		List<ReportSchemeItem> result = new ArrayList<ReportSchemeItem>();
		for (ReportSchemeItem schemeItem : sysSchemes) {
			ReportSchemeItem userScheme = instance.getSchemeItemByName("用户方案", schemeItem.getName());
			if (userScheme != null) {
				result.add(userScheme);
			}
		}
		return result;
	}

	/**
	 * With no exclusions, the system scheme backup file is deleted. Otherwise the user schemes
	 * kept during the restore are saved into that backup.
	 */
	private void doRecoverScheme(List<ReportSchemeItem> excludes) {
		if (CollectionUtil.isEmpty(excludes)) {// 删除备份的系统方案文件
			ReportSchemeUtil.delBackupSysSchemeFile();
		} else if (!CollectionUtil.isEmpty(excludes)) {
			ReportSchemeUtil.saveBackupDelSysScheme(excludes);// 把恢复不保留的schemeItem保存进备份
		}
	}

	private void createLeftTopArea(Composite parent) {
		ToolBar toolBar = WidgetFactory.createToolBar(parent, SWT.HORIZONTAL);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createToolItem(toolBar, "删除", "delete.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteScheme();
			}
		});
		createToolItem(toolBar, "重命名", "重命名.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				renameScheme();
			}
		});
		createToolItem(toolBar, "导入方案", "import.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				importScheme();
			}
		});
		createToolItem(toolBar, "导出方案", "export.gif", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				exportScheme();
			}
		});
		createToolItem(toolBar, "还原系统方案", "还原.png", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				recoverSysScheme();
			}
		});
	}

	/**
	 * Works out which node to select after the deletion, before the scheme is removed. Example:
	 * with three siblings and the last one (index 2) selected, 3 - 1 <= 2, so index 1 is chosen.
	 * With index 0 selected, index 1 is chosen. With a single child, the parent group is chosen.
	 */
	private void deleteScheme() {
		ReportData selectScheme = getSelectionScheme();
		// Group nodes and an empty selection (null) are both rejected here.
		if (!(selectScheme instanceof ReportSchemeItem)) {
			openInformation("请选择一个方案！");
			return;
		}
		if (!openConfirm("确定要删除选中方案？")) {
			return;
		}
		ReportData parentItem = selectScheme.getParent();
		ReportData nextSelectItem = null;
		int currentIndex = parentItem.index(selectScheme);
		if (parentItem.getItemList().size() == 1) {
			nextSelectItem = parentItem;
		} else {
			if (parentItem.getItemList().size() - 1 <= currentIndex) {
				currentIndex = parentItem.getItemList().size() - 2;
			} else {
				currentIndex++;
			}
			nextSelectItem = parentItem.getItemList().get(currentIndex);
		}
		ReportSchemeUtil.deleteScheme((ReportSchemeItem) selectScheme);
		// refresh() clears the selection, so the precomputed neighbour is selected again
		// afterwards, which also updates the grid through the selection listener.
		refresh();
		if (nextSelectItem != null) {
			treeViewer.setSelection(new StructuredSelection(nextSelectItem));
		}
	}

	private void renameScheme() {
		ReportData selectScheme = getSelectionScheme();
		// Group nodes and schemes that ReportSchemeUtil does not treat as user schemes both get
		// the same refusal message.
		if (!(selectScheme instanceof ReportSchemeItem)) {
			openInformation("系统方案不能改名！");
			return;
		}
		if (!ReportSchemeUtil.isUserScheme(selectScheme)) {
			openInformation("系统方案不能改名！");
			return;
		}
		modifySchemeName((ReportSchemeItem) selectScheme);
		treeViewer.setSelection(new StructuredSelection(selectScheme));
	}

	/**
	 * Re-prompts by calling itself, starting again from the current name, until a valid name is
	 * entered or the dialog is cancelled. The input validator only blocks empty text, and the
	 * other rules are checked after OK.
	 */
	private void modifySchemeName(ReportSchemeItem selectScheme) {
		IInputValidator validator = newInputValidator();
		InputDialog dialog = new InputDialog(getShell(), "重命名打印方案名称", "新的打印方案名称 ", selectScheme.getName(), validator);
		if (dialog.open() != Window.OK) {
			return;
		}
		String newName = dialog.getValue();
		if (isNameInvalid(newName)) {
			modifySchemeName(selectScheme);
			return;
		}
		ReportSchemeUtil.renameScheme(selectScheme, newName);
		refresh();
	}

	/**
	 * Checks run in this order and stop at the first failure, which shows its own message:
	 * file-name legality, the reserved name "工程打印方案", a clash within "用户方案", then any scheme name
	 * known to ReportManager.
	 */
	private boolean isNameInvalid(String name) {
		if (!FileUtil.checkFileNameLegality(name)) {
			openInformation("方案名称包含非法字符。");
			return true;
		}
		if ("工程打印方案".equals(name)) {
			openInformation("【工程打印方案】为系统保留项，不能作为方案名称");
			return true;
		}
		if (ReportSchemeUtil.isSchemeNameExist(name, "用户方案")) {
			openInformation("输入的名称已存在");
			return true;
		}
		if (ReportManager.getInstance().hasSchemeName(name)) {
			openInformation("方案名称已存在。");
			return true;
		}
		return false;
	}

	private IInputValidator newInputValidator() {
		return new IInputValidator() {

			@Override
			public String isValid(String newText) {
				return StringUtil.isStringEmptyOrNull(newText) ? "请输入打印方案名称！" : null;
			}
		};
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a cancel-id button is created, so closing the dialog does not commit anything;
		// every action saves as it runs.
		createButton(parent, IDialogConstants.CANCEL_ID, "退出(&E)", false);
	}

	private void importScheme() {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setText("选择导入文件");
		// The first filter combines all three accepted extensions, and the later filters show one
		// extension each.
		fileDialog.setFilterExtensions(new String[] { "*.schs;*.mrs;*.sch", "*.schs", "*.mrs", "*.sch" });
		fileDialog.setFilterNames(new String[] { "报表方案文件（*.schs,*.mrs,*.sch）", "报表方案文件（*.schs）", "报表方案文件（*.mrs）", "报表方案文件（*.sch）" });
		String filePath = fileDialog.open();
		if (filePath == null)
			return;
		// A negative count means the file was missing, had no schemes, or could not be read.
		int count = importScheme(filePath);
		// 信息提示
		if (count > 0) {
			openInformation("导入完成，共导入" + Integer.toString(count) + "个方案。");
		} else if (count == 0) {
			openInformation("导入结束，未导入方案。");
		} else if (count == -1) {
			openInformation("方案文件格式不正确，无法导入。");
		}
		refresh();
	}

	/**
	 * Returns the number of schemes added or replaced, or -1 when the file does not exist, yields
	 * no schemes, or throws while being read or imported. XStream stream errors are turned into -1
	 * silently, while other exceptions are printed first.
	 */
	private int importScheme(String filePath) {
		List<ReportSchemeItem> importList = new ArrayList<ReportSchemeItem>();
		File file = new File(filePath);
		if (!file.exists()) {
			return -1;
		}
		try {
			ReportSchemeUtil.buildImportList(file, importList);
			if (CollectionUtil.isEmpty(importList)) {
				return -1;
			}
			ReportData userScheme = ReportManager.getInstance().getUserReportScheme();
			// Existing names to check against are the user schemes plus the schemes of every
			// non-user group, so imports can clash with system schemes too.
			List<ReportData> oldSchemeList = new ArrayList<ReportData>();
			List<ReportData> userSchemeList = userScheme.getItemList();
			oldSchemeList.addAll(userSchemeList);
			if (!CollectionUtil.isEmpty(inputData)) {
				for (ReportData reportScheme : inputData) {
					if ("用户方案".equals(reportScheme.getName())) {
						continue;
					}
					List<ReportData> schemeItems = reportScheme.getItemList();
					if (CollectionUtil.isEmpty(schemeItems)) {
						continue;
					}
					oldSchemeList.addAll(schemeItems);
				}
			}
			List<ReportSchemeItem> addList = new ArrayList<ReportSchemeItem>();
			Map<ReportSchemeItem, ReportSchemeItem> sysSchemeMap = new HashMap<ReportSchemeItem, ReportSchemeItem>();// key:新方案，value：新方案相同的系统方案
			dealConflict(importList, oldSchemeList, addList, sysSchemeMap);
			return startImport(userScheme, addList, sysSchemeMap);
		} catch (StreamException e) {
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * dealConflict sets the isSystemed flag on an imported scheme as a marker: that scheme matched
	 * a system scheme, which is now deleted, and the flag is reset so the import becomes a user
	 * scheme. A same-named user scheme is replaced by a clone. Otherwise the scheme is appended
	 * and registered in the "用户方案" scheme list. Example: importing A (user A exists) and B (new)
	 * replaces A, adds B, returns 2 and writes the list once.
	 */
	private int startImport(ReportData userScheme, List<ReportSchemeItem> addList,
			Map<ReportSchemeItem, ReportSchemeItem> sysSchemeMap) throws CloneNotSupportedException {
		int count = 0;
		boolean needSaveSchemeList = false;
		ReportData userReportScheme = ReportSchemeUtil.readReportSchemeListByType("用户方案", false, false);
		for (ReportSchemeItem newScheme : addList) {
			if (newScheme.isSystemed()) {
				// The lookup uses the same imported object that dealConflict put into the map.
				ReportSchemeItem sysScheme = sysSchemeMap.get(newScheme);
				ReportSchemeUtil.deleteScheme(sysScheme);
				newScheme.setSystemed(false);
			}
			boolean isReplace = false;
			for (ReportData oldScheme : userScheme.getItemList()) {
				if (!StringUtil.sameStr(oldScheme.getName(), newScheme.getName())) {
					continue;
				}
				userScheme.replaceItem(oldScheme, (ReportData) newScheme.clone());
				count++;
				isReplace = true;
				break;
			}
			if (!isReplace) {
				userScheme.addItem(newScheme);
				ReportSchemeUtil.updateReportSchemeVersion(newScheme);
				addScheme2SchemeList(newScheme, userReportScheme);
				needSaveSchemeList = true;
				count++;
			}
			// Every imported scheme's own file is written, whether it replaced a scheme or was
			// added.
			ReportSchemeUtil.writeReportScheme(newScheme);
		}
		// The scheme list file is rewritten only when at least one new name was added, because
		// replacements do not change it.
		if (needSaveSchemeList) {
			ReportSchemeUtil.writeReportSchemeList(userReportScheme);
		}
		return count;
	}

	/**
	 * Adds a light list entry with only the name, version and "用户方案" remark, not the full scheme.
	 */
	private void addScheme2SchemeList(ReportSchemeItem newScheme, ReportData userReportScheme) {
		ReportSchemeItem scheme = new ReportSchemeItem();
		scheme.setName(newScheme.getName());
		scheme.setVersion(newScheme.getVersion());
		scheme.setRemark("用户方案");
		userReportScheme.addItem(scheme);
	}

	/**
	 * Sorts imported schemes into addList (no name match) and replaceList (the first old scheme
	 * with the same name), and records matches against system schemes in sysSchemeMap. When there
	 * are no existing schemes, everything is added directly.
	 */
	private void dealConflict(List<ReportSchemeItem> importList, List<ReportData> oldSchemeList,
			List<ReportSchemeItem> addList, Map<ReportSchemeItem, ReportSchemeItem> sysSchemeMap) {
		if (CollectionUtil.isEmpty(oldSchemeList)) {
			addList.addAll(importList);
			return;
		}
		List<ReportSchemeItem> replaceList = new ArrayList<ReportSchemeItem>();
		for (ReportSchemeItem imScheme : importList) {
			boolean exist = false;
			for (ReportData oldScheme : oldSchemeList) {
				if (!StringUtil.sameStr(imScheme.getName(), oldScheme.getName())) {
					continue;
				}
				if ((oldScheme instanceof ReportSchemeItem) && ((ReportSchemeItem) oldScheme).isSystemed()) {// 新方案与系统方案相同，改为用户方案，并删除对应的系统方案
					imScheme.setSystemed(true);
					sysSchemeMap.put(imScheme, (ReportSchemeItem) oldScheme);
				}
				replaceList.add(imScheme);
				exist = true;
				break;
			}
			if (!exist) {
				addList.add(imScheme);
			}
		}
		if (CollectionUtil.isEmpty(replaceList)) {
			return;
		}
		ImportSchemeDialog dialog = new ImportSchemeDialog(getShell(), replaceList);
		dialog.setInput(replaceList);
		// Conflicting schemes are imported only if the user confirms the dialog. On cancel they
		// are dropped, while schemes without a conflict are still imported.
		if (dialog.open() == Window.OK) {
			addList.addAll(replaceList);
		}
	}

	private void exportScheme() {
		ReportData selectionScheme = getSelectionScheme();
		if (!(selectionScheme instanceof ReportSchemeItem)) {
			openInformation("请选择要导出的方案！");
			return;
		}
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		fileDialog.setText("导出方案到");
		fileDialog.setOverwrite(true);
		fileDialog.setFilterExtensions(new String[] { "*.schs" });
		fileDialog.setFilterNames(new String[] { "报表方案文件（*.schs）" });
		fileDialog.setFileName(selectionScheme.getName());
		String fileName = fileDialog.open();
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return;
		}
		try {
			// A clone is exported with its system flag cleared, so the file loads as a user scheme
			// while the selected tree item keeps its flag.
			ReportSchemeItem item = (ReportSchemeItem) selectionScheme.clone();
			item.setSystemed(false);
			boolean result = ReportSchemeUtil.exportSchemes(
					CollectionUtil.createList(item),
					fileName);
			// A false result shows no message.
			if (result) {
				openInformation("导出完成！");
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the data of the first selected tree item, or null when nothing is selected; callers
	 * check the type with instanceof.
	 */
	private ReportData getSelectionScheme() {
		TreeItem[] selection = treeViewer.getTree().getSelection();
		if (CollectionUtil.isEmpty(selection)) {
			return null;
		}
		return (ReportData) selection[0].getData();
	}

	private void refresh() {
		// The selection is cleared before refreshing so a removed or replaced node cannot stay
		// selected. The tree is then expanded again because refresh can collapse new nodes.
		treeViewer.getTree().deselectAll();
		treeViewer.refresh();
		treeViewer.expandAll();
	}

	/**
	 * The tool item shows only an icon from ShareIcons, with toolTip as its only text.
	 */
	private ToolItem createToolItem(ToolBar toolBar, String toolTip, String imageName, SelectionAdapter listener) {
		ToolItem toolItem = WidgetFactory.createToolItem(toolBar, "", ShareIcons.getIcons(imageName), listener);
		toolItem.setToolTipText(toolTip);
		return toolItem;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 800 by 600 pixels; the shell style set in the constructor still
		// lets the user resize and maximize it.
		return new Point(800, 600);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("报表方案管理");
	}
}
