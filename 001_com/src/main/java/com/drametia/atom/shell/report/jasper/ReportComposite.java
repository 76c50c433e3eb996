/*
 * Builds the report panel: a horizontal sash puts a settings area on the left (scheme picker,
 * print list, and a tab folder of print options) beside a report viewer on the right. Most option
 * widgets write their value at once, either to GlobalParams keys or to static PrintCons and
 * SummaryScriptletSource state, and refresh() reads all of them back so the widgets match the
 * stored values. Scheme actions and several listeners come from a ReportCompositeCtrl, so that
 * controller must exist before any widget is built. Creation order also matters further down: the
 * print list comes before the option tabs, and the report-settings tab comes before the
 * data-settings tab. loadReport() previews the first report a single time once the panel has a
 * project.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.report.dialog.ReportSchemeManagerDialog;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.reportctrl.datasource.dataview.format.PrecisionFormat;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 报表主界面
 */
public class ReportComposite extends HComposite implements IRefreshFuncStatus {
	/**
	 * Project the panel works on, taken from the current project or passed in; loadReport does
	 * nothing while it is null.
	 */
	private Project project;

	protected ReportSchemeTableCombo schemeCombo;

	private ViewerComposite viewerComposite;

	/**
	 * Both page spinners allow 1 to 99999 and start disabled; they are exposed by getters together
	 * with checkButton and comboType for the page-number settings.
	 */
	private Spinner pageNumStartSpinner;// 起始页
	private Spinner pageTotalSpinner;// 总页数
	private Button checkButton;//自定义
	// 功能按钮
	private Button mergeCostTabSumButton;// 合并不同费率
	private HButton btnReorderFeeItem;// 重编码费用项
	private HButton btnFilteChapter; // 过滤多级章节目录
	private HButton btnChapterCodeHasBracket; // 是否导出章节目录的编码含"[]"
	private HButton btnListingTagName;// 含清单的名称标记
	private Button btnSingleClicked;//单击预览报表
	private Button btnPrintAsLevel; // 按选择层次打印报表
	private Button btnSingleReport; // 单表方式打印报表
	private Button btnMaterialSort; // 按人材机界面顺序
	private Combo comboAdjust;//定额换算标志
	private Combo comboMateQty;//材料用量取值

	private ReportCompositeCtrl compositeCtrl;
	private Combo comboType;//页码样式
	private Composite reportComposite;//报表
	private PrintListComposite listComposite;
	private Button linkPageNum;

	/**
	 * Makes loadReport a one-time action; it is cleared only after a load actually previews, so
	 * early returns leave it set and a later call tries again.
	 */
	private boolean needLoadReport = true;
	private FilterZeroComposite filterZeroComposite;
	private HButton btnMateTableFilterSB;
	private HButton btnPrintAsProjectOrder;//按工程顺序打印
	private Combo cmbQtyPre;
	private Combo cmbPricePre;
	private Combo cmbTotalPre;
	private Combo cmbHZHJPre;
	private HButton btnContainProName;//标题含工程名称
	private HButton btnIgnEmpReport;
	private HComposite precisionCmp;
	private CTabItem ctiPrecision;

	/**
	 * The controller refreshes first, then every option widget is reloaded from the stored params,
	 * so values changed outside this panel show up here.
	 */
	public void refresh() {
		compositeCtrl.refresh();
		updateFuncBtnSelection();
	}

	public ReportComposite(Composite parent, int style) {
		super(parent, style);
		// The current project may be absent; the panel is still built, and loadReport then returns
		// early.
		this.project = CostAuditExecuteAction.getCurrentProject();
		createMainUI();
	}

