/*
 * Builds a dialog that merges several selected quotas into one new user supplementary quota, along
 * with the materials and content quantities it needs. The constructor seeds the quota code, name
 * and unit from the first quota. It also reads the quantity precision and pricing mode from the
 * project. It then collects materials whose unit is "%" into mapContents. createDialogArea lays
 * out the info form and the quota grid, plus a percent grid when such materials exist, and
 * initView fills them with every row checked. Ticking rows rebuilds mapContents and reloads the
 * percent grid. On OK, validate runs first, then setControl2Model walks the checked quotas to fill
 * the lists that callers read through the getters once the dialog has closed.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.custquota.MaterialToSave;
import com.drametia.atom.shell.project.material.SaveUserMaterialUtil;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.PercentContentModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 合并保存为补充定额窗口
 */
public class CombinAsCustQuotasDialog extends CommonDialog{
	/**
	 * Seeded from the first quota in the constructor and overwritten from the text fields in
	 * setControl2Model, so after OK it holds the user's final code, name and unit.
	 */
	private QuotaDataModel quotaDataModel;
	private GridTreeViewer gridTreeViewer;
	protected Grid grid;
	private GridTreeViewer percentTreeViewer;
	protected Grid percentGrid;
	private HText txtQuotaCode;
	private Combo cboUnit;
	private Combo cboQuotaSpec;
	private HText txtQuotaName;
	private HButton btnOver;
	private HButton btnDiveLstQty;
	/**
	 * The only library code used: it is mapped to the single combo entry and passed to the
	 * duplicate-code check in validate.
	 */
	private String specCode = "User"; // 定额库代码
	/**
	 * Column scheme files read by ColumnPropertyPersistent when the two grids are built.
	 */
	private final String PERCENT_SCHEME_NAME = "percentContentGridScheme.xml";
	private final String SCHEME_NAME = "combinAsCustQuotaGridScheme.xml";
	private List<Quota> quotas;
	private IQuotaService quotaService;
	/**
	 * Both lists are created lazily by fillMaterialToSaveList and stay null if no checked quota
	 * has Content children, so the getters can return null.
	 */
	private List<MaterialToSave> materialToSaveList;
	private List<ContentDataModel> contentModels;
	/**
	 * Fixed in the constructor and never recomputed, so the layout keeps or omits the percent grid
	 * even when later check changes empty mapContents.
	 */
	private boolean hasPerContent = false;
	/**
	 * Keyed by material mate code; replaced as a whole on each hasPercentContent call, and
	 * consulted by genMaterialToSave and hasSameContentModel to take percent quantities instead of
	 * summing them.
	 */
	private Map<String, PercentContentModel> mapContents;
	/**
	 * Default precision handed to FormatUtil.roundDecimal, kept when the first quota's root is not
	 * a Project.
	 */
	private int qtyDec = -6; 
	/**
	 * True only when the project survey's pricing-mode item equals the quota-pricing value; it
	 * hides the divide-by-listing checkbox and skips the division in genQty.
	 */
	private boolean calTypeQuota = false; 
	
