/*
 * Copies the adjustments of one source quota onto a chosen set of other quotas. The left pane
 * shows the source's labor, material and machinery totals and its price, plus a checklist of its
 * adjustment expressions. The right pane lists the candidate quotas with checkboxes, and
 * filterQuota recomputes those checks from the range radios and the ignore-adjusted box. On OK,
 * checked rows in both tables are mapped by row index to the source's adjust list and to the
 * candidate list. These are passed, with the source's old expressions and the replace/append
 * choice, to a command run under a progress dialog.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.command.speclisting.ApplyAdj2SameQuotaCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ApplyAdjToSameQuotaDialog extends CommonDialog {

    /**
     * Overwritten from the append radio at the start of okPressed, so the initial true never
     * reaches the command.
     */
    private boolean append = true;
	/**
	 * Custom button ids that buttonPressed handles itself so the dialog stays open.
	 */
	private static final int REVERSE_SELECT = 1026;
	private static final int SELECT_ALL = 1025;
	private Table adjustsTable;
	private Table quotasTable;
	private Quota quota;
	/**
	 * Row i of quotasTable stands for quotas.get(i); every index-based lookup in this class
	 * depends on that.
	 */
	private List<Quota> quotas;
	private Button replaceButton;
	private Button appendButton;
	private Button btnAppyToProject;
	private Button btnAppyToUnitProject;
	private Button btnAppyToSpecListing;
	private Button chkIgnoreAdjustedQuota;

	public ApplyAdjToSameQuotaDialog(Shell parentShell, Quota quota, List<Quota> quotas) {
		super(parentShell);
		setShellStyle(SWT.MAX|SWT.MIN|SWT.RESIZE);
		// These checks run only when JVM assertions are enabled; otherwise a quota without adjusts
		// or an empty list is accepted here.
		assert quota != null;
		assert quota.hasAdjusts();
		assert quotas != null && ! quotas.isEmpty();
		this.quota = quota;
		this.quotas = quotas;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Both tables must exist before initializeLeft, initializeRight and addListener run, hence
		// the create-then-initialize order.
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.LEFT | SWT.HORIZONTAL);
		createLefComposite(sashForm);
		createRightComposite(sashForm);
        // Weights are relative, so 45 and 65 give the left pane about 45/110, roughly 41% of the
        // width.
        sashForm.setWeights(new int[]{45, 65});
		initializeLeft();
		initializeRight();
		addListener();
		return composite;
	}

	private void createLefComposite(Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		leftComposite.setLayoutData(new FormData());
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		leftComposite.setLayout(gridLayout);
		// Placed above the adjust checklist, so the totals come first in the one-column grid.
		createFeeInfor(leftComposite);
		CheckboxTableViewer adjustsViewer = CheckboxTableViewer.newCheckList(leftComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		adjustsTable = adjustsViewer.getTable();
		adjustsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Radio group whose append button is read in okPressed; replace is the initial choice.
		Group group = new Group(leftComposite, SWT.NONE);
		group.setText("换算添加方式");
		GridData gd_group = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_group.verticalIndent = 10;
		group.setLayoutData(gd_group);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginTop = 2;
		rowLayout.justify = true;
		group.setLayout(rowLayout);
		replaceButton = new Button(group, SWT.RADIO);
		replaceButton.setText("替换");
		replaceButton.setSelection(true);
		
		appendButton = new Button(group, SWT.RADIO);
		appendButton.setText("追加");
	}
	
    /**
     * Four label/text pairs in a four-column grid lay out as two pairs per row; the read-only
     * texts are filled once from the source quota and never refreshed.
     */
    private void createFeeInfor(Composite parent) {
        Composite cmpFee = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 2;
        gridLayout.marginTop = 0;
        gridLayout.marginBottom = 5;
        cmpFee.setLayout(gridLayout);
        cmpFee.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createLabel(cmpFee, "人工费");

        HText txtRGFJ = new HText(cmpFee, SWT.BORDER | SWT.RIGHT);
        txtRGFJ.setEditable(false);
        txtRGFJ.setLayoutData(new GridData((SWT.FILL), (SWT.DEFAULT), (true), (false)));
        txtRGFJ.setText(getLeftTxt("RGFHJ"));

        createLabel(cmpFee, "材料费");
        HText txtCLFHJ = new HText(cmpFee, SWT.BORDER | SWT.RIGHT);
        txtCLFHJ.setEditable(false);
        txtCLFHJ.setLayoutData(new GridData((SWT.FILL), (SWT.DEFAULT), (true), (false)));
        txtCLFHJ.setText(getLeftTxt("CLFHJ"));

        createLabel(cmpFee, "机械费");
        HText txtJXFHJ = new HText(cmpFee, SWT.BORDER | SWT.RIGHT);
        txtJXFHJ.setEditable(false);
        txtJXFHJ.setLayoutData(new GridData((SWT.FILL), (SWT.DEFAULT), (true), (false)));
        txtJXFHJ.setText(getLeftTxt("JXFHJ"));

        createLabel(cmpFee, "单  价");
        HText txtPice = new HText(cmpFee, SWT.BORDER | SWT.RIGHT);
        txtPice.setEditable(false);
        txtPice.setLayoutData(new GridData((SWT.FILL), (SWT.DEFAULT), (true), (false)));
        // "Price" is the only key getLeftTxt answers from quota.getPrice; the other three keys are
        // looked up in the cost tab's result value set.
        txtPice.setText(getLeftTxt("Price"));
    }
    
    private HLabel createLabel(Composite composite, String text) {
        HLabel lbl = new HLabel(composite, SWT.NONE);
        lbl.setText(StringUtil.getStringWhetherNull(text));
        return lbl;
    }
	
	private void createRightComposite(Composite parent) {
		Composite rightComposite = new Composite(parent, SWT.NONE);
		rightComposite.setLayoutData(new FormData());
		rightComposite.setLayout(new GridLayout(1, true));

		Group rangeGroup = new Group(rightComposite, SWT.NONE);
		GridLayout rangeLayout = new GridLayout(4, false);
		rangeLayout.horizontalSpacing = 20;
		rangeGroup.setLayout(rangeLayout);
		rangeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		rangeGroup.setText("应用范围");

		// Every range radio and the ignore box re-run filterQuota; SWT radios also fire on
		// deselection, which is harmless because filterQuota derives all checks from current
		// widget state.
		btnAppyToProject = new Button(rangeGroup, SWT.RADIO);
		btnAppyToProject.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				filterQuota();
			}
		});
		btnAppyToProject.setText("本工程");
		// Project range starts selected, matching initializeRight checking every row.
		btnAppyToProject.setSelection(true);

		btnAppyToUnitProject = new Button(rangeGroup, SWT.RADIO);
		btnAppyToUnitProject.setText("本单位工程");
		btnAppyToUnitProject.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				filterQuota();
			}
		});

		btnAppyToSpecListing = new Button(rangeGroup, SWT.RADIO);
		btnAppyToSpecListing.setText("本分部");
		btnAppyToSpecListing.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				filterQuota();
			}
		});

        chkIgnoreAdjustedQuota = new Button(rangeGroup, SWT.CHECK);
        chkIgnoreAdjustedQuota.setText("忽略已换算定额");
        chkIgnoreAdjustedQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                filterQuota();
            }
        });
		CheckboxTableViewer checkboxTableViewer = CheckboxTableViewer.newCheckList(rightComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		quotasTable = checkboxTableViewer.getTable();
        quotasTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	private void addListener() {
		quotasTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A plain row click flips the check, so clicking the same row twice restores it;
				// with several rows selected, a checkbox click keeps SWT's own toggle.
				TableItem selectItem = (TableItem) e.item;
				// a check box click on the only selected row is reverted; a plain row click toggles the check
				if (e.detail ==SWT.CHECK) {
					TableItem[] items = quotasTable.getSelection();
					List<TableItem> listItem = CollectionUtil.asList(items);
					// Reverting the toggle here means a checkbox click on a lone selected row
					// leaves the check unchanged, while the row click path below does the
					// toggling.
					if (listItem.size() == 1 && listItem.contains(selectItem)) {
						selectItem.setChecked(!selectItem.getChecked());
					}
					return;
				}
				selectItem.setChecked(!selectItem.getChecked());
			}
		});
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("应用定额换算到同一定额");
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridLayout layout = (GridLayout)parent.getLayout();
		// Lets the four buttons size to their own labels instead of sharing one width.
		layout.makeColumnsEqualWidth = false;
		createButton(parent,SELECT_ALL , "全选", false);
		createButton(parent,REVERSE_SELECT , "反选", false);
		createButton(parent,IDialogConstants.OK_ID , "批量换算", false);
		createButton(parent,IDialogConstants.CANCEL_ID , "取消", false);
	}

	private void initializeLeft() {
        String labelText = String.format("定额%s的换算列表", quota.getCode());
		// The first width floor is 300 and the resize handler's is 200, e.g. a 250-pixel table
		// gives 300 here but 240 after a resize.
		TableColumn column = new TableColumn(adjustsTable, SWT.CENTER | SWT.CHECK);
        column.setWidth(Math.max(adjustsTable.getSize().x - 10, 300));
		column.setText(labelText);
		column.setAlignment(SWT.CENTER);
		// Rows are created in display-list order, and okPressed maps checked row i to
		// getAdjList().get(i), so both lists must have the same order and length.
		List<String> adjusts = quota.getDisplayAdjExprList();
		quota.getCostTab();
		for (String adjust : adjusts) {
			TableItem item = new TableItem(adjustsTable, SWT.NONE);
			item.setChecked(true);
			item.setText(adjust);
		}
		adjustsTable.setHeaderVisible(true);
		adjustsTable.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				adjustsTable.getColumn(0).setWidth(Math.max(adjustsTable.getSize().x - 10, 200));
			}
		});
	}

	/**
	 * Returns the source quota's price for "Price", otherwise the named value from its cost tab's
	 * result set, converted with String.valueOf.
	 */
	private String getLeftTxt(String type) {
		if (StringUtil.sameStr("Price", type)) {
			return String.valueOf(quota.getPrice());
		}
		CostTab costTab = quota.getCostTab();
		ValueSet valueSet = costTab.getResultValueSet();
		return String.valueOf(valueSet.getValue(type));
	}

	/**
	 * Five columns matching the five slots of getSameQuotaText; every row starts checked, as the
	 * project range implies.
	 */
	private void initializeRight() {
		quotasTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(quotasTable, SWT.CHECK);
		column.setText("定额名称");
		column.setWidth(300);
		
		column = new TableColumn(quotasTable, SWT.CHECK);
		column.setText("换");
		column.setWidth(30);
		
		column = new TableColumn(quotasTable, SWT.CHECK);
		column.setText("工程量");
		column.setWidth(60);
		column.setAlignment(SWT.RIGHT);

		column = new TableColumn(quotasTable, SWT.CHECK);
		column.setText("单价");
		column.setWidth(50);
		column.setAlignment(SWT.RIGHT);

		column = new TableColumn(quotasTable, SWT.CHECK);
		column.setText("所在位置");
		column.setWidth(300);
		
		for (Quota quota : quotas) {
			TableItem item = new TableItem(quotasTable, SWT.NONE);
			item.setText(getSameQuotaText(quota));
			item.setChecked(true);
		}
	}
	
	/**
	 * Slots that come back null become empty strings, so missing values show as blank cells.
	 */
	private String[] getSameQuotaText(Quota quota) {
		String[] texts = new String[5];
		texts[0] = quota.getName();
		texts[1] = quota.getAdjustNoString();
		texts[2] = StringUtil.formatDecimalByDef(quota.getQty());
		texts[3] = String.valueOf(quota.getPrice());
		texts[4] = getPosition(quota);
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] == null) {
				texts[i] = "";
			}
		}
		return texts;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Select-all and reverse return early so the dialog stays open; every other id goes to the
		// superclass, which routes OK and cancel.
		if (buttonId == SELECT_ALL) {
			selectAll();
			return;
		} else if (buttonId == REVERSE_SELECT) {
			reverseSelect();
			return;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Builds a slash-separated path of owner names from just below the project down to the quota's
	 * owner. For example, the chain quota→L→S→U→project gives "/L", then "/S/L", then "/U/S/L",
	 * and the leading slash is dropped to leave "U/S/L". For a quota-pricing project the first
	 * owner is skipped, giving "U/S". A null owner or a non-Project root yields "".
	 */
	private String getPosition(Quota item) {
		IBaseItem owner = item.getOwner();
		IBaseItem root = item.getRoot();

		StringBuilder sb = new StringBuilder("");
		if (owner != null && root instanceof Project) {
			Project project = (Project) root;
			if (project.isQuotaPricingType()) {
				owner = owner.getOwner();
			}
			// Stops on reference equality with the root, so the root's own name never appears.
			while (owner != root) {
				sb.insert(0, new StringBuilder("/").append(this.getName(owner)).toString());
				owner = owner.getOwner();
			}
			if (sb.length() > 0 && StringUtil.sameStr(String.valueOf(sb.charAt(0)), "/")) {
				sb.deleteCharAt(0);
			}
		}
		return sb.toString();
	}

	/**
	 * Assumes every owner below the root is a CostItem; any other type raises ClassCastException.
	 */
	private String getName(IBaseItem item) {
		return ((CostItem) item).getName();
	}
	@Override
	protected Point getInitialSize() {
		return new Point(1024, 500);
	}
	
	/**
	 * Checks every row regardless of the current range or ignore setting.
	 */
	private void selectAll() {
		TableItem[] items = quotasTable.getItems();
		for(TableItem item : items) {
			item.setChecked(true);
		}
	}
	
	/**
	 * Flips each row independently, so checked rows become unchecked and the rest become checked.
	 */
	private void reverseSelect() {
		TableItem[] items = quotasTable.getItems();
		for(TableItem item : items) {
			item.setChecked(!item.getChecked());
		}
		
	}
	
	/**
	 * Unchecks each row whose quota already has adjustments, again relying on row i matching
	 * quotas.get(i).
	 */
	public void unselectAdjustQuotas() {
		Quota quota = null;
		for (int i=0; i < quotas.size(); i++) {
			quota = quotas.get(i);
			if (quota.hasAdjusts() && quotasTable.getItem(i).getChecked()) {
				quotasTable.getItem(i).setChecked(false);
			}
		}
	}

	@Override
    protected void okPressed() {
	    // Read before any early return so the empty-adjust checks below use the current radio
	    // state.
	    append = appendButton.getSelection();
		List<Quota> checked = getCheckedQuotas();
		// Nothing checked keeps the dialog open after the message.
		if (checked.isEmpty()) {
            DialogAssistant.openInfomation("请选择要应用换算的定额");
			return;
		}
		List<QuotaAdjust> adjList = new ArrayList<QuotaAdjust>();
		TableItem[] items = adjustsTable.getItems();
        for (int i = 0; i < items.length; i++) {
            TableItem item = items[i];
            if (item.getChecked()) {
                QuotaAdjust adjust = quota.getQuotaAdjustList().getAdjList().get(i);
                adjList.add(adjust);
            }
        }
		// Replace with no adjusts checked asks first; any answer other than 0 returns and leaves
		// the dialog open, while 0 continues with an empty list.
		if (adjList.isEmpty() && !append && DialogAssistant.openQuestion("未选择应用的换算，是否用空列表替换定额的换算列表？") != 0) {
            return;
		}
		// Append with nothing checked would add nothing, so it is refused.
		if (adjList.isEmpty() && append) {
			DialogAssistant.openInfomation("未选择应用的换算，请选择要追加的换算");
			return;
		}
		// Captured before the command runs so it receives the source's expressions as they were
		// beforehand.
		final List<String> oldQAdjExprs = new ArrayList<String>();
	    List<QuotaAdjust> oldQadjs = quota.getQuotaAdjustList().getAdjList();
	    for (QuotaAdjust qa : oldQadjs) {
	        oldQAdjExprs.add(qa.getAdjExpr());
	    }
		ProgressDialog dialog = new ProgressDialog(getShell(), "应用换算");
        try {
            // Runs in a forked thread without cancel support; the monitor's total is
            // quotas.size().
            dialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("应用定额换算中…", quotas.size());
                    IProgressTool progressTool = new JobProgress(monitor);
					execute(new ApplyAdj2SameQuotaCommand(progressTool, quota, checked, adjList, oldQAdjExprs, append));
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached after both the success path and a caught exception, so the dialog closes either
        // way.
        super.okPressed();
	}

	/**
	 * Maps each checked row back to the quota at the same index, preserving table order.
	 */
	private List<Quota> getCheckedQuotas() {
		List<Quota> checked = new ArrayList<Quota>();
		TableItem[] items = quotasTable.getItems();
		for (int i = 0; i < items.length; i++) {
			TableItem item = items[i];
			if (item.getChecked()) {
				checked.add(quotas.get(i));
			}
		}
		return checked;
	}
	
	/**
	 * The project range checks every row, or with the ignore box only rows whose quota has no
	 * adjustments. The unit-project and section ranges check only rows whose owner of that class
	 * is the same object as the source quota's. If the source has no such owner, every row is
	 * unchecked. For example, with the section range and the ignore box on, an adjusted quota in
	 * the source's section and any quota in another section both end up unchecked.
	 */
	private void filterQuota() {
	    TableItem[] items = quotasTable.getItems();
        boolean ignore = chkIgnoreAdjustedQuota.getSelection();
	    if (items != null && items.length != 0) {
            int idx = 0;
	        if (btnAppyToProject.getSelection()) {
	            for (TableItem item : items) {
                    if (ignore) {
                        item.setChecked(! quotas.get(idx).hasAdjusts());
                    } else {
                        item.setChecked(true);
                    }
                    idx++;
	            }
	        } else {
	            Class<?> ownerType = btnAppyToUnitProject.getSelection() ? UnitProject.class : SpecListing.class;
                // Owners are compared by identity below, so two distinct objects for the same
                // section count as different.
                BaseItem owner = quota.getOwnerItemByClass(ownerType);
                if (owner == null) {
                    for (TableItem item : items) {
                        item.setChecked(false);
                    }
                } else {
                    for (TableItem item : items) {
                        Quota otQuota = quotas.get(idx);
                        BaseItem otOwner = otQuota.getOwnerItemByClass(ownerType);
                        if (otOwner == owner) {
                            if (ignore) {
                                item.setChecked(! otQuota.hasAdjusts());
                            } else {
                                item.setChecked(true);
                            }
                        } else {
                            item.setChecked(false);
                        }
                        idx++;
                    }
                }
	        }
	    }
	}
}
