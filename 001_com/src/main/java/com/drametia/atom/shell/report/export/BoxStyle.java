/*
 * Holds the border style and colour index for the four sides of an Excel cell, in arrays indexed
 * by TOP, LEFT, BOTTOM and RIGHT. The values are filled from a JasperReports pen or a grid cell's
 * box through DrametiaJRXlsExporter's conversion helpers. A graphic element's pen fills all sides
 * only when the box set no side. The hash is cached, and each constructor and setter recomputes
 * it. equals compares the same eight values that feed the hash.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.JRCommonGraphicElement;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.export.JRExporterGridCell;

/**
 * 表格边框样式
 *
 */
class BoxStyle
{
	
	/**
	 * Side indices into borderStyle and borderColour; each must stay in 0–3.
	 */
	protected static final int TOP = 0;

	protected static final int LEFT = 1;

	protected static final int BOTTOM = 2;

	protected static final int RIGHT = 3;
	
	/**
	 * A side that is never set keeps style 0, which setPen reads as having no border.
	 */
	protected short[] borderStyle = new short[4];
	
	protected short[] borderColour = new short[4];
	
    private int hash;
	
	/**
	 * Only the given side is set; the other three keep style and colour 0.
	 */
	public BoxStyle(int side, JRPen pen)
	{
		this.borderStyle[side] = 
			DrametiaJRXlsExporter.getBorderStyle(
				pen
				);
		this.borderColour[side] = 
			DrametiaJRXlsExporter.getWorkbookColor(
				pen.getLineColor()
				).getIndex();
		this.hash = computeHash();
	}
	
	/**
	 * The box is applied first, then the pen of a graphic element, so the pen can only fill a cell
	 * that has no box borders.
	 */
	public BoxStyle(JRExporterGridCell gridCell)
	{
		final JRLineBox lineBox = gridCell.getBox();
		if (lineBox != null) setBox(lineBox);
		final JRPrintElement element = gridCell.getElement();
		if(element instanceof JRCommonGraphicElement)
		{
			setPen(((JRCommonGraphicElement)element).getLinePen());
		}
		this.hash = computeHash();
	}
	
	public void setBox(JRLineBox box)
	{
		this.borderStyle[TOP] =
			DrametiaJRXlsExporter.getBorderStyle(
				box.getTopPen()
				);
		this.borderColour[TOP] =
			DrametiaJRXlsExporter.getWorkbookColor(
				box.getTopPen().getLineColor()
				).getIndex();
		this.borderStyle[BOTTOM] =
			DrametiaJRXlsExporter.getBorderStyle(
				box.getBottomPen()
				);
		this.borderColour[BOTTOM] =
			DrametiaJRXlsExporter.getWorkbookColor(
				box.getBottomPen().getLineColor()
				).getIndex();
		this.borderStyle[LEFT] =
			DrametiaJRXlsExporter.getBorderStyle(
				box.getLeftPen()
				);
		this.borderColour[LEFT] =
			DrametiaJRXlsExporter.getWorkbookColor(
				box.getLeftPen().getLineColor()
				).getIndex();
		this.borderStyle[RIGHT] =
			DrametiaJRXlsExporter.getBorderStyle(
				box.getRightPen()
				);
		this.borderColour[RIGHT] =
			DrametiaJRXlsExporter.getWorkbookColor(
				box.getRightPen().getLineColor()
				).getIndex();
		this.hash = computeHash();
	}
	
	/**
	 * The pen is applied only when all four styles are 0, and it then sets every side to the same
	 * style and colour. For example, a rectangle with no box borders gets its outline on all four
	 * sides. If any side already has a style, the pen is ignored.
	 */
	public void setPen(JRPen pen)
	{
		if(
			(
				(this.borderStyle[TOP] == 0) &&
				(this.borderStyle[LEFT] == 0) &&
				(this.borderStyle[BOTTOM] == 0) &&
				(this.borderStyle[RIGHT] == 0)
			)
		)
		{
			final short style = 
				DrametiaJRXlsExporter.getBorderStyle(
					pen
					);
			final short colour = 
				DrametiaJRXlsExporter.getWorkbookColor(
					pen.getLineColor()
					).getIndex();
			this.borderStyle[TOP] = style;
			this.borderStyle[BOTTOM] = style;
			this.borderStyle[LEFT] = style;
			this.borderStyle[RIGHT] = style;
			this.borderColour[TOP] = colour;
			this.borderColour[BOTTOM] = colour;
			this.borderColour[LEFT] = colour;
			this.borderColour[RIGHT] = colour;
		}
		this.hash = computeHash();
	}

    /**
     * Combines the eight values with the multiplier 31, in the order top, bottom, left, right,
     * with style before colour on each side.
     */
    private int computeHash() {
        int hash = borderStyle[TOP];
        hash = 31 * hash + this.borderColour[TOP];

        hash = 31 * hash + this.borderStyle[BOTTOM];
        hash = 31 * hash + this.borderColour[BOTTOM];

        hash = 31 * hash + this.borderStyle[LEFT];
        hash = 31 * hash + this.borderColour[LEFT];

        hash = 31 * hash + this.borderStyle[RIGHT];
        hash = 31 * hash + this.borderColour[RIGHT];

        return hash;
    }

    @Override
	public int hashCode()
	{
		// Returns the cached value. Changing the protected arrays directly without recomputing
		// leaves it stale.
		return this.hash;
	}
	
	@Override
	public boolean equals(Object o)
	{
		final BoxStyle b = (BoxStyle)o;
		return (
			(
				(b.borderStyle[TOP] == this.borderStyle[TOP]) &&
				(b.borderColour[TOP] == this.borderColour[TOP]) &&
				(b.borderStyle[BOTTOM] == this.borderStyle[BOTTOM]) &&
				(b.borderColour[BOTTOM] == this.borderColour[BOTTOM]) &&
				(b.borderStyle[LEFT] == this.borderStyle[LEFT]) &&
				(b.borderColour[LEFT] == this.borderColour[LEFT]) &&
				(b.borderStyle[RIGHT] == this.borderStyle[RIGHT]) &&
				(b.borderColour[RIGHT] == this.borderColour[RIGHT])
			)
		);
	}

	@Override
	public String toString()
	{
		// Gives style/colour pairs in the order top, bottom, left, right, as in
		// "(1/8,1/8,0/0,0/0)".
		final StringBuffer result = new StringBuffer();
		result.append('(').append(this.borderStyle[TOP]).append('/').append(this.borderColour[TOP]).append(',')
			.append(this.borderStyle[BOTTOM]).append('/').append(this.borderColour[BOTTOM]).append(',')
			.append(this.borderStyle[LEFT]).append('/').append(this.borderColour[LEFT]).append(',')
			.append(this.borderStyle[RIGHT]).append('/').append(this.borderColour[RIGHT]).append(')');
		return result.toString();
	}
	
}
