/*
 * Builds cell tooltips for a listing grid, choosing content by the text of the column under the
 * cursor. On the code column, a quota that needs marking gets a notice with its replacement quota
 * numbers. The name column shows the row's remark, but only near the cell's top-left corner. The
 * adjustment column lists the adjustment expressions, and the quantity column shows the quantity
 * formula. getText turns the area into text, createToolTipContentArea puts a bold header from
 * getHeaderText above it, and getLocation places the tip using the configured position for the
 * adjustment and quantity columns.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * @ClassName: ListingGridToolTip
 * @Description: 清单表格提示框（编码、名称、换算、工程量列的提示信息）
 * 
 */
public class ListingGridToolTip extends DefaultToolTip {
	/**
	 * Side in pixels of the top-left square that triggers the name tooltip; for a cell at x=100,
	 * y=40 it fires only while event.x < 108 and event.y < 48.
	 */
	private static final int AREA_SIZE = 8;
	private Grid grid;

	public ListingGridToolTip(Grid grid, int style, boolean manualActivation) {
		super(grid, style, manualActivation);
		this.grid = grid;
	}
	
	/**
	 * Joins replacement quota numbers with a full-width comma, so models A and B give "A，B". It
	 * returns null when nothing is found, which makes the caller fall back to the bare notice.
	 */
	private String getReplaceQuotas(String spec, String code){
		IQuotaReplaceService service=ServiceFactory.createService(IQuotaReplaceService.class);
		List<QuotaReplaceModel> result=service.findDeprecatedlQuotaReplaceModel(code, spec);
		if(CollectionUtil.isEmpty(result)){
			return null;
		}
		StringBuilder sb=new StringBuilder();
		int count=0;
		for(QuotaReplaceModel model :result){
			if(count!=0){
				sb.append("，");
			}
			count++;
			sb.append(model.getNqno());
		}
		return sb.toString();
	}

	/**
	 * The returned object is both the tip text and the area key. Null means no tooltip for this
	 * position, and the name, adjustment and quantity tips can each be switched off through
	 * GlobalParams.
	 */
	protected Object getToolTipArea(Event event) {
		Point point = new Point(event.x, event.y);

		GridItem item = grid.getItem(point);
		GridColumn col = grid.getColumn(point);
		// The cursor over a header or empty space yields no tooltip, and this check also guards
		// the getCell and getBounds calls below.
		if (col == null || item == null) {
			return null;
		}
		Point cellPoint = grid.getCell(point);
		Rectangle rectItem = item.getBounds(cellPoint.x);
		Object data = item.getData();
		if ("编码".equals(col.getText())) {// 当为code列的评估批注信息
			if (!(data instanceof Quota)) {
				return null;
			}

			Quota quota = (Quota) data;
			Project project = (Project) quota.getRoot();
			boolean quotaNeedsMark = project.getExecutor()
					.isQuotaNeedsMark(quota.getQuotaDef(), quota.getCode());
			if (!quotaNeedsMark) {
				return null;
			}

			String value = getReplaceQuotas(quota.getQuotaDef(), quota.getCode());
			// An empty result gives only the notice; otherwise the notice is followed by a line
			// break and the joined quota numbers.
			if (StringUtil.isStringEmptyOrNull(value)) {
				value = "政策文件废止该定额";
			} else {
				value = new StringBuilder("政策文件废止该定额，建议使用以下定额：\n")
						.append(value).toString();
			}
			return value;
		} else if ("名称".equals(col.getText())
				&& GlobalParams.getParams().getBoolParam("GRID_ACTIVE_KEY_NAME_CHK", true)) {
			int limitX = rectItem.x + AREA_SIZE;
			int limitY = rectItem.y + AREA_SIZE;
			if (event.x >= limitX || event.y >= limitY) {
				return null;
			}

			if (!(data instanceof BaseItem)) {
				return null;
			}

			return buildBaseItemRemark((BaseItem) data);
		} else if ("换".equals(col.getText())
				&& GlobalParams.getParams().getBoolParam("GRID_ACTIVE_KEY_CHANGE_CHK", true)) {// 换算提示窗

			if (!(data instanceof Quota)) {
				return null;
			}
			Quota quota = (Quota) data;

			List<String> adjList = quota.getDisplayAdjExprList();
			if (adjList == null || adjList.isEmpty()) {
				return null;
			}

			StringBuilder sb = new StringBuilder();
			for (String str : adjList) {
				sb.append(str).append("\n");
			}
			// Removes the newline appended after the last expression, so ["a","b"] becomes
			// "a\nb\n" and then "a\nb".
			if (sb.length() > 1)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();

		} else if ("工程量".equals(col.getText())
				&& GlobalParams.getParams().getBoolParam("GRID_ACTIVE_KEY_ENGINEER_CHK", true)) {// 工程量公式

			GridColumnGroup columnGroup = col.getColumnGroup();
			// Quantity columns grouped under the header 审前 never get a formula tip.
			if (columnGroup != null && "审前".equals(columnGroup.getText())) {
				return null;
			}
			if (data instanceof Quota) {
				return ((Quota) data).getFormula().getDispExpr();
			} else if (data instanceof Listing) {
				return ((Listing) data).getFormula().getDispExpr();
			} else
				return null;

		} else {
			return null;
		}

	}

