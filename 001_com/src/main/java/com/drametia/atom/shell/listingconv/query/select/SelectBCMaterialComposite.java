/*
 * Material selection composite that uses the BC content table. Setting a new, different material
 * destination passes it to the content composite, reloads the chapter tree and reruns the list
 * query. A null destination, or the same one, does nothing.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.transfer.setting.MateDest;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public class SelectBCMaterialComposite extends SelectMaterialComposite{

	protected SelectBCMaterialContentComposite selectMaterialContentComposite;

	public SelectBCMaterialComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams);
	}

	@Override
	protected BaseSelectContentComposite createContentComposite(Composite parent) {
		// The composite is also kept in a field of its own type, so setMateDes can call setMateDes
		// on it.
		selectMaterialContentComposite = new SelectBCMaterialContentComposite(parent, optionParams){};
		return selectMaterialContentComposite;
	}

	@Override
	public void addContentTableListiner(int type, Listener listener) {
		selectContentComposite.getTable().addListener(type, listener);
	}
	
	@Override
	public void setMateDes(MateDest mateDes) {
		if (mateDes == null) {
			return;
		}
		if (this.mateDes == mateDes) {
			return;
		}
		this.mateDes = mateDes;
		selectMaterialContentComposite.setMateDes(mateDes);
		chapterTreeComposite.setChapterTreeInput();
		doQueryList();
	}

}
