/*
 * Keeps two stores per library in LocalLibraryStore, each keyed by a kind name and orderCode: the
 * numbered work-content table and the links from listing items to content numbers. Every change
 * loads the whole list, edits it in memory and saves it back. A listing item's work-content texts
 * are not read from these stores but from ListingServiceImpl's listing detail. Content numbers are
 * assigned by createWorkContent, links refer to them through dataSource, and removeWorkContent
 * drops a content together with its links.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.WorkContentDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作内容服务（本地）。
 * <p>
 * 清单项的工作内容是清单库（ListingServiceImpl 的 listing 库）中该清单项所带的工作内容。工作内容表是本地库
 * listing-workcontent 中以 orderCode 为键、带编号的工作内容列表；清单项与工作内容的关联在 listing-workcontent-link 库。
 * 工作内容由服务端维护，本机没有时为空。
 */
public class WorkContentServiceImpl implements IWorkContentService {

	/** 工作内容表 */
	private static final String KIND = "listing-workcontent";

	/** 清单项与工作内容的关联 */
	private static final String LINK_KIND = "listing-workcontent-link";

	/**
	 * 带编号的工作内容
	 */
	static class WorkContent {
		/**
		 * Unique within one orderCode's table; assigned as the current maximum plus 1.
		 */
		int id;
		WorkContentDataModel content;
	}

	/**
	 * 清单项与工作内容（数据来源）的关联
	 */
	static class ListingWorkContent {
		String listingCode;
		/**
		 * The work-content number this link points at; removeWorkContent removes links by matching
		 * this value.
		 */
		int dataSource;
	}

	/**
	 * 清单项的工作内容
	 * 
	 * @param orderCode 清单库（项目UUID或清单库定义，同 ListingServiceImpl）
	 * @param lstQuotaCode 清单项的编号或内码
	 * @return 依次的工作内容；没有该清单项或工作内容时为空列表
	 */
	@Override
	public List<String> getListingWContents(String orderCode, String lstQuotaCode) {
		List<String> result = new ArrayList<String>();
		ListingDataModel listing = new ListingServiceImpl().queryListingDetail(orderCode, lstQuotaCode);
		if (listing == null || listing.getListingWorkContentTuples() == null) {
			return result;
		}
		// Each tuple's left side is the text; empty or null texts are dropped, and the stored
		// order is kept.
		for (Tuple<String, Integer> workContent : listing.getListingWorkContentTuples()) {
			if (!StringUtil.isStringEmptyOrNull(workContent.left())) {
				result.add(workContent.left());
			}
		}
		return result;
	}

	/**
	 * 建立清单项与工作内容的关联；已有时不再加
	 */
	@Override
	public void createListingWContent(String orderCode, String lstQuotaCode, int dataSource) {
		List<ListingWorkContent> links = LocalLibraryStore.load(LINK_KIND, orderCode);
		for (ListingWorkContent link : links) {
			// The same code and number pair is never stored twice; a duplicate call returns
			// without saving.
			if (StringUtil.sameStr(link.listingCode, lstQuotaCode) && link.dataSource == dataSource) {
				return;
			}
		}
		ListingWorkContent link = new ListingWorkContent();
		link.listingCode = lstQuotaCode;
		link.dataSource = dataSource;
		links.add(link);
		LocalLibraryStore.save(LINK_KIND, orderCode, links);
	}

	/**
	 * 删除清单项与工作内容的关联；没有时不做什么
	 */
	@Override
	public void removeListingWContent(String orderCode, String lstQuotaCode, int dataSource) {
		List<ListingWorkContent> links = LocalLibraryStore.load(LINK_KIND, orderCode);
		// Saves only when something was actually removed, so a missing link causes no write.
		if (links.removeIf(link -> StringUtil.sameStr(link.listingCode, lstQuotaCode) && link.dataSource == dataSource)) {
			LocalLibraryStore.save(LINK_KIND, orderCode, links);
		}
	}

	/**
	 * 工作内容表中的全部工作内容（按编号顺序）
	 */
	@Override
	public IResponseDataNPage queryWorkContents(String orderCode, IRequestPage requestPage) {
		return LocalLibraryStore.page(contents(orderCode), requestPage);
	}

	/**
	 * 按文字检索工作内容：文字为空时为全部；工作内容模型不带文字，有检索文字时查不到
	 */
	@Override
	public IResponseDataNPage selectWorkContents(String orderCode, String strWContentText, IRequestPage requestPage) {
		List<WorkContentDataModel> rows = StringUtil.isStringEmptyOrNull(strWContentText) ? contents(orderCode)
				: new ArrayList<WorkContentDataModel>();
		return LocalLibraryStore.page(rows, requestPage);
	}

	private static List<WorkContentDataModel> contents(String orderCode) {
		List<WorkContentDataModel> result = new ArrayList<WorkContentDataModel>();
		// Order is the stored order. New entries are appended, so this is creation order, and
		// removals do not reorder.
		for (WorkContent workContent : LocalLibraryStore.<WorkContent>load(KIND, orderCode)) {
			result.add(workContent.content);
		}
		return result;
	}

	/**
	 * 工作内容模型不带编号，保存即作为新的工作内容加入（同 createWorkContent）
	 */
	@Override
	public void saveWorkContent(String orderCode, WorkContentDataModel workContentDataModel) {
		createWorkContent(orderCode, workContentDataModel);
	}

	/**
	 * 删除工作内容及其与清单项的关联；没有该编号时不做什么
	 */
	@Override
	public void removeWorkContent(String orderCode, int id) {
		List<WorkContent> workContents = LocalLibraryStore.load(KIND, orderCode);
		// Links are removed below by number even when no content with that number existed.
		if (workContents.removeIf(workContent -> workContent.id == id)) {
			LocalLibraryStore.save(KIND, orderCode, workContents);
		}
		List<ListingWorkContent> links = LocalLibraryStore.load(LINK_KIND, orderCode);
		if (links.removeIf(link -> link.dataSource == id)) {
			LocalLibraryStore.save(LINK_KIND, orderCode, links);
		}
	}

	/**
	 * @return 新工作内容的编号（库中最大编号加 1）
	 */
	@Override
	public int createWorkContent(String orderCode, WorkContentDataModel workContentDataModel) {
		List<WorkContent> workContents = LocalLibraryStore.load(KIND, orderCode);
		// Starting from 0 makes the first number 1. With numbers 1 and 3 stored, the next is 4.
		// Deleting the highest number and creating again reuses it; its old links are gone by then
		// because removeWorkContent removed them.
		int id = 0;
		for (WorkContent workContent : workContents) {
			id = Math.max(id, workContent.id);
		}
		WorkContent workContent = new WorkContent();
		workContent.id = id + 1;
		workContent.content = workContentDataModel;
		workContents.add(workContent);
		LocalLibraryStore.save(KIND, orderCode, workContents);
		return workContent.id;
	}
}
