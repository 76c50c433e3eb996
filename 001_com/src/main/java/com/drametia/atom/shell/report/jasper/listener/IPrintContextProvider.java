/*
 * Declares one accessor through which an implementer exposes its PrintContext.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.PrintContext;

public interface IPrintContextProvider {
	PrintContext getPrintContext();
}
