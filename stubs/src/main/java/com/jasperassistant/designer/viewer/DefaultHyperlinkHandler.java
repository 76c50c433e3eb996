/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.eclipse.swt.program.Program;

/**
 * Opens the links a report viewer does not follow itself (links within the document are followed
 * by the viewer): a reference link or a link into another document is opened with the program
 * the system associates with it.
 */
public class DefaultHyperlinkHandler implements JRHyperlinkListener {

	@Override
	public void gotoHyperlink(JRPrintHyperlink hyperlink) throws JRException {
		HyperlinkTypeEnum type = hyperlink.getHyperlinkTypeValue();
		if (type == HyperlinkTypeEnum.REFERENCE || type == HyperlinkTypeEnum.REMOTE_ANCHOR
				|| type == HyperlinkTypeEnum.REMOTE_PAGE) {
			String reference = hyperlink.getHyperlinkReference();
			if (reference != null && reference.trim().length() > 0) {
				Program.launch(reference.trim());
			}
		}
	}
}
