/*
 * Bundle activator for the communication layer. On start it registers local implementations into
 * ServiceFactory, so later createService lookups resolve locally instead of falling through to the
 * remote strategy, and then runs the discovered activator extensions. On stop it runs the
 * extension stops before the platform teardown. Registration order matters: at equal priority
 * ServicePriorityList prefers the most recently added entry, so extensions started after these
 * registrations can replace any of the services by registering the same interface again.
 */
package com.drametia.atom.comm;

import com.drametia.atom.comm.extend.CommActivatorManager;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.impl.ContentServiceImpl;
import com.drametia.atom.service.impl.EnterpriseListingServiceImpl;
import com.drametia.atom.service.impl.EnterpriseQuotaServiceImpl;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.impl.GJMBServiceImpl;
import com.drametia.atom.service.impl.JJZBServiceImpl;
import com.drametia.atom.service.impl.ListingQuotaServiceImpl;
import com.drametia.atom.service.impl.ListingServiceImpl;
import com.drametia.atom.service.impl.MatePriceServiceImpl;
import com.drametia.atom.service.impl.MaterialServiceImpl;
import com.drametia.atom.service.impl.QuotaMatchServiceImpl;
import com.drametia.atom.service.impl.QuotaReplaceServiceImpl;
import com.drametia.atom.service.impl.QuotaServiceImpl;
import com.drametia.atom.service.impl.QuotaSpecialtyServiceImpl;
import com.drametia.atom.service.impl.QuotaUseServiceImpl;
import com.drametia.atom.service.impl.ReportPeriodServiceImpl;
import com.drametia.atom.service.impl.WorkContentServiceImpl;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.service.inf.IEnterpriseListingService;
import com.drametia.atom.service.inf.IEnterpriseQuotaService;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.standin.privilege.NotSignedInPrivilegeService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CommPlugin extends AbstractUIPlugin {

	@Override
	public void start(BundleContext context) throws Exception
	{
		// super.start runs first so the platform plugin state is set up before services or
		// extensions run.
		super.start(context);		
		// 市场价扩展服务在本地实现，不经服务器
		ServiceFactory.registerService(IExpandService.class, new ExpandServiceImpl());
		// Each registration clears only that type's cached instance, so anything already cached
		// for other types is left as it is.
		registerLocalServices();
		registerPrivilegeService();
		// Runs last so every extension's extendStart sees the local and privilege services already
		// registered; the extension classes themselves are found in CommActivatorManager's static
		// initializer.
		CommActivatorManager.doExtendStart();
	}

	/**
	 * 定额库、清单库、材料库等服务在本地实现（库数据在用户数据目录下，见 LocalLibraryStore），不经服务器
	 */
	public static void registerLocalServices() {
		// Public and static so it can be called apart from start; calling it again adds new
		// entries that outrank these at equal priority and drops each type's cached instance, so
		// callers get the fresh objects.
		ServiceFactory.registerService(IMaterialService.class, new MaterialServiceImpl());
		ServiceFactory.registerService(IMatePriceService.class, new MatePriceServiceImpl());
		ServiceFactory.registerService(IQuotaService.class, new QuotaServiceImpl());
		ServiceFactory.registerService(IContentService.class, new ContentServiceImpl());
		ServiceFactory.registerService(IQuotaSpecialtyService.class, new QuotaSpecialtyServiceImpl());
		ServiceFactory.registerService(IListingService.class, new ListingServiceImpl());
		ServiceFactory.registerService(IListingQuotaService.class, new ListingQuotaServiceImpl());
		ServiceFactory.registerService(IWorkContentService.class, new WorkContentServiceImpl());
		ServiceFactory.registerService(IEnterpriseListingService.class, new EnterpriseListingServiceImpl());
		// One instance backs both IEnterpriseQuotaService and IEnterpriseListingQuotaService, so
		// both lookups return the same object and share its state.
		EnterpriseQuotaServiceImpl enterpriseQuotaService = new EnterpriseQuotaServiceImpl();
		ServiceFactory.registerService(IEnterpriseQuotaService.class, enterpriseQuotaService);
		ServiceFactory.registerService(IEnterpriseListingQuotaService.class, enterpriseQuotaService);
		ServiceFactory.registerService(IQuotaReplaceService.class, new QuotaReplaceServiceImpl());
		ServiceFactory.registerService(IJJZBService.class, new JJZBServiceImpl());
		ServiceFactory.registerService(IReportPeriodService.class, new ReportPeriodServiceImpl());
		ServiceFactory.registerService(IQuotaMatchService.class, new QuotaMatchServiceImpl());
		ServiceFactory.registerService(IGJMBService.class, new GJMBServiceImpl());
		// The only registration here with its own priority instead of the default 10; a higher
		// value outranks any other registration of IQuotaUseService whatever its order.
		ServiceFactory.registerService(IQuotaUseService.class, new QuotaUseServiceImpl(), QuotaUseServiceImpl.PRIORITY);
	}

	/**
	 * 授权、会员服务器不在：以未登录、无会员用户的应答代替，一切权限检查均不通过
	 */
	public static void registerPrivilegeService() {
		// Registered at the default priority, so a privilege service registered later, or with a
		// higher priority, takes its place.
		ServiceFactory.registerService(IPrivilegeService.class, new NotSignedInPrivilegeService());
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Extensions stop first, while the bundle is still active.
		CommActivatorManager.doExtendStop();		
		super.stop(context);
	}

}
