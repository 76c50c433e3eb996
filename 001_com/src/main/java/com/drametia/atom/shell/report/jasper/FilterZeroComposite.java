/*
 * Builds a panel of check boxes that choose which zero-valued rows are left out of reports, with a
 * select-all box above them. Each box is tied to a key in GlobalParams: initBtnState reads the
 * stored flag when the box is set up, and changeFiltState writes "True" or "False" back when the
 * user toggles it. comboCounts tracks how many registered boxes are checked and comboTotal how
 * many are registered, and the select-all box shows checked only when the two match. In quota
 * pricing the two listing boxes are cleared, disabled and left out of the count, and refreashBtn
 * applies this again when the active project changes.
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

public class FilterZeroComposite {
	
	private Button globalButton;
	private Button costfiltButton;
	private Button fxfiltButton;
	private Button lpfiltButton;
	private Button lqfiltButton;
	private Button qpfiltButton;
	private Button qqfiltButton;
	private Button btnUnitTotalZero;
	private Button clqtyFiltButton;// 材料市场价为零扩展属性
	/**
	 * Boxes registered through initBtnState, in that order; the select-all listener walks only
	 * this list, so a box not added here is never changed by select-all.
	 */
	private final List<Button> buttons = new ArrayList<>();
	/** 存储只选中状态的按钮个数 */
	private int comboCounts = 0;
	
	private boolean isQuota;
	
	/**
	 * Expected number of registered boxes: 8, or 6 in quota pricing, where the two listing boxes
	 * are not registered.
	 */
	private int comboTotal;
	
	public FilterZeroComposite(Composite parent){ 
		
		Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glthis = LayOutUtil.createFillGridLayout();
		glthis.numColumns = 1;
		group.setLayout(glthis);
		
		// Must run before createMainCmp, which reads isQuota to decide whether the listing boxes
		// are disabled or restored and registered.
		initComboTotal();
		
		createSelectAllCmp(group);
		createMainCmp(group);
		// createSelectAllCmp compared the counts before any box was read, while comboCounts was
		// still 0, so the select-all state is set again here once every stored flag has been
		// counted.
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
		globalButton.setLayoutData(new GridData(SWT.LEFT, SWT.END, true, true));
		globalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean tag = false;
				if (globalButton.getSelection()) {
					tag = true;
				} else {
					tag = false;
				}
				// The counter is preset so the per-box handlers fired below end on the right
				// total: selecting all starts at 0 and each of 8 handlers adds one, ending at 8;
				// clearing all starts at 8 and ends at 0.
				comboCounts = tag ? 0 : comboTotal;
				for (Button button : buttons) {
					if(button.isEnabled()){
						button.setSelection(tag);
						// In SWT, setSelection alone sends no selection event, so the event is
						// sent by hand to run each box's handler, which stores its flag and moves
						// the count.
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
				// Each handler reset the select-all box from the running count, so the chosen
				// state is applied again after the loop.
				globalButton.setSelection(tag);
			}
		});
		if(comboCounts == comboTotal){
			globalButton.setSelection(true);
		} else {
			globalButton.setSelection(false);
		}
	}
	
	private void createMainCmp(Composite parent){
		//创建主显示框架
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout glthis = new GridLayout(2, false);
		comp.setLayout(glthis);
		
		/* 单位工程合价为零 */
		btnUnitTotalZero = WidgetFactory.createCheckButton(comp, "单位工程合价为零", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState("REPORT_FILTER_UNIT_TOTAL",
						btnUnitTotalZero);
				// The unit-total box also adds or removes ZeroCostReportDSFilter in
				// ReportDataFilterFactory, so that filter class follows the box state.
				if (btnUnitTotalZero.getSelection()) {
					ReportDataFilterFactory.registerFilter(ZeroCostReportDSFilter.class);
				} else {
					ReportDataFilterFactory.unRegisterFilter(ZeroCostReportDSFilter.class);
				}
			}
		});
		initBtnState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);
		
		/* 专业分部合价为零 */
		fxfiltButton = WidgetFactory.createCheckButton(comp, "专业分部合价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_SPECLISTING_TOTAL",
						fxfiltButton);
			}
		});
		initBtnState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
		
		/* 清单单价为零 */
		lpfiltButton = WidgetFactory.createCheckButton(comp, "清单单价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_LISTING_PRICE",
						lpfiltButton);
			}
		});
		// In quota pricing the listing-price box is forced off and disabled without being restored
		// or registered, which is why comboTotal is 6 there.
		if(isQuota){
			lpfiltButton.setSelection(false);
			lpfiltButton.setEnabled(false);
		} else {
			initBtnState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
		}
		
		/* 清单用量为零 */
		lqfiltButton = WidgetFactory.createCheckButton(comp, "清单用量为零", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_LISTING_QTY",
						lqfiltButton);
			}
		});
		// Same quota handling as the listing-price box above.
		if(isQuota){
			lqfiltButton.setSelection(false);
			lqfiltButton.setEnabled(false);
		} else {
			initBtnState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
		}
		
		/* 定额单价为零 */
		qpfiltButton = WidgetFactory.createCheckButton(comp, "定额单价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_QUOTA_PRICE",
						qpfiltButton);
			}
		});
		initBtnState("REPORT_FILTER_QUOTA_PRICE", qpfiltButton);
		
		/* 定额用量为零 */
		qqfiltButton = WidgetFactory.createCheckButton(comp, "定额用量为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_QUOTA_QTY",
						qqfiltButton);
			}
		});
		initBtnState("REPORT_FILTER_QUOTA_QTY", qqfiltButton);
		
		/* 材料市场价为零 */
		clqtyFiltButton = WidgetFactory.createCheckButton(comp, "材料市场价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_MATERIAL_PRICE",
						clqtyFiltButton);
			}
		});
		initBtnState("REPORT_FILTER_MATERIAL_PRICE", clqtyFiltButton);
		
		/* 费用项合价为零 */
		costfiltButton = WidgetFactory.createCheckButton(comp, "费用项合价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_COSTITEM_TOTAL",
						costfiltButton);
			}
		});
		initBtnState("REPORT_FILTER_COSTITEM_TOTAL", costfiltButton);
	}
	
	/**
	 * Reads the pricing type of the active project and sets the expected box count from it; both
	 * fields must be set before the boxes are built or refreshed.
	 */
	private void initComboTotal(){
		isQuota = ProjectHelperManager.getInstance().getActiveProject().isQuotaPricingType();
		if(isQuota){
			comboTotal = 6;
		} else {
			comboTotal = 8;
		}
	}
	
	/**
	 * Stores the box state under key as "True" or "False", moves comboCounts by one and resyncs
	 * the select-all box. The cost-item key also sets PrintCons.filt to the opposite of the box,
	 * so checked gives false. Every call ends by passing true to ProjectViewUtils.setActiveDirty.
	 */
	private void changeFiltState(String key, Button button){
		GlobalParams params = GlobalParams.getParams();
		if(button.getSelection()){
			params.setProperty(key, "True");
			if(key.equals("REPORT_FILTER_COSTITEM_TOTAL")){
				PrintCons.filt=false;
			}
			comboCounts++;
		} else {
			params.setProperty(key, "False");
			if(key.equals("REPORT_FILTER_COSTITEM_TOTAL")){
				PrintCons.filt=true;
			}
			comboCounts--;
		}
		if(comboCounts == comboTotal){
			globalButton.setSelection(true);
		} else {
			globalButton.setSelection(false);
		}
		ProjectViewUtils.setActiveDirty(true);
	}
	
	/**
	 * Restores a box from its stored flag, which defaults to false when the key is absent, counts
	 * it if checked and registers it for select-all. It writes nothing back and runs no handler.
	 */
	private void initBtnState(String key, Button button){
		GlobalParams params = GlobalParams.getParams();
		boolean paramValue = params.getBoolParam(key, false);
		if(paramValue){
			comboCounts++;
		}
		button.setSelection(paramValue);
		buttons.add(button);
	}
	
	/**
	 * 重新加载时重置相关勾选项
	 */
	public void refreashBtn(){
		// Returns without change until the boxes have been built.
		if(lpfiltButton==null||lqfiltButton==null){
			return;
		}
		initComboTotal();
		comboCounts = 0;//重置按钮显示
		// The list is rebuilt below, and clearing it first keeps a box from being registered
		// twice.
		buttons.clear();
		isQuota = ProjectHelperManager.getInstance().getActiveProject().isQuotaPricingType();
		if(isQuota){
			lpfiltButton.setSelection(false);
			lqfiltButton.setSelection(false);
			//步骤1重置值
			changeFiltState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
			changeFiltState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
			// 未勾选的按钮不计数
			comboCounts = 0;
			//步骤2禁用按钮
			lpfiltButton.setEnabled(false);
			lqfiltButton.setEnabled(false);
		} else {
			// Outside quota pricing the listing boxes are enabled again and restored and
			// registered as in createMainCmp.
			lpfiltButton.setEnabled(true);
			lqfiltButton.setEnabled(true);
			//步骤1重置值
			initBtnState("REPORT_FILTER_LISTING_PRICE", lpfiltButton);
			initBtnState("REPORT_FILTER_LISTING_QTY", lqfiltButton);
		}
		//步骤3，更新按钮显示
		initBtnState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);
		initBtnState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
		initBtnState("REPORT_FILTER_QUOTA_PRICE", qpfiltButton);
		initBtnState("REPORT_FILTER_QUOTA_QTY", qqfiltButton);
		initBtnState("REPORT_FILTER_MATERIAL_PRICE", clqtyFiltButton);
		initBtnState("REPORT_FILTER_COSTITEM_TOTAL", costfiltButton);
		if (comboCounts == comboTotal) {
			globalButton.setSelection(true);//只改勾选标记，不触发联动
		} else {
			globalButton.setSelection(false);
		}
	}

}
