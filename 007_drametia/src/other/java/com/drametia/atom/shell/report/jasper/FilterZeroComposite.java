/*
 * Check-box panel of zero-value report filters. Each box writes "True" or "False" into
 * GlobalParams under its own key. A select-all box is checked only when comboCounts, the number of
 * checked boxes, equals comboTotal. comboTotal is 6 when the active project uses quota pricing and
 * 8 otherwise; in quota mode the two listing boxes are disabled and left out of the count. The
 * unit-total box also registers or unregisters ZeroCostReportDSFilter with
 * ReportDataFilterFactory. refreashBtn re-reads all of this state for the current active project.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.ReportDataFilterFactory;
import com.drametia.mole.reportctrl.datasource.ZeroCostReportDSFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * 报表0值过滤选项
 *
 */

public class FilterZeroComposite {
	
	//全选按钮
	private Button globalButton;

	private Button costfiltButton;
	private Button fxfiltButton;
	private Button lpfiltButton;
	private Button lqfiltButton;
	private Button qpfiltButton;
	private Button qqfiltButton;

	private Button btnUnitTotalZero;

	//定义材料按钮
	private Button clqtyFiltButton;
	
	//过滤器按钮列表
	private final List<Button> buttons = new ArrayList<Button>();
	/**
	 * initBtnState increments this count for each box it reads as checked. changeFiltState adds or
	 * subtracts one on each toggle. It must stay equal to the number of checked boxes in buttons
	 * for the select-all state to be right.
	 */
	private int comboCounts = 0;  //已勾选的过滤器数
	private boolean isQuota;
	private int comboTotal;
	
	public FilterZeroComposite(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns =1;
		group.setLayout(layout);
		
		// This must run before createMainCmp, because isQuota decides whether the listing boxes
		// are disabled or read from parameters.
		initComboTotal();
		this.createSelectAllCmp(group);
		this.createMainCmp(group);
		// When the select-all box was built, no filter boxes had been counted yet. It is checked
		// again here, after createMainCmp has set comboCounts.
		globalButton.setSelection(comboCounts == comboTotal);
	}

