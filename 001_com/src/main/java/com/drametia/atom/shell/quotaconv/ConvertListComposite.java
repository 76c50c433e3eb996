/*
 * Lists the adjustment steps of one Quota in a grid and offers toolbar actions to undo the last
 * step, delete, clear, move a step up or down, save as a standard adjustment and compact the
 * steps. Each action builds a command and runs it through executeCommand, which on success
 * notifies the quota-convert observers of the owning GrpListingComposite and then reloads this
 * grid, and otherwise shows the command's message. setObserverContainer must be called before any
 * command succeeds, because the refresh goes through that container. Rows are the display strings
 * cached on the quota, read through ConvertListDataViewer.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.shell.command.quota.MoveQuotaAdjustCommand;
import com.drametia.atom.shell.command.quotaconv.DelAllQuotaAdjustCommand;
import com.drametia.atom.shell.command.quotaconv.DelSingleQuotaAdjustCommand;
import com.drametia.atom.shell.command.speclisting.BatchCompactAdjustCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.frame.views.uimemento.GridCompositeUIMemento;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ConvertListComposite extends BaseGridComposite
    implements IQuotaRelativeComposite, IQuotaConvertRelativeComposite, IUIBackup {
    
    /**
     * Column scheme file handed to the base grid constructor.
     */
    private static String SCHEME_NAME = "convertListScheme.xml";
    private Quota quota;
    private GrpListingComposite observerContainerControl;
    
    /**
     * Registers this composite for both convert and quota-relative notifications.
     */
    public void setObserverContainer(GrpListingComposite grpListingComposite) {
        observerContainerControl = grpListingComposite;
        observerContainerControl.getQuotaConvertObservers().registObserver(this);
        observerContainerControl.getQuotaRelativeObservers().registObserver(this);
    }
    
    /**
     * Replaces the current quota and reloads the grid at once.
     */
    public void setQuota(Quota quota) {
        this.quota = quota;
        refreshData();
    }

    /**
     * Display strings are cached on the quota: they are built from getDisplayAdjExprList only when
     * StringUtil.isEmpty reports the cache empty, then used as grid input; without visible
     * adjustments the grid is just emptied.
     */
    public void refreshData() {
        if (hasAdjusts()) {
        	if (StringUtil.isEmpty(this.quota.getAdjustDisp())) {
        		this.quota.setAdjustDisp(this.quota.getDisplayAdjExprList().toArray(new String[] { }));
        	}
            this.setInput(this.quota.getAdjustDisp());
        } else {
            grid.removeAll();
        }
    }
    
    public ConvertListComposite(Composite parent) {
        super(parent, SCHEME_NAME, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    }

    public Control createTopPart(Composite parent) {
        return null;
    }

    /**
     * Grid rows are plain Strings, so the viewer is registered for String.
     */
    public void setDataViewer() {
        this.columnGenerator.registDataViewer(String.class, new ConvertListDataViewer());
    }

    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new CommonContentProvider());
    }
    
    protected void buildGridTreeViewer(Composite parent) {
        super.buildGridTreeViewer(parent);
        // Turning cell selection off lets the grid select whole rows, which getSelectionIndex in
        // delete and move depends on.
        grid.setCellSelectionEnabled(false);
    }
    
    public Composite createBottomPart(Composite parent) {
        // false means the tool items show their labels as text rather than tooltips.
        return createToolBar(parent, false);
    }


    /**
     * setToolItemInfo puts each label in the tooltip when isSimple is true and in the item text
     * otherwise; each item is then wired to its action below.
     */
    protected ToolBar createToolBar(Composite parent, boolean isSimple) {
        ToolBar toolBar = new HToolBar(parent, SWT.FLAT | SWT.RIGHT);
        ToolItem tiCancelLast = new ToolItem(toolBar, SWT.NONE);
        tiCancelLast.setImage(ShareIcons.getIcons("撤销.png"));
        this.setToolItemInfo(tiCancelLast, "撤销", isSimple);
        ToolItem tiDelete = new ToolItem(toolBar, SWT.NONE);
        tiDelete.setImage(ShareIcons.getIcons("delete.gif"));
        this.setToolItemInfo(tiDelete, "删除", isSimple);
        ToolItem tiClear = new ToolItem(toolBar, SWT.NONE);
        tiClear.setImage(ShareIcons.getIcons("清理台帐.png"));
        this.setToolItemInfo(tiClear, "清空", isSimple);
        ToolItem tiMoveUp = new ToolItem(toolBar, SWT.NONE);
        tiMoveUp.setImage(ShareIcons.getIcons("上移.png"));
        this.setToolItemInfo(tiMoveUp, "上移", isSimple);
        ToolItem tiMoveDown = new ToolItem(toolBar, SWT.NONE);
        tiMoveDown.setImage(ShareIcons.getIcons("下移.png"));
        this.setToolItemInfo(tiMoveDown, "下移", isSimple);
        ToolItem tiSaveAsStdAdj = new ToolItem(toolBar, SWT.NONE);
        tiSaveAsStdAdj.setImage(ShareIcons.getIcons("另存s.png"));
        this.setToolItemInfo(tiSaveAsStdAdj, "存为肯换", isSimple);
        ToolItem tiCompactAdj = new ToolItem(toolBar, SWT.NONE);
        tiCompactAdj.setImage(ShareIcons.getIcons("filter.gif"));
        this.setToolItemInfo(tiCompactAdj, "合并换算步骤", isSimple);
        tiCancelLast.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                cancelLast();
            }
        });
        tiDelete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                delete();
            }
        });
        tiClear.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                cancelAll();
            }
        });
        tiMoveUp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                moveQuotaAdjust(MoveUpAndDownCommand.Direction.UP);
            }
        });
        tiMoveDown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                moveQuotaAdjust(MoveUpAndDownCommand.Direction.DOWN);
            }
        });
        tiSaveAsStdAdj.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSaveStdAdjust();
            }
        });
        tiCompactAdj.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCompactAdjust();
            }
        });
        return toolBar;
    }
    
    /**合并当前定额的换算步骤 */
	protected void doCompactAdjust()
	{
		// Nothing to compact without a quota or with an empty list; the single quota is wrapped in
		// a list for the batch command.
		if (quota == null || grid.getItemCount() == 0) {
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		quotas.add(quota);
		BatchCompactAdjustCommand command = new BatchCompactAdjustCommand(quotas, null);
		this.executeCommand(command);
	}
    
	protected void doSaveStdAdjust()
	{
		if (quota == null || grid.getItemCount() == 0) {
			return;
		}
		SaveAsStdAdjustDialog dialog = new SaveAsStdAdjustDialog(this.getShell(), quota);
		// The list is refreshed only when the dialog closes with OK.
		if (dialog.open() == Dialog.OK) {
			this.refreshList();
		}
	}
    
    private void setToolItemInfo(ToolItem toolItem, String info, boolean isSimple) {
        if (isSimple) {
            toolItem.setToolTipText(info);
        } else {
            toolItem.setText(info);
        }
    }
    
    //实现换算步骤的上移和下移
    private void moveQuotaAdjust(MoveUpAndDownCommand.Direction direction) {
        if (!hasAdjusts())
            return;
        String info = direction == MoveUpAndDownCommand.Direction.UP ? "上移" : "下移";

        // A missing selection gives -1 and is reported to the user.
        int selection = grid.getSelectionIndex();
        int maxSize = grid.getItemCount() - 1;
        if (selection < 0 || selection > maxSize) {
            openInformation("请选择要" + info + "的换算！");
            return;
        }
        // Moving the top row up or the bottom row down is ignored silently.
        if ((selection == 0 && MoveUpAndDownCommand.Direction.UP == direction)
            || (selection == maxSize && MoveUpAndDownCommand.Direction.DOWN == direction))
            return;
        boolean result = false;
        // Example: selection 2 with UP swaps rows 2 and 1, so moveIndex is 1.
        int moveIndex = direction == MoveUpAndDownCommand.Direction.UP ? selection - 1 : selection + 1;

        try {
            // The two entries are swapped in a cloned adjust list, and that list goes to the
            // command.
            QuotaAdjustList newAdjustList = quota.getQuotaAdjustList().clone();
            List<QuotaAdjust> adjList = newAdjustList.getAdjList();
            QuotaAdjust quotaAdjust = adjList.get(selection);
            adjList.set(selection, adjList.get(moveIndex));
            adjList.set(moveIndex, quotaAdjust);
            ICommand command = new MoveQuotaAdjustCommand(quota, newAdjustList, direction);
            result = executeCommand(command).success(); 
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (!result)
            return;
        // After the refresh the moved step is selected again so repeated clicks keep moving it;
        // index 0 is used if the reloaded grid no longer covers moveIndex.
        int index = moveIndex;
        if (moveIndex < 0 || moveIndex >= grid.getItemCount())
            index = 0;
        grid.select(index);
    }
    
    /**
     * Removes the step at the last grid row without asking; an empty grid returns at once.
     */
    public void cancelLast() {
        int delAdjustIndex = grid.getItemCount() - 1;
        if (delAdjustIndex < 0)
            return;
        ICommand delCommand = new DelSingleQuotaAdjustCommand(quota, delAdjustIndex);
        executeCommand(delCommand);
    }

    public void delete() {
        if (quota == null || grid.getItemCount() == 0) {
            return;
        }
        int index = grid.getSelectionIndex();
        deleteAt(index);
    }

    /**
     * The index is checked against the current grid rows and the user must confirm before the
     * command runs.
     */
    public void deleteAt(int index) {
        if (index < 0 || index >= grid.getItemCount()) {
            openInformation("请选择要删除的换算！");
            return;
        }
        if (!openQuestion("是否要删除选定的换算步骤？")) {
            return;
        }
        ICommand delCommand = new DelSingleQuotaAdjustCommand(quota, index);
        this.executeCommand(delCommand);
    }

    public void cancelAll() {
        if (!hasAdjusts())
            return;
        // Clearing all steps also needs confirmation.
        if (openQuestion("是否确定清空全部换算？")) {
            // 清除换算列表
            ICommand delAllCommand = new DelAllQuotaAdjustCommand(quota);
            this.executeCommand(delAllCommand);
        }
    }
    
    /**
     * Returns the Result so moveQuotaAdjust can decide whether to reselect.
     */
    private Result executeCommand(ICommand command) {
        Result result = this.execute(command);
        if (result.success()) {
            refreshList();
        } else {
            openInformation(result.getMessage());
        }
        return result;
    }
    
    /**
     * Delegates to QuotaAdjustDealer.adjustVisible; this same test decides whether refreshData
     * loads rows or clears them.
     */
    private boolean hasAdjusts() {
        return QuotaAdjustDealer.adjustVisible(quota);
    }
    
    /**
     * Observers are updated before this grid reloads its own rows.
     */
    private void refreshList() {
        observerContainerControl.getQuotaConvertObservers().updateObservers();
        refreshData();
    }

    
    public Quota getQuota() {
        return quota;
    }

	/**
	 * Snapshot of the grid viewer's UI state, used as the memento for this composite.
	 */
	public IUIMemento backup() {
		return new GridCompositeUIMemento(gridTreeViewer);
	}
}
