/*
 * Shows a list of every GJ quota returned by the material service and lets the user pick one.
 * createDialogArea builds a grid from the "selectGJQuotaGridScheme.xml" scheme and fills it with
 * the rows right away. Double-clicking the grid runs the same okPressed path as the select button.
 * okPressed stores the focused row in selGJQuota before the dialog closes, so callers should read
 * getSelGJQuota only after the dialog returns.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择构件定额对话框
 */
public class SelectGJQuotaDialog extends CommonDialog {

	/**
	 * Created in createDialogArea; okPressed reads the focused row from its grid.
	 */
	private BaseGridComposite gjQuotaGridComposite;

	// 选择的构件定额
	private GJQuotaDataModel selGJQuota;
	
	public SelectGJQuotaDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择构件定额");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(600, 400);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		
		gjQuotaGridComposite = new BaseGridComposite(cmpContainer, "selectGJQuotaGridScheme.xml", SWT.NONE) {
			@Override
			protected void buildGridTreeViewer(Composite parent) {
				super.buildGridTreeViewer(parent);
				// With cell selection off, a click focuses the whole row, and okPressed reads that
				// row through getFocusItem.
				grid.setCellSelectionEnabled(false);
			}
			public void setDataViewer() {
				this.columnGenerator.registDataViewer(GJQuotaDataModel.class, new EasyDataViewer());
			}
			
			@Override
			protected void registerGridEvent() {
				// Only a double-click is handled here, and it confirms the dialog at once with
				// whichever row has focus.
				grid.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						SelectGJQuotaDialog.this.okPressed();
					}
				});
			}
		};
		
		IMaterialService inf = ServiceFactory.createService(IMaterialService.class);
		// The query runs while the dialog area is being built, so the dialog shows only after all
		// quotas are loaded.
		List<GJQuotaDataModel> destGjQuotaList = inf.queryAllGjQuotas(MateDestUtil.current('S'));
		gjQuotaGridComposite.setInput(destGjQuotaList);
		return cmpContainer;
	}

	@Override
	protected void okPressed() {
		Grid grid = gjQuotaGridComposite.getGrid();
		GridItem focusItem = grid.getFocusItem();
		// When no row has focus, for example in an empty list, selGJQuota is reset to null, so
		// callers must check for null even after OK.
		if(focusItem != null){
			selGJQuota = (GJQuotaDataModel) focusItem.getData();
			// The chosen model is flagged with setCalc(true) before it is handed back, and this
			// changes the same object the grid row holds.
			selGJQuota.setCalc(true);
		}else{
			selGJQuota = null;
		}
		super.okPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter runs okPressed just like the select button
		// and a double-click do.
		createButton(parent, OK, "选择", true);
		createButton(parent, CANCEL, "关闭", false);
	}

	public GJQuotaDataModel getSelGJQuota() {
		return selGJQuota;
	}
	
}
