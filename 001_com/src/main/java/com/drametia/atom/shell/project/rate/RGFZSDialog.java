/*
 * Lets the user choose an index value together with a policy name, in a dialog split into a tree
 * of ManualRateModel entries on the left and a stacked panel on the right. Choosing a tree entry
 * fills the option grid with that model's options. When the entry has no options, the panel
 * switches to a free-entry number field instead. locatorPolicy preselects the tree and grid from
 * the values passed to the constructor. okPressed reads the result from whichever right-hand
 * control is on top into selRGFZS and selRGFPolicy, which callers read through the getters.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.project.fee.ManualRateModel;
import com.drametia.atom.cost.business.project.fee.ManualRateOption;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RGFZSDialog  extends CommonDialog {
   
	/**
	 * Loaded once in the constructor and used as the tree input; locatorPolicy falls back to its
	 * first or last element.
	 */
	private List<ManualRateModel> rgfzsModels = null;
	private RGFZSGridComposite rgfzsGridComposite;

	/**
	 * Holds the incoming value until okPressed overwrites it with the confirmed one.
	 */
	private String  selRGFZS;                   //人工费指数   
	private String  selRGFPolicy;
	/**
	 * Its topControl decides what okPressed reads: the grid selection or txtDefine.
	 */
	private StackLayout stkRight;  
	
	
	private HNumberText txtDefine;
	private HComposite definePart;


	
	public RGFZSDialog(Shell parentShell,String selRGFPolicy,String selRGFZS ) {
		super(parentShell);
		this.selRGFPolicy=selRGFPolicy;
		this.selRGFZS=selRGFZS;
		rgfzsModels=RGFZSManager.getRGFZSList();
	}
	

	/*自定义*/
	private HComposite createDefinePart(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		GridLayout layout= new GridLayout(2, false);
		layout.marginTop=30;
		cmpContainer.setLayout(layout);
		cmpContainer.createLabel(cmpContainer, "输入人工费指数:");
		txtDefine = new HNumberText(cmpContainer, SWT.RIGHT | SWT.BORDER);
		GridData layoutData = new GridData(100, SWT.DEFAULT);
		txtDefine.setLayoutData(layoutData);
		txtDefine.setText("1");
		
		return cmpContainer;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(cmpContainer, SWT.LEFT | SWT.HORIZONTAL);
		TreeViewer treeViewer = createLefteAreaTree(sashForm);
		
		createRightPolicyPart(sashForm);
		sashForm.setWeights(new int[] { 30,70 });

		// Must run after both sides exist, because setting the tree selection fires the listener
		// that writes to rgfzsGridComposite and stkRight.
		locatorPolicy(treeViewer);
		return cmpContainer;
	}
	

	public Composite createRightPolicyPart(HSimpleSashForm sashForm) {
		HComposite cmpRight = new HComposite(sashForm, SWT.NONE);
		stkRight = new StackLayout();
		cmpRight.setLayout(stkRight);
		rgfzsGridComposite = new RGFZSGridComposite(cmpRight);
		definePart=createDefinePart(cmpRight);
		// The grid stays on top until a tree selection says otherwise.
		stkRight.topControl=rgfzsGridComposite;
		// Double-clicking the grid confirms the dialog at once, through the same checks as the OK
		// button.
		rgfzsGridComposite.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				RGFZSDialog.this.okPressed();
			}
		});
		
		return cmpRight;
	}

	public TreeViewer createLefteAreaTree(HSimpleSashForm sashForm) {
		TreeViewer treeViewer = new TreeViewer(sashForm);
		treeViewer.setContentProvider(new CommonContentProvider());
		treeViewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ManualRateModel) {
					return ((ManualRateModel) element).getName();
				}
				return super.getText(element);
			}
		});
		treeViewer.setInput(rgfzsModels);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				// A selection that is not structured, or whose first element is not a model, is
				// ignored and leaves the right panel as it was.
				if (selection instanceof StructuredSelection) {
					Object selElement = ((StructuredSelection) selection).getFirstElement();
					if (!(selElement instanceof ManualRateModel)) {
						return;
					}
					ManualRateModel model=(ManualRateModel)selElement;
					List<ManualRateOption>  options = model.getOptions();
					rgfzsGridComposite.setInput(options);     
					if (!CollectionUtil.isEmpty(options)) {
						// Preselects the first option so getRGFZS has a row to read; locatorPolicy
						// may then replace it with the matched option.
						rgfzsGridComposite.setSelection(options.get(0));
					}
					// An empty or missing option list flips the panel to the free-entry field. The
					// stack's parent must be laid out again for the change to show.
					stkRight.topControl=CollectionUtil.isEmpty(options)?definePart:rgfzsGridComposite;
					definePart.getParent().layout(true);
				}
			}
		});
		return treeViewer;

	}
	
	
	
	public void  locatorPolicy(TreeViewer  treeViewer) {
		// With no models there is nothing to select, so the grid stays on top with no row chosen.
		if(CollectionUtil.isEmpty(rgfzsModels)) {
			return;
		}
		if(StringUtil.isStringEmptyOrNull(selRGFPolicy)) {
			// With no stored policy, the first model is selected, and through the listener its
			// first option is selected too.
			treeViewer.setSelection(new StructuredSelection(rgfzsModels.get(0)));
			return;
		}
		// Scans every model's options for one whose name matches the stored policy, and the first
		// match wins. For example, a policy equal to the second option of the third model selects
		// that model, then replaces the listener's default row with that option.
		for (ManualRateModel model : rgfzsModels) {
			List<ManualRateOption>  options=model.getOptions();
			if(CollectionUtil.isEmpty(options)) continue;
			
			for (ManualRateOption manualRateOption : options) {
				if(!StringUtil.sameStr(selRGFPolicy, manualRateOption.getName())) continue;
				treeViewer.setSelection(new StructuredSelection(model));
				rgfzsGridComposite.setSelection(manualRateOption);
				return;
			}
		}  
		//未找到自定义，默认，或者人工费模板已调整 
		treeViewer.setSelection(new StructuredSelection(rgfzsModels.get(rgfzsModels.size()-1)));
		txtDefine.setText(selRGFZS);
	}
	
	
	

	/**
	 * Returns the selected row's value, or null when no row is selected.
	 */
	public String getRGFZS() {
		GridItem selItem = rgfzsGridComposite.getSelectGridItem();
		if(selItem==null) return null;
		ManualRateOption  option=(ManualRateOption)selItem.getData();
		return option.getVal();
	}
	
	/**
	 * Same lookup as getRGFZS, but returns the option name instead of the value.
	 */
	public String getRGFZSPolicy() {
		GridItem selItem = rgfzsGridComposite.getSelectGridItem();
		if(selItem==null) return null;
		ManualRateOption  option=(ManualRateOption)selItem.getData();
		return option.getName();
	}
	


	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置人工费指数");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(520, 330);
	}
	
	@Override
	protected void okPressed() {
		// When the grid is on top, both results come from the selected row and may be null if no
		// row is selected.
		if(stkRight.topControl==rgfzsGridComposite) {
			selRGFZS=getRGFZS();
			selRGFPolicy=getRGFZSPolicy();
		}else {
			selRGFZS=txtDefine.getText();
			// An empty entry shows a message and returns before super.okPressed, so the dialog
			// stays open.
			if(StringUtil.isStringEmptyOrNull(selRGFZS)) {
				DialogAssistant.openInfomation("请设置人工费指数。");
				return;
			}
			selRGFPolicy="自定义";
		}
		super.okPressed();
	}
	
	public String getSelRGFZS() {
		return selRGFZS;
	}

	public String getSelRGFPolicy() {
		return selRGFPolicy;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
	
}
