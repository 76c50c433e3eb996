/*
 * Shows a dialog that opens an Excel workbook, lists its sheets in a checkable grid, and lets the
 * user map each header from the IXlsRowIdentify to a column of the current sheet through one combo
 * per header. The workbook is read while the grid is built. createMaps then keys one XlsContent
 * per sheet name, and the combos read and write the index list of whichever sheet is current. On
 * import, each checked sheet's combo choices become header column indexes and its rows are
 * identified. FXB11Reader then imports them into the project under a temporarily opened lock,
 * using options from the check boxes, the escape text and the quota spec combo.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.LockMementoUtil;
import com.drametia.atom.shell.adjust.model.BooleanStringColumnModel;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.util.grid.BooleanStringFilter;
import com.drametia.atom.shell.util.other.Progress;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.special.FXB11Context;
import com.drametia.atom.shell.xls.special.FXB11Reader;
import com.drametia.atom.shell.xls.special.XlsContent;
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
 * 导入11分析表对话框
 */
public class ExcelImportTable11Dialog extends CommonDialog {
	/**
	 * Scheme file read through ColumnPropertyPersistent to generate the sheet grid's columns.
	 */
	private static final String TABLE_11_SCHEME = "table11GridScheme.xml";

	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	private Point location;
	/**
	 * Sheet names in workbook order, filled by setInput; the first one becomes the initial current
	 * sheet.
	 */
	private List<String> sheetNames = new ArrayList<String>();

	private String fileName;

	/**
	 * Loaded once in setInput and read by createMaps; set to null when the exit button is pressed.
	 */
	private Workbook workbook;

	private IXlsRowIdentify xlsRowIdentify;

	private Project project;
	private Button btnImport;
	private Button btnCancel;
	/**
	 * True only while startImport runs the import, so close() refuses to close the dialog during
	 * that time.
	 */
	private boolean isImported;
 
	/**
	 * One combo per header, in header order, each carrying its header title as widget data; a
	 * combo's position in this list is the position it reads and writes in a sheet's index list.
	 */
	private List<Combo> allCombos = new ArrayList<Combo>();

	/**
	 * Sheet whose mapping the combos currently show and edit; set by setInput and by grid
	 * selection.
	 */
	private String currentSheetName;

	private Label loadingLabel;

	protected ProgressBar progressBar;
	private Text escapeStrText;

	private Button btnNotChangeQuotaProp;
	private Button btnAdd0ForListing;
	private QuotaDBComposite quotaDbComposite;
	/**
	 * Keyed by sheet name; built once by createMaps after the grid has been filled.
	 */
	private Map<String, XlsContent> contentMap;
	private Text txtCondition;
	private BooleanStringFilter filter;
	

	/**
	 * Only stores the inputs; the workbook is read later, when the dialog area is created. RESIZE
	 * is added to the shell style so the dialog can be resized.
	 */
	public ExcelImportTable11Dialog(Shell parentShell, String fileName, IXlsRowIdentify xlsRowIdentify, Project project) {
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
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTopRemark(composite);

		// 添加Grid
		createGridAndCombos(composite);
		// Default escape text, set here because escapeStrText exists only once createGridAndCombos
		// has built the settings panel.
		escapeStrText.setText("T,换");

		return composite;
	}

