/*
 * Builds a modal print dialog with one tab holding a printer combo filled from Java Print Service
 * lookups, page-range radios with a text field, a copies spinner, a landscape-rotation check and
 * duplex radios. Widget listeners write the user's choices into one shared PrinterData as they
 * happen (printer name, scope, copy count). okPressed then validates the page range, stores start
 * and end pages and the duplex flags in a PrinterOption, and saves the reverse-title flag to
 * GlobalParams. Callers set the current page with setPageNum before opening, then read
 * getPrinterData and getOption afterwards.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.PrinterOption;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.Sides;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * 打印对话框
 */
public class MyPrintDialog extends CommonDialog {

	/**
	 * Shared by the listeners and by isValid; start and end pages change only in isValid and
	 * setInfoToStartEndPage.
	 */
	private PrinterData printerData = new PrinterData();
	private Combo cmbPrinter;
	private Button rdoAll;
	private Button rdoPage;
	private Button rdoCurr;
	private Text pagetNumText;
	private Spinner spinner;
	/**
	 * Treated as zero-based: isValid adds one, so setPageNum(3) prints page 4 when the
	 * current-page radio is chosen.
	 */
	private int pageNum;// 当前页码
	private Button singleSideBtn;
	private Button manualDuplexBtn;
	private Button autoDuplexBtn;
	private PrinterOption option;
	private Button reverseLandscapeBtn;
	private HButton reverseTitleBtn;

	public MyPrintDialog(Shell parentShell) {
		super(parentShell);
		// These zeros remain when the all-pages radio is kept, because isValid returns before
		// touching the range.
		printerData.startPage = 0;
		printerData.endPage = 0;
		option = new PrinterOption();
	}

	protected Control createDialogArea(Composite parent) {
		Composite mainContainer = new Composite(parent, SWT.NONE);
		mainContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainContainer.setLayout(new GridLayout());

		createTabFolder(mainContainer);
		mainContainer.layout();
		return mainContainer;

	}

	private void createTabFolder(Composite parent) {
		CTabFolder tabFolder = new CTabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
		createTabItem(tabFolder);
		tabFolder.setSelection(0);
	}

	/**
	 * 创建头标签页
	 */
	public void createTabItem(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("常规");
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		tabItem.setControl(composite);

		// Order matters: createTopArea creates cmbPrinter, which the next line needs, and
		// createRightBottom also builds the duplex group and the spinner listener.
		createTopArea(composite);
		createLeftBottom(composite);
		createRightBottom(composite);
		// The initial printer name is already set in createTopArea; this listener only tracks
		// later user choices.
		cmbPrinter.addSelectionListener(buildPrinterSelectionListener());
		isPrinterSupportCopies();
	}

	private void createRightBottom(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gridData);

		Label label = new Label(group, SWT.NONE);
		label.setText("份数：");

		spinner = new Spinner(group, SWT.BORDER);
		// Minimum 1 keeps the copy count at one or more; SWT's default maximum of 100 is kept.
		spinner.setMinimum(1);
		spinner.setSelection(1);

