/*
 * Holds one chosen spreadsheet file: its name, the POI workbook read from it, a failure flag with
 * its information text, and the per-sheet settings that SheetContentProvider shows as child rows.
 * All state goes through plain setters, and hasChildern is the only derived value.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 选中的一个Excel文件：文件名、读入的工作簿及其各页签的设置。读取失败时标为失败，information
 * 为失败原因；否则information为用户给整个文件选的类型。
 */
public class SheetSetting {
	private String name;
	private String information;
	private boolean fail;
	private Workbook book;
	/**
	 * May be unset; SheetContentProvider calls toArray on this list only after hasChildern returns
	 * true.
	 */
	private List<UnitProjectSetting> unitProjectSettings;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public boolean isFail() {
		return fail;
	}

	public void setFail(boolean fail) {
		this.fail = fail;
	}

	public Workbook getBook() {
		return book;
	}

	public void setBook(Workbook book) {
		this.book = book;
	}

	public List<UnitProjectSetting> getUnitProjectSettings() {
		return unitProjectSettings;
	}

	public void setUnitProjectSettings(List<UnitProjectSetting> unitProjectSettings) {
		this.unitProjectSettings = unitProjectSettings;
	}

	/**
	 * 是否有页签
	 */
	public boolean hasChildern() {
		// Returns true only when CollectionUtil.isEmpty says the list is not empty, so the tree's
		// expander follows this test.
		return !CollectionUtil.isEmpty(unitProjectSettings);
	}
}
