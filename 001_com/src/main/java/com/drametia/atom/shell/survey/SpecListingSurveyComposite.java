/*
 * Survey composite that uses its parent as the container and gives it a StackLayout.
 * createContainerControl creates the layout and afterCreateContainerControl then sets its top
 * control, so they must run in that order.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.cost.business.project.extend.ISurvey;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 专业概况
 *
 */
public class SpecListingSurveyComposite extends SurveyComposite {

    private StackLayout layout;
		
	public SpecListingSurveyComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public SpecListingSurveyComposite(Composite parent, int style, ISurvey surveyHolder) {
		super(parent, style, surveyHolder);
	}
	
    @Override
    protected Composite createContainerControl(Composite parent) {
        layout = new StackLayout();
        parent.setLayout(layout);
        
        return parent;
    }

    @Override
    protected void afterCreateContainerControl(Composite parent) {
        // The stack shows only cmpLeft, a field inherited from SurveyComposite.
        layout.topControl = cmpLeft;
    }
	
}//EOC
