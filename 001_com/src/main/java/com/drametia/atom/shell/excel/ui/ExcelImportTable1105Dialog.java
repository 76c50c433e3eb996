/*
 * Drives an SWT dialog that imports a bill of quantities from an Excel sheet (table 11) and,
 * optionally, a labour, material and machine sheet (table 05) into a chosen cost item. Choosing a
 * file loads a workbook, fills the sheet combos, and then fires each sheet combo's Selection event
 * so setRelatedComboItems can read the header row, fill the column combos and guess a column for
 * each expected header. Unless a separate table 05 file has been chosen, workbook05 and
 * workbook1105 are the same workbook. On import, okPressed validates the column mapping and checks
 * that the target item is still in the project tree. It then runs FXBReader under a
 * LockMementoUtil lock, and afterImport recalculates the project and refreshes the tree view.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.LockMementoUtil;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.excel.ImportTbl05Composite;
import com.drametia.atom.shell.excel.ImportTbl11Composite;
import com.drametia.atom.shell.excel.XLSContentUtil;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.util.other.Progress;
import com.drametia.atom.shell.xls.impl.FXBIdentify;
import com.drametia.atom.shell.xls.impl.QtyIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.special.FXBContext;
import com.drametia.atom.shell.xls.special.FXBReader;
import com.drametia.atom.shell.xls.special.XlsContent;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the loaded workbooks and the header descriptors as state between widget events, so the
 * sheet listeners, validation and import all read the same fields.
 */
public class ExcelImportTable1105Dialog extends CommonDialog {
	private ImportTbl05Composite cmpImportTbl05;
	private ImportTbl11Composite cmpImportTbl11;
	private Workbook workbook1105 /* 清单文件（表11） */;
	private Workbook workbook05 /* 工料机文件 */;
	private HTipText txtPosition /* 导入的工项位置路径 */;
	private HText txtExcelName /* Excel文件名 */;
	private final HeaderAnalyzer headerAnalyzer1105 = new HeaderAnalyzer(true);
	private final HeaderAnalyzer headerAnalyzer05 = new HeaderAnalyzer();
	/**
	 * Rebuilt on every sheet selection with a blank placeholder at index 0, so a column combo's
	 * selection index is also the index into this list.
	 */
	private List<CellDescriptor> cellDescriptors1105;
	private List<CellDescriptor> cellDescriptors05;
	protected ProgressBar progressBar;
	private Button btnImport;
	private Button btnCancel;
	/**
	 * Set once a separate table 05 file has loaded, and never cleared; while it is false, choosing
	 * a table 11 file also replaces workbook05 and refills the table 05 sheet combo.
	 */
	private boolean isSelectExcel05 = false;
	/** 当前选中项 */
	private CostItem currentItem;
	/**
	 * Optional start position; when it is null, getInitialLocation falls back to the default
	 * placement.
	 */
	private Point location;
	private QuotaDBComposite quotaDbComposite;

