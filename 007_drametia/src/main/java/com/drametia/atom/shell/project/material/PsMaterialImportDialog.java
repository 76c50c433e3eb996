/*
 * Imports supplier material prices from a chosen spreadsheet or CSV file into the project's
 * materials. Choosing a file creates a MaterialZcCSVUtil held in excelUtil and fills the sheet
 * combo; changing the sheet resets the name and spec combos. The match button reads the rows and
 * links each row to every project material whose whitespace-stripped name (plus spec, unless the
 * spec combo is blank) is the same. It keeps only rows with matches and shows them in the grid.
 * Apply asks for confirmation, then writes each selected row's price into its matched materials,
 * recalculates the project and refreshes the calling composite.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsvExtend;
import com.drametia.atom.shell.project.material.excel.utils.MaterialZcCSVUtil;
import com.drametia.atom.shell.ps.speclisting.PSMaterialTJComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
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
 * Dialog whose candidate materials come from the caller; results are pushed back through
 * psMaterialTJComposite.refreshAll after applying.
 */
public class PsMaterialImportDialog extends CommonDialog {

	/**
	 * Resolved once, when the dialog object is built, so application recalculates the project that
	 * was active at that moment.
	 */
	private Project project = ProjectHelperManager
			.getInstance().getActiveProjectHelper().getProject();

	private PSMaterialTJComposite psMaterialTJComposite;
	
	private MaterialCSVGridComposite gridComposite;
	
	/**
	 * Grid scheme name handed to MaterialCSVGridComposite when the grid is created.
	 */
	private String excelScheme = "materialExcelZCGridScheme.xml";

	/**
	 * Lists the sheet names read from the chosen file; any text change resets the match-column
	 * combos.
	 */
	private Combo shemeCombo;

	private Combo nameCombo;

	/**
	 * Offers a blank entry and "规格"; only whether the chosen text is empty matters to createData.
	 */
	private Combo specCombo;

	private Text txtFileName;

	/**
	 * Null until a file is chosen; matchMaterial refuses to run while it is null, and setValue
	 * reads the source file name from it.
	 */
	private  MaterialZcCSVUtil excelUtil;

	/**
	 * Project materials that rows are matched against, as supplied by the caller.
	 */
	private List<Material> materials;

	protected final String MSG_0 = "找不到文件，请重新选择！";

	protected final String MSG_1 = "选择的文件出错了，请重新选择！";

	/**
	 * Shown by matchMaterial when no file has been read yet; MSG_6 carries the same text for
	 * okPressed.
	 */
	protected final String MSG_2 = "请先选择您所需操作的文件！";

	protected final String MSG_3 = "工程中没有与Excel中相匹配的材料！";

	protected final String MSG_4 = "Excel中无可用记录，请注意检查！";

	protected final String MSG_5 = "选择的文件格式内容有误，请重新选择";

	protected final String MSG_6 = "请先选择您所需操作的文件！";

	protected final String MSG_7 = "无可应用的内容！";

	/**
	 * Shown both when the util does not report a CSV and when isChange returns false.
	 */
	protected final String MSG_8 = "选择的文件格式有误，请确认该文件从造价网导出后未经修改";

	public PsMaterialImportDialog(Shell parentShell,PSMaterialTJComposite psMaterialTJComposite,List<Material> materials) {
		super(parentShell);
		this.psMaterialTJComposite = psMaterialTJComposite;
		this.materials = materials;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		HGroup fileGroup = new HGroup(container, SWT.NONE);
		fileGroup.setText("文件及页签");
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Three columns let the file composite and the sheet composite sit on the same row.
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
		this.gridComposite = createMaterialCSVGridComposite(composite);
		gridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return container;
	}

