package com.drametia.atom.service.inf;

import java.util.List;

/**
 * Quota libraries are addressed by name only, while cost tables are addressed by path plus name.
 * The file getters return whole files as byte arrays, so a large file is held fully in memory.
 * Mutating operations return a boolean.
 */
public interface ICostQuotaFileService {
    
    /**
     * 
    * @功能：获取概算定额库
     * @return 
     */
    
    List<String> getCostQuotaFiles();
    /**
     * 
    * @功能：重名概算定额库
     * @param oldName
     * @param newName
     * @return 
     */
    
    boolean renameCostQuotaFile(String oldName, String newName);
    
    /**
     * 
    * @功能：获取概算定额文件内容
     * @param costQutoaFileName
     * @return 
     */
    
    byte[] getCostQuotaFile(String costQutoaFileName);
    
    /**
    * @功能：删除定额文件
     * @param costQutoaFileName
     * @return 
      */
      
    boolean removeCostQuotaFile(String costQutoaFileName);
    /**
     * 
    * @功能：概算书文件是否存在
     * @param path
     * @param fileName
     * @return 
     */
    
    boolean isCostTabFileExit(String path,String fileName);
    
    /**
     * 
    * @功能：定额文件是否存在
     * @param path
     * @param fileName
     * @return 
     */
    
    boolean isCostQuotaFileExit(String path,String fileName);
    
    /**
     * 
    * @功能：新建概算书
     * @param costTabName
     * @param costTabContent
     * @return 
     */
    
    boolean createCostTabFile(String costTabName, byte[] costTabContent);
    
    /**
     * 
    * @功能：获取概算文件
     * @param path
     * @param costTabName
     * @return 
     */
    
    byte[] getCostTabFile(String path,String costTabName);
    /**
    * @功能：删除概算书文件
     * @param path
     * @param costTabName
     * @return 
      */ 
    boolean removeCostTabFile(String path,String costTabName);
    
    /**
     * 
    * @功能：获得概算书文件列表
     * @param path
     * @return 
     */
    
    List<String> getCostTabFilesByPath(String path);
    /**
     * 
    * @功能：重命名概算书
     * @param path
     * @param oldName
     * @param newName
     * @return 
     */
    
    boolean renameCostTabFile(String path, String oldName, String newName);
     
    
}
