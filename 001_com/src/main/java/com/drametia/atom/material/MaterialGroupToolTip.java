/*
 * Builds and shows a material-group tip window at the mouse cursor. The constructor first closes
 * any tip still open. It then creates a tool shell holding a MaterialToolTipBody and lets
 * createTipArea fill the body's container. Finally it sizes the shell to 240 by 350 pixels. The
 * body is kept in a static field, so getBody only reaches the most recent tip.
 */
package com.drametia.atom.material;

import com.drametia.atom.shell.project.material.MaterialComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MaterialGroupToolTip{
	protected String title;
	protected Composite parent;
	protected static MaterialToolTipBody body;
	
	private MaterialComposite materialComposite;
	
	public MaterialToolTipBody getBody() {
		return body;
	}

	public void setBody(MaterialToolTipBody body) {
		MaterialGroupToolTip.body = body;
	}
	
	public MaterialGroupToolTip(String title, MaterialComposite materialComposite,Composite parent){
		// Type 1 only disposes the previous tip's shell and leaves the group label alone.
		MaterialToolTipBody.close(1);
		this.title = title;
		this.parent = parent;
		parent.setToolTipText("");
		this.materialComposite = materialComposite;
		addBody();
	}
	

	
	/**
	 * 由子类填充提示内容。
	 * @param parent 内容容器
	 */
	public void createTipArea(Composite parent) {}
	
	private void addBody(){
		Shell tip = new Shell(parent.getShell(), SWT.TOOL);
		tip.setLayout(new FillLayout(SWT.VERTICAL));
		body = new MaterialToolTipBody(tip, materialComposite, SWT.NULL, title);

		//填充内容
		createTipArea(body.getContanier());
		//调整尺寸
		body.pack();
		//设置提示信息框的位置和大小
		Point cursorLocation = materialComposite.getDisplay().getCursorLocation();
		// Set after pack, so this fixed size replaces the packed size.
		tip.setBounds(cursorLocation.x, cursorLocation.y, 240, 350);
		tip.setVisible(true);
	}
	
}
