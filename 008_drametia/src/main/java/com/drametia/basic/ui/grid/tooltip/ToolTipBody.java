/*
 * Lays out a tooltip panel in a one-column GridLayout with 4-pixel margins. It holds a banner-font
 * title, a horizontal separator, and a container with a FillLayout that takes the remaining space
 * for the caller's content. The title and the container share the panel's info background colour,
 * so the popup looks uniform.
 */
package com.drametia.basic.ui.grid.tooltip;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 表格提示框的内容：上面是粗体标题，下面是放提示内容的容器（{@link #getContanier()}）
 */
public class ToolTipBody extends Composite {

	/**
	 * Stored only so that getGrid can hand it back to content builders.
	 */
	protected Grid grid;

	private final Composite contanier;

	public ToolTipBody(Composite parent, Grid grid, int style, String title) {
		super(parent, style);
		this.grid = grid;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		setLayout(layout);
		Label lblTitle = new Label(this, SWT.NONE);
		// A null title shows as empty text rather than being passed to setText.
		lblTitle.setText(title == null ? "" : title);
		lblTitle.setBackground(getBackground());
		lblTitle.setFont(org.eclipse.jface.resource.JFaceResources.getBannerFont());
		lblTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		contanier = new Composite(this, SWT.NONE);
		contanier.setBackground(getBackground());
		contanier.setLayout(new org.eclipse.swt.layout.FillLayout());
		contanier.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * @return 放提示内容的容器
	 */
	public Composite getContanier() {
		return contanier;
	}

	public Grid getGrid() {
		return grid;
	}
}