	public CombinAsCustQuotasDialog(Shell parentShell,List<Quota> quotas) {
		super(parentShell);
		this.quotas = quotas;
		// Must run before createDialogArea, because createQuotasPart and createGridTreeViewer
		// branch on hasPerContent.
		this.hasPerContent = hasPercentContent(quotas);
		quotaDataModel = new QuotaDataModel();
		genQuotaModel(quotas.get(0), quotaDataModel);
		this.quotaService = ServiceFactory.createService(IQuotaService.class);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		if (!CollectionUtil.isEmpty(quotas)) {
			IBaseItem root = quotas.get(0).getRoot();
			if (root instanceof Project) {
				Project project = (Project) root;
				// Precision of the Content "Qty" field, used for every quantity this dialog rounds
				// and displays.
				qtyDec = ((Project) root).getProjectParam().getPrecision(new Content(), "Qty");
				SurveyItem surveyItem = project.getSurvey().getItemByName("计价方式");
				// A missing survey item counts as an empty string, which leaves calTypeQuota
				// false.
				String calType = (surveyItem == null? "": surveyItem.getValue());
				this.calTypeQuota = StringUtil.sameStr(calType, "定额计价");
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL | SWT.TOP);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 补充定额信息
		createCustInfoPart(sashForm);
		// 基准定额部分(表格1), 若有含量则有含量部分(表格2)
		createQuotasPart(sashForm);
		// Gives the info form a quarter of the height and the grids the rest.
		sashForm.setWeights(new int[] { 25, 75 });
		initView();
		return sashForm;
	}

	/**
	 * 初始化视图 将数据装载到UI
	 */
	private void initView() {
		setDataToComboQuotaSpec();
		setDataToComboUnit(cboUnit);
		setQuotaModel2Control();
		setGridInput(this.quotas, this.gridTreeViewer);
		// Starts with every quota checked; with percent content this also rebuilds mapContents
		// from the checked rows.
		this.doSelectAllAction(true);
		// 赋予含量部分数据，若有的话
		if (this.hasPerContent) {
			setGridInput(this.mapContents.values(),
					this.percentTreeViewer);
		}
	}

	private void setGridInput(Object data, GridTreeViewer gridTreeViewer) {
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.setInput(data);
	}

	private void createCustInfoPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Nine columns fit the first row: label, code, star, label, unit, star, label, library and
		// one filler. The name row spans 1+7+1 and the checkbox row 4+5.
		container.setLayout(new GridLayout(9, false));
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 9;
		Composite tempCmp = new Composite(container, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		tempCmp.setLayout(layout);
		tempCmp.setLayoutData(gridData);
		HLabel lbl = createLabel(tempCmp, "补充定额信息");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(tempCmp, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createLabel(container, "定额编号");
		txtQuotaCode = new HText(container, SWT.BORDER);
		txtQuotaCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(container, "*", ResourceManager.getColor(255, 0, 0));
		createLabel(container, "单位");
		cboUnit = new Combo(container, SWT.BORDER);
		cboUnit.setVisibleItemCount(10);
		cboUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(container, "*", ResourceManager.getColor(255, 0, 0));
		createLabel(container, "定额库");
		cboQuotaSpec = new Combo(container, SWT.READ_ONLY);
		cboQuotaSpec.setVisibleItemCount(10);
		cboQuotaSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 占位, 使定额名称另起一行
		createLabel(container, "");
		createLabel(container, "定额名称");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 7;
		txtQuotaName = new HText(container, SWT.BORDER);
		txtQuotaName.setLayoutData(gridData);
		createLabel(container, "*", ResourceManager.getColor(255, 0, 0));
		btnOver = WidgetFactory.createCheckButton(container, "覆盖补充材料库中已有的材料", false, null);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 4;
		btnOver.setLayoutData(gridData);
		// 计价方式为定额计价时不显示
		if(!this.calTypeQuota) {
			// Only created in the non-quota-pricing mode, so btnDiveLstQty stays null otherwise
			// and genQty checks calTypeQuota before reading it.
			this.btnDiveLstQty = WidgetFactory.createCheckButton(container, "除以清单工程量", false, null);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 5;
			btnDiveLstQty.setLayoutData(gridData);
		}
	}
	
	private void createQuotasPart(Composite parent) {
		// With percent content, a nested sash splits the quota grid and the percent grid 60/40.
		if (!this.hasPerContent) {
			createQuotaPart(parent);
		} else {
			SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
			sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
			createQuotaPart(sashForm);
			createContentPart(sashForm);
			sashForm.setWeights(new int[] { 60, 40 });
		}
	}
	
	private void createQuotaPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		HLabel lbl = createLabel(container, "定额");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createGridTreeViewer(container);
	}
	
	private void createContentPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		HLabel lbl = createLabel(container, "百分号含量");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createContentViewer(container);
	}
	
