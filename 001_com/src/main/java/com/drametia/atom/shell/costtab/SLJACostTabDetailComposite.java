/*
 * Shows a project's sub-projects and unit projects in a tree grid, with a context menu to expand
 * or collapse the tree and footer totals on the total and audit-total columns. setCostItem stores
 * the root Project and gives its children to the viewer. The footer providers read that stored
 * project, and so does the search composite through getProject. createGridPart adds the footer and
 * the menu, while setContentProvider and setDataViewer supply the two-level row structure and the
 * cell values.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class SLJACostTabDetailComposite extends BaseGridComposite {
	/**
	 * Root project of the last cost item passed to setCostItem; it stays null until then, and
	 * while it is null both footers show 0.
	 */
	private Project project;
	
    public SLJACostTabDetailComposite(Composite parent) {
        super(parent, "SL_JACostTabDetailScheme.xml", SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(this);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
        addAcion();
    }

    private void addAcion() {
        CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
        // Audit column visibility comes from the active project rather than the project field,
        // because setCostItem has not run yet when the constructor calls this.
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        CostAuditExecuteAction.changeGridVisible(gridTreeViewer, project.isInAuditing());
        CostControlExecuteAction.addGridTreeViewer(gridTreeViewer);
    }
    
    /**
     * The item's root is cast to Project, so it must be a Project or the cast fails. Expanding to
     * level 2 opens each top-level row one level, so its unit projects show.
     */
    public void setCostItem(CostItem costItem) {
		this.project = (Project)costItem.getRoot();
		getGridTreeViewer().setInput(project.getChildren());
		getGridTreeViewer().expandToLevel(2);
	}
    
    public Project getProject() {
		return project;
	}
    
    @Override
    public void createGridPart(Composite parent) {
    	super.createGridPart(parent);
    	buildGridFooter();
    	buildMenu();
    }
    
    /**
     * The first menu item expands every node and the second collapses every node, each through a
     * listener built by expandListener.
     */
    private void buildMenu() {
    	Menu menu = new Menu(getGrid());
        getGrid().setMenu(menu);
        MenuItem expandItem = new MenuItem(menu, SWT.NONE);
        expandItem.setText("展开");
        expandItem.addSelectionListener(expandListener(true));
        MenuItem collapseItem = new MenuItem(menu, SWT.NONE);
        collapseItem.setText("折叠");
        collapseItem.addSelectionListener(expandListener(false));
	}
    
    private SelectionListener expandListener(boolean expand) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(expand) {
					getGridTreeViewer().expandAll();
				} else {
					getGridTreeViewer().collapseAll();
				}
			}
		};
	}

    private void buildGridFooter() {
        getGrid().setFooterVisible(true);
        // A footer is attached only to a column the scheme defines; a missing key gives null and
        // that footer is skipped.
        GridViewerColumn gridViewerColumn = getColumnGenerator().getColumnViewers().get("total");
        if (gridViewerColumn != null) {
            // The provider calls getTotalFooterText each time the footer text is asked for instead
            // of keeping a value, so the footer follows whatever project setCostItem last stored.
            gridViewerColumn.getColumn().setFooterRenderer(new ColumnFooterRender(new IColumnFooterProvider() {
                public int getFooterAlignment() {
                    return SWT.RIGHT;
                }

                public String getColumnFooterText() {
                    return getTotalFooterText(false);
                }
            }));
        }
        gridViewerColumn = getColumnGenerator().getColumnViewers().get("audit.auditTotal");
        if (gridViewerColumn != null) {
            gridViewerColumn.getColumn().setFooterRenderer(new ColumnFooterRender(new IColumnFooterProvider() {
                public int getFooterAlignment() {
                    return SWT.RIGHT;
                }

                public String getColumnFooterText() {
                    return getTotalFooterText(true);
                }
            }));
        }
	}
    
    /**
     * Sums the sub-project totals, or their audit totals when isAudit is set, then rounds to the
     * project's Total precision (the audit precision in audit mode) and formats the result. For
     * example, sub-project totals of 120 and 80.5 give 200.5 before rounding; in audit mode a
     * sub-project with no audit adds nothing.
     */
    protected String getTotalFooterText(boolean isAudit) {
        if (this.project == null) {
            return "0";
        }
        // With no sub-projects the literal 0 is returned, so no rounding or formatting takes
        // place.
        List<SubProject> subProjects = this.project.getChildrenByClass(SubProject.class);
        if (CollectionUtil.isEmpty(subProjects)) {
            return "0";
        }
        double total = 0.0;
        for (SubProject subProject : subProjects) {
            if(isAudit == false) {
                total = total + subProject.getTotal();
            }else {
                BaseAudit audit = (BaseAudit)(subProject.getAudit());
                if(null != audit) {
                    total = total + audit.getAuditTotal();
                }
            }
        }
        int totalDec = 0;
        if (isAudit) {
            totalDec = this.project.getProjectParam().getAuditPrecision(this.project, "Total");
        } else {
            totalDec = this.project.getProjectParam().getPrecision(this.project, "Total");
        }
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, totalDec));
    }
    
    /**
     * Rows come from SLJADetailContentProvider, in which only sub-projects have children.
     */
    public void setContentProvider() {
        getGridTreeViewer().setContentProvider(new SLJADetailContentProvider());
	}
    
    public void setDataViewer() {
        // One viewer instance is shared by sub-project rows and unit-project rows.
        SLJADataViewer dataViewer = new SLJADataViewer();
        getColumnGenerator().registDataViewer(SubProject.class, dataViewer);
        getColumnGenerator().registDataViewer(UnitProject.class, dataViewer);
	}
    
    @Override
    public Composite createBottomPart(Composite parent) {
        return super.createBottomPart(parent);
    } 
}
