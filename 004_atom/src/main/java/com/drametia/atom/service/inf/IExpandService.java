package com.drametia.atom.service.inf;

import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.Map;

/**
 * No query method takes a host, so setServiceHostURL has to be called before testConnection or any
 * query. QueryInfo arrays and IRequestPage carry the filter and the paging.
 */
public interface IExpandService {

  /**
   * @方法功能：设置访问扩展服务的地址
   * @参数说明：serviceHostURL 服务的地址
   * @返回结果：void 无返回结果
   */
  public void setServiceHostURL(String serviceHostURL);

  /**
   * @方法功能：测试与扩展服务的连接情况
   * @参数说明：void
   * @返回结果：连接是否成功
   */
  public boolean testConnection();

  /**
   * @方法功能：查询服务器上的所有项目
   * @参数说明：queryInfos 查询信息
   *          requestPage 分页信息
   * @返回结果：返回查询项目数据
   */
  public IResponseDataNPage queryProjectInfo(QueryInfo[] queryInfos, IRequestPage requestPage);

  /**
   * @方法功能：查询服务器上项目的配置数据
   * @参数说明：queryInfos 查询信息
   *          requestPage 分页信息
   * @返回结果：返回查询项目数据
   */
  public IResponseDataNPage queryPPJ(QueryInfo[] queryInfos, IRequestPage requestPage);

  /**
   * @方法功能：查询用户选用的材料信息
   * @参数说明：queryInfos 查询信息
   *          requestPage 分页信息
   * @返回结果：返回查询项目数据
   */
  public IResponseDataNPage queryUserMaterialInfo(QueryInfo[] queryInfos, IRequestPage requestPage);

  /**
   * @方法功能：获取材料库中的材料分类信息
   * @参数说明：void
   * @返回结果：材料的代码和名称
   */
  public Map<String, String> queryMateTypes();
}