	private String buildBaseItemRemark(BaseItem bItem) {
		String remark = bItem.getRemark();
		String result = null;
		if (remark != null) {
			int apos = remark.indexOf("@@");// 特殊构造的批注信息串
			if (apos >= 0) {
				result = remark.substring(apos + 2);
			} else {
				result = remark;
			}
		}
		return result;
	}

	/**
	 * Any non-String area yields null, so no text is shown.
	 */
	protected String getText(Event event) {
		Object tip = getToolTipArea(event);
		if (tip instanceof String)
			return (String) tip;
		return null;
	}

	/**
	 * Supplies the bold title for the tip. The name column is titled as a remark, the adjustment
	 * and quantity columns get longer titles, and other columns get null.
	 */
	protected String getHeaderText(Event event) {
		GridColumn col = grid.getColumn(new Point(event.x, event.y));
		if (col != null) {
			if ("编码".equals(col.getText())) {
				return "编码";
			} else if ("名称".equals(col.getText())) {
				return "批注";
			} else if ("换".equals(col.getText())) {
				return "换算";
			} else if ("工程量".equals(col.getText())) {
				return "工程量公式";
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		// Uses a vertical layout so the header label sits above the default text content, which
		// super adds into this container rather than the tooltip shell.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new RowLayout(SWT.VERTICAL));
		container.setBackground(getBackgroundColor(event));
		CLabel header = new CLabel(container, getStyle(event));
		header.setBackground(getBackgroundColor(event));
		header.setText(getHeaderText(event));
		header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		super.createToolTipContentArea(event, container);
		return container;
	}

	public org.eclipse.swt.graphics.Point getLocation(org.eclipse.swt.graphics.Point tipSize, Event event) {
		GridColumn col = grid.getColumn(new Point(event.x, event.y));
		GridItem item = grid.getItem(new Point(event.x, event.y));
		Point cellPoint = grid.getCell(new Point(event.x, event.y));
		Rectangle rectItem = item.getBounds(cellPoint.x);
		// The cell's top-left corner is converted to display coordinates because the tooltip
		// location is screen-relative.
		org.eclipse.swt.graphics.Point pt = grid.toDisplay(rectItem.x, rectItem.y);
		String columnText = col.getText();
		String position = null;
		if ("编码".equals(columnText)) {
			position = "";
		} else if ("名称".equals(columnText)) {// 批注（备注）
			position = "";
		} else if ("换".equals(columnText)) {// 换算
			// The adjustment and quantity columns read a configured position and default to "右侧"
			// when it is unset or blank. The code and name columns keep an empty position, which
			// hands placement to the default tooltip logic.
			position = GlobalParams.getParams().getProperty(
					"GRID_ACTIVE_KEY_CHANGE_CMB");
			if (position == null || position.trim().equals("")) {
				position = "右侧";
			}
		} else if ("工程量".equals(columnText)) {
			position = GlobalParams.getParams().getProperty(
					"GRID_ACTIVE_KEY_ENGINEER_CMB");
			if (position == null || position.trim().equals("")) {
				position = "右侧";
			}
		}
		if (position.equals("")) {
			return super.getLocation(tipSize, event);
		}
		// GetLocationPoint derives the final point from the column text, the position setting, the
		// cell bounds and the cell's screen origin.
		GetLocationPoint location = new GetLocationPoint(columnText, position, rectItem, pt);
		return location.getLocationPoint();
	}

}
