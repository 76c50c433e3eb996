/*
 * Shows a resizable dialog that lists the sheets of an Excel workbook with checkboxes and lets the
 * user map each header of the given IXlsRowIdentify to a column of the selected sheet, using one
 * read-only Combo per header. When the dialog area is built, the workbook is read and the sheet
 * grid is filled first. One XlsContent per sheet is then built into contentMap, so the combos can
 * show the current sheet's column choices. Each combo change writes all combo positions back into
 * that sheet's XlsContent index list, so every sheet keeps its own mapping. On import, the checked
 * sheets are validated, headers get their column indexes and rows are identified; ZCJLBReader then
 * imports them into the project under a LockMementoUtil lock, after which the project is
 * recalculated and the project tree refreshed.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.LockMementoUtil;
import com.drametia.atom.shell.adjust.model.BooleanStringColumnModel;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.BooleanStringFilter;
import com.drametia.atom.shell.util.other.Progress;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.special.FXB11Context;
import com.drametia.atom.shell.xls.special.XlsContent;
import com.drametia.atom.shell.xls.special.ZCJLBReader;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 导入Excel至Grid
 */
public class ExcelImportZCHSQDJLBDialog extends CommonDialog  {
	
	/**
	 * Scheme name that ColumnPropertyPersistent reads in createGridPart to generate the grid's
	 * columns.
	 */
	private static final String TABLE_11_SCHEME = "table11GridScheme.xml";
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	
	/**
	 * Sheet names in workbook order, filled by setInput; its first entry becomes the initial
	 * current sheet.
	 */
	private List<String> sheetNames  = new ArrayList<String>();
	private String fileName;
	/**
	 * Loaded in setInput before createMaps reads it; the exit button clears the reference before
	 * cancelling.
	 */
	private Workbook workbook;
	/**
	 * Its headers decide how many combos exist, and at import it identifies the rows once their
	 * column indexes are set.
	 */
	private IXlsRowIdentify xlsRowIdentify;
	
	private Project project;
	
	/**
	 * 导入
	 */
	private Button btnImport;
	/**
	 * 取消
	 */
	private Button btnCancel;
	/**
	 * 是否执行导入操作,Button Cancel
	 */
	private boolean isImported;
	
	/**
	 * One combo per header, in the same order as xlsRowIdentify.getHeaders(); that order lets a
	 * combo's position address both the per-sheet index list and the XlsContent header list.
	 */
	private List<Combo> allCombos = new ArrayList<Combo>();
	/**
	 * Sheet whose mapping the combos currently show and edit; stays null when no workbook was
	 * loaded.
	 */
	private String currentSheetName;

	private Label loadingLabel;
	protected ProgressBar progressBar;
	/**
	 * 前缀字符串
	 */
	private Text escapeStrText;
	
	
	/**
	 * 自动补齐11位清单
	 */
	private Button btnAdd0ForListing;
	/**
	 * Per-sheet content keyed by sheet name, holding headers, cell descriptors, combo item strings
	 * and the saved combo positions.
	 */
	private Map<String, XlsContent> contentMap;
	/**
	 * 过滤条件
	 */
	private Text txtCondition;
	/**
	 * Viewer filter driven by txtCondition; rows it hides get no GridItem, so they are skipped by
	 * checking, reversing and importing.
	 */
	private BooleanStringFilter filter;
	private Button btnCleanQT;
	
	/**
	 * Only stores the inputs and makes the shell resizable; nothing is read until createDialogArea
	 * runs.
	 */
	public ExcelImportZCHSQDJLBDialog(Shell parentShell,String fileName,IXlsRowIdentify xlsRowIdentify,Project project) {
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.fileName = fileName;
		this.xlsRowIdentify = xlsRowIdentify;
		this.project = project;
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns=1;
		layout.makeColumnsEqualWidth = false;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createTopRemark(composite);
		
		// The grid part is built before the combos because it loads the workbook and sheet rows
		// that createMaps reads.
		createGridAndCombos(composite);
		
		// Set here because escapeStrText is created inside createGridAndCombos; doingImport passes
		// this default as the escape string unless the user edits it.
		escapeStrText.setText("T,换");
		return composite;
	}
	/**
	 * Adds the fixed blue instruction line above the grid and combos.
	 */
	private void createTopRemark(Composite composite) {
		Label despLabel = new Label(composite, SWT.NONE);
		GridData gridData = new GridData();
		gridData.verticalIndent = 5;
		despLabel.setLayoutData(gridData);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
		despLabel.setText("【操作说明】根据工程已有清单自动匹配核算清单计量表中清单，然后将核算清单计量表中的工程量设置给工程对应的清单及定额");
	}
	/**
	 * Two columns: the sheet grid on the left, and mapping combos, options and the import/exit
	 * buttons on the right.
	 */
	private void createGridAndCombos(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns =2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createGridAndChooseBtns(composite);
		createSettingAndButtonsComposite(composite);
	}
	/**
	 * 创建右侧选择列Label及Combo,以及导入或取消 按钮 
	 * @param parent
	 */
	private void createSettingAndButtonsComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLabelAndCombo(composite);
		createXRemark(composite);
		//中间空出
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createRightSettingComposite(composite);
		
