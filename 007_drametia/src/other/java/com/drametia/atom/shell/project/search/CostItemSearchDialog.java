/*
 * Non-modal dialog with three tabs: search, project data check and listing audit, all built for
 * the workbench's active project. The constructor stores the requested type and creates OK and
 * cancel adapters that both the search and check panels receive. createDialogArea then builds the
 * tabs and sets the title for the pricing mode. It selects the check tab for CHECK_PROJECT_DATA
 * and makes each tab switch refresh the panel it reveals. The standard button bar is suppressed,
 * OK does nothing, and close saves the search criteria before the widgets are disposed.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.check.CheckProjectComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 查询分析 和 数据一致性检查窗口
 */
public class CostItemSearchDialog extends CommonDialog {

	/**
	 * 正常查找
	 */
	public static final int SEARCH_NORMAL					= 0;
	/**
	 * 文字识别锁定后的查找
	 */
	public static final int SEARCH_CONTENT_AUTOMATIC		= 1;
	/**
	 * 清单工程全文查询
	 */
	public static final int SEARCH_ALLTAG_LISTING			= 2;
	/**
	 * 定额工程全文查询
	 */
	public static final int SEARCH_ALLTAG_QUOTA				= 3;

	/**
	 * 数据检查
	 */
	public static final int CHECK_PROJECT_DATA				= 4; 

	/**
	 * 查找的类型
	 */
	private int type = SEARCH_NORMAL;
	
	/** 查询的 Composite */
	private CostItemSearchComposite costItemSearchComposite;
	/** 检查的 Composite */
	private CheckProjectComposite checkProjectComposite;
	/** 
	 * tab 选项,检查的即 检查标签
	 */
	private CTabItem checkTab;
	/** 选择的监听器 */
	private SelectionAdapter okSelectionAdapter;
	/**
	 * Given to both panels; when fired, it calls cancelPressed.
	 */
	private SelectionAdapter cancelSelectionAdapter;
	private CTabFolder tabFolder;
	
