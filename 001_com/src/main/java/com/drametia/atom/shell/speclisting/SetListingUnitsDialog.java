/*
 * Asks the user to pick a unit for a listing item from the units ListingUtil gives for the model.
 * The dialog also shows the item's measurement rule as read-only text fetched from
 * IListingService. On OK the chosen unit is written to the listing model. A checkbox in the button
 * bar then decides whether project parameters remember that unit under the listing number or drop
 * the key.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SetListingUnitsDialog extends CommonDialog {

	// 当前清单的单位list
	private List<String> units;
	// 当前清单
	private ListingDataModel listingModel;
	// 是否之后不再提醒的复选框
	private Button btnSameChoose;
	// button 控件
	private List<Button> buttons;
	
	private Project project;
	//清单基本接口
	private IListingService listingService;
	
	public SetListingUnitsDialog(Shell parentShell, ListingDataModel listingModel,
			Project project) {
		super(parentShell);
		this.listingModel = listingModel;
		// Units are computed once here. createUnitCmp selects the first button unconditionally, so
		// this list needs at least one entry.
		units = ListingUtil.getListingUnits(listingModel);
		this.project = project;
		// The service is created in the constructor so it exists before createDialogArea asks it
		// for the measurement rule name.
		initQueryService();
	}

	private void initQueryService(){
		listingService=ServiceFactory.createService(IListingService.class);
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);
		
		createUnitCmp(container);
		createMeasureRuleComposite(container);
		
		return container;
	}
	/**
	 * 创建计算规则区域
	 * @param parent
	 */
	private void createMeasureRuleComposite(Composite parent){
		Group grpMeasureRule=new Group(parent,SWT.NONE);
		grpMeasureRule.setText("计算规则");
		GridLayout glMeasureRule=new GridLayout();
		glMeasureRule.marginWidth=2;
		glMeasureRule.marginHeight=2;
		grpMeasureRule.setLayout(glMeasureRule);
		grpMeasureRule.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The rule is looked up by the listing definition and the listing number, then passed
		// through getStringWhetherNull before display.
		String measureRuleName=listingService.getMeasureRuleName(listingModel.getListingDef(), listingModel.getNumber());
		HText txtMeasureRule=new HText(grpMeasureRule,SWT.MULTI|SWT.WRAP|SWT.BORDER|SWT.V_SCROLL);
		txtMeasureRule.setText(StringUtil.getStringWhetherNull(measureRuleName));
		txtMeasureRule.setEditable(false);
		txtMeasureRule.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		Composite composite = new Composite(parent,SWT.NONE);
		
		GridLayout glComposite = new GridLayout(3,false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnSameChoose = new Button(composite, SWT.CHECK);
		btnSameChoose.setText("该清单不再提醒");
		// Checked by default, so OK stores the chosen unit for this listing unless the user
		// unchecks it.
		btnSameChoose.setSelection(true);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	private void createUnitCmp(Composite parent) {
		Composite noticeCmp = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 5;
		noticeCmp.setLayout(layout);
		noticeCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblCode = new Label(noticeCmp, SWT.NONE);
		lblCode.setText("请选择清单单位：");
		lblCode.setFont(ResourceManager.getFont("宋体", 12, SWT.NONE));

		Composite cmpUnits = new HComposite(noticeCmp, SWT.NONE);
		cmpUnits.setLayoutData(new GridData(GridData.FILL_BOTH));
		layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 4;
		cmpUnits.setLayout(layout);
		// Set after setLayout on the same layout object, so it still takes effect at the next
		// layout pass.
		layout.horizontalSpacing = 20;

		if (buttons == null) {
			buttons = new ArrayList<Button>();
		}
		// One radio button per unit in a four-column grid. Example: five units fill one row of
		// four and wrap the fifth onto a second row.
		for (int i = 0; i < units.size(); i++) {
			Button button = new Button(cmpUnits, SWT.RADIO);
			button.setText(units.get(i));
			button.setFont(ResourceManager.getFont("宋体", 12, SWT.BOLD));
			buttons.add(button);
		}
		buttons.get(0).setSelection(true);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if(listingModel==null){
			newShell.setText("请选择清单单位");
		}else{
			newShell.setText(String.format("设置清单【%s　%s】单位", listingModel.getNumber(), listingModel.getName()));
		}
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 280);
	}
	@Override
	protected void okPressed() {
		//获取选择项
		for(Button button:buttons){
			if (button.getSelection()){
				listingModel.setUnit(button.getText());
				break;
			}
		}
		IProjectParam parm = project.getProjectParam();
		// The parameter key is the listing number and the value is the unit just set on the model.
		// Unchecking removes any earlier stored choice for that number.
		if (btnSameChoose.getSelection()) {
			parm.setStringParam(listingModel.getNumber(),
					listingModel.getUnit());
		} else {
			parm.clearKey(listingModel.getNumber());
		}
		super.okPressed();
	}
}
