/*
 * Computes where a popup should appear relative to a clicked grid row, from the column header
 * text, a placement choice and the row bounds.
 */
package com.drametia.atom.shell.speclisting;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class GetLocationPoint {
    private String columnText;
    private String position;
    private Rectangle rectItem;
    private Point pt;

    /**
     * 
     * @param columnText
     *            所选列表头名称
     * @param position
     *            计算的位置
     * @param rectItem
     *            行所在位置
     * @param pt
     *            窗口左上角坐标点击位置
     */
    public GetLocationPoint(String columnText, String position, Rectangle rectItem, Point pt) {
        super();
        this.columnText = columnText;
        this.position = position;
        this.rectItem = rectItem;
        this.pt = pt;
    }

    /**
     * 
     * @return point点
     */
    public Point getLocationPoint() {
        // Defaults to just below the row. Only the 换 and 工程量 columns with placement 右侧 move it to
        // the right of the row. With pt (100, 50) and a row 80 wide and 20 high, the default is
        // (100, 70) and right placement gives (180, 50).
        Point point = new Point(pt.x, pt.y + rectItem.height);
        if (columnText != null && position != null && !"名称".equals(columnText)) {
            if ("换".equals(columnText) || "工程量".equals(columnText)) {
                if ("右侧".equals(position)) {
                    point = new Point(pt.x + rectItem.width, pt.y);
                } else if ("下方".equals(position)) {
                    point = new Point(pt.x, pt.y + rectItem.height);
                }
            }
        }
        return point;
    }
}
