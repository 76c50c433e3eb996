/*
 * Hosts three tabs in one non-modal dialog: searching cost items, checking project data, and
 * listing audit. The constructor builds the OK and cancel adapters first because createContainer
 * hands them to both composites. Those composites are the dialog's only buttons, since
 * createButtonBar returns null. The active project is read once while the tabs are built and
 * passed to both composites. On close, each composite that is still alive saves its settings.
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

public class CostItemSearchDialog extends CommonDialog {
	/**
	 * Search modes passed on to the search composite; CHECK_PROJECT_DATA also makes the check tab
	 * the one shown on opening.
	 */
	public static final int SEARCH_NORMAL = 0;
	public static final int SEARCH_CONTENT_AUTOMATIC = 1;
	public static final int SEARCH_ALLTAG_LISTING = 2;
	public static final int SEARCH_ALLTAG_QUOTA = 3;
	public static final int CHECK_PROJECT_DATA = 4;

	private CostItemSearchComposite costItemSearchComposite;
	private CheckProjectComposite checkProjectComposite;

	private SelectionAdapter okSelectionAdapter;
	private SelectionAdapter cancelSelectionAdapter;

	private int type = SEARCH_NORMAL;
	private CTabItem checkTab;
	private CTabFolder tabFolder;

	public CostItemSearchDialog(int type) {
		// Parented to the active workbench window's shell; with blocking turned off, open returns
		// at once and the workbench stays usable.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		this.type = type;
		setShellStyle(SWT.TITLE | SWT.RESIZE | SWT.CLOSE | SWT.MAX | SWT.BORDER);
		setBlockOnOpen(false);
		createNeededEvent();
	}

	/**
	 * Must run after all tabs exist, since it selects checkTab and configures the search
	 * composite; isListingCalc picks both the title and the composite's mode.
	 */
	private void initShowInfo(boolean isListingCalc) {
		setShellTitle(isListingCalc);
		costItemSearchComposite.setQdjj(isListingCalc);
		costItemSearchComposite.loadSearchInfo();
		if (type == CHECK_PROJECT_DATA) {
			tabFolder.setSelection(checkTab);
		}
		costItemSearchComposite.setSearchType(type);

	}

	private void setShellTitle(boolean isListingCalc) {
		String shellTitle = "查找清单/定额/含量  | 检查工程数据  | 清单审查";
		if (!isListingCalc) {
			shellTitle = "查找定额/含量  | 检查工程数据  | 清单审查";
		}
		getShell().setText(shellTitle);
	}

	private void createNeededEvent() {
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
		// Interim title; createContainer later calls setShellTitle, which replaces it according to
		// the project's pricing type.
		newShell.setText("查找清单/定额/含量 | 检查工程数据  | 清单审查");
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		FillLayout fillLayout = new FillLayout();
		container.setLayout(fillLayout);
		createContainer(container);
		return container;
	}

	private void createContainer(Composite container) {
		tabFolder = new CTabFolder(container, SWT.NONE);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);

		CTabItem findTab = new CTabItem(tabFolder, SWT.NONE);
		findTab.setText("  查       找      ");

		checkTab = new CTabItem(tabFolder, SWT.NONE);
		checkTab.setText("工程数据检查");

		costItemSearchComposite = new CostItemSearchComposite(tabFolder, SWT.NONE);
		costItemSearchComposite.setMotherDialog(this);
		costItemSearchComposite.setOkSelectionAdapter(okSelectionAdapter);
		costItemSearchComposite.setCancelSelectionAdapter(cancelSelectionAdapter);
		Project currentProject = getCurrentProject();
		costItemSearchComposite.setProject(currentProject);
		findTab.setControl(costItemSearchComposite);

		checkProjectComposite = new CheckProjectComposite(tabFolder, SWT.NONE, currentProject);
		checkProjectComposite.setMotherDialog(this);
		checkProjectComposite.setOkSelectionAdapter(okSelectionAdapter);
		checkProjectComposite.setCancelSelectionAdapter(cancelSelectionAdapter);
		checkTab.setControl(checkProjectComposite);

		WidgetFactory.createTabItem(tabFolder, "清单审查",
				new ListingAuditSearchComposite(tabFolder));

		// True when there is no active project or it is not of quota pricing type, in which case
		// the title includes listings.
		initShowInfo(currentProject == null || !currentProject.isQuotaPricingType());

		addListener(findTab);

	}

	private void addListener(CTabItem findTab) {
		tabFolder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switching tabs refreshes the composite now shown; the audit tab gets no refresh.
				if (tabFolder.getSelection().equals(findTab)) {
					costItemSearchComposite.reSetInfoToTabs();
				} else if (tabFolder.getSelection().equals(checkTab)) {
					checkProjectComposite.resetInfoToTabs();
				}
			}
		});
	}

	private Project getCurrentProject() {
		return ProjectViewUtils.getActiveProject();
	}

	/**
	 * Left empty, so the OK adapter given to the composites does not close the dialog.
	 */
	protected void okPressed() {
	};

	@Override
	public boolean close() {
		rememberItems();
		return super.close();
	}

	private void rememberItems() {
		// Guards against composites that were never created or are already disposed, since close
		// can run in either state.
		if (costItemSearchComposite != null && !costItemSearchComposite.isDisposed()) {
			costItemSearchComposite.saveSearchInfo();
		}
		if (checkProjectComposite != null && !checkProjectComposite.isDisposed()) {
			checkProjectComposite.saveOptions();
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(850, 600);
	}

	public CheckProjectComposite getCheckProjectComposite() {
		return checkProjectComposite;
	}

	public CostItemSearchComposite getCostItemSearchComposite() {
		return costItemSearchComposite;
	}

}
