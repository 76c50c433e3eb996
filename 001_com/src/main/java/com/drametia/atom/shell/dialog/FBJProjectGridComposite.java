/*
 * Shows the project tree of a ProjectFBJAnalyseDialog in a single-selection grid, with a button
 * bar for clearing the project's FBJ values and, while the project is in auditing, a 预转审 action.
 * Every row selection is passed to dialog.selectionChange, and the dialog's current item is what
 * the button actions and refreshGridTreeViewer work from. Total and K value cells are read and
 * written through one EasyDataViewer registered for Project, SubProject, UnitProject and
 * SpecListing rows. K value edits are pushed into each SpecListing's FBJCostTab and then reported
 * back through dialog.afterSetKValue. After a button action the project is recalculated, the tree
 * refreshed and a Selection event fired so dialog.selectionChange runs again for the reselected
 * row.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.FBJCostTabAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.fbj.FBJActionUtil;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class FBJProjectGridComposite extends BaseGridComposite {

	private ProjectFBJAnalyseDialog dialog;
	/**
	 * Created in createTopPart and disposed by the constructor when the project is not in
	 * auditing, so the button is only usable while auditing.
	 */
	private HButton btnYZS;
	
	public FBJProjectGridComposite(Composite parent, ProjectFBJAnalyseDialog dialog, String schemeName) {
		super(parent, schemeName, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		this.dialog = dialog;
		// btnYZS must already have been assigned by createTopPart at this point, otherwise dispose
		// throws NullPointerException; outside auditing the 预转审 button is removed from the bar.
		if (!dialog.getProject().isInAuditing()) {
			this.btnYZS.dispose();
		}
	}

	@Override
	public Control createTopPart(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button btnClearFBJ = new HButton(composite, SWT.NONE);
		btnClearFBJ.setText("清空工程发包价");
		btnClearFBJ.setImage(ShareIcons.getIcons("清理台帐.png"));
		btnClearFBJ.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cancelling the confirmation leaves the project untouched. After clearing, calc
				// recomputes totals before the refresh so the grid shows the cleared values, and
				// the synthetic Selection event makes the dialog reload the reselected row.
				if(!openConfirm("确定要清空工程发包价？")) return;
				Project project = dialog.getProject();
				FBJActionUtil.clearProjectFBJ(project);
				project.calc();
				refreshGridTreeViewer();
				grid.notifyListeners(SWT.Selection, new Event());
			}
		});
		btnYZS = WidgetFactory.createButton(composite, "预转审", "", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CostItem currentItem = dialog.getCurrentItem();
				// The action needs a selected node; with none the user is told and nothing
				// changes.
				if(currentItem == null) {
					DialogAssistant.openInfomation("请选择要执行预转审的工程节点。");
					return;
				}
				List<SpecListing> specs = currentItem.getChildrenByClass(SpecListing.class);
				// With no SpecListing children there is nothing to copy, so the project is not
				// recalculated either.
				if(CollectionUtil.isEmpty(specs)) return;
				for(SpecListing specListing : specs) {
					doYZS(specListing);
				}

				dialog.getProject().calc();
				refreshGridTreeViewer();
				grid.notifyListeners(SWT.Selection, new Event());
			}
		});
		return composite;
	}

	/**
	 * Copies each calculated line of the listing's FBJ cost tab into its audit record, so the
	 * audited base expression, rate, base value and total start equal to the current ones.
	 * Listings without a tab or with an empty tab are skipped. The tab's own audit is built first
	 * when it is missing or not an FBJCostTabAudit, and each item sends an upward audit
	 * notification after its copy.
	 */
	private void doYZS(SpecListing specListing) {
		FBJCostTab fbjCostTab = specListing.getFbjCostTab();
		if(fbjCostTab == null || !fbjCostTab.hasChildren()) return;
		IAudit taudit = fbjCostTab.getAudit();
		if(!(taudit instanceof FBJCostTabAudit)) {
			CostAuditManager.getInstance().buildAuditItem(fbjCostTab, false);
			taudit = fbjCostTab.getAudit();
		}
		for(BaseItem bItem : fbjCostTab.getChildren()) {
			if(bItem instanceof CalcCostItem) {
				CalcCostItem calcItem = (CalcCostItem)bItem;
				NormalCalcCostItemAudit audit = getCalcAuditItem(calcItem);
				audit.setAuditBaseExpr(calcItem.getBaseExpression());
				audit.setAuditRate(calcItem.getRate());
				audit.setAuditBaseValue(calcItem.getBase().getValue());
				audit.setAuditTotal(calcItem.getTotal());
				calcItem.calcAuditNotify(calcItem, IMessage.MsgType.UPMSG_TYPE);
			}
		}
	}

	/**
	 * Returns the audit record of a calculated item, building it, and its owner cost tab's audit
	 * when that is absent, on demand through CostAuditManager. The cast assumes the built audit is
	 * a NormalCalcCostItemAudit; any other audit type throws ClassCastException.
	 */
	protected NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
		if(costItem.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(costItem, false);
		}
		CostTab ct = costItem.getOwnerCostTab();
		if(ct != null && ct.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(ct, false);
		}

		return (NormalCalcCostItemAudit)costItem.getAudit();
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// With cell selection off a click selects a whole row, and each selection change passes
		// the resolved CostItem, or null, to the dialog.
		this.grid.setCellSelectionEnabled(false);
		this.grid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dialog.selectionChange(getSelectedItem());
			}
		});
	}

	/**
	 * Resolves the row's CostItem from the first selected row, else the focus row; null when
	 * neither exists or the row data is not a CostItem.
	 */
	private CostItem getSelectedItem() {
		GridItem[] selection = this.grid.getSelection();
		GridItem selItem = CollectionUtil.isEmpty(selection) ? null : selection[0];
		if(selItem == null) {
			selItem = this.grid.getFocusItem();
		}
		if(selItem == null) return null;
		Object data = selItem.getData();
		if(data instanceof CostItem) {
			return (CostItem)data;
		}
		return null;
	}

	/**
	 * One viewer is registered for all four project levels so every row reads and edits the same
	 * computed columns.
	 */
	public void setDataViewer() {
		EasyDataViewer adv = new EasyDataViewer() {
	        @Override
	        public Object getFieldValue(Object obj, String fieldName) {
	        	if(!(obj instanceof CostItem)) {
	        		return super.getFieldValue(obj, fieldName);
	        	}
	        	CostItem item = (CostItem)obj;
	        	// Assumes the item's root is a Project; both precisions are looked up for the
	        	// Total field, prec for plain values and auditPrec for audit values.
	        	Project project = (Project)item.getRoot();
	        	int prec = project.getProjectParam().getPrecision(item, "Total");
	        	int auditPrec = project.getProjectParam().getAuditPrecision(item, "Total");
	        	// 'total' and 'fbjTotal' read FBJYSJHJ and FBJHJ from the item's result value set,
	        	// both rounded to prec.
	        	if("total".equals(fieldName)) {
	        		return FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJYSJHJ", item.getResultValueSet()), prec);
	        	} else if("fbjTotal".equals(fieldName)){
	        		return FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", item.getResultValueSet()), prec);
	        	} else if("keyValue".equals(fieldName)) {
	        		// K values live on the FBJCostTab the dialog maps to this item; rows with no
	        		// tab, or no FBJCostTabAudit for the audited column, show an empty cell.
	        		FBJCostTab fbjCostTab = dialog.getFBJCostTabByItem(item);
	        		return fbjCostTab == null ? null : fbjCostTab.getKValue();
	        	} else if("audit.auditKValue".equals(fieldName)) {
	        		FBJCostTab fbjCostTab = dialog.getFBJCostTabByItem(item);
	        		if(fbjCostTab == null) return null;
	        		IAudit audit = fbjCostTab.getAudit();
	        		if(audit instanceof FBJCostTabAudit) {
	        			return ((FBJCostTabAudit)audit).getAuditKValue();
	        		}
	        		return null;
	        	} else if("sqfbjhj".equals(fieldName)) {
	        		IAudit audit = item.getAudit();
					if(!(audit instanceof BaseAudit)) {
						return null;
					}
					return FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", audit.getValueSet()), auditPrec);
	        	} else if("audit.totalDiff".equals(fieldName)) {
					IAudit audit = item.getAudit();
					// Without a BaseAudit the difference column falls back to the plain FBJHJ
					// result at normal precision; otherwise BaseAudit computes the difference at
					// audit precision.
					if(!(audit instanceof BaseAudit)) {
						return FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJHJ", item.getResultValueSet()), prec);
					}
					return FuncMath.roundFloatTo(((BaseAudit)audit).getFBJTotalDiff(item), auditPrec);
	        	}
	            return super.getFieldValue(obj, fieldName);
	        }
	        @Override
	        public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
	        	if(!(obj instanceof CostItem)) {
	        		return super.setFieldValue(obj, fieldName, element);
	        	}
	        	CostItem item = (CostItem)obj;
	        	// Both K value columns share one input rule: text NumberUtil rejects is dropped
	        	// silently, values above 100 are refused with a message, and only the upper bound
	        	// is checked. For example 150 shows the message and refreshes nothing, while 80 is
	        	// stored and refreshes the table.
	        	if("keyValue".equals(fieldName)) {
					String value = String.valueOf(element);
					if(!NumberUtil.isDouble(value)) return RefreshType.NONE;
					Double input = Double.valueOf(value);
					if(input > 100) {
						openInformation("K值不能超过100，请重新输入！");
			        	return RefreshType.NONE;
					}
					// afterSetKValue runs only when setKValue reports a change; the table is
					// refreshed either way.
					if(setKValue(item,input)) {
						dialog.afterSetKValue();
					}
					return RefreshType.TABLE;
				} else if("audit.auditKValue".equals(fieldName)) {
					String value = String.valueOf(element);
					if(!NumberUtil.isDouble(value)) return RefreshType.NONE;
					Double input = Double.valueOf(value);
					if(input > 100) {
						openInformation("K值不能超过100，请重新输入！");
			        	return RefreshType.NONE;
					}
					if(setAuditKValue(item,input)) {
						dialog.afterSetKValue();
					}
					return RefreshType.TABLE;
	        	}
	            return super.setFieldValue(obj, fieldName, element);
	        }
	    };
		this.columnGenerator.registDataViewer(Project.class, adv);
		this.columnGenerator.registDataViewer(SubProject.class, adv);
		this.columnGenerator.registDataViewer(UnitProject.class, adv);
		this.columnGenerator.registDataViewer(SpecListing.class, adv);
	}

	/**
	 * Limits tree depth: in unit-cost mode UnitProject rows are leaves, otherwise SpecListing rows
	 * are leaves, and elements that are not CostItems never expand.
	 */
	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new ViewContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				if(!(element instanceof CostItem)) return false;
				CostItem item = (CostItem)element;
				if(CostItemUtil.isUnitCost(item) && item instanceof UnitProject) return false;
				if(!CostItemUtil.isUnitCost(item)){
					if(element instanceof SpecListing) return false;
				}
				return item.hasChildren();
			}
		});
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// No bottom area is created.
		return null;
	}

	/**
	 * Sets the K value on one listing's FBJ tab, or on the tab of every SpecListing child of a
	 * higher node, each followed by an upward calc notification. Returns false only when a listing
	 * has no tab or a node has no SpecListing children; children whose tab is null are skipped and
	 * the result is still true.
	 */
	private boolean setKValue(CostItem item, Double kValue) {
		if(item instanceof SpecListing) {
			FBJCostTab fbjCostTab = ((SpecListing)item).getFbjCostTab();
			if(fbjCostTab == null) return false;
			fbjCostTab.setKValue(kValue);
			fbjCostTab.calcNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
			return true;
		}
		List<SpecListing> children = item.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(children)) return false;
		for(SpecListing specListing : children) {
			FBJCostTab fbjCostTab = specListing.getFbjCostTab();
			if(fbjCostTab == null) continue;
			fbjCostTab.setKValue(kValue);
			fbjCostTab.calcNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
		}
		return true;
	}

	/**
	 * Same traversal as setKValue but writes the audited K value, building an FBJCostTabAudit when
	 * the tab lacks one, and sends both upward and downward audit notifications after each write,
	 * where setKValue sends only an upward calc notification.
	 */
	private boolean setAuditKValue(CostItem item, Double kValue) {
		if(item instanceof SpecListing) {
			FBJCostTab fbjCostTab = ((SpecListing)item).getFbjCostTab();
			if(fbjCostTab == null) return false;
			IAudit audit = fbjCostTab.getAudit();
			if(!(audit instanceof FBJCostTabAudit)) {
				CostAuditManager.getInstance().buildAuditItem(fbjCostTab, false);
				audit = fbjCostTab.getAudit();
			}
			FBJCostTabAudit fbjAudit = (FBJCostTabAudit)audit;
			fbjAudit.setAuditKValue(kValue);
			fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
			fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.DOWNMSG_TYPE);
			return true;
		}
		List<SpecListing> children = item.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(children)) return false;
		for(SpecListing specListing : children) {
			FBJCostTab fbjCostTab = specListing.getFbjCostTab();
			if(fbjCostTab == null) continue;
			IAudit audit = fbjCostTab.getAudit();
			if(!(audit instanceof FBJCostTabAudit)) {
				CostAuditManager.getInstance().buildAuditItem(fbjCostTab, false);
				audit = fbjCostTab.getAudit();
			}
			FBJCostTabAudit fbjAudit = (FBJCostTabAudit)audit;
			fbjAudit.setAuditKValue(kValue);
			fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
			fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.DOWNMSG_TYPE);
		}
		return true;
	}
	
	
	/**
	 * Clears the grid selection, reselects the dialog's current item and refreshes rows; the
	 * button actions follow it with a Selection event so the dialog sees the reselected row.
	 */
	public void refreshGridTreeViewer() {
		this.grid.deselectAll();
		gridTreeViewer.setSelection(new StructuredSelection(dialog.getCurrentItem()));
		gridTreeViewer.refresh();
	}

	/**
	 * Selects and focuses the given item, then fires Selection so dialog.selectionChange runs just
	 * as after a user click.
	 */
	public void initData(CostItem currentItem) {
		gridTreeViewer.setSelection(new StructuredSelection(currentItem));
		grid.setFocus();
		grid.notifyListeners(SWT.Selection, new Event());
	}

}
