/*
 * Shows and edits the quantity expressions of one selected listing or quota in a tree grid, with a
 * vertical toolbar beside it and a strip below showing summed quantity times ratio equals total
 * quantity. setItem hands the selection to setCostItem, which sets the enabled state from the
 * project locks, gives the new item and formula to both data viewers, and refreshes labels, sums
 * and buttons. Each edit action builds a command and runs it through the inherited execute. It
 * then notifies the qty-calc observers of the container and refreshes the listing grid, and
 * restores the focus cell through refresh. The fields item, quota, listing, formula and
 * canModifyRatio are shared by every action. oldPoint and moveupTag carry a move's focus cell to
 * notifyExecute. The container must be set through setObserverContainer before any edit action
 * runs.
 */
package com.drametia.atom.shell.qty;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.clipboard.ExprClipBoardManager;
import com.drametia.atom.shell.expr.QtyExprDialog;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.frame.views.uimemento.GridCompositeUIMemento;
import com.drametia.atom.shell.qty.action.CustomExpressionService;
import com.drametia.atom.shell.qty.command.AppendExprCommand;
import com.drametia.atom.shell.qty.command.DelQtyItemCommand;
import com.drametia.atom.shell.qty.command.FormulaSumRatioCommand;
import com.drametia.atom.shell.qty.command.InsertCalcFormulaCommand;
import com.drametia.atom.shell.qty.command.InsertCaptionQtyItemCommand;
import com.drametia.atom.shell.qty.command.InsertQDLQtyItemCommand;
import com.drametia.atom.shell.qty.command.InsertQtyItemCommand;
import com.drametia.atom.shell.qty.command.ModifyQtyCollectCommand;
import com.drametia.atom.shell.qty.command.MoveQtyItemCommand;
import com.drametia.atom.shell.qty.command.PasteExprCommand;
import com.drametia.atom.shell.qty.viewersupport.QtyCalcContentProvider;
import com.drametia.atom.shell.qty.viewersupport.QtyCalcCreatorDataViewer;
import com.drametia.atom.shell.qty.viewersupport.QtyCalcTableDataViewer;
import com.drametia.atom.shell.qty.viewersupport.QtyCalcTableLabelProvider;
import com.drametia.atom.shell.qty.viewersupport.QtyCompositeEdittingSupport;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * 表达式列shell
 */
