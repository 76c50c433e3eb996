/*
 * Numbers grid row headers by tree position. A top-level row gets its 1-based place among the
 * top-level rows only, and a child gets its parent's header text, a dot and its own 1-based index,
 * so the third child of row 2 reads "2.3".
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.support.tools.ClassUtil;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;

public class ZJListingRowRender extends DefaultRowHeaderRenderer {

	@Override
	public String getHeaderText(GridItem item) {
		// 这里我们通过给该属性重新赋值
		ClassUtil.setValue(item, "headerText", "");

		GridItem parentItem = item.getParentItem();
		if (parentItem == null) { // -- 该方式计算是从顶层项目给出序号
			GridItem[] subItems = item.getParent().getItems();
			List<GridItem> topItems = Stream.of(subItems).filter(i -> i.getParentItem() == null)
					.collect(Collectors.toList());
			String headerText = new StringBuilder(String.valueOf(topItems.indexOf(item) + 1)).toString();
			ClassUtil.setValue(item, "headerText", headerText);
		} else { // -- 这的序号是父序号-子序号
			int subIndex = parentItem.indexOf(item) + 1;
			// Uses whatever header text the parent row holds at this moment, so a child's number
			// is right only once its parent has been numbered.
			String headerText = new StringBuilder(String.valueOf(parentItem.getHeaderText())).append(".")
					.append(subIndex).toString();
			ClassUtil.setValue(item, "headerText", headerText);
		}

		// 通过GridItem类提供的getHeaderText即可获取我们设置的header text值
		return item.getHeaderText();
	}
}
