/*
 * Acts as the core bundle's activator under the Eclipse OSGi runtime and exposes the running
 * instance as a static singleton, which holds a value only between start and stop.
 */
package com.drametia.atom.core.init;

import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.calc.DefaultContentSummary;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class AtomPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.drametia.atom.core";

    private static AtomPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set before the registration below, which installs DefaultContentSummary as the cost
        // summary handler for Content in the shared adapter.
        plugin = this;
        // 注册系统对Content的成本计算统计处理器
        CostItemSummaryAdapter.getInstance().registerCostItemSummary(Content.class, new DefaultContentSummary());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault returns null once shutdown begins.
        plugin = null;
        super.stop(context);
    }

    public static AtomPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path.
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // path is resolved inside this bundle, and the result is null when no image is found
        // there.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
