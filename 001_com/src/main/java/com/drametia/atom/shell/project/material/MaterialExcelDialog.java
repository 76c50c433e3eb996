/*
 * Lets the user pick an Excel workbook and sheet, choose which columns hold name, spec, unit and
 * price, and copy the Excel prices onto matching materials of the active project. Choosing a file
 * builds excelUtil and fills the sheet combo. Choosing a sheet reads it and refills the four
 * column combos with guessed defaults. The match button reloads the rows, joins them to project
 * materials that have quantities, and shows the pairs in the grid. An apply button sets taxPrice,
 * writes the checked rows' prices, and recalculates the project. Every step after choosing a file
 * reads the shared excelUtil, so the order file, then sheet, then match, then apply matters.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.atom.shell.project.material.excel.entity.SheetType;
import com.drametia.atom.shell.project.material.excel.entity.SimpleXlsHeader;
import com.drametia.atom.shell.project.material.excel.utils.MaterialExcelUtil;
import com.drametia.atom.shell.project.material.excel.utils.MyExcelUtils;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Modal dialog for the Excel price import; the combos, file text and apply-time check buttons are
 * fields because later event handlers read them back.
 */
public class MaterialExcelDialog extends CommonDialog {

	/**
	 * Resolved once when the dialog is constructed, so matching, price writing and recalculation
	 * all act on this project even if another project becomes active while the dialog is open.
	 */
	protected Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	protected MaterialExcelGridComposite gridComposite;
	protected MaterialComposite materialComposite;

	/**
	 * User-facing message texts, each shown through createDialog when a validation in the handlers
	 * below fails or an apply finishes.
	 */
	protected final String MSG_0 = "找不到文件，请重新选择！";
	protected final String MSG_1 = "选择的文件出错了，请重新选择！";
	protected final String MSG_2 = "请先选择名称列！";
	protected final String MSG_3 = "请先选择价格列！";
	protected final String MSG_5 = "该工程不属于17费用定额或16费用定额工程！";
	protected final String MSG_6 = "请先选择您所需操作的文件！";
	protected final String MSG_7 = "无可应用的内容！";
	protected final String MSG_8 = "价格选项选择不正确，更新数据不能为空，或Excel中无可用记录，请注意检查！";
	protected final String MSG_9 = "工程中没有与Excel中相匹配的材料！";
	protected final String MSG_10 = "已完成更新，请关闭并返回人材机界面查看！";

	/**
	 * Read by createMaterialExcelGridComposite inside createDialogArea, so a subclass or caller
	 * must change it before the dialog area is built for it to take effect.
	 */
	protected String schema = "materialExcelGridScheme.xml";
	/**
	 * Stays null until readSheme opens a workbook; matchMaterial reports MSG_6 while it is null.
	 */
	protected MyExcelUtils excelUtil;

	protected Combo shemeCombo;
	protected Combo nameCombo;
	protected Combo specCombo;
	protected Combo unitCombo;
	protected Combo priceCombo;
	protected Text txtFileName;

	protected HButton transButton;
	protected HButton transGJButton;

	/**
	 * Set by buttonPressed just before okPressed runs; application uses it to choose between the
	 * bTMarketPrice and aTMarketPrice fields.
	 */
	protected boolean taxPrice = false;

	/**
	 * Loaded from XML in init; sheetTypes picks the default sheet, and headers is given to
	 * MyExcelUtils and drives the column guessing in match.
	 */
	protected List<SheetType> sheetTypes;
	protected List<SimpleXlsHeader> headers;

	/**
	 * 导入材料表选择材料按钮对话框.
	 */
	public MaterialExcelDialog(Shell parentShell, MaterialComposite materialComposite) {
		super(parentShell);
		this.materialComposite = materialComposite;
		// Runs before any widget exists, so both lists are loaded by the time the user can choose
		// a file.
		init();
	}

	protected void init() {
		sheetTypes = MaterialExcelUtil.readType("MaterialExcelSheme.xml");
		headers = MaterialExcelUtil.readHeader("MaterialExcelHeader.xml");
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Builds the file and sheet row, then the condition columns, then the toolbar, and the
		// grid last; the grid is kept in a field because the handlers refresh it.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		HGroup fileGroup = new HGroup(container, SWT.NONE);
		fileGroup.setText("文件及页签");
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		GridLayout gl = new GridLayout(3, false);
		fileGroup.setLayout(gl);
		createFileCmp(fileGroup);

		createShemeCmp(fileGroup);

		createCmp(container);

		buildToolBar(container);
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		gridComposite = createMaterialExcelGridComposite(composite);
		gridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return container;
	}

