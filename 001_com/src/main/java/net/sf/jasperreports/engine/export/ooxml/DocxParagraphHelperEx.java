package net.sf.jasperreports.engine.export.ooxml;

import java.io.Writer;

public class DocxParagraphHelperEx extends DocxParagraphHelper {

	public DocxParagraphHelperEx(Writer writer, boolean pageBreak) 
	{
		super(writer, pageBreak);
	}
	/**
	 * Static and non-final, so a change affects every instance.
	 */
	protected static int LINE_SPACING_FACTOR = 204;

}