	private void createTopRemark(Composite composite) {
		Label despLabel= new Label(composite, SWT.NONE);
		GridData gridData = new GridData();
		gridData.verticalIndent = 5;
		despLabel.setLayoutData(gridData);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.NONE));
		despLabel.setText("【操作说明】根据工程已有清单自动查找分析表中相应清单，自动套用该清单下的定额");
	}

	private void createGridAndCombos(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Must run before the settings panel, because it reads the workbook and fills the grid,
		// and createLabelAndCombo then uses both through createMaps.
		createGridAndChooseBtns(composite);

		createSettingAndButtonsComposite(composite);
	}

	private void createSettingAndButtonsComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

		createLabelAndCombo(composite);
		createXRemark(composite);
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createRightSettingComposite(composite);

		new HComposite(composite, SWT.NONE)
				.setLayoutData(new GridData(GridData.FILL_BOTH));
		createImportOrCancelButton(composite);
		// Fills the freshly built combos with the current sheet's descriptor items and stored
		// selections.
		setRelatedComboItems(currentSheetName);
	}

	private void createXRemark(Composite composite) {
		Label despLabel= new Label(composite, SWT.NONE);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.NONE));
		despLabel.setText("注:有红色\"*\"号为必选项。");
	}

	private void createRightSettingComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		// Both check boxes start selected and are read only when the import runs, so their
		// listeners do nothing.
		btnAdd0ForListing = WidgetFactory.createCheckButton(composite, "11位清单前补0", new SelectionAdapter() {
			
		});
		btnNotChangeQuotaProp = WidgetFactory.createCheckButton(composite, "套定额不改名称单位", new SelectionAdapter() {
			
		});
		btnAdd0ForListing.setSelection(true);
		btnNotChangeQuotaProp.setSelection(true);
		
		createFlagPart(composite);
		createQuotaSpec(composite);
		createRemarkPart(composite);
	}

	private void createRemarkPart(Composite composite) {
		Label despLabel = new Label(composite, SWT.NONE);
		despLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.NONE));
		despLabel.setText("注:如果定额库中没有该定额，则识别为补充定额。 如果Excel\n中包含未购买专业定额，未购买专业定额超过20条后将识别为补充\n定额。");
		despLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,false, 2,1));
	}

	private void createFlagPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		composite.setLayout(gridLayout);
		Label leftLabel = new Label(composite, SWT.DRAG);
		leftLabel.setText("去除标志");
		escapeStrText = new Text(composite, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = 100;
		escapeStrText.setLayoutData(gd);
		new Label(composite, SWT.NONE).setText("及之后的字符");
	}

	private void createQuotaSpec(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		composite.setLayout(gridLayout);
		Label specialLabel = new Label(composite, SWT.DRAG);
		specialLabel.setText("类1-1定额专业为:");
		// Selection changes need no handling here, because the chosen spec is read only in
		// doingImport.
		quotaDbComposite = new QuotaDBComposite(composite, SWT.NONE) {
			@Override
			public void doSelectionChange() {
				// 不需要处理
			}
		};
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.widthHint = 140;
		quotaDbComposite.setLayoutData(gridData);
		quotaDbComposite.setInput(QuotaDefSingleton.getQuota02Specs());
		quotaDbComposite.getTableCombo().setVisibleItemCount(6);
		// Preselects the first spec from QuotaDefSingleton.getQuota02Specs, so a spec is selected
		// before the user touches the combo.
		quotaDbComposite.selectItem(0);
	}

	private void createLabelAndCombo(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// With no headers, no combos are built and createMaps is skipped.
		List<XlsHeader> headers = xlsRowIdentify.getHeaders();
		if (CollectionUtil.isEmpty(headers)) {
			return;
		}

		for (XlsHeader xlsHeader : headers) {
			String title = xlsHeader.getTitle();
			Combo combo = initLabelAndCombo(composite, title, headers);
			allCombos.add(combo);
			combo.setData(title);
		}
		// Runs after the combo loop; the maps are built from the grid rows, so setInput must
		// already have filled the grid.
		createMaps();
		addCombosListener();
	}

	private void addCombosListener() {
		for (Combo combo : allCombos) {
			// Any combo change rewrites the current sheet's whole index list, not just the entry
			// for that combo.
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getUserDefineIndex();
				}
			});
		}
	}

	private void createMaps() {
		// Collects the sheet name of every row the grid holds at creation time.
		List<String> allSheets = new ArrayList<>();
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof BooleanStringColumnModel) {
				allSheets.add(((BooleanStringColumnModel) data).getColumnValue());
			}
		}
		// Gives each sheet name its own XlsContent, so selecting a sheet lets the combos switch to
		// that sheet's items and indexes.
		contentMap = XLSContentUtil.createContentMap(xlsRowIdentify, workbook, allSheets, true);
	}

	/**
	 * 初始化Lable和Combo控件
	 * 
	 * @param composite
	 * @param labelText
	 * @param headers
	 * @return
	 */
	private Combo initLabelAndCombo(Composite composite, String labelText, List<XlsHeader> headers) {
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(labelText);
		GridData g3 = new GridData(GridData.HORIZONTAL_ALIGN_END);
		g3.verticalIndent = 15;
		label.setLayoutData(g3);

		// Read-only, so the user can only pick one of the sheet's descriptor items; the items are
		// filled in later by setRelatedComboItems.
		Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.minimumWidth = 70;
		gridData.verticalIndent = 8;
		combo.setLayoutData(gridData);

		// Adds the third cell of the row, found by matching the header title: a red star for an
		// identity-key or required header, or otherwise an empty label that keeps the three-column
		// layout aligned.
		for (XlsHeader xlsHeader : headers) {
			if (labelText != xlsHeader.getTitle()) {
				continue;
			}
			if (xlsHeader.isIdentityKey() || xlsHeader.isRequired()) {
				final Label starLabel = new Label(composite, SWT.NONE);
				starLabel.setText("*");
				starLabel.setForeground(ResourceManager.getColor(255, 0, 0));
			} else {
				new Label(composite, SWT.NONE);
			}
		}

		return combo;
	}

	private void addGridListener() {
		grid.addSelectionListener(new SelectionAdapter() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected row decides the current sheet; switching sheets reloads
				// every combo with that sheet's items and stored indexes.
				super.widgetSelected(e);
				GridItem[] selections = grid.getSelection();
				if (selections.length > 0) {
					GridItem item = selections[0];
					Object data = item.getData();
					if (data instanceof BooleanStringColumnModel) {
						currentSheetName = ((BooleanStringColumnModel) data).getColumnValue();
						setRelatedComboItems(currentSheetName);
					}
				}
			}
		});
	}

	/**
	 * Example: with three combos showing selections 0, 2 and 1, the current sheet's list becomes
	 * [0, 2, 1]. The list is cleared first, so its size stays equal to the combo count.
	 */
	private void getUserDefineIndex() {
		XlsContent xlsContent = contentMap.get(currentSheetName);
		List<Integer> indexs = xlsContent.getIndexs();
		indexs.clear();
		for (Combo combo : allCombos) {
			indexs.add(combo.getSelectionIndex());
		}
	}

	/**
	 * Walks the headers and the index list in step, by position, and writes each chosen column
	 * into the matching header before identifying rows.
	 */
	private XlsContent getUserDefined(String sheetName, StringBuffer buffer) {
		XlsContent xlsContent = contentMap.get(sheetName);
		List<XlsHeader> headers = xlsContent.getHeaders();
		List<CellDescriptor> cellDescriptors = xlsContent.getCellDescriptors();
		List<Integer> indexs = xlsContent.getIndexs();

		int index = 0;
		for (XlsHeader header : headers) {
			Integer integer = indexs.get(index++);
			// Index 0 on an identity-key or required header counts as not chosen: a message naming
			// the sheet is appended, and the content is returned without identification.
			if ((header.isIdentityKey() || header.isRequired()) && integer == 0) {
				String message = String.format("页签:\"%s\"的必选项未选择\n", sheetName);
				buffer.append(message);
				return xlsContent;
			}

			// Example: index 2 takes the column index of cell descriptor 2 and stores it on this
			// header.
			CellDescriptor cellDescriptor = cellDescriptors.get(integer);
			header.setColumnIndex(cellDescriptor.getColumnIndex());
		}

		// Reached only when every header passed the required check.
		xlsRowIdentify.identify(xlsContent.getRows(), headers);
		return xlsContent;
	}

	/**
	 * 因为excel的列是多sheet版本，这里设置combo的时候应该知道哪一个是活动的sheet
	 * 
	 * @param activeText
	 */
	private void setRelatedComboItems(String activeText) {
		// Nothing is loaded for an empty name or for a sheet that has no entry in contentMap.
		if (StringUtil.isStringEmptyOrNull(activeText)) {
			return;
		}
		XlsContent xlsContent = contentMap.get(activeText);
		if (xlsContent == null) {
			return;
		}
		List<Integer> indexs = xlsContent.getIndexs();
		String[] items = xlsContent.getDescriptorItems();
		int index = 0;
		// Every combo gets the same descriptor item list; the n-th combo then selects the n-th
		// stored index.
		for (Combo combo : allCombos) {
			combo.setItems(items);
			combo.select(indexs.get(index++));
		}
	}

	private void createImportOrCancelButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalAlignment = SWT.RIGHT;
		gridData.verticalAlignment = SWT.END;
		composite.setLayoutData(gridData);

		btnImport = new Button(composite, SWT.NONE);
		btnImport.setLayoutData(new GridData(SWT.RIGHT,SWT.FILL,true,false,1,1));
		btnImport.setText("导入");
		btnImport.setImage(ShareIcons.getIcons("import.gif"));
		btnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The import needs at least one checked sheet; the highlighted grid row does not
				// count as checked.
				List<String> checkedSheetNames = getCheckedSheetNames();
				if (CollectionUtil.isEmpty(checkedSheetNames)) {
					DialogAssistant.openInfomation("请先选择一个要导入的页签");
					return;
				}
				startImport(checkedSheetNames);
			}
		});

		btnCancel = new Button(composite, SWT.NONE);
		btnCancel.setText("退出");
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops the workbook reference before closing.
				workbook = null;
				cancelPressed();
			}
		});
	}

	protected void startImport(List<String> checkedSheetNames) {

		// Collects mapping errors from every checked sheet; if there are any, they are shown
		// together and nothing is imported.
		StringBuffer buffer = new StringBuffer();
		List<XlsContent> xlsContents = getXlsContents(checkedSheetNames, buffer);
		if (!StringUtil.isStringEmptyOrNull(buffer.toString())) {
			this.openInformation(buffer.toString());
			return;
		}

		// Set before the import so that close() returns false until the finally block clears it;
		// it is cleared even when the import throws.
		isImported = true;
		loadingLabel.setText("正在加载");
		progressBar.setVisible(true);
		Progress progress = new Progress(progressBar);
		progressBar.setSelection(progressBar.getMinimum());
		String result;
		try {
			result = doImport(progress, xlsContents);
		} finally {
			isImported = false;
		}
		progress.clearProgress();
		afterImport(result);
		// The flag is already false here, so the close triggered by okPressed is allowed.
		this.okPressed();
	}

	/**
	 * 锁定导入
	 * 
	 * @param progress
	 * @param xlsContents
	 * @return
	 */
	private String doImport(Progress progress, List<XlsContent> xlsContents) {
		String result = null; // 导入结果信息
		// Opens the project's lock status for the import; the finally block restores it even if
		// the reader throws.
		LockMementoUtil lock = new LockMementoUtil(project);
		lock.openLockStatus();// 打开锁开关

		try {
			result = doingImport(progress, xlsContents);

		} finally {
			lock.restoreStatus(); // 恢复锁状态
		}
		return result;
	}

	private String doingImport(Progress progressTool, List<XlsContent> xlsContents) {
		// No contents means no import and a null result, which afterImport reports as a failure.
		if (CollectionUtil.isEmpty(xlsContents)) {
			return null;
		}

		FXB11Context b11Context = new FXB11Context();
		// The check box is phrased as keeping name and unit, so its selection is negated for the
		// context.
		b11Context.setChangeQuotaProp(!btnNotChangeQuotaProp.getSelection());
		b11Context.setFixWidth11Listing(btnAdd0ForListing.getSelection());
		// Holds the default set in createDialogArea unless the user edited it.
		b11Context.setEscapeStr(escapeStrText.getText());
		// Turns the spec chosen in the combo into its quota database code.
		b11Context.setSpecialSpec(QuotaDefSingleton.getQuotaDBCode(quotaDbComposite.getSelect()));

		FXB11Reader reader = new FXB11Reader();
		reader.setProgressTool(progressTool);
		return reader.importData(project, xlsContents, b11Context);
	}

	private List<XlsContent> getXlsContents(List<String> checkedSheetNames, StringBuffer buffer) {
		List<XlsContent> xlsContents = new ArrayList<XlsContent>();
		for (String sheetName : checkedSheetNames) {
			// Every checked sheet is added even when its mapping failed; the caller checks the
			// buffer before using the list.
			XlsContent xlsContent = getUserDefined(sheetName, buffer);
			xlsContents.add(xlsContent);
		}

		if (!StringUtil.isStringEmptyOrNull(buffer.toString())) {
			return xlsContents;
		}
		return xlsContents;
	}

	/**
	 * Reads the checked flags of the row models, not the grid selection.
	 */
	private List<String> getCheckedSheetNames() {
		GridItem[] items = grid.getItems();
		List<String> checkedSheetNames = new ArrayList<String>();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof BooleanStringColumnModel) {
				BooleanStringColumnModel model = ((BooleanStringColumnModel) data);
				if (model.isChecked()) {
					checkedSheetNames.add(model.getColumnValue());
				}
			}
		}
		return checkedSheetNames;
	}

	/**
	 * 导入结束后的处理
	 * 
	 * @param result
	 */
	protected void afterImport(String result) {

		// A non-empty result means data was imported: the project is recalculated and the active
		// project tree refreshed before the result is shown.
		if (!StringUtil.isStringEmptyOrNull(result)) {
			progressBar.setVisible(false);

			this.project.calc();
			ProjectDetailView view = ProjectViewUtils
					.getActiveProjectDetailView();
			if (view != null) {
				ProjectTreeComposite projectTreeComposite = view
						.getProjectTreeComposite();
				projectTreeComposite.refreshTree();
				projectTreeComposite.refresh();
			}
			DialogAssistant.openInfomation(result);
		} else {
			DialogAssistant.openInfomation("导入失败，未能导入数据");
		}
	}

	private void setInput() {
		// With no file name or a missing file, the grid gets no input and workbook stays null.
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			gridTreeViewer.setInput(null);
			return;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			gridTreeViewer.setInput(null);
			return;
		}

		try {
			// An IOException is only printed, leaving the grid without input.
			readExcel(fileName);
			String[] sheets = HSSFUtil.getSheetNamesInWorkbook(workbook);
			for (String name : sheets) {
				sheetNames.add(name);
			}
			// Builds one unchecked row model per sheet, in workbook order.
			List<BooleanStringColumnModel> models = new ArrayList<BooleanStringColumnModel>();
			for (String sheetName : sheets) {
				BooleanStringColumnModel model = new BooleanStringColumnModel();
				model.setChecked(false);
				model.setColumnValue(sheetName);
				models.add(model);
			}
			gridTreeViewer.setInput(models);

			// The first sheet becomes current and its grid row is selected, so the combos start on
			// that sheet.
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
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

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
		layout.numColumns = 2;
		layout.marginLeft = 10;
		layout.horizontalSpacing = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblSearch = new Label(composite, SWT.NONE);
		lblSearch.setText("过滤");
		lblSearch.setForeground(ColorUtils.COLOR_BLUE);
		txtCondition = new Text(composite, SWT.BORDER);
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
		WidgetFactory.createToolItem(tb, "全选",
				buildSelectAllSelectionAdapter());

		WidgetFactory.createToolItem(tb, "全不选",
				buildUnSelectAllSelectionAdapter());
		WidgetFactory.createToolItem(tb, "反选", buildReverseSelectionAdapter());
	}

	private SelectionListener buildReverseSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reChoose();
			}
		};
	}

	private SelectionListener buildUnSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseAll(false);
			}
		};
	}

	private SelectionListener buildSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseAll(true);
			}
		};
	}

	/**
	 * Changes the row models directly, then refreshes the viewer so the check cells redraw.
	 */
	protected void chooseAll(boolean isChooseAll) {
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof BooleanStringColumnModel) {
				((BooleanStringColumnModel) data).setChecked(isChooseAll);
			}
		}
		gridTreeViewer.refresh();
	}

	/**
	 * Flips each row's checked flag on its own, then refreshes the viewer.
	 */
	protected void reChoose() {
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof BooleanStringColumnModel) {
				BooleanStringColumnModel model = ((BooleanStringColumnModel) data);
				model.setChecked(!model.isChecked());
			}
		}
		gridTreeViewer.refresh();
	}

	private void createGridPart(Composite parent) {
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Columns come from the persisted scheme file rather than from code.
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(TABLE_11_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer,
				gridProperty);
		generator.generateColumns();

		gridTreeViewer.setContentProvider(new CommonContentProvider());

		// BooleanStringColumnModel rows are rendered through Importb11DataViewer.
		generator.registDataViewer(BooleanStringColumnModel.class,
				new Importb11DataViewer());
		// The filter is created once and kept, so search() can update it later.
		if (filter == null) {
			filter = new BooleanStringFilter();
		}
		gridTreeViewer.addFilter(filter);
		// Runs only after the content provider and filter are in place, because it hands the row
		// models to the viewer.
		setInput();
		addGridListener();
	}

	private void search() {
		if (filter == null || gridTreeViewer == null) {
			return;
		}
		// Gives the trimmed text to the filter, clears the selection and refreshes so the filter
		// is applied again.
		filter.addSearchInfo(txtCondition.getText().trim());

		grid.deselectAll();

		gridTreeViewer.refresh();

	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3,
				1));
		loadingLabel = new Label(composite, SWT.NONE);
		label = new Label(composite, SWT.SEPARATOR | SWT.VERTICAL);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		gridData.heightHint = 20;
		label.setLayoutData(gridData);
		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		progressBar.setVisible(false);
		return composite;
	}

	@Override
	public boolean close() {
		// Refuses to close while an import is running.
		if (isImported) {
			return false;
		}
		return super.close();
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 900 by 600 pixels.
		Point p = new Point(900, 600);

		return p;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入表11单价分析表(已有清单)");
	}
}
