package com.drametia.atom.comm;

import com.drametia.atom.comm.extend.CommActivatorManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CommPlugin extends AbstractUIPlugin {

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);		
		CommActivatorManager.doExtendStart();
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		CommActivatorManager.doExtendStop();		
		super.stop(context);
	}

}
