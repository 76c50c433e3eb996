/*
 * Shows a quota's adjustment steps as an expanded tree grid and lets the user undo the last step,
 * delete, clear, reorder, merge, save, annotate and add steps. setQuota resets the selection state
 * and calls refreshData. refreshData rebuilds adjustModelList from the quota's adjust list and
 * records, in adjustStepIndexes, where each kept step sits in that list, so commands address the
 * real list. Toolbar actions run commands through executeCommand, which on success asks
 * observerContainer to refresh. Selection changes are passed to relativeComposite with the
 * top-level model index of the selected row. tiStdAdj and tiAutoAdj are created in
 * createBottomPart and must exist before setQuota or refreshList runs.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AutoAdjust;
import com.drametia.atom.cost.business.quota.ConcreteAdjust;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.command.quota.MoveQuotaAdjustCommand;
import com.drametia.atom.shell.command.quotaconv.DelAllQuotaAdjustCommand;
import com.drametia.atom.shell.command.quotaconv.DelSingleQuotaAdjustCommand;
import com.drametia.atom.shell.command.speclisting.BatchCompactAdjustCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand.Direction;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.detail.QuotaAutoAdjDetailDiaog;
import com.drametia.atom.shell.quota.detail.QuotaDetailCommand;
import com.drametia.atom.shell.quota.detail.QuotaDetailUtil;
import com.drametia.atom.shell.quotaconv.SaveAsStdAdjustDialog;
import com.drametia.atom.shell.quotaconv.StandardAdjustDialog;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.shell.util.inf.IQuotaDetailRelCmp;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class AdjustDetailComposite extends BaseGridComposite implements
        IQuotaDetailRelCmp {

	/**
	 * Told which adjust is selected and its model index, or given null when nothing is selected or
	 * the list was emptied.
	 */
	private IAdjustDetailComposite relativeComposite;
	private Quota quota;
	/**
	 * Holds top-level adjust models only; rows whose owner is non-null are children of one of
	 * these entries, and getSelectIndex maps such rows to their owner's position here.
	 */
	private List<AbstractAdjust> adjustModelList;
	/**
	 * Position in the quota's step list of each entry of adjustModelList.
	 */
	private List<Integer> adjustStepIndexes = new ArrayList<>();
	private QuotaDetailDialog observerContainer;
	/**
	 * This is a grid row index, which counts child rows, so it is not an index into
	 * adjustModelList.
	 */
	private int selectIndex = -1;// 记录当前被选中的行索引,包括子节点
	/**
	 * Updated only when refreshData reaches its end, so it stays Integer.MAX_VALUE after setQuota
	 * if the quota has no steps, and reSelectIndex then never treats the next refresh as an
	 * addition.
	 */
	private int lastCount = Integer.MAX_VALUE;

	/**
	 * Starts at -2 so it can't equal selectIndex's initial -1 on the first mouse press.
	 */
	private int mouseIndex = -2;
	private ToolItem tiStdAdj;
	private ToolItem tiAutoAdj;
	private ToolItem tiRemark;


	public AdjustDetailComposite(Composite parent, int style) {
		super(parent, "adjustDetailScheme.xml", style);
	}

	@Override
	public void setObserverContainer(QuotaDetailDialog observerContainer) {
		this.observerContainer = observerContainer;
	}

	@Override
	public void setQuota(Quota quota) {
		// Cleared before loading so that state from the previous quota can't drive reselection.
		selectIndex = -1;
		lastCount = Integer.MAX_VALUE;
		this.quota = quota;
		tiStdAdj.setEnabled(QuotaDetailUtil.hasStdAdj(quota));
		tiAutoAdj.setEnabled(QuotaDetailUtil.hasAutoAdj(quota));
		// Passing false clears the focus instead of reselecting, because rows from the previous
		// quota are meaningless here.
		this.refreshData(false);
	}

	@Override
	public void refreshData() {
		this.refreshData(true);
	}

	/**
	 * Rebuilds both parallel lists from scratch. Every early return leaves them empty, which the
	 * toolbar actions check through CollectionUtil.isEmpty.
	 */
	public void refreshData(boolean needFocus) {
		adjustModelList = new ArrayList<>();
		adjustStepIndexes = new ArrayList<>();
		// A null quota, or one that isSdCustQuota accepts, gives the grid a null input rather than
		// an empty list.
		if (quota == null || QuotaDetailUtil.isSdCustQuota(quota)) {
			setInput(null);
			return;
		}
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		if (adjustList == null) {
			setInput(adjustModelList);
			return;
		}
		List<QuotaAdjust> adjList = adjustList.getAdjList();
		if (CollectionUtil.isEmpty(adjList)) {
			setInput(adjustModelList);
			return;
		}
		for (int i = 0; i < adjList.size(); i++) {
			QuotaAdjust quotaAdjust = adjList.get(i);
			AbstractAdjust adjustModel = QuotaAdjustUtil
					.createAdjustModel(quotaAdjust);
			// Steps with no model are skipped, which is why step positions must be recorded
			// separately.
			if (adjustModel == null) {
				continue;
			}
			adjustModelList.add(adjustModel);
			adjustStepIndexes.add(i);
		}
		setInput(adjustModelList);
		// Child rows must be expanded into grid items, because the row arithmetic in
		// getMoveSelectIndex and getAdjChildSize walks grid items.
		gridTreeViewer.expandAll();
		if (needFocus) {
			reSelectIndex();
		} else {
			removeFocus();
		}
		// Recorded after reSelectIndex so that the comparison there still sees the previous count.
		lastCount = adjustModelList.size();
	}

	/**
	 * Resets the row index and tells relativeComposite that nothing is selected.
	 */
	private void removeFocus() {
		selectIndex = -1;
		if (relativeComposite == null) {
			return;
		}
		relativeComposite.notifyRelativeComposite(null, -1);
	}

	public void setRelativeComposite(IAdjustDetailComposite relativeComposite) {
		this.relativeComposite = relativeComposite;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	@Override
	public void setDataViewer() {

	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new AdjustDetailContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolBar toolBar = new HToolBar(parent, SWT.FLAT | SWT.RIGHT);

		ToolItem tiCancelLast = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("撤销.png"), buildCancelListener());
		tiCancelLast.setToolTipText("撤销");

		ToolItem tiDelete = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("delete.gif"), buildDelListener());
		tiDelete.setToolTipText("删除");

		ToolItem tiClear = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("清理台帐.png"), buildClearListener());
		tiClear.setToolTipText("清空");

		ToolItem tiMoveUp = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("上移.png"), buildMoveUpListener());
		tiMoveUp.setToolTipText("上移");

		ToolItem tiMoveDown = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("下移.png"), buildMoveDownListener());
		tiMoveDown.setToolTipText("下移");

		ToolItem tiSaveAsStdAdj = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("另存s.png"), buildSaveAsStdAdjListener());
		tiSaveAsStdAdj.setToolTipText("存为肯换");

		ToolItem tiCompactAdj = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("filter.gif"), buildCompactAdjuListener());
		tiCompactAdj.setToolTipText("合并换算步骤");

		// These three items are kept as fields so setQuota, refreshList and setRemarkEnable can
		// enable or disable them later.
		tiStdAdj = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("肯_蓝.png"), buildStdAdjListener());
		tiStdAdj.setToolTipText("肯换");

		tiAutoAdj = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("自_蓝.png"), buildAutoAdjListener());
		tiAutoAdj.setToolTipText("自动换算");

		tiRemark = WidgetFactory.createToolItem(toolBar, "",
				ShareIcons.getIcons("注_蓝.png"), buildRemarkListener());
		tiRemark.setToolTipText("备注");

		return composite;
	}

	private SelectionListener buildCompactAdjuListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (quota == null) {
					return;
				}
				List<Quota> quotas = new ArrayList<>();
				quotas.add(quota);
				// The batch command is given a one-element list holding the current quota.
				BatchCompactAdjustCommand command = new BatchCompactAdjustCommand(
						quotas, null);
				executeCommand(command);
			}
		};
	}

	private SelectionListener buildSaveAsStdAdjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSaveStdAdjust();
			}
		};
	}

	private void doSaveStdAdjust() {
		// There is nothing to save when the quota shows no steps. The grid is refreshed only when
		// the dialog closes with OK.
		if (CollectionUtil.isEmpty(adjustModelList)) {
			return;
		}
		SaveAsStdAdjustDialog dialog = new SaveAsStdAdjustDialog(getShell(),
				quota);
		if (dialog.open() == IDialogConstants.OK_ID) {
			refreshList();
		}

	}

	private SelectionListener buildMoveDownListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveQuotaAdjust(Direction.DOWN);
			}
		};
	}

	private SelectionListener buildMoveUpListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveQuotaAdjust(Direction.UP);
			}
		};
	}

	/**
	 * Only top-level steps move, so a selected child row returns at once. The row to select
	 * afterwards is computed before the command runs, because the grid is rebuilt once the command
	 * succeeds.
	 */
	private void moveQuotaAdjust(Direction direction) {
		if (CollectionUtil.isEmpty(adjustModelList)) {
			return;
		}
		GridItem[] items = grid.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		AbstractAdjust adjust = (AbstractAdjust) items[0].getData();
		if (adjust.getOwner() != null) {
			return;
		}
		int curIndex = this.getMoveSelectIndex(direction);
		String info = direction == Direction.UP ? "上移" : "下移";
		int selection = this.getSelectIndex();
		int maxSize = adjustModelList.size() - 1;
		if (selection < 0) {
			openInformation("请选择要" + info + "的换算！");
			return;
		}
		// && binds tighter than ||, so this covers exactly two cases: moving up from the first
		// entry and moving down from the last.
		if (selection == 0 && Direction.UP == direction ||// 最顶部
				(selection == maxSize && Direction.DOWN == direction)) {// 最底部
			return;
		}
		boolean result = false;
		int moveIndex = direction == Direction.UP ? selection - 1
				: selection + 1;

		try {
			// The swap is made on a clone, and the clone is handed to the command, so the quota's
			// own list is unchanged until the command applies it.
			QuotaAdjustList newAdjustList = quota.getQuotaAdjustList().clone();
			List<QuotaAdjust> adjList = newAdjustList.getAdjList();
			// Model indexes are turned into real step positions. With stepIndexes [0, 2, 3] and
			// model 1 moved up, steps 2 and 0 are swapped.
			int stepIndex = adjustStepIndexes.get(selection);
			int moveStepIndex = adjustStepIndexes.get(moveIndex);
			QuotaAdjust quotaAdjust = adjList.get(stepIndex);
			adjList.set(stepIndex, adjList.get(moveStepIndex));
			adjList.set(moveStepIndex, quotaAdjust);
			ICommand command = new MoveQuotaAdjustCommand(quota,
					newAdjustList, direction);
			result = executeCommand(command).success();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		if (!result) {
			return;
		}
		int index = moveIndex;
		if (moveIndex < 0 || moveIndex >= adjustModelList.size()) {
			index = 0;
		}
		selectIndex = index;
		// Selects the grid row where the moved entry now appears, counting child rows.
		this.setDefaultSelected(curIndex);
	}

	/**
	 * Returns the grid row the selected entry will occupy after the swap. Moving up with rows P1,
	 * c1a, c1b, P2 and P2 selected: row 2 is a child, so it steps back over the two children and
	 * returns row 0. Moving down with rows P1, P2, c2a, c2b and P1 selected: row 1 is a batch
	 * adjust with two children, so it returns row 3.
	 */
	private int getMoveSelectIndex(Direction direction) {
		int curIndex = grid.getSelectionIndex();
		curIndex = direction == Direction.UP ? curIndex - 1 : curIndex + 1;
		if (direction == Direction.UP) {
			// Row 0 or -1 is returned as it is; setDefaultSelected ignores -1.
			if (curIndex <= 0) {
				return curIndex;
			}
			AbstractAdjust adjust = (AbstractAdjust) grid.getItem(curIndex)
					.getData();
			if (adjust.getOwner() == null) {
				return curIndex;
			}
			return curIndex - getAdjChildSize(curIndex, direction);
		} else if (direction == Direction.DOWN) {
			// Past the last row the index is returned unchanged, and setDefaultSelected then
			// selects nothing.
			if (curIndex > grid.getItemCount() - 1) {
				return curIndex;
			}
			AbstractAdjust adjust = (AbstractAdjust) grid.getItem(curIndex)
					.getData();
			if (adjust.isBatchAdjust()) {
				return curIndex + getAdjChildSize(curIndex, direction);
			} else {
				return curIndex;
			}
		}
		return curIndex;
	}

	/**
	 * Counts consecutive rows that have an owner: upward from curIndex, stopping before row 0,
	 * which is never examined; downward from the row after curIndex. The walk stops at the first
	 * top-level row.
	 */
	private int getAdjChildSize(int curIndex, Direction direction) {
		int count = 0;
		if (direction == Direction.UP) {
			for (int idx = curIndex; idx > 0; idx--) {
				AbstractAdjust adjust = (AbstractAdjust) grid.getItem(idx)
						.getData();
				if (adjust.getOwner() == null) {
					break;
				}
				count++;
			}
			return count;
		}
		curIndex += 1;
		for (int idx = curIndex; idx < grid.getItemCount(); idx++) {
			AbstractAdjust adjust = (AbstractAdjust) grid.getItem(idx)
					.getData();
			if (adjust.getOwner() == null) {
				break;
			}
			count++;
		}
		return count;
	}

	private SelectionListener buildClearListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cancelAll();
			}
		};
	}

	private void cancelAll() {
		if (CollectionUtil.isEmpty(adjustModelList)) {
			return;
		}
		// After all steps are deleted, relativeComposite is told nothing is selected.
		if (openQuestion("是否确定清空全部换算？")) {
			ICommand delAllCommand = new DelAllQuotaAdjustCommand(quota);
			executeCommand(delAllCommand);
			relativeComposite.notifyRelativeComposite(null, -1);
		}
	}

	private SelectionListener buildDelListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				delete();
			}
		};
	}

	/**
	 * index is the model index of the selected entry, or of its owner when a child row is
	 * selected.
	 */
	private void delete() {
		int index = getSelectIndex();
		if (index < 0) {
			openInformation("请选择要删除的换算！");
			return;
		}
		if (!openQuestion("是否要删除选定的换算步骤？")) {// 确定删除？
			return;
		}
		GridItem[] items = grid.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		GridItem gridItem = items[0];
		Object data = gridItem.getData();
		if (data instanceof AbstractAdjust) {
			AbstractAdjust abjust = (AbstractAdjust) data;
			// A child step is removed by rewriting its owner's expression with the child replaced
			// by an empty string, applied as a QuotaDetailCommand. This happens only when the
			// quota's root is a Project, because the description needs its material list.
			if (abjust.getOwner() != null) {
				String adjExpr = QuotaDetailUtil.replaceAdjust("", abjust);
				if (!StringUtil.isEmpty(adjExpr)) {
					IBaseItem baseItem = quota.getRoot();
					if (baseItem instanceof Project) {
						Project project = (Project) baseItem;
						execute(new QuotaDetailCommand(quota, adjExpr,
								"删除换算："
										+ abjust.getDisplayAdjExpr(
												project.getMaterialList(),
												quota), index));
						this.refreshList();
					}
				}

			} else {
				// A top-level step is deleted by its real position in the quota's list, not by its
				// model index.
				ICommand delCommand = new DelSingleQuotaAdjustCommand(quota,
						adjustStepIndexes.get(index));
				executeCommand(delCommand);
			}
		}
		// Once the grid is empty, relativeComposite gets a null adjust.
		if (grid.getItemCount() < 1) {
			relativeComposite.notifyRelativeComposite(null, index);
		}
	}

	/**
	 * Returns -1 when nothing is selected or the row data is not an AbstractAdjust.
	 */
	private int getSelectIndex() {
		GridItem[] selections = grid.getSelection();
		if (CollectionUtil.isEmpty(selections)) {
			return -1;
		}
		GridItem gridItem = selections[0];
		Object data = gridItem.getData();
		if (data instanceof AbstractAdjust) {
			AbstractAdjust adjust = (AbstractAdjust) data;
			AbstractAdjust owner = adjust.getOwner();
			int index = -1;
			if (owner == null) {
				index = this.getAdjustIndex(adjust);
			} else {
				index = this.getAdjustIndex(owner);
			}
			return index;
		}
		return -1;
	}

	private int getAdjustIndex(AbstractAdjust adjust) {
		if (CollectionUtil.isEmpty(adjustModelList)) {
			return -1;
		}
		for (int i = 0; i < adjustModelList.size(); i++) {
			AbstractAdjust abstractAdjust = adjustModelList.get(i);
			// The match is by identity, which works because the grid shows the same instances that
			// refreshData put in adjustModelList.
			if (abstractAdjust == adjust) {
				return i;
			}
		}
		return -1;
	}

	private SelectionListener buildCancelListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelLast();
			}
		};
	}

	/**
	 * Removes the last displayed step by its real position. With stepIndexes [0, 2], step 2 is
	 * deleted, and any later steps that produced no model are left alone.
	 */
	private void cancelLast() {
		if (CollectionUtil.isEmpty(adjustModelList)) {
			return;
		}
		int delAdjustIndex = adjustModelList.size() - 1;
		ICommand delCommand = new DelSingleQuotaAdjustCommand(quota,
				adjustStepIndexes.get(delAdjustIndex));
		executeCommand(delCommand);
		if (grid.getItemCount() < 1) {
			relativeComposite.notifyRelativeComposite(null, delAdjustIndex);
		}
	}

	/**
	 * Shows the command's message on failure. The result is returned either way, so
	 * moveQuotaAdjust can decide whether to reselect.
	 */
	private Result executeCommand(ICommand command) {
		Result result = execute(command);
		if (result.success()) {
			refreshList();
		} else {
			openInformation(result.getMessage());
			return result;
		}
		return result;
	}

	/**
	 * Enabling is checked again because a command can change whether the quota has standard or
	 * automatic adjustments.
	 */
	private void refreshList() {
		observerContainer.refreshComposite();
		tiStdAdj.setEnabled(QuotaDetailUtil.hasStdAdj(quota));
		tiAutoAdj.setEnabled(QuotaDetailUtil.hasAutoAdj(quota));
	}

	public void setFirstRowSelected() {
		if (grid.getItemCount() > 0) {
			grid.select(0);
			grid.showSelection();
			StructuredSelection structuredSelection = new StructuredSelection(
					grid.getItem(0).getData());
			// Setting the viewer selection as well as the grid selection makes the viewer's
			// selection-changed listeners run.
			gridTreeViewer.setSelection(structuredSelection);

		}
	}

	@Override
	public void createGridPart(Composite parent) {
		// Label providers and listeners are attached only after the parent class has created the
		// grid and its columns.
		super.createGridPart(parent);
		grid.setHeaderVisible(false);
		grid.setLinesVisible(false);// 是否有框
		grid.setCellSelectionEnabled(false);
		grid.setRowHeaderVisible(false);
		this.registLabelprovider();
		this.addListenerToGrid();
	}

	@Override
	protected void createGridTreeViewer(Composite parent) {
		// SWT.SINGLE means a selection has at most one item, which is why only items[0] is read
		// throughout.
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER
				| SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	/**
	 * 添加监听
	 */
	private void addListenerToGrid() {
		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Pressing again on the row recorded at the previous press re-sends the current
				// selection to relativeComposite. Otherwise the row is only recorded.
				if (selectIndex == mouseIndex) {
					AbstractAdjust element = EventUtil
							.getSelectionObject(AbstractAdjust.class,
									gridTreeViewer.getSelection());
					if (relativeComposite == null) {
						return;
					}
					relativeComposite.notifyRelativeComposite(element,
							getSelectIndex());
				} else {
					mouseIndex = selectIndex;
				}
			}
		});

		gridTreeViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						AbstractAdjust element = EventUtil
								.getSelectionElement(event,
										AbstractAdjust.class);
						if (relativeComposite == null) {
							return;
						}
						// selectIndex is updated only when a relativeComposite is set, because the
						// method returns early without one.
						selectIndex = grid.getSelectionIndex();
						relativeComposite.notifyRelativeComposite(element,
								getSelectIndex());
						setRemarkEnable(element);
					}
				});
	}

	/**
	 * A null element leaves the remark item as it was. Otherwise remarks are enabled only for
	 * top-level steps.
	 */
	protected void setRemarkEnable(AbstractAdjust element) {
		if (element == null) {
			return;
		}
		tiRemark.setEnabled(element.getOwner() == null);
	}

	/**
	 * 注册labelprovider
	 */
	private void registLabelprovider() {
		// Every column shows the step's display expression on a white background, resolved against
		// the active project's material list. Text is empty when there is no active project.
		Map<String, GridViewerColumn> columnViewers = columnGenerator
				.getColumnViewers();
		if (columnViewers == null || columnViewers.isEmpty()) {
			return;
		}
		Set<Entry<String, GridViewerColumn>> entrySet = columnViewers
				.entrySet();
		for (Entry<String, GridViewerColumn> entry : entrySet) {
			entry.getValue().setLabelProvider(
					new DefaultColumnLabelProvider(entry.getKey(),
							columnGenerator.getDataViewers()) {
						public Color getBackground(Object element) {
							return ColorUtils.COLOR_WHITE;
						};

						@Override
						public String getText(Object element) {
							if (element instanceof AbstractAdjust) {
								AbstractAdjust adjust = (AbstractAdjust) element;
								Project activeProject = ProjectViewUtils
										.getActiveProject();
								if (activeProject == null) {
									return "";
								}
								return adjust.getDisplayAdjExpr(
										activeProject.getMaterialList(), quota);
							}
							return super.getText(element);
						};
					});
		}
	}

	/**
	 * After an addition (the count grew), the last grid row is selected, and that row may be a
	 * child of the new entry. Otherwise a surviving selection is re-announced through an
	 * SWT.Selection event. If there is none, the old row is restored when it is above 0 and still
	 * exists, and row 0 is selected otherwise.
	 */
	private void reSelectIndex() {
		if (lastCount < adjustModelList.size()) { // 添加换算
			this.setDefaultSelected(grid.getItemCount() - 1); // 选中新添加记录

		} else {
			if (!CollectionUtil.isEmpty(grid.getSelection())) {
				selectIndex = grid.getSelectionIndex();
				grid.notifyListeners(SWT.Selection, new Event());// 向表发送选择消息,触发选择事件
			} else {// 这是因原先换算选择被删除的情况
				if (selectIndex > 0 && selectIndex < grid.getItemCount()) {
					this.setDefaultSelected(selectIndex);
				} else {
					this.setDefaultSelected(0);
				}
			}
		}
	}

	/**
	 * Negative or past-the-end indexes select nothing. The viewer selection is set so its
	 * listeners notify relativeComposite.
	 */
	private void setDefaultSelected(int index) {
		if (index < 0) {
			return;
		}
		if (grid.getItemCount() > index) {
			grid.select(index);
			grid.showSelection();
			StructuredSelection structuredSelection = new StructuredSelection(
					grid.getItem(index).getData());
			gridTreeViewer.setSelection(structuredSelection);
		}
	}

	private SelectionListener buildStdAdjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doStdAdjustAction();
			}
		};
	}


	protected void doStdAdjustAction() {
		StandardAdjustDialog dialog = new StandardAdjustDialog(getShell(),
				quota);
		// Closing the dialog without OK leaves the grid as it was.
		if (dialog.open() != IDialogConstants.OK_ID) {
			return;
		}
		observerContainer.refreshComposite();
	}

	private SelectionListener buildAutoAdjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAutoAdjustAction();
			}
		};
	}

	protected void doAutoAdjustAction() {
		QuotaAutoAdjDetailDiaog dialog = new QuotaAutoAdjDetailDiaog(
				getShell(), quota);
		if (dialog.open() != IDialogConstants.OK_ID) {
			return;
		}
		observerContainer.refreshComposite();
	}
	private SelectionListener buildRemarkListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doRemarkAction();
			}
		};
	}
	/**
	 * The validator accepts any text, including empty text. The edited step's top-level expression
	 * is then re-applied at its real step position, or at -1 when no model index is found.
	 */
	protected void doRemarkAction() {
		GridItem[] items = grid.getSelection();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		AbstractAdjust adjust = (AbstractAdjust) items[0].getData();
		InputCommonDialog dialog = new InputCommonDialog(getShell(), "备注", "请输入备注信息",
				StringUtil.getStringWetherNull(adjust.getRemark()), new IInputValidator() {
					@Override
					public String isValid(String newText) {
						return null;
					}
				});
		int ok = dialog.open();
		if(ok != IDialogConstants.OK_ID){
			return;
		}
		// The remark is stored on the model before the expressions below are built from it.
		adjust.setRemark(dialog.getValue());
		AbstractAdjust owner = adjust.getOwner();
		String expr = adjust.toExpr();
		// For a child row, the owner's full expression is sent, while the description uses the
		// child's own expression.
		if(owner != null){
			expr = owner.toExpr();
		}
		int modelIndex = getSelectIndex();
		QuotaDetailCommand detail = new QuotaDetailCommand(quota, expr, QuotaDetailUtil.getDescription(adjust.toExpr(), quota),
				modelIndex < 0 ? -1 : adjustStepIndexes.get(modelIndex));
		// The step name is a fixed text for concrete adjusts and comes from the adjust itself for
		// automatic and other adjusts. Only concrete and automatic adjusts also set a quota name
		// conversion.
		if(adjust instanceof ConcreteAdjust){
			ConcreteAdjust cAdjust = (ConcreteAdjust) adjust;
			detail.setStdAdjName("砼换算");
			detail.setQuotaNameConv(cAdjust.getQuotaNameConv());
		}else if(adjust instanceof AutoAdjust){
			AutoAdjust autoAdj = (AutoAdjust) adjust;
			detail.setStdAdjName(autoAdj.getStdAdjName());
			detail.setQuotaNameConv(autoAdj.getQuotaNameConv());
		}else{
			detail.setStdAdjName(adjust.getName());
		}
		execute(detail);
		observerContainer.refreshComposite();
	}
	
	
}
