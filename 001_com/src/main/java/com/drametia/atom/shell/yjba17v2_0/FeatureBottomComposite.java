/*
 * Five-column button bar below the survey feature composite. It acts on the project fixed at
 * construction and on the cost item last given to setCostItem. setCostItem shows or hides three of
 * the buttons by cost-item type; the auto-match button is never stored, so it always stays
 * visible. Auto-match snapshots cloned GCTZ objects and template names across the project, runs
 * the matching action, and opens a result dialog. If the dialog is not closed with OK, it writes
 * the snapshot back. The other buttons confirm with the user, run a helper on the cost item, and
 * refresh the survey composite.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.shell.yjba.grid.provider.AutoMatchZBTempDialog;
import com.drametia.atom.shell.yjba17v2_0.action.Apply2SameZBTempItemAction;
import com.drametia.atom.shell.yjba17v2_0.action.AutoMatchProjectZBTempAction;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

public class FeatureBottomComposite extends HComposite {

	private Button applyBtn;
	private CostItem costItem;
	private SurveyProjectFeatureComposite surveyCom;
	private YJBAProjectDataviewer projectDataViewer;
	private Project project;
	private HButton synFeatureBtn;
	private HButton applySameBtn;

	public FeatureBottomComposite(SurveyProjectFeatureComposite surveyCom, int style, Project project) {
		super(surveyCom, style);
		this.surveyCom = surveyCom;
		this.project = project;
		GridLayoutFactory.fillDefaults().numColumns(5).extendedMargins(0, 0, 0, 5).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		// The same viewer is handed to both template actions.
		this.projectDataViewer = new YJBAProjectDataviewer(surveyCom);
		createArea();
	}

	/**
	 * The apply-survey button is shown only for Project or UnitProject, and the extract button
	 * only for Caption or SpecListing. Apply-to-same is shown for everything except SubProject and
	 * Project, including a null item. exclude is set along with visibility so hidden buttons give
	 * up their grid cell, and layout() then recomputes the bar. The casts rely on GridData having
	 * been applied to each button in createArea.
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		
		boolean applyVisible = (costItem instanceof Project || costItem instanceof UnitProject);
		GridData applyData = (GridData) applyBtn.getLayoutData();
		applyData.exclude = !applyVisible;
		applyBtn.setVisible(applyVisible);
		
		boolean synBtnVisible  = costItem instanceof Caption || costItem instanceof SpecListing;
		GridData synData = (GridData) synFeatureBtn.getLayoutData();
		synData.exclude = !synBtnVisible;
		synFeatureBtn.setVisible(synBtnVisible);
		
		boolean applySameBtnVisible = !(costItem instanceof SubProject) && !(costItem instanceof Project);
		GridData applySameData = (GridData) applySameBtn.getLayoutData();
		applySameData.exclude = !applySameBtnVisible;
		applySameBtn.setVisible(applySameBtnVisible);
		
		layout();
	}

	private void createArea() {
				
		WidgetFactory.createButton(this, "自动匹配模板", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Keep copies of the current features so they can be restored if the dialog is cancelled
				Map<CostItem, GCTZ> costItem2TZMap = new HashMap<>();
				Map<CostItem, String> costItem2TempNameMap = new HashMap<>();
				try {
					// If any clone fails, the handler returns before the action runs, so the
					// project is left unchanged.
					cacheOldGCTZ(project, costItem2TZMap, costItem2TempNameMap);
				} catch (CloneNotSupportedException e1) {
					return;
				}
				
				AutoMatchProjectZBTempAction action = new AutoMatchProjectZBTempAction(projectDataViewer, "");
				// Matching is applied to the whole project before the dialog opens, so the dialog
				// shows results that are already in place. Cancelling therefore has to restore the
				// snapshot.
				action.run(project);
				AutoMatchZBTempDialog dialog = new AutoMatchZBTempDialog(Display.getDefault().getActiveShell(),project);
				if (dialog.open() != Dialog.OK) {
					backTZ(costItem2TZMap, costItem2TempNameMap);
				}
				// Refreshes the view for the current cost item whether the result was kept or
				// restored.
				surveyCom.unitSelectChange(costItem);
			}
			
			// Writes every snapshotted GCTZ back, including null entries, and then every saved
			// template name. Items absent from the maps keep whatever the action set.
			private void backTZ(Map<CostItem, GCTZ> costItem2TZMap, Map<CostItem, String> costItem2TempNameMap) {
				
				if (!CollectionUtil.isMapEmpty(costItem2TZMap)) {
					for (Map.Entry<CostItem, GCTZ> map : costItem2TZMap.entrySet()) {
						CostItem key = map.getKey();
						GCTZ gctz = map.getValue();
						YJBAHelper.setGCTZ(key, gctz);
					}
				}
				
				if (!CollectionUtil.isMapEmpty(costItem2TempNameMap)) {
					for (Map.Entry<CostItem, String> fmap : costItem2TempNameMap.entrySet()) {
						CostItem key = fmap.getKey();
						String tempName = fmap.getValue();
						YJBAHelper.setTempName2CostItem(key, tempName);
					}
				}
			}

			// The project's own GCTZ is cloned only when present, and its template name is not
			// saved. Each unit project saves its template name and a clone of its GCTZ. For a
			// unit-cost project, level-0 captions are then saved; otherwise SpecListings are
			// saved.
			private Map<CostItem, GCTZ> cacheOldGCTZ(Project project, Map<CostItem, GCTZ> costItem2TZMap, Map<CostItem, String> costItem2TempNameMap) throws CloneNotSupportedException {
				GCTZ gctz = project.getGctz();
				if (gctz != null) {
					costItem2TZMap.put(project, (GCTZ) gctz.clone());
				}
				
				List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
				if (CollectionUtil.isEmpty(unitProjects)) {
					return costItem2TZMap;
				}
				
				boolean isUnitCost = project.isUnitCost();
				for (UnitProject unitProject : unitProjects) {
					
					costItem2TempNameMap.put(unitProject, YJBAHelper.getTempName(unitProject));
					GCTZ uniGctz = unitProject.getGctz();
					costItem2TZMap.put(unitProject, (GCTZ) uniGctz.clone());
					
					if (!isUnitCost){
						collectSpecCostFBGCTZ(unitProject, costItem2TZMap, costItem2TempNameMap);
						continue;
					}
					collectUnitCostGCTZ(unitProject, costItem2TZMap, costItem2TempNameMap);
				}
				
				return costItem2TZMap;
			}

			private void collectUnitCostGCTZ(UnitProject unitProject, Map<CostItem, GCTZ> costItem2TZMap, Map<CostItem, String> costItem2TempNameMap) throws CloneNotSupportedException {
				List<GrpListing> grps = unitProject.getChildrenByClass(GrpListing.class);
				if (CollectionUtil.isEmpty(grps)){
					return;
				}
				
				for (GrpListing grpListing : grps) {
					// Only Caption entries among the items that CalcUtil returns for level 0 are
					// snapshotted.
					List<CostItem> lv0Items = CalcUtil.getItems(grpListing, 0);
					if (CollectionUtil.isEmpty(lv0Items)) {
						continue;
					}
					
					for (CostItem costItem : lv0Items) {
						if (!(costItem instanceof Caption)) {
							continue;
						}
						
						Caption cap = (Caption) costItem;
						costItem2TempNameMap.put(cap, YJBAHelper.getTempName(cap));
						GCTZ gctz = cap.getGctz();
						// HashMap accepts null values, so a caption without a GCTZ is recorded as
						// null and is set back to null on restore.
						if (gctz == null) {
							costItem2TZMap.put(cap, null);
						} else {
							costItem2TZMap.put(cap, (GCTZ) gctz.clone());
						}
					}
				}
			}

			private void collectSpecCostFBGCTZ(UnitProject unitProject, Map<CostItem, GCTZ> costItem2TZMap, Map<CostItem, String> costItem2TempNameMap) throws CloneNotSupportedException {
				List<SpecListing> specs = unitProject.getChildrenByClass(SpecListing.class);
				if (CollectionUtil.isEmpty(specs)) {
					return;
				}
				
				for (SpecListing spec : specs) {
					costItem2TempNameMap.put(spec, YJBAHelper.getTempName(spec));
					GCTZ gctz = spec.getGctz();
					costItem2TZMap.put(spec, (GCTZ) gctz.clone());
				}
			}
		});
		
		applySameBtn = WidgetFactory.createButton(this, "应用特征到相同模板", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Does nothing until both a cost item and a project are available.
				if (costItem == null || project == null) {
					return;
				}
				
				Apply2SameZBTempItemAction action = new Apply2SameZBTempItemAction(projectDataViewer, "");
				action.run(project, costItem);
			}
		});
		GridDataFactory.fillDefaults().applyTo(applySameBtn);
		
		synFeatureBtn = WidgetFactory.createButton(this, "自动提取分部特征", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Asks the user to confirm first, because extraction overwrites feature content
				// that has already been set.
				if (!DialogAssistant.openConfirm("自动提取分部特征会覆盖已设置的备案特征内容，是否继续?")) {
					return;
				}
				
				// The cost item here is a Caption or SpecListing, since setCostItem shows this
				// button only for those types.
				YJBASynFeatureUtil.synFeature(costItem);
				surveyCom.refreshData();
			}
		});
		GridDataFactory.fillDefaults().applyTo(synFeatureBtn);
		
		// Built directly as an HButton rather than through WidgetFactory. It still gets GridData,
		// because setCostItem casts its layout data.
		applyBtn = new HButton(this, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(applyBtn);
		applyBtn.setText("应用工程概况值");
		applyBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Asks for confirmation because applying survey values overwrites feature content
				// that has already been set. The button is visible only for Project or UnitProject
				// cost items.
				if (!DialogAssistant.openConfirm("应用工程概况值会覆盖已设置备案特征内容，是否继续?")) {
					return;
				}
				
				YJBAHelper.applySurveyToGCTZ(costItem);
				surveyCom.refreshData();
			}
		});
		
	}

}
