/*
 * A modal dialog for picking reports: the left side holds a toolbar, a search box and two grid
 * tabs, one for schemes and one for report types, and the right side shows a preview. A single
 * click in a grid previews that report, and a double click, the add button or OK sends reports to
 * the print list. selectRptGrdCmp tracks the grid on the active tab, and the toolbar's expand,
 * collapse, check and add actions all act on it. A preview checks the report name against
 * ReportManager, lets reportCompositeCtrl veto it, fills a JasperPrint on a worker thread under a
 * progress dialog, then shows it in the viewer on the UI thread.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.listener.IPrintListIntf;
import com.drametia.atom.shell.report.jasper.listener.IReportPreviewIntf;
import com.drametia.atom.shell.report.jasper.listener.IReportSchemeSelectionListiner;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.reportctrl.datasource.ReportDataFilterFactory;
import com.drametia.mole.reportctrl.datasource.SelectRptPreviewDSFilter;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 选择报表对话框
 */
public class ReportDialog extends CommonDialog implements IReportPreviewIntf {

	/**
	 * Grid on the currently selected tab, kept up to date by the tab folder's selection listener;
	 * toolbar actions, adds and refocusing all go through it.
	 */
	private ReportDataGridComposite selectRptGrdCmp;
	private ViewerComposite viewerComposite;
	
	/**
	 * Receives every added report and is asked whether the print list is empty or should be
	 * cleared before schemes are added.
	 */
	private IPrintListIntf printListIntf;
	/**
	 * Assigned only through the setter, yet previewReport and the fill step both use it, so it
	 * must be set before any preview is triggered.
	 */
	private ReportCompositeCtrl reportCompositeCtrl;
	
	private HCTabFolder tbRptProvider;
	private SearchComposite searchCmp;
	
	//方案
	private ReportDataGridComposite schemSelectComp;
	//报表类型
	private ReportDataGridComposite rptDBSelectComp;
	
	/**
	 * Parent shell for add notifications; set once the dialog area exists and swapped for the
	 * active shell in okPressed.
	 */
	private Shell currentShell;
	
	public void setReportCompositeCtrl(ReportCompositeCtrl reportCompositeCtrl) {
		this.reportCompositeCtrl = reportCompositeCtrl;
	}

	public ReportDialog(Shell parentShell,IPrintListIntf printListIntf) {
		super(parentShell);
		// The dialog can be resized and maximized, and blocks input to the rest of the application
		// while open.
		setShellStyle(SWT.MAX|SWT.RESIZE|SWT.APPLICATION_MODAL);
		this.printListIntf = printListIntf;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpParent = (Composite) super.createDialogArea(parent);
		cmpParent.setLayout(LayOutUtil.createFillGridLayout());
		createContainer(cmpParent);
		currentShell = this.getShell();
		return cmpParent;
	}
	
	/**
	 * 创建容器
	 * @param container
	 */
	private void createContainer(Composite container){
		createBottomArea(container);
	}
	
	/**
	 * 创建底部区域
	 * @param parent
	 */
	private void createBottomArea(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.HORIZONTAL|SWT.LEFT);
		createLeftArea(sashForm);
		viewerComposite = new ViewerComposite(sashForm, SWT.NONE);
		FormData fd_composite = new FormData();
		viewerComposite.setLayoutData(fd_composite);

		// Gives the left selection area 45 parts and the preview viewer 55 parts of the width.
		sashForm.setWeights(new int[]{45,55});
		
		// Both grid fields were assigned by createLeftArea above, so this order must hold; the tab
		// event fired at the end of this method then replaces this default.
		selectRptGrdCmp = schemSelectComp;
		
