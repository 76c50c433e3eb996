/*
 * Builds a modal dialog that totals quantity and amount over the given listings and quotas and
 * shows those totals above the fee rows of a SumFullCostItem survey in a grid. The constructor
 * does all the summing. It rounds quantities with 3 digits and amounts with 2. It adds audit sums
 * and differences only when the listings' or quotas' root Project is in auditing. createDialogArea
 * builds the grid and fills it through setValues2Control. The copy button and the copy key both
 * write the grid's first three columns to the system clipboard as tab-separated lines.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.calc.SumFullCostItem;
import com.drametia.atom.shell.frame.project.dialog.SumFeeDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.ParseException;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ListingQuotaFeeTotalDialog extends CommonDialog{

	/**
	 * Quantity and amount summed over every listing and then every quota; they are rounded once,
	 * after all items are added.
	 */
	private double qty = 0;
	private double total = 0;
	/**
	 * Filled only when inAudit is true; otherwise they stay 0 and no audit rows are shown.
	 */
	private double auditQty=0;
	private double auditTotal=0;
	private SumFullCostItem fullCost;
	private double area = 0;
	private boolean inAudit = false;
	
	private BaseGridComposite feeComp;
	private SumFeeDataViewer dataViewer;

	/**
	 * The root comes from the first listing if there are listings, else from the first quota, so
	 * all items are taken to share one root. inAudit stays false when both lists are empty or the
	 * root is not a Project.
	 */
	private void initInAudit(List<Listing> listings,List<Quota> quotas) {
		IBaseItem root = null;
		if (!CollectionUtil.isEmpty(listings)) {
			root = listings.get(0).getRoot();
		} else if (!CollectionUtil.isEmpty(quotas)) {
			root = quotas.get(0).getRoot();
		}
		if (root instanceof Project) {
			inAudit = ((Project) root).isInAuditing();
		}
	}

	/**
	 * Both lists are iterated directly, so neither may be null, though either may be empty.
	 * initInAudit must run before the audit loops because they are gated on inAudit.
	 */
	public ListingQuotaFeeTotalDialog(Shell parentShell, List<Listing> listings, List<Quota> quotas) {
		super(parentShell);

		this.setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.MAX | SWT.MIN | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.setBlockOnOpen(true);

		initInAudit(listings, quotas);

		fullCost = new SumFullCostItem(listings, quotas);
		this.area = fullCost.getArea();
		
		for (Listing listing : listings) {
			this.qty += listing.getQty();
			this.total += listing.getTotal();
		}
		for (Quota quota : quotas) {
			this.qty += quota.getQty();
			this.total += quota.getTotal();
		}
		this.qty = FuncMath.roundFloatTo(this.qty, 3);
		this.total = FuncMath.roundFloatTo(this.total, 2);

		if (inAudit) {
			for (Listing listing : listings) {
				IAudit audit = listing.getAudit();
				// Audits that are not a ListingAudit (or a QuotaAudit below) are skipped, so those
				// items add nothing to the audit sums.
				if (audit instanceof ListingAudit) {
					auditQty += ((ListingAudit) audit).getAuditQty();
					auditTotal += ((ListingAudit) audit).getAuditTotal();
				}
			}

			for (Quota quota : quotas) {
				IAudit audit = quota.getAudit();
				if (audit instanceof QuotaAudit) {
					auditQty += ((QuotaAudit) audit).getAuditQty();
					auditTotal += ((QuotaAudit) audit).getAuditTotal();
				}
			}

			this.auditQty = FuncMath.roundFloatTo(this.auditQty, 3);
			this.auditTotal = FuncMath.roundFloatTo(this.auditTotal, 2);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText("费用汇总");
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return DialogUtil.getCenterInitialLocation(initialSize);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(430, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpParent = (Composite) super.createDialogArea(parent);
		cmpParent.setLayout(new GridLayout(1, false));

		dataViewer = new SumFeeDataViewer();
		// Columns come from the named grid scheme. The overrides make a Survey input list its
		// items as rows and route SurveyItem cells through dataViewer.
		feeComp = new BaseGridComposite(cmpParent, "sumFeeDetailGridScheme.xml", SWT.NONE) {
			@Override
			public void setContentProvider() {
				gridTreeViewer.setContentProvider(new CommonContentProvider() {
					@SuppressWarnings("rawtypes")
					@Override
					public Object[] getElements(Object input) {
						if (input instanceof Survey)
							return ((Survey) input).getSurveyItems().toArray();
						return super.getElements(input);
					}
				});
			}

			@Override
			public void setDataViewer() {
				columnGenerator.registDataViewer(SurveyItem.class, ListingQuotaFeeTotalDialog.this.dataViewer);
			}
		};
		feeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Must follow the creation of feeComp and dataViewer, since it uses both.
		setValues2Control();

		// Gives the grid a copy shortcut that does the same as the copy button.
		feeComp.getGrid().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (EventUtil.isCopyKeyEvent(e))
					doCopy();
			}
		});

		return cmpParent;
	}
	/**
	 * Works on a clone, so the summary rows added here do not enter fullCost's own survey. Each
	 * item's owner is reset to the clone. Returns null if there is no survey or cloning fails, and
	 * the grid then gets a null input.
	 */
	private Survey getCostSurvey() {
		Survey costSurvey = fullCost.getSurvey();
		if (costSurvey == null)
			return null;
		try {
			costSurvey = costSurvey.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}

		List<SurveyItem> surveyItems = costSurvey.getSurveyItems();
		for (SurveyItem surveyItem : surveyItems) {
			surveyItem.setOwner(costSurvey);
		}

		// Fixed indexes put the summary rows ahead of the survey items: positions 0–1 always, and
		// 2–5 in audit. Example: qty 10.5 and auditQty 8.25 give a change row of 2.25.
		costSurvey.add(0, createSurveyItem("工程量汇总", this.qty));
		costSurvey.add(1, createSurveyItem("合价汇总", this.total));

		if (inAudit) {
			costSurvey.add(2, createSurveyItem("审前工程量汇总", this.auditQty));
			costSurvey.add(3, createSurveyItem("审前合价汇总", this.auditTotal));

			costSurvey.add(4, createSurveyItem("工程量增减", FuncMath.roundFloatTo(this.qty-this.auditQty, 3)));
			costSurvey.add(5, createSurveyItem("核增核减", FuncMath.roundFloatTo(this.total-this.auditTotal, 2)));
		}

		return costSurvey;
	}

	/**
	 * The number is stored as formatted text with the STRING class type. If formatting throws, the
	 * trace is printed and the item is returned without a value.
	 */
	private SurveyItem createSurveyItem(String name, double val) {
		SurveyItem si = new SurveyItem();
		si.setName(name);
		si.setClassType(SurveyItem.ClassType.STRING);
		try {
			si.setValue(StringUtil.formatDecimalByDef(val));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return si;
	}

	private void setValues2Control() {
		// The area is set before the input so the viewer has it when the rows render.
		this.dataViewer.setArea(area);
		this.feeComp.setInput(getCostSurvey());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID is reused for the copy button; buttonPressed does not close on it, so the dialog
		// stays open after copying.
		createButton(parent, IDialogConstants.OK_ID, "复制到剪贴板", false);
		createButton(parent, IDialogConstants.CLOSE_ID, "关   闭", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID)
			doCopy();
		if (buttonId == IDialogConstants.CLOSE_ID)
			close();
	}

	/**
	 * Copies the grid's displayed text, not the model values: columns 0–2 separated by tabs, one
	 * line per row. An empty grid leaves the clipboard unchanged.
	 */
	private void doCopy() {
		GridItem[] items = feeComp.getGrid().getItems();
		if (items == null || items.length<1)
			return;
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		StringBuilder builder = new StringBuilder();
		for (GridItem gridItem : items) {
			builder.append(gridItem.getText(0)).append("\t").append(gridItem.getText(1)).append("\t")
					.append(gridItem.getText(2)).append('\n');
		}
		// 将字符串写入到剪切板
		clipboard.setContents(new StringSelection(builder.toString()), null);
	}
}
