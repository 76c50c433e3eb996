/*
 * Section titled 工程量精度. It builds a QtyPrecisionComposite for the project and puts a red note
 * below it. The note says each precision value is the number of decimal places kept, from 0 to 7.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ParamConfigQtyComposite extends ParamConfigContentItemComposite {
	
	private QtyPrecisionComposite qtyPrecisionComposite;
	
	public ParamConfigQtyComposite(Composite parent,Project project) {
		super(parent,"工程量精度",project);

	}
	
	protected void createContentArea() {
		Composite parent = createNumColumnsComposite(1, compContent);
		qtyPrecisionComposite = new QtyPrecisionComposite(parent, project);
		
		// The note shares the editor's one-column parent, so it appears directly beneath the
		// editor.
		createOtherArea(parent);
	}
    
	private void createOtherArea(Composite parent) {
		// The 0-7 range in this text is informational only; nothing in this class checks entered
		// values.
		HLabel tipLabel = WidgetFactory.createHLabel(parent, "说明：设定的精度值指保留到的小数位数（允许0-7位）。", SWT.NONE);
		tipLabel.setForeground(ColorUtils.COLOR_RED);
		GridDataFactory.fillDefaults().grab(true, false).indent(5, 0).applyTo(tipLabel);
		
	}
  
	/**
	 * This returns null until createContentArea has run.
	 */
	public QtyPrecisionComposite getQtyPrecisionComposite() {
		return qtyPrecisionComposite;
	}

	
}
