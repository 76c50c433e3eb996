/*
 * Declares keyed quantity updates and clearing, and reporting the flag keys.
 */
package com.drametia.atom.cost.business.listing;

import java.util.Set;

public interface IUpdateCalcQty {

	void updateCalcQty(String key, double qty);

	void cleanCalcQty(String key);
	
	Set<String> getCalcFlags();
}
