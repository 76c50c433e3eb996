/*
 * Shows the quotas handed in by setSelectQuotas as a list on the left and reports which one is
 * selected. initData keeps only quotas with a reverse price or a consulted-price calc type, sets
 * them as grid input and selects the first row. Every selection change is sent to the listeners
 * held by the base class as a PRO_SELECT event whose source is the selected quota, or null. A
 * check button switches the input between the handed-in quotas and all quotas under currentItem,
 * and both lists pass through the same filter.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ApplyPriceLeftComposite extends ApplyPriceToSameQuotaComposite {
	/**
	 * Unfiltered list from the last setSelectQuotas call; the show-all button falls back to it
	 * when cleared.
	 */
	private List<Quota> selectQuotas;
	private CostItem currentItem;
	/**
	 * The filtered list that is actually the grid input, or the given null or empty list when the
	 * filter was skipped.
	 */
	private List<Quota> currentInputs;

	public ApplyPriceLeftComposite(Composite parent, CostItem currentItem) {
		super(parent, "quotaApplyPriceGridScheme.xml");
		this.currentItem = currentItem;
	}

	public void setSelectQuotas(List<Quota> selectQuotas) {
		this.selectQuotas = selectQuotas;
		initData(selectQuotas);
	}
	
	public List<Quota> getCurrentInputs(){
		return currentInputs;
	}

	/**
	 * Null or empty input skips the filter, is still set as input and clears the grid. Example:
	 * three quotas where only the second has the consulted-price calc type leave one row, and
	 * selecting it fires the selection listener, so PRO_SELECT goes out at once.
	 */
	private void initData(List<Quota> quotas) {
		if(!CollectionUtil.isEmpty(quotas)) {
			quotas = quotas.stream().filter(quota -> {
				return quota.isReversePrice() || quota.getCalcType() == CalcType.CONSULTED_PRICE;
			}).collect(Collectors.toList());
		}
		currentInputs = quotas;
		this.gridTreeViewer.setInput(quotas);
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		this.gridTreeViewer.setSelection(new StructuredSelection(quotas.get(0)));
	}

	@Override
	public Control createTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(10, 0, 7, 0).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		createLabel(composite, "定额列表");
		WidgetFactory.createCheckButton(composite, "显示分部下所有定额", showAllQuotas());
		return composite;
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// QuotaDataViewer supplies the field values for Quota rows; the listener forwards every
		// selection change, including the one made by initData.
		this.registDataViewer(new QuotaDataViewer(), new Class[] { Quota.class });
		this.gridTreeViewer.addSelectionChangedListener(evt -> doSelectItem());
	}

	/**
	 * Non-structured selections are ignored, but an empty selection or a non-Quota first element
	 * still fires PRO_SELECT with a null source.
	 */
	private void doSelectItem() {
		ISelection selection = this.gridTreeViewer.getSelection();
		if (!(selection instanceof StructuredSelection))
			return;
		StructuredSelection structuredSelection = (StructuredSelection) selection;
		Object firstElement = structuredSelection.getFirstElement();
		Quota selQuota = null;
		if (firstElement instanceof Quota) {
			selQuota = (Quota) firstElement;
		}
		this.firePropertyListener(selQuota, PRO_SELECT);
	}

	/**
	 * When checked, a Caption item uses its related quota children and any other item its direct
	 * Quota children; when cleared, it goes back to selectQuotas. currentItem is read at click
	 * time.
	 */
	private SelectionListener showAllQuotas() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object source = e.getSource();
				if (!(source instanceof Button))
					return;
				Button btn = (Button) source;
				boolean selection = btn.getSelection();
				List<Quota> allQuotas = selectQuotas;
				if (selection) {
					if (currentItem instanceof Caption) {// 如果是分部的话
						Caption cp = (Caption) currentItem;
						allQuotas = cp.getRelatedQuotaChildren();
					} else {
						allQuotas = currentItem.getChildrenByClass(Quota.class);
					}
				}
				initData(allQuotas);
			}
		};
	}
}
