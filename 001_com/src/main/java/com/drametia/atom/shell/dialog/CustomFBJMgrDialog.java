/*
 * Dialog that lists custom FBJ cost-table template names in a check grid and deletes the checked
 * ones. Deletion goes through FBJCostTabManager. The grid then reloads the names, and the
 * FBJCostTabGridComposite passed in rebuilds its cost-table combo from its current text. The
 * dialog has no button bar and a fixed 500x300 starting size.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.StringDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CustomFBJMgrDialog extends CommonDialog {
	/**
	 * The composite whose cost-table combo is rebuilt after each deletion.
	 */
	FBJCostTabGridComposite composite;

	public CustomFBJMgrDialog(Shell parentShell, FBJCostTabGridComposite composite) {
		super(parentShell);
		this.composite = composite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());

		// An anonymous CheckGridComposite supplies the toolbar, the viewers and the delete logic
		// for the template-name grid.
		CheckGridComposite gridComposite = new CheckGridComposite(container, SWT.NONE, "customizeCostTabSchema.xml") {

			@Override
			public Composite createBottomPart(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout());
				composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				// The toolbar's parent is the parent argument, not the composite returned below.
				ToolBar toolBar = new HToolBar(parent, SWT.FLAT | SWT.RIGHT);

				// Select-all and select-none reuse buildCheckAdpater, with true and false
				// respectively.
				ToolItem tiSelectAll = new ToolItem(toolBar, SWT.PUSH);
				tiSelectAll.setText("全选");
				tiSelectAll.setImage(ShareIcons.getIcons("全选.png"));
				tiSelectAll.addSelectionListener(buildCheckAdpater(true));

				ToolItem tiSelectNone = new ToolItem(toolBar, SWT.PUSH);
				tiSelectNone.setText("全不选");
				tiSelectNone.setImage(ShareIcons.getIcons("全不选.png"));
				tiSelectNone.addSelectionListener(buildCheckAdpater(false));

				ToolItem tiDel = new ToolItem(toolBar, SWT.PUSH);
				tiDel.setText("删除");
				tiDel.setImage(ShareIcons.getIcons("delete.gif"));
				tiDel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doDelete();
					}
				});

				return composite;
			}

			@Override
			public void setDataViewer() {
				// Rows are plain template-name strings, shown by StringDataViewer.
				columnGenerator.registDataViewer(String.class, new StringDataViewer());
			}

			@Override
			public void setContentProvider() {
				gridTreeViewer.setContentProvider(new CommonContentProvider());
			}

			final void doDelete() {
				// Works from the checkbox state of every item, not the row selection.
				GridItem[] items = grid.getItems();
				if (CollectionUtil.isEmpty(items)) {
					openInformation("没有要删除的模板！");
					return;
				}
				List<String> checkItems = new ArrayList<String>();
				for (GridItem gridItem : items) {
					if (gridItem.getChecked()) {
						Object data = gridItem.getData();
						// Only String data is collected, matching the name list the grid is filled
						// with.
						if (data instanceof String) {
							checkItems.add((String) data);
						}
					}
				}
				if (CollectionUtil.isEmpty(checkItems)) {
					openInformation("请选择需要删除的模板!");
					return;
				}
				if (!openConfirm("确定要删除选择的自定义模板？")) {
					return;
				}
				for (String name : checkItems) {
					FBJCostTabManager.delCustomFBJCostTab(name);
				}
				grid.deselectAll();
				// Reloads with the same getFBJCostTabNames(false) call used for the first fill, so
				// the grid shows the names remaining after deletion.
				this.gridTreeViewer.setInput(FBJCostTabManager.getFBJCostTabNames(false));

				// Refreshes the owner's combo after the templates change, handing over its current
				// text.
				CustomFBJMgrDialog.this.composite.resetCmbCostTabItems(CustomFBJMgrDialog.this.composite.getCmbCostTab().getText());
			}
		};
		gridComposite.setInput(FBJCostTabManager.getFBJCostTabNames(false));

		return container;
	}

	protected void configureShell(Shell newShell) {
		newShell.setText("管理用户模板");
		super.configureShell(newShell);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog without OK or Cancel buttons, so it is closed from the
		// window itself.
		return null;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 300);
	}
}
