/*
 * Declares one call that takes a source file path, a project object and a MateDest, and returns a
 * String.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.setting.MateDest;

public interface IFileTransfer {
	/**
	 * 
	 * @param srcFilePath
	 * @return
	 */
	public String transFile(String srcFilePath,Object prjObj, MateDest val);
}
