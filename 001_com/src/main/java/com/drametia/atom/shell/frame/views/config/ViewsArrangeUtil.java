package com.drametia.atom.shell.frame.views.config;

import java.util.List;

public class ViewsArrangeUtil {

	/**
	 * updateViewItem(描述)
	 * 更新一个ViewItem <br>
	 * @param arranges
	 * @param level
	 * @param oldViewID
	 * @param newViewID
	 * <br>
	 */
	public static void updateViewItem(List<ViewsArrange> arranges,String level,String oldViewID,String newViewID) {
		// Only the first arrange with the given level is updated. Null or empty arranges, or a
		// null level, do nothing.
		if (arranges == null || arranges.isEmpty()) {
			return;
		}
		if (level == null ) {
			return;
		}
		for (ViewsArrange arrange : arranges) {
			if (level.equals(arrange.getLevel())) {
				arrange.modifyItemViewID(oldViewID, newViewID);
				break;
			}
		}
	}
}
