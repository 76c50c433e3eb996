/*
 * Shows a dialog where the user enters by what percentage the quota construction period is
 * shortened. On every edit it computes the matching fee rate through CostQuotaUtil and puts it in
 * a read-only field. On OK the rate is written to the FeeRateDictOption and applied to the project
 * as the SDGCF single fee rate through BatchSetSingleFeeRate. The project is then recalculated,
 * and the entered percentage is saved under the SDGCF_FEE project parameter so the next opening
 * starts from it.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.feerate.service.BatchSetSingleFeeRate;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SDGCFDialog extends CommonDialog{
	
	private Project project;
	private HText txtFeeRate;
	private HText txtFee;
	
	private FeeRateDictOption option;
	
	private String TIPS = "注：定额工期缩短不能超过100%";
	private Label lblTip;

	public SDGCFDialog(Shell parentShell, Project project, FeeRateDictOption option) {
		super(parentShell);
		this.project = project;
		this.option = option;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(3, false);
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("较定额工期缩短");
		this.txtFee  = WidgetFactory.createText(container, "",SWT.BORDER |SWT.RIGHT);
		lbl = new Label(container, SWT.NONE);
		lbl.setText("%");

		// This listener uses txtFeeRate and lblTip, which are only created further down, so no
		// text change may fire it before they exist.
		EventUtil.addDigitKeyListener(this.txtFee);
		this.txtFee.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				HText txt = (HText)(Object)e.widget;
				// Empty input resets the rate to 0.0 and clears the tip.
				if(StringUtil.isStringEmptyOrNull(txt.getText())){
					txtFeeRate.setText("0.0");
					lblTip.setText("");
					return;
				}
				Double value = Double.valueOf(txt.getText());
				// At 100 or more no rate is computed; the rate is forced to 0.0 and the limit tip
				// is shown.
				if(value >= 100){
					txtFeeRate.setText("0.0");
					lblTip.setText(TIPS);
					return;
				}
				// When is17CostQuota holds and the value is 20 or less, a tip is added but the
				// rate is still computed. This tip stays if the value later rises above 20, until
				// the field empties or reaches 100.
				if(CostQuotaUtil.is17CostQuota(project) && value <= 20){
					lblTip.setText("甲乙双方协商确定的费率可到批量设置费率功能中设置。");
				}
				double rate = CostQuotaUtil.calcSDGCFRate(txt.getText());
				txtFeeRate.setText(StringUtil.formatDoubleValue(rate));
			}
			
		});
		this.txtFee.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		lbl = new Label(container, SWT.NONE); 
		lbl.setText("缩短定额工期增加费率");
		this.txtFeeRate = WidgetFactory.createText(container, "",SWT.BORDER | SWT.RIGHT);
		this.txtFeeRate.setEditable(false);
		this.txtFeeRate.setText("0.0");
		this.txtFeeRate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lbl = new Label(container, SWT.NONE);
		lbl.setText("%");
		
		// The hint label tests the view's active project, while the tips in the listener test the
		// dialog's own project.
		Project activeProject = ProjectViewUtils.getActiveProject();
		if(CostQuotaUtil.is17CostQuota(activeProject)){
			Label label = new Label(container,SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true,true, 2, 1));
			label.setForeground(ColorUtils.COLOR_BLUE);
			label.setText("较定额工期缩短比例≤20%，甲乙双方协商确定。\n"
					+ "注：工期缩短每超过不足1%,按1%计算。");
		}
		
		lblTip = new Label(container, SWT.NONE);
		lblTip.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, true, 2, 1));
		lblTip.setForeground(ColorUtils.COLOR_RED);
		//重复计算时设置最后使用的费用
		String last = project.getProjectParam().getStringParam("SDGCF_FEE","0");
		// Only numeric saved values are restored. setText fires the modify listener, so the rate
		// field is filled when the dialog opens. selectAll lets the first keystroke replace the
		// old value.
		if(NumberUtil.isDouble(last)){
			txtFee.setText(last);
			txtFee.selectAll();
		}
		
		return container;
	}

	@Override
	protected void okPressed() {
		// The option takes the rate read back from the read-only field, so the stored rate matches
		// what the user saw.
		option.setValue(Double.valueOf(StringUtil.null2String0(txtFeeRate.getText())));
		applySDGCFRate();
		project.getProjectParam().setStringParam("SDGCF_FEE",txtFee.getText());
		super.okPressed();
	}
	
	/**
	 * Recalculation follows the batch set so project results reflect the new SDGCF rate.
	 */
	private void applySDGCFRate() {
		BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate("SDGCF", txtFeeRate.getText(),true);
		bssfr.execute(this.project);
		this.project.calc();//费率修改后计算一次
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(350, 220);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("计算缩短工期费率");
		super.configureShell(newShell);
	}
}
