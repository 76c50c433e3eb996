package com.drametia.atom.service.inf;

/**
 * login reports the authorised count as an int, and refreshHeartBeat also returns an int. logout
 * returns nothing, so the caller cannot check its outcome.
 */
public interface IAuthorizationService {
    /**
    * @功能：授权登陆 返回授权次数
     * @param user0
     * @param user1
     * @param user2
     * @param requestInfo
     * @return 
      */
      
    int login(String user0, String user1, String user2, String requestInfo);
    
    /**
    * @功能：退出登陆
      */
      
    void logout();
    
    /**
    * @功能：刷新授权心跳
      */
      
    int refreshHeartBeat();
}
