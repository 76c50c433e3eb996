/*
 * Declares one accessor through which an implementer supplies a keyword string.
 */
package com.drametia.atom.shell.report.jasper.listener;

public interface IKeyWordProvider {
	String getKeyWord();
}
