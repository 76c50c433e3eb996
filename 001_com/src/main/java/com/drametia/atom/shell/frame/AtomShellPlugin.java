/*
 * Plugin activator. On start it publishes the shared instance, optionally registers the zero-cost
 * report filter, registers the shell's service implementations with ServiceFactory and then starts
 * the shell extensions. Stop clears the instance, closes the JJZB file and stops the extensions.
 * getDefault and log depend on the static instance set in start and cleared in stop.
 */
package com.drametia.atom.shell.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.util.ISelectMaterial;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.shell.authority.XMFreeQuotaUseService;
import com.drametia.atom.shell.frame.extend.intf.ShellActivatorManager;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.service.impl.DefaultProjectEditorService;
import com.drametia.atom.shell.project.material.SelectMaterialImpl;
import com.drametia.atom.shell.quota.gj.GJServiceImpl;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.commonservice.jjzb.JJZBService;
import com.drametia.mole.reportctrl.datasource.ReportDataFilterFactory;
import com.drametia.mole.reportctrl.datasource.ZeroCostReportDSFilter;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class AtomShellPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.drametia.atom.shell";

	// The shared instance
	private static AtomShellPlugin plugin;

	/**
	 * The constructor
	 */
	public AtomShellPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		// The filter is registered only when the global parameter REPORT_FILTER_UNIT_TOTAL is
		// true; a missing parameter counts as false.
		boolean unitTotalZeroFilter = GlobalParams.getParams()
				.getBoolParam("REPORT_FILTER_UNIT_TOTAL",
						false);
		if (unitTotalZeroFilter) {
			ReportDataFilterFactory.registerFilter(ZeroCostReportDSFilter.class);
		}
		//材料选择服务
		ServiceFactory.registerService(ISelectMaterial.class,new SelectMaterialImpl());
		
		//额度服务
		ServiceFactory.registerService(IQuotaUseService.class, new XMFreeQuotaUseService());
		ServiceFactory.registerService(IGjService.class, new GJServiceImpl());
		
		// This is the last registration, so every service above is in place when
		// ShellActivatorManager.doExtendStart runs after it.
		ServiceFactory.registerService(IProjectEditorService.class, new DefaultProjectEditorService());
		
		//应用扩展
		ShellActivatorManager.doExtendStart();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared first; from here on getDefault returns null, so log may be called only while the
		// plugin is started.
		plugin = null;
		JJZBService.closeJJZBFile();
		super.stop(context);
		// Extensions are stopped only after the superclass has stopped the bundle.
		ShellActivatorManager.doExtendStop();
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static AtomShellPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves the path inside this plugin's bundle; AbstractUIPlugin returns null when no
		// image is found there.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	public static void log(String message){
	    // Writes an INFO status to this plugin's log only when the system property __DEBUG__
	    // equals "true" exactly; any other value, or no value, drops the message.
	    if(isDebug()){
	        getDefault().getLog().log(new Status(Status.INFO,PLUGIN_ID,message));
	    }
	}
	
	private static boolean isDebug(){
	    return "true".equals(System.getProperty("__DEBUG__"));
	}
	
}
