/*
 * Loads listing chapters for the current listing database through IListingService, drops chapters
 * without a name and wraps the rest as tree nodes under an optional parent, as used for the
 * caption tree.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

public class QueryChapterHelper {
	/**
	 * Created once when the class loads and shared by all calls.
	 */
	private static IListingService listingService = ServiceFactory
			.createService(IListingService.class);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<TreeNode> getListingChapterTreeData(TreeNode parentNode) {
		Chapter data = null;
		if (parentNode != null) {
			data = (Chapter) parentNode.getData();
		}
		// A null parent node or one without data queries with an empty code, giving the top-level
		// chapters.
		String parentCode = data != null ? data.getChapterCode() : "";
		List<Chapter> list = getListingChapterData(parentCode);
		return TreeNodeBuilder.toTreeNodeList(parentNode, list);
	}

	private static String getListingDBCode() {
		return ProjectHelperManager.getListingDBDef().getListingDBDef();
	}

	/**
	 * Any exception is printed and null is returned, so callers must accept a null list.
	 */
	public static List<Chapter> getListingChapterData(String parentCode) {
		List<Chapter> list = null;
		try {
			 list = listingService.queryChapters(getListingDBCode(),
					StringUtil.getStringWetherNull(parentCode));
			 removeEmptyChapter(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Removes unnamed chapters in place, so the list returned by the service must be modifiable.
	 */
	private static void removeEmptyChapter(List<Chapter> chapterList){
		if(CollectionUtil.isEmpty(chapterList)){
			return;
		}
		Iterator<Chapter> iterator = chapterList.iterator();
		while (iterator.hasNext()) {
			Chapter next = iterator.next();
			if(StringUtil.isStringEmptyOrNull(next.getChapterName())){
				iterator.remove();
			}
		}
	}
}
