package com.drametia.atom.service.inf;

/**
 * 
 * @描述：提供文件操作、PC硬件信息、加密锁及消息服务等功能模块
 *  <br />文件操作支持主要功能如下：
 *  <br />1. 目录压缩处理
 *  <br />2. 文件创建时间读取
 *  <br />3. 文件删除到回收站
 *  <br />4. 文件扩展名关联
 * <br />提供PC硬件支持功能有：
 *  <br />1. 硬盘、CPU、内存序列号读取
 *  <br />2. 内存容量读取
 *  <br />3. 网卡物理地址读取
 * <br />加密锁提供功能有：
 *  <br />1. 加密锁安装检测
 *  <br />2. 加密锁连接、提示、服务启动与断开
 */
public interface IMoleSupportService {
    /*******************************************  PC硬件支持          ************************************************/  
    /** 
    * @Description: 判断是否安装Quake
    * @return boolean 有安装: true;
    * @info
    * <br />返回结果：如果没有安装quake则返回false，否则返回true
    */
    boolean isQuakeInstalled();

    /** 
     * @Description: 创建压缩文件到指定目录（Dir）
     * @param dirPath 压缩的目录
     * @param zipPath 压缩包的路径，filePath路径+fileName.zip 或 filePath路径+fileName.exe 或 filePath路径+fileName
     */
    void fileZipDir(String dirPath, String zipPath);
    /** 
     * @Description: 获得文件时间戳
     * @param filePath 文件读取路径
     * @return 返回文件的创建时间戳
     */
    String fileGetCreateTime(String filePath);

    /** 
     * @Description: 文件删除到回收站
     * @param filePath 文件的路径
     * @return 如果删除成功返回0，删除失败返回-1
     */
    int fileDelete2Recycle(String filePath);
    
    /** 
    * @Description: 关联文件的扩展名
    * @param extension 文件后缀名
    * @param appName 执行程序名
    * @param appPath 执行程序的路径
    * @param description 描述
    * @info
    * <br />关联文件的扩展名主要用于打开管理程序使用。
    */
    void registExtension(String extension, String appName, String appPath, String description);
    
    /** 
    * @Description: 获取电脑的硬盘序列号
    * @return 硬盘序列号
    */
    String pcGetDiskSerialNo();
    /** 
    * @Description: 获取电脑的CPU序列号
    * @return CPU序列号
    */
    String pcGetCpuSerialNo();
    /** 
    * @Description: 获取电脑的内存序列号
    * @return 内存序列号
    */
    String pcGetMemorySerialNo();

    /** 
    * @Description: 获取电脑的内存容量
    * @return 内存容量
    */
    long pcGetTotalMemorySize();

    /** 
    * @Description: 获取电脑的网卡物理地址
    * @return 网卡物理地址
    */
    String pcGetMacAddress();
    
    /** 
    * @Description: 加密锁连接
    * @return 成功：true，失败：false
    */
    boolean quakeConnect();
    
    /** 
    * @Description: 加密锁使用提示
    */
    void quakeShow();
    
    /** 
    * @Description: 开始使用加密锁服务
    */
    void quakeStartProcess();
    
    /** 
    * @Description: 断开加密锁连接
    */
    void quakeDisconnect();
    
    /** 
    * @Description: 启动消息服务
    */
    void messageStart();
}
