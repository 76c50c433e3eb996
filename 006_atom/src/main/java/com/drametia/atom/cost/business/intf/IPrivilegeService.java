package com.drametia.atom.cost.business.intf;

import com.drametia.atom.cost.security.protect.LoginInfo;

/**
 * 权限服务接口
 */
public interface IPrivilegeService {

	/**
	 * 窗口登录
	 * 
	 * @return
	 */
	boolean login();
	
	/**
	 * 能否使用该功能
	 * 
	 * @param funcCode 权限识别码
	 * @return 能否使用该功能
	 */
	boolean canUse(String funcCode);
	
	/**
	 * 注册权限检查对象 <br>
	 *  checkType : 0 全部功能不能用；1 该功能不能用；2 扩展信息功能的标签页不能用；3 扩展信息功能的标签页可以用
	 * @param checkName 权限功能码
	 * @param checkType 该功能控制方法(0,1,2,3)
	 */
	void addPrivilegeChecker(String checkName, int checkType);
	
	/**
	 * 返回默认地区
	 * 
	 * @return
	 */
	String getDefaultArea();
	/**
	 * 获取登录信息封装对象（当前登录人、登录状态等信息）
	 * 
	 * @return
	 */
	LoginInfo genLoginInfo();
	
    /**
     * 读取工作方案文件
     * 
     * @return
     */
    String[] getReportSchemeXml();
    
    /**
     * 根据月度材价文件的名称获取其权利期限
     * 
     * @param fileName 材价文件名
     * @return
     */
    String getMonFileDeadLine(String fileName);
    
    /**
     * 能否使用该功能 非授权用户也能调用
     * 
     * @param checkName 权限功能码
     * @param unauthorizedAllowed 是否允许非授权用户使用
     * @return 能否使用该功能
     */
    boolean canUseStatus(String checkName, boolean unauthorizedAllowed);
    
    /**
     * 项目权限到期
     * @param currDate
     * @param endDate
     * @return
     */
    boolean isProjectTimeOut(long currDate, long endDate);
    
    /** 获取序列号
     * @return
     */
    String getSerialNumber();

    /** 加密序列号
     * @param serialNumber 序列号
     * @return
     */
    String getEncSerialNumber(String serialNumber);
    
    /**
     * 是否有其他成员
     * @return
     */
    boolean hasOtherMember(Integer... includeMemberIds);
    
    /** 需登录后才使用 */
    String registAuthenID(String strCodingMac); 
    
    /**
     * 控制投标功能的权限
     * @param checkName 
     * @param flag 辅助判断标识
     * @return
     */
    int canUseBidFunc(String checkName, String flag);

	/** 是否为工程项目的(长期)级别账户 */
	boolean isProjectAccountMember();
	
	/**
	 * 该许可ID是否可以注册
	 * @param lisenceID 需要校验的许可ID
	 * @return true:可以注册；false 不能注册（过期或当前许可内已经存在）
	 */
	boolean canRegistAuth(String lisenceID);
	
	/**
	 * 返回错误信息
	 * @return
	 */
	String getErrorMsg();
	
	/**
	 * 是否桌面版用户
	 * @return
	 */
	boolean isOrbUser();
	
	
	/***************************获取登录信息***************************/
	
	/**
	 * 返回用户名称
	 * @return
	 */
	String getUserName();
	
	/**
	 * 返回授权类型
	 * @return
	 */
	int getAuthType();
	
	/**
	 * 返回证书名称
	 * @return
	 */
	String getAuthName();
	
	/**
	 * 返回登录授权方式<br>
 	 * yes在编辑时采用绑定加密狗的方式加密用户<br>
 	 * no编辑中不采用绑定加密狗的方式加密用户<br>
 	 * default编辑中非企业用户不采用绑定加密狗，只有map的授权用户采用绑定加密狗<br>
	 * @return
	 */
	String getLoginStyle();
	
	/**
	 * 返回当前登录ID
	 * @return
	 */
	String getCurUserID();
	
	/**
	 * 返回当前令牌
	 * @return
	 */
	String getCurToken();
	
	/**
	 * 返回证书类型
	 * @return
	 */
	String getAuthCode();
	
	/**
	 * 登录时间戳
	 */
	String getAuthTime();
	
	/**
	 * 返回当前IP
	 * @return
	 */
	String getCurIP();
	
	
	/******************************杠架信息接口****************************/
	
	/**
	 * 根据参数操作的端口值并获取结果
	 * 
	 * @param port 加密标识
	 * @param handleType 杠架操作类型 <br>
	 * &emsp;&emsp;0:&emsp;增加标识<br>
	 * &emsp;&emsp;1:&emsp;更新使用结果<br>
	 * &emsp;&emsp;2:&emsp;增加权利值<br>
	 */
	boolean putPort(int port, int handleType);
	
	/**
	 * 删除一个杠架加密对象的key_ID值
	 * 
	 * @param port 加密标识
	 */
	void removePort(int port);
	
	/**
	 * 更新杠架信息
	 * &emsp;&emsp;fileType := 1 ,hsp add file<br>
	 * &emsp;&emsp;fileType := 3 ,hsp remove file<br>
	 * 	 
	 * @param fileType
	 * @param fileName 文件名称
	 * @param fileSize 文件大小
	 * @param remark 扩展信息
	 */
	void refreshFile(int fileType, String fileName, double fileSize, String remark);
	
	
	/**
	 * 是否免费版用户
	 * @return
	 */
	boolean isFreeUser();
	
	
	/**
	 * 显示UI
	 */
	void showUI(String handleType);
	
	
	/**
	 * 登录
	 * @param mode
	 * @param handleType
	 * @return
	 */
	boolean login(int mode, int handleType);
	
	
	/**
	 * 组件处理登录上下文
	 * @param handleType
	 */
	void updateHandleType(int handleType);
	
	
	/**
	 * 添加正在处理的id
	 * @param handleType
	 * @param memberName
	 */
	void addHandleType(Integer handleType, String memberName);
	
	
	/**
	 * 清除缓存
	 * @param cacheKey
	 */
	void clearCache(String cacheKey);
	
	
	/**
	 * 是否包含PS成员
	 */
	boolean hasPSMember();
	
	
	/**
	 * 是否包含指定成员
	 * @param memberId
	 * @return
	 */
	boolean hasMember(Integer memberId);
	
	
	/**
	 * 更新最近打开的文件
	 * @param type
	 * @param filePath
	 */
	void saveRecentFile(int type, String filePath);
	
	/**
	 * 是否包含国标标书成员
	 * @return
	 */
	boolean hasG3NBidMember();
	
	
	/**
	 * 删除文件
	 * 
	 * @param sFilePath 需要删除的文件
	 * @return true:删除成功
	 */
	boolean deleteFile(String sFilePath);
	
	
	/**
	 * 刷新工作台的全局设置
	 */
	void refreshWorkbenchGlobalParams();
	
	/**
	 * 是否离线
	 * @return
	 */
	boolean isOffLine();
}
