/*
 * Sets the contract for row classifiers: supply the expected column headers and the processing
 * options, then label each row in place with setIdentityType.
 */
package com.drametia.atom.shell.xls.intf;

import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

public interface IXlsRowIdentify {
	
	public List<XlsHeader> getHeaders();

	/**
	 * 文档处理选项
	 */
	public List<String> getIdentifyOptions();
	

	/**
	 * 识别每一行的类型，并设置XlsRow的identityType
	 * @param rows
	 * @param headers
	 */
	public void identify(List<XlsRow> rows, List<XlsHeader> headers);

}
