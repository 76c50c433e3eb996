// Stand-in for Nebula's RadioGroupViewer, written here from the callers.
package org.eclipse.nebula.jface.viewer.radiogroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.nebula.widgets.radiogroup.RadioGroup;
import org.eclipse.nebula.widgets.radiogroup.RadioItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/** A structured viewer showing its elements as the radio items of a {@link RadioGroup}. */
public class RadioGroupViewer extends StructuredViewer {
	private final RadioGroup radioGroup;

	public RadioGroupViewer(Composite parent, int style) {
		radioGroup = new RadioGroup(parent, style);
		hookControl(radioGroup);
		radioGroup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelect(e);
			}
		});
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
		return equals(element, getRoot()) ? radioGroup : null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		for (RadioItem item : radioGroup.getItems()) {
			if (equals(element, item.getData())) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
		if (widget instanceof RadioItem) {
			RadioItem item = (RadioItem) widget;
			if (fullMap) {
				associate(element, item);
			} else {
				item.setData(element);
				mapElement(element, item);
			}
			IBaseLabelProvider lp = getLabelProvider();
			String text = lp instanceof ILabelProvider ? ((ILabelProvider) lp).getText(element) : String.valueOf(element);
			item.setText(text == null ? "" : text);
			if (lp instanceof ILabelProvider) {
				item.setImage(((ILabelProvider) lp).getImage(element));
			}
		}
	}

	@Override
	protected List getSelectionFromWidget() {
		List<Object> list = new ArrayList<>();
		RadioItem selection = radioGroup.getSelection();
		if (selection != null && selection.getData() != null) {
			list.add(selection.getData());
		}
		return list;
	}

	@Override
	protected void internalRefresh(Object element) {
		if (element == null || equals(element, getRoot())) {
			Object selected = radioGroup.getSelection() == null ? null : radioGroup.getSelection().getData();
			for (RadioItem item : radioGroup.getItems()) {
				disassociate(item);
				item.dispose();
			}
			Object[] children = getSortedChildren(getRoot());
			for (Object child : children) {
				RadioItem item = new RadioItem(radioGroup, SWT.NONE);
				doUpdateItem(item, child, true);
			}
			if (selected != null) {
				Widget w = doFindItem(selected);
				if (w instanceof RadioItem) {
					radioGroup.setSelection((RadioItem) w);
				}
			}
			radioGroup.layout(true);
			radioGroup.getParent().layout(true);
		} else {
			Widget w = doFindItem(element);
			if (w != null) {
				doUpdateItem(w, element, true);
			}
		}
	}

	@Override
	public void reveal(Object element) {
	}

	@Override
	protected void setSelectionToWidget(List l, boolean reveal) {
		if (l == null || l.isEmpty()) {
			return;
		}
		Widget w = doFindItem(l.get(0));
		if (w instanceof RadioItem) {
			radioGroup.setSelection((RadioItem) w);
		}
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		internalRefresh(getRoot());
	}
}