	private void createSelectAllCmp(Composite parent){
		Composite cmpbar = new Composite(parent, SWT.NONE);
		cmpbar.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 5;
		layout.numColumns = 1;
		cmpbar.setLayout(layout);
		
		globalButton = new Button(cmpbar, SWT.CHECK);
		globalButton.setText("全选/全不选");
		globalButton.setLayoutData(
				new GridData(SWT.LEFT, SWT.END, true, true));
		globalButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				boolean tag = false;
				if(globalButton.getSelection()){
					tag = true;
				}else{
					tag = false;
				}
				for(Button button : buttons){
					// Disabled boxes are skipped, so in quota mode the two listing boxes keep
					// their unchecked state. Boxes already in the target state are also skipped,
					// so changeFiltState does not count them twice.
					if(button.isEnabled() && button.getSelection() != tag){
						button.setSelection(tag);
						// SWT's setSelection sends no event, so the Selection event is fired by
						// hand. That runs the box's own listener, which persists the key, adjusts
						// comboCounts and may reset the select-all box. This is why the select-all
						// box is set again after the loop.
						button.notifyListeners(SWT.Selection, new Event());
					}
					
				}
				
				//保证最后同步。
				globalButton.setSelection(tag);
				
			}
		});
		
		//判断是否需要勾选
		if(comboCounts == comboTotal){
			globalButton.setSelection(true);
		}else{
			globalButton.setSelection(false);
		}
		
	}
	
	private void createMainCmp(Composite parent){
		Composite comp = new Composite(parent, SWT.None);
		comp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout glthis = new GridLayout(2, false);
		comp.setLayout(glthis);
		
		//单位工程合价为零
		btnUnitTotalZero = WidgetFactory.createCheckButton(comp, "单位工程合价为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);

				// Only this box touches ReportDataFilterFactory. initBtnState sets just the
				// selection, so building the panel neither registers nor unregisters the filter.
				if(btnUnitTotalZero.getSelection()){
					//注册过滤器
					ReportDataFilterFactory.registerFilter(ZeroCostReportDSFilter.class);
				}else{
					//反注册过滤器
					ReportDataFilterFactory.unRegisterFilter(ZeroCostReportDSFilter.class);
				}
			}
		});
		initBtnState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);
		
		//专业分部合价为零
		fxfiltButton = WidgetFactory.createCheckButton(comp, "专业分部合价为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
			}
		});	
		initBtnState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
		
		//清单单价为零
		lpfiltButton = WidgetFactory.createCheckButton(comp, "清单单价为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
			}
		});	
		// In quota mode this box is unchecked, disabled, not counted and never added to buttons.
		// That leaves six counted boxes to match comboTotal.
		if(isQuota){
			lpfiltButton.setSelection(false);
			lpfiltButton.setEnabled(false);
		}else{
			initBtnState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
		}
		
		//清单用量为零
		lqfiltButton = WidgetFactory.createCheckButton(comp, "清单用量为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
			}
		});	
		if(isQuota){
			lqfiltButton.setSelection(false);
			lqfiltButton.setEnabled(false);
		}else{
			initBtnState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
		}
		
		//定额单价为零
		qpfiltButton = WidgetFactory.createCheckButton(comp, "定额单价为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_QUOTA_PRICE", qpfiltButton);
			}
		});	
		initBtnState("REPORT_FILTER_QUOTA_PRICE", qpfiltButton);
		
		//定额用量为零
		qqfiltButton = WidgetFactory.createCheckButton(comp, "定额用量为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_QUOTA_QTY", qqfiltButton);
			}
		});	
		initBtnState("REPORT_FILTER_QUOTA_QTY", qqfiltButton);
		
		//材料市场价为零
		clqtyFiltButton = WidgetFactory.createCheckButton(comp, "材料市场价为零",new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_MATERIAL_PRICE", clqtyFiltButton);
			}
		});	
		initBtnState("REPORT_FILTER_MATERIAL_PRICE", clqtyFiltButton);
		
		//费用项合价为零
		costfiltButton = WidgetFactory.createCheckButton(comp, "费用项合价为零", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_COSTITEM_TOTAL", costfiltButton);
			}
		});	
		initBtnState("REPORT_FILTER_COSTITEM_TOTAL", costfiltButton);
	}
	
	/*
	 * 检查状态是定额模式(6个)还是清单模式(8个)。
	 * 如果是定额模式，则需要去掉"清单单价为零"和"清单用量为零".
	 * 如果相反，则需要增加。
	 */
	private void initComboTotal() {
		
		isQuota = ProjectHelperManager.getInstance().getActiveProject().isQuotaPricingType();
		if(isQuota){
			comboTotal = 6;
		}else{
			comboTotal = 8;
		}
		
	}
	
	/*
	 * 当过滤器复选框状态改变时，把各个过滤器状态记录到全局参数中
	 */
	private void changeFiltState(String key, Button button){
		// Example: in quota mode with five of six boxes checked, checking the sixth raises
		// comboCounts to 6, which equals comboTotal, so the select-all box becomes checked. Every
		// call also marks the active view dirty.
		GlobalParams params = GlobalParams.getParams();
		if(button.getSelection()){
			params.setProperty(key,"True");
			
			//如果是费用项，则需要特别标识。
			if(key.equals("REPORT_FILTER_COSTITEM_TOTAL")){
				// PrintCons.filt is set to the opposite of the cost-item box: false when it is
				// checked and true when it is not.
				PrintCons.filt = false;
			}
			
			comboCounts++;
		}else{
			params.setProperty(key,"False");
			
			//如果是费用项，则需要特别标识。
			if(key.equals("REPORT_FILTER_COSTITEM_TOTAL")){
				PrintCons.filt = true;
			}
			
			comboCounts--;
		}
		
		//判断是否需要勾选
		if(comboCounts == comboTotal){
			globalButton.setSelection(true);
		}else{
			globalButton.setSelection(false);
		}
		
		ProjectViewUtils.setActiveDirty(true);
	}
	
	/*
	 * 根据全局参数中各个过滤器状态，初始化过滤器选中状态
	 */
	private void initBtnState(String key, Button button){
		GlobalParams params = GlobalParams.getParams();
		// Each of the eight filter keys is first written back with the value the one-argument
		// getBoolParam returns. The read with default true below therefore sees those written
		// values.
		filterDefaultSelection(params);
		boolean paramValue = params.getBoolParam(key,true);
		if(paramValue)
			comboCounts++;
		button.setSelection(paramValue);
		buttons.add(button);
	}
	
	/**
	 * Called once per initBtnState call, so it rewrites all eight keys again for every box read.
	 */
	private void filterDefaultSelection(GlobalParams params) {
		//定额单价为零
		params.setBoolParam("REPORT_FILTER_QUOTA_PRICE", params.getBoolParam("REPORT_FILTER_QUOTA_PRICE"));
		//定额用量为零
		params.setBoolParam("REPORT_FILTER_QUOTA_QTY", params.getBoolParam("REPORT_FILTER_QUOTA_QTY"));
		//清单单价为零
		params.setBoolParam("REPORT_FILTER_LISTING_PRICE", params.getBoolParam("REPORT_FILTER_LISTING_PRICE"));
		//单位工程合价为零
		params.setBoolParam("REPORT_FILTER_UNIT_TOTAL", params.getBoolParam("REPORT_FILTER_UNIT_TOTAL"));
		//清单用量为零
		params.setBoolParam("REPORT_FILTER_LISTING_QTY", params.getBoolParam("REPORT_FILTER_LISTING_QTY"));
		//专业分部合价为零
		params.setBoolParam("REPORT_FILTER_SPECLISTING_TOTAL", params.getBoolParam("REPORT_FILTER_SPECLISTING_TOTAL"));
		//费用项合价为零
		params.setBoolParam("REPORT_FILTER_COSTITEM_TOTAL", params.getBoolParam("REPORT_FILTER_COSTITEM_TOTAL"));
		//材料市场价为零
		params.setBoolParam("REPORT_FILTER_MATERIAL_PRICE", params.getBoolParam("REPORT_FILTER_MATERIAL_PRICE"));
	
	}

	/**
	 * Returns early if the listing boxes have not been created yet. Otherwise it recomputes
	 * comboTotal, then rebuilds comboCounts and buttons from scratch so both describe the current
	 * project's mode.
	 */
	public void refreashBtn() {
		if(lpfiltButton==null||lqfiltButton==null){
			return;
		}
		initComboTotal();

		comboCounts = 0;
		buttons.clear();

		isQuota = ProjectHelperManager.getInstance().getActiveProject().isQuotaPricingType();
		if(isQuota){
			lpfiltButton.setSelection(false);
			lqfiltButton.setSelection(false);
			// These calls persist "False" for both listing keys and take comboCounts from 0 to -2.
			// The reset to 0 just below stops the disabled pair from affecting the count.
			changeFiltState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
			changeFiltState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
			//这两项已禁用，不计入勾选数
			comboCounts = 0;
			lpfiltButton.setEnabled(false);
			lqfiltButton.setEnabled(false);
		}else{
			lpfiltButton.setEnabled(true);
			lqfiltButton.setEnabled(true);
			initBtnState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
			initBtnState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
		}
		// The other six boxes are re-read in every mode. This re-adds them to buttons and adds one
		// to comboCounts for each one stored as true.
		initBtnState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);
		initBtnState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
		initBtnState("REPORT_FILTER_QUOTA_PRICE", qpfiltButton);
		initBtnState("REPORT_FILTER_QUOTA_QTY", qqfiltButton);
		initBtnState("REPORT_FILTER_MATERIAL_PRICE", clqtyFiltButton);
		initBtnState("REPORT_FILTER_COSTITEM_TOTAL", costfiltButton);

		//判断是否需要勾选
		if(comboCounts == comboTotal){
			// Example: outside quota mode with all eight keys stored true, comboCounts reaches 8,
			// which equals comboTotal, so the select-all box is checked.
			globalButton.setSelection(true);
		}else{
			globalButton.setSelection(false);
		}
	}
	
}
