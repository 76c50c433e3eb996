package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.GJContentDataModel;

import java.util.Map;

/**
 * Unlike the other services, this one keeps state between calls: the current GJ content selection
 * keyed by String, and the use-first flag.
 */
public interface IGjService {
	public Map<String, GJContentDataModel> getCurrentSelectGJContent();
	
    public void setGJContentMaterial(Map<String, GJContentDataModel> gjContenMap);
    /**
     * 功能：获取该定额下的固结主材
     * 
     * @param quotaCode 定额编码
     * @param cType 主材类型
     * @return 包含固结主材信息的模板
     */
    GJContentDataModel getGJContentDataModel(String quotaCode, String cType);
    
    /**
     * 功能：获取该定额下的固结主材
     * 
     * @param quotaCode 定额编码
     * @param cType 主材类型
     * @param code 指定名称
     * @return 包含固结主材信息的模板
     */
    GJContentDataModel getGJContentDataModel(String quotaCode, String cType, String code);
    
    
    GJContentDataModel getFirstGJContentDataModel(String quotaCode, String cType, String type);
    
    public void setUseFirstGJ(boolean flag);
}
