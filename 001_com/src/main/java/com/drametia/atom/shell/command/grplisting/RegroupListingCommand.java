/*
 * Rebuilds a cost item's children as chapter groups. Existing captions are deleted, each listing
 * gets a chapter code, and that chapter is looked up in the enterprise or standard listing
 * service. Listings are then laid out under one caption per chapter, in order of first appearance.
 * Listings with no code, or whose chapter is not found, go under a final caption for other items.
 * Chapter lookups are cached within a call, keyed by the listing's inner code and chapter code.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.service.inf.IEnterpriseListingService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 清单重新分组命令
 */
public class RegroupListingCommand extends UndoableCommand {

	private static final int CHAPTER_CODE_LENGTH = 4;

	private IListingService listingService;
	private CostItem costItem;
	private IEnterpriseListingService enterpriseListingService;

	public RegroupListingCommand(CostItem root) {
		costItem = root;
		listingService = ServiceFactory
				.createService(IListingService.class);
		enterpriseListingService = ServiceFactory
				.createService(IEnterpriseListingService.class);
	}

	@Override
	public Result execute() {
		// An item with no children fails before anything is deleted.
		if (!costItem.hasChildren()) {
			return Result.fail("项目下无清单，无法进行分组");
		}
		removeCaptions(costItem);
		regroup(costItem);
		costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		return Result.ok();
	}

	private void regroup(CostItem item) {
		List<Listing> listings = TypeCastUtil.filterAndCastToType(
				item.getChildren(), Listing.class);
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		List<CaptionGroup> groups = new ArrayList<CaptionGroup>();
		Map<String, CaptionGroup> groupMap = CollectionUtil.createMap();
		Map<String, Chapter> chapterMap = CollectionUtil.createMap();
		CaptionGroup otherGroup = new CaptionGroup();

		for (Listing listing : listings) {
			listing.setLevel(1);
			String chapterCode = getChapterCode(listing);
			if (StringUtil.isEmpty(chapterCode)) {
				otherGroup.addListing(listing);
				continue;
			}

			// A group is created only after its chapter has been found and cached, so
			// createCaption can always find that chapter under the same full code.
			Chapter chapter = searchCaption(listing, chapterCode, chapterMap);
			if (chapter == null) {
				otherGroup.addListing(listing);
				continue;
			}

			CaptionGroup group = getGroup(listing, chapterCode, groups,
					groupMap);
			group.addListing(listing);
		}

		addGroups(costItem, groups, chapterMap);
		addOthers(costItem, otherGroup);
	}

	/**
	 * 获取清单章节编码
	 */
	private String getChapterCode(Listing listing) {
		// An enterprise chapter attribute wins when present; otherwise the chapter is derived from
		// the listing code.
		String chapterCode = listing.getEnterpriseAttr("ENTERPRISE_KEY",
				"ENTERPRISE_CHAPTER_CODE");
		if (!StringUtil.isEmpty(chapterCode)) {
			return chapterCode;
		}
		String code = StringUtil.getStringWhetherNull(listing.getCode());
		code = code.trim();
		if (code.startsWith("闽")) {
			code = code.substring(1);
		}
		// Codes shorter than four characters, after trimming and dropping the prefix character,
		// give an empty chapter, which sends the listing to the other group.
		if (code.length() < CHAPTER_CODE_LENGTH) {
			return "";
		}

		// This is normally the first four characters, for example 010101001 gives 0101. A code of
		// exactly four digits, for example 0112, instead gives cs01 from its first two digits.
		chapterCode = code.substring(0, CHAPTER_CODE_LENGTH);
		if (code.matches("\\d{4}")) {
			chapterCode = new StringBuilder("cs").append(
					code.substring(0, 2)).toString();
		}

		return chapterCode;
	}

