/*
 * Drives an SWT dialog that loads an Excel workbook, lets the user pick a sheet and map each
 * expected header to a sheet column, then imports the sheet's rows. Choosing a file reads the
 * workbook, fills the sheet combo, builds one column combo per header and reads every row of the
 * first sheet into currentRows. Each time the sheet combo's text changes, the column combos are
 * rebuilt from that sheet's header cells and pre-selected by guessColumns. Import checks that
 * required headers are mapped, lets xlsRowIdentify tag the rows with the chosen mapping, and
 * passes them to importFromExcel. While this runs, isImported keeps the dialog from closing.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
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

public class CommonExcelImportDialog extends CommonDialog {
	private IXlsRowIdentify xlsRowIdentify;
	/**
	 * Maps each header title to its column combo, so headers can be looked up by title during
	 * guessing and validation.
	 */
	private Map<String, Combo> comboMap = new HashMap<String, Combo>();
	/**
	 * Holds the same combos as comboMap, in header order, so every combo can be refilled or read
	 * in turn.
	 */
	private List<Combo> allCombos = new ArrayList<Combo>();

	protected BaseItem baseItem;

	private Combo sheetNameCombo;
	private String excelFileName;
	private Workbook workbook;
	private Button importButton;
	private Button cancelButton;
	private Button separateSpecButton;

	private Label loadingLabel;// 加载中
	protected ProgressBar progressBar;// 导入过程进度条

	/**
	 * While true, close() returns false, so the window cannot be closed in the middle of an
	 * import.
	 */
	private boolean isImported;// 如果正在导入，则不能点取消和红叉

	protected final HeaderAnalyzer analyzer = new HeaderAnalyzer();

	/**
	 * Holds the header cells found in the current sheet, with a blank entry at index 0. Combo
	 * index i therefore refers to cellDescriptors.get(i).
	 */
	private List<CellDescriptor> cellDescriptors;
	private List<XlsHeader> headers = new ArrayList<XlsHeader>();

	private List<XlsRow> currentRows = new ArrayList<XlsRow>();
	private Sheet currentSheet;

	public CommonExcelImportDialog(Shell parentShell, BaseItem current, IXlsRowIdentify xlsRowIdentify) {
		super(parentShell);
		this.baseItem = current;
		this.xlsRowIdentify = xlsRowIdentify;
		// Builds the dialog's own header list from getCopy results, and every combo and check in
		// the dialog works from that list.
		initHeadersFrom(xlsRowIdentify);
	}

	public CommonExcelImportDialog(Shell parentShell, IXlsRowIdentify xlsRowIdentify) {
		super(parentShell);
		this.xlsRowIdentify = xlsRowIdentify;
		initHeadersFrom(xlsRowIdentify);
	}

	private void initHeadersFrom(IXlsRowIdentify identify) {
		for (XlsHeader xlsHeader : identify.getHeaders()) {
			headers.add(xlsHeader.getCopy());
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入Excel");
		newShell.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Cancels Escape traversal so the key cannot close the dialog.
				if (e.character == SWT.ESC) {
					e.doit = false;
				}
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Three columns per row: a label, a control, and a third cell for the required marker or
		// an empty filler. Every row builder adds exactly three cells.
		GridLayout layout = new GridLayout(3, false);
		layout.marginTop = 8;
		container.setLayout(layout);

		createExcelSource(container);
		createExcelSheet(container);
		createHeaderComposite(container);
		// Hook for subclasses to add extra rows, such as createSeparateSpecification; empty here.
		createOtherComoposite(container);
		createImportOrCancelButton(container);
		// Registered last so that every column combo exists before sheet-name changes can trigger
		// a refill.
		initSheetNameComboEvent();

		return container;
	}

	protected void createOtherComoposite(Composite container) {

	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Replaces the standard button bar with a separator, a loading label and a progress bar
		// that stays hidden until an import starts. The import and cancel buttons live in the
		// dialog area instead.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);

		Label label = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));

		loadingLabel = new Label(composite, SWT.NONE);

		label = new Label(composite, SWT.SEPARATOR | SWT.VERTICAL);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.heightHint = 20;
		label.setLayoutData(gridData);

		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setVisible(false);

		return composite;
	}

	/**
	 * Each header gets a label, a combo and a marker cell. The combo's data holds the title so
	 * getUserDefined can find the header again.
	 */
	public void createHeaderComposite(Composite container) {
		if (CollectionUtil.isEmpty(headers))
			return;

		for (XlsHeader xlsHeader : headers) {
			String title = xlsHeader.getTitle();
			Combo combo = initLabelAndCombo(container, title);
			comboMap.put(title, combo);
			allCombos.add(combo);
			combo.setData(title);
		}
	}

	/**
	 * @wbp.parser.internalMethod
	 */
	private void createExcelSource(Composite container) {
		Label label = new Label(container, SWT.NONE);
		label.setText("Excel文件");
		label.setLayoutData(createLabelLayoutData());

		Button button = new Button(container, SWT.NONE);
		button.setText("选择文件…");

		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// After a file is chosen, the sheet list is set again, the first sheet is selected
				// and its rows are loaded.
				selectExcelFile();
				sheetNameCombo.setItems(HSSFUtil.getSheetNamesInWorkbook(workbook));
				sheetNameCombo.select(0);
				fillRowBySheetData(sheetNameCombo.getSelectionIndex());
			}
		});
		// Filler for the third grid column.
		new Label(container, SWT.NONE);
	}

	private Object createLabelLayoutData() {
		return new GridData(GridData.HORIZONTAL_ALIGN_END);
	}

	/**
	 * Returns without changes when the file dialog is cancelled or the file is missing. Read
	 * errors are shown by HSSFUtil.openErrorDialog, and the sheet combo and title are then left as
	 * they were.
	 */
	private void selectExcelFile() {
		String fileName = FileDialogCreator.selExcelFile(getShell());
		if (fileName != null) {
			File file = new File(fileName);
			if (!file.exists()) {
				DialogAssistant.openInfomation("选取的文件不存在");
				return;
			}
			try {
				readExcel(fileName);
			} catch (IOException e) {
				HSSFUtil.openErrorDialog(e, fileName, "Invalid header signature");
				return;
			} catch (IllegalArgumentException e) {
				HSSFUtil.openErrorDialog(e, fileName, "The supplied POIFSFileSystem does not contain a BIFF8 'Workbook' entry");
				return;
			}

			initSheetCombo();

			Shell shell = getShell();
			shell.setText("导入Excel - " + this.excelFileName);
			shell.setToolTipText("Excel→" + fileName);
		}
	}

	/**
	 * A negative index is treated as the first sheet. An index past the item count, such as with
	 * no sheets, leaves currentRows and currentSheet as they were.
	 */
	private void fillRowBySheetData(int selectionIndex) {
		if (selectionIndex < 0)
			selectionIndex = 0;
		if (selectionIndex >= sheetNameCombo.getItemCount())
			return;

		currentSheet = workbook.getSheetAt(selectionIndex);
		fillXlsRows(currentSheet);
	}

	private void initSheetCombo() {
		sheetNameCombo.setItems(HSSFUtil.getSheetNamesInWorkbook(workbook));
		sheetNameCombo.setVisibleItemCount(10);
		sheetNameCombo.select(0);
		setRelatedComboItems();
	}

	/**
	 * An empty sheet name returns early and leaves the column combos as they are. Otherwise the
	 * header descriptors are re-analysed, and a descriptor with a null name is put first to act as
	 * the "not mapped" choice.
	 */
	private void setRelatedComboItems() {
		String sheetName = sheetNameCombo.getText();
		if (StringUtil.isStringEmptyOrNull(sheetName))
			return;
		Sheet sheet = workbook.getSheet(sheetName);
		cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);
		CellDescriptor emptyCell = new CellDescriptor();
		emptyCell.setHeaderName(null);
		cellDescriptors.add(0, emptyCell);
		fillCombos();
	}

	/**
	 * Only named descriptors are numbered. Descriptors [blank, "Name", "Qty"] give the items ["",
	 * "1、Name", "2、Qty"], and every column combo gets the same list.
	 */
	private void fillCombos() {
		List<String> strs = new ArrayList<String>();
		if (cellDescriptors != null) {
			int pos = 1;
			for (CellDescriptor descriptor : cellDescriptors) {
				if (descriptor.getHeaderName() != null) {
					strs.add(String.format("%d、%s", pos++, descriptor.getHeaderName()));
				} else {
					strs.add("");
				}
			}
		} else {
			cellDescriptors = new ArrayList<CellDescriptor>();// 新建一个对象，不可能为null，否则下面代码判断为null，报空指针。
		}

		String[] items = strs.toArray(new String[0]);
		for (Combo combo : allCombos) {
			combo.setItems(items);
		}

		guessColumns();
	}

	/**
	 * Walks the sheet columns in order. For each column, it picks the first header not yet handled
	 * whose matches() accepts the column name with newlines removed, then selects that column in
	 * the header's combo. Each header is claimed at most once and each column feeds at most one
	 * header, so the leftmost matching column wins.
	 */
	private void guessColumns() {
		Set<String> handled = new HashSet<>();
		for (int index = 0; index < cellDescriptors.size(); index++) {
			CellDescriptor descriptor = cellDescriptors.get(index);
			if (StringUtil.isStringEmptyOrNull(descriptor.getHeaderName())) {
				continue;
			}
			for (XlsHeader header : headers) {
				String title = header.getTitle();
				if (handled.contains(title))
					continue;
				if (header.matches(descriptor.getHeaderName().replaceAll("\n", ""))) {
					Combo combo = comboMap.get(header.getTitle());
					combo.select(index);
					handled.add(header.getTitle());
					break;
				}
			}
		}
	}

	/**
	 * Reads the workbook in a forked, non-cancellable progress dialog. The workbook field is
	 * replaced only when a non-null book comes back.
	 */
	private void readExcel(final String fileName) throws IOException {
		ProgressDialog dialog = new ProgressDialog(getShell(), "读取Excel");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在读取Excel表格……", IProgressMonitor.UNKNOWN);
					Workbook book = null;
					try {
						book = HSSFUtil.getWorkbook(fileName);
						if (book != null) {
							workbook = book;
						}
					} catch (FileNotFoundException e) {
						// Checked exceptions must be wrapped to leave run().
						throw new InvocationTargetException(e);
					} catch (IOException e) {
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Unwraps the cause so that selectExcelFile's IOException and IllegalArgumentException
			// handlers receive the real exception.
			Throwable cause = e.getTargetException();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			// Any other cause is only printed, and the file name below is still recorded.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		File file = new File(fileName);
		setExcelFileName(file.getName());
	}

	public void setExcelFileName(String excelFileName) {
		this.excelFileName = excelFileName;
	}

	private void createExcelSheet(Composite container) {
		Label label = new Label(container, SWT.RIGHT);
		label.setText("选择页签");
		label.setLayoutData(createLabelLayoutData());

		sheetNameCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		sheetNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		sheetNameCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reloads the rows for the picked sheet. The column combos are refilled separately
				// by the modify listener.
				int selectionIndex = sheetNameCombo.getSelectionIndex();
				String tempName = sheetNameCombo.getItem(selectionIndex);
				doSwitchSheet(tempName);
			}
		});
		new Label(container, SWT.NONE);
	}

	/**
	 * @wbp.parser.internalMethod
	 */
	public Combo initLabelAndCombo(Composite container, final String labelText) {
		Label label = new Label(container, SWT.RIGHT);
		label.setText(labelText);
		label.setLayoutData(createLabelLayoutData());

		Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.minimumWidth = 70;
		combo.setLayoutData(gridData);

		for (XlsHeader xlsHeader : headers) {
			// Adds the third grid cell for the row: a red asterisk when the header is an identity
			// key or required, otherwise an empty label.
			if (labelText == xlsHeader.getTitle()) {
				if (xlsHeader.isIdentityKey() || xlsHeader.isRequired()) {
					Label requiredMark = new Label(container, SWT.NONE);
					requiredMark.setText("*");
					requiredMark.setForeground(ResourceManager.getColor(255, 0, 0));
				} else {
					new Label(container, SWT.NONE);
				}
			}
		}
		return combo;
	}

	protected void createSeparateSpecification(Composite container) {
		new Label(container, SWT.NONE);
		separateSpecButton = new Button(container, SWT.CHECK);
		separateSpecButton.setText("分离名称中的型号规格");
		new Label(container, SWT.NONE);
	}

	/**
	 * 导入和取消按钮
	 * 
	 * @wbp.parser.internalMethod
	 */
	private void createImportOrCancelButton(Composite container) {
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 30;
		gridLayout.marginTop = 20;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

		importButton = new Button(composite, SWT.NONE);
		importButton.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false, 1, 1));
		importButton.setText("  导  入(&S)");
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// excelFileName is set only after a successful readExcel, so a null value means no
				// workbook has been loaded.
				if (excelFileName == null) {
					DialogAssistant.openInfomation("请先选择一个要导入的Excel文件");
					return;
				}
				if (sheetNameCombo.getText() == null) {
					DialogAssistant.openInfomation("请先选择一个要导入的页签");
					return;
				}

				// Returns the titles of required or identity headers whose combo shows empty text,
				// which includes the blank choice at index 0.
				List<String> unselList = getUnselReqCombos();
				if (!CollectionUtil.isEmpty(unselList)) {
					String message = String.format("必选项 ：\"%s\" 未选择对应列，无法导入。", StringUtil.join(unselList, ","));
					DialogAssistant.openInfomation(message);
					return;
				}

				Sheet sheet = workbook.getSheet(sheetNameCombo.getText());
				startImport(sheet);
			}
		});

		cancelButton = new Button(composite, SWT.NONE);
		cancelButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		cancelButton.setText("  取  消(&C)");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops the loaded workbook before the dialog is cancelled.
				workbook = null;
				cancelPressed();
			}
		});
	}

	/**
	 * Adapts IProgressTool to the SWT bar. updateProgress adds its value to the current position,
	 * so callers pass increments: at 3, updateProgress(2) moves the bar to 5. Sub-progress returns
	 * the same bar, and sub-task names are ignored.
	 */
	private static class Progress implements IProgressTool {
		private ProgressBar bar;

		public Progress(ProgressBar bar) {
			this.bar = bar;
		}

		@Override
		public void clearProgress() {
			// Fills the bar to its maximum.
			bar.setSelection(bar.getMaximum());
		}

		public IProgressTool createSubProgress(String taskName, int ticks) {
			return this;
		}

		@Override
		public void startProgress(int maxValue) {
			bar.setMinimum(0);
			bar.setMaximum(maxValue);
		}

		@Override
		public void startSubTask(String name) {
		}

		@Override
		public void updateProgress(int currentValue) {
			bar.setSelection(bar.getSelection() + currentValue);
		}
	}

	/**
	 * Does nothing when there is no sheet or no header analysis yet. The rows imported are
	 * currentRows for currentSheet, and the sheet argument is only tested for null.
	 */
	protected void startImport(Sheet sheet) {
		if (sheet == null || cellDescriptors == null)
			return;

		// Set before the work starts and cleared in finally, so close() works again even if
		// doImport throws.
		isImported = true;
		loadingLabel.setText("正在加载");
		progressBar.setVisible(true);
		// The buttons are not re-enabled, because okPressed closes the dialog afterwards.
		importButton.setEnabled(false);
		cancelButton.setEnabled(false);
		Progress progress = new Progress(progressBar);

		String result = null;
		try {
			result = doImport(progress);
		} finally {
			isImported = false;
		}
		afterImport(result);

		okPressed();
	}

	/**
	 * A non-empty result is shown as the message. A null or empty result shows the failure notice,
	 * which is always the case unless importFromExcel is overridden.
	 */
	protected void afterImport(String result) {
		if (!StringUtil.isStringEmptyOrNull(result)) {
			progressBar.setVisible(false);
			DialogAssistant.openInfomation(result);
		} else {
			DialogAssistant.openInfomation("导入失败，未能导入数据");
		}
	}

	private String doImport(IProgressTool progressTool) {
		// The bar's maximum is the number of loaded rows, including header rows, because
		// fillXlsRows reads from row 0.
		progressTool.startProgress(currentRows.size());

		// The rows must be identified against the current mapping before importFromExcel runs.
		// getUserDefined builds fresh copies on each call.
		identityRows(currentSheet, currentRows);

		String result = importFromExcel(progressTool, getUserDefined(), currentRows);

		progressTool.clearProgress();
		return result;
	}

	@Override
	public boolean close() {
		if (isImported) {
			return false;
		}
		return super.close();
	}

	/**
	 * Subclass hook that performs the import and returns the message to show. The base version
	 * returns null.
	 */
	protected String importFromExcel(IProgressTool progressTool, List<XlsHeader> headers, List<XlsRow> currentRows) {
		return null;
	}

	private void identityRows(Sheet sheet, List<XlsRow> rows) {
		List<XlsHeader> userDefined = getUserDefined();
		xlsRowIdentify.identify(rows, userDefined);
	}

	/**
	 * Skips combos at index 0, which means not mapped. Each other combo gives a copy of its header
	 * with the column index of the chosen descriptor; for example, choosing index 2 whose
	 * descriptor has column 4 yields a copy with columnIndex 4.
	 */
	private List<XlsHeader> getUserDefined() {
		List<XlsHeader> userDefList = new ArrayList<XlsHeader>();
		for (Combo combo : allCombos) {
			int index = combo.getSelectionIndex();
			if (index < 1)
				continue; // 不选择的忽略

			Object data = combo.getData();
			for (XlsHeader header : headers) {
				if (header.getTitle().equals(data)) {
					XlsHeader copy = header.getCopy();
					CellDescriptor cell = cellDescriptors.get(index);
					copy.setColumnIndex(cell.getColumnIndex());
					userDefList.add(copy);
				}
			}

		}
		return userDefList;
	}

	/**
	 * Left empty so no default OK/Cancel buttons are created.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	protected void doSwitchSheet(String tempName) {
		currentSheet = workbook.getSheet(tempName);
		fillXlsRows(currentSheet);
	}

	/**
	 * getLastRowNum is the last zero-based row index, so the loop is inclusive. Rows that do not
	 * exist are skipped, so a row's position in currentRows can differ from its sheet row number.
	 */
	private void fillXlsRows(Sheet sheet) {
		currentRows.clear();
		for (int rowNumOfSheet = 0; rowNumOfSheet <= sheet.getLastRowNum(); rowNumOfSheet++) {
			Row hRow = sheet.getRow(rowNumOfSheet);
			if (hRow != null) {
				int colNum = 0;
				if (hRow.getLastCellNum() > colNum) {
					colNum = hRow.getLastCellNum();
				}

				XlsRow xlsRow = fillRow(hRow);
				currentRows.add(xlsRow);
			}
		}
	}

	/**
	 * getLastCellNum is one past the last cell index, and -1 for a row with no cells. Missing
	 * cells become empty-text XlsCells, so cell positions stay aligned with column indexes.
	 */
	private XlsRow fillRow(Row hRow) {
		List<XlsCell> cells = new ArrayList<XlsCell>();
		XlsRow row = new XlsRow(cells);
		for (int cellNumOfSheet = 0; cellNumOfSheet < hRow.getLastCellNum(); cellNumOfSheet++) {
			Cell hcell = hRow.getCell(cellNumOfSheet);

			XlsCell cell = new XlsCell();
			String cellValue = "";
			if (hcell != null) {
				CellType curType = CellType.getCellType(hcell);
				cellValue = CellType.getCellValue(hcell, curType);
			}
			cell.setText(cellValue);
			row.addCell(cell);
		}
		return row;
	}

	private List<String> getUnselReqCombos() {
		List<String> list = new ArrayList<String>();
		for (XlsHeader xlsHeader : headers) {
			if (xlsHeader.isIdentityKey() || xlsHeader.isRequired()) {
				String title = xlsHeader.getTitle();
				Combo combo = comboMap.get(title);
				if (StringUtil.isStringEmptyOrNull(combo.getText())) {
					list.add(title);
				}
			}
		}

		return list;
	}

	private void initSheetNameComboEvent() {
		sheetNameCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setRelatedComboItems();
			}
		});
	}

	/**
	 * Fixed width of 500, with the default height plus 20.
	 */
	@Override
	protected Point getInitialSize() {
		Point initSize = super.getInitialSize();
		return new Point(500, initSize.y + 20);
	}

	/**
	 * 合并单元格列是否显示
	 */
	public void setNeedShowColspanCell(boolean needShowColspanCell) {
		analyzer.setNeedShowColspanCell(needShowColspanCell);
	}

	/**
	 * These getters return the live collections, not copies.
	 */
	public Map<String, Combo> getComboMap() {
		return comboMap;
	}

	public List<Combo> getAllCombos() {
		return allCombos;
	}

	public List<XlsHeader> getHeaders() {
		return headers;
	}

}
