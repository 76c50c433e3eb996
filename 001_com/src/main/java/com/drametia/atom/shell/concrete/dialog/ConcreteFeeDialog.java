/*
 * Shows a two-tab dialog for applying and deleting concrete adjustment fees on quotas, with one
 * tab for ready-mixed concrete and one for site-mixed concrete. Each tab is a checkable quota
 * table filled from the map passed to the constructor. On the site-mixed tab, two radio buttons
 * set which fee type is used. The tab that is selected when Adjust or Delete is pressed decides
 * which table's rows are used. Those rows go to a fee command that runs under a progress dialog,
 * and then both tables and the active project tree are refreshed.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.AdjConcreteFeeCommand;
import com.drametia.atom.shell.command.quota.DeleteConcreteFeeCommand;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**  
* 功能: 混凝土调整费对话框<br>
*/
public class ConcreteFeeDialog extends CommonDialog {

	/**
	 * Table of the site-mixed tab. Unlike the ready-mixed table, it keeps needTop true, so the fee
	 * code it returns depends on feeType.
	 */
	private ConcreteFeeQuotasComposite xbhntComposite;
	private ConcreteFeeQuotasComposite sphntComposite;
	/**
	 * Keyed by tab title. Only the ready-mixed and site-mixed titles are read, and a missing key
	 * passes null to setInput.
	 */
	private Map<String, List<Quota>> selQuotas;
	private CTabFolder tabFolder;
	/**
	 * Id of the custom Delete button, checked in buttonPressed.
	 */
	private static int DELETE_ID = 1111;
	
	/**
	 * Labels of the two site-mixed radio buttons. The selected button's text is copied into
	 * feeType and later compared with JBJBZHNTTZF in ConcreteFeeQuotasComposite.getSelectQuotas,
	 * so each label and its constant must stay identical.
	 */
	public static final String JBJBZHNTTZF = "搅拌机拌制混凝土调整费";
	public static final String JZBZHNTTZF = "现场建搅拌站集中拌制混凝土调整费";
	// 现拌混凝土调整费类型，两种类型，默认为第一种
	private String feeType = JBJBZHNTTZF;
	
	/**
	 * Container of the site-mixed tab, holding the radio row above the table.
	 */
	private Composite xbhntPart;
	
	public ConcreteFeeDialog(Shell parentShell, Map<String, List<Quota>> selQuotas) {
		super(parentShell);
		this.selQuotas = selQuotas;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createMainPart(composite);
		
		return composite;
	}
	
	private void createMainPart(Composite composite) {
		tabFolder = WidgetFactory.createTabFolder(composite);
		tabFolder.setLayout(LayOutUtil.createFillGridLayout());
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createSPHNTComposite(tabFolder);
		WidgetFactory.createTabItem(tabFolder, "商品混凝土调整费", sphntComposite);
		
		createXBHNTComposite(tabFolder);
		WidgetFactory.createTabItem(tabFolder, "现拌混凝土调整费", xbhntPart);
	}
	
	private void createSPHNTComposite(Composite composite) {
		sphntComposite = new ConcreteFeeQuotasComposite(composite);
		sphntComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With the top part turned off, this table returns the same fee code whatever feeType
		// holds.
		sphntComposite.setTopPartVisible(false);
		sphntComposite.setInput(selQuotas.get("商品混凝土调整费"));
	}
	
	private void createXBHNTComposite(Composite parent) {
		// The base dialog-area builder is reused here only to get a container composite under the
		// tab folder.
		xbhntPart = (Composite) super.createDialogArea(parent);
		xbhntPart.setLayout(LayOutUtil.createFillGridLayout());
		xbhntPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createXBHNTTop(xbhntPart);
		
		xbhntComposite = new ConcreteFeeQuotasComposite(xbhntPart);
		xbhntComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		xbhntComposite.setInput(selQuotas.get("现拌混凝土调整费"));
	}
	
	private void createXBHNTTop(Composite composite) {
		Composite topCmp = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		topCmp.setLayout(gridLayout);
		topCmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// The first button starts selected, which matches feeType's initial value. Each button
		// gets its own listener instance.
		WidgetFactory.createRadioButton(topCmp, JBJBZHNTTZF, buildHNTListener(), true);
		WidgetFactory.createRadioButton(topCmp, JZBZHNTTZF, buildHNTListener(), false);
	}
	