public class QtyCalcTableComposite extends CommandComposite
		implements IQtyCalcTableComposite, IUIBackup, SpecialCharObserver, IGridTreeViewerProvider, ICommandListener {
	/**
	 * Tree grid viewer whose input is the current formula; it is built in createGridPart, and its
	 * Grid is kept in the grid field.
	 */
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	private ColumnGenerator generator;
	/**
	 * Column scheme file that handleGridViewer reads through ColumnPropertyPersistent to build the
	 * grid's columns.
	 */
	private String QTY_CALC_SCHEME = "qtyCalcTableScheme.xml";
	private List<GridViewerColumn> gridViewerColumns;
	private List<ColumnProperty> columnPropertyList;
	/**
	 * Set by setObserverContainer. Every edit action reaches the observers and the listing grid
	 * through it, so it must be set before the toolbar is used.
	 */
	private GrpListingComposite observerContainerControl;
	/**
	 * Renders and edits the QtyExpression, CostItemRefQtyExpression and CaptionQtyExpression rows,
	 * while the creator viewer below handles GridItemCreator rows; both are registered in
	 * handleGridViewer.
	 */
	protected QtyCalcTableDataViewer qtyCalcTableDataViewer;

	protected QtyCalcCreatorDataViewer qtyCalcCreatorDataViewer;
	private Project project;
	/**
	 * quota and listing hold the current item cast to its type. setCostItem assigns at most one of
	 * them, and both are null when nothing valid is shown.
	 */
	private Listing listing;
	private Quota quota;
	private CostItem item;
	/**
	 * Formula currently bound to the grid and the sum texts; clearAll sets it to null.
	 */
	protected MultyFormula formula;
	protected QtyExpression qtyExpression;
	private MouseAdapter gridMouseListener;

	private Label lblQty;

	private Text txtTotalQty;

	private Label lblCalcUnit;

	private Text txtSum;

	private ToolItem tiInsertQDL;
	private ToolItem tiInsert;
	private ToolItem tiDel;
	private ToolItem tiMoveUp;
	private ToolItem tiMovedown;
	private ToolItem tiInsertExpr;
	private ToolItem tiCopy;

	private ToolItem tiPaste;
	private ToolItem tiSaveAs;

	private ToolItem tiLoad;

	/**
	 * True only while a listing or quota is shown. setQtyLabel and setAllSumText blank their
	 * widgets when it is false.
	 */
	private boolean canModifyRatio = false;
	/**
	 * Checked by the double-click handler before toggling a row's collect flag.
	 */
	private boolean canModify = true;
	/**
	 * Compared with the clicked column's header text in handleSelect, so it has to match the title
	 * that the scheme gives the collect column.
	 */
	private String IS_COLLECT = "累加";
	/**
	 * Column properties from the scheme, indexed by the focus cell's column in insertSpecialChar,
	 * so their order must follow the grid's column order.
	 */
	private List<ColumnProperty> columnList;

	private HText txtTimes;

	/**
	 * Focus cell captured by a successful move. notifyExecute shifts the selection from it, and
	 * each move click first resets it to null.
	 */
	private Point oldPoint;

	/**
	 * Direction of the last move click, read by notifyExecute: true shifts focus one row up, false
	 * one row down.
	 */
	private boolean moveupTag;

	private ToolBar tbMain;

	private Composite cmpBottonPart;

	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @return the columnPropertyList
	 */
	public List<ColumnProperty> getColumnPropertyList() {
		return columnPropertyList;
	}

	/**
	 * @return the grid
	 */
	public Grid getGrid() {
		return grid;
	}

	/**
	 * @param columnPropertyList the columnPropertyList to set
	 */
	public void setColumnPropertyList(List<ColumnProperty> columnPropertyList) {
		this.columnPropertyList = columnPropertyList;
	}

	/**
	 * @return the gridViewerColumns
	 */
	public List<GridViewerColumn> getGridViewerColumns() {
		return gridViewerColumns;
	}

	/**
	 * @param gridViewerColumns the gridViewerColumns to set
	 */
	public void setGridViewerColumns(List<GridViewerColumn> gridViewerColumns) {
		this.gridViewerColumns = gridViewerColumns;
	}

	/**
	 * @return the formula
	 */
	public MultyFormula getFormula() {
		return formula;
	}

	/**
	 * @return the canModify
	 */
	public boolean isCanModify() {
		return canModify;
	}

	/**
	 * 设置表达式
	 * 
	 * @param formula
	 */
	public void setFormula(MultyFormula formula) {
		// Deselects first so that a cell selection from the previous input does not survive into
		// the new rows.
		grid.deselectAll();

		// A null formula leaves this.formula and the viewer input as they were. The label and sum
		// refreshes below still run, and setQtyLabel empties the grid when canModifyRatio is
		// false.
		if (formula != null && gridTreeViewer != null) {
			this.formula = formula;
			gridTreeViewer.setInput(this.formula);
			qtyCalcTableDataViewer.setFormula(formula);
			qtyCalcCreatorDataViewer.setFormula(formula);
		}
		setQtyLabel();
		// Re-enables every tool item and the ratio field. Callers that need some of them off, as
		// setCostItem does for listings, disable them after this call.
		canModify();
		setAllSumText();
		gridTreeViewer.refresh();
	}

	/**
	 * 设置造价子项
	 * 
	 * @param data
	 */
	@Override
	public void setItem(Object data) {
		// Only Listing and Quota instances get through. Anything else, null included, clears the
		// composite. The cast below relies on both being CostItem types.
		if (!(data instanceof Listing) && !(data instanceof Quota)) {
			this.setCostItem(null);
		} else {
			CostItem costItem = (CostItem) data;
			this.setCostItem(costItem);
		}
	}

	/**
	 * 设置造价子项
	 * 
	 * @param costItem
	 */
	private void setCostItem(CostItem costItem) {
		// A null or Caption item empties the grid, blanks the texts and disables the buttons.
		if (costItem == null || costItem instanceof Caption) {
			clearAll();
			return;
		}

		boolean enabled = true;
		IBaseItem root = costItem.getRoot();
		// An item whose root is not a Project returns here, so the previously shown item and
		// widgets stay as they were.
		if (!(root instanceof Project))
			return;
		Project project = (Project) root;
		if (costItem instanceof Quota) {
			// A quota is editable only when the project's quota quantities are unlocked and the
			// quota is not auto-summed. A listing is editable only when neither the listing
			// quantity lock nor the listing lock is set. Any other type stays enabled.
			enabled = !project.isQuotaQtyLock() && !((Quota) costItem).isAutoSum();
		} else if (costItem instanceof Listing) {
			enabled = (!project.isListingQtyLock() && !project.isListingLock());
		}
		setEnabled(enabled);

		// Re-selecting the same object only refreshes the grid and the texts, keeping the viewer
		// input and the current selection.
		if (item == costItem) {
			GridUtil.gridRefresh(gridTreeViewer);
			setAllSumText();
			setQtyLabel();
		} else {
			// The viewers receive the new item before setFormula refreshes the grid, so the rows
			// are rendered against the matching item.
			qtyCalcTableDataViewer.setItem(costItem);
			qtyCalcCreatorDataViewer.setItem(costItem);

			item = costItem;
			quota = null;
			listing = null;
			// Set before setFormula because setQtyLabel and setAllSumText inside it read this
			// flag. Set afterwards, the sums would be blanked and the viewer input cleared.
			canModifyRatio = true;
			if (costItem instanceof Listing) {
				listing = (Listing) costItem;
				setFormula(listing.getFormula());
				// setFormula has just re-enabled every button through canModify, so the
				// insert-listing-quantity button is switched off again here for listings.
				tiInsertQDL.setEnabled(false);
			} else if (costItem instanceof Quota) {
				quota = (Quota) costItem;
				setFormula(quota.getFormula());
			} else {
				// Any other cost item type shows no formula and disables the buttons.
				canModifyRatio = false;
				setFormula(null);
				setStatus(false);
			}
		}
		// Runs after the status changes above so that a quota with related conversions ends with
		// its ratio field disabled.
		refreshSumBtn();
		refreshCopyNPasteBtn();
	}

	private void refreshCopyNPasteBtn() {
		// For other items the copy and paste buttons keep the state setStatus gave them.
		if (!(item instanceof Listing) && !(item instanceof Quota))
			return;
		// Copy needs at least one calculation expression, not only a caption row.
		if (formula != null && formula.hasCalcExpressions()) {
			tiCopy.setEnabled(true);
		} else {
			tiCopy.setEnabled(false);
		}

		// The clipboard is asked for data of the current item's kind: true for a listing, false
		// for a quota. Paste stays disabled while that result is null or empty.
		java.util.List<QtyExpression> data = ExprClipBoardManager.getInstance()
				.getDataFromClipBoard(item instanceof Listing);
		if (CollectionUtil.isEmpty(data))
			tiPaste.setEnabled(false);
		else
			tiPaste.setEnabled(true);
	}

	/**
	 * 清除所有
	 */
	private void clearAll() {
		// Resets all item state. The viewer input then becomes the now-null formula, which empties
		// the grid, and all buttons and the three sum texts are disabled or blanked.
		quota = null;
		listing = null;
		item = null;
		formula = null;
		canModifyRatio = false;

		grid.deselectAll();
		gridTreeViewer.setInput(formula);
		setStatus(false);
		txtSum.setText("");
		txtTimes.setText("");
		txtTotalQty.setText("");
	}

	/**
	 * 设置观察者
	 * 
	 * @param observerContainerControl
	 */
	@Override
	public void setObserverContainer(GrpListingComposite observerContainerControl) {
		// Registers this composite with the container's qty-calc observer list so it is told when
		// other views change the item.
		this.observerContainerControl = observerContainerControl;
		this.observerContainerControl.getQtyCalcObservers().registObserver(this);
	}

	/**
	 * 获取gridTreeViewer
	 * 
	 * @return gridTreeViewer
	 */
	@Override
	public GridTreeViewer getGridTreeViewer() {
		return this.gridTreeViewer;
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public QtyCalcTableComposite(Composite parent, int style) {
		// The whole UI is built before any registration, because the listeners and setStatus touch
		// widgets that only exist after createUIMainPart.
		super(parent, style);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		setLayout(gridLayout);
		createUIMainPart(this).setLayoutData(new GridData(GridData.FILL_BOTH));
		SpecialCharDialog.getInstance().registerObserver(this);

		// add command history listener
		CommandHistoryManager.getInstance().addListener(this);
		// Unregisters this composite as a command-history listener once the composite is disposed.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				CommandHistoryManager.getInstance().removeListener(project, QtyCalcTableComposite.this);
			}
		});
	}

	/**
	 * 是否可编辑
	 */
	private void canModify() {
		// Always sets the flag to true and enables every button.
		this.canModify = true;
		setStatus(canModify);
	}

	/**
	 * 设置按钮状态
	 */
	private void setStatus(boolean enabled) {
		// Turns all tool items and the ratio field on or off together. The composite's own enabled
		// state is set separately, in setCostItem.
		this.tiInsertQDL.setEnabled(enabled);
		this.tiInsert.setEnabled(enabled);
		this.tiDel.setEnabled(enabled);
		this.tiMoveUp.setEnabled(enabled);
		this.tiMovedown.setEnabled(enabled);
		this.txtTimes.setEnabled(enabled);
		this.tiInsertExpr.setEnabled(enabled);
		this.tiCopy.setEnabled(enabled);
		this.tiPaste.setEnabled(enabled);
		this.tiSaveAs.setEnabled(enabled);
		this.tiLoad.setEnabled(enabled);
	}

	/**
	 * 获取观察者
	 * 
	 * @return observerContainerControl
	 */
	public GrpListingComposite getObserverContainer() {
		return this.observerContainerControl;
	}

	/**
	 * create gridViewer and table text part
	 * 
	 * @param parent
	 * @return the created composite
	 */
	protected Composite createUIMainPart(Composite parent) {
		// Two columns: the grid above the sum strip on the left, and the vertical toolbar on the
		// right, aligned to the top.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = (2);
		composite.setLayout(gridLayout);
		createGridPart(composite);
		createFuncPart(composite).setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		return composite;
	}

	private Composite createTextArea(Composite parent) {
		// Builds the row "sum * ratio = quantity (unit)" followed by the save and load toolbar.
		// The sum and total fields are read-only, so only the ratio field accepts input.
		final Composite topComposite = new Composite(parent, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.marginLeft = 5;
		rowLayout.center = true;
		topComposite.setLayout(rowLayout);
		topComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(topComposite, "汇总量");
		txtSum = new Text(topComposite, SWT.BORDER | SWT.RIGHT);
		RowData rowData4 = new RowData(70, SWT.DEFAULT);
		txtSum.setLayoutData(rowData4);
		txtSum.setEditable(false);
		createLabel(topComposite, " *").setLayoutData(new RowData(15, SWT.DEFAULT));
		createLabel(topComposite, "系数");
		txtTimes = new HText(topComposite, SWT.BORDER);
		RowData rowData6 = new RowData(40, SWT.DEFAULT);
		txtTimes.setLayoutData(rowData6);
		addListener2TxtSum(txtTimes);
		createLabel(topComposite, " =").setLayoutData(new RowData(15, SWT.DEFAULT));
		lblQty = new Label(topComposite, SWT.NONE);
		lblQty.setText("工程量");
		lblQty.setAlignment(SWT.RIGHT);
		txtTotalQty = new Text(topComposite, SWT.BORDER | SWT.RIGHT);
		RowData rowData8 = new RowData(90, SWT.DEFAULT);
		txtTotalQty.setLayoutData(rowData8);
		txtTotalQty.setEditable(false);
		lblCalcUnit = new Label(topComposite, SWT.NONE);
		// Called last, once txtSum, txtTimes, txtTotalQty, lblQty and lblCalcUnit exist. With no
		// formula yet, these calls only blank the fields.
		setAllSumText();
		setQtyLabel();

		createSaveNLoadBtnItem(topComposite);
		return topComposite;
	}

	/**
	 * 设置工程量文本显示
	 */
	private void setQtyLabel() {
		// Guards calls made before createTextArea has built the labels.
		if (txtTotalQty == null) {
			return;
		}
		// With no listing or quota shown, the title falls back to the generic text, the unit is
		// cleared and the grid input is removed.
		if (!canModifyRatio) {
			lblCalcUnit.setText("");
			lblQty.setText("工程量");
			if (this.gridTreeViewer != null) {
				grid.deselectAll();
				this.gridTreeViewer.setInput(null);
			}
		} else {
			String unit = "";
			String title = "工程量";
			// The quota is checked before the listing. A unit such as m3 is shown as "(m3)", and
			// an empty unit shows nothing.
			if (quota != null) {
				unit = quota.getCalcUnit();
				title = "定额工程量";
			} else if (listing != null) {
				unit = listing.getCalcUnit();
				title = "清单工程量";
			}
			if (StringUtil.isStringEmptyOrNull(unit)) {
				lblCalcUnit.setText("");
			} else {
				lblCalcUnit.setText("(" + unit + ")");
			}
			lblQty.setText(title);
		}
		// Lays the row out again because the title and unit labels change width.
		lblQty.getParent().layout();
	}

	/**
	 * 设置和文本
	 */
	private void setAllSumText() {
		// All three texts come from the formula, and the ratio is formatted with
		// StringUtil.formatDecimalByDef. Without a formula, or outside a listing or quota, all
		// three are blanked.
		if (formula != null && canModifyRatio) {
			txtSum.setText(formula.getSumQtyExpr());
			txtTimes.setText(StringUtil.formatDecimalByDef(formula.getSumRatio()));
			txtTotalQty.setText(formula.getTotalQtyExpr());
		} else {
			txtSum.setText("");
			txtTimes.setText("");
			txtTotalQty.setText("");
		}
	}

	/**
	 * 添加事件到系数文本
	 * 
	 * @param txtSum
	 */
	private void addListener2TxtSum(final HText txtSum) {
		// The parameter is the ratio field passed in by createTextArea, and it shadows the txtSum
		// field. The ratio is committed both on focus loss and on Enter.
		txtSum.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				modifySum(txtSum);
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		// The format check is registered before the Enter handler, so on the same key release
		// invalid text is reverted before modifySum reads it.
		txtSum.addKeyListener(buildSumDigistInputKeyAdapter(txtSum));
		txtSum.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.character == SWT.CR) {
					modifySum(txtSum);
					return;
				}
			}
		});
	}

	/**
	 * 限制输入格式
	 * 
	 * @param txtControl
	 * @return KeyAdapter
	 */
	private KeyAdapter buildSumDigistInputKeyAdapter(final HText txtControl) {
		return new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Empty text is tolerated while typing. Text that is not a double, such as "1.2a",
				// is replaced by the current ratio, the caret moves to the end and a message is
				// shown.
				final String text = txtControl.getText();
				if (StringUtil.isStringEmptyOrNull(text)) {
					return;
				}
				boolean isDouble = NumberUtil.isDouble(text);
				if (!isDouble) {
					// Without a formula the bad text is left in place; only the caret moves and
					// the message appears.
					if (formula != null) {
						txtControl.setText(StringUtil.formatDecimalByDef(formula.getSumRatio()));
					}
					txtControl.setSelection(txtControl.getText().length());
					DialogAssistant.openInfomation("输入的数值格式错误！");
				}
			}
		};
	}

	/**
	 * 修改系数
	 */
	private void modifySum(HText txtSum) {
		// No formula means there is no ratio to change. Empty input restores the current ratio and
		// issues no command.
		if (formula == null) {
			return;
		}
		if (StringUtil.isStringEmptyOrNull(txtSum.getText())) {
			txtSum.setText(StringUtil.formatDecimalByDef(formula.getSumRatio()));
			return;
		}
		double newSum = 0.0;
		try {
			newSum = Double.valueOf(txtSum.getText());
			// A command runs only when an item is set and the parsed value differs from the
			// current ratio according to NumberUtil.sameDouble. A focus loss after an Enter commit
			// therefore finds no difference and does nothing more.
			if (item != null && formula != null && !NumberUtil.sameDouble(newSum, formula.getSumRatio())) {
				execute(new FormulaSumRatioCommand(item, formula, newSum));
				// Only the total is rewritten, because changing the ratio leaves the summed
				// quantity unchanged.
				txtTotalQty.setText(formula.getTotalQtyExpr());
				// 刷新工长和工料机视图
				this.getObserverContainer().getQtyCalcObservers().updateObservers(item);
				// 刷新清单视图
				this.getObserverContainer().getListingGridComposite().refreshData();
			}
		} catch (NumberFormatException e) {
			DialogAssistant.openInfomation("请输入数字！");
			// Restores the raw ratio through String.valueOf, not the formatted form the other
			// paths use.
			txtSum.setText(String.valueOf(formula.getSumRatio()));
			txtSum.setSelection(txtSum.getText().length());
		}
	}

	/**
	 * 创建grid
	 * 
	 * @param composite
	 */
	private void createGridPart(Composite composite) {
		// The grid and the sum strip share this container, with the grid filling the space above
		// the strip. The grid allows multiple selection, cell selection and row headers.
		final HComposite cmpContainer = new HComposite(composite, SWT.NONE);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout());

		gridTreeViewer = new GridTreeViewer(cmpContainer, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
		customToolTip();
		handleGridViewer();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Created after the grid so the fill layout places it below the grid.
		cmpBottonPart = createTextArea(cmpContainer);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public Composite getCmpBottonPart() {
		return cmpBottonPart;
	}

	/**
	 * custom TooTip
	 */
	private void customToolTip() {
		// Switches the grid to custom tooltips and attaches a QtyCalcToolTip created with
		// ToolTip.NO_RECREATE.
		grid.setCustomToolTip(true);
		new QtyCalcToolTip(grid, ToolTip.NO_RECREATE, false);
	}

	public ToolBar getTbMain() {
		return tbMain;
	}

	/**
	 * 功能按钮区域
	 * 
	 * @param parent
	 * @return the created composite
	 */
	private Composite createFuncPart(Composite parent) {
		// The order of creation is the order of the vertical buttons. Each listener only forwards
		// to a do-method or a local handler.
		this.tbMain = WidgetFactory.createToolBar(parent, SWT.VERTICAL | SWT.RIGHT);
		this.tiInsertQDL = WidgetFactory.createToolItem(tbMain, "清单量", ShareIcons.getIcons("InsertSelect.png"),
				this.buildInsertQDLSelectionAdapter());
		this.tiInsertQDL.setToolTipText("插入清单量");
		this.tiInsert = WidgetFactory.createToolItem(tbMain, "计算式", ShareIcons.getIcons("InsertSelect.png"),
				this.btnInsertListener());
		this.tiInsert.setToolTipText("插入计算式");
		this.tiInsertExpr = WidgetFactory.createToolItem(tbMain, "插入公式", ShareIcons.getIcons("插入.png"),
				this.btnInsertExprListener());
		this.tiCopy = WidgetFactory.createToolItem(tbMain, "复制", ShareIcons.getIcons("复制.png"),
				this.btnCopyListener());
		this.tiPaste = WidgetFactory.createToolItem(tbMain, "粘贴", ShareIcons.getIcons("粘贴.png"),
				this.btnPasteListener());
		this.tiDel = WidgetFactory.createToolItem(tbMain, "删除", ShareIcons.getIcons("delete.gif"),
				this.btnDelListener());

		this.tiMoveUp = WidgetFactory.createToolItem(tbMain, "上移", ShareIcons.getIcons("上移.png"),
				this.btnMoveListener(true));
		this.tiMovedown = WidgetFactory.createToolItem(tbMain, "下移", ShareIcons.getIcons("下移.png"),
				this.btnMoveListener(false));
		return tbMain;
	}

	private SelectionListener btnPasteListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doPasteExpr();
			}
		};
	}

	protected void doPasteExpr() {
		// The clipboard is read for the current item's kind. Only null is reported here, while
		// refreshCopyNPasteBtn keeps the button disabled when the data is empty.
		java.util.List<QtyExpression> data = ExprClipBoardManager.getInstance()
				.getDataFromClipBoard(item instanceof Listing);
		if (data == null) {
			openInformation("没有可粘贴的表达式");
			return;
		}

		boolean doPaste = true;
		// Only quotas can carry related conversions. The prompt warns that pasting clears them,
		// and declining aborts the paste.
		if (hasRefQtyItem()) {
			doPaste = openConfirm("计算式中含有关联换算，粘贴表达式将会清空关联换算，确定粘贴?");
		}
		if (!doPaste)
			return;
		java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
		java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
		java.util.List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		int insertIndex = CollectionUtil.isEmpty(qtyExpressionList) ? 0 : qtyExpressionList.size();
		// 插入焦点单元
		Point oldPoint = new Point(2, insertIndex);
		if (!CollectionUtil.isEmpty(qtyExpressions)) {
			oldPoint = grid.getFocusCell();
			insertIndex = selectedIndex.get(0);
			if (insertIndex == 0) {
				insertIndex = 1;
			}
		}
		// The observers are notified and the listing grid is refreshed after the command, so they
		// read the changed formula.
		execute(new PasteExprCommand(item, formula, data));
		getObserverContainer().getQtyCalcObservers().updateObservers(item);
		// 刷新清单视图
		this.getObserverContainer().getListingGridComposite().refreshData();
		// Re-selects the saved cell after the grid is rebuilt. A point outside the new row or
		// column range is ignored.
		refresh(1, oldPoint);
		refreshSumBtn();
	}

	private SelectionListener btnCopyListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopyExpr();
			}

		};
	}

	protected void doCopyExpr() {
		// Requires a non-null formula. Copy is refused when there are no expressions at all.
		if (!formula.hasExpressions()) {
			openInformation("没有可复制的表达式");
			return;
		}
		Double qdl = null;
		// A quota sends its QDL value to the clipboard along with the expressions; a listing sends
		// null.
		if (item instanceof Quota) {
			qdl = item.getValueByName("QDL");
		}
		ExprClipBoardManager.getInstance().addSrcsToClipBoard(formula.getQtyExpressionList(), qdl);
		// Refreshes the buttons so that paste becomes available right after copying.
		refreshCopyNPasteBtn();
	}

	/**
	 * 插入清单量监听
	 * 
	 * @return
	 */
	private SelectionAdapter buildInsertQDLSelectionAdapter() {

		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInsertQDL();
			}
		};
	}

	protected void doInsertQDL() {
		// Protected hook that forwards to doInsertQDLQtyExpression.
		doInsertQDLQtyExpression();
	}

	/**
	 * 插入标题监听
	 * 
	 * @return
	 */
	private SelectionListener btnInsertCaptionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelInsertIndex returns -1 when there is nothing to insert against, and no
				// caption is inserted in that case.
				int index = getSelInsertIndex();
				if (index >= 0) {
					Point oldPoint = grid.getFocusCell();
					execute(new InsertCaptionQtyItemCommand(item, formula, index));
					getObserverContainer().getQtyCalcObservers().updateObservers(item);
					refresh(1, oldPoint);
				}
			}
		};
	}

	protected void cellFocusUpdate(Point newPoint) {
		Grid grid = gridTreeViewer.getGrid();
		// Rows outside the grid are ignored; only the row index is checked. The focus cell from
		// the viewer's column editor is stored under the data key "currentCell".
		if (newPoint.y < 0 || newPoint.y >= grid.getItemCount()) {
			return;
		}
		GridItem item = grid.getItem(newPoint.y);
		grid.setFocusItem(item);
		grid.setCellSelection(newPoint);

		gridTreeViewer.setData("currentCell", gridTreeViewer.getColumnViewerEditor().getFocusCell());
	}

	protected void refresh(int forward, Point point) {
		// The viewer is refreshed first so that the item count checked next reflects the changed
		// formula.
		this.gridTreeViewer.refresh();
		Grid grid = this.gridTreeViewer.getGrid();
		// Out-of-range points are skipped. For example, (2, 5) on a grid of 4 rows leaves the
		// selection cleared by the refresh.
		if (point.x < 0 || point.y < 0 || point.x >= grid.getColumnCount() || point.y >= grid.getItemCount()) {
			return;
		}
		GridColumn column = grid.getColumn(point.x);
		GridItem gItem = grid.getItem(point.y);
		this.grid.deselectAll();
		this.grid.selectCell(point);
		this.grid.setFocusItem(gItem);
		this.grid.setFocusColumn(column);
	}

	/**
	 * 上移下移方法
	 * 
	 * @param isMoveUp：是否是上移
	 * @return
	 */
	private SelectionAdapter btnMoveListener(final boolean isMoveUp) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cleared first, so a click that moves nothing leaves notifyExecute with nothing
				// to shift.
				oldPoint = null;
				java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
				moveupTag = isMoveUp;
				// The indices follow the UI order of the selection. Only the first selected row
				// moves, and only by one place.
				java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
				if (!CollectionUtil.isEmpty(qtyExpressions)) {
					if (isMoveUp && canMoveUp(selectedIndex.get(0))) {
						// The focus cell is captured only when a move really happens.
						// notifyExecute then moves the selection one row in the same direction so
						// that it follows the row.
						oldPoint = grid.getFocusCell();
						execute(new MoveQtyItemCommand(item, formula, selectedIndex.get(0),
								selectedIndex.get(0) - 1));
						getObserverContainer().getQtyCalcObservers().updateObservers(item);
					} else if (!isMoveUp && canMoveDown(selectedIndex.get(0))) {
						oldPoint = grid.getFocusCell();
						execute(new MoveQtyItemCommand(item, formula, selectedIndex.get(0),
								selectedIndex.get(0) + 1));
						getObserverContainer().getQtyCalcObservers().updateObservers(item);
					}
					// 刷新清单视图
					observerContainerControl.getListingGridComposite().refreshData();
				}
			}
		};
	}

	/**
	 * 删除方法监听
	 * 
	 * @return
	 */
	private SelectionAdapter btnDelListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				delete();
			}
		};
	}

	/**
	 * 删除功能
	 */
	private void delete() {
		// The same path is used by the toolbar button and the DEL key.
		if (lock(quota) || lock(listing))
			return;
		java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
		if (!CollectionUtil.isEmpty(qtyExpressions)) {
			java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
			// Refused only when exactly one row is selected and it is the first row. In a larger
			// selection that includes row 0, getDelInformation may drop that row instead.
			if (selectedIndex.size() == 1 && selectedIndex.get(0).intValue() == 0) {
				openInformation("首条标题不可删除。");
				return;
			}
			// getDelInformation may remove the caption from both lists, so the command below
			// receives the trimmed selection.
			String msg = getDelInformation(qtyExpressions, selectedIndex);
			if (openConfirm(msg)) {
				// Focus is saved before deletion and reapplied by refresh, so the same cell
				// position now shows the row that moved up. It is skipped when it falls past the
				// new end.
				Point oldPoint = grid.getFocusCell();
				execute(new DelQtyItemCommand(item, formula, qtyExpressions, selectedIndex));
				getObserverContainer().getQtyCalcObservers().updateObservers(item);
				// 刷新清单视图
				this.getObserverContainer().getListingGridComposite().refreshData();
				refresh(0, oldPoint);
				refreshSumBtn();
			}
		} else {
			openInformation("请选择要删除的计算式。");
		}
	}

	/**
	 * 是否锁定（当前总是未锁定）
	 * 
	 * @param costItem
	 * @return
	 */
	private boolean lock(CostItem costItem) {
		// Both checks in delete currently pass, because this always returns false.
		return false;
	}

	/**
	 * 删除时的提示信息
	 * 
	 * @param qtyExpressions
	 * @param selectedIndex
	 * @return
	 */
	private String getDelInformation(java.util.List<QtyExpression> qtyExpressions,
			java.util.List<Integer> selectedIndex) {
		String msg = "确定删除选中计算式";
		String appand = "";
		// Mutates both arguments. With indices [0, 2, 3] and a caption at index 0, both lists lose
		// their first entry and become [2, 3] and two expressions, and the suffix notes that the
		// first caption cannot be deleted.
		for (Integer i : selectedIndex) {
			if (i.intValue() == 0 && qtyExpressions.get(0) instanceof CaptionQtyExpression) {
				selectedIndex.remove(i);
				// Removing element 0 of the expressions relies on the UI-order selection putting
				// row 0 first. The break right after the removal keeps the for-each from
				// continuing over the changed list.
				qtyExpressions.remove(0);
				appand = "(首条标题不可删)";
				break;
			}
		}
		// The related-conversion warning replaces the default question but keeps the caption
		// suffix.
		if (hasRefQtyItem()) {
			return "选中计算式中含有关联换算" + appand + "，确定要删除吗？";
		}
		return msg + appand + "？";
	}

	/**
	 * 当前定额是否含有关联换算
	 * 
	 * @return
	 */
	private boolean hasRefQtyItem() {
		// Only quotas are asked. Listings always report no related conversions.
		if (item instanceof Quota) {
			return ((Quota) item).hasRefQtyItem();
		}
		return false;
	}

	/**
	 * 插入计算式监听
	 * 
	 * @return
	 */
	private SelectionAdapter btnInsertListener() {

		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInsertQtyExpression();
			}

		};
	}

	private org.eclipse.swt.graphics.Point doInsertQtyExpression() {
		// Requires a non-null formula. The insert index defaults to the end of the list. With a
		// selection it becomes the index of the first selected row, raised from 0 to 1 so that
		// nothing is inserted before the first row: a selection on row 0 inserts at 1, and one on
		// row 4 inserts at 4.
		java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
		java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
		java.util.List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		int insertIndex = CollectionUtil.isEmpty(qtyExpressionList) ? 0 : qtyExpressionList.size();
		// 插入焦点单元
		Point oldPoint = new Point(2, insertIndex);
		if (!CollectionUtil.isEmpty(qtyExpressions)) {
			oldPoint = grid.getFocusCell();
			insertIndex = selectedIndex.get(0);
			if (insertIndex == 0) {
				insertIndex = 1;
			}
		}
		// The confirmation comes after the focus point is computed, so a refusal still returns
		// that point, with nothing changed.
		boolean doInsert = true;
		if (hasRefQtyItem()) {
			doInsert = openConfirm("计算式中含有关联换算，插入表达式将会清空关联换算，确定插入?");
		}
		if (!doInsert)
			return oldPoint;
		// The listing grid is not refreshed here, unlike in the other insert actions.
		execute(new InsertQtyItemCommand(item, formula, insertIndex));
		getObserverContainer().getQtyCalcObservers().updateObservers(item);
		refresh(1, oldPoint);
		refreshSumBtn();
		return oldPoint;
	}

	/**
	 * 插入清单量表达式
	 */
	private void doInsertQDLQtyExpression() {
		// Here the confirmation comes before the index is computed. The index rule is the same as
		// in doInsertQtyExpression.
		boolean doInsert = true;
		if (hasRefQtyItem()) {
			doInsert = openConfirm("计算式中含有关联换算，插入清单量将会清空关联换算，确定插入?");
		}
		if (!doInsert)
			return;
		java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
		java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
		java.util.List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		int insertIndex = CollectionUtil.isEmpty(qtyExpressionList) ? 0 : qtyExpressionList.size();
		// 插入焦点单元
		Point oldPoint = new Point(2, insertIndex);
		if (!CollectionUtil.isEmpty(qtyExpressions)) {
			oldPoint = grid.getFocusCell();
			insertIndex = selectedIndex.get(0);
			if (insertIndex == 0) {
				insertIndex = 1;
			}
		}
		execute(new InsertQDLQtyItemCommand(item, formula, insertIndex));
		getObserverContainer().getQtyCalcObservers().updateObservers(item);
		// 刷新清单视图
		this.getObserverContainer().getListingGridComposite().refreshData();
		refresh(1, oldPoint);
		refreshSumBtn();
	}

	/**
	 * 初始化grid的事件、列、数据查看器和内容提供者
	 */
	private void handleGridViewer() {
		// Event handlers are attached first, and then the column scheme is read and handed to the
		// ColumnGenerator.
		GridTreeViewerCustomEventUtil.mouseWheelEventHandle(gridTreeViewer);
		GridTreeViewerCustomEventUtil.registEditEventSupport(gridTreeViewer);
		GridTreeViewerCustomEventUtil.addKeyPressEvent(gridTreeViewer);
		GridTreeViewerCustomEventUtil.addTraverseEvent(gridTreeViewer);
		addGridEvent(grid);
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(QTY_CALC_SCHEME);
		columnList = gridProperty.getColumns();
		this.generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// create dataviewer
		qtyCalcTableDataViewer = new QtyCalcTableDataViewer(this);
		qtyCalcCreatorDataViewer = new QtyCalcCreatorDataViewer(this);
		// Data viewers are mapped by row class before generateColumns runs. All three expression
		// classes share the table viewer, and the creator row uses the creator viewer.
		this.generator.registDataViewer(GridItemCreator.class, qtyCalcCreatorDataViewer);
		this.generator.registDataViewer(QtyExpression.class, qtyCalcTableDataViewer);
		this.generator.registDataViewer(CostItemRefQtyExpression.class, qtyCalcTableDataViewer);
		this.generator.registDataViewer(CaptionQtyExpression.class, qtyCalcTableDataViewer);
		this.generator.generateColumns();
		setLableProvider(generator);
		// set editingSupport to generated gridviewercolumns
		Map<String, GridViewerColumn> colViewers = this.generator.getColumnViewers();
		// Editing support is added only when the generator produced columns.
		if (!colViewers.isEmpty()) {
			createEditingSupport(colViewers);
		}
		// set content provider
		gridTreeViewer.setContentProvider(new QtyCalcContentProvider());
		// set input
		gridTreeViewer.setInput(formula);
		gridTreeViewer.expandAll();
		addMouseListener();
	}

	/**
	 * 给grid添加listener
	 */
	private void addMouseListener() {
		gridMouseListener = new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Acts only on a left-button double-click while editing is allowed. The column
				// comes from the click position and the row from the grid's focus item.
				if (e.button != 1 || !canModify)
					return;
				Point point = new Point(e.x, e.y);
				GridColumn column = grid.getColumn(point);
				GridItem gridItem = grid.getFocusItem();
				handleSelect(column, gridItem);
			}
		};
		KeyAdapter keyAdapter = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode != 2) {
					int keyCode = e.keyCode;
				}
			}
		};
		this.grid.addMouseListener(gridMouseListener);
		this.grid.addKeyListener(keyAdapter);

	}

	/**
	 * 双击grit单元
	 * 
	 * @param column
	 * @param gridItem
	 */
	protected void handleSelect(GridColumn column, GridItem gridItem) {
		// Only the collect column reacts, and caption rows are skipped. Other rows flip their
		// collect flag through a command.
		if (column == null || gridItem == null)
			return;
		if (IS_COLLECT.equals(column.getText()) && gridItem.getData() instanceof QtyExpression) {
			QtyExpression qtyExpression = (QtyExpression) gridItem.getData();
			if (qtyExpression instanceof CaptionQtyExpression) {
				return;
			} else {
				ICommand command = new ModifyQtyCollectCommand(formula, qtyExpression, !qtyExpression.isCollect());
				execute(command);
				// Re-binding the same formula recomputes the sum texts and labels, and it also
				// clears the grid selection.
				setFormula(formula);
				this.observerContainerControl.getListingGridComposite().refreshData();
			}
		}
	}

	/**
	 * set gridviewercolumns label provider
	 * 
	 * @param columnGenerator
	 */
	private void setLableProvider(ColumnGenerator columnGenerator) {
		Map<String, GridViewerColumn> colViewers = columnGenerator.getColumnViewers();
		if (!colViewers.isEmpty()) {
			for (Entry<String, GridViewerColumn> colViewer : colViewers.entrySet()) {
				String fieldName = colViewer.getKey();
				// The qty column is skipped here. Every other column gets a label provider bound
				// to its field name and to the generator's data viewers.
				if ("qty".equals(fieldName))
					continue;
				QtyCalcTableLabelProvider labelProv = new QtyCalcTableLabelProvider(fieldName,
						columnGenerator.getDataViewers());
				colViewer.getValue().setLabelProvider(labelProv);
			}
		}
	}

	/**
	 * 添加事件
	 * 
	 * @param grid
	 */
	private void addGridEvent(Grid grid) {
		grid.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {

				// Checked on key release, and it runs the same confirm-and-delete path as the
				// toolbar button.
				if (e.character == SWT.DEL) {
					delete();
				}
			}
		});

	}

	/**
	 * createEditingSupport
	 * 
	 * @param colViewers
	 */
	private void createEditingSupport(Map<String, GridViewerColumn> colViewers) {
		// Every generated column gets editing support that knows its field, this composite and
		// both data viewers.
		for (Entry<String, GridViewerColumn> colViewer : colViewers.entrySet()) {
			String fieldName = colViewer.getKey();
			(generator.getColumnViewers().get(fieldName))
					.setEditingSupport(new QtyCompositeEdittingSupport(gridTreeViewer, fieldName,
							generator.getDataViewers(), this, qtyCalcTableDataViewer, qtyCalcCreatorDataViewer));
		}
	}

	/**
	 * 获取选中行对应表达式
	 * 
	 * @return
	 */
	protected java.util.List<QtyExpression> getSelectedItems() {
		// Returns null, not an empty list, when no formula is shown, when the formula has no
		// expressions and when no expression rows are selected. Callers test with
		// CollectionUtil.isEmpty.
		if (formula == null || !formula.hasExpressions()) {
			return null;
		}
		java.util.List<QtyExpression> list = new ArrayList<QtyExpression>();

		// The selected items come back in UI order, so the first entry is the topmost selected
		// row. Rows whose data is not a QtyExpression, such as the creator row, are left out.
		java.util.List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(this.gridTreeViewer);
		for (GridItem item : items) {
			if (item.getData() instanceof QtyExpression) {
				list.add((QtyExpression) item.getData());
			}
		}
		if (!list.isEmpty()) {
			return list;
		}
		return null;
	}

	/**
	 * 获取选中行的插入索引
	 * 
	 * @return
	 */
	private int getSelInsertIndex() {
		// Returns -1 when there are no expressions or no rows are selected. Otherwise it uses the
		// first selected row: an expression gives its own index, and the creator row gives
		// childrenSize, which appends.
		if (!formula.hasExpressions()) {
			return -1;
		}
		java.util.List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(this.gridTreeViewer);
		if (CollectionUtil.isEmpty(items)) {
			return -1;// 没有数据
		}
		int index = 0;
		Object data = items.get(0).getData();
		if (data instanceof QtyExpression) {
			QtyExpression expression = (QtyExpression) data;
			index = formula.indexOf(expression);
		} else if (data instanceof GridItemCreator) {
			index = formula.childrenSize();
		}
		return index;
	}

	/**
	 * 获取选中行索引数组
	 * 
	 * @param qtyExpressions
	 * @return
	 */
	protected java.util.List<Integer> getSelectedIndex(java.util.List<QtyExpression> qtyExpressions) {
		// A null list gives null. Otherwise the indices follow the order of the given expressions.
		if (qtyExpressions == null) {
			return null;
		}
		java.util.List<Integer> indexList = new ArrayList<Integer>();
		for (QtyExpression qtyExpression : qtyExpressions) {
			indexList.add(formula.indexOf(qtyExpression));
		}
		return indexList;
	}

	@Override
	public IUIMemento backup() {
		// Captures the grid viewer's UI state in a GridCompositeUIMemento for the command
		// framework.
		GridCompositeUIMemento memento = new GridCompositeUIMemento(getGridTreeViewer());
		return memento;
	}

	/**
	 * 判断能否上移
	 */
	private boolean canMoveUp(int selectedIndex) {

		// 标题不能上移
		if (selectedIndex == 0)
			return false;
		else if (selectedIndex == 1) {
			// 表达式不能跨入标题中
			QtyExpression firstQtyExpression = formula.getQtyExpressionList().get(0);
			QtyExpression currQtyExpression = formula.getQtyExpressionList().get(1);
			// Row 0 never moves up. Row 1 moves up only when rows 0 and 1 are the same class. A
			// caption at 0 with a plain expression at 1 is refused, while two plain expressions
			// may swap.
			if ( firstQtyExpression.getClass() != currQtyExpression.getClass())
				return false;

		}
		return true;
	}

	/**
	 * 判断能否下移动
	 */
	private boolean canMoveDown(int selectedIndex) {
		// The last row never moves down. With a single row, index 0 is also the last one, so this
		// test returns before row 1 is read.
		if (selectedIndex == formula.childrenSize() - 1)
			return false;
		else if (selectedIndex == 0) {
			// 表达式不能跨入标题中
			QtyExpression firstQtyExpression = formula.getQtyExpressionList().get(0);
			// Row 0 moves down only when rows 0 and 1 are the same class, which keeps expressions
			// from crossing the caption.
			QtyExpression currQtyExpression = formula.getQtyExpressionList().get(1);
			if (firstQtyExpression.getClass() != currQtyExpression.getClass())
				return false;

		}
		return true;
	}

	@Override
	public Result execute(ICommand command) {
		// Commands go through the inherited execute, which runs them through the command
		// framework.
		return super.execute(command);
	}

	@Override
	public List<Control> getObserverControl() {
		// Only the grid receives characters from the special character dialog.
		List<Control> lstControls = new ArrayList<Control>();
		lstControls.add(grid);
		return lstControls;
	}

	@Override
	public void insertSpecialChar(Control control, String specialChar) {
		if (!(control instanceof Grid)) {
			return;
		}
		// The character goes into the focused cell only when SpecialCharUtils allows it and the
		// column's field is position, code or name.
		if (!SpecialCharUtils.canInsert(grid, columnList))
			return;
		Point point = grid.getFocusCell();
		ColumnProperty columnProperty = columnList.get(point.x);

		String fieldName = columnProperty.getFieldName();
		if (fieldName.equals("position") || fieldName.equals("code") || fieldName.equals("name")) {
			SpecialCharUtils.insertSpecialChar(grid, fieldName, qtyCalcTableDataViewer, specialChar);
			gridTreeViewer.refresh();
		}
	}

	/**
	 * @return the generator
	 */
	@Override
	public ColumnGenerator getColumnGenerator() {
		return generator;
	}

	/**
	 * 刷新系数文本的状态（含关联换算的定额禁止编辑系数）
	 */
	public void refreshSumBtn() {
		// A quota with related conversions gets a read-only ratio field. Listings and other items
		// leave the field as it was.
		if (item instanceof Quota) {
			Quota quota = (Quota) item;
			txtTimes.setEnabled(!quota.hasRefQtyItem());
		}
	}

	/**
	 * @return the txtTimes
	 */
	public HText getTxtTimes() {
		return txtTimes;
	}

	/**
	 * @param txtTimes the txtTimes to set
	 */
	public void setTxtTimes(HText txtTimes) {
		this.txtTimes = txtTimes;
	}

	@Override
	public void notifyExecute(Object object, Result result) {
		// Runs synchronously on the workbench display thread. A move saved at focus (3, 4)
		// reselects (3, 3) after an up move and (3, 5) after a down move. With no saved point
		// nothing happens.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (oldPoint == null) {
					return;
				}
				if (moveupTag) {
					refresh(-1, new Point(oldPoint.x, oldPoint.y - 1));
				} else {
					refresh(1, new Point(oldPoint.x, oldPoint.y + 1));
				}
			}
		});

	}

	/**
	 * Undo, redo and clear notifications leave the grid and its focus untouched.
	 */
	@Override
	public void notifyUndo(Object object, Result result) {

	}

	@Override
	public void notifyRedo(Object object, Result result) {

	}

	@Override
	public void notifyClear() {

	}

	/**
	 * 插入公式监听
	 * 
	 * @return
	 */
	private SelectionListener btnInsertExprListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInsertExpr();
			}
		};
	}

	protected void doInsertExpr() {
		// The related-conversion prompt comes first. The expression dialog must then close with OK
		// and return a non-null formula, or nothing is inserted.
		boolean doInsert = true;
		if (hasRefQtyItem()) {
			doInsert = openConfirm("计算式中含有关联换算，插入清单量将会清空关联换算，确定插入?");
		}
		if (!doInsert)
			return;
		QtyExprDialog dialog = new QtyExprDialog(getShell());
		if (dialog.open() != Window.OK)
			return;

		Formula form = dialog.getFormula();
		String exprType = dialog.getExprType();
		if (form == null)
			return;
		java.util.List<QtyExpression> qtyExpressions = getSelectedItems();
		java.util.List<Integer> selectedIndex = getSelectedIndex(qtyExpressions);
		java.util.List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		// The same index rule as in doInsertQtyExpression: the end of the list by default, or the
		// first selected row raised from 0 to 1.
		int insertIndex = CollectionUtil.isEmpty(qtyExpressionList) ? 0 : qtyExpressionList.size();
		Point oldPoint = new Point(2, insertIndex);
		if (!CollectionUtil.isEmpty(qtyExpressions)) {
			oldPoint = grid.getFocusCell();
			insertIndex = selectedIndex.get(0);
			if (insertIndex == 0) {
				insertIndex = 1;
			}
		}
		// The command receives the expression type and the formula chosen in the dialog.
		execute(new InsertCalcFormulaCommand(item, formula, insertIndex, exprType, form));
		getObserverContainer().getQtyCalcObservers().updateObservers(item);
		// 刷新清单视图
		this.getObserverContainer().getListingGridComposite().refreshData();
		refresh(1, oldPoint);
		refreshSumBtn();

	}

	/**
	 * 公式保存和加载按钮
	 * 
	 * @param composite
	 */
	protected void createSaveNLoadBtnItem(Composite composite) {
		// Builds the horizontal save and load toolbar at the end of the sum strip. Both items get
		// their icons from the shell plugin's resources.
		ToolBar toolBar = WidgetFactory.createToolBar(composite, SWT.HORIZONTAL | SWT.RIGHT);

		this.tiSaveAs = new ToolItem(toolBar, SWT.NONE);
		this.tiSaveAs.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/保存16.png"));
		this.tiSaveAs.setToolTipText("保存为用户表达式模板");
		this.tiSaveAs.setText("保存");
		this.tiSaveAs.addSelectionListener(this.buildSaveAsSelectionAdpater());

		this.tiLoad = new ToolItem(toolBar, SWT.NONE);
		this.tiLoad.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/import.gif"));
		this.tiLoad.setText("载入");
		this.tiLoad.setToolTipText("载入用户表达式模板");
		this.tiLoad.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomExpr();
			}
		});
	}

	/**
	 * 上次导出目录
	 * 
	 * @return 上次导出目录
	 */
	private String getLastExprDir() {
		// Falls back to the custom expression root path from CustomExpressionService when no
		// directory has been stored under CUSTOM_EXP_DIR.
		String dir = GlobalParams.getParams().getProperty("CUSTOM_EXP_DIR");
		if (StringUtil.isStringEmptyOrNull(dir))
			return CustomExpressionService.getCustomExpRootPath();
		return dir;
	}

	/**
	 * 设置上次导出目录
	 * 
	 * @param dir 上次导出目录
	 */
	private void setLastExprDir(String dir) {
		// Empty values are ignored, so a stored directory is never overwritten with an empty one.
		if (StringUtil.isStringEmptyOrNull(dir))
			return;
		GlobalParams.getParams().setProperty("CUSTOM_EXP_DIR", dir);
	}

	/**
	 * 保存监听
	 * 
	 * @return
	 */
	private SelectionListener buildSaveAsSelectionAdpater() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Templates cannot be saved while related conversions exist. A formula without
				// calculation expressions returns silently.
				if (hasRefQtyItem()) {
					openInformation("计算式中含有关联换算,不能存为模板");
					return;
				}
				if (formula == null || !formula.hasCalcExpressions()) {
					return;
				}

				FileDialog fileDlg = new FileDialog(getShell(), SWT.SAVE);
				fileDlg.setText("保存表达式");
				fileDlg.setFilterExtensions(CustomExpressionService.getCustomExprFilterExtensions());
				fileDlg.setFilterNames(CustomExpressionService.getCustomExprFilterNames());
				File dir = new File(getLastExprDir());
				// The last-used directory is created if it is missing, so the dialog can open in
				// it.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fileDlg.setFilterPath(dir.getPath());
				fileDlg.setOverwrite(true);
				String fileName = fileDlg.open();
				if (StringUtil.isStringEmptyOrNull(fileName)) {
					return;
				}
				// Ensures that the chosen name ends in .exp before its directory is remembered and
				// the file is written. A notification appears only when saving succeeds.
				fileName = FileUtil.getFileNameIncludeExt(fileName, ".exp");
				setLastExprDir(FileUtil.getDir(fileName));
				if (CustomExpressionService.saveCustomExp(fileName, formula)) {
					Notifier.notify(getShell(), NotificationType.INFO, "保存表达式", "保存成功");
				}
			}
		};
	}

	/**
	 * 载入自定义表达式
	 */
	protected void loadCustomExpr() {
		// Loading is refused while related conversions exist; the message asks the user to delete
		// those expressions first.
		if (hasRefQtyItem()) {
			openInformation("计算式中含有关联换算，请先手动删除关联换算的计算式！");
			return;
		}
		FileDialog fileDlg = new FileDialog(getShell(), SWT.OPEN);
		fileDlg.setText("载入表达式");
		fileDlg.setFilterExtensions(CustomExpressionService.getCustomExprFilterExtensions());
		fileDlg.setFilterNames(CustomExpressionService.getCustomExprFilterNames());
		File dir = new File(getLastExprDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		fileDlg.setFilterPath(dir.getPath());
		String fileName = fileDlg.open();
		if (StringUtil.isStringEmptyOrNull(fileName)) {
			return;
		}
		File fCustomExp = new File(fileName);
		// A name typed for a file that does not exist is rejected before anything is loaded.
		if (!fCustomExp.exists()) {
			DialogAssistant.openInfomation("请选择需要应用的计算式模板");
			return;
		}
		setLastExprDir(FileUtil.getDir(fileName));
		boolean isAppend = true;
		// Requires a formula. With existing calculation expressions, the first button (index 0)
		// replaces them, the second appends, and any other result, such as cancel or closing the
		// dialog, aborts the load. Without existing expressions the template is appended.
		if (this.getFormula().hasCalcExpressions()) {
			MessageDialog informationDialog = new MessageDialog(ShellUtils.getActiveShell(), "确认提示", null,
					"已有计算式，是否清空原计算式？\n", MessageDialog.CONFIRM, new String[] { "是", "否", IDialogConstants.CANCEL_LABEL },
					0);
			int index = informationDialog.open();
			if (index == 0)
				isAppend = false;
			else if (index == 1)
				isAppend = true;
			else
				return;
		}
		applyNewExpTab(fileName, isAppend);
	}

	/**
	 * 应用新的表达式面板
	 * 
	 * @param fileName
	 * @param isAppend
	 */
	private void applyNewExpTab(String fileName, boolean isAppend) {
		// A null result from CustomExpressionService means that the file could not be parsed, and
		// nothing changes.
		MultyFormula newExpTab = CustomExpressionService.loadCustomExp(fileName);
		if (newExpTab == null) {
			openInformation("表达式文件格式非法，无法载入！");
			return;
		}
		java.util.List<QtyExpression> items = newExpTab.getQtyExpressionList();
		// The command receives the template's expressions, the file name without its .exp
		// extension and the append flag. The observers, the listing grid and the ratio field state
		// are refreshed after it runs.
		execute(
				new AppendExprCommand(item, formula, items, FileUtil.getFileName(new File(fileName), ".exp"), isAppend));
		getObserverContainer().getQtyCalcObservers().updateObservers(item);
		this.getObserverContainer().getListingGridComposite().refreshData();
		refreshSumBtn();
	}
}
