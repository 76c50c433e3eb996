// Stand-in for Nebula's RadioGroupViewer, written here from the callers.
package org.eclipse.nebula.jface.viewer.radiogroup;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.nebula.widgets.radiogroup.RadioGroup;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class RadioGroupViewer extends StructuredViewer {
	private final RadioGroup radioGroup;

	public RadioGroupViewer(Composite parent, int style) {
		radioGroup = new RadioGroup(parent, style);
		hookControl(radioGroup);
	}

	public RadioGroup getRadioGroup() {
		return radioGroup;
	}

	@Override
	public Control getControl() {
		return radioGroup;
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
	}

	@Override
	protected java.util.List getSelectionFromWidget() {
		return new java.util.ArrayList<>();
	}

	@Override
	protected void internalRefresh(Object element) {
	}

	@Override
	public void reveal(Object element) {
	}

	@Override
	protected void setSelectionToWidget(java.util.List l, boolean reveal) {
	}
}