	private void addOthers(CostItem costItem, CaptionGroup otherGroup) {
		if (!otherGroup.hasListings()) {
			return;
		}

		// This runs after addGroups has filled the list, so the caption for other items and its
		// listings always come last.
		List<BaseItem> children = costItem.getChildren();
		Caption caption = new Caption();
		caption.expand(false);
		caption.setLevel(0);
		caption.setCode("");
		caption.setName("其他项目");
		caption.setOwner(costItem);
		children.add(caption);
		List<Listing> listings = otherGroup.getListings();
		for (Listing listing : listings) {
			listing.setLevel(1);
		}
		children.addAll(listings);
	}

	private void addGroups(CostItem item, List<CaptionGroup> groups,
			Map<String, Chapter> chapterMap) {
		List<BaseItem> children = item.getChildren();
		// The whole children list is cleared, so only the captions and listings added back
		// afterwards remain.
		children.clear();
		for (CaptionGroup group : groups) {
			if (!group.hasListings()) {
				continue;
			}
			Caption caption = createCaption(group, chapterMap);
			caption.setOwner(item);
			children.add(caption);
			List<Listing> listings = group.getListings();
			for (Listing listing : listings) {
				listing.setLevel(1);
			}
			children.addAll(listings);
		}
	}

	private Caption createCaption(CaptionGroup group,
			Map<String, Chapter> chapterMap) {
		Caption caption = new Caption();
		caption.expand(false);
		caption.setLevel(0);
		String code = group.getCode();
		caption.setCode(code);
		caption.setName(chapterMap.get(group.getFullCode()).getChapterName());
		return caption;
	}

	private CaptionGroup getGroup(Listing listing, String chapterCode,
			List<CaptionGroup> groups, Map<String, CaptionGroup> groupMap) {
		// Listings with the same chapter code but different inner codes land in separate groups,
		// for example 3:0101 and 5:0101.
		String keyCode = getFullCode(listing, chapterCode);
		CaptionGroup group = groupMap.get(keyCode);
		if (group == null) {
			group = new CaptionGroup();
			group.setCode(chapterCode);
			group.setFullCode(keyCode);
			groups.add(group);
			groupMap.put(keyCode, group);

		}
		return group;
	}

	private Chapter searchCaption(Listing listing, String code,
			Map<String, Chapter> chapterMap) {
		// Only chapters that are found get cached, so a code with no chapter is looked up again
		// for every listing that carries it.
		String keyCode = getFullCode(listing, code);
		Chapter chapter = chapterMap.get(keyCode);
		if (chapter != null) {
			return chapter;
		}
		String listingDBDef = getListingDBType(listing);
		// Enterprise listings use the enterprise service with their own listing definition. Others
		// use the standard service with the project's listing database definition, or an empty one
		// if none is set.
		if (listing.isEnterpriseData()) {
			chapter = enterpriseListingService.getChapterByCode(listingDBDef,
					code);
		} else {
			chapter = listingService.getChapterByCode(listingDBDef, code);
		}
		if (chapter != null) {
			chapterMap.put(keyCode, chapter);
		}
		return chapter;
	}

	private String getFullCode(Listing listing, String code) {
		return new StringBuilder(String.valueOf(listing.getInnerCode()))
				.append(":").append(code).toString();
	}

	private String getListingDBType(Listing listing) {
		if (listing.isEnterpriseData()) {
			return listing.getListingDef();
		}
		IListingService.ListingDBDef listingDBDef = ProjectHelperManager
				.getListingDBDef(costItem);
		if (listingDBDef == null) {
			return "";
		}
		return listingDBDef.getListingDBDef();
	}

	private void removeCaptions(CostItem item) {
		List<Caption> captions = TypeCastUtil.filterAndCastToType(
				item.getChildren(), Caption.class);
		if (CollectionUtil.isEmpty(captions)) {
			return;
		}

		for (Caption caption : captions) {
			item.delete(caption);
		}

	}

	@Override
	public Result undo() {
		return null;
	}

	@Override
	public String getDescription() {
		return "插入分部标题";
	}

}
