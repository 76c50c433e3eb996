package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.MeasureRuleDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * Rules are identified by int IDs, the same type createMeasureRule returns and saveListMeasureRule
 * takes. Listings are identified by String code.
 */
public interface IMeasureRuleService {
    /**
    * @功能：保存工程量计算方式
     * @param measureRule 
     */
     void saveMeasureRule(MeasureRuleDataModel measureRule);
     
     /**
      * 
     * @功能：查询工程量计算方式
      * @param prjUUID
      * @param requestPage
      * @return
      */
       
    IResponseDataNPage queryMeasureRule(String prjUUID, IRequestPage requestPage);
    
    /**
     * 
    * @功能：删除工程量计算方式
     * @param id
     */
      
    void removeMeasureRule(int id);
    
    /**
     * 
    * @功能：创建工程量计算方式
     * @param measureRuleModel
     * @return
     */
    
    int createMeasureRule(MeasureRuleDataModel measureRuleModel);
    
    /**
     * 
    * @功能：关联工程量计算方式到清单项
     * @param listingCode
     * @param measureRuleId
     */
    void saveListMeasureRule(String listingCode, int measureRuleId);
}
