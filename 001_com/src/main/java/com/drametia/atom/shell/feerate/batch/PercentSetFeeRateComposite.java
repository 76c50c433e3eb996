/*
 * Builds the batch fee-rate panel: a toolbar row, a row with a read-only scheme-name combo and two
 * radio buttons, a blue message label, and an editable grid of FeeRateDictOption rows whose
 * columns come from a persisted grid scheme. Most behaviour is handed to
 * PercentSetFeeRateCompositeCtrl, which is constructed with this composite. Selection in the combo
 * or in either radio button, and every repaint of the grid, are forwarded to it. The widgets must
 * exist before the controller is created, and the controller must exist before fillData and
 * addListener run. Only the value column gets custom editing, and it accepts empty input or
 * non-negative numbers.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.FormatDateDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 
 * 批量设置费率composite
 * 
 */
public class PercentSetFeeRateComposite extends Composite{

	/**
	 * Scheme file that ColumnPropertyPersistent reads to generate the grid columns; it must define
	 * a column keyed "value", or valueColumn is null and setEditingSupport fails.
	 */
	private static String GRID_FILE_NAME = "bathSetFeeRateGridScheme.xml";

	private Combo nameCombo;

	private PercentSetFeeRateCompositeCtrl ctrl;

	private GridTreeViewer gridTreeViewer;

	private Grid grid;

	private ColumnGenerator columnGenerator;

	/**
	 * Radio pair choosing the base the percentage is applied to: per their tooltips, rdoCur uses
	 * the current rate and rdoSys the default rate.
	 */
	private Button rdoSys;
	private Button rdoCur;

	/**
	 * Column keyed "value" in the generated grid; it is the only column given custom editing here.
	 */
	private GridViewerColumn valueColumn;

	/**
	 * Toolbar actions that BacthSetFeeRateActionGroup creates inside toolbarComposite; they are
	 * kept only so the getters can expose them.
	 */
	private BacthSetFeeRateActionGroup.SaveAction saveAction;
	private BacthSetFeeRateActionGroup.DeleteAction deleteAction;

	private Composite toolbarComposite;


	/**
	 * Right-aligned blue label above the grid; this class never sets its text and only exposes it
	 * through getLblMessage.
	 */
	private Label lblMessage;


