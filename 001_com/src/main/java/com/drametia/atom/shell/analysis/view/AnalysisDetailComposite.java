/*
 * Builds a read-only detail form for one Quota and fills it on demand. The constructor lays out
 * six label and text pairs in a six-column grid, so they wrap into two rows of three pairs.
 * initDataForComposite stores the quota, copies its fields into the text boxes through
 * setEntity2Control, and then redraws them. The quota field is the state these steps share.
 */
package com.drametia.atom.shell.analysis.view;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AnalysisDetailComposite extends Composite{

	private Quota quota;
	private Text txtCode;
	private Text txtName;
	private Text txtQty;
	private Text txtPrice;
	private Text txtTotal;

	private Text txtFallEffectItems;

	private Composite detailComposite;

	public AnalysisDetailComposite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout());
		createMaintain(this);
	}

	private void createMaintain(Composite _composite){
		detailComposite = new Composite(_composite,SWT.NONE);
		detailComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Six columns hold three label/text pairs per row. Labels take no extra space, while each
		// text box grabs horizontal space, so the three boxes share spare width evenly. A zero
		// margin height keeps the form flush with its container at top and bottom.
		GridLayout maintainlayout=new GridLayout(6, false);
		maintainlayout.marginHeight = 0;
		detailComposite.setLayout(maintainlayout);

		/*组件1行*/
		Label lable = new Label(detailComposite, SWT.NONE);
		lable.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable.setText("编码：");

		txtCode = new Text(detailComposite,SWT.BORDER);
		txtCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Every box is display-only, so its text changes only through setEntity2Control.
		txtCode.setEditable(false);

		Label lable1 = new Label(detailComposite, SWT.NONE);
		lable1.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable1.setText("名    称：");

		txtName = new Text(detailComposite,SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setEditable(false);

		Label lable2 = new Label(detailComposite, SWT.NONE);
		lable2.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable2.setText("工程量：");

		txtQty = new Text(detailComposite,SWT.BORDER);
		txtQty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtQty.setEditable(false);
		
		/*组件2行*/
		Label lable3 = new Label(detailComposite, SWT.NONE);
		lable3.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable3.setText("单价：");

		txtPrice = new Text(detailComposite,SWT.BORDER);
		txtPrice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPrice.setEditable(false);

		Label lable4 = new Label(detailComposite, SWT.NONE);
		lable4.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable4.setText("降效条件：");

		txtFallEffectItems = new Text(detailComposite,SWT.BORDER);
		txtFallEffectItems.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtFallEffectItems.setEditable(false);

		Label lable5 = new Label(detailComposite, SWT.NONE);
		lable5.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		lable5.setText("合  价：");

		txtTotal = new Text(detailComposite,SWT.BORDER);
		txtTotal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTotal.setEditable(false);

	}

	/**
	 * A null quota leaves every box with the text it already had, so passing null does not clear
	 * the form. Null code, name and display strings become empty text, while quantity, price and
	 * total are formatted by StringUtil.formatDoubleValue.
	 */
	private void setEntity2Control(){
		if(quota != null){
			txtCode.setText(quota.getCode() == null ? "" : quota.getCode());
			txtName.setText(quota.getName() == null ? "" : quota.getName());
			txtQty.setText(StringUtil.formatDoubleValue(quota.getQty()));
			txtPrice.setText(StringUtil.formatDoubleValue(quota.getPrice()));
			txtTotal.setText(StringUtil.formatDoubleValue(quota.getTotal()));
			txtFallEffectItems.setText(quota.getFallEffectDiplay()==null?"":quota.getFallEffectDiplay());
		}
	}

	/**
	 * Order matters here, because the quota must be stored before setEntity2Control reads it.
	 * Afterwards only the Text children of the grid are redrawn, since the labels never change.
	 */
	public void initDataForComposite(Quota quota){
		setQuota(quota);
		setEntity2Control();
		Control[] allControls = detailComposite.getChildren();
		if(allControls== null) return ;
		for(Control control : allControls){
			if(control != null && control instanceof Text){
				control.redraw();
			}
		}
	}




	/***************get set 属性*****************/
	public Quota getQuota(){
		return quota;
	}
	/**
	 * Only stores the quota. The boxes are not updated until setEntity2Control runs through
	 * initDataForComposite.
	 */
	public void setQuota(Quota quota){
		this.quota=quota;
	}
}
