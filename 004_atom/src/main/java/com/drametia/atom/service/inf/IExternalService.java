package com.drametia.atom.service.inf;

/**
  * @功能：注册服务
   */
   
public interface IExternalService {
    
    /**
     * 
    * @功能：注册服务
     */
    
    void registerService();
    
    
}
