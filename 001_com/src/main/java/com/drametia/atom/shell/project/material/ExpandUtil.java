/*
 * Static SWT helpers for dialogs: finding a column's style name by field name, making the Return
 * key press a button, and clearing the text and combo children of a composite.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.widget.HButton;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class ExpandUtil {
	
	/**
	 * Returns the style name of the first column whose field name equals fieldName, or null for a
	 * null or empty list or no match; a null fieldName throws NullPointerException once the list
	 * is non-empty.
	 */
	public static String getColumnStyle(List<ColumnProperty> lstColumnProps, String fieldName){
		if(lstColumnProps==null || lstColumnProps.isEmpty()){
			return null;
		}
		for(ColumnProperty columnProp : lstColumnProps){
			if(fieldName.equals(columnProp.getFieldName())){
				return columnProp.getStyleName();
			}
		}
		return null;
	}
	
	public static void addEnterKeyListener(Composite compoiste, final HButton btn) {
		// The listener is attached only if the button is enabled at call time; enabling it later
		// does not add one.
		if (btn == null || !btn.getEnabled()) {
			return;
		}
		compoiste.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					btn.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}
	
	/**
	 * Clears only the direct children, so text fields inside nested composites keep their
	 * contents.
	 */
	public static void clearCompositeTxt(Composite container) {
		Control[] controls = container.getChildren();
		for (Control control : controls) {
			if (control instanceof Text) {
				Text txt = (Text) control;
				txt.setText("");
			}
			else if (control instanceof Combo) {
				Combo cbo = (Combo) control;
				cbo.setText("");
			}
		}
	}
}
