/*
 * Callbacks that react to a menu click or a grid double click, each given an OperationType.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.util.OperationType;

public interface IExSelectionReciverControl {
	public void doMenuClickAction(OperationType type);

	public void doGridDoubleClickAction(OperationType type);

}
