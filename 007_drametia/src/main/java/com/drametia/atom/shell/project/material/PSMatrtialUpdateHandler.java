/*
 * Recomputes a material's adjusted price and its coefficient through the settlement service and
 * stores both.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;

public class PSMatrtialUpdateHandler
{

    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    public void updateMateTJPrice(Material material)
    {
        // Both values are computed before any write. A null adjusted price clears the adjust flag
        // and the price but leaves the coefficient; a null coefficient clears only the coefficient
        // and keeps the old price.
        Double cljc = ps.calcTJ(material);
        Double zdCoef = ps.calcZdcoef(material);

        if (cljc == null) {
            ps.setAdjustPrice(material, null);
            ps.setTJPrice(material, null);
            return;
        }

        if (zdCoef == null) {
            ps.setZdCoef(material, null);
            return;
        }

        ps.setZdCoef(material, zdCoef);
        ps.setTJPrice(material, cljc);
    }
}
