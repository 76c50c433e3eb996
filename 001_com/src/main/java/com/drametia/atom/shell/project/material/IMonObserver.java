/*
 * Callback through which an observer receives an updated Material.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;

public interface IMonObserver {
	public void updateData(Material material);
}
