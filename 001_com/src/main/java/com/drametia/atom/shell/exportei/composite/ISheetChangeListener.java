/*
 * Callback that receives the newly selected Sheet when the worksheet selection changes.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.mole.commonservice.jjzb.model.Sheet;

public interface ISheetChangeListener {
	
	/**
	 * 工作表选择改变事件
	 * @param sheet
	 */
	void sheetSelectionChange(Sheet sheet);

}
