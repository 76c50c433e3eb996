/*
 * Queries a remote HTTP service for project info, brand market prices, user-defined materials and
 * material types, and turns the XML replies into model lists or a type map. The constructor reads
 * host ("IP:PORT") and timeout from a properties file under the user data path; setServiceHostURL
 * can replace the host later. Each query formats its URL with hostURL, then sends conditions and
 * paging through queryInfo (POST) or queryInfoByGet (GET). It reads totalRecords plus the repeated
 * elements and wraps the models in a paged response.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.ProjectInfoDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.drametia.support.http.RequestInvoker;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tools.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 市场价扩展服务
 */
public class ExpandServiceImpl implements IExpandService {

	/**
	 * 链接测试
	 */
	private static final String TEST_URL_FORMAT = "http://%s/expand/rest/system/getExpandVersion";
	
	/**
	 * 品牌市场价查询
	 */
	private static final String BRANDURL_URL_FORMAT = "http://%s/expand/rest/brandprice/getBrandPrices";
	
	/**
	 * 工程信息查询
	 */
	private static final String PROJECT_URL_FORMAT = "http://%s/expand/rest/project/getProjects";
	
	
	/**
	 * 用户自定义材料查询
	 */
	private static final String USERMATERIAL_URL_FORMAT = "http://%s/expand/rest/extramaterial/getExtraMaterials";
	
	/**
	 * 用户自定义材料类别查询
	 */
	private static final String MATETYPE_URL_FORMAT = "http://%s/expand/rest/extramaterial/getMaterialTypes";
	
	/**
	 * Host and port inserted into every URL format. It stays empty until the config file or
	 * setServiceHostURL sets it.
	 */
	private String hostURL = "";
	
	/**
	 * Passed to RequestInvoker.timeOut by both query helpers. It stays 100 when the config file is
	 * absent or its value is not numeric.
	 */
	private int timeOut = 100;
	
	public ExpandServiceImpl(){
		initServiceConfig();
	}
	
