/*
 * Extends DocxParagraphHelper, passing construction straight through, and declares its own static
 * LINE_SPACING_FACTOR of 204, which hides rather than overrides any same-named parent field.
 */
package net.sf.jasperreports.engine.export.ooxml;

import java.io.Writer;

import net.sf.jasperreports.engine.JasperReportsContext;

public class DocxParagraphHelperEx extends DocxParagraphHelper {

	public DocxParagraphHelperEx(JasperReportsContext jasperReportsContext, Writer writer, boolean pageBreak) 
	{
		super(jasperReportsContext, writer, pageBreak);
	}
	protected static int LINE_SPACING_FACTOR = 204;

}
