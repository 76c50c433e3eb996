/*
 * Builds a small two-column panel whose caption sits beside the summed price of the given
 * equipment list. Each UserEquipment and MateEquipment adds its getAllTotal for the supplied id,
 * and any other Equipment type is skipped. A null or empty list shows 0. The panel owns its own
 * FormToolkit, which is disposed together with the container.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * 选中设备价格合计提示框
 */
public class EquipmentTipComposite {
	private List<Equipment> datas;
	private FormToolkit toolkit;
	private long id;

	private Composite cmpContainer;

	public EquipmentTipComposite(Composite parent, int style, List<Equipment> datas, long id) {
		this.id = id;
		// A new toolkit is made for each panel, so the dispose listener below is what releases it.
		toolkit = new FormToolkit(parent.getDisplay());
		cmpContainer = toolkit.createComposite(parent, style);
		cmpContainer.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		// Must be set before createMainPart, because calcSelectTotal reads this list while the
		// labels are built.
		this.datas = datas;
		// Two columns place the caption and the value on one row.
		cmpContainer.setLayout(new GridLayout(2, false));
		createMainPart(cmpContainer);
		// Packing sizes the container to fit its two labels.
		cmpContainer.pack();
	}


	private void createMainPart(Composite parent) {
		toolkit.createLabel(parent, "当前选中设备价格合计：");
		toolkit.createLabel(parent, getRoundDoubleValue(calcSelectTotal()));
	}

	private double calcSelectTotal() {
		double result = 0.0;
		if (CollectionUtil.isEmpty(datas)) {
			return result;
		}
		for (Equipment equip : datas) {
			if (equip instanceof UserEquipment) {
				UserEquipment userEquipment = (UserEquipment) equip;
				// The same id is passed to every item, so all totals are taken for one context.
				result += userEquipment.getAllTotal(this.id);
			} else if (equip instanceof MateEquipment) {
				MateEquipment mateEquipment = (MateEquipment) equip;
				result += mateEquipment.getAllTotal(this.id);
			}
		}
		return result;
	}

	private String getRoundDoubleValue(double value) {
		// Rounds with precision -5 and turns the result into text with String.valueOf, so no
		// grouping or locale formatting is applied.
		return String.valueOf(FuncMath.roundFloatTo(value, -5));
	}
}
