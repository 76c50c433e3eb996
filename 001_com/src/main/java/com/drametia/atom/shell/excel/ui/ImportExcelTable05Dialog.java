/*
 * Loads an Excel workbook into a dialog that lists its sheets with check boxes and offers one
 * read-only combo per expected header, so the user can map each header to a sheet column. The
 * checked sheets are then written into the cost item chosen as the update range. The dialog area
 * must be built in order: the grid reads the workbook and fills the sheet rows, and only then are
 * the combos created and contentMap built from those rows. contentMap holds one XlsContent per
 * sheet name, and its index list keeps that sheet's combo choices, so selecting another grid row
 * swaps the combos to that sheet's mapping. On update, the choices become column indexes, rows are
 * identified, and FXB05Reader applies them while the project's lock status is temporarily opened.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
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
import com.drametia.atom.shell.xls.impl.FXB05Identify;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.special.FXB05Reader;
import com.drametia.atom.shell.xls.special.XlsContent;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.NecessaryPointComposite;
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
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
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
 * 导入Excel对话框
 */
public class ImportExcelTable05Dialog extends CommonDialog {

	/**
	 * Column scheme file read by ColumnPropertyPersistent to generate the sheet grid's columns.
	 */
	private static final String TABLE_11_SCHEME = "table11GridScheme.xml";
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * Sheet names in workbook order; setInput makes the first one the initial current sheet.
	 */
	private List<String> sheetNames = new ArrayList<String>();
	private String fileName;
	/**
	 * Set by readExcel; stays null when the file is missing or cannot be read, and is dropped when
	 * the user exits.
	 */
	private Workbook workbook;
	/**
	 * Supplies the expected headers, which decide how many combos exist and in what order; every
	 * sheet's index list uses the same order.
	 */
	private IXlsRowIdentify xlsRowIdentify;
	private Project project;
	private Button btnUpdate;
	private Button btnCancel;
	/**
	 * True only while startUpdate runs the update, so close refuses to shut the dialog in that
	 * time.
	 */
	private boolean isUpdate;
	/**
	 * One combo per header in header order; position i pairs with header i and with entry i of a
	 * sheet's index list.
	 */
	private List<Combo> allCombos = new ArrayList<Combo>();
	/**
	 * Sheet whose mapping the combos currently show and edit; changed by selecting a grid row.
	 */
	private String currentSheetName;
	private Label loadingLabel;
	protected ProgressBar progressBar;
	/**
	 * Keyed by sheet name; each value keeps its own headers, cell descriptors, rows and combo
	 * indexes, so each sheet remembers a separate mapping.
	 */
	private Map<String, XlsContent> contentMap;
	private Text txtCondition;
	private BooleanStringFilter filter;
	private HText positionText;
	/**
	 * Update target; starts as the item passed in and is replaced each time the user picks a new
	 * range.
	 */
	private CostItem costItem;
	private HButton matchQuotaNameBtn;
	/**
	 * Passed to FXB05Reader on update; starts true to match the initial state of its check button.
	 */
	private boolean matchQuotaName = true;

