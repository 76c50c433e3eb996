/*
 * Builds and applies the report filter chain: initHandler reads GlobalParams switches, clears the
 * shared static list and adds one IFilterHandler per enabled switch, and filter keeps an item only
 * when every registered handler keeps it. The list and the singleton are static, so each
 * initHandler call replaces the rules seen by all callers.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额项过滤处理器
 */
public class ItemFilterHandler implements IFilterHandler{
	
	private static List<IFilterHandler> handlers = new ArrayList<>();
	private static volatile ItemFilterHandler handler;
	
	/**
	 * 根据配置文件设置值初始化过滤规则
	 * @param project
	 */
	public static void initHandler(Project project){
		// A switch counts as on only for "T" or a case-insensitive "true". The listing price and
		// quantity rules are also skipped when the project uses quota pricing, and a null project
		// counts as listing pricing.
		handler = ItemFilterHandler.getInstance();
		handler.clear();
		GlobalParams params = GlobalParams.getParams();
		boolean isListingCal = true;
		if(project!=null){
			isListingCal = !project.isQuotaPricingType();
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_LISTING_PRICE")) && isListingCal){
			handler.add(new ListingPriceFilterHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_LISTING_QTY")) && isListingCal){
			handler.add(new ListingQtyFilterHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_QUOTA_PRICE"))){
			handler.add(new QuotaPriceFilterHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_QUOTA_QTY"))){
			handler.add(new QuotaQtyFilterHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_SPECLISTING_TOTAL"))){
			handler.add(new SpecListingHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_COSTITEM_TOTAL"))){
			handler.add(new CostTabSumFilterHandler());
		}
		if(isNullOrTrue(params.getProperty("REPORT_FILTER_MATERIAL_PRICE"))){
			handler.add(new MatePriceFilterHandler());
		}
	}
	
	private static boolean isNullOrTrue(String property){
		if(StringUtil.isStringEmptyOrNull(property)){
			return false;
		}
		if(property.equals("T") || Boolean.valueOf(property)){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean filter(BaseItem data) {
		if(handlers == null){
			return false;
		}
		// With an empty list every item passes; checks run in insertion order and stop at the
		// first rejection.
		for(IFilterHandler handler: handlers){
			if(!handler.filter(data)){
				return false;
			}
		}
		return true;
	}

	public static List<IFilterHandler> getHandlers() {
		return handlers;
	}
	
	/**
	 * 返回全局唯一的实例对象
	 * @return
	 */
	public static ItemFilterHandler getInstance(){
		if(handler == null){
			synchronized (ItemFilterHandler.class) {
				if(handler == null){
					// handler is assigned before initHandler(null), so the nested getInstance call
					// inside initHandler returns this instance instead of creating another.
					handler = new ItemFilterHandler();
					initHandler(null);
				}
			}
		}
		return handler;
	}

	/***
	 * 添加过滤处理器
	 * @param handler
	 * @return
	 */
	public boolean add(IFilterHandler handler){
		if(handler == null && handlers ==null){
			return false;
		}
		return handlers.add(handler);
	}
	
	/**
	 * 清空
	 * @return
	 */
	public boolean clear(){
		if(handler == null && handlers ==null){
			return false;
		}
		handlers.clear();
		return true;
	}
}
