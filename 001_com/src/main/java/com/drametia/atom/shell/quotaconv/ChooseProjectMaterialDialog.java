/*
 * Shows a fixed list of materials in a grid and lets the user either pick one of them or ask for a
 * new material. Columns come from a stored scheme, and the display-code column is read through a
 * custom data viewer. Picking by double-click and picking by the default button share one path,
 * `buttonPressed`. That path stores the row's `Material` in `selectedMate`, sets
 * `CHOOSEPRJMATE_ID` as the return code and closes the dialog. `NEWMATE_ID` closes without
 * changing the selection. Callers check the code returned by `open()` and call `getSelectedMate()`
 * only for `CHOOSEPRJMATE_ID`.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChooseProjectMaterialDialog extends CommonDialog {

	/**
	 * Set only when exactly one row is selected on the choose path. Choosing new material or
	 * cancelling leaves it null.
	 */
	private Material selectedMate = null;
	private List<Material> sameCodeMates;

	/**
	 * These ids name the two custom buttons and also serve as the dialog's return codes.
	 */
	public static final int CHOOSEPRJMATE_ID = 501;
	public static final int NEWMATE_ID = 502;
	private GridTreeViewer gridTreeViewer;

	private Grid grid;

	public ChooseProjectMaterialDialog(Shell parentShell, List<Material> sameCodeMates) {
		super(parentShell);
		this.sameCodeMates = sameCodeMates;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER);
		grid = gridTreeViewer.getGrid();

		grid.setRowHeaderVisible(true);
		grid.setHeaderVisible(true);
		gridTreeViewer.getGrid().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// The column layout is read from this scheme file each time the dialog area is built.
		GridProperty gridProperty = columnPersist.readScheme("materialInfoScheme.xml");
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);

		// Only the `dispCode` field of a `Material` is read through `getDispCode()`. All other
		// fields and row types go to the base viewer.
		columnGenerator.registDataViewer(Material.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				if (obj instanceof Material && "dispCode".equals(fieldName)) {
					return ((Material) obj).getDispCode();
				}
				return super.getFieldValue(obj, fieldName);
			}
		});

		columnGenerator.generateColumns();

		grid.addMouseListener(new MouseListener() {

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {

			}

			// Hands off to `buttonPressed` so that a double-click sets the same return code and
			// closes the dialog exactly as the choose button does.
			public void mouseDoubleClick(MouseEvent e) {
				if (grid.getSelectionCount() == 1) {
					selectedMate = (Material) grid.getSelection()[0].getData();
					buttonPressed(CHOOSEPRJMATE_ID);
				}
			}
		});

		// The input is set after the columns and listener are in place, so the rows are created in
		// the generated columns.
		gridTreeViewer.setContentProvider(new ViewContentProvider());
		gridTreeViewer.setInput(sameCodeMates);

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择工程中已有的材料");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Passing true makes this the default button, so pressing Enter also runs the choose path.
		createButton(parent, CHOOSEPRJMATE_ID, "选择工程材料", true);
		createButton(parent, NEWMATE_ID, "新建材料", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case CHOOSEPRJMATE_ID:
			// If no row or more than one row is selected, an information message appears and the
			// dialog stays open.
			if (grid.getSelectionCount() == 1) {
				selectedMate = (Material) grid.getSelection()[0].getData();
				setReturnCode(CHOOSEPRJMATE_ID);
				close();
			} else {
				DialogAssistant.openInfomation("请选中工程材料！");
			}
			break;
		case NEWMATE_ID:
			setReturnCode(NEWMATE_ID);
			close();
			break;
		default:
			// Cancel and any other id are left to the base dialog.
			super.buttonPressed(buttonId);
			break;
		}
	}

	public Material getSelectedMate() {
		return selectedMate;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 570 by 300 pixels.
		return new Point(570, 300);
	}
}