	/**
	 * 初始化服务配置信息
	 */
	private void initServiceConfig(){
	
		Properties parameters = new Properties();
	
		// Path is the user data path followed by "Expand/SericeIp.properties". If that file does
		// not exist, hostURL and timeOut keep their defaults.
		String url =  SystemPathInfo.getUserDataFilePath() + "Expand" +"/SericeIp.properties";
		File xmlConf = new File(url);
	
		if (xmlConf.exists()){
			try {
				parameters.load(new FileInputStream(xmlConf));
	
				String ip = parameters.getProperty("IP") + ":" + parameters.getProperty("PORT");
				String timeOut = parameters.getProperty("TimeOut");
				// Any number parsed as a double is accepted and truncated on the next line: "2.5"
				// becomes 2. An empty or non-numeric value falls back to "100".
				if(StringUtil.isStringEmptyOrNull(timeOut) || !NumberUtil.isDouble(timeOut)){
					timeOut = "100";
				}
				this.setTimeOut(Double.valueOf(timeOut).intValue());	
				this.setServiceHostURL(ip);
			} catch (FileNotFoundException e) {
				// When loading fails, neither setter has run yet, so both defaults remain and only
				// a stack trace is printed.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setServiceHostURL(String hostURL) {
		this.hostURL = hostURL;
	}
	
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	
	@Override
	public boolean testConnection() {
		
		// Sends a GET to the version endpoint. Any non-empty reply counts as connected; an empty
		// or null reply, or any exception, gives false.
		try{
			
			RequestInvoker requestInvoker = new RequestInvoker();
			
			String requestResult = requestInvoker.get(String.format(TEST_URL_FORMAT, hostURL));
			
			if(StringUtil.isStringEmptyOrNull(requestResult)){
				return false;
			}
			
			return true;
		}catch(Exception e){
			return false;
		}
	}

	@Override
	public IResponseDataNPage queryProjectInfo(QueryInfo[] queryInfo,
			IRequestPage requestPage) {
		
		
		String result = queryInfo(queryInfo, requestPage,String.format(PROJECT_URL_FORMAT, hostURL));
	
		// An empty or null reply yields null rather than an empty page.
		if(StringUtil.isStringEmptyOrNull(result)){
			return null;
		}
		
		int totalCount = 0;
		
		List<ProjectInfoDataModel> datas = new ArrayList<>();
		Map<String,String> valueMap = XMLUtil.readFrom(result, CollectionUtil.asList("totalRecords"));
		String totalRecords = valueMap.get("totalRecords");
		// totalCount stays 0 when totalRecords is absent or not numeric.
		if(NumberUtil.isDouble(totalRecords)){
			totalCount = Integer.valueOf(totalRecords);
		}
		
		List<Map<String,String>> valueMaps = XMLUtil.readFrom(result, "project");
		if(!CollectionUtil.isEmpty(valueMaps)){
			for (Map<String, String> map : valueMaps) {
				ProjectInfoDataModel model = new ProjectInfoDataModel();
				// The model is added before it is filled, so every project element yields one
				// entry; fields missing from the element stay null.
				datas.add(model);
				
				String projectId = map.get("projectId");
				
				// projectId is set only when it parses as a number; otherwise it stays unset.
				if(NumberUtil.isDouble(projectId)){
					model.setProjectId(Long.valueOf(projectId));
				}
				
				String projectNo = map.get("projectNo");
				model.setProjectNo(projectNo);
				
				String projectName = map.get("projectName");
				model.setProjectName(projectName);
			
				String projectState = map.get("projectState");
				model.setProjectState(projectState);
				
				String projectType = map.get("projectType");
				model.setProjectType(projectType);
				
				String contractNo = map.get("contractNo");
				model.setContractNo(contractNo);
				
				String compileType = map.get("compileType");
				// The reply's compileType is stored as the model's calc type.
				model.setCalcType(compileType);
				
				String projectHead = map.get("projectHead");
				model.setProjectHead(projectHead);
		
				String entrustUnit = map.get("entrustUnit");
				model.setEntrustUnit(entrustUnit);
				
				String requireCompleteDate = map.get("requireCompleteDate");
				model.setRequireCompleteDate(requireCompleteDate);
			}
		}
		
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, datas, totalCount);
	}
	
	@Override
	public IResponseDataNPage queryPPJ(QueryInfo[] queryInfo,
			IRequestPage requestPage) {
		
		String result = queryInfo(queryInfo, requestPage,String.format(BRANDURL_URL_FORMAT, hostURL));
		
		if(StringUtil.isStringEmptyOrNull(result)){
			return null;
		}
		
		int totalCount = 0;
		
		List<BrandDataModel> datas = new ArrayList<>();
		Map<String,String> valueMap = XMLUtil.readFrom(result, CollectionUtil.asList("totalRecords"));
		String strTotal = valueMap.get("totalRecords");
		
		if(NumberUtil.isDouble(strTotal)){
			totalCount = Integer.valueOf(strTotal);
		}
		
		List<Map<String,String>> valueMaps = XMLUtil.readFrom(result, "brandPrice");
				
		if(!CollectionUtil.isEmpty(valueMaps)){
			for (Map<String, String> map : valueMaps) {
				
				BrandDataModel model = new BrandDataModel();
				datas.add(model);
				
				String mateBrand = map.get("mateBrand");
				model.setTradeMark(mateBrand);
				
				String mateFactory = map.get("mateFactory");
				model.setFactory(mateFactory);
				
				String mateName = map.get("mateName");
				model.setMaterialName(mateName);
				
				String mateNo = map.get("mateNo");
				model.setMaterialNumber(mateNo);
				
				String matePrice = map.get("matePrice");
				// A numeric matePrice sets both the double price and the before-tax price string.
				// For example, "12.5" gives price 12.5 and beforeTaxPrice "12.5". A non-numeric
				// value is kept only in priceStr, which always receives the raw string.
				if(NumberUtil.isDouble(matePrice)){
					model.setPrice(Double.valueOf(matePrice));
					model.setBeforeTaxPrice(matePrice);
				}
				
				model.setPriceStr(matePrice);
				
				String mateSpec = map.get("mateSpec");
				model.setSpec(mateSpec);
				
				String mateUnit = map.get("mateUnit");
				model.setUnit(mateUnit);
				
				String queryDate = map.get("queryDate");
				model.setPublishDate(queryDate);
				// The projectName element of each brand price goes into expPrjName.
				model.setExpPrjName(map.get("projectName"));
			}
		}
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, datas, totalCount);
	}

