package com.drametia.atom.comm;

import com.drametia.atom.comm.extend.CommActivatorManager;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.inf.IExpandService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CommPlugin extends AbstractUIPlugin {

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);		
		// 市场价扩展服务在本地实现，不经服务器
		ServiceFactory.registerService(IExpandService.class, new ExpandServiceImpl());
		CommActivatorManager.doExtendStart();
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		CommActivatorManager.doExtendStop();		
		super.stop(context);
	}

}
