/*
 * Provides a selection grid whose rows are Tuples of a project material and a reference data
 * record, plus two radio buttons that choose which side the difference columns are measured
 * against. setDataViewer creates the viewer and copies in the current tax mode.
 * setUseBeforeTaxPrice keeps the field and any existing viewer in step, so the two calls work in
 * either order. createBottomPart adds the radios and wires them to the viewer, and getSelected
 * returns the selected rows that hold Tuples.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 功能: 更新补充库价格表格
 */
public class UpdateUserMatePriceComposite extends CheckGridComposite {
	//用户材料表
	private static final String SCHEME = "updateUserMatePriceGridScheme.xml";
	private boolean useBeforeTaxPrice;
	private UpdateUserMatePriceDataViewer dataviewer;
	private Button btnPrj;
	private Button btnUserMate;

	public UpdateUserMatePriceComposite(Composite parent) {
		super(parent, SWT.NONE, SCHEME);
	}

	/**
	 * The tax mode held so far is copied in first, and the viewer is registered for Tuple rows, so
	 * only Tuple data gets field values from it.
	 */
	public void setDataViewer() {
		dataviewer = new UpdateUserMatePriceDataViewer();
		dataviewer.setUseBeforeTaxPrice(useBeforeTaxPrice);
		registDataViewer(dataviewer, new Class[]{Tuple.class});
	}

	public List<Tuple<Material, MaterialDataModel>> getSelected() {
		List<Tuple<Material, MaterialDataModel>> result = new ArrayList<>();
		List<GridItem> seletedGridItem = this.getSelectionGridItems();
		if (!CollectionUtil.isEmpty(seletedGridItem)) {
			for (GridItem gridItem : seletedGridItem) {
				// Rows whose data is not a Tuple are skipped, so the result can be shorter than
				// the selection.
				if (gridItem.getData() instanceof Tuple) {
					result.add((Tuple<Material, MaterialDataModel>) gridItem.getData());
				}
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Stores the mode and forwards it if the viewer already exists; the grid is not refreshed
	 * here, so rows already shown keep their old values until the next refresh.
	 */
	public void setUseBeforeTaxPrice(boolean useBeforeTaxPrice) {
		this.useBeforeTaxPrice = useBeforeTaxPrice;
		if (dataviewer != null) {
			dataviewer.setUseBeforeTaxPrice(useBeforeTaxPrice);
		}
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = super.createBottomPart(parent);
		((GridLayout) cmpContainer.getLayout()).numColumns = 4;
		HLabel lbl = new HLabel(cmpContainer, SWT.NONE);
		lbl.setText("差比计算：");
		btnPrj = new HButton(cmpContainer, SWT.RADIO);
		// The project-price comparison starts selected, which matches the viewer's default
		// compareToPrj value of true.
		btnPrj.setSelection(true);
		btnPrj.setText("按工程价");
		btnUserMate = new HButton(cmpContainer, SWT.RADIO);
		btnUserMate.setSelection(false);
		btnUserMate.setText("按补充材料库价格");
		createListener();
		return cmpContainer;
	}

	private void createListener() {
		btnPrj.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switches the viewer's comparison side and refreshes, so the difference columns
				// are recomputed through getFieldValue.
				dataviewer.setCompareToPrj(true);
				gridTreeViewer.refresh();
			}
		});
		btnUserMate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dataviewer.setCompareToPrj(false);
				gridTreeViewer.refresh();
			}
		});
	}

}
