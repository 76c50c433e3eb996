/*
 * Queries brand-price material data stored in a file under the system brand file path. Chapter
 * trees come from the material service, while paged listings, keyword searches and supplier
 * lookups come from the PPJ service. setFileName, which the constructor calls, derives mateDest
 * from the file's material DB code and clears the supplier cache. Chapter queries therefore follow
 * the current file, and supplier results from an earlier file are not reused.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.impl.PPJInfoServiceImpl;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IPPJInfoService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBrandPriceHelper {
	/** 材料接口服务 */
	private IMaterialService materialService;
	/**
	 * Must be assigned before setFileName runs, because setFileName queries it.
	 */
	private IPPJInfoService ppjService;
	
	private String fileName;
	/**
	 * Supplier cache keyed by code. It is cleared whenever the file changes.
	 */
	private Map<String, Supplier> ppjSupplierMap = new HashMap<String, Supplier>();
	/**
	 * Target material database used for chapter queries. It falls back to XMMATERIAL when the file
	 * reports no code.
	 */
	private MateDest mateDest;
	
	public IMaterialService getMaterialService() {
		return materialService;
	}
	
	/**
	 * 初始化对象
	 */
	public QueryBrandPriceHelper(String fileName){
		materialService = ServiceFactory.createService(IMaterialService.class);
		ppjService = PPJInfoServiceImpl.getInstance();
		
		setFileName(fileName);
	}
	/**
	 * 获取父节点下的章节树节点
	 * @param parent
	 * @return
	 */
	public List<TreeNode> getChapterTreeData(TreeNode parent) {
		// A null parent means the top level, queried with an empty chapter code. If the query
		// fails, the null list is passed to the tree builder.
		Chapter chapter = null;
		if(parent!=null){
			chapter = (Chapter)parent.getData();
		}
		List<Chapter> list = null;
		String chapterCode = chapter != null ? chapter.getChapterCode() : "";
		try {
			list = materialService.queryChapters(chapterCode, mateDest);
			removeEmptyChapter(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TreeNodeBuilder.toTreeNodeList(parent, list);
	}
	/**
	 * 获取子章节
	 * @param parentCode
	 * @return
	 */
	public List<Chapter> getSubChapter(String parentCode) {
		List<Chapter> list = null;
		try {
			list = materialService.queryChapters(parentCode, mateDest);
			removeEmptyChapter(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 移除空章节
	 * @param lstChapters
	 */
	private void removeEmptyChapter(List<Chapter> lstChapters) {
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// visited.
		if(lstChapters==null || lstChapters.size()<=0){
			return;
		}
		for(int i=lstChapters.size()-1; i>=0; i--){
			String chap = lstChapters.get(i).getChapterName();
			if(chap==null || "".equals(chap.trim())){//如果名称为空，移除章节
				lstChapters.remove(i);
			}
		}
	}

	
	/**
	 * 根据章节编码获取材料信息列表
	 * @param chapterCode
	 * @param requestPage
	 */
	public IResponseDataNPage queryListByChapter(String chapterCode, IRequestPage requestPage) {
		// Returns null when no brand file is set.
		if(StringUtil.isStringEmptyOrNull(fileName)){
			return null;
		}
		
		return ppjService.queryPPJInfosByChapter(getBrandFilePath()+fileName, chapterCode, requestPage);
	}
	
	/**
	 * 根据编码获取供应商信息，结果会缓存
	 * @param code
	 */
	public Supplier getSupplierInfo(String code) {
		// Uses containsKey rather than a null check, so a null supplier is also cached and not
		// fetched again.
		if(ppjSupplierMap.containsKey(code)){
			return ppjSupplierMap.get(code);
		}
		Supplier supplier = ppjService.getSupplierInfo(getBrandFilePath()+fileName, code);
		ppjSupplierMap.put(code, supplier);
		
		return supplier;
	}
	
	/**
	 * 根据搜索条件、章节编码获取材料信息列表
	 * @param key
	 * @param chapterCode
	 * @param requestPage
	 */
	public IResponseDataNPage search(String key, String chapterCode, IRequestPage requestPage) {
		IResponseDataNPage dataNPage = null;
		
		if(StringUtil.isStringEmptyOrNull(fileName)){
			return null;
		}
		
		// A null chapter code searches the whole file rather than a single chapter.
		if(chapterCode!=null){
			dataNPage = ppjService.queryPPJInfosByPropUnderChapter(getBrandFilePath()+fileName, 
					key, chapterCode, requestPage);
		}else{
			dataNPage = ppjService.queryPPJInfosByProp(getBrandFilePath()+fileName, 
					key, requestPage);
		}
		
		return dataNPage;
	}
	
	/**
	 * 设置品牌价文件
	 * @param value
	 */
	public void setFileName(String value) {
		fileName = value;
		
		// Uses the file's own material DB code when it has one. For example, an empty code falls
		// back to XMMATERIAL.
		String ppjMateDBCode = ppjService.getPPJMateDBCode(getBrandFilePath()+fileName);
		if(!StringUtil.isStringEmptyOrNull(ppjMateDBCode)){
			mateDest = new MateDest(ppjMateDBCode, 'S');
		}else{
			mateDest = new MateDest(MateDest.MateDB.XMMATERIAL.getKey(), 'S');
		}
		ppjSupplierMap.clear();
	}
	private String getBrandFilePath(){
		return SystemPathInfo.getBrandFilePath();
	}
}