	/**
	 * Widgets are created in layout order, so toolbarComposite sits above the scheme row even
	 * though the action group fills it only after the controller exists.
	 */
	public PercentSetFeeRateComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());
		toolbarComposite = new Composite(this, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolbarComposite.setLayout(new GridLayout(5,false));

		this.createTopComposite(this);
		this.createMidComposite(this);
		// The controller is created only after the top row and the grid exist, and before the
		// action group, fillData and addListener, which all use it.
		ctrl = new PercentSetFeeRateCompositeCtrl(this);
		BacthSetFeeRateActionGroup actionGroup = new BacthSetFeeRateActionGroup(ctrl, toolbarComposite);
		actionGroup.createToolbarComposite(true);
		saveAction = actionGroup.getSaveAction();
		deleteAction = actionGroup.getDeleteAction();

		fillData();
		addListener();
	}


	/**
	 * Both radio buttons call the same rdoSelet, so the callback cannot tell from its arguments
	 * which button fired.
	 */
	private void addListener() {
		nameCombo.addSelectionListener(ctrl.nameComboSeleted());
		rdoSys.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ctrl.rdoSelet();
			}
		});
		rdoCur.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ctrl.rdoSelet();
			}
		});
		// judgeSaveButton runs on every grid repaint, including the refresh after each edit, as
		// well as on resizes and scrolls.
		gridTreeViewer.getGrid().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				ctrl.judgeSaveButton();
			}
		});

	}

	/**
	 * Four-column row: the label, a combo fixed at 120 pixels that shows up to 10 items, then the
	 * two radio buttons, with rdoCur created first so it sits left of rdoSys.
	 */
	private void createTopComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setLayout(new GridLayout(4,false));
		Label labelName = new Label(composite,SWT.NONE);
		labelName.setText("方案名称");
		nameCombo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
		nameCombo.setVisibleItemCount(10);
		nameCombo.setLayoutData(new GridData(120, SWT.DEFAULT));
		rdoCur = new Button(composite, SWT.RADIO);

		rdoCur.setText("按当前费率调整");
		rdoCur.setToolTipText("以当前费率作为基数，乘以百分比进行计算。");

		rdoSys = new Button(composite, SWT.RADIO);

		rdoSys.setText("按默认费率调整");
		rdoSys.setToolTipText("以默认费率作为基数，乘以百分比进行计算。");
	}

	/**
	 * Only the grid gets FILL_BOTH, so it takes all the vertical space left under the label.
	 */
	private void createMidComposite(Composite parent) {
		lblMessage = new Label(parent, SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.END;
		lblMessage.setLayoutData(data);
		lblMessage.setForeground(ResourceManager.getColor(0, 0, 255));
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// The column layout comes from the persisted scheme; generateColumns then builds the
		// columns that getColumnViewers looks up by key below.
		GridProperty gridProperty = columnPersist.readScheme(GRID_FILE_NAME);
		columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(FeeRateDictOption.class, new FormatDateDataViewer());
		columnGenerator.generateColumns();
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		valueColumn = columnGenerator.getColumnViewers().get("value");
		setEditingSupport();
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
		// 显示行头
		grid.setRowHeaderVisible(true);
	}

	/**
	 * Every row is editable in the value column; the cell holds a number or null on
	 * FeeRateDictOption.
	 */
	private void setEditingSupport() {
		valueColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer,
				"value",columnGenerator.getDataViewers()) {
			public Object getValue(Object element) {
				FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
				return StringUtil.getStringWetherNull(rateItemModel.getValue());
			}

			// Empty input clears the rate to null; otherwise the text must parse as a non-negative
			// double. For example, "2.5" stores 2.5, "-1" stores null and shows the non-negative
			// message, and "abc" stores null and shows the invalid-number message.
			public void setValue(Object element, Object value) {
				if (value instanceof String) {
					FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
					String toSetValue = (String) value;
					if (StringUtil.isStringEmptyOrNull(toSetValue)) {
						rateItemModel.setValue(null);
					} else {
						try {
							double dbV = Double.valueOf(toSetValue);
							if (dbV < 0){
								// The negative case is raised as RemoteBusinessException so that
								// it shares the clear-and-notify handling in the catch below.
								throw new RemoteBusinessException("请输入非负数。");
							}
							rateItemModel.setValue(dbV);
						} catch (NumberFormatException e) {
							rateItemModel.setValue(null);
							DialogAssistant.openInfomation("输入值为非法数字。");
						} catch (RemoteBusinessException be){
							rateItemModel.setValue(null);
							DialogAssistant.openInfomation(be.getMessage());
						}
					}
				}
				// Runs after every commit, even when the value is not a String, clearing the cell
				// selection before the viewer redraws.
				gridTreeViewer.getGrid().deselectAll();
				this.getViewer().refresh();
			}

			public boolean canEdit(Object element) {
				return true;
			}
		});
	}


	/**
	 * 填充数据
	 */
	void fillData() {
		//  填充方案名称下拉框
		ctrl.fillNameCombo();
		//  填充数据
		ctrl.fillData();
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public ColumnGenerator getColumnGenerator() {
		return columnGenerator;
	}

	public void setColumnGenerator(ColumnGenerator columnGenerator) {
		this.columnGenerator = columnGenerator;
	}

	public SpecListing getSpecListing() {
		return null;
	}

	public Combo getNameCombo() {
		return nameCombo;
	}

	public Button getRdoSys() {
		return rdoSys;
	}

	public Button getRdoCur() {
		return rdoCur;
	}

	public PercentSetFeeRateCompositeCtrl getCtrl() {
		return ctrl;
	}

	public Composite getToolbarComposite() {
		return toolbarComposite;
	}

	public BacthSetFeeRateActionGroup.SaveAction getSaveAction() {
		return saveAction;
	}

	public Label getLblMessage() {
		return lblMessage;
	}


	public BacthSetFeeRateActionGroup.DeleteAction getDeleteAction() {
		return deleteAction;
	}



}