	private void createContentViewer(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		container.setLayoutData(gridData);
		percentTreeViewer = new GridTreeViewer(container, SWT.MULTI| SWT.V_SCROLL| SWT.H_SCROLL| SWT.BORDER);
		percentGrid = percentTreeViewer.getGrid();
		percentGrid.setHeaderVisible(true);
		percentGrid.setLinesVisible(true);
		percentGrid.setCellSelectionEnabled(true);
		percentGrid.setRowHeaderVisible(true);
		percentGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(PERCENT_SCHEME_NAME);
		ColumnGenerator columnGenerator = new ColumnGenerator(percentTreeViewer, gridProperty);
		// Only the "qty" column is rounded to qtyDec; every other field uses the default lookup.
		columnGenerator.registDataViewer(PercentContentModel.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				if (StringUtil.sameStr("qty", fieldName)) {
					PercentContentModel model = (PercentContentModel)obj;
					return FormatUtil.roundDecimal(model.getQty(), qtyDec);
				}
				return super.getFieldValue(obj, fieldName);
			}
		});
		percentTreeViewer.setContentProvider(new CommonContentProvider());
		columnGenerator.generateColumns();
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(percentTreeViewer);
		GridTreeViewerCustomEventUtil.registTreeEventSupport(percentTreeViewer);
	}
	
	private void createGridTreeViewer(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayOutUtil.createFillGridLayout());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		container.setLayoutData(gridData);
		gridTreeViewer = new GridTreeViewer(container, SWT.MULTI| SWT.V_SCROLL| SWT.H_SCROLL| SWT.BORDER);
		grid = gridTreeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(false);
		grid.setRowHeaderVisible(true);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(SCHEME_NAME);
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(Quota.class, new EasyDataViewer());
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		columnGenerator.generateColumns();
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
		ToolBar toolBar = WidgetFactory.createToolBar(container);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"),
				buildCheckListener(true));
		WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"),
				buildCheckListener(false));
		if (this.hasPerContent) {
			// The listener is only needed when percent content exists; SWT.CHECK in e.detail
			// separates checkbox toggles from plain row selection.
			this.grid.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// 勾选框状态变化时刷新含量
					if (e.detail == SWT.CHECK) {
						doFilterPercentContent();
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds mapContents from the checked rows only and reloads the percent grid; with none
	 * checked the map and grid become empty. With no rows at all it returns early and leaves the
	 * grid as it was.
	 */
	protected void doFilterPercentContent() {
		GridItem[] items = this.grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		for (GridItem item : items) {
			if (item.getChecked()) {
				quotas.add((Quota)item.getData());
			}
		}
		// The boolean result is ignored; only the rebuilt mapContents is needed here.
		this.hasPercentContent(quotas);
		setGridInput(this.mapContents.values(),
				this.percentTreeViewer);
	}
	
	public SelectionAdapter buildCheckListener(final boolean selected) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectAllAction(selected);
			} 
		};
	}

	/**
	 * Sets each checkbox directly, then refilters the percent grid explicitly rather than relying
	 * on the check listener.
	 */
	protected void doSelectAllAction(boolean selected) {
		GridItem[] items = this.grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for (GridItem item : items) {
			item.setChecked(selected);
		}
		if (this.hasPerContent) {
			doFilterPercentContent();
		}
	}
	
	/**
	 * A system quota gets "_B" appended to its code, e.g. "1-1" becomes "1-1_B"; user quotas keep
	 * their code. The section code is always "01".
	 */
	private void genQuotaModel(Quota quota,QuotaDataModel qm){
		qm.setName(quota.getName());
		if(quota.isSysQuota()){
			qm.setNumber(String.valueOf(quota.getCode())+"_B");
		}else{
			qm.setNumber(quota.getCode());
		}
		qm.setSectionCode("01");
		qm.setWorkCode(quota.getWorkCode());
		qm.setUnit(quota.getCalcUnit());
		qm.setPrice(quota.getPrice());
	}
	
	/**
	 * The single visible entry maps to specCode through the combo's data under the same key.
	 */
	private void setDataToComboQuotaSpec(){
		cboQuotaSpec.add("用户补充定额");
		cboQuotaSpec.setData("用户补充定额", specCode);
		cboQuotaSpec.select(0);
	}
	
	/**
	 * 装载下拉框数据
	 * @param comboUnit 目标下拉框
	 */
	private void setDataToComboUnit(Combo comboUnit) {
		if (comboUnit == null) {
			return; 
		}
		// If the option list, option or item list is missing, the early returns skip select(0).
		// When the list is present but every item has a null name, select(0) on the empty combo
		// has no effect.
		OptionList optionList = SystemOption.getOptionList("概况信息");
		if (optionList != null) {
			final Option option = optionList.getOptionByName("单位类别");
			if(option == null){
				return;
			}
			List<OptionItem> optionItemList = option.getOptionItemList();
			if (optionItemList == null || optionItemList.isEmpty()) {
				return;
			}
			for (OptionItem optionItem : optionItemList) {
				if (optionItem == null || optionItem.getName() == null) {
					continue;
				}
				comboUnit.add(optionItem.getName());
			}
		}
		comboUnit.select(0);
	}
	
	/**
	 * A unit missing from the option list is appended first so it can be shown, e.g. a quota unit
	 * not among the options is added as the last item.
	 */
	private void setQuotaModel2Control(){
		if(this.quotaDataModel!=null){
			txtQuotaCode.setText(StringUtil.getStringWhetherNull(quotaDataModel.getNumber()));
			txtQuotaName.setText(StringUtil.getStringWhetherNull(quotaDataModel.getName()));
			
			String unit = StringUtil.getStringWhetherNull(quotaDataModel.getUnit());
			if(StringUtil.isStringEmptyOrNull(unit)){
				cboUnit.setText("");
				return;
			}
			String units[] = cboUnit.getItems();
			if(CollectionUtil.isEmpty(units)||!CollectionUtil.asList(units).contains(unit)){
				cboUnit.add(unit);
			}
			cboUnit.setText(unit);
		}
	}
	
	/**
	 * validate runs before the model is filled, so a rejected OK leaves both lists untouched and
	 * the dialog open.
	 */
	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		// Must come before super.okPressed, which closes the dialog and disposes the widgets that
		// are read here.
		setControl2Model();
		super.okPressed();
	}
	
	private void setControl2Model(){
		// Trimmed and uppercased the same way validate normalizes the code for its duplicate
		// check, e.g. " ab-1 " becomes "AB-1".
		quotaDataModel.setNumber(StringUtil.getStringWhetherNull(txtQuotaCode.getText().trim()).trim().toUpperCase());
		quotaDataModel.setUnit(StringUtil.getStringWhetherNull(cboUnit.getText()).trim());
		quotaDataModel.setName(StringUtil.getStringWhetherNull(txtQuotaName.getText()).trim());
		GridItem[] items = this.grid.getItems();
		for (GridItem gridItem : items) {
			if (gridItem.getChecked()) {
				Quota quota = (Quota)gridItem.getData();
				List<BaseItem> baseItems = quota.getChildren();
				if (CollectionUtil.isEmpty(baseItems)) {
					continue;
				}
				// Only direct Content children of each checked quota are processed, in grid order,
				// so a material's first appearance fixes its place in both lists.
				for (BaseItem item : baseItems) {
					if (item instanceof Content) {
						Content content = (Content) item;
						this.fillMaterialToSaveList(content);
					}
				}
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, focusing the offending control. The order
	 * is code, name, unit, at least one checked row, then the service lookup for an existing code
	 * in specCode.
	 */
	private boolean validate() {
		if(StringUtil.isStringEmptyOrNull(txtQuotaCode.getText())){
			DialogAssistant.openInfomation("【定额编码】不能为空, 请输入【定额编码】！");
			txtQuotaCode.setFocus();
			return false;
		}
		if(StringUtil.isStringEmptyOrNull(txtQuotaName.getText())){
			DialogAssistant.openInfomation("【定额名称】不能为空, 请输入【定额名称】！");
			txtQuotaName.setFocus();
			return false;
		}
		if(StringUtil.isStringEmptyOrNull(cboUnit.getText())){
			DialogAssistant.openInfomation("【单位】不能为空, 请输入【单位】！");
			cboUnit.setFocus();
			return false;
		}
		boolean hasChecked = false;
		GridItem[] gridItems = this.grid.getItems();
		for(GridItem gridItem : gridItems) {
			if (gridItem.getChecked()) {
				hasChecked = true;
				break;
			}
		}
		if (!hasChecked) {
			DialogAssistant.openInfomation("请选择要合并的定额！");
			return false;
		}
		if(this.quotaService.checkQuotaCodeIsExit(this.specCode, StringUtil.getStringWhetherNull(txtQuotaCode.getText()).trim().toUpperCase())){
			DialogAssistant.openInfomation("定额编码【"+txtQuotaCode.getText()+"】已经存在！");
			txtQuotaCode.setFocus();
			return false;
		}
		return true;
	}

	private HLabel createLabel(Composite composite, String text) {
		HLabel lbl = new HLabel(composite, SWT.NONE);
		lbl.setText(StringUtil.getStringWhetherNull(text));
		return lbl;
	}
	
	/**
	 * Adds the content's own material, then the materials of its Content children one level down.
	 * Those child contents are owned by the material, not a quota, so they add materials to save
	 * but no content models.
	 */
	private void fillMaterialToSaveList(Content content) {
		if (this.materialToSaveList == null) {
			this.materialToSaveList = new ArrayList<MaterialToSave>();
		}
		if (this.contentModels == null) {
			this.contentModels = new ArrayList<ContentDataModel>();
		}
		Material material = content.getMaterial();
		if (material == null) {
			return;
		}
		this.genMaterialToSave(material, content);
		if (!material.hasChildren()) {
			return;
		}
		List<Content> contents = TypeCastUtil.filterAndCastToType(material.getChildren(), Content.class);
		for (Content ct : contents) {
			Material m = ct.getMaterial();
			if (m == null) {
				continue;
			}
			this.genMaterialToSave(m, ct);
		}
	}	
	
	/**
	 * First merges the content into contentModels when it belongs directly to a quota, then queues
	 * the material to save unless its code is already queued or the existing-material check
	 * returns "S".
	 */
	private void genMaterialToSave(Material material, Content content) {
		if (material == null) {
			return;
		}
		// 生成含量, 只有含量直属于定额的才处理
		if (content.getOwner() instanceof Quota) {
			double qty = this.genQty(content);
			if (!hasSameContentModel(material, qty)) {
				// For a percent material, the quantity is taken from mapContents rounded to qtyDec
				// instead of being recomputed from the quota.
				if (!CollectionUtil.isMapEmpty(this.mapContents) && this.mapContents.containsKey(material.getMateCode())) {
					PercentContentModel pModel = this.mapContents.get(material.getMateCode());
					String qtyValue = FormatUtil.roundDecimal(pModel.getQty(), qtyDec);
					qty = Double.valueOf(qtyValue);
				}
				ContentDataModel model = new ContentDataModel();
				// Sequence numbers are 1-based in insertion order, e.g. the third new model gets
				// 3.
				model.setSequence(this.contentModels.size() + 1);
				model.setMateMaterialCode(material.getMateCode());
				model.setMaterialCode(material.getCode());
				model.setQty(qty);
				model.setRcjtCode(material.getRCJType());
				this.contentModels.add(model);
			}
		}
		// 生成待保存的材料
		MaterialToSave materialToSave = new MaterialToSave();
		// The queue is deduplicated by material code, but this runs after the content model is
		// handled, so a repeated material still adds its quantity.
		for (MaterialToSave temp : this.materialToSaveList) {
			if (temp == null) {
				continue;
			}
			// 材料编码相同则不做处理
			if (temp.getMaterialCode().trim().equals(material.getCode())) {
				return;
			}
		}
		materialToSave.setMaterialCode(material.getCode());
		materialToSave.setMateMaterialCode(material.getMateCode());
		materialToSave.setName(material.getName());
		materialToSave.setUnit(material.getCalcUnit());
		materialToSave.setSpec(material.getMspec());
		// Null means no existing material, so it is saved as is; "S" drops it. Any other value
		// means a conflict: overwrite when the checkbox is ticked, otherwise save under a new
		// code.
		String flag = SaveUserMaterialUtil.checkMaterialExistByCode(material.getCode());
		if (flag == null) {
			materialToSave.setNotConflict(true);
			materialToSave.setOperate(null);
		} else if (flag.equalsIgnoreCase("S")) {
			return;
		} else if (btnOver.getSelection()) {
			materialToSave.setOperate(MaterialTypeUtil.OPERATE[1]);
		} else {
			// 自动生成编码=材料编码_+序数
			int count = SaveUserMaterialUtil.queryCountByCode(material.getCode(), MateDestUtil.current('C'));
			// A count of zero is raised to 1, e.g. code "C001" with count 3 becomes "C001_3", and
			// with count 0 becomes "C001_1".
			count = count == 0 ? 1 : count;
			String code = new StringBuilder().append(material.getCode()).append("_").append(count).toString();
			// 长度大于50则手动输入材料编码, 取消时设置操作为忽略
			if (code.length() > 50) {
				InputCommonDialog dialog = new InputCommonDialog(this.getShell(), "材料编码", 
						new StringBuilder().append("自动生的成材料编码【").append(code).append("】长度超过50，请手动输入材料编码！").toString(), 
						material.getCode(), new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// 不大于50
						if (!StringUtil.isEmpty(newText) && newText.length() > 50) {
							return "编码长度不能超过50";
						}
						// 值为字母或者数字
						if (!newText.matches("[\\da-zA-Z]+")) {
							return String.format("材料编码【%s】无效", newText);
						}
						return null;
					}
				});
				int ok = dialog.open();
				if (ok != Window.OK) {
					// Cancel marks the material with OPERATE[0] and does not set a new code, yet
					// it is still added to the list below.
					materialToSave.setOperate(MaterialTypeUtil.OPERATE[0]);
				} else {
					code = dialog.getValue();
					materialToSave.setNotConflict(false);
					materialToSave.setNewCode(code);
					materialToSave.setOperate(MaterialTypeUtil.OPERATE[2]);
				}
			} else {
				materialToSave.setNotConflict(false);
				materialToSave.setNewCode(code);
				materialToSave.setOperate(MaterialTypeUtil.OPERATE[2]);
			}
		}
		materialToSave.setMaterial(material);
		this.materialToSaveList.add(materialToSave);
	}
	
	/**
	 * The quantity is calcQty × quota qty ÷ listing qty, rounded to qtyDec. For example 2.5 × 4 ÷
	 * 10 gives 1.0 when dividing; without division the divisor is 1, giving 10.0.
	 */
	private double genQty(Content content) {
		if (content.getOwner() instanceof Quota) {
			Quota quota = (Quota)content.getOwner();
			//清单工程量，默认为1
			double lstQty = 1.0;
			if (!this.calTypeQuota && btnDiveLstQty.getSelection()) {
				Listing listing = (Listing) quota.getOwner();
				lstQty = listing.getQty();
			}
			// A zero listing quantity falls back to 1 so the division never fails.
			lstQty = (NumberUtil.doubleIsZero(lstQty) ? 1.0: lstQty);
			String qtyValue = FormatUtil.roundDecimal(content.getCalcQty() * quota.getQty() / lstQty, this.qtyDec);
			return Double.valueOf(qtyValue);
		}
		return 0;
	}
	
	/**
	 * Finds the first model with the same mate code and code and adds the new quantity, e.g. 1.2 +
	 * 0.8 becomes 2.0. Percent materials keep their first quantity. A true result stops the caller
	 * from adding a second model.
	 */
	private boolean hasSameContentModel(Material material, double qty) {
		boolean hasSameContentModel = false;
		for (ContentDataModel model : this.contentModels) {
			if (!StringUtil.sameStr(model.getMateMaterialCode(), material.getMateCode())
					|| !StringUtil.sameStr(model.getMaterialCode(), material.getCode())) {
				continue;
			}
			hasSameContentModel = true;
			if (CollectionUtil.isMapEmpty(this.mapContents) || !this.mapContents.containsKey(material.getMateCode())) {
				String qtyValue = FormatUtil.roundDecimal(model.getQty() + qty, this.qtyDec);
				double total = Double.valueOf(qtyValue);
				model.setQty(total);
			}
			break;
		}
		return hasSameContentModel;
	}

	private HLabel createLabel(Composite composite, String text,
			Color color) {
		HLabel lbl = createLabel(composite, text);
		lbl.setForeground(color);
		return lbl;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("合并保存为补充定额");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, "合并", true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}
	
	/**
	 * 默认窗口大小
	 */
	@Override
	protected Point getInitialSize() {
		// Opens at 600 by 500 pixels; the RESIZE and MAX styles set in the constructor let the
		// user enlarge it.
		return new Point(600, 500);
	}
	
	/**
	 * 基准定额编码模型
	 */
	public QuotaDataModel getQuotaDataModel() {
		return quotaDataModel;
	}

	/**
	 * 基准定额材料集合
	 */
	public List<MaterialToSave> getMaterialToSaveList() {
		return materialToSaveList;
	}
	
	/**
	 * 生成含量模型
	 */
	public List<ContentDataModel> getContentModels() {
		return contentModels;
	}
	
	public String getSpecCode() {
		return specCode;
	}
	
	/**
	 * Replaces mapContents on every call and returns whether any "%" material was found. For each
	 * mate code the first content seen wins, so a later quota with the same material does not
	 * change the shown quantity.
	 */
	private boolean hasPercentContent(List<Quota> quotas) {
		this.mapContents = new HashMap<String, PercentContentModel>();
		if (CollectionUtil.isEmpty(quotas)) {
			return false;
		}
		for (Quota quota : quotas) {
			List<Content> contents = quota.getChildrenByClass(Content.class);
			if (CollectionUtil.isEmpty(contents)) {
				continue;
			}
			for (Content content : contents) {
				Material mate = content.getMaterial();
				if (mate == null) {
					continue;
				}
				if (mapContents.containsKey(mate.getMateCode())) {
					continue;
				}
				// Only materials whose calculation unit is exactly "%" are collected; others are
				// ignored here and summed normally later.
				if (StringUtil.sameStr("%", mate.getCalcUnit())) {
					PercentContentModel model = new PercentContentModel();
					model.setMateMaterialCode(mate.getMateCode());
					model.setMaterialCode(mate.getCode());
					model.setQty(content.getCalcQty());
					model.setRcjtCode(mate.getRCJType());
					model.setName(content.getDispName());
					model.setContentCode(content.getDispCode());
					model.setUnit(mate.getCalcUnit());
					this.mapContents.put(mate.getMateCode(), model);
				}
			}
		}
		return !CollectionUtil.isMapEmpty(this.mapContents);
	}
}
