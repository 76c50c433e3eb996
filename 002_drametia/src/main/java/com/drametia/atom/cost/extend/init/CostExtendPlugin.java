/*
 * Eclipse plug-in activator for the cost extension bundle. On start it initializes
 * PolicySourceFactory, records itself as the shared instance, and registers one implementation
 * each of the fee-rate, cost-table and PSTJ cost-table extension interfaces with ServiceFactory.
 * On stop it clears the shared instance.
 */
package com.drametia.atom.cost.extend.init;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.atom.cost.business.project.fee.IFeeRateExtend;
import com.drametia.atom.cost.business.project.fee.IPSTJCostTab;
import com.drametia.atom.cost.extend.costtab.CostTabExtendImpl;
import com.drametia.atom.cost.extend.costtab.FeeRateExtendImpl;
import com.drametia.atom.cost.extend.costtab.PSTJCostTabImpl;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class CostExtendPlugin extends Plugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.drametia.atom.cost.extend";

    // The shared instance
    private static CostExtendPlugin plugin;

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        // Policy sources are initialized before the shared instance is set and before any service
        // is registered.
        PolicySourceFactory.initialize();

        // From here until stop, getDefault returns this activator; before start it returns null.
        plugin = this;
        // RegisterService
        ServiceFactory.registerService(IFeeRateExtend.class, new FeeRateExtendImpl());
        ServiceFactory.registerService(ICostTabExtend.class, new CostTabExtendImpl());
        ServiceFactory.registerService(IPSTJCostTab.class, new PSTJCostTabImpl());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault already returns null while the bundle is
        // shutting down.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     *
     * @return the shared instance
     */
    public static CostExtendPlugin getDefault() {
        return plugin;
    }
}
