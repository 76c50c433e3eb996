package com.drametia.support.sharememeory;

/**
 * 共享内存服务的标记接口：实现类另外实现的业务接口由 {@code SMServiceFactory} 收集，
 * 注册为可调用的服务。
 */
public interface ISMCallback {

}
