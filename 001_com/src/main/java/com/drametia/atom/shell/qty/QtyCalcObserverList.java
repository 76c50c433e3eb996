/*
 * Keeps quantity calculation views and passes one item to each through setItem, in registration
 * order. The list is created on the first registration, so an update before that does nothing.
 */
package com.drametia.atom.shell.qty;

import java.util.ArrayList;
import java.util.List;

public class QtyCalcObserverList {

	private List<IQtyCalcTableComposite> qtyCalcObservers;

	public void registObserver(IQtyCalcTableComposite qtyCalcComposite) {
		if (qtyCalcObservers == null) {
			qtyCalcObservers = new ArrayList<IQtyCalcTableComposite>();
		}
		qtyCalcObservers.add(qtyCalcComposite);
	}

	public void updateObservers(Object obj) {
		if (qtyCalcObservers != null) {
			for (IQtyCalcTableComposite qtyCalcObserver : qtyCalcObservers) {
				qtyCalcObserver.setItem(obj);
			}
		}
	}
}
