/*
 * Shows the project's SLKCListing rows in an editable grid, with footer sums and a strip of
 * buttons under it. The constructor registers the grid viewer with the audit and control actions.
 * setCostItem finds the project, makes the project's listing list the grid input, and passes the
 * project to the creator data viewer that turns text typed in the blank row into new listings.
 * refreshGrid also refreshes the summary composite given to the constructor, so totals above this
 * grid stay current. compositeCtrl is created in createTopPart, and createGridPart and
 * creatseBottomPart both use it.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 勘察费模拟清单详细编辑页面
 */
public class SLKCCostTabDetailComposite extends BaseGridComposite {
	/**
	 * Set only by setCostItem; while it is null the footers show empty text.
	 */
	private Project project;
	private SLKCListingCreatorDataViewer creatorDataViewer;
	/**
	 * Summary composite above this grid; refreshed every time this grid is refreshed.
	 */
	private SLKCSJFFlatCostTabComposite kCostTabComposite;
	/**
	 * Builds the bottom buttons and the popup menu; it needs this composite, so it is created
	 * after the base top part exists.
	 */
	private SLCKListingDetailCompositeCtrl compositeCtrl;
	
	public SLKCCostTabDetailComposite(Composite parent, SLKCSJFFlatCostTabComposite kCostTabComposite) {
		super(parent, "SL_KCCostTabDetailScheme.xml", 0);
		this.kCostTabComposite = kCostTabComposite;
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		// Runs after the base constructor and uses its gridTreeViewer.
		addAcion();
	}
	
	private void addAcion() {
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
		// Reads the active project because the project field is still null during construction.
		Project project = ProjectViewUtils.getActiveProject();
		//根据是否处于审计状态，来控制审计列的显示隐藏
		CostAuditExecuteAction.changeGridVisible(gridTreeViewer, project.isInAuditing());
		CostControlExecuteAction.addGridTreeViewer(gridTreeViewer);
	}
	
	
	public void setCostItem(CostItem costItem) {
		// The cost item's root is taken as the project, and the active project is used when the
		// root is null.
		this.project = (Project) costItem.getRoot();
		if (this.project == null) {
			this.project = ProjectViewUtils.getActiveProject();
		}
		// The input is the project's own list, so listings the creator row adds to it appear after
		// a refresh.
		this.getGridTreeViewer().setInput(project.getSlkcListingModels());
		// creatorDataViewer is created in setDataViewer, so that must run before this call.
		this.creatorDataViewer.setProject(this.project);
	}
	
	@Override
	public void refreshGrid() {
		super.refreshGrid();
		// Keeps the summary in step after listing edits change totals.
		this.kCostTabComposite.refreshCostTab();	
	}

	@Override
	public Control createTopPart(Composite parent) {
		Control topComposite = super.createTopPart(parent);
		compositeCtrl = new SLCKListingDetailCompositeCtrl(this);
		return topComposite;
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// Editing support is attached once the base has created the columns it looks up.
		setEditingSupport(getColumnGenerator());
		/**
		 * 设置左侧的CellItem自定义渲染
		 */
		getGrid().setRowHeaderRenderer(new SLKCDetailGridRowRender());
		/**
		 * 创建列的脚Footer
		 */
		buildGridFooter();
		// GridLayout places children in creation order, so the button strip is laid out below the
		// grid.
		creatseBottomPart(parent);	

		// Built last, after the grid and the bottom buttons exist.
		compositeCtrl.buildPopupMenu();
	}
	
	
	/**
	 * 获取所属工程对象
	 * @return
	 */
	public Project getProject() {
		return this.project;
	}

	
	/**
	 * 创建底部的按钮等
	 * @param parent
	 * @return
	 */
	public Composite creatseBottomPart(Composite parent) {
		HComposite btnCom = new HComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3)
				.applyTo(btnCom);
		// The negative vertical indent pulls the strip 10 pixels up toward the grid.
		GridDataFactory.fillDefaults().indent(0, -10).grab(true, false).applyTo(btnCom);
		
		compositeCtrl.creatseBottomBtn(btnCom);
		return btnCom;
	}
	

	/**
	 * 创建grid的总计
	 */
	private void buildGridFooter() {
		getGrid().setFooterVisible(true);
		// Footers are set only for columns the scheme defines; a missing column is skipped.
		GridViewerColumn gridViewerColumn = getColumnGenerator().getColumnViewers().get("total");
		if (gridViewerColumn != null) {
			// The provider recomputes the sum each time footer text is asked for, so no total is
			// cached here.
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
	 * Sums every listing's total, or with isAudit only the audit totals, then rounds and formats
	 * the sum; for example listings of 100 and 250.5 sum to 350.5 before rounding.
	 */
	protected String getTotalFooterText(boolean isAudit) {
		if (project == null) {
			return "";
		}
		List<SLKCListing> slkcListingModels = project.getSlkcListingModels();
		if (CollectionUtil.isEmpty(slkcListingModels)) {
			return "";
		}
		double total = 0;
		for (SLKCListing slkcListingModel : slkcListingModels) {
			if (isAudit == false) {
				total = total + slkcListingModel.getTotal();
				continue;
			}
			SLKCListingAudit slkcListingAudit = (SLKCListingAudit) slkcListingModel.getAudit();
			// A listing with no audit object adds nothing to the audit sum.
			if (slkcListingAudit != null) {
				total = total + slkcListingAudit.getAuditTotal();
			}
		}
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, -2));
	}
	
	/**
	 * 给各列设置编辑支持
	 * @param generator
	 */
	private void setEditingSupport(ColumnGenerator generator) {
		for (ColumnProperty columnProperty : generator.getColumnPropertyList()) {
			String fieldName = columnProperty.getFieldName();
			// Each column gets its own support object, keyed by field name and sharing the
			// generator's data viewer map.
			SLKCListingGridEditingSupport edSupport = new SLKCListingGridEditingSupport(gridTreeViewer, fieldName, generator.getDataViewers());
			GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(fieldName);
			gridViewerColumn.setEditingSupport(edSupport);
		}
	}
	
	public void setContentProvider() {
		getGridTreeViewer().setContentProvider(new SLKCListingContentProvider());
	}
		
	public void setDataViewer() {
		// Edits to listing rows go through this viewer, which calls back into refreshGrid here.
		getColumnGenerator().registDataViewer(SLKCListing.class, new SLKCListingDataViewer(this));
		//创建空子项的输入填充模型
		creatorDataViewer = new SLKCListingCreatorDataViewer();
		getColumnGenerator().registDataViewer(GridItemCreator.class, creatorDataViewer);
	}
	
}
