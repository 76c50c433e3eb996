/*
 * Shows a supplier-details popup when the pointer rests on a non-empty cell in the grid's supplier
 * column. Each hover is checked by showSupplierInfo, both when the tooltip framework asks for the
 * hover area and when it asks for content. The content step rebuilds a scrolled form, then reads
 * the supplier code from the row's BrandDataModel and looks up the supplier through the helper. It
 * fills a two-column grid of caption and value labels. getLocation puts the popup at the
 * bottom-right corner of the hovered cell.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PPJSupplierToolTip extends DefaultToolTip {

	private Grid grid;

	private FormToolkit formToolkit;
	private ScrolledForm form;
	/**
	 * Set by createForm and then filled and returned by createToolTipContentArea, so createForm
	 * must run first on every build.
	 */
	private Composite contanier;

	/**
	 * Looks up a Supplier by code; setHelper can swap it while the tooltip stays attached.
	 */
	private QueryBrandPriceHelper helper;

	public PPJSupplierToolTip(QueryBrandPriceHelper helper, Grid grid, int style, boolean manualActivation) {
		super(grid, style, manualActivation);
		this.helper = helper;
		this.grid = grid;
	}

	public void setHelper(QueryBrandPriceHelper helper) {
		this.helper = helper;
	}

	/**
	 * Returning null for cells that fail showSupplierInfo gives no tooltip area there; any other
	 * cell falls back to the default area.
	 */
	@Override
	protected Object getToolTipArea(Event event) {
		if (!showSupplierInfo(event)) {
			return null;
		}
		return super.getToolTipArea(event);
	}

	private boolean showSupplierInfo(Event event) {
		Point point = new Point(event.x, event.y);
		GridItem item = grid.getItem(point);
		GridColumn col = grid.getColumn(point);
		if (col == null || item == null) {
			return false;
		}
		// Matching is by the column's header text, so renaming that header turns the tooltip off.
		if (!"供应商".equals(col.getText())) {
			return false;
		}
		// Cell text is read at the column's index in the grid; null or empty text means there is
		// nothing to describe.
		String value = item.getText(grid.indexOf(col));
		if (StringUtil.isStringEmptyOrNull(value)) {
			return false;
		}
		return true;
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		if (!showSupplierInfo(event)) {
			return null;
		}
		// createForm replaces the shared toolkit and container; the early returns below hand back
		// this container holding only the form heading.
		createForm(parent);
		Point point = new Point(event.x, event.y);
		GridItem item = grid.getItem(point);
		// item cannot be null here because showSupplierInfo has just found a row at the same
		// point.
		if (!(item.getData() instanceof BrandDataModel)) {
			return contanier;
		}
		BrandDataModel model = (BrandDataModel) item.getData();
		// A null result from the helper also leaves the popup showing only the heading, with no
		// labels.
		Supplier supplierInfo = helper.getSupplierInfo(model.getSupplierCode());
		if (supplierInfo == null) {
			return contanier;
		}
		// Each caption label is right-aligned in the first of the container's two columns, and its
		// value label follows in the second.
		formToolkit.createLabel(contanier, "名称：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getName());
		formToolkit.createLabel(contanier, "联系地址：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getAdd());
		formToolkit.createLabel(contanier, "联系人：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getContacts());
		formToolkit.createLabel(contanier, "电话：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getTel());
		formToolkit.createLabel(contanier, "QQ：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getQQ());
		formToolkit.createLabel(contanier, "邮箱：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getEmail());
		formToolkit.createLabel(contanier, "网址：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getWeb());
		formToolkit.createLabel(contanier, "经营范围：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		formToolkit.createLabel(contanier, supplierInfo.getScope());

		return contanier;
	}

	private void createForm(Composite parent) {
		// Disposing the previous toolkit before creating a new one means only the toolkit for the
		// current popup stays alive.
		if (formToolkit != null) {
			formToolkit.dispose();
		}
		formToolkit = new FormToolkit(parent.getDisplay());
		form = formToolkit.createScrolledForm(parent);
		form.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		formToolkit.decorateFormHeading(form.getForm());
		form.setText("供应商详细信息");
		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 0;
		layout.topMargin = 5;
		layout.rightMargin = 0;
		layout.leftMargin = 5;
		layout.horizontalSpacing = 5;
		layout.bottomMargin = 0;
		layout.numColumns = 1;
		form.getBody().setLayout(layout);

		// The container goes inside the form body, whose one-column wrap layout stacks it under
		// the heading.
		contanier = formToolkit.createComposite(form.getBody());
		contanier.setLayoutData(new TableWrapData(256, 16, 1, 1));
		contanier.setLayout(new GridLayout(2, false));

	}

	@Override
	public Point getLocation(Point tipSize, Event event) {
		GridItem item = grid.getItem(new Point(event.x, event.y));
		Point cellPoint = grid.getCell(new Point(event.x, event.y));
		if (item == null || cellPoint == null) {
			return super.getLocation(tipSize, event);
		}
		// show the tip at the bottom-right corner of the hovered cell
		Rectangle rectItem = item.getBounds(cellPoint.x);
		// Cell bounds are relative to the grid, so they are converted to display coordinates. For
		// example, a cell at (100, 40) that is 80 wide and 20 high gives the point (180, 60)
		// before conversion.
		Point pt = grid.toDisplay(rectItem.x, rectItem.y);
		return new Point(pt.x + rectItem.width, pt.y + rectItem.height);
	}

}
