/*
 * A grid of Cond rows with a title label, used once for each side of the condition conflict page.
 * Subclasses supply the title, the row filter and the double-click action. createGridPart installs
 * that filter and a mouse listener that forwards each double-click to doGridDoubleClick. Rows come
 * from the list handed to setInput.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HLabel;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ConflictCondSetGridComposite extends BaseGridComposite {

	public ConflictCondSetGridComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
	}
	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	@Override
	@Deprecated
	public Control createTopPart(Composite parent) {
		// The title label is created directly under parent, and null is returned, so no top
		// control is handed back.
		HLabel lblSrc = new HLabel(parent, SWT.NONE);
		lblSrc.setText(getTitle());
		return null;
	}

	public abstract String getTitle();

	public void setDataViewer() {
		// Cond rows are read through an EasyDataViewer.
		columnGenerator.registDataViewer(Cond.class, new EasyDataViewer());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
	}

	public abstract void doGridDoubleClick();

	public abstract ViewerFilter getGridFilter();

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// getGridFilter is called while the grid is built, so a subclass must already have its
		// filter at that point; CondSetConflictPage creates both filters in its constructor,
		// before createControl.
		gridTreeViewer.addFilter(getGridFilter());
		addMouseListen2Grid();
	}

	private void addMouseListen2Grid() {
		// Every double-click, real or sent by the page's radio buttons, reaches doGridDoubleClick
		// through this listener.
		grid.setToolTipText("双击表格选择计价条件");
		grid.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				doGridDoubleClick();
			}
		});
	}

}
