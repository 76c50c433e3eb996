/*
 * Shows a project's editable fee rates in a grid and writes edits back to the project. setProject
 * stores the project, enables the rate-calculation button for 16-or-17 cost quotas and calls
 * fillGridData, which builds one FeeRateDictOption row for FXF plus JGTJJJ and SDGCF rows when the
 * project qualifies, each valued from the project's fee-rate map. Editing a value goes through the
 * value column's editing support, which checks the number, asks for confirmation in applayRate,
 * runs BatchSetSingleFeeRate, recalculates the project and refreshes the open project view. JGTJJJ
 * and SDGCF rows open dialog cell editors instead, and these refill the grid when they finish.
 * Until setProject is called the project is null and the grid has no rows.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.shell.costtab.action.CalcAQWMFAction;
import com.drametia.atom.shell.costtab.dialog.AdjustControlDialog;
import com.drametia.atom.shell.frame.CTabItem.RateTabCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.FormatDateDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.feerate.service.BatchSetSingleFeeRate;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FeeRateSetComposite extends Composite {

	private static final String LAYOUT_FILE = "feeRateSetGridScheme.xml";

	private GridTreeViewer feeRateGridTreeViewer;

	/**
	 * The FXF row built by the latest fillGridData; it is replaced on each refill.
	 */
	private FeeRateDictOption item;

	private Grid grid;
	private GridViewerColumn valueColumn;

	private ColumnGenerator generator;
	private Project project;
	/**
	 * The SDGCF row from the latest fillGridData, set only when the project passes
	 * is16Or17CostQuota.
	 */
	private FeeRateDictOption sdgcf;

	
	private Button btnAdjustControl;
	private Button btnAQWMSGF;
	private Button btnSDGQ;
	
	/**
	 * Cached SDGCF cell editor, built on the first edit of an SDGCF row and registered with the
	 * viewer, then returned for later SDGCF edits with the project and row it was built with.
	 */
	private SDGCFDialogCellEditor sdgcfDialog;

	/**
	 * Name given to every SDGCF row, both in the grid and in doGQFAction; initFeeRate also looks
	 * the rate up under this name when the code has no entry.
	 */
	private String sdgcfName = "\u7f29\u77ed\u5b9a\u989d\u5de5\u671f\u589e\u52a0\u8d39";
	/**
	 * Must be called after construction because it touches btnAQWMSGF and the grid; each call
	 * rebuilds all rows from the new project.
	 */
	public void setProject(Project project) {
		this.project = project;
		if (CostQuotaUtil.is16Or17CostQuota(project)) {
			btnAQWMSGF.setEnabled(true);
		} else {
			btnAQWMSGF.setEnabled(false);
		}
		fillGridData();
	}

	/**
	 * Two-column layout: a label and a four-column button strip on the first row, then the grid
	 * container spanning both columns, which initCondSetGridTreeViewer creates last.
	 */
	public FeeRateSetComposite(Composite parent,int type) {
		super(parent,type);
		
		GridLayout gridLayout = new GridLayout(2,false);
		setLayout(gridLayout);
		Label ratelabel = new Label(this, SWT.NONE);
		ratelabel.setText("\u8d39\u7387\u8bbe\u7f6e");
		
		Composite container = new HComposite(this, SWT.NONE);
		GridLayout grdLayout = LayOutUtil.createFillGridLayout();
		grdLayout.numColumns = 4;
		gridLayout.horizontalSpacing=5;
		container.setLayout(grdLayout);
		container.setLayoutData(new GridData(SWT.TOP));
		btnAdjustControl= WidgetFactory.createButton(container, "\u6bd4\u4f8b\u8c03\u6574\u9650\u4ef7", ShareIcons.getIcons("adjust_cotrol.png"), buildAdjustControl());
		btnAdjustControl.setLayoutData(new GridData(SWT.TOP));
		
		btnAQWMSGF = WidgetFactory.createButton(container, "\u8ba1\u7b97\u5b89\u5168\u6587\u660e\u8d39\u7387", ShareIcons.getIcons("settingOk.png"), buildCalcAQWMSG());
		btnAQWMSGF.setLayoutData(new GridData(SWT.TOP));
		
		btnSDGQ =WidgetFactory.createButton(container, "\u7f29\u77ed\u5de5\u671f\u8d39\u7387\u8c03\u6574", ShareIcons.getIcons("settingOk.png"), buildGQFListener());
		btnSDGQ.setLayoutData(new GridData(SWT.TOP));
		
		initCondSetGridTreeViewer(this);
	}
	private SelectionListener buildGQFListener() {

		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doGQFAction();
			}
		};
	}
	/**
	 * Opens SDGCFDialog on a fresh SDGCF option whose value is not read from the project, unlike
	 * the grid rows.
	 */
	protected void doGQFAction() {
		FeeRateDictOption sdgcf = new FeeRateDictOption(sdgcfName, "SDGCF", false, null);
		SDGCFDialog dialog = new SDGCFDialog(getShell(), project, sdgcf);
		dialog.open();
	}
	private SelectionListener buildCalcAQWMSG() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calcAQWMSF();
			}
		};
	}

	/**
	 * Runs with the active shell rather than this composite's shell, and with whatever project is
	 * set, which is null before setProject.
	 */
	private void calcAQWMSF() {
		new CalcAQWMFAction(ShellUtils.getActiveShell(), project).run();
	}
	private SelectionListener buildAdjustControl() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAjustControl();
			}
		};
	}
	private void doAjustControl() {
		AdjustControlDialog dialog = new AdjustControlDialog(this.getShell(),project);
		dialog.open();
	}
	/**
	 * Columns come from the scheme in LAYOUT_FILE; the value column can be looked up only after
	 * generateColumns, and setEditingSupport needs it, so this order must hold.
	 */
	private void initCondSetGridTreeViewer(Composite parent) {
		Composite container = new HComposite(parent, SWT.NONE);
		GridLayout grdLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(grdLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		feeRateGridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(feeRateGridTreeViewer);
		grid = feeRateGridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(LAYOUT_FILE);

		generator = new ColumnGenerator(feeRateGridTreeViewer, gridProperty);
		generator.registDataViewer(FeeRateDictOption.class, new FormatDateDataViewer());
		generator.generateColumns();

		valueColumn = generator.getColumnViewers().get("value");
		setEditingSupport();
		feeRateGridTreeViewer.setContentProvider(new CommonContentProvider());

		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
	}

	/**
	 * Editing is attached to the value column only, and every row is editable because canEdit
	 * returns true.
	 */
	private void setEditingSupport() {
		valueColumn.setEditingSupport(new DefaultEditingSupport(feeRateGridTreeViewer, "value", generator.getDataViewers()) {
			@Override
			public Object getValue(Object element) {
				// Turns the stored number into editor text: null or blank gives an empty string,
				// 0.0 gives "0", and 1.5 gives "1.5".
				FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
				if (rateItemModel.getValue() == null || rateItemModel.getValue().toString().equals("")) {
					return "";
				} else {
					if (rateItemModel.getValue().equals(Double.valueOf(0))) {
						return "0";
					} else {
						return String.valueOf(rateItemModel.getValue());
					}
				}
			}

			@Override
			public CellEditor getCellEditor(Object element) {
				if (!(element instanceof FeeRateDictOption)) {
					return super.getCellEditor(element);
				}
				FeeRateDictOption fee = (FeeRateDictOption) element;
				// Each JGTJJJ edit gets a new dialog editor whose refresh hook refills the grid
				// after the rate is applied.
				if ("JGTJJJ".equals(fee.getCode())) {
					return new JGTJJJDialogCellEditor(grid) {
						@Override
						protected void refeashFeeRateSetComposite() {
							fillGridData();
						}
					};
				} else if(StringUtil.sameStr(fee.getCode(), "SDGCF")){
					// the SDGCF editor is created once and reused
					if(sdgcfDialog==null){
						sdgcfDialog = new SDGCFDialogCellEditor(grid, project, fee) {
							@Override
							protected void refeashFeeRateSetComposite() {
								fillGridData();
							}
						};
						gridTreeViewer.addNewCellEditor(sdgcfDialog);
					}
					return sdgcfDialog;
				}else {
					return super.getCellEditor(element);
				}
			}

			@Override

			public void setValue(Object element, Object value) {
				// Only string input is handled; any other value skips straight to the deselect and
				// refresh below.
				if (value instanceof String) {
					FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
					String toSetValue = (String) value;
					// A blank entry leaves the rate unchanged and returns before the refresh.
					if (toSetValue == null || "".equals(toSetValue.trim())) {
						return;
					}
					try {
						Double dbV = Double.valueOf(toSetValue);

						// nothing to do when the value is unchanged
						String oldValue = String.valueOf(getValue(element));
						// Compares by number against the current text: a stored 0.0 shows as "0",
						// so typing 0 or 0.00 returns here without a prompt.
						if (!StringUtil.isStringEmptyOrNull(oldValue) && Double.valueOf(oldValue).equals(dbV)) {
							return;
						}
						// Negative numbers are rejected with a message; for example -1 stops here
						// and applayRate is not called.
						if (dbV < 0) {
							DialogAssistant.openInfomation("\u8bf7\u8f93\u5165\u975e\u8d1f\u6570\u3002");
							return;
						}

						applayRate(rateItemModel, dbV);
					} catch (NumberFormatException e) {
						DialogAssistant.openInfomation("\u8f93\u5165\u503c\u4e3a\u975e\u6cd5\u6570\u5b57\u3002");
					}

				}
				// Reached after a parse failure or a completed apply, so the grid redraws from the
				// current model values.
				feeRateGridTreeViewer.getGrid().deselectAll();
				getViewer().refresh();
			}

			@Override
			public boolean canEdit(Object element) {
				return true;
			}
		});
	}

	/**
	 * Deselects first so no selection points at the old rows; with no project the grid keeps
	 * whatever input it had.
	 */
	private void fillGridData() {
		grid.deselectAll();

		List<FeeRateDictOption> items = new ArrayList<FeeRateDictOption>();
		if (project == null) {
			return;
		}
		item = new FeeRateDictOption("\u98ce\u9669\u8d39", "FXF", false, null);
		initFeeRate(item);
		items.add(item);

		// The JGTJJJ row is added when hasJGTJJJ or is13FJCostQuota is true and the SDGCF row when
		// is16Or17CostQuota is true, so the list holds one to three rows.
		if (PolicyAssistant.hasJGTJJJ(project) || CostQuotaUtil.is13FJCostQuota(project)) {
			FeeRateDictOption feeRateJGTJJJ = new FeeRateDictOption("\u4ef7\u683c\u8c03\u8282\u57fa\u91d1", "JGTJJJ", false, null);
			initFeeRate(feeRateJGTJJJ);
			items.add(feeRateJGTJJJ);
		}
		if (CostQuotaUtil.is16Or17CostQuota(project)) {
			sdgcf = new FeeRateDictOption(sdgcfName, "SDGCF", false, null);
			initFeeRate(sdgcf);
			items.add(sdgcf);
		}
		feeRateGridTreeViewer.setInput(items);
		feeRateGridTreeViewer.refresh();
	}

	/**
	 * Looks the rate up by code first, then by name. For example a map with "FXF" -> "2.5" gives
	 * 2.5, while a map with neither key, or no map at all, gives 0.0.
	 */
	private void initFeeRate(FeeRateDictOption feeRateItem) {
		String val = null;
		if (project.getFeeRate() != null) {
			val = project.getFeeRate().get(feeRateItem.getCode());
			if (val == null) {
				val = project.getFeeRate().get(feeRateItem.getName());
			}
		}
		// a missing rate is shown as 0
		if(StringUtil.isStringEmptyOrNull(val)){
			feeRateItem.setValue(0.0);
		}else{
			feeRateItem.setValue(Double.valueOf(val));
		}
	}

	/**
	 * Refreshes the active project detail view's tree and each open RateTabCTabItem so they show
	 * the recalculated rates; does nothing when no such view is open.
	 */
	private void refreshProject() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return;
		}
		view.getProjectTreeComposite().refresh();
		CTabItem[] cTabItems = view.getTabItems();
		if (CollectionUtil.isEmpty(cTabItems)) {
			return;
		}
		for (CTabItem cTabItem : cTabItems) {
			if (cTabItem instanceof RateTabCTabItem) {
				((RateTabCTabItem) cTabItem).refresh();
			}
		}
	}

	/**
	 * Rebuilds every row from the current project's rate map.
	 */
	public void refresh() {
		fillGridData();
	}

	/**
	 * Only FXF, SDGCF (matched ignoring case) and JGTJJJ are applied; any other code returns with
	 * no prompt and no change. Each change happens only when openQuestion returns 0.
	 */
	private void applayRate(FeeRateDictOption rateItemModel, Double dbV) {
		String message = new StringBuilder("\u662f\u5426\u4fee\u6539 \u3010").append(rateItemModel.getName()).append("\u3011\u7684\u8d39\u7387\u4e3a ").append(dbV).append("?").toString();
		if ("FXF".equals(rateItemModel.getCode())||"SDGCF".equalsIgnoreCase(rateItemModel.getCode())) {
			if (DialogAssistant.openQuestion(message) == 0) {
				BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate(rateItemModel.getCode(),
						StringUtil.formatDecimalByDef(dbV),true);
				bssfr.execute(project);
				
				// The row is updated after the batch write so the grid shows the new value; then
				// the project is recalculated and the views are refreshed.
				rateItemModel.setValue(dbV);
				project.calc();
				refreshProject();
			}
		} else if ("JGTJJJ".equals(rateItemModel.getCode())) {
			if (DialogAssistant.openQuestion(message) == 0) {
				// Here JGTJJJ is always applied with fromTools set to true, while the dialog
				// editor takes this flag from its checkbox.
				boolean fromTools=true;
				BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate(rateItemModel.getCode(),
						StringUtil.formatDecimalByDef(dbV),fromTools);
				bssfr.execute(project);
				
				// JGTJJJQY gets the same rate
				BatchSetSingleFeeRate qyBssfr = new BatchSetSingleFeeRate("JGTJJJQY",
						StringUtil.formatDecimalByDef(dbV),fromTools);
				qyBssfr.execute(project);
				
				rateItemModel.setValue(dbV);
				project.calc();
				refreshProject();
			}
		}
	}
}
