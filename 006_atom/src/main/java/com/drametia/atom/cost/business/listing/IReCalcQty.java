/*
 * Declares a single no-argument recalcQty operation for implementing classes.
 */
package com.drametia.atom.cost.business.listing;

public interface IReCalcQty {
	void recalcQty();
}