		// FILL_BOTH makes this composite take the leftover height, pushing the button row to the
		// bottom.
		new HComposite(composite, SWT.NONE).setLayoutData(new GridData(GridData.FILL_BOTH ));
		
		
		
		createImportOrCancelButton(composite);
		// Fills the combos for the sheet chosen in setInput; it must run after createLabelAndCombo
		// has built both the combos and contentMap, and it does nothing when no sheet was loaded.
		setRelatedComboItems(currentSheetName);
	}
	private void createXRemark(Composite composite) {
		Label despLabel = new Label(composite, SWT.NONE);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
		despLabel.setText("注:有红色\"*\"号为必选项。");
		
	}
	/**
	 * Options are read only when the import starts, in doingImport; both checkboxes start checked.
	 */
	private void createRightSettingComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		//自动补齐11位清单
		btnAdd0ForListing = WidgetFactory.createCheckButton(composite, "11位清单前补0", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
			};
		});
		btnAdd0ForListing.setSelection(true);
		//清除费用项表达式
		btnCleanQT = WidgetFactory.createCheckButton(composite, "清除费用项表达式", null);
		btnCleanQT.setSelection(true);
		createFlagPart(composite);
	}
	
	/**
	 * 形如"去除标志 [输入框] 及之后的字符"
	 */
	private void createFlagPart(Composite parent) {
		// Three cells on one row: a leading label, the escape text and a trailing label.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		composite.setLayout(gridLayout);
		
		Label leftLabel = new Label(composite, SWT.BEGINNING);
		leftLabel.setText("去除标志");
		
		escapeStrText = new Text(composite, SWT.BORDER);
		//组合前缀，首字母为T,换 字符串
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = 100;
		escapeStrText.setLayoutData(gd);
		
		new Label(composite, SWT.NONE).setText("及之后的字符");
		
	}
	/**
	 * 创建自动匹配的只读Combo 及其Label
	 * @param parent
	 */
	private void createLabelAndCombo(Composite parent) {
		// Three columns so that each header takes one row: label, combo and required marker.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		List<XlsHeader> headers = this.xlsRowIdentify.getHeaders();
		// With no headers, neither combos nor contentMap are created.
		if(CollectionUtil.isEmpty(headers)) {
			return;
		}
		for (XlsHeader xlsHeader : headers) {
			String title = xlsHeader.getTitle();
			Combo combo = initLabelAndCombo(composite, title,headers);
			allCombos.add(combo);
			combo.setData(title);
		}
		// contentMap needs the grid rows and workbook that setInput loaded earlier in
		// createGridAndCombos.
		createMaps();
		addCombosListener();
	}
	private void addCombosListener() {
		for (Combo combo : allCombos) {
			// Any combo change re-saves the positions of all combos for the current sheet, not
			// only the one that changed.
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ExcelImportZCHSQDJLBDialog.this.getUserDefineIndex();
				}
			});
		}
		
	}
	
	/**
	 * Builds content for every sheet row currently in the grid, so each sheet has its own
	 * XlsContent and index list from the start.
	 */
	private void createMaps() {
		List<String> allSheets = new ArrayList<String>();
		GridItem[] items = this.grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if(data instanceof BooleanStringColumnModel) {
				allSheets.add(((BooleanStringColumnModel) data).getColumnValue());
			}
		}
		this.contentMap = XLSContentUtil.createContentMap(this.xlsRowIdentify, workbook, allSheets, true);
	}
	/**
	 * 初始化自动匹配字段的Label及Combo
	 * @param parent
	 * @param labelText
	 */
	private Combo initLabelAndCombo(Composite parent, String labelText,List<XlsHeader> headers) {
		// Each call adds three cells: a right-aligned label, the combo, and either a red "*" for
		// identity-key or required headers or an empty label, so the next header starts a new row.
		Label label = new Label(parent, SWT.RIGHT);
		label.setText(labelText);
		GridData labelGrid = new GridData(GridData.HORIZONTAL_ALIGN_END);
		labelGrid.verticalIndent = 15;
		label.setLayoutData(labelGrid);
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false,1,1);
		gridData.minimumWidth = 70;
		gridData.verticalIndent = 8;
		combo.setLayoutData(gridData);
		for (XlsHeader xlsHeader : headers) {
			if(labelText == xlsHeader.getTitle()) {
				if(xlsHeader.isIdentityKey() || xlsHeader.isRequired()) {
					Label label1 = new Label(parent, SWT.NONE);
					label1.setText("*");
					label1.setForeground(ResourceManager.getColor(255, 0, 0));
				}else {
					new Label(parent, SWT.NONE);
				}
			}
		}
		return combo;
	}
	
	private void addGridListener() {
		grid.addSelectionListener(new SelectionAdapter() {
			// Only the first selected row counts; switching rows reloads the combos from that
			// sheet's saved positions, while the previous sheet's mapping stays in its XlsContent.
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				GridItem[] selections = grid.getSelection();
				if(selections.length>0) {
					
					GridItem item = selections[0];
					Object data = item.getData();
					if(data instanceof BooleanStringColumnModel) {
						currentSheetName = ((BooleanStringColumnModel) data).getColumnValue();
						setRelatedComboItems(currentSheetName);
					}
				}
			};
		});
	}
	/**
	 * Rebuilds the current sheet's index list from scratch, one entry per combo in allCombos
	 * order; a combo with nothing selected contributes -1.
	 */
	private void getUserDefineIndex() {
		
		XlsContent xlsContent = this.contentMap.get(currentSheetName);
		List<Integer> indexs = xlsContent.getIndexs();
		indexs.clear();
		for (Combo combo : allCombos) {
			indexs.add(combo.getSelectionIndex());
		}
		
	}
	/**
	 * 根据Combo中的选取序号，取得当前Sheet的descriptions，对header进行赋值
	 * @param sheetName
	 */
	private XlsContent getUserDefined(String sheetName,StringBuffer buffer) {
		XlsContent xlsContent = this.contentMap.get(sheetName);
		List<XlsHeader> headers = xlsContent.getHeaders();
		List<CellDescriptor> cellDescriptors = xlsContent.getCellDescriptors();
		List<Integer> indexs = xlsContent.getIndexs();
		
		
		int index = 0;
		for (XlsHeader header : headers) {
			Integer integer = indexs.get(index++);
			// Position 0 counts as "not chosen" only for identity-key or required headers; for
			// other headers it is used like any other position.
			if((header.isIdentityKey() || header.isRequired()) && integer == 0) {
				//必须选项 且 标题行选择序号为0
				String message = String.format("页签:\"%s\"的必选项未选择\n", sheetName);
				buffer.append(message);
				// Returns without identifying rows; headers handled before this one already carry
				// their new column index.
				return xlsContent;
			}
			// The combo position is also used as a position in cellDescriptors, so the descriptor
			// item strings and cellDescriptors must share the same order.
			CellDescriptor cellDescriptor = cellDescriptors.get(integer);
			header.setColumnIndex(cellDescriptor.getColumnIndex());
		}
		// Reached only when every required header has a column.
		this.xlsRowIdentify.identify(xlsContent.getRows(), headers);
		return xlsContent;
	}
	private void setRelatedComboItems(String sheetName) {
		// With no sheet name or no content for it, the combos keep whatever items they had.
		if(StringUtil.isStringEmptyOrNull(sheetName)) {
			return;
		}
		XlsContent xlsContent = this.contentMap.get(sheetName);
		if(xlsContent == null ) {
			return;
		}
		
		List<Integer> indexs = xlsContent.getIndexs();
		String[] items = xlsContent.getDescriptorItems();
		int index = 0;
		for (Combo combo : this.allCombos) {
			// Every combo gets the same item list; only the restored selection differs.
			combo.setItems(items);
			// The index list needs at least as many entries as there are combos.
			combo.select(indexs.get(index));
			index++;
		}
		
	}
	private void createImportOrCancelButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.END, true, true));

		//导入
		btnImport = new Button(composite, SWT.NONE);
		//在右底部的位置
		btnImport.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL,true,false,1,1));
		btnImport.setText("导入");
		btnImport.setImage(ShareIcons.getIcons("import.gif"));
		btnImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only rows visible through the filter are considered, even if hidden rows are
				// checked.
				List<String> checkedSheetNames = getCheckedSheetNames();
				if(CollectionUtil.isEmpty(checkedSheetNames)) {
					DialogAssistant.openInfomation("请先选择一个要导入的页签");
					return;
				}
				startImport(checkedSheetNames);
			}
		});
		//退出
		btnCancel = new Button(composite, SWT.NONE);
		btnCancel.setText("退出");
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Drops the workbook reference before cancelPressed closes the dialog.
				workbook = null;
				cancelPressed();
			}
		});
	}
	protected void startImport(List<String> checkedSheetNames) {
		StringBuffer buffer = new StringBuffer();
		List<XlsContent> xlsContents = getXlsContents(checkedSheetNames, buffer);
		// A validation message from any checked sheet stops the import before the lock or progress
		// bar is touched; all messages are shown together.
		if(!StringUtil.isStringEmptyOrNull(buffer.toString())) {
			openInformation(buffer.toString());
			return;
		}
		// While true, close() refuses to close, so the dialog cannot be dismissed mid-import; the
		// finally block resets it even if the import throws.
		this.isImported = true;
		loadingLabel.setText("正在加载");
		progressBar.setVisible(true);
		Progress progress = new Progress(progressBar);
		progressBar.setSelection(progressBar.getMinimum());
		
		String result;
		try {
			result = doImport(progress,xlsContents);
		} finally {
			this.isImported = false;
		}
		// Reached only when doImport returns normally; okPressed can then close the dialog because
		// isImported is false again.
		progress.clearProgress();
		afterImport(result);
		this.okPressed();
	}
	private String doImport(Progress progress, List<XlsContent> xlsContents) {
		String result = null;
		// The lock state is opened for the import and restored in finally, whatever the outcome.
		LockMementoUtil lock = new LockMementoUtil(project);
		lock.openLockStatus();
		try {
			result = doingImport(progress, xlsContents);
		}finally {
			lock.restoreStatus();
		}
		return result;
	}
	private String doingImport(Progress progressTool, List<XlsContent> xlsContents) {
		// An empty list yields null, which afterImport reports as a failed import.
		if(CollectionUtil.isEmpty(xlsContents)) {
			return null;
		}
		// Options are taken from the widgets at this moment, not when they are toggled.
		FXB11Context b11Context = new FXB11Context();
		b11Context.setFixWidth11Listing(this.btnAdd0ForListing.getSelection());
		b11Context.setClearQTFees(this.btnCleanQT.getSelection());
		b11Context.setEscapeStr(this.escapeStrText.getText());
		ZCJLBReader reader = new ZCJLBReader();
		reader.setProgressTool(progressTool);
		return reader.importData(this.project, xlsContents,b11Context);
	}
	/**
	 * @param checkedSheetNames
	 */
	private List<XlsContent> getXlsContents(List<String> checkedSheetNames,StringBuffer buffer) {
		List<XlsContent> xlsContents = new ArrayList<XlsContent>();
		// Every checked sheet is processed even after a failure, so buffer collects one message
		// for each sheet lacking a required column.
		for (String sheetName : checkedSheetNames) {
			XlsContent xlsContent = getUserDefined(sheetName,buffer);
			xlsContents.add(xlsContent);
		}
		if(!StringUtil.isStringEmptyOrNull(buffer.toString())) {
			return xlsContents;
		}
		return xlsContents;
	}
	private List<String> getCheckedSheetNames() {
		// Uses grid items, so filtered-out sheets are never returned.
		GridItem[] items = this.grid.getItems();
		List<String> checkedSheetNames = new ArrayList<>();
		for (GridItem item : items) {
			Object data = item.getData();
			if(!(data instanceof BooleanStringColumnModel)) {
				continue;
			}
			BooleanStringColumnModel model = (BooleanStringColumnModel) data;
			if(model.isChecked()) {
				checkedSheetNames.add(model.getColumnValue());
			}
		}
		return checkedSheetNames;
	}
	/**
	 * 导入结束操作
	 * @param result
	 */
	protected void afterImport(String result) {
		// A null or empty reader result means failure; the project is recalculated and the tree
		// refreshed only on success.
		if(!StringUtil.isStringEmptyOrNull(result)) {			
			progressBar.setVisible(false);
			this.project.calc();
			ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
			// Without an active project detail view, only the message is shown.
			if(view != null) {
				ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
				projectTreeComposite.refreshTree();
				projectTreeComposite.refresh();
			}
			DialogAssistant.openInfomation(result);
		}else {
			DialogAssistant.openInfomation("导入失败，未能导入数据");
		}
	}
	private void setInput() {
		// With no file name or a missing file, the grid stays empty, sheetNames stays empty and
		// currentSheetName stays null.
		if(StringUtil.isStringEmptyOrNull(fileName)) {
			this.gridTreeViewer.setInput(null);
			return;
		}
		File file = new File(fileName);
		if(!file.exists()) {
			this.gridTreeViewer.setInput(null);
			return;
		}
		try {
			readExcel(fileName);
			String[] sheets = HSSFUtil.getSheetNamesInWorkbook(workbook);
			for (String sheetName : sheets) {
				sheetNames.add(sheetName);
			}
			List<BooleanStringColumnModel> models = new ArrayList<BooleanStringColumnModel>();
			for (String sheetName : sheets) {
				BooleanStringColumnModel model = new BooleanStringColumnModel();
				// Every sheet starts checked.
				model.setChecked(true);
				model.setColumnValue(sheetName);
				models.add(model);
			}
			gridTreeViewer.setInput(models);
			// Needs at least one sheet; currentSheetName is set directly because the selection
			// listener is added only after setInput, and a programmatic select does not fire it.
			currentSheetName = sheetNames.get(0);
			grid.select(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void readExcel(String fileName) throws IOException {
		workbook = HSSFUtil.getWorkbook(fileName);
	}

	private void createGridAndChooseBtns(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createToolItemsAndFilter(composite);
		createGridPart(composite);
	}
	private void createToolItemsAndFilter(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		layout.marginTop = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createToolItems(composite);
		createFilterPart(composite);
	}
	
	private void createFilterPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns =2;
		layout.marginLeft = 10;
		layout.horizontalSpacing = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblSearch = new Label(composite,SWT.NONE);
		lblSearch.setText("过滤");
		lblSearch.setForeground(ColorUtils.COLOR_BLUE);
		txtCondition = new Text(composite,SWT.BORDER);
		txtCondition.setText("");
		txtCondition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCondition.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				search();
			}
		});
	}
	private void createToolItems(Composite parent) {
		ToolBar tb = WidgetFactory.createToolBar(parent);
		WidgetFactory.createToolItem(tb, "全选", buildSelectAllSelectionAdapter());
		WidgetFactory.createToolItem(tb, "全不选", buildUnSelectAllSelectionAdapter());
		WidgetFactory.createToolItem(tb, "反选", buildReverseSelectionAdapter());
	}

	private SelectionListener buildReverseSelectionAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				reChoose();
			}
		};
	}

	private SelectionListener buildUnSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chooseAll(false);
			};
		};
	}

	private SelectionListener buildSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chooseAll(true);
			};
		};
	}
	/**
	 * Affects only rows visible through the filter; refresh redraws their check state.
	 */
	protected void chooseAll(boolean isChooseAll) {
		GridItem[] items = this.grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if(data instanceof BooleanStringColumnModel) {
				((BooleanStringColumnModel) data).setChecked(isChooseAll);
			}
		}
		this.gridTreeViewer.refresh();
	}
	/**
	 * Toggles each visible row independently, so checked rows become unchecked and the reverse.
	 */
	protected void reChoose() {
		GridItem[] items = this.grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if(data instanceof BooleanStringColumnModel) {
				BooleanStringColumnModel model = (BooleanStringColumnModel) data;
				model.setChecked(!model.isChecked());
			}
		}
		this.gridTreeViewer.refresh();
	}
	
	private void createGridPart(Composite parent) {
		// GridTreeViewer with multi-selection; only the first selected row drives the combos.
		gridTreeViewer = new GridTreeViewer(parent,SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(TABLE_11_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		generator.generateColumns();
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		generator.registDataViewer(BooleanStringColumnModel.class, new Importb11DataViewer());
		if(filter == null) {
			filter = new BooleanStringFilter();
		}
		// The filter is attached before setInput, so the first rendering already passes through
		// it.
		gridTreeViewer.addFilter(filter);
		//设置输入
		setInput();
		//添加监听
		addGridListener();
	}
	/**
	 * 过滤
	 */
	private void search() {
		// Guards against edits to the filter text before the viewer and filter exist.
		if(this.filter == null || this.gridTreeViewer == null) {
			return;
		}
		filter.addSearchInfo(txtCondition.getText().trim());
		// Clears the grid selection, though currentSheetName and the combos keep the last sheet.
		grid.deselectAll();
		this.gridTreeViewer.refresh();
	}
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gridLayout =new GridLayout(3,false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));

		loadingLabel = new Label(composite, SWT.NONE);
		
		label = new Label(composite, SWT.VERTICAL | SWT.SEPARATOR);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.heightHint = 20;
		label.setLayoutData(gridData);
		
		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setVisible(false);
		return composite;
	}
	@Override
	public boolean close() {
		// Refuses to close while an import is running.
		if(this.isImported) {
			return false;
		}
		return super.close();
	}
	@Override
	protected Point getInitialSize() {
		return new Point(900, 600);
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入核算清单计量表(中昌)");
	}
}
