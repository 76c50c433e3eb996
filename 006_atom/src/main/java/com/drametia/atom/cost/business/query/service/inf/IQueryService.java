package com.drametia.atom.cost.business.query.service.inf;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

import java.util.List;

/**
 *<p>
 *📘📒《IQueryService.java》📖📚
 *</p>
 * 对外提供的查询服务
 */
public interface IQueryService {
	/**
	 * 相关内容
	 * @param spec
	 * @param text
	 * @return
	 */
	public List<ContentDataModel> getContent(String spec,String text);
	/**
	 * 查询材料
	 * @param code
	 * @return
	 */
	public List<MaterialDataModel> getMaterial(String code);
	
	/**
	 * 加载所有的Quota Specials
	 * @return
	 */
	public List<AvailableQuotaSpecialty> getQuotaSpecs();
	
	/**
	 * 查询gj相关内容
	 * @param quotaId
	 * @param text
	 * @param name
	 * @return
	 */
	public GJContentDataModel getGJContentDataModel(String quotaId,String text,String name);

	/**
	 * 更新本地可以应用的定额类别
	 * @param lastUseSpecialties
	 */
	public void refreshCanUseSpecs(List<AvailableQuotaSpecialty> lastUseSpecialties);
}