	@Override
	public IResponseDataNPage queryUserMaterialInfo(QueryInfo[] queryInfo,
			IRequestPage requestPage) {
	
		// Unlike the other two queries, the reply is not checked for emptiness before parsing.
		String result = queryInfo(queryInfo, requestPage,String.format(USERMATERIAL_URL_FORMAT, hostURL));
	
		int totalCount = 0;
		
		List<MaterialDataModel> datas = new ArrayList<>();
		Map<String,String> valueMap = XMLUtil.readFrom(result, CollectionUtil.asList("totalRecords"));
		String totalRecords = valueMap.get("totalRecords");
		
		if(NumberUtil.isDouble(totalRecords)){
			totalCount = Integer.valueOf(totalRecords);
		}
		
		List<Map<String,String>> valueMaps = XMLUtil.readFrom(result, "extraMaterial");
				
		if(!CollectionUtil.isEmpty(valueMaps)){
			for (Map<String, String> map : valueMaps) {
				
				MaterialDataModel model = new MaterialDataModel();
				datas.add(model);
				
				String mateName = map.get("mateName");
				model.setName(mateName);
				
				String mateNo = map.get("mateNo");
				model.setNumber(mateNo);
				// The material number is stored twice, as number and as mateNumber.
				model.setMateNumber(mateNo);
				
				String matePrice = map.get("matePrice");
				
				if(NumberUtil.isDouble(matePrice)){
					model.setPrice(Double.valueOf(matePrice));
				}
			
				String mateSpec = map.get("mateSpec");
				model.setSpec(mateSpec);
				
				String mateType = map.get("mateType");
				model.setMateType(mateType);
				
				String mateUnit = map.get("mateUnit");
				model.setUnit(mateUnit);
				// Every user material is tagged with source 'U' and type "C", whatever the reply
				// contains.
				model.setMateSrc('U');
				model.setRCJType("C");
			}
		}
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, datas, totalCount);

	}
	
	/**
	 * 查询
	 * @param queryInfo
	 * @param requestPage
	 * @return
	 */
	private String queryInfo(QueryInfo[] queryInfo,IRequestPage requestPage,String url){
		
		// Uses a fresh invoker per call with the configured timeout and adds each condition's name
		// and value as a parameter. Paging is always added, so a null page requests page 1 with
		// 10000 rows. The POST response body is returned.
		RequestInvoker requestInvoker = new RequestInvoker();
		
		requestInvoker.timeOut(this.timeOut);
		if(!CollectionUtil.isEmpty(queryInfo)){
			for (QueryInfo qInfo : queryInfo) {
				requestInvoker.setParameter(qInfo.getPropertyName(),qInfo.getPropertyValue());
			}
		}
		
		setInvokePageParam(requestInvoker,requestPage);
		return requestInvoker.post(url);
	}

	/**
	 * 设置分页参数，未指定分页时取第1页、每页10000条
	 * @param requestInvoker
	 * @param requestPage
	 */
	private void setInvokePageParam(RequestInvoker requestInvoker,IRequestPage requestPage){
		// The default page replaces only the local parameter; the caller's requestPage stays null
		// and is what gets passed to the response builder.
		if(requestPage == null){
			requestPage = new RequestPage(10000, 1);
		}
		requestInvoker.setParameter("pageSize", requestPage.getPageSize());
		requestInvoker.setParameter("currentPage", requestPage.getCurrentPage());
	}
	
	
	/**
	 * Get 查询
	 * @param queryInfo
	 * @param requestPage
	 * @param url
	 * @return
	 */
	private String queryInfoByGet(QueryInfo[] queryInfo,IRequestPage requestPage,String url){
		
		// Same as queryInfo, but sent with GET.
		RequestInvoker requestInvoker = new RequestInvoker();
		
		requestInvoker.timeOut(this.timeOut);
		if(!CollectionUtil.isEmpty(queryInfo)){
			for (QueryInfo qInfo : queryInfo) {
				requestInvoker.setParameter(qInfo.getPropertyName(),qInfo.getPropertyValue());
			}
		}
		
		// Unlike the POST path, a null page sends no pageSize or currentPage at all.
		if(requestPage != null){
			setInvokePageParam(requestInvoker, requestPage);
		}
		return requestInvoker.get(url);
	}
	
	@Override
	public Map<String, String> queryMateTypes() {
	
		// Material types are fetched with no conditions and no paging.
		String result = queryInfoByGet(null, null, String.format(MATETYPE_URL_FORMAT, hostURL));
		
		List<Map<String,String>> valueMaps = XMLUtil.readFrom(result, "materialType");
		
		// LinkedHashMap keeps the order in which the materialType elements appear in the reply.
		Map<String, String> mapType = new LinkedHashMap<>(); 
	
		if(CollectionUtil.isEmpty(valueMaps)){
			return mapType;
		}
		
		for (Map<String, String> map : valueMaps) {
			// If an id repeats, the later name replaces the value but the entry keeps its first
			// position.
			mapType.put(StringUtil.getStringWhetherNull(map.get("mateTypeId")),
					    StringUtil.getStringWhetherNull(map.get("mateTypeName")));
		}
		return mapType;
	}


}
