/*
 * Picks one Material from a candidate list. The rule for choosing belongs to implementers.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;

import java.util.List;

public interface ISelectMaterial {

    /**
     * 选择一个材料
     *
     * @param materials
     * @return
     */
    Material selectMate(List<Material> materials);
}