	/**
	 * @param parentShell
	 */
	public ImportExcelTable05Dialog(Shell parentShell,String fileName,CostItem costItem) {
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.RESIZE);
		this.fileName = fileName;
		// The identifier fixes the header list, and with it the number of combos.
		this.xlsRowIdentify = new FXB05Identify("FXB05IdentifyGrid.xml");
		// Taken from the active view when the dialog is constructed; range selection, locking and
		// recalculation all use this project.
		this.project = ProjectViewUtils.getActiveProject();
		this.costItem = costItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 0)
				.applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		createTopRemark(composite);
		// The grid half is built before the combo half inside this call, because the combos and
		// content map need the loaded workbook and the grid rows.
		createGridAndCombos(composite);
		return composite;
	}

	/**
	 * 顶部说明区域
	 * @param composite
	 */
	private void createTopRemark(Composite composite) {
		HLabel remarkLabel = WidgetFactory.createHLabel(composite,
				"【操作说明】根据表中的清单和定额编码查找工程中相应的对象进行工程量的更新", SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(remarkLabel);
		remarkLabel.setForeground(ResourceManager.getSystemColor(SWT.COLOR_BLUE));
		createImportPosition(composite);
	}

	private void createImportPosition(Composite composite) {
		HComposite parent = WidgetFactory.createHComposite(composite,SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(parent);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(parent);
		WidgetFactory.createHLabel(parent, "更新范围:", SWT.NONE);
		this.positionText = WidgetFactory.createText(parent, "",SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(positionText);
		// Not editable, so the range changes only through the select button.
		positionText.setEditable(false);
		WidgetFactory.createButton(parent, "选择", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectPosition();
			}
		});
		// Fills the text from the item passed to the constructor, normalised the same way as a
		// later pick.
		updatePositionText(this.costItem);
	}

	private void selectPosition() {
		SelectImportExcelDestDialog dialog = new SelectImportExcelDestDialog(getShell(),this.project);
		int ok = dialog.open();
		// Cancelling the picker keeps the current range and text.
		if(ok!=Window.OK){
			return;
		}
		CostItem costItem = dialog.getSelectedItem();
		updatePositionText(costItem);
	}

	/**
	 * A null item only clears the text and leaves the stored target unchanged. A Caption is
	 * replaced by its owner, so the update runs against the containing item; a UnitProject or any
	 * other item is stored as given.
	 */
	private void updatePositionText(CostItem costItem) {
		if(costItem==null){
			this.positionText.setText("");
			return;
		}
		if(costItem instanceof UnitProject){
			this.costItem = costItem;
			this.positionText.setText(getPosition(this.costItem));
			return;
		}
		if(costItem instanceof Caption){
			costItem = (CostItem) costItem.getOwner();
		}
		this.costItem = costItem;

		this.positionText.setText(getPosition(this.costItem));
	}

	/**
	 * Builds a slash-separated path of display names from just below the Project down to the item,
	 * leaving the Project's name out; a Project alone yields its own name. For example, item "C"
	 * owned by "B" owned by "A" owned by the Project gives "C", then "B/C", then "A/B/C".
	 */
	private String getPosition(CostItem costItem) {
		if(costItem==null){
			return "";
		}
		boolean isUnitCost = CostItemUtil.isUnitCost(costItem);
		String result = costItem.getDispName();
		if(costItem instanceof Project){
			return result;
		}
		CostItem owner = (CostItem) costItem.getOwner();
		while(!(owner instanceof Project)){
			// For a unit cost, a SpecListing ancestor is passed over without being prepended, so
			// it never appears in the path.
			if(owner instanceof SpecListing && isUnitCost){
				owner = (CostItem) owner.getOwner();
				continue;
			}
			result = owner.getDispName()+"/"+result;
			owner = (CostItem) owner.getOwner();
		}
		return result;
	}

	/**
	 * 创建表格和配置区域
	 *
	 * @param composite
	 */
	private void createGridAndCombos(Composite composite) {
		HSashForm sashForm = new HSashForm(composite,SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
		createGridAndChooseBtns(sashForm);
		createSettingAndButtonsComposite(sashForm);
		// Equal weights split the width evenly between the sheet grid and the settings panel.
		sashForm.setWeights(new int[]{1,1});
	}

	/**
	 * @param sashForm
	 */
	private void createSettingAndButtonsComposite(Composite sashForm) {
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new GridLayout(1,false));
		composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		createLabelAndCombo(composite);
		createConditionArea(composite);
		createImportOrCancelButton(composite);
		// Runs after the combos exist and contentMap is built, so the combos show the mapping of
		// the first sheet chosen in setInput.
		setRelatedComboItems(currentSheetName);
	}

	private void createConditionArea(Composite composite) {
		HGroup group = WidgetFactory.createGroup(composite, "匹配条件", 2,false);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true,true).applyTo(group);
		// Starts checked, matching the default of matchQuotaName.
		this.matchQuotaNameBtn = WidgetFactory.createCheckButton(group, "匹配定额名称",true, doMatchConditionListener());
		GridDataFactory.fillDefaults().indent(5, 5).applyTo(matchQuotaNameBtn);
	}

	private SelectionListener doMatchConditionListener() {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only records the flag; it is read when the reader is created at update time.
				matchQuotaName = matchQuotaNameBtn.getSelection();
			}
		};
	}

	/**
	 * 生成标签和下拉框
	 *
	 * @param composite
	 */
	private void createLabelAndCombo(Composite composite) {
		Composite parent = new Composite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2)
				.applyTo(parent);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);
		List<XlsHeader> headers = xlsRowIdentify.getHeaders();
		if (CollectionUtil.isEmpty(headers)) {
			// With no headers the method returns before the content map is built and before combo
			// listeners are added.
			return;
		}
		for (XlsHeader xlsHeader : headers) {
			String title = xlsHeader.getTitle();
			// Identity-key and required headers get the necessary mark; getUserDefined later
			// rejects them when left at index 0.
			Combo combo = initLabelAndCombo(parent,title,xlsHeader.isIdentityKey() || xlsHeader.isRequired());
			allCombos.add(combo);
			combo.setData(title);
		}
		// Must follow combo creation and relies on the grid rows that setInput has already filled.
		this.createMaps();
		addCombosListener();
	}

	/**创建下拉框的监听器
	 *
	 */
	private void addCombosListener() {
		// Any combo change rewrites the whole index list of the current sheet, so the stored
		// mapping mirrors all combos at once.
		for (Combo combo : allCombos) {
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getUserDefineIndex();
				}

			});
		}
	}

	/**使用Excel内容创建map
	 *
	 */
	private void createMaps() {
		List<String> allSheets = new ArrayList<String>();
		// Sheet names are read back from the grid rows rather than from sheetNames; a row whose
		// data is not a BooleanStringColumnModel is ignored.
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			Object data = item.getData();
			if(data instanceof BooleanStringColumnModel){
				allSheets.add(((BooleanStringColumnModel)data).getColumnValue());
			}
		}
		contentMap = XLSContentUtil.createContentMap(xlsRowIdentify, workbook,allSheets,true);
	}

	/**生成标签和下拉框
	 * @param parent
	 * @param labelText
	 * @param necessary
	 * @return
	 */
	private Combo initLabelAndCombo(Composite parent, String labelText, boolean necessary) {
		WidgetFactory.createHLabel(parent, labelText, SWT.NONE);
		// Read-only, so the user can only pick one of the descriptor items that
		// setRelatedComboItems loads.
		NecessaryPointComposite necessaryCombo = WidgetFactory.createNecessaryCombo(parent, necessary, null,SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(necessaryCombo);
		// The wrapper holds the actual Combo; the inner combo is the one that later gets items,
		// data and listeners.
		Combo combo = (Combo) necessaryCombo.getControl();
		GridDataFactory.fillDefaults().grab(true, false).applyTo(combo);
		return combo;
	}

	/**表格的点击监听器
	 *
	 */
	private void addGridListener() {
		grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// Only the first selected row counts; its sheet becomes current and the combos
				// reload its stored indexes, so choices made for another sheet stay in that
				// sheet's XlsContent.
				GridItem[] selections = grid.getSelection();
				if(selections.length>0){
					GridItem gridItem = selections[0];
					Object data = gridItem.getData();
					if(data instanceof BooleanStringColumnModel){
						currentSheetName = ((BooleanStringColumnModel)data).getColumnValue();
						setRelatedComboItems(currentSheetName);
					}
				}
			}
		});
	}

	/**获取下拉框选中的列索引
	 *
	 */
	private void getUserDefineIndex() {
		// Expects the current sheet to have an entry in contentMap.
		XlsContent xlsContent = contentMap.get(currentSheetName);
		List<Integer> indexs = xlsContent.getIndexs();
		// Cleared and refilled so the list length equals the combo count; combos at 3, 0 and 1
		// store [3, 0, 1].
		indexs.clear();
		for (Combo combo : allCombos) {
			indexs.add(combo.getSelectionIndex());
		}
	}

	/**
	 * @param currentSheetName
	 * @return 页签内容；必选项没选时在msg中追加提示
	 */
	private XlsContent getUserDefined(String currentSheetName,StringBuffer msg) {
		XlsContent xlsContent = contentMap.get(currentSheetName);
		List<XlsHeader> headers = xlsContent.getHeaders();
		List<CellDescriptor> cellDescriptors = xlsContent.getCellDescriptors();
		List<Integer> indexs = xlsContent.getIndexs();
		// index walks the headers and the index list together, so header i reads the choice of
		// combo i.
		int index = 0;
		for (XlsHeader xlsHeader : headers) {
			Integer columnIndex = indexs.get(index++);
			// Combo index 0 counts as nothing chosen. Only the first such header of a sheet is
			// reported, and the method returns before rows are identified.
			if((xlsHeader.isIdentityKey() || xlsHeader.isRequired()) && columnIndex==0){
				String message = String.format("页签:\"%s\"的必选项未选择\n", currentSheetName);
				msg.append(message);
				return xlsContent;
			}
			// The combo index addresses the cell descriptors directly, so descriptor items and
			// descriptors share positions; index 2 whose descriptor holds column 5 sets the
			// header's column index to 5.
			CellDescriptor cellDescriptor = cellDescriptors.get(columnIndex);
			xlsHeader.setColumnIndex(cellDescriptor.getColumnIndex());
		}
		// Reached only when no identity-key or required header was left at 0; rows are identified
		// against the column indexes just set.
		xlsRowIdentify.identify(xlsContent.getRows(),headers);
		return xlsContent;
	}

	/**
	 * Each combo gets the same descriptor item list and then selects the stored index at its own
	 * position, so the index list must be at least as long as allCombos. An empty name or a sheet
	 * without content leaves the combos untouched.
	 */
	private void setRelatedComboItems(String currentSheetName) {
		if(StringUtil.isStringEmptyOrNull(currentSheetName)){
			return;
		}
		XlsContent xlsContent = contentMap.get(currentSheetName);
		if(xlsContent==null){
			return;
		}
		List<Integer> indexs = xlsContent.getIndexs();
		String[] items = xlsContent.getDescriptorItems();
		int index = 0;
		for (Combo combo : allCombos) {
			combo.setItems(items);
			combo.select(indexs.get(index));
			index++;
		}
	}

	/**
	 * 创建导入和取消按钮
	 *  @param parent
	 */
	private void createImportOrCancelButton(Composite parent) {
		// Update and exit buttons live in the settings panel because createButtonBar replaces the
		// standard button bar.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.END, true, true));

		btnUpdate = new Button(composite, SWT.NONE);
		btnUpdate.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1,1));
		btnUpdate.setText("更新");
		btnUpdate.setImage(ShareIcons.getIcons("import.gif"));

		btnUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<String> checkedSheetNames = getCheckedSheetNames();
				// With nothing checked only a notice is shown; no mapping is read and nothing is
				// locked.
				if(CollectionUtil.isEmpty(checkedSheetNames)){
					DialogAssistant.openInfomation("请先选择一个要更新的页签");
					return;
				}
				startUpdate(checkedSheetNames);
			}


		});

		btnCancel = new Button(composite, SWT.NONE);
		btnCancel.setText("退出");
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
		btnCancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops the workbook reference before closing through cancelPressed.
				workbook = null;
				cancelPressed();
			}
		});
	}

	/**
	 * @param checkedSheetNames
	 */
	protected void startUpdate(final List<String> checkedSheetNames) {
		// Problems from all checked sheets are gathered into one buffer first, so two sheets each
		// missing a required column give two lines in one message; any text aborts before isUpdate
		// is set.
		StringBuffer buffer = new StringBuffer();
		List<XlsContent> xlsContents = getXlsContents(checkedSheetNames, buffer);
		if(!StringUtil.isStringEmptyOrNull(buffer.toString())){
			openInformation(buffer.toString());
			return;
		}
		// Set before the work so close refuses while it runs; the finally block resets it even if
		// the update throws.
		isUpdate = true;
		loadingLabel.setText("正在加载");
		progressBar.setVisible(true);
		final Progress progress = new Progress(progressBar);
		progressBar.setSelection(progressBar.getMinimum());
		String result;
		try {
			// Runs synchronously in the button handler.
			result = doUpdate(progress, xlsContents);
		} finally {
			isUpdate = false;
		}
		progress.clearProgress();

		// The result is reported and then okPressed closes the dialog, whether or not the update
		// produced a result.
		afterUpdate(result);
		okPressed();
	}

	/** 清单锁定
	 * @param progress
	 * @param xlsContents
	 * @return
	 */
	private String doUpdate(Progress progress, List<XlsContent> xlsContents) {
		String result = null;
		// The lock status is opened for the duration and restored in finally, so the project's
		// lock state comes back even when the reader throws.
		LockMementoUtil lock = new LockMementoUtil(project);
		lock.openLockStatus();
		try {
			result = doingUpdate(progress, xlsContents);
		} finally{
			lock.restoreStatus();
		}
		return result;
	}

	/**
	 * @param progressTool
	 * @param xlsContents
	 */
	private String doingUpdate(Progress progressTool, List<XlsContent> xlsContents) {
		// No contents yields null, which afterUpdate reports as a failure.
		if(CollectionUtil.isEmpty(xlsContents)){
			return null;
		}
		// The reader gets the name-matching flag and the progress tool; its returned text is what
		// afterUpdate shows, and an empty text counts as failure.
		FXB05Reader reader = new FXB05Reader(matchQuotaName);
		reader.setProgressTool(progressTool);
		return reader.updateData(costItem, xlsContents);
	}

	/**获取自定义配置的列
	 * @param checkedSheetNames
	 * @return
	 */
	private List<XlsContent> getXlsContents(List<String> checkedSheetNames,StringBuffer buffer) {
		// One XlsContent per checked sheet in grid order, including sheets that reported a
		// problem; callers detect failure through the buffer, not the list.
		List<XlsContent> xlsContents = new ArrayList<XlsContent>();
		for (String sheetName : checkedSheetNames) {
			XlsContent xlsContent = getUserDefined(sheetName,buffer);
			xlsContents.add(xlsContent);
		}
		if(!StringUtil.isStringEmptyOrNull(buffer.toString())){
			return xlsContents;
		}
		return xlsContents;
	}

	/**
	 * @return
	 */
	private List<String> getCheckedSheetNames() {
		// Only rows that currently have grid items are read; a sheet hidden by the filter text has
		// no item in a JFace viewer and is skipped even if checked.
		GridItem[] items = grid.getItems();
		List<String> checkedSheetNames = new ArrayList<String>();
		for (GridItem gridItem : items) {
			Object data = gridItem.getData();
			if(data instanceof BooleanStringColumnModel){
				BooleanStringColumnModel model = (BooleanStringColumnModel)data;
				if(model.isChecked()){
					checkedSheetNames.add(model.getColumnValue());
				}
			}
		}
		return checkedSheetNames;
	}

	/**
	 * @param updateResult
	 *
	 */
	protected void afterUpdate(String updateResult) {
		// A null or empty result shows a failure notice and returns before the project is
		// recalculated or any view refreshed.
		if(StringUtil.isStringEmptyOrNull(updateResult)){
			DialogAssistant.openInfomation("更新失败，未能更新数据");
			return;
		}
		progressBar.setVisible(false);
		// Recalculates the project so derived values reflect the new quantities before the tree is
		// redrawn.
		project.calc();
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		// The tree is refreshed only when a project detail view is active.
		if(view!=null){
			ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
			projectTreeComposite.refreshTree();
			projectTreeComposite.refresh();
		}
		DialogAssistant.openInfomation(updateResult);
	}

	/**
	 * 设置数据.
	 */
	private void setInput() {
		// No file name or a missing file leaves the viewer empty and the workbook null.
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
			readExcel(fileName);
			String[] sheetNamesInWorkbook = HSSFUtil.getSheetNamesInWorkbook(workbook);
			for (String sheetName : sheetNamesInWorkbook) {
				sheetNames.add(sheetName);
			}
			List<BooleanStringColumnModel> models = new ArrayList<BooleanStringColumnModel>();
			for (String sheetName : sheetNamesInWorkbook) {
				BooleanStringColumnModel model = new BooleanStringColumnModel();
				// Every sheet starts unchecked, so nothing is updated until the user checks rows.
				model.setChecked(false);
				model.setColumnValue(sheetName);
				models.add(model);
			}
			gridTreeViewer.setInput(models);
			// The first sheet becomes current; the grid listener is added only after setInput
			// returns, so this selection does not reload the combos itself.
			currentSheetName = sheetNames.get(0);
			grid.select(0);
		} catch (IOException e) {
			// A read failure is only printed; the grid stays empty and the workbook null.
			e.printStackTrace();
		}
	}

	/**根据文件完整路径读取Excel内容
	 * @param fileName
	 */
	private void readExcel(String fileName) throws IOException {
		workbook = HSSFUtil.getWorkbook(fileName);
	}

	/**创建表格和表格区域的功能(全选，过滤)
	 * @param parent
	 */
	private void createGridAndChooseBtns(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true,true).applyTo(composite);
		GridLayoutFactory.fillDefaults().spacing(2, 1).applyTo(composite);
		createToolItemsAndFilter(composite);
		createGridPart(composite);
	}

	/**全选和过滤的功能
	 * @param composite
	 */
	private void createToolItemsAndFilter(Composite composite) {
		HComposite parent = WidgetFactory.createHComposite(composite,SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(parent);
		GridDataFactory.fillDefaults().grab(true,false).applyTo(parent);
		ToolBar tb = WidgetFactory.createToolBar(parent);

		// The three items share one adapter builder: true checks, false unchecks, null inverts.
		WidgetFactory.createToolItem(tb,"全选",buildSelectAdapter(true));
		WidgetFactory.createToolItem(tb,"全不选",buildSelectAdapter(false));
		WidgetFactory.createToolItem(tb,"反选",buildSelectAdapter(null));

		HLabel filterLabel = WidgetFactory.createHLabel(parent, "过滤:", SWT.NONE);
		filterLabel.setForeground(ResourceManager.getSystemColor(SWT.COLOR_BLUE));

		txtCondition = WidgetFactory.createText(parent,"","请输入名称进行过滤",SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true,false).applyTo(txtCondition);

		txtCondition.addModifyListener(new ModifyListener() {
			private String searchValue;

			@Override
			public void modifyText(ModifyEvent e) {
				// Guards events that arrive before the grid viewer exists, since the filter row is
				// built before createGridPart.
				if(gridTreeViewer==null){
					return;
				}

				String value = txtCondition.getText();
				if(!StringUtil.isEmpty(value)){
					value = value.trim();
				}
				// The trimmed text is compared with the last applied value, so repeated events
				// with the same text do not refilter.
				if(StringUtil.sameStr(searchValue,value)){
					return;
				}
				searchValue = value;
				filter.addSearchInfo(searchValue);
				// Clearing the selection leaves currentSheetName at the last selected sheet, so
				// the combos keep editing it.
				grid.deselectAll();
				gridTreeViewer.refresh();
			}
		});
	}

	/**全选，全不选，反选的构建
	 * @param isChooseAll 为null时反选
	 * @return
	 */
	private SelectionListener buildSelectAdapter(final Boolean isChooseAll) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only rows that currently have items are changed; the refresh redraws their check
				// column.
				GridItem[] items = grid.getItems();
				if(CollectionUtil.isEmpty(items)){
					return;
				}
				for (GridItem item : items) {
					Object data = item.getData();
					if(data instanceof BooleanStringColumnModel){
						BooleanStringColumnModel model = (BooleanStringColumnModel)data;
						if(isChooseAll==null){
							model.setChecked(!model.isChecked());
						}else{
							model.setChecked(isChooseAll);
						}
					}
				}
				gridTreeViewer.refresh();
			}
		};
	}

	/**创建表格区域
	 * @param parent
	 */
	private void createGridPart(Composite parent) {
		// MULTI allows several selected rows, but the selection listener uses only the first.
		gridTreeViewer = new GridTreeViewer(parent,SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL|SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
	    grid.setRowHeaderVisible(true);
	    grid.setCellSelectionEnabled(true);
	    grid.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));

		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(TABLE_11_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		generator.generateColumns();
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		// Rows of BooleanStringColumnModel are drawn by Importb11DataViewer.
		generator.registDataViewer(BooleanStringColumnModel.class, new Importb11DataViewer());
		// Created once and shared with the filter text listener, which feeds it the search text.
		if(filter==null){
			filter = new BooleanStringFilter();
		}
		gridTreeViewer.addFilter(filter);
		// Input is set after the filter is attached, and the selection listener only after the
		// input.
		setInput();
		addGridListener();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Replaces the standard OK and Cancel bar with a status row: a separator across all three
		// columns, then the loading label, a short vertical separator and a progress bar hidden
		// until an update starts.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true,
				3, 1);
		label.setLayoutData(gridData);
		loadingLabel = new Label(composite, SWT.NONE);
		label = new Label(composite, SWT.VERTICAL | SWT.SEPARATOR);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gridData.heightHint = 20;
		label.setLayoutData(gridData);
		// startUpdate and afterUpdate use this bar and loadingLabel, so both must be created here
		// before any update runs.
		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1);
		progressBar.setLayoutData(gridData);
		progressBar.setVisible(false);
		return composite;
	}

	/**
	 * 更新过程中(isUpdate=true)不允许关闭对话框
	 */
	@Override
	public boolean close() {
		if(isUpdate){
			return false;
		}
		return super.close();
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 900 by 600 pixels; the shell stays resizable.
		return new Point(900, 600);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("更新工程量");
	}
}
