/*
 * Lets the user pick quotas and enter new rates for their cost items, then runs a
 * BatchSetRateCommand when OK is pressed. The constructor that takes a list merges the cost-tab
 * children of every given quota into one row per item code before any widget exists.
 * createDialogArea then places a filterable check grid of quotas above the cost-item grid, loads
 * both inputs and checks all quotas. The search button, the clear button, the Enter key and the
 * supplementary-only check box all go through doBtnSearchAction, which updates the shared
 * QuotaFilter and refreshes the quota grid. okPressed builds a code-to-rate map from the rows
 * whose rate expression is filled in.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.BatchSetRateCommand;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchAdjRateModel;
import com.drametia.atom.shell.quota.util.QuotaFilter;
import com.drametia.atom.shell.util.grid.dataviewer.BatchAdjRateDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class BatchSetRateOfCostDialog extends CommonDialog {
	/** 过滤框：提示信息 */
	private static final String SEARCH_TIP = "请输入部分或完整的定额名称";
	private static final String CLEAR_SEARCH = "清除";
	private static final String SEARCH = "过滤";
	private static final String ANOTHER_QUOTA_ONLY = "只调整补充定额";

	private static final String SHELL_TITLE = "批量设置子目费率";
	/** 提示信息 */
	private static final String REMARK_INFOR = "注：调整费率放空的项目不会被调整，支持表达式运算，如：1+1=2。";
	/** 不统一 */
	private static final String UN_SAME = "不统一";

	private static final String QUOTA_SCHEME = "quotasRateGridScheme.xml";

	private static final String COSTAB_SCHEME = "costtabRateGridScheme.xml";

	/** 定额名称过滤 */
	private HTipText txtName;
	private HButton btnQuota;

	/** 定额树 */
	private CheckGridComposite cmpQuotas;
	/** 费用汇总树表 */
	private BaseGridComposite cmpCostTab;
	private List<Quota> listQuotas;
	private List<QuotaBatchAdjRateModel> collectCmmCost;
	/** 过滤器 */
	private QuotaFilter quotaFilter;

	public BatchSetRateOfCostDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * initCostTabData runs here so collectCmmCost is ready when setInput runs in createDialogArea.
	 * The filter is created here because createQuotaViewer attaches it to the grid.
	 */
	public BatchSetRateOfCostDialog(Shell parentShell, List<Quota> list) {
		this(parentShell);
		this.listQuotas = list;
		initCostTabData();
		quotaFilter = new QuotaFilter();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		HSimpleSashForm sash = new HSimpleSashForm(container, SWT.VERTICAL | SWT.MAX);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		createQuotasPart(sash);
		createCostPart(sash);

		// Equal weights split the sash evenly between the quota grid and the cost grid.
		sash.setWeights(new int[] { 1, 1 });

		createRemark(container);

		addListener();

		// Inputs are set before the check-all step, so the rows already exist when the check
		// button's listener runs.
		setInput();
		// All quotas start out checked.
		initGridSelection(true);
		return container;
	}

	/**
	 * 选中定额
	 * @param selected true:选中；false：不选中
	 */
	private void initGridSelection(boolean selected) {
		// setSelection alone does not fire SWT selection listeners. notifyListeners then runs
		// whatever listener the check button has, as if the user had clicked it.
		cmpQuotas.getBtnCheck().setSelection(selected);
		cmpQuotas.getBtnCheck().notifyListeners(SWT.Selection, new Event());
	}

	private void createQuotasPart(Composite parent) {
		Composite container = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.marginBottom = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		createSearshPart(container);
		createQuotaViewer(container);
	}

	/**
	 * 创建过滤栏目：定额名称过滤、只调整补充定额按钮
	 * @param parent
	 */
	private void createSearshPart(Composite parent) {
		Composite container = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		// Five columns hold the label, the text field, the two buttons and the check box.
		gridLayout.numColumns = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createLabel(container, "定额名称");
		txtName = new HTipText(container, SWT.BORDER, SEARCH_TIP);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		WidgetFactory.createButton(container, SEARCH, getListener(SEARCH));
		WidgetFactory.createButton(container, CLEAR_SEARCH, getListener(CLEAR_SEARCH));
		// Its selection later sets the filter's setFindByDef flag in doBtnSearchAction.
		btnQuota = WidgetFactory.createCheckButton(container, ANOTHER_QUOTA_ONLY, getListener(ANOTHER_QUOTA_ONLY));
	}

	/**
	 * 定额树
	 * @param parent
	 */
	private void createQuotaViewer(Composite parent) {
		cmpQuotas = new CheckGridComposite(parent, SWT.NONE, QUOTA_SCHEME) {
			@Override
			public void setDataViewer() {
				getColumnGenerator().registDataViewer(Quota.class, new EasyDataViewer());
			}

			@Override
			public void setContentProvider() {
				getGridTreeViewer().setContentProvider(new CommonContentProvider());
			}
		};
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		cmpQuotas.setLayout(gridLayout);
		cmpQuotas.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The filter is attached only once, so later changes to its name or flag take effect only
		// when doBtnSearchAction refreshes the grid.
		cmpQuotas.getGridTreeViewer().addFilter(quotaFilter);
	}

	/**
	 * 费用汇总表
	 * @param parent
	 */
	private void createCostPart(Composite parent) {
		Composite container = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		cmpCostTab = new BaseGridComposite(container, COSTAB_SCHEME, SWT.NONE) {
			@Override
			public void setDataViewer() {
				// Each cost-grid row is a merged QuotaBatchAdjRateModel built by initCostTabData.
				getColumnGenerator().registDataViewer(QuotaBatchAdjRateModel.class, new BatchAdjRateDataViewer());
			}

			@Override
			public void setContentProvider() {
				getGridTreeViewer().setContentProvider(new CommonContentProvider());
			}
		};
		cmpCostTab.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void createRemark(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		HLabel lbl = createLabel(container, REMARK_INFOR);
		lbl.setForeground(ColorUtils.COLOR_BLUE);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	/**
	 * 获取监听
	 * @param type 监听按钮
	 * @return 监听
	 */
	private SelectionAdapter getListener(final String type) {
		// One listener shape serves all three buttons. Only Clear does extra work: it restores the
		// tip text, which doBtnSearchAction then treats as an empty filter.
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (CLEAR_SEARCH.equals(type)) {
					txtName.setText(SEARCH_TIP);
				}
				doBtnSearchAction();
			}
		};
	}

	/**
	 * 添加监听
	 */
	private void addListener() {
		txtName.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in the name field runs the same search as the filter button.
				if (e.character == '\r') {
					doBtnSearchAction();
				}

			}
		});
	}

	private void setInput() {
		cmpQuotas.setInput(listQuotas);
		cmpCostTab.setInput(collectCmmCost);
	}

	@Override
	protected void okPressed() {
		GridItem[] quotaItems = cmpQuotas.getGrid().getItems();
		List<Quota> qList = new ArrayList<Quota>();
		// Only rows whose check box is set are collected, and each row's data is cast to Quota.
		for (GridItem item : quotaItems) {
			if (item.getChecked()) {
				Quota quota = (Quota) item.getData();
				qList.add(quota);
			}
		}
		// With nothing checked, a message is shown and the dialog stays open.
		if (CollectionUtil.isEmpty(qList)) {
			openInformation("请选择要调整的定额。");
			return;
		}

		List<QuotaBatchAdjRateModel> rateList = new ArrayList<QuotaBatchAdjRateModel>();
		GridItem[] modelItems = cmpCostTab.getGrid().getItems();
		Map<String, Double> mapRate = new HashMap<String, Double>();
		for (GridItem item : modelItems) {
			QuotaBatchAdjRateModel model = (QuotaBatchAdjRateModel) item.getData();
			// Rows with an empty rate expression are skipped, so those cost items keep their
			// rates. The map stores the numeric getAdjRate value, not the expression text. Codes
			// are unique because initCostTabData merged rows by code.
			if (!StringUtil.isStringEmptyOrNull(model.getExpAdjRate()))
				mapRate.put(model.getCode(), model.getAdjRate());
		}
		// If every rate field is blank, the dialog stays open after a message.
		if (CollectionUtil.isEmpty(mapRate.keySet())) {
			openInformation("请设置费用项的调整费率。");
			return;
		}
		// The command runs before super.okPressed, so the dialog closes only after the rates have
		// been applied.
		execute(new BatchSetRateCommand(qList, mapRate));

		super.okPressed();
	}

	private void doBtnSearchAction() {
		String searchInfor = "";
		// A field still showing the tip text, even with surrounding spaces, counts as no name
		// filter, so the filter gets an empty name.
		if (!StringUtil.sameStr(SEARCH_TIP, txtName.getText().trim())) {
			searchInfor = txtName.getText().trim();
		}
		quotaFilter.setName(searchInfor);
		quotaFilter.setFindByDef(btnQuota.getSelection());
		GridUtil.refreshGrid(cmpQuotas.getGridTreeViewer());
	}

	private void initCostTabData() {
		// A null or empty list leaves collectCmmCost null, and that null becomes the cost grid's
		// input.
		if (CollectionUtil.isEmpty(listQuotas))
			return;
		collectCmmCost = new ArrayList<QuotaBatchAdjRateModel>();
		// LinkedHashMap keeps the rows in the order each code is first met across the quotas.
		Map<String, QuotaBatchAdjRateModel> map = new LinkedHashMap<String, QuotaBatchAdjRateModel>();
		for (Quota quota : listQuotas) {
			CostTab costTab = quota.getCostTab();
			List<BaseItem> items = costTab.getChildren();
			if (CollectionUtil.isEmpty(items))
				continue;
			for (BaseItem item : items) {
				// Every child of a cost tab is expected to be a FlatCalcCostItem; the cast throws
				// for any other type.
				FlatCalcCostItem flatItem = (FlatCalcCostItem) item;
				QuotaBatchAdjRateModel model = null;
				String curRate = getPrecisionRate(flatItem.getRate());
				String defRate = getPrecisionRate(flatItem.getDefaultRate());
				// Example: quotas A and B both give a code the same current rate, so it stays as
				// it is; quota C gives a different one, so it becomes UN_SAME. After that, no
				// later rate can equal UN_SAME, so the marker stays.
				if (map.get(flatItem.getCode()) != null) {
					model = map.get(flatItem.getCode());
					// 同一费用项在各定额中费率不同时标记为不统一
					if (!StringUtil.sameStr(model.getCurrentRate(), curRate))
						model.setCurrentRate(UN_SAME);
					if (!StringUtil.sameStr(model.getDefaultRate(), defRate))
						model.setDefaultRate(UN_SAME);
					continue;
				}
				// The first quota that has a code supplies the row's name and its starting rates.
				model = new QuotaBatchAdjRateModel();
				model.setCode(flatItem.getCode());
				model.setName(flatItem.getName());
				model.setCurrentRate(curRate);
				model.setDefaultRate(defRate);
				map.put(model.getCode(), model);
			}
		}
		collectCmmCost.addAll(map.values());
	}

	private String getPrecisionRate(Double rate) {
		// Both null and zero map to an empty string, so a missing rate and a zero rate count as
		// the same when rows are merged. Other values are formatted to three decimal places.
		if (rate != null && rate != 0) {
			return FormatUtil.formatDecimal(rate, 3);
		}
		return "";
	}

	private HLabel createLabel(Composite parent, String text) {
		HLabel lbl = new HLabel(parent, SWT.NONE);
		lbl.setText(StringUtil.getStringWhetherNull(text));
		return lbl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(SHELL_TITLE);
	}

	@Override
	protected Point getInitialSize() {
		// The dialog always opens at 800 by 600.
		return new Point(800, 600);
	}
}
