/*
 * Parses every plugin.xml the class loader can see and collects four facts across all of them: the
 * undo and redo actions are declared on the workbench's undo and redo commands, and the default
 * key scheme binds a key to each command. The flags are OR-ed over files, so a binding found in
 * any plugin, including the workbench's own, counts.
 */
package com.drametia.atom.shell.ui.action;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ctrl+Z / Shift+Ctrl+Z：编辑菜单的撤销、重做动作挂在工作台的撤销、重做命令上，工作台的默认按键(M1+Z；重做在 GTK 上为 M1+M2+Z)才落到程序的动作。
 */
public class UndoRedoKeyBindingTest {

	@Test
	public void undoRedoActionsTakeTheWorkbenchKeys() throws Exception {
		boolean undoBound = false, redoBound = false, undoKey = false, redoKey = false;
		Enumeration<URL> plugins = getClass().getClassLoader().getResources("plugin.xml");
		while (plugins.hasMoreElements()) {
			Document doc;
			// The stream is closed as soon as parsing finishes.
			try (InputStream in = plugins.nextElement().openStream()) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			NodeList actions = doc.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				Element action = (Element) actions.item(i);
				String definitionId = action.getAttribute("definitionId");
				undoBound |= UndoAction.class.getName().equals(action.getAttribute("class")) && "org.eclipse.ui.edit.undo".equals(definitionId);
				redoBound |= RedoAction.class.getName().equals(action.getAttribute("class")) && "org.eclipse.ui.edit.redo".equals(definitionId);
			}
			NodeList keys = doc.getElementsByTagName("key");
			for (int i = 0; i < keys.getLength(); i++) {
				Element key = (Element) keys.item(i);
				// getAttribute returns an empty string when platform is missing, so only the
				// platform-independent M1+Z binding counts for undo.
				boolean defaultScheme = "org.eclipse.ui.defaultAcceleratorConfiguration".equals(key.getAttribute("schemeId")) && key.getAttribute("platform").isEmpty();
				undoKey |= defaultScheme && "M1+Z".equals(key.getAttribute("sequence")) && "org.eclipse.ui.edit.undo".equals(key.getAttribute("commandId"));
				// Redo accepts any sequence and platform in the default scheme, so a
				// platform-specific entry is enough.
				redoKey |= "org.eclipse.ui.defaultAcceleratorConfiguration".equals(key.getAttribute("schemeId")) && "org.eclipse.ui.edit.redo".equals(key.getAttribute("commandId"));
			}
		}
		assertTrue("撤销 on org.eclipse.ui.edit.undo", undoBound);
		assertTrue("重做 on org.eclipse.ui.edit.redo", redoBound);
		assertTrue("M1+Z runs org.eclipse.ui.edit.undo", undoKey);
		assertTrue("a key runs org.eclipse.ui.edit.redo", redoKey);
	}
}
