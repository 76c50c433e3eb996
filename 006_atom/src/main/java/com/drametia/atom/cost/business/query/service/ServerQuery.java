/*
 * Implements the query service by passing each call to a service instance created by
 * ServiceFactory. The four services are created once per instance, when its fields are
 * initialized. QueryServiceManager uses a ServerQuery as its default query service until another
 * one is installed.
 */
package com.drametia.atom.cost.business.query.service;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

import java.util.List;

/**
 * 通过服务接口实现的查询服务
 */
public class ServerQuery implements IQueryService {
	
	/**
	 * Backs getContent. The spec and sno arguments pass straight through.
	 */
	private IContentService contentService	=ServiceFactory.createService(IContentService.class);
	/** materialService */
	private IMaterialService materialService		=ServiceFactory.createService(IMaterialService.class);
	/** specialty service */	
	private IQuotaSpecialtyService quotaSpecialtyService=ServiceFactory.createService(IQuotaSpecialtyService.class); 
	/** gj service */	
	private IGjService gjService		=ServiceFactory.createService(IGjService.class);
	
	@Override
	public List<ContentDataModel> getContent(String spec,String sno){
		return contentService.queryContents(spec,sno);
	}
	
	/**
	 * queryMaterial
	 * @see com.drametia.atom.cost.business.query.service.inf.IQueryService#getMaterial(java.lang.String)
	 */
	@Override
	public List<MaterialDataModel> getMaterial(String code){
		// Adds a second argument, MateDestUtil.current('A'), which is evaluated on each call, to
		// the code lookup.
		return materialService.queryMaterialsByCode(code,MateDestUtil.current('A'));
	}
	
	/**
	 * getQuotaSpecs
	 * @see com.drametia.atom.cost.business.query.service.inf.IQueryService#getQuotaSpecs()
	 */
	@Override
	public List<AvailableQuotaSpecialty> getQuotaSpecs() {
		// Returns the specialty service's list as is, with no filtering here.
		return quotaSpecialtyService.getQuotaSpecList();
	}

	/**
	 * getGJContentDataModel
	 * @see com.drametia.atom.cost.business.query.service.inf.IQueryService#getGJContentDataModel(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public GJContentDataModel getGJContentDataModel(String spec, String sno, String name) {
		// Arguments are passed in the order received: spec, sno, name.
		return gjService.getGJContentDataModel(spec, sno, name);
	}

	/**
	 * refreshCanUseSpecs
	 * @see com.drametia.atom.cost.business.query.service.inf.IQueryService#refreshCanUseSpecs(java.util.List)
	 */
	@Override
	public void refreshCanUseSpecs(List<AvailableQuotaSpecialty> specialties) {
		// Uses the same quotaSpecialtyService instance as getQuotaSpecs, so reads and updates go
		// through one service.
		quotaSpecialtyService.refreshCanUseSpecs(specialties);
	}
	
}
