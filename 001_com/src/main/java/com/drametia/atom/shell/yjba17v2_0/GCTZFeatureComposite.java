/*
 * Shows a project tree beside the feature grid of the selected unit and checks whether the
 * project's feature data is complete. The project's features are built before any widget is made.
 * The tree, parented to sashMain, reports selections through unitSelectChange, which loads that
 * unit's GCTZ into the grid, and the grid's refresh and reSetInput call refreshData to redraw the
 * tree. validate combines the tree's template check with a scan of every feature item in the
 * project.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GCTZFeatureComposite extends HComposite implements IYJBAUnitSelectListener{
	
	public HSimpleSashForm sashMain;
	public ProjectFeatureComposite cmpUnitFeature;
	public Project project;
	public YJBAProjectTreeComposite treeComp;
	
	public GCTZFeatureComposite(Composite parent,Project project) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.project = project;
		YJBAHelper.buildProjectGCTZ(project);
		
		sashMain = new HSimpleSashForm(this, SWT.LEFT | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashMain);
		
		// sashMain must exist first because the tree is created inside it.
		treeComp = createTreeCom(project);
		GridDataFactory.fillDefaults().grab(false, true).applyTo(treeComp);
		
		cmpUnitFeature = new ProjectFeatureComposite(sashMain,this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(cmpUnitFeature);
		
		// Splits the width 2:3 between tree and feature grid.
		sashMain.setWeights(new int[]{2, 3});
		// Runs last, so both panes exist when the initial tree selection is set.
		treeComp.iniTreeSelection();
	}
	
	public YJBAProjectTreeComposite createTreeCom(Project project) {
		return new YJBAProjectTreeComposite(sashMain,this,project);
	}

	@Override
	public void unitSelectChange(CostItem costItem) {
		// The cost item is handed on before the input, null included; no selection or a SubProject
		// clears the grid, other items show their GCTZ, or an empty list when none is found.
		cmpUnitFeature.setCostItem(costItem);
		if(costItem == null || costItem instanceof SubProject){
			cmpUnitFeature.setInput(null, null);
		}else{
			List<GCTZ> gctzs = new ArrayList<>();
			GCTZ gctz = YJBAHelper.getGCTZ(costItem);
			if(gctz != null){
				gctzs.add(gctz);
			}
			cmpUnitFeature.setInputList(null, gctzs);
		}
	}
	
	/**
	 * Feature names whose content may stay empty.
	 */
	public static final Set<String> ALLOWNONETZXM = CollectionUtil.createSet(new String[]{"备注","其他"});
	
	/**
	 * 特征项是否必填（备注、其他允许为空）
	 */
	public static boolean isNeed(TZXM tzxm){
		return !ALLOWNONETZXM.contains(tzxm.getTzmc());
	}
	
	/**
	 * 指标模板均已选择且必填特征项均已填写
	 * 
	 * @return
	 */
	public boolean validate() {
		// True only with no empty indicator template in the tree and every required item filled.
		if(treeComp.hasZBTempEmpty() ||!isAllTZXMFill()){
			return false;
		}
		return true;
	}

	public boolean isAllTZXMFill() {
		// Scans the feature groups of the whole project, not only the selected unit; with no items
		// the result is true.
		List<GCTZ> gctzs = YJBAHelper.collectAllTZS(project);
		List<TZXM> tzxms =  collectTzxms(gctzs);
		for (TZXM tzxm : tzxms) {
			if (!isNeed(tzxm)) {
				continue;
			}
			if (StringUtil.isStringEmptyOrNull(tzxm.getTznr())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flattens the groups' items into one list, keeping group order.
	 */
	public static List<TZXM> collectTzxms(List<GCTZ> gctzs) {
		List<TZXM> tzxms = new ArrayList<TZXM>();
		for (GCTZ gctz : gctzs) {
			tzxms.addAll(gctz.getTzxms());
		}
		return tzxms;
	}
	/**
	 * Redraws the tree, e.g. after the feature grid refreshes and calls back this listener.
	 */
	@Override
	public void refreshData() {
		treeComp.getGridTreeViewer().refresh();
	}
}
