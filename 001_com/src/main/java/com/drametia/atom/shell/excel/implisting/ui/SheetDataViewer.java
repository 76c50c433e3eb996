/*
 * Adapts sheet settings to an EasyDataViewer grid, with the "type" column backed by the setting's
 * information text. Editing that column also pushes the new type to every unit project setting of
 * the sheet. It then asks for a full table refresh; every other field is left to the base viewer.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.Iterator;
import java.util.List;

public class SheetDataViewer extends EasyDataViewer {
	public SheetDataViewer() {
	}

	public Object getFieldValue(Object obj, String fieldName) {
		SheetSetting setting = (SheetSetting) obj;
		if ("type".equals(fieldName))
			return setting.getInformation();
		else
			return super.getFieldValue(obj, fieldName);
	}

	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {
		SheetSetting ss = (SheetSetting) obj;
		// With no unit project settings, only the information text changes.
		if ("type".equals(fieldName)) {
			List<UnitProjectSetting> settings = ss.getUnitProjectSettings();
			String type = (String) element;
			ss.setInformation(type);
			if (settings != null) {
				UnitProjectSetting setting;
				for (Iterator<UnitProjectSetting> iterator = settings.iterator(); iterator
						.hasNext(); setting.setType(type))
					setting = iterator.next();

			}
			return AbstractDataViewer.RefreshType.TABLE;
		} else {
			return super.setFieldValue(obj, fieldName, element);
		}
	}
}