		List<ReportData> datas = ReportManager.getReportSchemeData();
		List<ReportData> cloneData = new ArrayList<ReportData>();
		// The scheme grid gets the results of deepclone rather than the objects ReportManager
		// returned; a scheme whose clone fails is dropped from the list after its stack trace
		// prints.
		for(ReportData reportData : datas){
			try {
				cloneData.add(reportData.deepclone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		schemSelectComp.setInput(cloneData);
		
		ReportData data = ReportManager.getReportDB();
		rptDBSelectComp.setInput(data.getItemList());
		
		// Index 1 is the type list tab, since the scheme tab is created first.
		tbRptProvider.setSelection(1);
		// setSelection on a CTabFolder sends no selection event, so the event is fired here by
		// hand; the listener then points selectRptGrdCmp at the type grid and focuses it.
		tbRptProvider.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * 创建左侧区域：工具栏和报表选择页签
	 * @param parent
	 * @return
	 */
	private Composite createLeftArea(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout());
		cmpContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//工具栏
		createToolBarArea(cmpContainer);
		
		tbRptProvider = new HCTabFolder(cmpContainer, SWT.NONE);
		
		// Tab order depends on these two calls: schemes become tab 0 and the type list tab 1.
		schemSelectComp = createPrintSchemeArea(tbRptProvider);
		rptDBSelectComp = createTypeListingArea(tbRptProvider);
		
		tbRptProvider.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Control control = tbRptProvider.getSelection().getControl();
				// If a tab holds any other kind of control, the previous grid stays the target.
				if(control instanceof ReportDataGridComposite){
					selectRptGrdCmp = (ReportDataGridComposite) control;
					
					selectRptGrdCmp.setGridFocus();
				}
			}
		});
		tbRptProvider.setLayoutData(new GridData(GridData.FILL_BOTH));
		return cmpContainer;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}
	
	@Override
	protected Composite createLeftCustomButtonBar(Composite parent){
		Composite cmpContainer = super.createLeftCustomButtonBar(parent);
		
		// Assumes the parent class gives this container a GridLayout; one column stacks the two
		// hint labels vertically.
		GridLayout layout = (GridLayout)cmpContainer.getLayout();
		layout.numColumns = 1;
		
		HLabel lblNotify = new HLabel(cmpContainer, SWT.NONE);
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		lblNotify.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblNotify.setText("操作说明：双击鼠标添加当前预览报表到打印列表，单击鼠标预览报表。");
		HLabel lblNotiData = new HLabel(cmpContainer, SWT.NONE);
		lblNotiData.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblNotiData.setForeground(ResourceManager.getColor(255, 0, 0));
		lblNotiData.setText("         报表库只提供报表样式预览，只显示部分工程数据。");
		return cmpContainer;
	}
	

	/**
	 * 方案列表区域
	 * @param parent 父组件
	 * @return
	 */
	private ReportDataGridComposite createPrintSchemeArea(CTabFolder parent){
		CTabItem tabItem  = new CTabItem(parent, SWT.NONE);
		tabItem.setText("方案列表");
		// Both grids use the same grid configuration file; a double click adds the first selected
		// row, while setPreviewIntf routes previews back to this dialog.
		ReportSchemeGridComposite schemeGridPart = new ReportSchemeGridComposite(parent,"reportDataGridScheme.xml") {
			@Override
			protected void doGridMouseDoubleClick() {
				doAddSelectReport(getFirstSelectItem());
			}
		};
		schemeGridPart.setPreviewIntf(this);
		tabItem.setControl(schemeGridPart);
		return schemeGridPart;
	}
	
	/**
	 * 类型列表区域
	 * @param parent 父组件
	 * @return
	 */
	private ReportDataGridComposite createTypeListingArea(CTabFolder parent){
		CTabItem tabItem  = new CTabItem(parent, SWT.NONE);
		tabItem.setText("类型列表");
		ReportDataGridComposite typeGridPart = new ReportDataGridComposite(parent,"reportDataGridScheme.xml") {
			@Override
			protected void doGridMouseDoubleClick() {
				doAddSelectReport(getFirstSelectItem());
			}
		};
		tabItem.setControl(typeGridPart);
		typeGridPart.setPreviewIntf(this);
		return typeGridPart;
	}
	
	/**
	 * 创建工具栏区域
	 * @param composite
	 */
	private void createToolBarArea(Composite composite){
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolBar = toolBarManager.createControl(composite);
		//展开成树
		ToolItem tiExpandTree = WidgetFactory.createToolItem(
				toolBar, "", ResourceManager.getImage(getClass(),
						"icons/r_expand.png"));
		tiExpandTree.setToolTipText("展开所有节点");
		tiExpandTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 展开所有节点
				doExpandTree();
			}
		});

		// 折叠成树形
		ToolItem tiCollapseTree = WidgetFactory.createToolItem(
				toolBar, "", ResourceManager.getImage(getClass(),
						"icons/r_collapse.png"));
		tiCollapseTree.setToolTipText("折叠所有节点");
		tiCollapseTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 折叠所有节点
				doCollapseTree();
			}
		});
		
		WidgetFactory.createToolItem(toolBar, "", SWT.SEPARATOR);
		
		//全选
		ToolItem tiSelectAll = WidgetFactory.createToolItem(
				toolBar, "", ResourceManager.getImage(getClass(),
						"icons/r_select.png"));
		tiSelectAll.setToolTipText("全选");
		tiSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 全选
				selectRptGrdCmp.setDsCheck(true);
			}
		});
		
		//全不选
		ToolItem tiDeselectAll = WidgetFactory.createToolItem(
				toolBar, "", ResourceManager.getImage(getClass(),
						"icons/r_deselect.png"));
		tiDeselectAll.setToolTipText("全不选");
		tiDeselectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 全不选
				selectRptGrdCmp.setDsCheck(false);
			}
		});
		
		WidgetFactory.createToolItem(toolBar, "", SWT.SEPARATOR);
		
		//添加
		ToolItem tiAdd = WidgetFactory.createToolItem(
				toolBar, "", ResourceManager.getImage(getClass(),
						"icons/r_add.png"));
		tiAdd.setToolTipText("添加勾选报表到打印列表");
		tiAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 添加勾选报表
				doAddCheckReport();
			}
		});
		
		//占位符
		ToolItem tiSpace = WidgetFactory.createToolItem(toolBar, "");
		tiSpace.setWidth(30);
		tiSpace.setEnabled(false);
		//搜索
		ToolItem tiName = new ToolItem(toolBar, SWT.SEPARATOR);
		searchCmp = new SearchComposite(toolBar, SWT.NONE){

			@Override
			public void doSearch(String searchText) {
				super.doSearch(searchText);
				
				// Repeating the same text skips filtering; the stored text is updated only after
				// the dialog has filtered, so a changed query always runs once.
				if(this.searchText.equals(searchText)) return ;
				
				ReportDialog.this.doSearch(searchText);
				this.searchText = searchText;
			}
			
		};
		tiName.setControl(searchCmp);
		tiName.setWidth(searchCmp.computeSize(-1, -1).x);
	}
	
	/**
	 * 折叠树形
	 */
	private void doCollapseTree(){
		selectRptGrdCmp.collapsAll();
	}
	
	/**
	 * 展开成树
	 */
	private void doExpandTree(){
		selectRptGrdCmp.expandAll();
	}
	
	@Override
	protected Point getInitialSize() {
		// The dialog always opens at 894 by 634 pixels.
		return new Point(894, 634);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Display display = Display.getCurrent();
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		Rectangle rect = this.getShell().getBounds();
		// Centres the shell on the primary monitor, then shifts it 300 pixels right; e.g. a
		// 1920-wide monitor at x 0 and an 894-wide shell give (1920-894)/2 + 300 = 813. The
		// shell's current bounds are used, not initialSize.
		int x = bounds.x + (bounds.width - rect.width) / 2+300;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		return new Point(x, y);
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
	}

	private void doAddSelectReport(ReportItem rptItem) {
		// A double click with nothing selected does nothing.
		if(rptItem == null) return ;
		printListIntf.addReport(rptItem);
		afterAddRptItem(rptItem);
	}
	
	/**
	 * 添加报表后提示
	 * @param items
	 */
	private void afterAddRptItem(ReportItem...items){
		// With no items no notification is shown.
		if(CollectionUtil.isEmpty(items)) return;
		
		String msg = "";
		// One item is named in the message; two or more are reported only by count.
		if(items.length == 1){
			msg = String.format("成功添加报表【%s】到打印列表。", items[0].getName());
		}else{
			msg = String.format("成功添加%d张报表到打印列表。", items.length);
		}
		Notifier.notify(currentShell, NotificationType.INFO, "提示", msg);
	}
	
	/**
	 * Returns whether the dialog may close: true with no grid or after a successful add, false
	 * when nothing is checked or the scheme prompt is cancelled.
	 */
	private boolean doAddCheckReport(){
		if(null == selectRptGrdCmp)return true;
		
		List<ReportItem> selectRptItems = selectRptGrdCmp.getCheckedItems();
		if(CollectionUtil.isEmpty(selectRptItems)){
			DialogAssistant.openInfomation("请选择要添加的报表");
			return false;
		}
		
		//如果添加的有方案，判断是否继续
		if(selectRptGrdCmp instanceof IReportSchemeSelectionListiner){
			List<ReportSchemeItem> schemeItems = ((IReportSchemeSelectionListiner)selectRptGrdCmp).getCheckSchemeItems();
			if(!CollectionUtil.isEmpty(schemeItems)){
				if(!doBeforeAddScheme()){
					return false;
				}
			}
		}
		
		printListIntf.addReport(selectRptItems);
		afterAddRptItem(selectRptItems.toArray(new ReportItem[0]));
		return true;
	}

	/**
	 * 添加方案之前
	 */
	private boolean doBeforeAddScheme(){
		// Without a print list receiver, adding schemes is refused.
		if(null == printListIntf) return false;
		//先判断是否清空打印列表方案
		ReportSchemeItem printList = printListIntf.getPrintList();
		// An empty print list needs no prompt.
		if(printList.isEmpty()){
			return true;
		}
		// 0 means clear the list and continue, 1 means keep it and continue, and any other answer
		// cancels the add.
		int result = DialogAssistant.openQuestionWithCancel("是否在增加方案之前清空打印列表?");
		if(result == 0){//是
			//清空打印列表
			printListIntf.clear();
			return true;
		}else if(result == 1){//否
			return true;
		}else{//取消
			return false;
		}
	}
	
	@Override
	protected void okPressed() {
		// super.okPressed closes this dialog right after the add, so the notification is parented
		// to the shell active at this moment.
		currentShell = ShellUtils.getActiveShell();
		if(doAddCheckReport()){
			super.okPressed();
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is labelled as add and leads to okPressed; cancel closes without adding.
		createButton(parent, IDialogConstants.OK_ID, "添加", false, getClass(), "icons/r_add.png");
		createButton(parent, IDialogConstants.CANCEL_ID, "退出", false, ResourceManager.class, "icons/关闭s.png");
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择报表");
	}
	
	/**
	 * 预览报表
	 * @param reportItem
	 */
	@Override
	public void previewReport(final ReportItem reportItem){
		// The grid row is used only for its category and name; the report that gets filled is the
		// one registered in ReportManager, and an unknown report is ignored.
		final ReportItem rptItem = ReportManager.getInstance().getReportItemByName(reportItem.getCategory(), reportItem.getName());
		if(rptItem == null)return ;
		// The controller may veto the preview; it is given the grid's item, not the looked-up one.
		if(!reportCompositeCtrl.beforePreviewReport(reportItem))return ;
		ProgressDialog progress = new ProgressDialog(null,"加载报表");
		progress.setCancelable(false);
		try {
			// fork true runs the fill off the UI thread, and the dialog cannot be cancelled; any
			// exception thrown from the run is ignored.
			progress.run(true, false, new IRunnableWithProgress(){
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					doPreviewReport(rptItem, monitor);
				}
			});
		} catch (Exception e1) {
		}
		// Returns keyboard focus to the current grid so navigation continues after the preview.
		selectRptGrdCmp.setGridFocus();
	}
	
	/**
	 * 预览报表
	 * @param rptItem
	 * @param monitor
	 */
	private void doPreviewReport(ReportItem rptItem ,IProgressMonitor monitor){
		// The preview data filter is registered only while this fill runs; the finally block
		// removes it on success, on the caught errors and on any other exception.
		ReportDataFilterFactory.registerFilter(SelectRptPreviewDSFilter.class);
		
		JobProgress jp = new JobProgress(monitor);
		
		try {
			JasperPrint jasperPrint = ReportFillManager.fillReport(rptItem, jp, reportCompositeCtrl);
			jasperPrint.setName(rptItem.getName());
			
			//显示报表
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					viewerComposite.previewReport(jasperPrint);
				}
			});
		} catch (JRException e) {
			e.printStackTrace();
			viewerComposite.printRptError(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			viewerComposite.printRptError(e.getMessage());
		}finally{
			ReportDataFilterFactory.unRegisterFilter(SelectRptPreviewDSFilter.class);
		}
	}
	
	/**
	 * 搜索
	 * @param inputText
	 */
	private void doSearch(String inputText){
		// The keyword filters both grids whichever tab is showing, so switching tabs keeps the
		// same filter.
		schemSelectComp.setSearchKeyWord(inputText);
		rptDBSelectComp.setSearchKeyWord(inputText);
		
		selectRptGrdCmp.setGridFocus();
	}
}
