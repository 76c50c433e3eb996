/*
 * Finds, shows and hides views on the current window's page. A missing window or page counts as an
 * empty page: lookups return null or an empty array, and the other calls do nothing. A view is
 * identified by its primary id plus an optional secondary id that tells several instances apart.
 */
package com.drametia.basic.ui.workbench;

import java.util.Arrays;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * 当前页面上视图的查找、显示与隐藏。
 */
public class ViewInternalUtil {

	/**
	 * This shared empty result lets callers loop over the array without checking for null.
	 */
	private static final IViewReference[] NO_REFERENCES = new IViewReference[0];

	private ViewInternalUtil() {
	}

	/**
	 * @return 当前激活的部件，没有时为 null
	 */
	public static IWorkbenchPart getActiveViewPart() {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		// getActivePart returns whichever part is active, which may be an editor rather than a
		// view.
		return page == null ? null : page.getActivePart();
	}

	/**
	 * 查找已打开的视图（不创建）
	 * 
	 * @param viewId      视图 id
	 * @param secondaryId 第二 id，可为 null
	 * @return 视图，未打开时为 null
	 */
	public static IViewPart getViewPart(String viewId, String secondaryId) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		IViewReference ref = page.findViewReference(viewId, secondaryId);
		// getView(false) returns only a view that is already created; a view that is referenced
		// but not yet created gives null instead of being restored.
		return ref == null ? null : ref.getView(false);
	}

	/**
	 * @return 当前页面上所有视图的引用
	 */
	public static IViewReference[] getViewReferences() {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		return page == null ? NO_REFERENCES : page.getViewReferences();
	}

	/**
	 * @param maxCount 最多返回的个数
	 * @return 当前页面上的视图引用（按页面顺序，至多 maxCount 个）
	 */
	public static IViewReference[] getViewReferences(int maxCount) {
		IViewReference[] refs = getViewReferences();
		// A negative maxCount means no limit and 0 gives an empty array; for example, 5 references
		// with maxCount 3 return the first 3 in page order.
		if (maxCount >= 0 && refs.length > maxCount) {
			return Arrays.copyOf(refs, maxCount);
		}
		return refs;
	}

	/**
	 * 显示并激活视图
	 * 
	 * @param viewId 视图 id
	 * @return 视图，失败时为 null
	 */
	public static IViewPart showView(String viewId) {
		return showView(viewId, null);
	}

	/**
	 * 显示并激活视图（同一 id 的多个实例以第二 id 区分）
	 * 
	 * @param viewId      视图 id
	 * @param secondaryId 第二 id，可为 null
	 * @return 视图，失败时为 null
	 */
	public static IViewPart showView(String viewId, String secondaryId) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		try {
			// VIEW_ACTIVATE both shows the view and gives it focus; an init failure is printed and
			// reported as null.
			return page.showView(viewId, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 隐藏（关闭）视图
	 * 
	 * @param viewId      视图 id
	 * @param secondaryId 第二 id，可为 null
	 */
	public static void hideView(String viewId, String secondaryId) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return;
		}
		IViewReference ref = page.findViewReference(viewId, secondaryId);
		if (ref != null) {
			// A view not open on the page is skipped, so hiding it twice does nothing harmful.
			page.hideView(ref);
		}
	}
}
