/*
 * Mutable holder that pairs a list of ComboItemExtendModel entries with the IComboExtend
 * implementation that handles them; both fields start null and change only through the setters.
 */
package com.drametia.atom.shell.extensionpoint;

import java.util.List;

public class ComboExtendModel {
	private List<ComboItemExtendModel> models = null;
	
	private IComboExtend comboExtend = null;
	
	public List<ComboItemExtendModel> getModels() {
		return models;
	}
	public void setModels(List<ComboItemExtendModel> models) {
		this.models = models;
	}
	public IComboExtend getComboExtend() {
		return comboExtend;
	}
	public void setComboExtend(IComboExtend comboExtend) {
		this.comboExtend = comboExtend;
	}
}
