/*
 * Shows the zero-value report filters as a small popup dialog: a bold heading with a close icon, a
 * grid of check boxes, and a select-all box in the button bar. createPart2 restores each box from
 * GlobalParams through initBtnState, and changeFiltState writes the flag back on each toggle, with
 * comboCounts and comboTotal deciding whether select-all shows checked. In quota pricing the two
 * listing boxes are cleared, disabled and left uncounted. setPoint can fix where the popup opens,
 * and when the shell loses activation ItemFilterHandler is reinitialised for the active project
 * and the dialog closes.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.cost.business.handler.ItemFilterHandler;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.ReportDataFilterFactory;
import com.drametia.mole.reportctrl.datasource.ZeroCostReportDSFilter;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class FilterZeroDialog extends CommonDialog {
	
	/**
	 * Location set through setPoint; while null, the default placement is used.
	 */
	private Point point;
	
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
	 * Boxes registered by initBtnState; the select-all listener walks only these, in registration
	 * order.
	 */
	private final List<Button> buttons = new ArrayList<>();
	private Composite composite;
	/** 存储只选中状态的按钮个数 */
	private int comboCounts = 0;
	
	private boolean isQuota;
	
	/**
	 * 8 registered boxes, or 6 in quota pricing, where the listing boxes are not registered.
	 */
	private int comboTotal;
	
	public FilterZeroDialog(Shell parentShell) {
		super(parentShell);
		// With only SWT.BORDER the shell has no title bar, so the dialog is closed by the icon
		// label in createPart1 or by the deactivate listener in configureShell.
		setShellStyle(SWT.BORDER);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		composite = new Composite(parent, SWT.NONE);
		// Two columns: the heading and close icon share the first row, while the separator and the
		// check-box grid each span both.
		GridLayout glthis = new GridLayout(2, false);
		glthis.marginLeft = 5;
		composite.setLayout(glthis);
		
		//打印零值项
		createPart1(composite);
		//filter复选框主界面
		createPart2(composite);
		
		return composite;
	}

	private void createPart1(Composite composite) {
		
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("勾选不打印零值项");
		label.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		GridData gdthis = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		label.setLayoutData(gdthis);
		
		HLabel label1 = new HLabel(composite, SWT.NONE);
		label1.setImage(ShareIcons.getIcons("delete.gif"));
		label1.setToolTipText("关闭");
		GridData gdthis1 = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		label1.setLayoutData(gdthis1);
		label1.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Closes on mouse-down, without waiting for the button release.
				FilterZeroDialog.this.close();
			}
		});
		
		HLabel sepLabel = new HLabel(composite, SWT.HORIZONTAL|SWT.SEPARATOR);
		GridData gdthis2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		sepLabel.setLayoutData(gdthis2);
	}

	private void createPart2(Composite composite) {
		// isQuota and comboTotal are set before any box is built, because the listing boxes'
		// handling and the later select-all comparison both depend on them.
		isQuota = ProjectHelperManager.getInstance().getActiveProject().isQuotaPricingType();
		if(isQuota){
			comboTotal = 6;
		} else {
			comboTotal = 8;
		}
		//创建主显示框架
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		GridLayout glthis = new GridLayout(2, false);
		comp.setLayout(glthis);
		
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
		
		/* 分部合价为零 */
		fxfiltButton = WidgetFactory.createCheckButton(comp, "分部合价为零", new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_SPECLISTING_TOTAL",
						fxfiltButton);
			}
		});
		initBtnState("REPORT_FILTER_SPECLISTING_TOTAL", fxfiltButton);
		
		/* 单位工程合价为零 */
		btnUnitTotalZero = WidgetFactory.createCheckButton(comp, "单位工程合价为零", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFiltState(
						"REPORT_FILTER_UNIT_TOTAL",
						btnUnitTotalZero);
				// This box also adds or removes ZeroCostReportDSFilter in ReportDataFilterFactory,
				// so that filter class follows the box state.
				if (btnUnitTotalZero.getSelection()) {
					ReportDataFilterFactory.registerFilter(ZeroCostReportDSFilter.class);
				} else {
					ReportDataFilterFactory.unRegisterFilter(ZeroCostReportDSFilter.class);
				}
			}
		});
		initBtnState("REPORT_FILTER_UNIT_TOTAL", btnUnitTotalZero);
		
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
		// or registered, matching comboTotal of 6.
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
	}
	
	/**
	 * Stores the box state under key as "True" or "False", moves comboCounts by one and resyncs
	 * the select-all box, which createButtonBar must already have created. The cost-item key also
	 * sets PrintCons.filt to the opposite of the box. Every call ends by passing true to
	 * ProjectViewUtils.setActiveDirty.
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
	 * Restores a box from its stored flag, false when the key is absent, counts it if checked and
	 * registers it for select-all; nothing is written back and no handler runs.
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
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Holds the select-all label and box, aligned to the right end, in place of the default
		// button bar.
		Composite cmpbar = new Composite(parent, SWT.NONE);
		cmpbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cmpbar.setLayout(new GridLayout(2, false));
		
		HLabel label = new HLabel(cmpbar, SWT.NONE);
		label.setText("全选");
		
		globalButton = new Button(cmpbar, SWT.CHECK);
		globalButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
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
				// total: selecting all starts at 0 and 8 handlers each add one, reaching 8;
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
		// comboCounts is filled by createPart2, so this check is right only when the dialog area
		// has been built before the button bar.
		if(comboCounts == comboTotal){
			globalButton.setSelection(true);
		} else {
			globalButton.setSelection(false);
		}
		return cmpbar;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// A point given through setPoint takes precedence; otherwise the inherited placement from
		// the initial size is used.
		if(point != null){
			return point;
		}
		return super.getInitialLocation(initialSize);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Any loss of activation closes the dialog, and ItemFilterHandler is first reinitialised
		// with the active project.
		newShell.addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// 失去焦点时更新项目过滤处理并关闭
				ItemFilterHandler.initHandler(ProjectHelperManager.getInstance()
						.getActiveProject());
				FilterZeroDialog.this.close();// 关闭对话框
			}
		});
	}
	
	public void setPoint(Point point){
		this.point = point;
	}
	
	@Override
	protected Point getInitialSize() {
		return super.getInitialSize();
	}
	
}
