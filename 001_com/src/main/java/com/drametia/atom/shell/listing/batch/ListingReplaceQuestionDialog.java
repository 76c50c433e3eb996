/*
 * Asks the user to confirm a listing conversion in a message dialog whose button bar also holds a
 * checkbox. The checkbox decides whether conversion problems become listing remarks. It starts
 * checked, matching the field's default, and each toggle updates the value that isNeedRemark
 * reports.
 */
package com.drametia.atom.shell.listing.batch;

import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class ListingReplaceQuestionDialog extends CommonMessageDialog{

	private boolean needRemark = true;
	
	public ListingReplaceQuestionDialog(Shell parent, String message) {
		super(parent, "提示信息", 3, message);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		// The grid's column count is raised just before this, so the checkbox gets a cell of its
		// own in the button bar.
		Button BCPButton = new Button(parent, SWT.CHECK);
		BCPButton.setText("转换过程问题生成批注");
		BCPButton.setSelection(true);
		BCPButton.addSelectionListener(buildRemarkListener());
	}

	private SelectionListener buildRemarkListener() {
		return new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if( widget instanceof Button){
					// Events from anything other than a button are ignored; the field takes the
					// checkbox's current state.
					needRemark = ((Button) widget).getSelection();
				}
			}
		};
	}
	
	public boolean isNeedRemark() {
		return needRemark;
	}
}
