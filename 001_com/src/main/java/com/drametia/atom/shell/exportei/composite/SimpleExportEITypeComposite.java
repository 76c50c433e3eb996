/*
 * Loads the report-type sheets from the database at the path that ExportEIUtils supplies, and
 * holds one of them as the current selection, matched by exact name. If the load fails, the error
 * is printed and not rethrown.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.atom.shell.exportei.ExportEIUtils;
import com.drametia.basic.ui.poi.POISheet;
import com.drametia.mole.commonservice.jjzb.JJZBService;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SimpleExportEITypeComposite extends Composite {
	protected List<Sheet> lstSheet;
	protected Sheet selectSheet;

	/**
	 * Only the POI sheet's name is used; a name not in the list sets the selection to null.
	 */
	public void setSelectSheet(POISheet selectSheet) {
		this.selectSheet = findSheet(selectSheet.getSheetName());
	}

	public Sheet getSelectSheet() {
		return this.selectSheet;
	}

	public SimpleExportEITypeComposite(Composite parent, int style) {
		super(parent, style);
		try {
			this.lstSheet = JJZBService.querySheets(ExportEIUtils.getEIDB4OPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Sheet findSheet(String sheetName) {
		if (CollectionUtil.isEmpty(this.lstSheet)) {
			return null;
		}
		for (Sheet sh : this.lstSheet) {
			if (sheetName.equals(sh.getName())) {
				return sh;
			}
		}
		return null;
	}

	public SimpleExportEITypeComposite(Composite parent, String sheetName, int style) {
		// The chained constructor loads the list first, so the name lookup below can see it.
		this(parent, style);
		this.selectSheet = getSheetByName(sheetName);
	}

	protected Sheet getSheetByName(String sheetName) {
		if (CollectionUtil.isEmpty(this.lstSheet)) {
			return null;
		}
		for (Sheet sheet : this.lstSheet) {
			if (sheetName.equals(sheet.getName()))
				return sheet;
		}
		return null;
	}
}
