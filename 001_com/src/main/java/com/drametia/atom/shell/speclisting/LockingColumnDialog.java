/*
 * Shows a dialog of check boxes for choosing which listing and quota columns of a project are
 * locked, with each box starting from the project's matching lock flag. createDialogArea builds
 * two side-by-side groups above a note, and each quantity box's listener enables or disables the
 * nested "input only" box under it. Two toolbar items in the button bar check or clear every box
 * at once through setAllChecked. On OK, okPressed compares each box with the project and, if any
 * differ, gives the differences to a LockingColumnCommand run through the shared command history.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.grplisting.LockingColumnCommand;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class LockingColumnDialog extends CommonDialog {
	/**
	 * Source of every box's initial state and of the comparison in okPressed; the dialog only
	 * reads it.
	 */
	private Project project;

	/**
	 * These are created in every case by createListingPart and createQuotaPart, so okPressed and
	 * setAllChecked use them without null checks.
	 */
	private Button listingCodeBtn, listingNameBtn, listingFeatureBtn, listingUnitBtn, listingQtyBtn, listingInputQtyBtn, listingOrderBtn;

	private Button quotaCodeBtn, quotaNameBtn, quotaUnitBtn, quotaQtyBtn, quotaInputQtyBtn, quotaOrderBtn;

	/**
	 * The dialog does not use this itself; it is only passed on to the LockingColumnCommand built
	 * in okPressed.
	 */
	private ProjectFeatureComposite featureComposite;

	/**
	 * The audit boxes stay null unless the project is in auditing, and the listing ones also need
	 * a non-quota pricing type, so every use checks for null.
	 */
	private Button listingAuditQtyBtn;

	private Button quotaAuditQtyBtn;

	private Button listingAuditPriceBtn;

	private Button quotaAuditPriceBtn;

	public LockingColumnDialog(Shell parentShell, Project project, ProjectFeatureComposite featureComposite) {
		super(parentShell);
		this.project = project;
		this.featureComposite = featureComposite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		// Zero margins let the setting and remark parts sit flush; the setting part is added
		// first, so it appears above the note.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createSettingPart(composite);
		createRemarkPart(composite);

		return composite;

	}

	private void createRemarkPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		Label label = new Label(composite, SWT.NONE);
		// Fixed note shown in blue below the groups; the newline and the leading spaces wrap its
		// second line and indent it.
		label.setText("注：锁定清单、定额工程量不影响导入xml、zb、excel、复制粘贴及\n    精度设置");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	private void createSettingPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Two equal-width columns: the listing group is added first and lands on the left, and the
		// quota group goes on the right.
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createListingPart(composite);
		createQuotaPart(composite);
	}

	private void createQuotaPart(Composite parent) {
		Group group = WidgetFactory.createGroup(parent, "勾选锁定定额列", 1, false);
		// The cast relies on WidgetFactory.createGroup giving the group a GridLayout; only its
		// vertical spacing is changed.
		GridLayout layout = (GridLayout) group.getLayout();
		layout.verticalSpacing = 10;

		// Fills vertically with a 175-pixel width hint, the same as the listing group, so both
		// columns line up.
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 175;
		group.setLayoutData(gridData);

		quotaCodeBtn = WidgetFactory.createCheckButton(group, "定额编码", project.isQuotaCodeLock(), null);
		quotaNameBtn = WidgetFactory.createCheckButton(group, "定额名称", project.isQuotaNameLock(), null);
		quotaUnitBtn = WidgetFactory.createCheckButton(group, "定额单位", project.isQuotaUnitLock(), null);
		// Only this box gets a listener, and it keeps the nested input-only box enabled exactly
		// while this box is checked.
		quotaQtyBtn = WidgetFactory.createCheckButton(group, "定额工程量", project.isQuotaQtyLock(), lockQuotaQtyListener());

		// Built right after the quantity box, so the input-only option sits beneath it with a
		// 13-pixel left indent.
		createQuotaInputPart(group);

		// The audit boxes exist only while the project is in auditing; otherwise these fields stay
		// null.
		if (project.isInAuditing()) {
			quotaAuditQtyBtn = WidgetFactory.createCheckButton(group, "定额审前工程量", project.isQuotaAuditQtyLock(), null);
			quotaAuditPriceBtn = WidgetFactory.createCheckButton(group, "定额审前单价", project.isQuotaAuditPriceLock(), null);
		}

		quotaOrderBtn = WidgetFactory.createCheckButton(group, "定额顺序", project.isQuotaOrderLock(), null);
	}

	private void createQuotaInputPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 13;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		quotaInputQtyBtn = WidgetFactory.createCheckButton(composite, "只锁定界面输入", project.isQuotaInputQtyLock(), null);
		// The starting enabled state copies the project's stored quantity lock, because the
		// listener only reacts to later clicks.
		quotaInputQtyBtn.setEnabled(project.isQuotaQtyLock());
	}

	private SelectionListener lockQuotaQtyListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button btn = (Button) widget;
					boolean selection = btn.getSelection();
					// Only the enabled state changes; the input-only box keeps its own checked
					// state, which okPressed still compares with the project.
					quotaInputQtyBtn.setEnabled(selection);
				}
			}
		};
	}

	private void createListingPart(Composite parent) {
		Group group = WidgetFactory.createGroup(parent, "勾选锁定清单列", 1, false);
		GridLayout layout = (GridLayout) group.getLayout();
		layout.verticalSpacing = 10;
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 175;
		group.setLayoutData(gridData);

		listingCodeBtn = WidgetFactory.createCheckButton(group, "清单编码", project.isListingCodeLock(), null);
		listingNameBtn = WidgetFactory.createCheckButton(group, "清单名称", project.isListingNameLock(), null);
		listingFeatureBtn = WidgetFactory.createCheckButton(group, "清单特征", project.isListingFeatureLock(), null);
		listingUnitBtn = WidgetFactory.createCheckButton(group, "清单单位", project.isListingUnitLock(), null);
		// Same pairing as on the quota side: this box's listener enables listingInputQtyBtn only
		// while this box is checked.
		listingQtyBtn = WidgetFactory.createCheckButton(group, "清单工程量", project.isListingQtyLock(), lockListingQtyListener());

		createListingInputPart(group);

		// The listing audit boxes need both a non-quota pricing type and an active audit; with the
		// quota pricing type they are never created.
		if (!project.isQuotaPricingType()) {
			if (project.isInAuditing()) {
				listingAuditQtyBtn = WidgetFactory.createCheckButton(group, "清单审前工程量", project.isListingAuditQtyLock(), null);
				listingAuditPriceBtn = WidgetFactory.createCheckButton(group, "清单审前单价", project.isListingAuditPriceLock(), null);
			}
		}

		listingOrderBtn = WidgetFactory.createCheckButton(group, "清单顺序", project.isListingOrderLock(), null);

		// With the quota pricing type every listing box is shown but disabled, so it keeps the
		// project's value; this runs after createListingInputPart, so listingInputQtyBtn already
		// exists.
		if (project.isQuotaPricingType()) {
			listingCodeBtn.setEnabled(false);
			listingNameBtn.setEnabled(false);
			listingFeatureBtn.setEnabled(false);
			listingUnitBtn.setEnabled(false);
			listingQtyBtn.setEnabled(false);
			listingInputQtyBtn.setEnabled(false);
			listingOrderBtn.setEnabled(false);
		}
	}

	private void createListingInputPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 13;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		listingInputQtyBtn = WidgetFactory.createCheckButton(composite, "只锁定界面输入", project.isListingInputQtyLock(), null);
		listingInputQtyBtn.setEnabled(project.isListingQtyLock());
	}

	private SelectionListener lockListingQtyListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button btn = (Button) widget;
					boolean selection = btn.getSelection();
					listingInputQtyBtn.setEnabled(selection);
				}
			}
		};
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("设置锁定列");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 400 by 410 pixels, whether or not the audit boxes are created.
		return new Point(400, 410);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is made the default button.
		createButton(parent, OK, "确定", false);
		createButton(parent, CANCEL, "取消", false);
	}

	@Override
	protected void okPressed() {
		// Keys are setter names on the project, and each value is the project's current flag,
		// stored only when the box differs from it. For example, a listing code lock of false with
		// its box checked gives setListingCodeLock=false.
		Map<String, Boolean> map = new HashMap<>();
		if (listingCodeBtn.getSelection() != project.isListingCodeLock()) {
			map.put("setListingCodeLock", project.isListingCodeLock());
		}
		if (listingNameBtn.getSelection() != project.isListingNameLock()) {
			map.put("setListingNameLock", project.isListingNameLock());
		}
		if (listingFeatureBtn.getSelection() != project.isListingFeatureLock()) {
			map.put("setListingFeatureLock", project.isListingFeatureLock());
		}
		if (listingUnitBtn.getSelection() != project.isListingUnitLock()) {
			map.put("setListingUnitLock", project.isListingUnitLock());
		}
		if (listingQtyBtn.getSelection() != project.isListingQtyLock()) {
			map.put("setListingQtyLock", project.isListingQtyLock());
		}

		// This null check is needed because the box exists only under the audit conditions in
		// createListingPart.
		if (listingAuditQtyBtn != null) {
			if (listingAuditQtyBtn.getSelection() != project.isListingAuditQtyLock()) {
				map.put("setListingAuditQtyLock", project.isListingAuditQtyLock());
			}
		}
		if (listingAuditPriceBtn != null) {
			if (listingAuditPriceBtn.getSelection() != project.isListingAuditPriceLock()) {
				map.put("setListingAuditPriceLock", project.isListingAuditPriceLock());
			}
		}

		// The input-only box is compared even when it is disabled, so its checked state counts no
		// matter what the quantity box shows.
		if (listingInputQtyBtn.getSelection() != project.isListingInputQtyLock()) {
			map.put("setListingInputQtyLock", project.isListingInputQtyLock());
		}
		if (listingOrderBtn.getSelection() != project.isListingOrderLock()) {
			map.put("setListingOrderLock", project.isListingOrderLock());
		}
		if (quotaCodeBtn.getSelection() != project.isQuotaCodeLock()) {
			map.put("setQuotaCodeLock", project.isQuotaCodeLock());
		}
		if (quotaNameBtn.getSelection() != project.isQuotaNameLock()) {
			map.put("setQuotaNameLock", project.isQuotaNameLock());
		}
		if (quotaUnitBtn.getSelection() != project.isQuotaUnitLock()) {
			map.put("setQuotaUnitLock", project.isQuotaUnitLock());
		}
		if (quotaQtyBtn.getSelection() != project.isQuotaQtyLock()) {
			map.put("setQuotaQtyLock", project.isQuotaQtyLock());
		}

		if (quotaAuditQtyBtn != null) {
			if (quotaAuditQtyBtn.getSelection() != project.isQuotaAuditQtyLock()) {
				map.put("setQuotaAuditQtyLock", project.isQuotaAuditQtyLock());
			}
		}
		if (quotaAuditPriceBtn != null) {
			if (quotaAuditPriceBtn.getSelection() != project.isQuotaAuditPriceLock()) {
				map.put("setQuotaAuditPriceLock", project.isQuotaAuditPriceLock());
			}
		}

		if (quotaInputQtyBtn.getSelection() != project.isQuotaInputQtyLock()) {
			map.put("setQuotaInputQtyLock", project.isQuotaInputQtyLock());
		}
		if (quotaOrderBtn.getSelection() != project.isQuotaOrderLock()) {
			map.put("setQuotaOrderLock", project.isQuotaOrderLock());
		}

		// No command is recorded when nothing changed, but the dialog closes either way through
		// super.okPressed.
		if (!map.isEmpty()) {
			CommandHistoryManager.getInstance().execute(new LockingColumnCommand(map, project, featureComposite));
		}

		super.okPressed();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Uses CommonDialog's custom button bar instead of the standard one.
		return createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		createButtonComposite(parent);
	}

	private void createButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, 2);
		GridLayout glComposite = new GridLayout(5, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Flat toolbar that fills the row; its two items check or clear every box through
		// setAllChecked.
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The items carry an empty text with only an icon, so the tooltips are their only labels.
		ToolItem tiSelectAll = WidgetFactory.createToolItem(toolBar, "", ShareIcons.getIcons("全选.png"), addSelAllListener());
		tiSelectAll.setToolTipText("全选");
		ToolItem tiUnSelectAll = WidgetFactory.createToolItem(toolBar, "", ShareIcons.getIcons("全不选.png"), addSelNoneListener());
		tiUnSelectAll.setToolTipText("全不选");
	}

	// 全部不选
	private SelectionListener addSelNoneListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LockingColumnDialog.this.setAllChecked(false);
			}
		};
	}

	// 全选
	private SelectionListener addSelAllListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LockingColumnDialog.this.setAllChecked(true);
			}
		};
	}

	/**
	 * Sets every created box to the same state and skips the audit boxes that are null. SWT's
	 * setSelection sends no selection event, so the quantity listeners do not run; the input-only
	 * boxes are therefore enabled or disabled here directly, and their own checked state is left
	 * as it is.
	 */
	private void setAllChecked(boolean checked) {
		listingCodeBtn.setSelection(checked);
		listingNameBtn.setSelection(checked);
		listingFeatureBtn.setSelection(checked);
		listingUnitBtn.setSelection(checked);
		listingQtyBtn.setSelection(checked);
		if (listingAuditQtyBtn != null) {
			listingAuditQtyBtn.setSelection(checked);
		}
		if (listingAuditPriceBtn != null) {
			listingAuditPriceBtn.setSelection(checked);
		}
		listingInputQtyBtn.setEnabled(checked);
		listingOrderBtn.setSelection(checked);

		quotaCodeBtn.setSelection(checked);
		quotaNameBtn.setSelection(checked);
		quotaUnitBtn.setSelection(checked);
		quotaQtyBtn.setSelection(checked);
		if (quotaAuditQtyBtn != null) {
			quotaAuditQtyBtn.setSelection(checked);
		}
		if (quotaAuditPriceBtn != null) {
			quotaAuditPriceBtn.setSelection(checked);
		}
		quotaInputQtyBtn.setEnabled(checked);
		quotaOrderBtn.setSelection(checked);
	}

}
