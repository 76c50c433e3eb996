/*
 * Tests SWT key events for the application's Ctrl shortcuts. These are three fixed letters
 * (Ctrl+B, Ctrl+P, Ctrl+T) and any letter that TagManager has registered as a quick-tag short key.
 */
package com.drametia.atom.shell.util.event;

import com.drametia.basic.ui.tag.TagManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

/**
 * 和快捷键等相关的工具
 */
public class AtomShellEventUtil {
	public static final char AnalysisKey = 'b';
	public static final char SaveQuotaAsCustKey = 'p';
	public static final char FeeKey = 't';
	
	/**
	 * 判断是不是离线分析快捷键事件 
	 * @description Ctrl+B
	 * @param e
	 * @return
	 */
  public static boolean isAnalysisKeyEvent(final KeyEvent e) {
  	// The Ctrl bit is tested with a mask, so other modifiers held at the same time still match.
  	// keyCode is compared with the lowercase letter.
  	if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == AnalysisKey) {
			return true;
		}
  	return false;
  }
  
	public static boolean isSaveQuotaAsCustKeyEvent(final KeyEvent e) {
  	if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == SaveQuotaAsCustKey) {
			return true;
		}
  	return false;
  }
  
  public static boolean isFeeCalcKeyEvent(final KeyEvent e) {
  	if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == FeeKey) {
			return true;
		}
  	return false;
  }
	/**
	 * 判断是不是快速标签事件 
	 * @description Ctrl+小写字母 并且相关字母定义为快速标签快捷键
	 * @param e
	 * @return
	 */
  public static boolean isQuickTagEvent(final KeyEvent e) {
  	// Unlike the fixed shortcuts, this reads e.character and looks it up as a tag short key. A
  	// null result means no tag uses that key.
  	if ((e.stateMask & SWT.CTRL) == SWT.CTRL && (TagManager.getTagItemByShortKey(e.character)) != null) {
			return true;
		}
  	return false;
  }
  
}