	/**
	 *  创建主界面
	 */
	private void createMainUI() {
		// Must come first: fillReportComposite builds toolbar and button listeners from
		// compositeCtrl, and those calls would fail on a null controller.
		compositeCtrl = new ReportCompositeCtrl(ReportComposite.this,project);
		setLayout(new FillLayout());
		HSimpleSashForm sf = new HSimpleSashForm(this, SWT.HORIZONTAL | SWT.LEFT);
		reportComposite = new Composite(sf, SWT.NONE);
		fillReportComposite(reportComposite);
		viewerComposite = new ViewerComposite(sf, SWT.NONE);
		// Left settings area gets 35 parts of the width and the viewer 65.
		sf.setWeights(new int[]{35,65});
	}

	/**
	 * 构造
	 * @param parent
	 * @param style
	 * @param project
	 */
	public ReportComposite(Composite parent, int style, Project project) {
		super(parent, style);
		this.project = project;
		createMainUI();
	}

	public ReportItem getPreviewItem(){
		return listComposite.getPreviewItem();
	}
	
	/**
	 * Three columns fit the top row (label, combo stretching horizontally, toolbar); the vertical
	 * sash below spans all three and splits print list and option tabs 70 to 30.
	 */
	protected void fillReportComposite(Composite composite) {
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 3;
		layout.horizontalSpacing = 2;
		composite.setLayout(layout);

		createTopSchemePart(composite);//顶部方案选择

		HSimpleSashForm sf = new HSimpleSashForm(composite,SWT.VERTICAL|SWT.MAX);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 3;
		sf.setLayoutData(layoutData);

		// The print list is created before the option tabs because the report-settings tab calls
		// listComposite.setSingleClick while it is being built.
		Composite printComp = createPrintListPart(sf);
		printComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));

		Composite printContext =createPrintContext(sf);
		printContext.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,4,1));
		sf.setWeights(new int[]{70,30});
	}

	protected void createTopSchemePart(Composite composite) {
		Label lblReportSchema = new Label(composite, SWT.NONE);
		lblReportSchema.setForeground(ResourceManager.getColor(0, 0, 255));
		lblReportSchema.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblReportSchema.setText("报表方案");

		schemeCombo = new ReportSchemeTableCombo(composite,this, SWT.READ_ONLY);
		schemeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolBar tb = WidgetFactory.createToolBar(composite, SWT.RIGHT);
		// The default-scheme and project-scheme items hand their work to controller listeners;
		// only scheme management is handled in this class.
		WidgetFactory.createToolItem(tb,"默认方案",compositeCtrl.buildSetDefScehmeListener()).setToolTipText("设置/取消默认方案");
		WidgetFactory.createToolItem(tb,"设为工程方案",compositeCtrl.buildSetProjectScehmeListener());
		WidgetFactory.createToolItem(tb,"方案管理",buildSchemeMgrListener());
	}
	private SelectionAdapter buildSchemeMgrListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The controller is told to re-read schemes after open() returns, whatever the
				// dialog result was.
				ReportSchemeManagerDialog dialog = new ReportSchemeManagerDialog(getShell());
				dialog.open();
				compositeCtrl.afterMaintainScheme();
			}
		};
	}
	/**
	 * Tab order is report settings, data settings, zero filtering, precision; the toolbar sits in
	 * the folder's top-right corner rather than in a tab. Report settings must be built before
	 * data settings, which reads btnPrintAsProjectOrder.
	 */
	private Composite createPrintContext(Composite parent) {
		HCTabFolder tabFolder = new HCTabFolder(parent, SWT.NONE);
		createPreViewTab(tabFolder);
		createDataSetTab(tabFolder);
		createFilterZeroTab(tabFolder);
		createToolBarArea(tabFolder);
		createPrecisionTab(tabFolder);
		tabFolder.setSelection(0);
		return tabFolder;
	}

	/**
	 * 添加工具条
	 * @param tabFolder
	 */
	private void createToolBarArea(CTabFolder tabFolder) {
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolBar = toolBarManager.createControl(tabFolder);
		// Icon-only item; it previews again the first selected report in the print list, and does
		// nothing if none is selected.
		ToolItem refreshReport = WidgetFactory.createToolItem(toolBar,"",
				ShareIcons.getIcons("refresh.png"));
		refreshReport.setToolTipText("刷新当前报表");
		refreshReport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshperViewReport();
			}
		});
		tabFolder.setTopRight(toolBar);
	}

	private void createPreViewTab(HCTabFolder parent) {
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("报表设置");
		HComposite preViewCmp = new HComposite(parent, SWT.NONE);
		preViewCmp.setLayout(new GridLayout(1,true));
		createPreViewCmp(preViewCmp);
		tabItem.setControl(preViewCmp);
	}

	/**
	 * Reloads every option from its source using the same defaults as at creation, for example
	 * SINGLE_CLICK_PREVIEW and 按人材机界面顺序 default to true, the rest to false.
	 */
	private void updateFuncBtnSelection(){
		GlobalParams params = GlobalParams.getParams();
		mergeCostTabSumButton.setSelection(params.getBoolParam("MergeCosttabsum", false));
		boolean isReoder = params.getBoolParam("REPORT_FEE_CODE_AUTO", false);
		btnReorderFeeItem.setSelection(isReoder);
		btnFilteChapter.setSelection(SummaryScriptletSource.isFilterChapter());
		btnChapterCodeHasBracket.setSelection(SummaryScriptletSource.isChapterHasBracket());
		boolean listingTagName = params.getBoolParam("EXPORT_INCLUDETAG_NAME", false);
		btnListingTagName.setSelection(listingTagName);

		Boolean isSingleClick = params.getBoolParam("SINGLE_CLICK_PREVIEW", true);
		btnSingleClicked.setSelection(isSingleClick);

		btnPrintAsProjectOrder.setSelection(params.getBoolParam("REPORT_PRINT_AS_PROJECT", false));
		// Checking project-order printing disables the level and single-table buttons, but their
		// saved selection is still loaded so it comes back when they are enabled again.
		btnPrintAsLevel.setEnabled(!btnPrintAsProjectOrder.getSelection());
		btnSingleReport.setEnabled(!btnPrintAsProjectOrder.getSelection());
		boolean printAsLevel = params.getBoolParam("REPORT_PRINT_AS_LEVEL", false);
		btnPrintAsLevel.setSelection(printAsLevel);
		boolean rptSingle = params.getBoolParam("单表方式打印报表", false);
		btnSingleReport.setSelection(rptSingle);
		boolean materialSort = params.getBoolParam("按人材机界面顺序", true);
		btnMaterialSort.setSelection(materialSort);
		boolean containProName = params.getBoolParam("EXPORT_INCLUDE_PROJECTNAME", false);
		btnContainProName.setSelection(containProName);

		btnMateTableFilterSB.setSelection(PrintCons.isFilterEquipment());
		listComposite.setSingleClick(isSingleClick);
		filterZeroComposite.refreashBtn();
		// The material-quantity combo lists the enum values in declaration order, so the ordinal
		// is the item index.
		comboMateQty.select(PrintCons.MateQty.ordinal());
		btnIgnEmpReport.setSelection(params.getBoolParam("REPORT_PRINT_FILTER_EMPTY", false));
		// false keeps each saved precision text instead of writing defaults.
		refreshPrecisionOption(false);
	}

	private void createPreViewCmp(Composite parent) {
		//第一行
		HComposite cmpSubheadAndFilt = createCmpContainer(parent,3);
		WidgetFactory.createButton(cmpSubheadAndFilt,"自定义标题", compositeCtrl.buildSetSubheadListener());
		HButton btnPageHeader = WidgetFactory.createButton(cmpSubheadAndFilt,"自定义页眉/页脚", compositeCtrl.buildSetHeaderAndFooterListener());
		btnPageHeader.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,2,1));

		GlobalParams params = GlobalParams.getParams();
		btnSingleClicked = WidgetFactory.createCheckButton(cmpSubheadAndFilt,"单击预览报表",
				params.getBoolParam("SINGLE_CLICK_PREVIEW", true),new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						listComposite.setSingleClick(btnSingleClicked.getSelection());
						params.setBoolParam("SINGLE_CLICK_PREVIEW", btnSingleClicked.getSelection());
					}
				});
		// Brings the print list in line with the initial checkbox state, because the listener only
		// runs on user clicks.
		listComposite.setSingleClick(btnSingleClicked.getSelection());

		// This box decides whether the level and single-table buttons in the data tab are enabled;
		// that tab reads it during creation, so it has to exist first.
		btnPrintAsProjectOrder = WidgetFactory.createCheckButton(cmpSubheadAndFilt, "按工程顺序打印",
				params.getBoolParam("REPORT_PRINT_AS_PROJECT", false), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						params.setBoolParam("REPORT_PRINT_AS_PROJECT", btnPrintAsProjectOrder.getSelection());
						btnPrintAsLevel.setEnabled(!btnPrintAsProjectOrder.getSelection());
						btnSingleReport.setEnabled(!btnPrintAsProjectOrder.getSelection());
					}
				});
		btnIgnEmpReport = WidgetFactory.createCheckButton(cmpSubheadAndFilt,"不打印空白报表",
				params.getBoolParam("REPORT_PRINT_FILTER_EMPTY", false), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button btn = (Button) e.widget;
						params.setBoolParam("REPORT_PRINT_FILTER_EMPTY",btn.getSelection());
					}
				});

		//第三行
		Composite linkPageComposite = new HComposite(parent, SWT.NONE);
		GridLayout linkPageLayout = LayOutUtil.createFillGridLayout();
		// Six columns hold one row: two check boxes, then a label and spinner pair for the start
		// page and another for the total.
		linkPageLayout.numColumns = 6;
		linkPageComposite.setLayout(linkPageLayout);
		linkPageNum = WidgetFactory.createCheckButton(linkPageComposite,"连续页码",false, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Written only to the static PrintCons field; the box always starts unchecked and
				// refresh does not reload it.
				PrintCons.is_pageNum_continue=linkPageNum.getSelection();
			}
		});
		checkButton = WidgetFactory.createCheckButton(linkPageComposite,"自定义", compositeCtrl.buildCreateSpinnerListener());
		createLabel(linkPageComposite,"起始页");
		pageNumStartSpinner = new Spinner(linkPageComposite, SWT.BORDER);
		pageNumStartSpinner.setMinimum(1);
		pageNumStartSpinner.setMaximum(99999);
		pageNumStartSpinner.setVisible(true);
		pageNumStartSpinner.setEnabled(false);
		createLabel(linkPageComposite,"总页");
		pageTotalSpinner = new Spinner(linkPageComposite, SWT.BORDER);
		pageTotalSpinner.setMinimum(1);
		pageTotalSpinner.setMaximum(99999);
		pageTotalSpinner.setVisible(true);
		pageTotalSpinner.setEnabled(false);

		//第四行
		Composite pageTypeComposite = new HComposite(parent, SWT.NONE);
		GridLayout pageTypeLayout = LayOutUtil.createFillGridLayout();
		pageTypeLayout.numColumns = 3;
		pageTypeComposite.setLayout(pageTypeLayout);
		new HLabel(pageTypeComposite, SWT.NONE).setText("页码样式");
		// Five styles, where the last entry is empty.
		String[] pageTypeItems = new String[]{"第X页 共Y页","X/Y页","--X页--","第X页",""};
		// The selection listener is empty; the chosen style is read through getComboType when
		// printing.
		comboType = WidgetFactory.createCombo(pageTypeComposite, pageTypeItems, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		}, SWT.DROP_DOWN| SWT.READ_ONLY);
		comboType.select(0);//默认第一个

		new HLabel(pageTypeComposite, SWT.NONE).setText("空白时不打印页码");
	}

	private HComposite createCmpContainer(Composite parent,int cols){
		HComposite cmpSubheadAndFilt = new HComposite(parent,SWT.NONE);
		GridLayout grdLayoutSAF = LayOutUtil.createFillGridLayout();
		grdLayoutSAF.numColumns = cols;
		grdLayoutSAF.verticalSpacing = 5;//垂直间距5
		cmpSubheadAndFilt.setLayout(grdLayoutSAF);
		return cmpSubheadAndFilt;
	}
	private void createDataSetTab(HCTabFolder parent) {
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("数据设置");
		HComposite dataSetCmp = new HComposite(parent, SWT.NONE);
		dataSetCmp.setLayout(new GridLayout(2,true));
		createDataSetCmp(dataSetCmp);
		tabItem.setControl(dataSetCmp);
	}

	private void createFilterZeroTab(HCTabFolder parent) {
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("零值过滤");
		HComposite filterZeroCmp = new HComposite(parent, SWT.NONE);
		filterZeroCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		filterZeroCmp.setLayout(new GridLayout(1,false));
		createFilterZeroCmp(filterZeroCmp);
		tabItem.setControl(filterZeroCmp);
	}

	private void createPrecisionTab(HCTabFolder parent) {
		precisionCmp = new HComposite(parent, SWT.NONE);
		precisionCmp.setLayout(new GridLayout(1,true));
		createPrecisionCmp(precisionCmp);

		// The tab item is created after its content composite, with the composite passed in as its
		// control.
		ctiPrecision = WidgetFactory.createTabItem(parent, "精度设置", precisionCmp);
	}

	/**
	 * Picks a combo item for a precision key. Without reset, the stored text is looked up by item
	 * text: if it sits at index 2, index 2 is selected. Empty stored text or text not in the list
	 * (indexOf gives -1) falls back to defvalue. With reset, the stored text is ignored, defvalue
	 * is selected and its text is written back under the key.
	 */
	private void setPreSelIndex(Combo cmb,String key,int defvalue, boolean isReset) {
		GlobalParams params = GlobalParams.getParams();
		String defPre = params.getProperty(key);
		int index = defvalue;
		if (!isReset && !StringUtil.isStringEmptyOrNull(defPre)) {
			index = cmb.indexOf(defPre);
		}
		if (index < 0) index = defvalue;
		cmb.select(index);
		if (isReset) {
			params.setProperty(key,cmb.getText());
		}
	}

	private void createPrecisionCmp(HComposite parent) {
		Composite precesionPageComposite = new HComposite(parent, SWT.NONE);
		GridLayout linkPageLayout = LayOutUtil.createFillGridLayout();
		linkPageLayout.numColumns = 4;
		linkPageLayout.horizontalSpacing = 10;
		precesionPageComposite.setLayout(linkPageLayout);

		// All four combos list the same precision format names, and each listener saves the
		// selected name under its own key.
		String[] precisionTypeItems = PrecisionFormat.getFormatExprNames();
		createLabel(precesionPageComposite,"工程量");
		cmbQtyPre = WidgetFactory.createCombo(precesionPageComposite, precisionTypeItems,precisionSelectListenner("PRECISION_FORMAT_QTY"), SWT.DROP_DOWN| SWT.READ_ONLY);
		GridData cmbLayoutData = new GridData(70, SWT.DEFAULT);
		cmbQtyPre.setLayoutData(cmbLayoutData);

		createLabel(precesionPageComposite,"综合单价");
		cmbPricePre = WidgetFactory.createCombo(precesionPageComposite, precisionTypeItems,precisionSelectListenner("PRECISION_FORMAT_PRICE"), SWT.DROP_DOWN| SWT.READ_ONLY);
		cmbPricePre.setLayoutData(cmbLayoutData);

		createLabel(precesionPageComposite,"综合合价");
		cmbTotalPre = WidgetFactory.createCombo(precesionPageComposite, precisionTypeItems,precisionSelectListenner("PRECISION_FORMAT_TOTAL"), SWT.DROP_DOWN| SWT.READ_ONLY);
		cmbTotalPre.setLayoutData(cmbLayoutData);

		createLabel(precesionPageComposite,"汇总合价");
		cmbHZHJPre = WidgetFactory.createCombo(precesionPageComposite, precisionTypeItems,precisionSelectListenner("PRECISION_FORMAT_HZHJ"), SWT.DROP_DOWN| SWT.READ_ONLY);
		cmbHZHJPre.setLayoutData(cmbLayoutData);

		createRestorePrecisionCmp(parent);
		createMsgCmp(parent);

		// Loads saved selections only after all four combos exist, since refreshPrecisionOption
		// uses cmbQtyPre as its readiness check.
		refreshPrecisionOption(false);
	}

	private void createRestorePrecisionCmp(HComposite parent) {
		HComposite cmpBtn = createCmpContainer(parent,1);//创建只有一列的容器
		HButton btnReset = new HButton(cmpBtn, SWT.NONE);
		btnReset.setText("恢复默认精度设置");
		btnReset.setToolTipText("恢复默认精度设置");
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshPrecisionOption(true);
			}
		});
	}

	private void createMsgCmp(Composite parent) {
		Composite cmpMsg = new Composite(parent,SWT.NONE);
		cmpMsg.setLayout(LayOutUtil.createMarginGridLayout(1,true,5,0));
		cmpMsg.setLayoutData(new GridData());

		Label lblMsg = new Label(cmpMsg,SWT.NONE);
		lblMsg.setForeground(ColorUtils.COLOR_BLUE);
		lblMsg.setText("注：精度设置只适用17取费报表\n" +
				"其中#.#格式表示精度不补零；0.0格式表示精度补零");
	}
	/**
	 * Returns early while the precision combos are not built yet. The default index is 6 for
	 * quantity and 5 for the other three, counted as positions in the format-name list.
	 */
	private void refreshPrecisionOption(boolean isReset){
		if (cmbQtyPre == null) return;
		setPreSelIndex(cmbQtyPre,"PRECISION_FORMAT_QTY",6, isReset);
		setPreSelIndex(cmbPricePre,"PRECISION_FORMAT_PRICE",5, isReset);
		setPreSelIndex(cmbTotalPre,"PRECISION_FORMAT_TOTAL",5, isReset);
		setPreSelIndex(cmbHZHJPre,"PRECISION_FORMAT_HZHJ",5, isReset);
	}

	/**
	 * Stores the combo text, not its index, because setPreSelIndex finds the selection again by
	 * text.
	 */
	private SelectionAdapter precisionSelectListenner(final String key) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.widget;
				GlobalParams params = GlobalParams.getParams();
				params.setProperty(key,combo.getText());
			}
		};
	}

	private void createFilterZeroCmp(HComposite parent){
		filterZeroComposite = new FilterZeroComposite(parent);
	}

	/**
	 * Two equal columns, so the check boxes fill rows of two; the quota row below spans both
	 * columns.
	 */
	private void createDataSetCmp(Composite composite) {
		GlobalParams params = GlobalParams.getParams();
		mergeCostTabSumButton = WidgetFactory.createCheckButton(composite, "合并不同费率的相同费用项",
				params.getBoolParam("MergeCosttabsum", false),compositeCtrl.buildMergeCostTabSumListener());

		btnReorderFeeItem = WidgetFactory.createCheckButton(composite,"重编码费用项",
				params.getBoolParam("REPORT_FEE_CODE_AUTO", false), buildReorderFeeCodeListener());
		btnPrintAsLevel = WidgetFactory.createCheckButton(composite, "按选中层次打印",
				params.getBoolParam("REPORT_PRINT_AS_LEVEL", false), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						params.setBoolParam("REPORT_PRINT_AS_LEVEL", btnPrintAsLevel.getSelection());
					}
				});
		// Reads btnPrintAsProjectOrder, which the report-settings tab has already created.
		btnPrintAsLevel.setEnabled(!btnPrintAsProjectOrder.getSelection());

		btnSingleReport = WidgetFactory.createCheckButton(composite, "使用单表方式",
				params.getBoolParam("单表方式打印报表", false), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						params.setBoolParam("单表方式打印报表", btnSingleReport.getSelection());
					}
				});
		btnSingleReport.setEnabled(!btnPrintAsProjectOrder.getSelection());

		btnMateTableFilterSB = WidgetFactory.createCheckButton(composite,"材料表过滤设备",
				PrintCons.isFilterEquipment(), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button btn = (Button) e.widget;
						PrintCons.setFilterEquipment(btn.getSelection());
					}
				});

		btnMaterialSort = WidgetFactory.createCheckButton(composite,"按人材机界面顺序",
				params.getBoolParam("按人材机界面顺序", true), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						params.setBoolParam("按人材机界面顺序", btnMaterialSort.getSelection());
					}
				});

		// The initial state and the refresh value come from SummaryScriptletSource, while the
		// listener writes the REPORT_FILTER_CHAPTER param; the bracket option just below follows
		// the same pattern with REPORT_CHAPTER_HAS_BRACKET.
		btnFilteChapter = WidgetFactory.createCheckButton(composite, "过滤多级章节",
				SummaryScriptletSource.isFilterChapter(), buildFilteChaperListener());
		btnChapterCodeHasBracket = WidgetFactory.createCheckButton(composite, "章节编码加[]",
				SummaryScriptletSource.isChapterHasBracket(), buildChapterCodeHasBracketListener());

		btnListingTagName = WidgetFactory.createCheckButton(composite, "导出名称含标记",
				params.getBoolParam("EXPORT_INCLUDETAG_NAME", false), exportListingTagName());
		btnContainProName = WidgetFactory.createCheckButton(composite, "标题含工程名称",
				params.getBoolParam("EXPORT_INCLUDE_PROJECTNAME", false), exportProjectName());

		//定额换算
		Composite quotaCmp = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		quotaCmp.setLayoutData(layoutData);
		GridLayout quotaLayout = LayOutUtil.createFillGridLayout();
		quotaLayout.numColumns = 6;
		quotaLayout.horizontalSpacing = 5;
		quotaCmp.setLayout(quotaLayout);

		new HLabel(quotaCmp, SWT.NONE).setText("定额换算标志");
		String[] items = new String[]{"换","T"};
		// Both normal and default selection copy the chosen mark into the static PrintCons.Adjust.
		comboAdjust = WidgetFactory.createCombo(quotaCmp, items, new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PrintCons.Adjust=comboAdjust.getText();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				PrintCons.Adjust=comboAdjust.getText();
			}
		}, SWT.DROP_DOWN| SWT.READ_ONLY);
		// Calling select() in code fires no SWT selection event, so PrintCons.Adjust keeps its
		// current value until the user picks an item.
		comboAdjust.select(0);//默认换

		new HLabel(quotaCmp, SWT.NONE).setText("材料用量取值");
		// Item i holds the name of enum value i, so the listener turns the selection index
		// straight back into the enum, and the initial selection is the current value's ordinal.
		final PrintCons.MATE_QTY_TYPE[] qtyTypes = PrintCons.MATE_QTY_TYPE.values();
		final String[] qtys = new String[qtyTypes.length];
		for (int i = 0; i < qtyTypes.length; i++) {
			qtys[i] = qtyTypes[i].getName();
		}
		comboMateQty = WidgetFactory.createCombo(quotaCmp, qtys, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PrintCons.MATE_QTY_TYPE mqt = qtyTypes[comboMateQty.getSelectionIndex()];
				PrintCons.MateQty = mqt;
			}
		}, SWT.DROP_DOWN| SWT.READ_ONLY);
		comboMateQty.select(PrintCons.MateQty.ordinal());
	}

	/**
	 * Saves the check state under EXPORT_INCLUDE_PROJECTNAME as soon as it is clicked; the
	 * listener builders below do the same for their own keys.
	 */
	private SelectionListener exportProjectName() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Button button = (Button) e.widget;
				GlobalParams.getParams().setBoolParam("EXPORT_INCLUDE_PROJECTNAME", button.getSelection());
			}
		};
	}

	private SelectionAdapter buildReorderFeeCodeListener() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.widget;
				GlobalParams.getParams().setBoolParam("REPORT_FEE_CODE_AUTO", btn.getSelection());
			}
		};
	}

	private SelectionAdapter buildFilteChaperListener() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Button button = (Button) e.widget;
				GlobalParams.getParams().setBoolParam("REPORT_FILTER_CHAPTER", button.getSelection());
			}
		};
	}

	private SelectionAdapter buildChapterCodeHasBracketListener() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				GlobalParams.getParams().setBoolParam("REPORT_CHAPTER_HAS_BRACKET", button.getSelection());
			}
		};
	}

	private SelectionAdapter exportListingTagName() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Button button = (Button) e.widget;
				GlobalParams.getParams().setBoolParam("EXPORT_INCLUDETAG_NAME", button.getSelection());
			}
		};
	}

	private Composite createPrintListPart(Composite composite) {
		// The print list receives the controller, which it shares with this panel for report
		// actions.
		listComposite = new PrintListComposite(composite,compositeCtrl);
		listComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		return listComposite;
	}

	public Combo getComboAdjust(){
		return comboAdjust;
	}
	public ReportCompositeCtrl getReportCompositeCtrl() {
		return compositeCtrl;
	}

	public ViewerComposite getViewerComposite() {
		return viewerComposite;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public ReportSchemeTableCombo getSchemeCombo() {
		return schemeCombo;
	}

	public Spinner getPageNumStartSpinner() {
		return pageNumStartSpinner;
	}

	public Spinner getPageTotalSpinner() {
		return pageTotalSpinner;
	}

	public Button getCheckButton() {
		return checkButton;
	}

	public Combo getComboType() {
		return comboType;
	}

	/**
	 * 初始化时加载报表
	 */
	public void loadReport() {
		// Returns without work if a load has already run, there is no project, or the viewer
		// already shows a document.
		if(!needLoadReport)return;
		if(project==null)return;
		if (getViewerComposite().getPreviewDoc()!=null)
			return;

		// Makes sure the current cost item belongs to this project. A CostItem from another root
		// is replaced by the project, and so is anything that is not a CostItem, null included.
		if (PrintCons.costItem instanceof CostItem){
			CostItem costItem = (CostItem) PrintCons.costItem;
			if(costItem.getRoot()!=project){
				PrintCons.costItem=project;
			}
		}else {
			PrintCons.costItem=project;
		}
		// Previews first and then sets the scheme combo to the default; the flag is cleared even
		// when the print list had no item to preview.
		perViewReport();//进行预览
		compositeCtrl.freshSchemeComboByDefault();//刷新方案下拉框
		needLoadReport = false;
	}

	/**
	 * 选中指定的报表方案
	 * @param schemeName
	 */
	public void selectReportScheme(String schemeName) {
		schemeCombo.selectItem(schemeName);
	}

	/**
	 * Uses the list's first item, whether selected or not; nothing is shown when the list is
	 * empty.
	 */
	private void perViewReport(){
		ReportItem previewItem = listComposite.getFirstItem();
		if(previewItem==null)return;
		listComposite.previewReport(previewItem);
	}

	/**
	 * Unlike perViewReport, uses the first selected item, so the refresh button does nothing when
	 * nothing is selected.
	 */
	private void refreshperViewReport(){
		ReportItem selectItem = listComposite.getFirstSelectItem();
		if (selectItem==null)return;
		listComposite.previewReport(selectItem);
	}

	public PrintListComposite getListComposite() {
		return listComposite;
	}

	/**
	 * 刷新右键菜单
	 */
	public void refreshMenuStatus() {
		listComposite.refreshMenuStatus();
	}

	public Button getBtnSingleReport() {
		return btnSingleReport;
	}

	@Override
	public  void refreshFuncStatus(){
		refreshMenuStatus();
	}
}
