/*
 * Switches the active project in and out of audit mode and shows or hides the audit columns in its
 * grids. Grid viewers register through addGridTreeViewer into a static map keyed by project UUID,
 * and a dispose listener removes each one again. Entering audit first fills audit data under a
 * progress dialog when the project has no audit or its audit total is zero; then the project flag
 * is set and each registered grid has its audit columns toggled and its owning composite told of
 * the switch. run also updates the enabled state and tooltip of related audit actions.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CostAuditExecuteAction implements IWorkbenchWindowActionDelegate
{
	/**
	 * Column titles and prefix that checkColumn compares with header texts: a column counts as an
	 * audit column when its group text, or its own text without a group, starts with
	 * AUDIT_COLUMN_PREFIX, or its title equals TOTAL_DIFF or AUDIT_TAG.
	 */
	public static final String AUDIT_QTY = "审前工程量";
	public static final String AUDIT_PRICE = "审前单价";
	public static final String AUDIT_TOTAL = "审前合价";

	public static final String TOTAL_DIFF = "核增核减";
	public static final String AUDIT_TAG = "审核标记";

	public static final String AUDIT_RATE = "审前费率(%)";
	public static final String AUDIT_FEE = "审前费用";
	public static final String AUDIT_BASEVALUE = "审前基数值";
	public static final String AUDIT_BASEEXPR = "审前基数表达式";
	
	public static final String AUDIT_COLUMN_PREFIX = "审前";
	
	/**
	 * Per-project lists of grid viewers keyed by project UUID; getGridList creates them lazily,
	 * and entries are never removed from the map, only pruned of disposed grids.
	 */
	private static Map<String,List<GridTreeViewer>> prjGridMap = new HashMap<String,List<GridTreeViewer>>();

	@Override
	public void dispose()
	{

	}

	@Override
	public void init(IWorkbenchWindow window)
	{

	}

	/**
	 * The action's checked state is the target mode, so the same menu item both enters and leaves
	 * audit.
	 */
	@Override
	public void run(IAction action)
	{
		boolean isAudit = action.isChecked();
		doAction(isAudit);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.AssignAuditExecuteAction", isAudit);
		Project project = getCurrentProject();
		//敏感的菜单同时检查审核状态
		setClearAuditActionEnable(project.isInAuditing());
		if(isAudit){
			action.setToolTipText("退出审核");
		} else {
			action.setToolTipText("进入审核");
		}
		// Marks the active project dirty so the mode change can be saved.
		ProjectViewUtils.setActiveDirty(true);
	}

	public static void setClearAuditActionEnable(boolean isTrue){
		ActionInternalUtil.setActionEnable("com.drametia.mole.audit.ui.clearAuditAction", isTrue);
		ActionInternalUtil.setActionEnable("com.drametia.mole.audit.ui.batchSetAuditTag", isTrue);
		ActionInternalUtil.setActionEnable("com.drametia.mole.auditmodel.ExportRptAction", isTrue);
		ActionInternalUtil.setActionEnable("com.drametia.mole.audit.checkauditAction", isTrue);
	}
	
	/**
	 * Audit data is assigned before the flag is set and the columns are shown, so the grids
	 * refresh with filled values.
	 */
	public static void doAction(boolean isAudit){
		Project project = getCurrentProject();
		if(needsAssignAudit(isAudit, project)){
			assignAuditData(project);
		}
		project.setInAuditing(isAudit);
		changeVisible(isAudit);		
	}

	/**
	 * Runs CostAuditManager.assignAuditData inside a non-cancellable progress dialog, reporting
	 * through a JobProgress wrapped around the dialog's monitor.
	 */
	public static void assignAuditData(final Project project)
	{
		ProgressDialog pd = new ProgressDialog(Display.getCurrent().getActiveShell(), "进入审核进度信息");
		pd.setCancelable(false);
		try
		{
			pd.run(true, false, new IRunnableWithProgress()
			{

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("审核中……");
					// Audit precision rules default to the project's current precision rules the
					// first time audit data is assigned.
					if(project.getAuditPreRules()==null){
						project.setAuditPreRules(project.getPrecisionRules());
					}
					CostAuditManager.getInstance().setProgress(jp);
					CostAuditManager.getInstance().assignAuditData(project);
				}
			});
		} catch (InvocationTargetException | InterruptedException e1)
		{
			
		}
	}
	
	/**
	 * Data is assigned only when entering audit and the project has no audit object or a total
	 * within 1e-07 of zero; e.g. a total of 0.00000005 counts as zero and triggers assignment,
	 * while 0.01 does not.
	 */
	private static boolean needsAssignAudit(boolean isAudit, Project project) {
		if((!isAudit)){
			return false;
		}
		if(project.getAudit()==null){
			return true;
		}else{
			BaseAudit audit = (BaseAudit)project.getAudit();
			if(Math.abs(audit.getAuditTotal())<1e-07){
				return true;
			}
		}
		return false;
	}

	/**
	 * Assumes an active project helper exists.
	 */
	public static Project getCurrentProject()
	{
		ProjectHelper activeProjectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		return activeProjectHelper.getProject();
	}
	
	/**
	 * Drops null viewers and those whose grid is missing or disposed, going through the iterator
	 * so removal during the walk is allowed.
	 */
	private static void removeDisposeGridTreeViewer(List<GridTreeViewer> list){
		for(Iterator<GridTreeViewer> i=list.iterator();i.hasNext();){
			GridTreeViewer gridTreeViewer = i.next();
			if(gridTreeViewer ==null||gridTreeViewer.getGrid()==null){
				i.remove();
				continue;
			}
			if(gridTreeViewer.getGrid().isDisposed()){
				i.remove();
			}
		}
	}

	public static void changeVisible(boolean isAuditMode)
	{		
		List<GridTreeViewer> list = getGridList();
		changeVisible(isAuditMode, list);	
	}
	
	/**
	 * Walks the active project's list from the end; each grid that parent owns triggers a pass
	 * over the whole list, not just over that grid.
	 */
	public static void changeVisible(Control parent,boolean isAuditMode){
		List<GridTreeViewer> list = getGridList();
		for(int i=list.size()-1;i>=0;i--){
			if(WidgetFactory.isOwner(parent, list.get(i).getGrid())){
				changeVisible(isAuditMode, list);
			}
		}
		

	}

	/**
	 * Prunes disposed grids first, then for each grid toggles the matching columns, lets
	 * switchRecalcAudit notify the owning composite, clears the selection, refreshes and
	 * recomputes the header.
	 */
	private static void changeVisible(boolean isAuditMode, List<GridTreeViewer> list)
	{
		removeDisposeGridTreeViewer(list);
		GridTreeViewer gridTreeViewer;
		for (int i = 0; i < list.size(); ++i)
		{
			gridTreeViewer = list.get(i);
			try{
				Grid grid = gridTreeViewer.getGrid();
				if(gridTreeViewer ==null ||grid==null || grid.isDisposed())
				{
					continue;
				}
				GridColumn[] columns = grid.getColumns();			
				for (int j = 0; j < columns.length; ++j)
				{
					// Only audit-related columns change visibility; all other columns keep theirs.
					if (checkColumn(columns[j], isAuditMode))
					{
						columns[j].setVisible(isAuditMode);
					}
				}
				switchRecalcAudit(gridTreeViewer, isAuditMode);
				grid.deselectAll();
				gridTreeViewer.refresh();
				grid.recalculateHeader();
			}catch(Exception e){
				// 单个表格刷新失败不影响其余表格
				e.printStackTrace();
					
			}
		}
	}

	/**
	 * Same toggle for a single grid, without pruning the list or clearing the selection; any
	 * exception is swallowed.
	 */
	public static void changeGridVisible(GridTreeViewer gridTreeViewer, boolean isAuditMode)
	{

		try{
		if (gridTreeViewer == null || gridTreeViewer.getGrid() == null || gridTreeViewer.getGrid().isDisposed())
		{
			return;
		}
		GridColumn[] columns = gridTreeViewer.getGrid().getColumns();			
		for (int j = 0; j < columns.length; ++j)
		{
			if (checkColumn(columns[j],isAuditMode))
			{
				columns[j].setVisible(isAuditMode);
			}
		}			
		switchRecalcAudit(gridTreeViewer, isAuditMode);	
		gridTreeViewer.getGrid().recalculateHeader();
		gridTreeViewer.refresh();
		}catch(Exception e){
			// 刷新异常被忽略
		}
	}
	
	/**
	 * Picks the notification by parent type: a ListingGridComposite gets its selection cleared and
	 * its observers updated, while for other parents the grandparent is checked for
	 * EquipmentComposite or MaterialComposite and told the new mode.
	 */
	private static void switchRecalcAudit(GridTreeViewer viewer,boolean isAuditmode){		
		Grid grid = viewer.getGrid();
		Composite parent = grid.getParent();
		if(parent instanceof ListingGridComposite){
			ListingGridComposite composite = (ListingGridComposite)parent;
			
			viewer.getGrid().deselectAll();
			viewer.refresh();
			
			composite.updateObservers();
		}else if(parent instanceof Composite) {
			parent = parent.getParent();
			if(parent instanceof EquipmentComposite) {
				EquipmentComposite equipComposite = (EquipmentComposite) parent;
				equipComposite.switchAudit(isAuditmode);
			}else if (parent instanceof MaterialComposite ) {
				MaterialComposite materialComposite = (MaterialComposite) parent;
				materialComposite.switchAudit(isAuditmode);
			}
		}
	}

	/**
	 * Decides whether a column is toggled. For example, a column titled 审前单价 with no group matches
	 * the prefix and is toggled; a 基数表达式 column under a group starting with 审前 is skipped when
	 * recurrent is true but toggled when false, so entering audit leaves it as it was while
	 * leaving audit hides it.
	 */
	public static boolean checkColumn(GridColumn column, boolean recurrent)
	{
		if (column == null)
		{
			return false;
		}

		String title = column.getText();
		String text = null;
		GridColumnGroup columnGroup = column.getColumnGroup();
		if (columnGroup == null)
		{
			text = column.getText();
		} else
		{
			text = columnGroup.getText();
		}

		// 审核模式下，审前分组下的基数表达式列不参与切换
		if (recurrent && text.startsWith(AUDIT_COLUMN_PREFIX) && column.getText().equals("基数表达式")) {
			return false;
		}
		if (!(text.startsWith(AUDIT_COLUMN_PREFIX) || TOTAL_DIFF.equals(title) || AUDIT_TAG.equals(title)))
		{
			return false;
		}

		return true;
	}

	/**
	 * Brings the audit action's checked state in line with a mode set elsewhere, then updates the
	 * columns and the assign action, without touching the project flag or the dirty state.
	 */
	public static void changeState(boolean isAuditmode){			
		ActionInternalUtil.setActionCheck("com.drametia.atom.shell.CostAuditExecuteAction", isAuditmode);
		changeVisible(isAuditmode);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.AssignAuditExecuteAction",isAuditmode);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	/**
	 * Registers the viewer under the currently active project, so it must be called while that
	 * project is active; a viewer already in the list is not added twice, and when its grid is
	 * disposed the listener removes it from that same list.
	 */
	public static void addGridTreeViewer(final GridTreeViewer gridTreeViewer){
		final List<GridTreeViewer> list = getGridList();
		
		if(!list.contains(gridTreeViewer)){
			list.add(gridTreeViewer);
		}		
		gridTreeViewer.getGrid().addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				list.remove(gridTreeViewer);
			}
		});
	}
	
	/**
	 * Looks up or creates the list for the active project's UUID and returns the live list stored
	 * in the map, so changes made by callers persist.
	 */
	public static List<GridTreeViewer> getGridList(){
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		String uuid = activeProject.getPrjUUID();
		List<GridTreeViewer> list = prjGridMap.get(uuid);
		if(list==null){
			list = new ArrayList<GridTreeViewer>();
			prjGridMap.put(uuid, list);
		}
		return list;
	}
	
	private static List<GridTreeViewer> getGridList(Project project){
		String uuid = project.getPrjUUID();
		List<GridTreeViewer> list = prjGridMap.get(uuid);
		if(list==null){
			list = new ArrayList<GridTreeViewer>();
			prjGridMap.put(uuid, list);
		}
		return list;
	}
}