		reverseLandscapeBtn = new HButton(group, SWT.CHECK);
		reverseLandscapeBtn.setText("旋转横向报表");
		reverseLandscapeBtn.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		// Defaults to checked when the parameter is absent, and each toggle is saved at once, so
		// the setting persists even if the dialog is cancelled.
		reverseLandscapeBtn.setSelection(GlobalParams.getParams().getBoolParam("REVERSE_LANDSCAPE", true));
		reverseLandscapeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GlobalParams.getParams().setBoolParam("REVERSE_LANDSCAPE", reverseLandscapeBtn.getSelection());
			}
		});

		// Added to the outer two-column composite, not to this group, so it takes the next grid
		// cell below.
		createDuplexGroup(composite);
		addListenerForPageSelection();
	}

	private void createDuplexGroup(Composite composite) {
		Group sideGroup = new HGroup(composite, SWT.NONE);
		sideGroup.setText("双面打印");
		GridData gridData = new GridData(GridData.FILL_BOTH);
		sideGroup.setLayoutData(gridData);
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginTop = 8;
		layout.spacing = 8;
		sideGroup.setLayout(layout);
		// Single-sided passes true, so reverse-title is enabled only while single-sided is not
		// selected.
		singleSideBtn = WidgetFactory.createRadioButton(sideGroup, "单面打印", toggleReverseTitleBtnListener(true), true);
		manualDuplexBtn = WidgetFactory.createRadioButton(sideGroup, "手动双面打印", toggleReverseTitleBtnListener(false));
		autoDuplexBtn = WidgetFactory.createRadioButton(sideGroup, "自动双面打印", toggleReverseTitleBtnListener(false));
		reverseTitleBtn = WidgetFactory.createCheckButton(sideGroup, "反转反面报表标题", null);
		// Starts checked but disabled, matching the default single-sided selection.
		reverseTitleBtn.setSelection(true);
		reverseTitleBtn.setEnabled(false);
	}

	/**
	 * Radio buttons fire on both deselection and selection, so either event sets the state: moving
	 * from single-sided to manual fires single-sided with false (enable) and manual with true
	 * (enable).
	 */
	private SelectionAdapter toggleReverseTitleBtnListener(final boolean reverse) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.widget;
				if (reverse)
					reverseTitleBtn.setEnabled(!btn.getSelection());
				else
					reverseTitleBtn.setEnabled(btn.getSelection());
			}
		};
	}

	private void setDuplexValue() {

	}

	private void addListenerForPageSelection() {
		spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				judgeSpinner();
				// Copy count follows every spinner change, typed or arrowed.
				printerData.copyCount = spinner.getSelection();
			}
		});

	}

	private void judgeSpinner() {
	}

	private void createLeftBottom(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		group.setText("页面范围");
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// Spans two rows so the page-range group sits beside both the copies group and the duplex
		// group.
		gridData.verticalSpan = 2;
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout(2, false));

		rdoAll = new Button(group, SWT.RADIO);
		rdoAll.setText("全部");
		GridData data = new GridData();
		data.horizontalSpan = 2;
		rdoAll.setLayoutData(data);
		rdoAll.setSelection(true);

		rdoCurr = new Button(group, SWT.RADIO);
		rdoCurr.setText("当前页面");
		GridData data1 = new GridData();
		data1.horizontalSpan = 2;
		rdoCurr.setLayoutData(data1);

		rdoPage = new Button(group, SWT.RADIO);
		rdoPage.setText("页码");

		pagetNumText = new Text(group, SWT.BORDER);
		pagetNumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(group, SWT.NONE);
		label.setText("输入页码或页码范围，如：5-12");
		data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);
		addListenerForLeftBottom();
	}

	/**
	 * 为左下角的控件添加监听器
	 */
	private void addListenerForLeftBottom() {

		rdoAll.addSelectionListener(buildRadioSelectionListener());
		rdoCurr.addSelectionListener(buildRadioSelectionListener());
		rdoPage.addSelectionListener(buildRadioSelectionListener());
		pagetNumText.addVerifyListener(new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				// Empty text means a deletion, which is allowed and leaves the radios unchanged.
				if (e.text.length() < 1) {
					return;
				}
				// Any inserted character other than a digit or '-' cancels the whole insertion,
				// including pasted text.
				for (int i = 0; i < e.text.length(); i++) {
					String subText = e.text.substring(i, i + 1);
					if ("-0123456789".indexOf(subText) < 0) {
						e.doit = false;
						break;
					}
				}
				// Reached whether or not the insertion was accepted, switching the radios to page
				// range.
				rdoPage.setSelection(true);
				rdoCurr.setSelection(false);
				rdoAll.setSelection(false);
			}
		});
	}

	private void createTopArea(Composite composite) {

		Group group = new Group(composite, SWT.NONE);
		group.setText("选择打印机");
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout());

		cmbPrinter = new Combo(group, SWT.READ_ONLY);
		cmbPrinter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbPrinter.setVisibleItemCount(10);

		// Null flavor and attributes return every installed print service.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		PrintService defService = PrintServiceLookup.lookupDefaultPrintService();
		// Stays 0, the first entry, when no service matches the default.
		int index = 0;
		for (int i = 0; i < printServices.length; i++) {
			PrintService service = printServices[i];
			if (service == null || StringUtil.isStringEmptyOrNull(service.getName()))
				continue;

			// Compared by reference against the default service object.
			if (defService == service)
				index = i;
			cmbPrinter.add(service.getName());
			// Stored under its name so isPrinterSupportDuplex can get the service back from the
			// combo text.
			cmbPrinter.setData(service.getName(), service);
		}
		cmbPrinter.select(index);
		// With no printers the combo is empty and printerData.name is left unset.
		if (cmbPrinter.getItemCount() > 0) {
			printerData.name = cmbPrinter.getText();
		}
	}

	SelectionListener buildRadioSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				Button sourceRdo = (Button) e.getSource();
				// Deselected radios fire too; only the newly selected one changes the scope.
				if (sourceRdo != null && sourceRdo.getSelection()) {
					if (sourceRdo.equals(rdoAll)) {
						printerData.scope = PrinterData.ALL_PAGES;
					} else if (sourceRdo.equals(rdoCurr)) {
						printerData.scope = 2;
					} else if (sourceRdo.equals(rdoPage)) {
						printerData.scope = PrinterData.PAGE_RANGE;
						// Selects and focuses the field so the user can type a range straight
						// away.
						pagetNumText.selectAll();
						pagetNumText.setFocus();
					}
				}
			}
		};
	}

	SelectionListener buildPrinterSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				printerData.name = cmbPrinter.getText();
				setDuplexValue();
			}
		};
	}

	private void isPrinterSupportCopies() {

	}

	/**
	 * 判断当前打印机是否支持双面打印
	 */
	protected boolean isPrinterSupportDuplex() {
		boolean flag = false;
		// Null when the combo is empty or the text has no stored service.
		PrintService service = (PrintService) cmbPrinter.getData(cmbPrinter.getText());
		if (service == null) {
			return flag;
		}

		// Null flavor and attribute set ask about duplex in general, not for a specific document.
		return service.isAttributeValueSupported(Sides.DUPLEX, null, null);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("打印");
	}

	protected Point getInitialSize() {
		return new Point(500, 370);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确 定(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
	}

	protected void okPressed() {
		// On invalid input the dialog stays open and keeps the user's entries.
		if (isValid()) {
			option.setPageRange(printerData.startPage, printerData.endPage);
			option.setDuplex(manualDuplexBtn.getSelection(), autoDuplexBtn.getSelection());
			// Saved only when a duplex radio has enabled the checkbox.
			if (reverseTitleBtn.isEnabled())
				GlobalParams.getParams().setBoolParam("REPORT_DUPLEX_REVERSE_TITLE", reverseTitleBtn.getSelection());
			super.okPressed();
		}
	}

	private boolean isValid() {

		if (rdoCurr.getSelection()) {
			// One-based page derived from the zero-based pageNum.
			printerData.startPage = pageNum + 1;
			printerData.endPage = pageNum + 1;
			return true;
		}
		// All pages needs no parsing; the range keeps its earlier values.
		if (!rdoPage.getSelection())
			return true;
		String text = pagetNumText.getText();
		if (StringUtil.isStringEmptyOrNull(text) && rdoPage.getSelection()) {
			DialogAssistant.openInfomation("请输入页码，或者页码范围");
			pagetNumText.setFocus();
			return false;
		}
		text = text.trim();
		// Different first and last '-' positions mean more than one dash, e.g. "3-5-7" gives i=1,
		// j=3 and is rejected.
		int i = text.indexOf("-");
		int j = text.lastIndexOf("-");
		if (i != j) {
			DialogAssistant.openInfomation("您输入的页码或者页码范围，不合法");
			pagetNumText.selectAll();
			pagetNumText.setFocus();
			return false;
		}
		// 开始页
		String subStr1 = "1";
		// 结束页
		String subStr2 = "1";
		// 表示没有找到，这有三种可能（"12"，"b",""）
		if (i < 0) {
			// No dash: a single page, so "12" gives 12 to 12.
			subStr1 = text;
			subStr2 = text;
		}
		// 表示是开头位置
		else if (i == 0) {
			// Leading dash keeps the start at "1", so "-5" means pages 1 to 5.
			subStr2 = text.substring(i + 1);
		} else {
			// "5-12" splits into "5" and "12"; a trailing dash such as "5-" leaves an empty end
			// that parseInt rejects.
			subStr1 = text.substring(0, i);
			subStr2 = text.substring(i + 1);
		}
		// Non-numeric parts and values beyond int range both raise NumberFormatException here.
		try {
			setInfoToStartEndPage(subStr1, subStr2);
		} catch (NumberFormatException e) {
			DialogAssistant.openInfomation("您输入的页码或者页码范围，不合法");
			pagetNumText.selectAll();
			pagetNumText.setFocus();
			return false;
		}
		return true;
	}


	public PrinterData getPrinterData() {
		return printerData;
	}

	/**
	 * 根据起止页码设置打印页面范围
	 */
	private void setInfoToStartEndPage(String startText, String endText) {

		// Throws NumberFormatException to isValid before printerData is touched, so a failed parse
		// leaves the old range.
		int sI = Integer.parseInt(startText);
		int eI = Integer.parseInt(endText);
		// A reversed range is swapped, so "12-5" becomes pages 5 to 12.
		if (sI > eI) {
			int i = sI;
			sI = eI;
			eI = i;
		}
		printerData.startPage = sI;
		printerData.endPage = eI;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public PrinterOption getOption() {
		return option;
	}

}