	protected void createFileCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);

		Label label = new Label(composite, SWT.NONE);
		label.setText("文件：");
		txtFileName = new HText(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtFileName.setLayoutData(data);
		// Read-only so the path can only be set through chooseFile.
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
	 * A cancelled browse returns an empty url, so nothing is read but the grid is still cleared. A
	 * missing file shows MSG_0 and returns before excelUtil is replaced or the grid is cleared.
	 */
	protected void chooseFile() {
		String url = FileDialogCreator.selXlsOrCsvFile(getShell());
		if (!StringUtil.isStringEmptyOrNull(url)) {
			txtFileName.setText(url);
			File file = new File(url);
			if (!FileUtil.fileExist(file)) {
				createDialog(MSG_0);
				return;
			}
			// Must run before updateShemeCombo, which takes the sheet names from the new
			// excelUtil.
			readSheme(url);
			updateShemeCombo();
		}
		// Clears earlier match results, so rows built from a previous file are not shown alongside
		// the new one.
		gridComposite.refresh(null);
	}

	private void readSheme(String url) {
		excelUtil = new MaterialZcCSVUtil(url);
	}

	private void updateShemeCombo() {
		String[] name = excelUtil.getTureFileName();
		shemeCombo.setItems(name);
		shemeCombo.select(0);
	}

	public void createDialog(String msg) {
		DialogAssistant.openInfomation(msg);
	}

	protected void createShemeCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);

		Label shemeName = new Label(composite, SWT.NONE);
		shemeName.setText("页       签：");

		shemeCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_BOTH);
		shemeCombo.setLayoutData(data);
		// Every change to the sheet text resets the name and spec combos through chooseSheme.
		shemeCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				chooseSheme(shemeCombo.getText());
			}
		});
	}
	
	/**
	 * The sheet text is not used; choosing any sheet only resets the match-column combos.
	 */
	protected void chooseSheme(String text) {
		updateCombo();
	}

	/**
	 * Choices are fixed. Name always offers "名称", and spec defaults to "规格" (index 1), so matching
	 * uses name plus spec until the user picks the blank entry.
	 */
	private void updateCombo() {
		String[] names = { "名称" };
		nameCombo.setItems(names);
		nameCombo.select(0);
		
		String[] specs = {"", "规格"};
		specCombo.setItems(specs);
		specCombo.select(1);
	}

	/**
	 * The condition group has seven columns: the condition composite spans five and the match
	 * button takes the next one. createUpdateCmp is then given the outer composite as a hook.
	 */
	protected void createCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);
		composite.setLayout(new GridLayout(1, false));
		
		Composite checkCmp = new HComposite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		checkCmp.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		checkCmp.setLayoutData(data);

		HGroup conditionGroup = new HGroup(checkCmp, SWT.SHADOW_ETCHED_IN);
		conditionGroup.setText("匹配条件列");
		conditionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		GridLayout gl = new GridLayout(7, false);
		conditionGroup.setLayout(gl);

		createConditonCmp(conditionGroup);
		createCheckBtn(conditionGroup);

		createUpdateCmp(checkCmp);
	}

	protected void createConditonCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		// Spans five of the condition group's seven columns.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1);
		composite.setLayoutData(data);

		GridData gridData = new GridData(SWT.FILL,SWT.CENTER, true, false,1,1);
		gridData.minimumWidth = 200;
		
		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("名       称：");

		nameCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		nameCombo.setLayoutData(gridData);
		// Red asterisk marks the name column as the required match condition.
		Label labRed0 = new Label(composite, SWT.NONE);
		labRed0.setText("*  ");
		labRed0.setForeground(ResourceManager.getColor(255, 0, 0));
		
		Label labelSpec = new Label(composite, SWT.NONE);
		labelSpec.setText("规       格：");
		specCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		specCombo.setLayoutData(gridData);
		
		// Empty label fills the sixth cell of the six-column row.
		new Label(composite, SWT.NONE);
	}

	protected void createCheckBtn(Composite parent) {
		Button btnCheck = new Button(parent, SWT.NONE);
		btnCheck.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false,
				false, 0, 0));
		btnCheck.setText(" 匹配材料 ");
		btnCheck.setImage(ShareIcons.getIcons("核对1.png"));

		btnCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				matchMaterial();
			}
		});
	}

	/**
	 * Checks run in order: a file was read, the util reports a CSV, and isChange is true; a
	 * failure at any step stops matching with a message. It then reads the rows, matches them,
	 * drops unmatched ones and loads the grid.
	 */
	protected void matchMaterial() {
		if(excelUtil == null){
			createDialog(MSG_2);
			return;
		}
		String spec = specCombo.getText();
		
		if(!excelUtil.isCsv()){
			createDialog(MSG_8);
			return;
		}
		
		if(!excelUtil.isChange()){
			DialogAssistant.openError(MSG_8);
			return;
		}
		
		// An empty read shows MSG_4 before any matching is attempted.
		List<MaterialCsv> materialExcelCsvs = excelUtil.read();
		
		if (CollectionUtil.isEmpty(materialExcelCsvs)) {
			createDialog(MSG_4);
			return;
		}
		
		// createData keeps every row, including ones with no matches, so this list is empty only
		// when the input was.
		List<MaterialCsv> materialCsvs = createData(materialExcelCsvs,materials,spec);
		
		if(CollectionUtil.isEmpty(materialCsvs)){
			createDialog(MSG_3);
			return;
		}
		// An explicit iterator is used so rows can be removed during the loop without a
		// ConcurrentModificationException.
		for(Iterator<MaterialCsv> iterator = materialCsvs.iterator(); iterator.hasNext();) {
		 MaterialCsv item = iterator.next();
			List<MaterialCsvExtend> materialExtends = item.getMaterialList();
			
			if(CollectionUtil.isEmpty(materialExtends)){
				iterator.remove();
				continue;
		}
			// indexOf runs after earlier removals, so numbers are 1-based among kept rows. For
			// rows A (no match), B, C: A is removed, B gets 1 and C gets 2.
			item.setSno(materialCsvs.indexOf(item) + 1);
		}
		// Catches the case where rows were read but none matched any material.
		if(CollectionUtil.isEmpty(materialCsvs)){
			createDialog(MSG_3);
			return;
		}
		//加载到表格
		gridComposite.refresh(materialCsvs);
		// Every loaded row starts selected, so Apply uses all matches unless the user deselects
		// some.
		selectAll(true);
	}

	/**
	 * A blank spec delegates to name-only matching. Otherwise each row's name+spec key is compared
	 * with every material's name+spec key. A row may link to several materials, and one material
	 * to several rows.
	 */
	private List<MaterialCsv> createData(List<MaterialCsv> materialCsvs,
			List<Material> materials,String spec) {
	
		List<MaterialCsv> list = new ArrayList<MaterialCsv>();
		if(StringUtil.isEmpty(spec)){
			list = getMaterialCsvs(materialCsvs,materials);
			return list;
		}
		for (MaterialCsv materialCsv : materialCsvs) {
			List<MaterialCsvExtend> materialExtends = new ArrayList<MaterialCsvExtend>();
			String csvName = transMateName(materialCsv.getName(),materialCsv.getSpec());
			
		for (Material material : materials) {
				String materialName = transMateName(material.getName(), material.getMspec());
				if (StringUtil.sameStr(materialName, csvName)) {// 规格、名称相同
					MaterialCsvExtend materialExtend = new MaterialCsvExtend();
					materialExtend.setMaterial(material);
					materialExtend.setParent(materialCsv);
					materialExtends.add(materialExtend);
			}
		}	
		materialCsv.setMaterialList(materialExtends);	
			list.add(materialCsv);				
			}
		
		return list;
		
	}

	/**
	 * Same nested comparison as createData, but keys are built from names alone, ignoring both
	 * specs.
	 */
	private List<MaterialCsv> getMaterialCsvs(List<MaterialCsv> materialCsvs,List<Material> materials) {
		List<MaterialCsv> list = new ArrayList<MaterialCsv>();
		
		for (MaterialCsv materialCsv : materialCsvs) {
			List<MaterialCsvExtend> materialExtends = new ArrayList<MaterialCsvExtend>();
			String csvName = transMateName(materialCsv.getName(),null);
			for (Material material : materials) {
				String mateName = transMateName(material.getName(),
						null);
				if (StringUtil.sameStr(mateName, csvName)) {
					MaterialCsvExtend csvExtend = new MaterialCsvExtend();
					csvExtend.setMaterial(material);
					csvExtend.setParent(materialCsv);
					materialExtends.add(csvExtend);
				}
			}
			materialCsv.setMaterialList(materialExtends);
			list.add(materialCsv);
		}
		return list;
	}

	/**
	 * Joins name and spec, then strips spaces, line feeds and carriage returns. For example, name
	 * "钢 筋" and spec "Φ12\n" give "钢筋Φ12". Because the parts are joined directly, name "AB" with
	 * spec "C" gives the same key as name "A" with spec "BC".
	 */
	private String transMateName(String mName, String mSpec) {

		String m = StringUtil.getStringWetherNull(mName)
				+ StringUtil.getStringWhetherNull(mSpec);

		m = m.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
		return m;
	}

	/**
	 * Empty hook, called by createCmp below the condition group, for subclasses to add controls.
	 */
	protected void createUpdateCmp(Composite parent) {
	}

	/**
	 * The prompt tells users to re-match after changing options and that red grid entries are file
	 * materials and blue ones are project materials.
	 */
	protected void createPrompt(Composite Composite) {
		Label label = new Label(Composite, SWT.NONE);
		label.setText("提示：1.变更选项后请重新匹配; 2.表格中红色为Excel中的材料,蓝色为工程材料.");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	protected void buildToolBar(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 5;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		// The three-column row holds the toolbar and the prompt label.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);

		ToolBar toolBar = WidgetFactory.createToolBar(composite);

		WidgetFactory.createToolItem(toolBar, "全选",
				ShareIcons.getIcons("全选.png"), new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						selectAll(true);
					}
				});

		WidgetFactory.createToolItem(toolBar, "全不选",
				ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						selectAll(false);
					}
				});

		WidgetFactory.createToolItem(toolBar, "展开",
				ShareIcons.getIcons("expandall.png"), new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						expandAll();
					}
				});

		WidgetFactory.createToolItem(toolBar, "折叠",
				ShareIcons.getIcons("collapseall.png"),
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						collapseAll();
					}
				});

		createPrompt(composite);
	}

	/**
	 * Factory method so a subclass can supply a different grid; the default uses excelScheme.
	 */
	protected MaterialCSVGridComposite createMaterialCSVGridComposite(
			Composite composite) {
		return new MaterialCSVGridComposite(composite, SWT.NONE,
				excelScheme);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is relabelled as Apply and Cancel as Close; only Apply runs okPressed.
		createButton(parent, IDialogConstants.OK_ID, "应用", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	/**
	 * Requires a file path and at least one selected grid row, then asks for confirmation that the
	 * change cannot be undone. The dialog closes only if the user confirms and application returns
	 * true.
	 */
	@Override
	protected void okPressed() {

		if (StringUtil.isStringEmptyOrNull(txtFileName.getText())) {
			createDialog(MSG_6);
			return;
		}
		// Only rows selected in the grid are applied; null or an empty list shows MSG_7.
		List<MaterialCsv> list = gridComposite.getSelectAll();
		if (list == null || list.size() == 0) {
			createDialog(MSG_7);
			return;
		}
		boolean flag = DialogAssistant
				.openQuestion("应用后将无法还原，请慎重操作，是否继续？") == Window.OK;
		if (flag && application(list)) {
			super.okPressed();
		}
	}

	/**
	 * Rows without matches are skipped. The project is recalculated once, after all prices are
	 * written, and then the calling composite is refreshed so it shows the new values.
	 */
	private boolean application(List<MaterialCsv> list) {
		for (MaterialCsv materialCsv : list) {
			List<MaterialCsvExtend> materials = materialCsv.getMaterialList();
			if (CollectionUtil.isEmpty(materials)) {
				continue;
			}
			for (MaterialCsvExtend materialCsvExtend : materials) {
				// The row's file price goes unchanged to every material the row matched.
				double price = materialCsv.getPrice();// 原Excel的单价
				Material material = materialCsvExtend.getMaterial();
				setValue(material, price);
			}
		}

		project.calc();
		psMaterialTJComposite.refreshAll();
		return true;
	}

	/**
	 * Creates the service and handler on each call. It stores the rounded price as the material's
	 * JS price, then lets the handler update the TJ price. Finally it records the file name as the
	 * price source.
	 */
	private void setValue(Material material, double price) {
		IProgressSettlementService ps = ServiceFactory
				.createService(IProgressSettlementService.class);
		PSMatrtialUpdateHandler updateTJPricehandler = new PSMatrtialUpdateHandler();
		double value = FuncMath.roundFloatTo(price, -5);//入账单价
		ps.setJSPrice(material, value);
		updateTJPricehandler.updateMateTJPrice(material);
		
		// Source is the file name derived from excelUtil's path.
		String source = FileUtil.getTrueFileName(excelUtil.getFileName());
		ps.setJsSource(material, source);//设置来源
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量设置主材动态价");
	}

	@Override
	protected Point getInitialSize() {
		// Opens at 850 by 750 pixels.
		return new Point(850, 750);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// Adds resize and minimize to whatever style the base dialog requests.
		super.setShellStyle(newShellStyle | SWT.RESIZE | SWT.MIN);
	}

	@Override
	public boolean close() {
		return super.close();
	}

	/**
	 * Expand, collapse and select-all are delegated to the grid, which must already exist, since
	 * createDialogArea builds it.
	 */
	public void expandAll() {
		this.gridComposite.expandAll();
	}

	public void collapseAll() {
		this.gridComposite.collapseAll();
	}

	public void selectAll(boolean selectAll) {
		this.gridComposite.selectAll(selectAll);
	}
}
