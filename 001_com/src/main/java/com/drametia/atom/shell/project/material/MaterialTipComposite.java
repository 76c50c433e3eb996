/*
 * Builds a panel with FormToolkit that shows the summed price and summed quantity of the given
 * materials, followed by a SelectMaterialDetailComposite for the same list. The id is passed to
 * Material.getAllQty and to the detail composite, so the totals and the details use the same
 * quantity source. The toolkit is disposed together with the container.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * 表格界面--材料tip composite
 * 
 */
public class MaterialTipComposite {

	private List<Material> datas;
	private FormToolkit toolkit;

	private long id;

	private Composite cmpContainer;

	public MaterialTipComposite(Composite parent, int style, List<Material> datas, long id) {
		this.id = id;
		this.toolkit = new FormToolkit(parent.getDisplay());
		this.cmpContainer = toolkit.createComposite(parent, style);
		// FormToolkit holds resources of its own, so it is released when the container it created
		// is disposed.
		this.cmpContainer.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		this.datas = datas;
		this.cmpContainer.setLayout(new GridLayout(2, false));

		this.createMainPart(this.cmpContainer);

		this.createDetailPart(this.cmpContainer);

		this.cmpContainer.pack();
	}

	private void createMainPart(Composite parent) {

		toolkit.createLabel(parent, "当前选中材料价格合计：");
		// The sums are rounded again with FuncMath.roundFloatTo before formatting, using -2 for
		// the price and -3 for the quantity, the same places the calc methods use.
		toolkit.createLabel(parent, StringUtil.formatDecimalByDef(
				FuncMath.roundFloatTo(calcSelectTotal(), -2)));

		toolkit.createLabel(parent, "当前选中材料用量合计：");
		toolkit.createLabel(parent, StringUtil.formatDecimalByDef(
				FuncMath.roundFloatTo(calcSelectTotalQty(), -3)));

	}

	// 底部明细
	private void createDetailPart(Composite parent) {
		Composite cmpContainer = this.toolkit.createComposite(parent);
		cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		cmpContainer.setLayout(new FillLayout(SWT.VERTICAL));

		new SelectMaterialDetailComposite(cmpContainer, SWT.NONE, datas, id);

	}

	/**
	 * 计算选中材料的价格合计
	 * 
	 * @return
	 */
	private double calcSelectTotal() {
		double result = 0;
		if (datas != null && datas.size() > 0) {
			for (BaseItem bi : datas) {
				if (bi instanceof Material) {
					Material mate = (Material) bi;
					// Each line's price times quantity is rounded before it is added, so the total
					// is a sum of rounded line amounts; a null or empty list gives 0.
					result += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id), -2);
				}
			}
		}
		return result;
	}

	/**
	 * 计算选中材料的用量合计
	 * 
	 * @return
	 */
	private double calcSelectTotalQty() {
		double result = 0;
		if (datas != null && datas.size() > 0) {
			for (BaseItem bi : datas) {
				if (bi instanceof Material) {
					Material mate = (Material) bi;
					result += mate.getAllQty(id);
				}
			}
		}
		// Quantities are added unrounded and only the total is rounded at -3.
		return FuncMath.roundFloatTo(result, -3);
	}

}
