/*
 * Panel that holds one SecondCalcAreaContentComposite and fills the available area. okPressed runs
 * validation first and shows the error message if there is one. Only on success does it
 * recalculate, set the model's calc type to CALC_B and save the inner composite's parameters. The
 * boolean result tells the caller whether the values were accepted.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;

public class LowestBidRightHComposite extends HComposite{
	
	private Project project;
	private ProjectBidModel projectBidModel;
	private SecondCalcAreaContentComposite secondComComposite;
	
	public LowestBidRightHComposite(Composite parent, int style,Project project,ProjectBidModel projectBidModel) {
		super(parent, style);
		
		this.project = project;
		this.projectBidModel = projectBidModel;
		
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		
		createContentArea();
	}
	
	private void createContentArea() {
		secondComComposite = new SecondCalcAreaContentComposite(this, 0, project);
	}

	private boolean doCalc(){
		return calcSecond();
	}
	
	protected boolean calcSecond() {
		// An empty message means validation passed, so the result is recalculated.
		String errorMessage = secondComComposite.validate();
		if(StringUtil.isEmpty(errorMessage)){
			secondComComposite.calc();
		}else{
			DialogAssistant.openInfomation(errorMessage);
			return false;
		}
		
		return true;
	}

	public boolean okPressed(){
		
		 // On failure the method returns before the calc type is set or anything is saved, so the
		 // model is left unchanged.
		 if(!doCalc()){
			return false;
		}
		//设置计算模式
		projectBidModel.setCalcType(ProjectBidModel.CalcType.CALC_B);
		//进行参数信息保存
		secondComComposite.saveProjectBidModel();
		return true;
	}
}