	private SelectionListener buildHNTListener() {
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button) {
					Button button = (Button) widget;
					// A radio change fires for both the button losing selection and the one
					// gaining it. Only the button that is now selected writes feeType.
					if(button.getSelection()) {
						feeType = button.getText();
					}
				}
			}
		};
		
		return listener;
	}
	
    @Override
    protected Point getInitialSize() {
        return new Point(870, 600);
    }
    
    @Override
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("混凝土调整费");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, DELETE_ID, "删除", false);
        createButton(parent, IDialogConstants.OK_ID, "调整", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return createCustomButtonBar(parent);
    }
    
    @Override
    protected Composite createLeftCustomButtonBar(Composite parent) {
    	Composite composite = super.createLeftCustomButtonBar(parent);
    	composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    	GridLayout layout = (GridLayout)composite.getLayout();
    	// The extra column keeps the note label on the same row as the existing controls.
    	layout.numColumns += 1;
        Label msg = new Label(composite, SWT.NONE);
        msg.setText("说明：闽建价[2021]1号文规定，混凝土泵送费和混凝土调整费定额工程量\n　　　按照相应现浇混凝土构件的工程量乘以定额中的混凝土消耗量。");
        msg.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
        return composite;
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        // Only the custom Delete id is handled here. Every id, Delete included, is still passed on
        // to the base handler afterwards.
        if (buttonId == DELETE_ID) {
            doDelete();
        }
        super.buttonPressed(buttonId);
    }
    
    private void doDelete() {
    	// The active tab is recognised by its title text, which must match the title given in
    	// createMainPart. Any other tab falls back to the ready-mixed table.
    	CTabItem selection = tabFolder.getSelection();
    	if(selection == null) {
    		return;
    	}
    	
    	List<Quota> quotas = null;
    	if(StringUtil.sameStr("现拌混凝土调整费", selection.getText())) {
    		quotas = xbhntComposite.getSelectItems();
    	} else {
    		quotas = sphntComposite.getSelectItems();
    	}
    	
    	// When nothing is picked (a null or empty list), the method ends silently with no prompt.
    	if(CollectionUtil.isEmpty(quotas)) {
    		return;
    	}
    	
    	if(DialogAssistant.openConfirm("确定要删除选定定额的混凝土调整费？")) {
    		deleteConcreteFee(quotas);
    		// The tables are refreshed even if the command threw, because deleteConcreteFee only
    		// prints the exception.
    		refresh();
    	}
    }
    
    private void deleteConcreteFee(List<Quota> quotas) {
    	try {
			ProgressDialog progress = new ProgressDialog(getShell(), "删除混凝土调整费");
			progress.setCancelable(false);
			// Cancellation is turned off on the progress dialog. The monitor shows only an
			// indeterminate task, since the command reports no steps.
			progress.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在执行，请等待……", IProgressMonitor.UNKNOWN);
					execute(new DeleteConcreteFeeCommand(quotas));
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    protected void okPressed() {
    	// Adjust acts on the selected tab only. The base okPressed is never called, so the dialog
    	// stays open for further adjustments.
    	CTabItem selection = tabFolder.getSelection();
    	if(selection == null) {
    		return;
    	}
    	
    	Tuple<String, List<Quota>> quotas = null;
    	if(StringUtil.sameStr("现拌混凝土调整费", selection.getText())) {
    		// feeType is passed to both tables, but only the site-mixed table uses it to pick a
    		// code.
    		quotas = xbhntComposite.getSelectQuotas(feeType);
    	} else {
    		quotas = sphntComposite.getSelectQuotas(feeType);
    	}
    	
    	// getSelectQuotas returns null when no row is picked. The list can also be empty if no
    	// picked row holds a Quota. Both cases show a notice and stop.
    	if(quotas == null || CollectionUtil.isEmpty(quotas.right())) {
    		DialogAssistant.openInfomation("没有定额可执行混凝土调整费！");
    		return;
    	}
    	
    	// The pair carries the fee code chosen by the table together with the quotas. For example,
    	// on the site-mixed tab with the second radio button selected, code 10105058 is sent.
    	executeConcreteFee(quotas);
    	refresh();
    }
    
    private void refresh() {
    	// Both tables are refreshed whichever tab was used. Each refresh clears that table's
    	// selection and reselects its first row.
    	sphntComposite.refresh();
    	xbhntComposite.refresh();
    	
        ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
        // The project tree is refreshed only when an active project detail view exists.
        if (view != null) {
            ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
            projectTreeComposite.refreshTree();
            projectTreeComposite.refresh();
        }
    }
    
    private void executeConcreteFee(Tuple<String, List<Quota>> quotas) {
    	try {
			ProgressDialog progress = new ProgressDialog(getShell(), "执行混凝土调整费");
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在执行，请等待……", IProgressMonitor.UNKNOWN);
					// Uses the same progress handling as deleteConcreteFee. Errors are only
					// printed, so okPressed still refreshes afterwards.
					execute(new AdjConcreteFeeCommand(quotas));
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
 
}