	/**
	 * currentItem is the import target and must not be null, because createDialogArea reaches
	 * getSpecDefaultIndex, which dereferences it without a check.
	 */
	public ExcelImportTable1105Dialog(Shell parentShell, CostItem currentItem) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.currentItem = currentItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);

		createTopPart(container);
		createTable11Part(container);
		createTable05Part(container);

		HLabel lblSperator = createLabel(container, SWT.SEPARATOR | SWT.HORIZONTAL, "");
		lblSperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createBottomPart(container);

		// Must run after createTable11Part and createTable05Part, since the listeners are attached
		// to combos owned by those composites.
		addListener();

		// Runs last so that txtPosition, created in createTopPart, already exists.
		initPosition();

		return container;
	}

	private void createBottomPart(Composite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 5;
		layout.marginHeight = 5;
		layout.numColumns = 3;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		{
			createLabel(container, SWT.NONE, "类1-1定额专业为");

			// The selection change hook is left empty; the chosen specialty is read only at import
			// time through getSelect in doingImport.
			quotaDbComposite = new QuotaDBComposite(container, SWT.NONE) {
				@Override
				public void doSelectionChange() {

				}

			};
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gridData.minimumWidth = 80;
			quotaDbComposite.setLayoutData(gridData);
			List<AvailableQuotaSpecialty> list02 = QuotaDefSingleton.getQuota02Specs();
			quotaDbComposite.setInput(list02);
			quotaDbComposite.getTableCombo().setVisibleItemCount(6);
			// Preselects the specialty that matches the owning unit project's type, falling back
			// to the first entry.
			quotaDbComposite.selectItem(getSpecDefaultIndex(list02));

			createRemark(container);

			createButton(container);
		}
	}
	
	
	/**
	 * Returns the index of the first entry whose non-empty spec contains the owning unit project's
	 * type; for example, if the second entry's spec contains the type, the result is 1. It returns
	 * 0 when there is no owning UnitProject or no entry matches.
	 */
	private int getSpecDefaultIndex(List<AvailableQuotaSpecialty> list02) {
		UnitProject unitPrj = (UnitProject)currentItem.getOwnerItemByClass(UnitProject.class);
		if(unitPrj==null) {
			return 0;
		}
		String type = StringUtil.getStringWhetherNull(unitPrj.getUnitProjectType());
		
		for(int index=0;index<list02.size();index++) {
			AvailableQuotaSpecialty spec = list02.get(index);
			if(spec!=null && !StringUtil.isStringEmptyOrNull(spec.getSpec())) {
				if(spec.getSpec().contains(type)) {
					return index;
				}
			}
		}
		return 0;
	}

	/**
	 * Adds two remarks in bold blue under the specialty combo.
	 */
	private void createRemark(Composite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 4, 1));
		String remark = "注：如果定额库中没有该定额，则识别为补充定额。";
		HLabel lbl = createLabel(container, SWT.NONE, remark);
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		lbl.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));

		remark = "如果Excel中包含未购买专业定额，未购买专业定额超过20条后将识别为补充定额。";
		lbl = createLabel(container, SWT.NONE, remark);
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		lbl.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
	}

	private void createButton(HComposite parent) {
		HComposite container = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 3;
		container.setLayout(layout);
		// Right-aligns the button row and stretches it across the three columns of the bottom
		// grid.
		container.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, true, 3, 1));

		// This button is handled by okPressed; btnCancel uses CANCEL_ID and closes the dialog.
		btnImport = createButton(container, IDialogConstants.OK_ID, "导入", false);
		btnImport.setImage(ShareIcons.getIcons("import.gif"));

		btnCancel = createButton(container, IDialogConstants.CANCEL_ID, "退出", false);
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
	}

	/**
	 * Changing the sheet in either table recomputes that table's column combos and guesses.
	 */
	private void addListener() {
		cmpImportTbl11.getCboSheetName().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setRelatedComboItems(false);
			}
		});
		cmpImportTbl05.getCboSheetName().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setRelatedComboItems(true);
			}
		});

	}

	/**
	 * Reads the header row of the selected sheet, inserts a blank descriptor at position 0 as the
	 * "no column" option, fills every column combo and guesses the mapping. An empty sheet name
	 * returns early, which happens when the file buttons fire these listeners before any workbook
	 * is loaded. The table 11 branch also syncs the table 05 quantity checkbox, because that
	 * checkbox depends on the table 11 quantity column.
	 */
	protected void setRelatedComboItems(boolean isTable05) {
		if (isTable05) {
			String sheetName = cmpImportTbl05.getCboSheetName().getText();
			if (StringUtil.isStringEmptyOrNull(sheetName)) {
				return;
			}
			// workbook05 is set by the time the sheet combo has text, since the combo's items come
			// from that workbook.
			Sheet sheet = workbook05.getSheet(sheetName);
			cellDescriptors05 = headerAnalyzer05.findHeaderCellDescriptor(sheet);
			CellDescriptor emptyCell = new CellDescriptor();
			emptyCell.setHeaderName(null);// 下拉框中空一个为选项
			cellDescriptors05.add(0, emptyCell);
			fillCombos(cellDescriptors05, cmpImportTbl05.getAllCombos());

			guessColumns(cellDescriptors05, cmpImportTbl05.getHeaders(), cmpImportTbl05.getComboMap());
		} else {
			String sheetName = cmpImportTbl11.getCboSheetName().getText();
			if (StringUtil.isStringEmptyOrNull(sheetName)) {
				return;
			}
			Sheet sheet = workbook1105.getSheet(sheetName);
			cellDescriptors1105 = headerAnalyzer1105.findHeaderCellDescriptor(sheet);
			CellDescriptor emptyCell = new CellDescriptor();
			emptyCell.setHeaderName(null);// 下拉框中空一个为选项
			cellDescriptors1105.add(0, emptyCell);
			fillCombos(cellDescriptors1105, cmpImportTbl11.getAllCombos());

			guessColumns(cellDescriptors1105, cmpImportTbl11.getHeaders(), cmpImportTbl11.getComboMap());
			initCheckQty05();
		}
	}

	/**
	 * Checks the table 05 quantity button when the table 11 quantity column is blank and unchecks
	 * it otherwise. SWT setSelection does not send a Selection event, so listeners are notified by
	 * hand, and only when the state actually changes.
	 */
	private void initCheckQty05() {
		Combo cmbQty = cmpImportTbl11.getComboByTitle("清单工程量");
		if (cmbQty == null) {
			return;
		}
		boolean selection = false;
		if (StringUtil.isStringEmptyOrNull(cmbQty.getText())) {
			selection = true;
		}
		if (cmpImportTbl05.getBtnQtyWidth05().getSelection() == selection) {
			return;
		}
		cmpImportTbl05.getBtnQtyWidth05().setSelection(selection);
		cmpImportTbl05.getBtnQtyWidth05().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Numbers only the named headers, starting at 1, and shows blank descriptors as an empty item.
	 * For example, descriptors [blank, "编码", "名称"] become ["", "1、编码", "2、名称"]. Every combo gets
	 * the same list, so item indices stay aligned with cellDescriptors.
	 */
	private void fillCombos(List<CellDescriptor> cellDescriptors, List<Combo> allCombos) {
		if (CollectionUtil.isEmpty(cellDescriptors) || CollectionUtil.isEmpty(allCombos)) {
			return;
		}
		List<String> strs = new ArrayList<>();
		int pos = 1;
		for (CellDescriptor cell : cellDescriptors) {
			if (StringUtil.isStringEmptyOrNull(cell.getHeaderName())) {
				strs.add("");
			} else {
				strs.add(String.format("%d、%s", pos++, cell.getHeaderName()));
			}
		}
		String[] items = strs.toArray(new String[0]);
		for (Combo combo : allCombos) {
			combo.setItems(items);
		}
	}

	/**
	 * Walks the descriptors in sheet order and gives each one to the first unhandled header that
	 * matches it, selecting that descriptor's index in the header's combo. The handled set keeps
	 * each header title assigned at most once, so when two sheet columns match the same header,
	 * the leftmost one wins. The break means a descriptor fills at most one header.
	 */
	private void guessColumns(List<CellDescriptor> cellDescriptors, List<XlsHeader> headers,
			Map<String, Combo> comboMap) {
		if (CollectionUtil.isEmpty(cellDescriptors)) {
			return;
		}
		if (CollectionUtil.isEmpty(headers)) {
			return;
		}
		if (CollectionUtil.isMapEmpty(comboMap)) {
			return;
		}

		Set<String> handled = new HashSet<>();
		for (int index = 0; index < cellDescriptors.size(); index++) {
			CellDescriptor descriptor = cellDescriptors.get(index);
			if (StringUtil.isStringEmptyOrNull(descriptor.getHeaderName())) {
				continue;
			}
			for (XlsHeader header : headers) {
				String title = header.getTitle();
				if (handled.contains(title)) {
					continue;
				}
				// Header cells can hold line breaks, which are removed before matching.
				String headerName = descriptor.getHeaderName().replaceAll("\n", "");
				if (header.matches(headerName)) {
					Combo combo = comboMap.get(header.getTitle());
					// When a header has no combo, matching moves on to the next header rather than
					// consuming this descriptor.
					if (combo == null) {
						continue;
					}
					combo.select(index);
					handled.add(header.getTitle());
					break;
				}
			}
		}
	}

	private void initPosition() {
		txtPosition.setText(getPosition(currentItem));
	}

	/**
	 * 获取导入位置路径；为单位工程费用时跳过专业清单节点
	 */
	private String getPosition(CostItem item) {
		if (item == null) {
			return "";
		}
		boolean isUnitCost = CostItemUtil.isUnitCost(item);
		String result = item.getDispName();
		CostItem owner = (CostItem) item.getOwner();

		while (!(owner instanceof Project)) {
			if (owner instanceof SpecListing && isUnitCost) {
				owner = (CostItem) owner.getOwner();
				continue;
			}
			result = owner.getDispName() + "/" + result;
			owner = (CostItem) owner.getOwner();
		}
		return result;
	}

	/**
	 * A cancelled file dialog or a missing file returns before any state changes. readExcel throws
	 * before it assigns a workbook, so the two caught exceptions leave the previous workbooks in
	 * place and only show an error dialog.
	 */
	private void selectExcelFile(boolean isTable05) {
		String fileName = FileDialogCreator.selExcelFile(getShell());
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			DialogAssistant.openInfomation("选取的文件不存在");
			return;
		}
		try {
			readExcel(fileName, isTable05);
		} catch (IOException e) {
			HSSFUtil.openErrorDialog(e, fileName, "Invalid header signature");
			return;
		} catch (IllegalArgumentException e) {
			HSSFUtil.openErrorDialog(e, fileName, "The supplied POIFSFileSystem does not contain a BIFF8 'Workbook' entry");
			return;
		}
		// Only the table 11 file name is shown in txtExcelName, and validateSelect requires that
		// text, so a table 05 file alone cannot start an import.
		if (isTable05) {
			this.isSelectExcel05 = true;
		} else {
			txtExcelName.setText(fileName);
		}
		initSheetCombo(isTable05);
	}

	/**
	 * 初始化工作表下拉列表
	 */
	private void initSheetCombo(boolean isTable05) {
		String[] items = null;
		if (isTable05) {
			items = HSSFUtil.getSheetNamesInWorkbook(workbook05);
			cmpImportTbl05.getCboSheetName().setItems(items);
			cmpImportTbl05.getCboSheetName().select(initSheetSelected(isTable05, items));
			return;
		}
		if (!isSelectExcel05) {
			items = HSSFUtil.getSheetNamesInWorkbook(workbook05);
			cmpImportTbl05.getCboSheetName().setItems(items);
			cmpImportTbl05.getCboSheetName().select(initSheetSelected(true, items));
		}
		items = HSSFUtil.getSheetNamesInWorkbook(workbook1105);
		cmpImportTbl11.getCboSheetName().setItems(items);
		cmpImportTbl11.getCboSheetName().select(initSheetSelected(isTable05, items));
	}

	/**
	 * Returns the index of the first sheet name containing "表11" (or "表05" for table 05), and 0 if
	 * none matches or the list is empty. For example, ["封面", "表05 x", "表11 y"] with isTable05
	 * false gives 2.
	 */
	private int initSheetSelected(boolean isTable05, String[] items) {
		if (CollectionUtil.isEmpty(items)) {
			return 0;
		}
		String sheetName = "表11";
		if (isTable05) {
			sheetName = "表05";
		}
		for (int index = 0; index < items.length; index++) {
			if (StringUtil.isStringEmptyOrNull(items[index])) {
				continue;
			}
			if (items[index].contains(sheetName)) {
				return index;
			}
		}

		return 0;
	}

	private void readExcel(String fileName, boolean isTable05) throws IOException {
		Workbook book = HSSFUtil.getWorkbook(fileName);
		// A null workbook leaves both workbook fields unchanged.
		if (book == null) {
			return;
		}
		if (isTable05) {
			this.workbook05 = book;
			return;
		} else {
			if (!isSelectExcel05) {
				this.workbook05 = book;
			}
			this.workbook1105 = book;
		}
	}

	/**
	 * 选择导入位置
	 */
	protected void selectPosition() {
		Project project = getProject();
		if (project == null) {
			return;
		}
		SelectTreeItemDialog dialog = new SelectTreeItemDialog(getShell(), project);
		int ok = dialog.open();
		if (ok == IDialogConstants.OK_ID) {
			this.currentItem = dialog.getSelectedItem();
			initPosition();
		}
	}

	/**
	 * Prefers the project at the root of the target item's tree and falls back to the active
	 * project.
	 */
	private Project getProject() {
		IBaseItem root = currentItem.getRoot();
		Project project = null;
		if (root instanceof Project) {
			project = (Project) root;
		}
		if (project == null) {
			project = ProjectHelperManager.getInstance().getActiveProject();
		}
		return project;
	}

	/**
	 * 导入事件
	 */
	@Override
	protected void okPressed() {
		if (!validateSelect()) {
			return;
		}
		if (!itemExist()) {
			return;
		}
		LockMementoUtil util = new LockMementoUtil(currentItem);
		util.openLockStatus();
		String result = "";
		try {
			progressBar.setVisible(true);
			btnImport.setEnabled(false);
			btnCancel.setEnabled(false);
			Progress progress = new Progress(progressBar);
			progressBar.setSelection(progressBar.getMinimum());// 设置初始状态值

			result = doingImport(progress);// -- 执行

			progress.clearProgress();
		} finally {
			util.restoreStatus();
		}
		afterImport(result);
	}

	/**
	 * Checks, in order, the file, the table 11 sheet, and then every identity-key or required
	 * table 11 header whose combo is still blank. Headers that have no combo are not checked.
	 */
	private boolean validateSelect() {
		// Excel文件
		if (StringUtil.isStringEmptyOrNull(txtExcelName.getText())) {
			DialogAssistant.openInfomation("请先选择一个要导入的Excel文件。");
			return false;
		}
		// 表11
		String sheetName = cmpImportTbl11.getCboSheetName().getText();
		if (StringUtil.isStringEmptyOrNull(sheetName)) {
			DialogAssistant.openInfomation("请选择页签。");
			return false;
		}
		List<String> list11 = new ArrayList<>();
		for (XlsHeader xlsHeader : cmpImportTbl11.getHeaders()) {
			if (!xlsHeader.isIdentityKey() && !xlsHeader.isRequired()) {
				continue;
			}
			String title = xlsHeader.getTitle();
			Combo combo = cmpImportTbl11.getComboByTitle(title);
			if (combo == null) {
				continue;
			}
			if (StringUtil.isStringEmptyOrNull(combo.getText())) {
				list11.add(title);
			}
		}
		if (!CollectionUtil.isEmpty(list11)) {
			String message = String.format("表11必选项 ：\"%s\" 未选择对应列，无法导入。", StringUtil.join(list11, ","));
			DialogAssistant.openInfomation(message);
			return false;
		}
		// 表05
		boolean selectQty05 = cmpImportTbl05.getBtnQtyWidth05().getSelection();
		if (selectQty05) {
			List<String> list05 = new ArrayList<>();
			for (XlsHeader xlsHeader : cmpImportTbl05.getHeaders()) {
				if (!xlsHeader.isIdentityKey() && !xlsHeader.isRequired()) {
					continue;
				}
				String title = xlsHeader.getTitle();
				Combo combo = cmpImportTbl05.getComboByTitle(title);
				if (combo == null) {
					continue;
				}
				if (StringUtil.isStringEmptyOrNull(combo.getText())) {
					list05.add(title);
				}
			}
			if (!CollectionUtil.isEmpty(list05)) {
				String message = String.format("表05必选项 ：\"%s\" 未选择对应列，无法导入。", StringUtil.join(list05, ","));
				DialogAssistant.openInfomation(message);
				return false;
			}
			return true;
		} else {
			// 工程量
			Combo combo = cmpImportTbl11.getComboByTitle("清单工程量");
			if (combo == null) {
				return true;
			}
			if (StringUtil.isStringEmptyOrNull(combo.getText())) {
				// Returns the user's answer, so an import can proceed with no quantity column.
				return openConfirm("工程量为空，是否继续导入？");
			}
			return true;
		}

	}

	/**
	 * 判断选中项是否已被删除
	 */
	private boolean itemExist() {
		if (currentItem.getOwner() == null) {
			DialogAssistant.openInfomation("导入位置不存在或已被删除。");
			return false;
		}
		Project project = getProject();
		if (project == null) {
			return false;
		}
		if (!isNotDelete(project)) {
			DialogAssistant.openInfomation("导入位置不存在或已被删除。");
			return false;
		}
		return true;
	}

	/**
	 * 判断子节点是否包含选中项
	 */
	private boolean isNotDelete(BaseItem item) {
		if (item == currentItem) {
			return true;
		}
		List<BaseItem> items = item.getChildren();
		if (CollectionUtil.isEmpty(items)) {
			return false;
		}
		for (BaseItem baseItem : items) {
			if (isNotDelete(baseItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty result is reported as a failure. Controls are re-enabled either way, then the
	 * project is recalculated and the active project tree is refreshed to show the new items.
	 */
	protected void afterImport(String result) {
		if (!StringUtil.isStringEmptyOrNull(result)) {
			DialogAssistant.openInfomation(result);
		} else {
			DialogAssistant.openInfomation("导入失败，未能导入数据");
		}

		progressBar.setVisible(false);
		btnImport.setEnabled(true);
		btnCancel.setEnabled(true);

		IBaseItem root = currentItem.getRoot();
		if (root instanceof Project) {
			((Project) root).calc();
		}

		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view != null) {
			ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
			projectTreeComposite.refreshTree();
			projectTreeComposite.refresh();
		}
		getShell().setFocus();
	}

	/**
	 * 导入
	 */
	private String doingImport(Progress progressTool) {
		List<XlsHeader> headers1105 = getUserDefined(cmpImportTbl11.getHeaders(), cmpImportTbl11.getAllCombos(), cellDescriptors1105);
		String sheetName = cmpImportTbl11.getCboSheetName().getText();
		XlsContent content_11 = XLSContentUtil.createXlsContent(cmpImportTbl11.getXlsRowIdentify(), workbook1105, sheetName, headers1105, true);

		List<XlsHeader> headers05 = getUserDefined(cmpImportTbl05.getHeaders(), cmpImportTbl05.getAllCombos(), cellDescriptors05);
		sheetName = cmpImportTbl05.getCboSheetName().getText();
		XlsContent content_05 = XLSContentUtil.createXlsContent(cmpImportTbl05.getXlsRowIdentify(), workbook05, sheetName, headers05, true);

		FXBContext context = new FXBContext();
		context.setContent_11(content_11);
		context.setContent_05(content_05);
		context.setApplyQuota(cmpImportTbl11.getBtnImportQuota().getSelection());
		context.setImportSpec(cmpImportTbl11.getBtnImportSpec().getSelection());
		context.setFixWidth11Listing(cmpImportTbl11.getBtnFixWidth11().getSelection());
		// The checkbox is worded as "do not change", so its value is negated for the context flag.
		context.setChangeQuotaProp(!cmpImportTbl11.getBtnNotChangeQuotaProp().getSelection());
		context.setAutoSetSubCode(cmpImportTbl11.getBtnAutoSetSubCode().getSelection());
		context.setCiteListingQty(cmpImportTbl05.getBtnQtyWidth05().getSelection());
		context.setEscapeStr(cmpImportTbl11.getTxtEscapeStr().getText());// 去除说明项中的字符串
		context.setApplyQuota(cmpImportTbl11.getBtnImportQuota().getSelection());
		context.setCostItem(currentItem);
		context.setSpecialSpec(QuotaDefSingleton.getQuotaDBCode(quotaDbComposite.getSelect()));
		context.setCaptionType(cmpImportTbl11.getBtnCaptionType().getSelection());
		progressTool.startProgress(context.getContent_11().getRows().size());
		context.setProgressTool(progressTool);
		FXBReader reader = new FXBReader();
		return reader.importData(context);
	}

	/**
	 * For each combo with a selection index of 1 or more (0 is the blank placeholder and -1 is no
	 * selection), finds the headers whose title equals the combo's data. For each one it takes
	 * getCopy and sets the column index from cellDescriptors at the same index; for example, index
	 * 2 takes descriptor 2's column. Unmapped headers are left out of the result.
	 */
	private List<XlsHeader> getUserDefined(List<XlsHeader> headers, List<Combo> allCombos,
			List<CellDescriptor> cellDescriptors) {
		List<XlsHeader> userDefList = new ArrayList<>();
		for (Combo combo : allCombos) {
			int index = combo.getSelectionIndex();
			if (index < 1) {
				continue;
			}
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
	 * A three-column row of label, read-only field and button for the position and for the file.
	 */
	private void createTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		layout.verticalSpacing = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(composite, SWT.NONE, "导入位置");
		txtPosition = new HTipText(composite, SWT.BORDER, "单项工程/单位工程");
		txtPosition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		WidgetFactory.createButton(composite, "  选  择  ", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectPosition();
			}
		});
		txtPosition.setEditable(false);

		createLabel(composite, SWT.NONE, "Excel文件");
		txtExcelName = new HText(composite, SWT.BORDER);
		txtExcelName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtExcelName.setEditable(false);
		WidgetFactory.createButton(composite, "选择文件…", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The Selection events below fire even when the file dialog was cancelled;
				// setRelatedComboItems then rebuilds the mappings from the current sheet text, or
				// returns at once if there is none.
				selectExcelFile(false);
				// 设置表11相关下拉列表
				cmpImportTbl11.getCboSheetName().notifyListeners(SWT.Selection, new Event());
				// 设置工料机相关下拉列表
				cmpImportTbl05.getCboSheetName().notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	private void createTable11Part(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("表11");
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		group.setLayout(gridLayout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpImportTbl11 = new ImportTbl11Composite(group, SWT.NONE, new FXBIdentify());
	}

	private void createTable05Part(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("表05");
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		group.setLayout(gridLayout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Routes the table 05 composite's own file button to selectExcelFile, so its workbook is
		// kept separately from table 11's.
		cmpImportTbl05 = new ImportTbl05Composite(group, SWT.NONE, new QtyIdentify()) {
			@Override
			public void doBtnSelectExcelFileAction() {
				selectExcelFile(true);
				// 设置相关下拉列表
				cmpImportTbl05.getCboSheetName().notifyListeners(SWT.Selection, new Event());
			}
		};
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		HLabel label = createLabel(composite, SWT.SEPARATOR | SWT.HORIZONTAL, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));

		label = createLabel(composite, SWT.SEPARATOR | SWT.VERTICAL, "");
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.heightHint = 20;
		label.setLayoutData(gridData);

		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar.setVisible(false);
		return composite;

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入表11单价分析表(新建清单)");
	}

	public ImportTbl05Composite getCmpImportTbl05() {
		return cmpImportTbl05;
	}

	public ImportTbl11Composite getCmpImportTbl11() {
		return cmpImportTbl11;
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		if (location == null) {
			return super.getInitialLocation(initialSize);
		}
		return location;
	}

	@Override
	protected Point getInitialSize() {
		// Opens at a fixed 800 by 680 size; the shell style adds SWT.RESIZE so the user can change
		// it.
		return new Point(800, 680);
	}

	private HLabel createLabel(Composite composite, int style, String text) {
		HLabel lbl = new HLabel(composite, style);
		lbl.setText(text);
		return lbl;
	}
}