	/**
	 * Overridable factory so a subclass can supply its own grid for the same schema.
	 */
	protected MaterialExcelGridComposite createMaterialExcelGridComposite(Composite composite) {
		return new MaterialExcelGridComposite(composite, SWT.NONE, schema);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The two apply buttons use different CLIENT_ID offsets, and buttonPressed maps each
		// offset to a taxPrice value before applying.
		createButton(parent, IDialogConstants.CLIENT_ID + 1, "应用到不含税价", true);
		createButton(parent, IDialogConstants.CLIENT_ID + 2, "应用到含税价", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	/**
	 * Each check button takes a cell in the button bar grid, so the column count is raised once
	 * per button; the empty adapters show that the state is only read later, through getSelection
	 * in application.
	 */
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns = ((GridLayout) parent.getLayout()).numColumns + 1;
		((GridLayout) parent.getLayout()).numColumns = ((GridLayout) parent.getLayout()).numColumns + 1;
		transButton = WidgetFactory.createCheckButton(parent, "调整半成品价格", new SelectionAdapter() {
		});
		transGJButton = WidgetFactory.createCheckButton(parent, "调整构件价格", new SelectionAdapter() {
		});
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入Excel价格");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(850, 750);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// Adds application modality and a minimize box to whatever style the base dialog asks for.
		super.setShellStyle(newShellStyle | SWT.APPLICATION_MODAL | SWT.MIN);
	}

	@Override
	public boolean close() {
		return super.close();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// taxPrice must be assigned before okPressed, because application reads it only at that
		// point.
		if (buttonId == IDialogConstants.CLIENT_ID + 1) {
			taxPrice = false;
			okPressed();
		} else if (buttonId == IDialogConstants.CLIENT_ID + 2) {
			taxPrice = true;
			okPressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		if (!project.is16Or17CostQuota()) {
			createDialog(MSG_5);
			return;
		}

		if (StringUtil.isStringEmptyOrNull(txtFileName.getText())) {
			createDialog(MSG_6);
			return;
		}

		List<MaterialExcel> list = gridComposite.getSelectAll();

		if (list == null || list.size() == 0) {
			createDialog(MSG_7);
			return;
		}
		// A return value of 0 from openQuestion is taken as the user agreeing to the irreversible
		// update.
		boolean flag = DialogAssistant.openQuestion("应用后将无法还原，请慎重操作，是否继续？") == 0;
		if (flag) {
			if (application(list)) {
				createDialog(MSG_10);
				super.okPressed();
			}
		}

	}

	/**
	 * The file path text is read-only, so chooseFile is the only place that sets it, and okPressed
	 * treats an empty text as no file chosen.
	 */
	protected void createFileCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(composite, SWT.NONE);
		label.setText("Excel文件：");

		txtFileName = new HText(composite, SWT.BORDER);
		txtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFileName.setEditable(false);

		Button button = new Button(composite, SWT.NONE);
		button.setText("浏    览");
		button.setSize(200, 50);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseFile();
			}
		});

	}

	/**
	 * Any change in the sheet combo goes to chooseSheme, which re-reads that sheet and refreshes
	 * the column choices.
	 */
	protected void createShemeCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label shemeName = new Label(composite, SWT.NONE);
		shemeName.setText("页       签：");
		shemeCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		shemeCombo.setLayoutData(new GridData(GridData.FILL_BOTH));
		shemeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				chooseSheme(shemeCombo.getText());
			}
		});

	}

	/**
	 * Lays out the condition group: seven columns hold the condition fields and the match button,
	 * and createUpdateCmp is an empty hook that subclasses can fill below it.
	 */
	protected void createCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setLayout(new GridLayout(1, false));

		Composite checkCmp = new HComposite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();

		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		checkCmp.setLayout(layout);
		checkCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		HGroup conditionGroup = new HGroup(checkCmp, SWT.SHADOW_IN);
		conditionGroup.setText("匹配条件列");
		conditionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		GridLayout gl = new GridLayout(7, false);
		conditionGroup.setLayout(gl);
		createConditonCmp(conditionGroup);

		createCheckBtn(conditionGroup);
		createUpdateCmp(checkCmp);

	}

	/**
	 * 操作提示
	 */
	protected void createPrompt(Composite Composite) {
		// Tells the user to rematch after changing any option, since combo changes do not rebuild
		// the grid by themselves.
		Label label = new Label(Composite, SWT.NONE);
		label.setText("提示：1.变更选项后请重新匹配; 2.表格中红色为Excel中的材料,蓝色为工程材料.");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	/**
	 * Six columns give two fields per row as label, combo and a marker cell. Name and price get a
	 * red asterisk because matchMaterial requires them. Spec and unit get empty labels so the next
	 * field still starts in the first column.
	 */
	protected void createConditonCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);

		gridData.minimumWidth = 200;

		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("名       称：");

		nameCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		nameCombo.setLayoutData(gridData);

		Label labRed0 = new Label(composite, SWT.NONE);
		labRed0.setText("*  ");
		labRed0.setForeground(ResourceManager.getColor(255, 0, 0));

		Label labelPrice = new Label(composite, SWT.NONE);
		labelPrice.setText("价      格：");

		priceCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		priceCombo.setLayoutData(gridData);

		// Pushes each newly chosen price column to excelUtil.setPriceName, and ignores an empty
		// text.
		priceCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				choosePriceName(priceCombo.getText());

			}

		});
		Label labRed1 = new Label(composite, SWT.NONE);
		labRed1.setText("*");
		labRed1.setForeground(ResourceManager.getColor(255, 0, 0));

		Label labelSpec = new Label(composite, SWT.NONE);
		labelSpec.setText("规       格：");

		specCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		specCombo.setLayoutData(gridData);

		new Label(composite, SWT.NONE);

		Label labelUnit = new Label(composite, SWT.NONE);
		labelUnit.setText("单      位：");

		unitCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		unitCombo.setLayoutData(gridData);

		new Label(composite, SWT.NONE);

	}

	/**
	 * The match button starts matchMaterial, which rebuilds the whole grid from the current combo
	 * choices.
	 */
	protected void createCheckBtn(Composite parent) {
		Button btnCheck = new Button(parent, SWT.NONE);
		btnCheck.setLayoutData(new GridData(-1, SWT.FILL, false, false, 0, 0));
		btnCheck.setText(" 匹配材料 ");
		btnCheck.setImage(ShareIcons.getIcons("核对1.png"));
		btnCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				matchMaterial();
			}
		});

	}

	/**
	 * Empty in this class; it is called from createCmp with the condition container as parent.
	 */
	protected void createUpdateCmp(Composite parent) {

	}

	/**
	 * 工具栏：全选、全不选、展开、折叠及操作提示.
	 */
	protected void buildToolBar(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 5;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		ToolBar toolBar = WidgetFactory.createToolBar(composite);
		WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAll(true);
			}
		});
		WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAll(false);
			}
		});

		WidgetFactory.createToolItem(toolBar, "展开", ShareIcons.getIcons("expandall.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				expandAll();
			}
		});

		WidgetFactory.createToolItem(toolBar, "折叠", ShareIcons.getIcons("collapseall.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				collapseAll();
			}
		});
		createPrompt(composite);
	}

	public void createDialog(String msg) {
		DialogAssistant.openInfomation(msg);
	}

	/**
	 * The path is shown even when the file turns out to be missing. The sheet combo is refreshed
	 * only when excelUtil exists after reading. The grid is cleared on every path, including a
	 * cancelled file dialog.
	 */
	protected void chooseFile() {
		String url = FileDialogCreator.selExcelFile(getShell());
		if (!StringUtil.isStringEmptyOrNull(url)) {
			txtFileName.setText(url);
			File file = new File(url);
			if (!FileUtil.fileExist(file)) {
				createDialog(MSG_0);
				return;
			} else {
				// 先读取Excel数据
				readSheme(url);
				// 再重新页签选项
				if (excelUtil != null)
					updateShemeCombo();
			}
		}
		gridComposite.refresh(null);
	}

	/**
	 * A sheet name with no sheet in the workbook skips reading, but the column combos are still
	 * refilled from excelUtil.
	 */
	protected void chooseSheme(String sheetName) {
		if (!StringUtil.isStringEmptyOrNull(sheetName)) {
			Sheet sheet = excelUtil.getSheet(sheetName);
			if (sheet != null) {
				// 先读取Excel数据
				excelUtil.readExcel(sheet);
			}
			// 再重新下拉选项
			updateCombo();
		}
		gridComposite.refresh(null);
	}

	/**
	 * An empty price selection leaves the previous price column in excelUtil unchanged.
	 */
	protected void choosePriceName(String priceName) {
		if (!StringUtil.isStringEmptyOrNull(priceName)) {
			excelUtil.setPriceName(priceName);
		}
	}

	/**
	 * An IOException while opening the workbook is reported as MSG_1 and leaves excelUtil
	 * unassigned by this call.
	 */
	protected void readSheme(String fileName) {
		try {
			Workbook wb = HSSFUtil.getWorkbook(fileName);
			excelUtil = new MyExcelUtils(wb, headers);
		} catch (IOException e) {
			createDialog(MSG_1);
		}
	}

	/**
	 * Returns the index of the first sheet, in workbook order, that any configured SheetType
	 * accepts through matchName, or 0 when nothing matches or either list is empty. For example,
	 * with sheets ["封面", "材料表"] and a type that accepts "材料表", the result is 1.
	 */
	protected int hasNeedImportExcel(String[] shemeNames) {
		int index = 0;
		if (CollectionUtil.isEmpty(shemeNames) || CollectionUtil.isEmpty(sheetTypes))
			return index;

		for (int i = 0; i < shemeNames.length; i++) {
			String sheet = shemeNames[i];
			for (SheetType sheetType : sheetTypes) {
				if (sheetType.matchName(sheet)) {
					index = i;
					return index;
				}
			}
		}
		return index;
	}

	/**
	 * Finds the configured header whose title equals the argument. It then scans the Excel column
	 * titles with line breaks and spaces removed, and picks the first column that equals one of
	 * the header's match titles or contains the header title. For "价格" and columns ["序号", "材料名称",
	 * "市场 价格"], "市场价格" contains "价格", so the result is 2. The contains test sits inside the inner
	 * loop, so it is reached only when matchTitles has entries. The result defaults to 0, the
	 * first column, when nothing matches.
	 */
	protected int match(String title) {
		int index = 0;
		String[] titleNames = excelUtil.getTitleNames();
		Set<String> matchTitles = null;
		String headerTitle = null;

		for (SimpleXlsHeader header : headers) {
			if (header.getTitle().equals(title)) {
				matchTitles = header.getMatchTitles();
				headerTitle = header.getTitle();
				break;
			}
		}
		if (matchTitles == null)
			return index;
		l1: for (int i = 0; i < titleNames.length; i++) {
			String key = titleNames[i];
			if (StringUtil.isStringEmptyOrNull(key))
				continue;
			key = key.replaceAll("\\n", "");
			key = key.replaceAll(" ", "");
			for (String matchTitle : matchTitles) {
				if (matchTitle.equals(key)) {
					index = i;
					break l1;
				} else if (key.contains(headerTitle)) {
					index = i;
					break l1;
				}
			}
		}
		return index;
	}

	/**
	 * Reloads the data rows and clears the grid before validating, so stale matches disappear even
	 * when a later check fails. createData returns null only when the sheet has no data rows.
	 */
	protected void matchMaterial() {
		if (excelUtil == null) {
			createDialog(MSG_6);
			return;
		}
		// 1、获取大集合，遍历集合。
		excelUtil.readExcelData();
		gridComposite.refresh(null);

		// 2、排除不在范围的，根据条件生成数据到treetable。
		String name = nameCombo.getText();
		String spec = specCombo.getText();
		String unit = unitCombo.getText();
		String priceName = priceCombo.getText();

		if (StringUtil.isStringEmptyOrNull(name)) {
			createDialog(MSG_2);
			return;
		} else if (StringUtil.isStringEmptyOrNull(priceName)) {
			createDialog(MSG_3);
			return;
		}

		List<MaterialExcel> materials = createData(name, spec, unit, priceName);
		if (materials == null) {
			createDialog(MSG_8);
			return;
		}
		// Drops Excel rows that found no project material. Each kept row gets its position in the
		// list after earlier removals plus one, so three kept rows out of five are numbered 1, 2
		// and 3.
		Iterator<MaterialExcel> it = materials.iterator();
		while (it.hasNext()) {
			MaterialExcel item = it.next();
			List<MaterialExtend> materialList = item.getMaterialList();
			if (CollectionUtil.isEmpty(materialList)) {
				it.remove();
			} else {
				item.setSno(materials.indexOf(item) + 1);
			}
		}
		if (CollectionUtil.isEmpty(materials)) {
			createDialog(MSG_9);
			return;
		}
		gridComposite.refresh(materials);

		// Every freshly matched row starts checked, so an apply right after matching affects them
		// all.
		selectAll(true);
	}

	/**
	 * Each data row is a map from column title to cell value. A row is skipped if its name cell is
	 * empty or its price cell is not a number. The match key is name plus spec with spaces and
	 * line breaks removed, compared with the same key built for every project material that has a
	 * quantity. Rows with no match are still returned, and matchMaterial removes them.
	 */
	protected List<MaterialExcel> createData(String name, String spec, String unit, String priceName) {
		List<Map<String, Object>> list = excelUtil.getDataList();
		if (CollectionUtil.isEmpty(list)) {
			return null;
		}
		MaterialList materialList = project.getMaterialList();
		List<Material> baseItems = materialListFiter(materialList);
		List<MaterialExcel> materials = new ArrayList<MaterialExcel>();

		for (Map<String, Object> map : list) {
			String eName = (String) map.get(name);
			if (StringUtil.isStringEmptyOrNull(eName)) {
				continue;
			}
			MaterialExcel excel = new MaterialExcel();

			excel.setName(eName);
			// Spec is read only when its column differs from the name column; otherwise the name
			// would be appended twice to the match key.
			String eSpec = null;
			String eUnit = null;
			if (!StringUtil.isEmpty(spec)) {
				if (!spec.equals(name)) {
					eSpec = (String) map.get(spec);
					excel.setSpec(eSpec);
				}
			}
			if (!StringUtil.isEmpty(unit)) {
				eUnit = (String) map.get(unit);
				if (!StringUtil.isStringEmptyOrNull(eUnit)) {
					// ㎡ is rewritten to m2 on both the Excel and the project side, so the two
					// spellings compare equal.
					eUnit = eUnit.replaceAll("㎡", "m2");
				}
				excel.setUnit(eUnit);
			}

			Object priceCom = map.get(priceName);
			if (StringUtil.isEmpty(priceCom) || !NumberUtil.isDouble((String) priceCom)) {
				continue;
			}
			double ePrice = Double.valueOf((String) priceCom);
			excel.setPrice(FuncMath.roundFloatTo(ePrice, -5));

			// For name "钢筋" and spec "HRB400 Φ12" the key is "钢筋HRB400Φ12", which matches a
			// project material named "钢筋" with spec "HRB400Φ12".
			String excelName = transMateName(eName, eSpec);

			List<MaterialExtend> mates = new ArrayList<MaterialExtend>();

			if (!CollectionUtil.isEmpty(baseItems))
				for (Material material : baseItems) {
					String mateName = transMateName(material.getName(), material.getMspec());
					String mUnit = material.getCalcUnit();
					if (!StringUtil.isStringEmptyOrNull(mUnit)) {
						mUnit = mUnit.replaceAll("㎡", "m2");
					}
					if (mateName.equals(excelName)) {
						MaterialExtend extend = new MaterialExtend();
						extend.setMaterial(material);
						extend.setParent(excel);
						// When the Excel row has a unit value, the units must also agree through
						// sameStr. When no unit column is chosen, eUnit stays null and any unit is
						// accepted.
						if (eUnit != null) {
							if (StringUtil.sameStr(eUnit, mUnit))
								mates.add(extend);
						} else {
							mates.add(extend);
						}
					}
				}
			if (mates != null && mates.size() > 0) {
				excel.setMaterialList(mates);
			}
			materials.add(excel);
		}
		return materials;
	}

	/**
	 * Builds the match key on the null-safe concatenation of name and spec, then strips spaces, LF
	 * and CR so layout differences in the workbook do not break matching.
	 */
	private String transMateName(String mName, String mSpec) {
		String m = StringUtil.getStringWetherNull(mName) + StringUtil.getStringWhetherNull(mSpec);
		m = m.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
		return m;
	}

	/**
	 * 将材料表下有数量的材料放到list。
	 */
	protected List<Material> materialListFiter(MaterialList materialList) {
		List<Material> filterMates = new ArrayList<Material>();
		if (materialList.subSize() == 0) {
			return filterMates;
		}

		List<Material> mateList = materialList.getChildrenByClass(Material.class);

		for (Material material : mateList) {
			if (hasQty(material)) {
				filterMates.add(material);
			}
		}
		return filterMates;

	}

	/**
	 * 根据项目状态判断是否有数量
	 */
	protected boolean hasQty(Material material) {
		long id = 0;
		boolean inAuditing = false;

		IBaseItem root = material.getRoot();
		if (root instanceof Project) {
			inAuditing = ((Project) root).isInAuditing();
		}
		boolean allQtyOrSptQtyMoreThan0 = !NumberUtil.doubleIsZero(material.getAllQty(id))
				|| !NumberUtil.doubleIsZero(material.getSptQty(id));
		if (allQtyOrSptQtyMoreThan0 || !inAuditing) {
			return allQtyOrSptQtyMoreThan0;
		}
		MaterialAudit materialAudit = material.getMaterialAudit();
		// 此处根据自己是否是审核项目，计算自己的审核工程量
		if (materialAudit != null)
			return !NumberUtil.doubleIsZero(materialAudit.getAuditAllQty(id));
		return allQtyOrSptQtyMoreThan0;
	}

	/**
	 * For each matched material, the optional type conversions run before the skip test. So with
	 * the semi-finished box checked, a CB material becomes CS and receives the price, while an
	 * unconverted CB or G material is left unpriced. The project is recalculated and the view
	 * refreshed once, after all writes.
	 */
	protected boolean application(List<MaterialExcel> list) {
		CostItem costItem = materialComposite.getCostItem();
		boolean transType = transButton.getSelection();
		boolean transGJType = transGJButton.getSelection();
		for (MaterialExcel excel : list) {
			List<MaterialExtend> mates = excel.getMaterialList();
			if (mates != null && mates.size() > 0) {
				for (MaterialExtend mate : mates) {
					if (transType) {
						changeType(mate);
					}
					if (transGJType) {
						changeGJType(mate);
					}
					String type = mate.getMaterial().getRCJType();
					if ("CB".equals(type) || "G".equals(type))// 不调累积价
						continue;
					double price = excel.getPrice();
					if (!taxPrice)
						MaterialExcelUtil.setValue(mate.getMaterial(), price, "bTMarketPrice", costItem);
					else
						MaterialExcelUtil.setValue(mate.getMaterial(), price, "aTMarketPrice", costItem);
				}
			}
		}
		project.calc();
		materialComposite.refreshAll();
		return true;
	}

	/**
	 * Only CB becomes CS; any other type is untouched.
	 */
	protected void changeType(MaterialExtend mate) {
		if ("CB".equals(mate.getMaterial().getRCJType())) {
			mate.getMaterial().setRCJType("CS");
		}
	}

	/**
	 * Only G becomes C; any other type is untouched.
	 */
	protected void changeGJType(MaterialExtend mate) {
		if ("G".equals(mate.getMaterial().getRCJType())) {
			mate.getMaterial().setRCJType("C");
		}
	}

	/**
	 * Fills the sheet combo from the workbook and preselects the sheet picked by
	 * hasNeedImportExcel; a workbook with no sheet names leaves the old items in place.
	 */
	public void updateShemeCombo() {
		String[] shemeNames = HSSFUtil.getSheetNamesInWorkbook(excelUtil.getWb());
		if (shemeNames != null && shemeNames.length > 0) {
			shemeCombo.setItems(shemeNames);
			shemeCombo.select(hasNeedImportExcel(shemeNames));
		}
	}

	/**
	 * All four combos get the same column list, and each is preselected by match on its header
	 * title, so a column that cannot be found defaults to the first column.
	 */
	public void updateCombo() {
		String[] titleNames = excelUtil.getTitleNames();
		if (titleNames != null && titleNames.length > 0) {
			nameCombo.setItems(titleNames);
			nameCombo.select(match("名称"));// 智能匹配
			specCombo.setItems(titleNames);
			specCombo.select(match("规格"));
			unitCombo.setItems(titleNames);
			unitCombo.select(match("单位"));
			priceCombo.setItems(titleNames);
			priceCombo.select(match("价格"));
		}
	}

	public void expandAll() {
		gridComposite.expandAll();
	}

	public void collapseAll() {
		gridComposite.collapseAll();
	}

	public void selectAll(boolean selectAll) {
		gridComposite.selectAll(selectAll);
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

}
