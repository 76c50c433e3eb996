/*
 * Builds the scrolling content pane of the project parameter dialog. It stacks one titled section
 * per parameter group, keeps a reference to the editor inside each section, and exposes those
 * editors through getters. Each section is appended to the inherited listComps list in display
 * order. The audit section is built only for a project in auditing, so its getter can return null.
 * A blank filler composite ends the stack, and its height comes from the last section.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.setting.AbstractSettingContentCompusite;
import com.drametia.basic.ui.setting.ISettingDialogContant;
import com.drametia.basic.ui.setting.SettingContentItemCompusite;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.util.ArrayList;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 设置对话框Composite容器
 * 
 *
 */
public class ParamConfigContentComposite extends AbstractSettingContentCompusite {


	private Project project;
	//计算参数
	private CalcTabComposite calcComposite;
	//全局参数
	private GlobalTabComposite globaComposite;
	//工程量精度
	private QtyPrecisionComposite qtyPrecisionComposite;
	//显示设置:
	private ShowSettingComposite showSettingComposite;

	//审核精度
	private PrecisionComposite auditPreComposite;


	

	public ParamConfigContentComposite(Composite parent, int style,Project project) {
		super(parent, style, false);
		
		// This must be set before createContent below, because every section constructor receives
		// it.
		this.project=project;
		// One column stacks the sections vertically, with margins of 0 left, 10 right and 5 top
		// and bottom.
		GridLayoutFactory.fillDefaults().numColumns(1).extendedMargins(0, 10, 5, 5).applyTo(this);
		
		createContent();
	}

	@Override
	protected void createContent() {
		// The list is recreated here, so it holds only the sections from this pass, in the order
		// of the create calls.
		listComps = new ArrayList<>();
		Composite parent = getContent();
		
		createCalcComposite(parent);
		
		createGlobalComposite(parent);
		
		createShowSettingComposite(parent);
		
		createQtyComposite(parent);
		
		// This section is added last, and only for a project in auditing; otherwise the quantity
		// section is the last list element.
		createAuditQtyComposite(parent);
		
		Composite blankCom = WidgetFactory.createComposite(parent, SWT.NONE);
		blankCom.setBackground(ISettingDialogContant.colorDialogBG);
		
		// The filler height is scaleSize(550) minus the last section's preferred height minus 15.
		// If scaleSize gives 550 and that section wants 200, the hint is 335. At least four
		// sections precede this, so the list is never empty here.
		GridDataFactory.fillDefaults()
			.hint(SWT.DEFAULT, DPIScaleUtils.scaleSize(550)
							- ((SettingContentItemCompusite) listComps.get(listComps.size()-1)).computeSize(SWT.DEFAULT, SWT.DEFAULT).y - 15)
			.applyTo(blankCom);
		
	}

	
	/**
	 * 创建审核工程量界面：
	 * @param parent
	 */
	private void createAuditQtyComposite(Composite parent) {
		// For a project that is not in auditing, nothing is built and auditPreComposite stays
		// null.
		if(project.isInAuditing()) {
			ParamAuditPrecisionComposite auditPrecisionComposite = 
					new ParamAuditPrecisionComposite(parent, project);
			listComps.add(auditPrecisionComposite);
			auditPreComposite = 
					auditPrecisionComposite.getAuditPreisionComposite().getAuditPreComposite();
		}
	}

	/**
	 * 创建工程量精度界面：
	 * @param parent
	 */
	private void createQtyComposite(Composite parent) {
		ParamConfigQtyComposite qtyComposite = new ParamConfigQtyComposite(parent, project);
		
		listComps.add(qtyComposite);
		qtyPrecisionComposite = qtyComposite.getQtyPrecisionComposite();
	}

	/**
	 * 创建显示设置界面：
	 * @param parent
	 */
	private void createShowSettingComposite(Composite parent) {
		ParamConfigshowSettingComposite settingComposite = new ParamConfigshowSettingComposite(parent, project);
		
		listComps.add(settingComposite);
		showSettingComposite =  settingComposite.getShowSettingComposite();
	}

	/**
	 * 创建全局参数界面：
	 * @param parent
	 */
	private void createGlobalComposite(Composite parent) {
		ParamConfigGlobalComposite globalTabComposite = new ParamConfigGlobalComposite(parent, project);
		
		listComps.add(globalTabComposite);
		globaComposite = globalTabComposite.getGlobalTabComposite();
	}


	
	

	/**
	 * 创建计算参数界面
	 * @param parent
	 */
	
	private void createCalcComposite(Composite parent){
		PrecisionCalcTabComposite calcTabComposite = new PrecisionCalcTabComposite(parent, project);
		listComps.add(calcTabComposite);
		calcComposite = calcTabComposite.getCalcTabComposite();
	}


	
	
	public CalcTabComposite getCalcComposite() {
		return calcComposite;
	}

	/**
	 * This replaces only the cached reference; the section on screen is unchanged.
	 */
	public void setCalcComposite(CalcTabComposite calcComposite) {
		this.calcComposite = calcComposite;
	}

	public GlobalTabComposite getGlobaComposite() {
		return globaComposite;
	}

	public void setGlobaComposite(GlobalTabComposite globaComposite) {
		this.globaComposite = globaComposite;
	}

	



	public QtyPrecisionComposite getQtyPrecisionComposite() {
		return qtyPrecisionComposite;
	}





	public ShowSettingComposite getShowSettingComposite() {
		return showSettingComposite;
	}

	
	public PrecisionComposite getAuditPreComposite() {
		return auditPreComposite;
	}


	
}
