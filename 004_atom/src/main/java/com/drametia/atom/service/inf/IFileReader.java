package com.drametia.atom.service.inf;

import java.sql.Connection;

/**
 * openConnection comes first, then reads, then closeConnection. Both read methods return Object,
 * so callers cast to whatever the implementation produces.
 */
public interface IFileReader {
    /**
     * 读取某个文件信息
     * @param fullSrcFileName
     * @return
     */
    boolean openConnection(String fullSrcFileName);
    /**
     * 读取某个表通过字符串数组方式
     * @return
     */
    Object readResultSet(String tableName);
    /**
     * 读取某个表通过where条件
     * @param tableName
     * @return
     */
    Object readResultSetByCondition(String  tableName);
    /**
     * 关闭连接
     */
    void closeConnection();
    /**
     * 得到连接
     * @return
     */
    Connection getConnection();
    
    String getSrcFileName();
    
    /**
     * The result set is named by a String, not passed as a ResultSet object.
     */
    boolean findColumn(String prcRS, String column);
    
    boolean isClose();
    
}
