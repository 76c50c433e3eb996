/*
 * Builds the coefficient adjustment screen: an upper row with the project tree on the left and, on
 * the right, a filter panel above a tab folder that holds a price-adjust tab and a content-adjust
 * tab, with a cost preview below. setProject passes the same project to the tree, and to the
 * preview along with the map of starting values; the filter and tab panels receive nothing from
 * it.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AdjustCoefComposite extends HComposite {

	private AdjustBidProjectComposite projectComposite;
	private PreviewCostComposite costComposite;
	private AdjustMateOptionComposite priceAdjustComposite;
	private AdjustMateOptionComposite coefAdjustComposite;
	private FilterOptionComposite optionComposite;
	private Project project;

	public AdjustCoefComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout grly = LayOutUtil.createFillGridLayout();
		setLayout(grly);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		createMainPart(this);
	}

	/**
	 * The adjust row is created before the preview, so in the one-column layout it sits above it.
	 */
	private void createMainPart(Composite parent) {
		createAjustPart(parent);
		createPreviewPart(parent);
	}

	private void createPreviewPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		costComposite = new PreviewCostComposite(composite);
		costComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void createAjustPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Two columns: the tree on the left and the options on the right.
		GridLayout gridLayout = LayOutUtil.createFillGridLayout(2);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createLeftPart(composite);
		createRightPart(composite);
	}

	private void createRightPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		composite.setLayout(layout);
		// Fills only vertically, so the tree column, which fills both ways, takes the spare width.
		composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		optionComposite = new FilterOptionComposite(composite);
		
		CTabFolder folderEx = WidgetFactory.createTabFolder(composite);
		folderEx.setLayout(LayOutUtil.createFillGridLayout());
		folderEx.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//价格调整设置
		priceAdjustComposite = new AdjustMateOptionComposite(folderEx);
		WidgetFactory.createTabItem(folderEx, "价格调整", priceAdjustComposite);
		
		//含量调整设置
		coefAdjustComposite = new AdjustMateOptionComposite(folderEx);
		WidgetFactory.createTabItem(folderEx, "含量调整", coefAdjustComposite);
		
		// Both tabs use the same option class; selecting index 0 shows the price tab first.
		folderEx.setSelection(0);
	}

	private void createLeftPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		projectComposite = new AdjustBidProjectComposite(composite);
		projectComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Stores the project in the field; the option panels are not updated here.
	 */
	public void setProject(Project project, Map<Long, Double> srcValueMap) {
		this.project = project;
		projectComposite.setProject(project);
		costComposite.setProject(project, srcValueMap);
	}

}