	public CostItemSearchDialog(int type) {
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// This is read later by initShowInfo during createDialogArea, so it must be set before
		// open.
		this.type = type;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.RESIZE | SWT.BORDER);
		// 打开时不阻塞
		setBlockOnOpen(false);
		// 创建事件
		createNeededEvent();
	}
	
	/**
	 * 设置显示的信息
	 *
	 * @param isListingCalc
	 */
	private void initShowInfo(boolean isListingCalc) {
		//设置对话框的名字
		setShellTitle(isListingCalc);
		//传给查询的 Composite  类型
		costItemSearchComposite.setQdjj(isListingCalc);
		
		costItemSearchComposite.loadSearchInfo();
		// Only CHECK_PROJECT_DATA selects a tab here; every type is still handed to the search
		// panel below.
		if (type == CHECK_PROJECT_DATA) {
			tabFolder.setSelection(checkTab);
		}
		costItemSearchComposite.setSearchType(type);
	}
	
	/**
	 * 设置对话框的名字
	 *
	 * @param isListingCalc
	 */
	private void setShellTitle(boolean isListingCalc) {
		// Listing pricing mentions listings, quotas and content; quota pricing leaves listings out
		// of the first part.
		String shellTitle = "查找清单/定额/含量 "  + " | 检查工程数据 "  + " | 清单审查";
		if (!isListingCalc) {
			shellTitle = "查找定额/含量 "  + " | 检查工程数据 " 	+ " | 清单审查";
		}
		
		// This replaces the fixed title from configureShell once the pricing mode is known.
		getShell().setText(shellTitle);
	}
	
	/**
	 * 创建事件
	 */
	private void createNeededEvent() {
		// Both adapters exist before open, so they are ready when createContainer hands them to
		// the panels.
		okSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		};
		
		cancelSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		};
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
        // Placeholder title, replaced by setShellTitle while the dialog area is built.
        newShell.setText("查找清单/定额/含量 | 检查工程数据  | 清单审查");
    }
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null builds no standard buttons; the panels carry the OK and cancel adapters
		// instead.
		return null;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// FillLayout lets the tab folder take the whole dialog area.
		container.setLayout(new FillLayout());
		createContainer(container);
		return container;
	}
	
	/**
	 * 添加内容
	 * 
	 * @param container
	 */
	private void createContainer(Composite container) {
		tabFolder = new CTabFolder(container, SWT.NONE);
		// 一类标签
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);

		// 查找的 tab
		CTabItem findTab = new CTabItem(tabFolder, SWT.NONE);
		findTab.setText("  查       找      ");
		
		// 数据检查的 tab
		checkTab = new CTabItem(tabFolder, SWT.NONE);
		checkTab.setText("工程数据检查");
		
		// 查找
		costItemSearchComposite = new CostItemSearchComposite(tabFolder, SWT.NONE) {
			@Override
			protected void createContents() {
				super.createContents();
			}
		};
		// The search function part and the result toolbar part are hidden in this dialog.
		WidgetFactory.hide(costItemSearchComposite.getCmpSearchFuncPart());
		WidgetFactory.hide(costItemSearchComposite.getCmpResultTbPart());
		// 相关联关系
		costItemSearchComposite.setMotherDialog(this);
		costItemSearchComposite.setOkSelectionAdapter(okSelectionAdapter);
		costItemSearchComposite.setCancelSelectionAdapter(cancelSelectionAdapter);
		
		// 当前工程
		Project currentProject = getCurrentProject();
		// 设置查找的 project
		costItemSearchComposite.setProject(currentProject);
		
		// Each tab shows its panel only through setControl; the panels are children of the tab
		// folder.
		findTab.setControl(costItemSearchComposite);
		
		// 检查
		checkProjectComposite = new CheckProjectComposite(tabFolder, SWT.NONE, currentProject);
		// 相关联关系
		checkProjectComposite.setMotherDialog(this);
		// The check panel starts disabled right after it is created.
		checkProjectComposite.disableControl();
		checkProjectComposite.setOkSelectionAdapter(okSelectionAdapter);
		checkProjectComposite.setCancelSelectionAdapter(cancelSelectionAdapter);
		checkTab.setControl(checkProjectComposite);

		// 清单审查
		WidgetFactory.createTabItem(tabFolder, "清单审查",  new ListingAuditSearchComposite(tabFolder));

		// 根据工程设置对话框的信息
		initShowInfo(currentProject == null ? true : !currentProject.isQuotaPricingType());

		// findTab is passed in because it is a local variable, while checkTab is a field.
		addListener(findTab);
	}

	private void addListener(CTabItem findTab) { 
		// A switch to the search or check tab makes that panel reload its tab contents; selecting
		// the audit tab triggers nothing.
		tabFolder.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent e) {
				// 选项卡切换
				if (tabFolder.getSelection().equals(findTab)) {
					// 切换到查找的 tab, 复查标签的表格
					costItemSearchComposite.reSetInfoToTabs();
				} else if (tabFolder.getSelection().equals(checkTab)) {
					// 切换到 检查 的 tab
					checkProjectComposite.resetInfoToTabs();
				}
				
			}
			
		});
	}

	/**
	 * @return project 
	 */
	private Project getCurrentProject() {
		// This may return null when no project is active; createContainer then treats the mode as
		// listing pricing.
		return ProjectViewUtils.getActiveProject();
	}

	/**
	 * Empty override: the shared OK adapter calls it and the dialog stays open with nothing done.
	 */
	@Override
	protected void okPressed() {
		  
	}
	
	@Override
	public boolean close() {
		// Criteria are saved before super.close disposes the widgets that hold them.
		rememberItems();
		return super.close();
	}
	
	/**
	 * 保持记忆的 项目条件
	 */
	private void rememberItems() {
		// Null when close runs before the dialog area was created; disposed if the widgets are
		// already gone.
		if (costItemSearchComposite == null || costItemSearchComposite.isDisposed()) {
			return;
		}
		costItemSearchComposite.saveSearchInfo();
		
	}
	
	protected Point getInitialSize() {
		// The dialog starts 870 pixels wide and 600 pixels high.
		return new Point(870, 600);
	} 
	
	/**
	 * 对话框中的查询 Composite
	 * @return costItemSearchComposite
	 */
	public CostItemSearchComposite getCostItemSearchComposite() {
		// Null until createDialogArea has run.
		return costItemSearchComposite;
	}

	/**
	 * 对话框中的检查 Composite
	 * @return checkProjectComposite
	 */
	public CheckProjectComposite getCheckProjectComposite() {
		// Null until createDialogArea has run.
		return checkProjectComposite;
	} 
	
}
