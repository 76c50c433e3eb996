/*
 * Dialog that lets the user pick one audit tag from the project's tag list to apply in bulk. The
 * grid is filled from the project's audit tag manager. A click stores the first-column text of the
 * selected row in newTag, and a double click stores it and confirms. The clear button sets newTag
 * to an empty string and closes the dialog, while OK requires that a tag has been chosen. Callers
 * read the result through getNewTag: null means nothing was chosen, and empty means clear.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SetAuditTagDialog extends CommonDialog {
	private Project project;
	/**
	 * Stays null until a row is selected or the clear button is pressed, which keeps "no choice"
	 * (null) apart from "clear tags" (empty string).
	 */
	private String newTag = null;

	public SetAuditTagDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.verticalSpacing = 5;
		cmpContainer.setLayout(layout);

		BaseGridComposite baseGridComposite = new BaseGridComposite(cmpContainer, "auditTagReadOnlyGridScheme.xml",
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL) {
			@Override
			protected void buildGridTreeViewer(Composite parent) {
				super.buildGridTreeViewer(parent);
				// With cell selection off, a click selects the whole row, so getSelection returns
				// row items.
				grid.setCellSelectionEnabled(false);
			}

			@Override
			protected void registerGridEvent() {
				super.registerGridEvent();
				grid.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						GridItem[] selection = grid.getSelection();
						if (CollectionUtil.isEmpty(selection)) {
							return;
						}
						// Column 0 text is taken as the tag; going through okPressed keeps the
						// same null check as the OK button.
						newTag = selection[0].getText(0);
						okPressed();
					}
				});
				grid.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						GridItem[] selection = grid.getSelection();
						if (CollectionUtil.isEmpty(selection)) {
							return;
						}
						newTag = selection[0].getText(0);
					}
				});
			}
		};
		// Grid rows are bound to AuditTag objects through the data viewer.
		baseGridComposite.registDataViewer(new EasyDataViewer(), new Class[] { AuditTag.class });
		baseGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		AuditTagManager tagMgr = project.getAuditAnalizer().getTagMgr();
		baseGridComposite.setInput(tagMgr.getAuditTags());
		return cmpContainer;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(350, 300);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量设置审核标记");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// -1: 清空审核标记按钮
		createButton(parent, -1, "清空审核标记", false);
		// Only the clear and set buttons are created; there is no separate cancel button.
		createButton(parent, IDialogConstants.OK_ID, "设置", true);
	}

	@Override
	protected void okPressed() {
		// Keeps the dialog open with a message when OK is pressed before any tag was selected.
		if (newTag == null) {
			DialogAssistant.openInfomation("请选择要设置的审核标记。");
			return;
		}
		super.okPressed();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The custom id -1 marks the clear button; the empty tag tells the caller to remove tags.
		if (buttonId == -1) {
			newTag = "";
			close();
		}
		super.buttonPressed(buttonId);
	}

	public String getNewTag() {
		return newTag;
	}

}
