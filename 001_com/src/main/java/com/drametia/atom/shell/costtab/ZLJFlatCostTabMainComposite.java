/*
 * Extends the QT flat cost table main panel with one extra button that opens an SDGCFDialog for
 * the current project. The button appears only when CostQuotaUtil.is16Or17CostQuota holds for the
 * project, and that check reruns each time setCostTab is called. Closing the dialog with OK
 * refreshes the grid.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.costtab.qt.QTFlatCostTabMainComposite;
import com.drametia.atom.shell.project.rate.SDGCFDialog;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ZLJFlatCostTabMainComposite extends QTFlatCostTabMainComposite {

	private Button btnSdGCF;
	private String sdgcfName = "缩短定额工期增加费";

	public ZLJFlatCostTabMainComposite(Composite parent, FlatCostTabMainComposite mainCostTabMainComposite, String schemeName) {
		super(parent, mainCostTabMainComposite, schemeName);
	}

	@Override
	public void setCostTab(CostTab costTab, CostItem costItem) {
		super.setCostTab(costTab, costItem);
		// Depends on createOtherBtn having run first, since btnSdGCF is assigned only there.
		btnSdGCF.setVisible(CostQuotaUtil.is16Or17CostQuota(getProject()));
	}

	@Override
	protected void createOtherBtn(Composite cmpContainer) {
		GridLayout gridLayout = (GridLayout) cmpContainer.getLayout();
		// One more column lets the new button sit on the same row as the existing controls instead
		// of wrapping.
		gridLayout.numColumns++;
		btnSdGCF = WidgetFactory.createButton(cmpContainer, "缩短工期费率调整", "", buildGQFListener());
		btnSdGCF.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	}

	private SelectionListener buildGQFListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doGQFAction();
			}
		};
	}

	// 缩短工期费
	protected void doGQFAction() {
		// A new option is built on each click, with the display name from sdgcfName and the code
		// SDGCF.
		FeeRateDictOption sdgcf =  new FeeRateDictOption(sdgcfName, "SDGCF", false, null);
		SDGCFDialog dialog = new SDGCFDialog(getShell(), getProject(), sdgcf);
		if (dialog.open() == Dialog.OK) {
			// Only OK refreshes, so cancelling leaves the grid as it was.
			GridUtil.refreshGrid(gridTreeViewer);
		}
	}
}
