/*
 * Extends the project tree composite with a bottom row of five buttons. Each button runs an
 * indicator-template or filing-feature operation on the project, the selected items or the focused
 * item. The buttons use the inherited fields project, projectDataViewer, grid and gridTreeViewer.
 * Every button except batch setting asks for confirmation first, because the operation overwrites
 * filing features that are already set. The three template buttons then refresh the grid through
 * GridUtil. The two feature-filling buttons call the inherited doGridSelectChage instead.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.atom.shell.yjba17v2_0.action.Apply2SameZBTempItemAction;
import com.drametia.atom.shell.yjba17v2_0.action.AutoMatchProjectZBTempAction;
import com.drametia.atom.shell.yjba17v2_0.action.BatchSetZBTempAction;
import com.drametia.atom.shell.yjba17v2_0.action.SyncListingFeature2FBAction;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.helper.YJBAHelper;

import java.util.Iterator;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ExportYJBAProjectTreeComposite extends YJBAProjectTreeComposite {

	public ExportYJBAProjectTreeComposite(Composite parent, IYJBAUnitSelectListener unitChangeListener, Project project, String scheme) {
		super(parent, unitChangeListener, project, scheme);
	}
	
	public ExportYJBAProjectTreeComposite(Composite parent, IYJBAUnitSelectListener unitChangeListener, Project project) {
		super(parent, unitChangeListener, project);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		// All five buttons are added to this single container, which has a 10-column fill layout.
		GridLayout layout = LayOutUtil.createFillGridLayout(10);    
		cmpContainer.setLayout(layout);
		WidgetFactory.createButton(cmpContainer, "自动匹配模板",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if(!DialogAssistant.openConfirm("自动匹配模板会覆盖已设置的备案特征内容，是否继续?")) {
							return;
						}
						// Runs on the whole project without reading the grid selection.
						AutoMatchProjectZBTempAction action =new AutoMatchProjectZBTempAction(projectDataViewer, "");
						action.run(project);
						GridUtil.gridRefresh(gridTreeViewer);
					}
				});
		WidgetFactory.createButton(cmpContainer, "批量设置模板",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Only CostItem rows are taken from the selection.
						List<CostItem> selectItems = GridUtil.getSelectItems(grid, CostItem.class);
						for(Iterator<CostItem> iterator=selectItems.iterator(); iterator.hasNext();) {//过滤掉可以选中的项目、单体、任务的指标
							CostItem costItem = iterator.next();
							// Example: selecting the project row and two plain cost item rows
							// passes only those two items. SubProject rows are kept here, unlike
							// in the apply-to-same-template handler. The action still runs if the
							// filtered list ends up empty.
							if(costItem instanceof Project || costItem instanceof GrpListing ||costItem instanceof StepCost) {
								iterator.remove();
							}
						}
						BatchSetZBTempAction action =new BatchSetZBTempAction(projectDataViewer, "");
						action.run(project,selectItems);
						GridUtil.refreshGrid(gridTreeViewer);
					}
 
				});
		WidgetFactory.createButton(cmpContainer, "应用特征到相同模板",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Works on the focus item, not the selection, and stops when no row has
						// focus.
						GridItem focusItem = grid.getFocusItem();
						if(null == focusItem)return;
						Object selData = focusItem.getData();
							if(selData instanceof CostItem) {
								CostItem costItem = (CostItem) selData;
								// The operation applies only to a plain cost item. Project,
								// GrpListing, StepCost and SubProject rows and non-CostItem data
								// are all ignored.
								if(costItem instanceof Project || costItem instanceof GrpListing
										|| costItem instanceof StepCost || costItem instanceof SubProject) {
									return;
								}
							}else {
								return;
							}
							
							Apply2SameZBTempItemAction action =new Apply2SameZBTempItemAction(projectDataViewer, "");
							action.run(project,(CostItem)selData);
							GridUtil.refreshGrid(gridTreeViewer);
					}

				});
		
		WidgetFactory.createButton(cmpContainer, "自动提取分部特征",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// openQuestion returns an int, and only 0 lets the operation go ahead. Any
						// other value returns without change.
						int result=DialogAssistant.openQuestion("自动提取分部特征会覆盖已设置的备案特征内容，是否继续?");
						if(result!=0) {
							return;
						}
						SyncListingFeature2FBAction action =new SyncListingFeature2FBAction(projectDataViewer, "");
						action.run(project);
						// After the features are filled in, the inherited selection-change
						// handling runs instead of a grid refresh.
						doGridSelectChage();
					}

				});
		
		WidgetFactory.createButton(cmpContainer, "应用工程概况值",
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if(!DialogAssistant.openConfirm("应用工程概况值会覆盖已设置的备案特征内容，是否继续?")) {
							return;
						}
						// Copies the project's survey values into its filing features through
						// YJBAHelper.applySurveyToGCTZ, then runs the same selection-change
						// handling as the handler above.
						YJBAHelper.applySurveyToGCTZ(project);
						doGridSelectChage();
					}

				});
		
		return cmpContainer;
	}

}
