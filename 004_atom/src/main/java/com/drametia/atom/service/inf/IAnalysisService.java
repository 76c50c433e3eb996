package com.drametia.atom.service.inf;

/**
 * Returns the location as a plain String. The caller's extension alone picks which analysis data
 * file is meant.
 */
public interface IAnalysisService {
    /**
     * @功能 获取分析软件下的分析数据文件
     * @param fileExtension 分析数据存储的文件扩展名
     */
    String getFilePath(String fileExtension);
}
