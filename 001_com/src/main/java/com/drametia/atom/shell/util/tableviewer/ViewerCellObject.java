package com.drametia.atom.shell.util.tableviewer;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;

/**
 * Holds one highlighted cell together with the background it had before highlighting, so that
 * color can be put back later.
 */
public class ViewerCellObject {

    private ViewerCell cell;
    private Color oldBgColor;

    /**
     * @return the cell
     */
    public ViewerCell getCell() {
        return cell;
    }

    /**
     * Stores the cell and remembers its current background color.
     */
    public void setCell(ViewerCell cell) {
        this.cell = cell;
        // A null cell throws here, since its background is read at once.
        this.oldBgColor = cell.getBackground();
    }

    /**
     * @return the oldBgColor
     */
    public Color getOldBgColor() {
        return oldBgColor;
    }

    public void setOldBgColor(Color oldBgColor) {
        this.oldBgColor = oldBgColor;
    }
}
