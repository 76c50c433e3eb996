/*
 * Project tree panel whose top part is the expand and collapse tool bar from
 * ZJProjectTreeActionGroup, enabled only while getProject returns a project.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.shell.yjba17v2_0.SimpleProjectTreeComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class ZJProjectTreeComposite extends SimpleProjectTreeComposite {

	private ToolBar toolBar;

	private ZJProjectTreeActionGroup zjActGrp;

	public ZJProjectTreeComposite(Composite parent) {
		super(parent, null);
	}

	@Override
	public Control createTopPart(Composite parent) {
		this.zjActGrp = new ZJProjectTreeActionGroup(this);
		toolBar = this.zjActGrp.fillActionToolBars(parent, true, SWT.FLAT | SWT.RIGHT);

		return toolBar;
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
		// Rechecked on each new input, so the buttons are disabled whenever the input leaves no
		// project.
		this.toolBar.setEnabled(this.getProject() != null);
	}

}
