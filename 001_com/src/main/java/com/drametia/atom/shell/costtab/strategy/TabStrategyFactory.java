/*
 * Chooses a tab strategy by item class; both strategies are single shared instances held in static
 * fields.
 */
package com.drametia.atom.shell.costtab.strategy;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;

public class TabStrategyFactory {
    private static ITabStrategy quotaTabStrategy   = new QuotaTabStrategy();
    private static ITabStrategy defaultTabStrategy = new DefaultTabStrategy();

    public static ITabStrategy getStrategy(Class<?> klass) {
        // The test is exact class identity, so a Quota subclass gets the default strategy.
        if (Quota.class == klass) {
            return quotaTabStrategy;
        }
        return defaultTabStrategy;
    }
}
