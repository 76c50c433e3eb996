/*
 * Builds the panel for setting quantity precision for listing (清单) and quota (定额) items. The top
 * row holds two groups. Each group has a radio pair that chooses uniform or per-unit precision,
 * plus a zero-padding checkbox. Below them sit a uniform-precision grid and a per-unit-precision
 * grid, both fed from the project. Initial choices are read from the project's IProjectParam.
 * Selection listeners then copy each button's state into boolean fields, which callers read
 * through the getters. This class never writes anything back to the project.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * 清单、定额工程量精度控制设置界面
 *
 */
public class QtyPrecisionComposite extends HComposite {

	/**
	 * May be null; then the controls are still built, but no radio starts selected, all four flags
	 * stay false and neither child grid receives input.
	 */
	private Project project;

	/**
	 * 清单工程量精度设置按钮
	 */
	private Button btnUnitListing; 
	/**
	 * Paired with btnUnitListing; SWT radios sharing the same parent group are mutually exclusive,
	 * so exactly one of the two is selected once initialized.
	 */
	private Button btnListing; 
	
	/**
	 * 清单工程量精度补零按钮
	 */
	private Button btnLQtyWithZero;

	/**
	 * 定额工程量精度设置按钮
	 */
	private Button btnUnitQuota; // 按单位精度设置  
	/**
	 * Paired with btnUnitQuota as the quota group's radio pair.
	 */
	private Button btnQuota; 

	/**
	 * 定额工程量精度补零按钮
	 */
	private Button btnQQtyWithZero;

	/**
	 * 清单工程量按单位精度设置
	 */
	private boolean listingUsedUnitPre;

	/**
	 * 定额工程量按单位精度设置
	 */
	private boolean quotaUsedUnitPre;
	/**
	 * 清单设置工程量按精度补零
	 */
	private boolean listingQtyWithZero;

	/**
	 * 定额设置工程量按精度补零
	 */
	private boolean quotaQtyWithZero;
	
	/**
	 * 精度设置
	 */
	private PrecisionComposite precisionComposite;
	
	/**
	 * 单位精度设置
	 */
	private UnitPrecisionComposite unitPreComposite;

	public QtyPrecisionComposite(Composite parent, Project project) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		// Grabs space in both directions so the lower grids can expand with the parent.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.project = project;
		
		// Builds the radio and checkbox row first, then the grids below it, which gives the
		// vertical order on screen.
		createContent(this);
	}

	private void createContent(HComposite parent) {
		// 清单和定额工程量精度设置
		createQtyPreSetComposite(parent);

		// 创建精度面板
		createMiddleArea(parent);
	}



	private void createQtyPreSetComposite(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridData layout = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(layout);
		// Two equal-width columns place the listing group on the left and the quota group on the
		// right.
		GridLayout layout2 = new GridLayout(2, true);
		layout2.marginBottom = 0;
		layout2.marginTop = 0;
		layout2.marginLeft = 0;
		layout2.marginRight = 0;
		composite.setLayout(layout2);
		
		
		Group listingGroup = new HGroup(composite, SWT.NONE);
		listingGroup.setText("清单工程量精度设置");
		// Three equal columns keep both radios and the checkbox on a single row.
		listingGroup.setLayout(new GridLayout(3,true));
		listingGroup.setLayoutData(layout);
		btnListing = new HButton(listingGroup, SWT.RADIO);
		btnListing.setText("按统一精度设置");
		btnUnitListing = new HButton(listingGroup, SWT.RADIO);
		btnUnitListing.setText("按单位精度设置");
		btnLQtyWithZero = new HButton(listingGroup, SWT.CHECK);
		btnLQtyWithZero.setText("按精度补零");
		
		Group quotaGroup = new HGroup(composite, SWT.NONE);
		quotaGroup.setText("定额工程量精度设置");
		quotaGroup.setLayout(new GridLayout(3,true));
		quotaGroup.setLayoutData(layout);
		btnQuota = new HButton(quotaGroup, SWT.RADIO);
		btnQuota.setText("按统一精度设置");
		btnUnitQuota = new HButton(quotaGroup, SWT.RADIO);
		btnUnitQuota.setText("按单位精度设置");
		btnQQtyWithZero = new HButton(quotaGroup, SWT.CHECK);
		btnQQtyWithZero.setText("按精度补零");

		// Listeners are attached before the initial selection is set. SWT's setSelection does not
		// send selection events, so setButtonSelection must assign the flags itself instead of
		// relying on the adapters.
		addButtonListener();
		if (project != null) {
			IProjectParam projectParam = project.getProjectParam();
			setButtonSelection(projectParam);
		}
	}

	/**
	 * Requires a non-null projectParam; callers only reach it when a project exists.
	 */
	private void setButtonSelection(IProjectParam projectParam) {
		// 清单设置
		if (projectParam.isListingUsedUnitPre()) {
			btnUnitListing.setSelection(true);
			btnListing.setSelection(false);
		} else {
			btnUnitListing.setSelection(false);
			btnListing.setSelection(true);
		}

		// 定额设置
		if (projectParam.isQuotaUsedUnitPre()) {
			btnUnitQuota.setSelection(true);
			btnQuota.setSelection(false);
		} else {
			btnUnitQuota.setSelection(false);
			btnQuota.setSelection(true);
		}

		// Sets the flags directly, because the programmatic selection above does not trigger the
		// listeners.
		listingUsedUnitPre = projectParam.isListingUsedUnitPre();
		quotaUsedUnitPre = projectParam.isQuotaUsedUnitPre();

		// A missing parameter key falls back to false, so the checkbox starts unchecked.
		listingQtyWithZero = projectParam.getBoolParam("LISTING_QTY_WITH_ZERO", false);
		quotaQtyWithZero = projectParam.getBoolParam("QUOTA_QTY_WITH_ZERO", false);
		
		btnLQtyWithZero.setSelection(listingQtyWithZero);
		btnQQtyWithZero.setSelection(quotaQtyWithZero);
		
	}

	private void addButtonListener() {
		// 清单工程量精度按钮事件
		btnUnitListing.addSelectionListener(buildBtnListingAdapter());
		// Changing a radio choice fires events on both the newly selected and the deselected
		// button. Each adapter reads btnUnitListing rather than the event source, so both events
		// give the same value. For example, clicking 按单位精度设置 sets listingUsedUnitPre to true.
		btnListing.addSelectionListener(buildBtnListingAdapter());

		// 定额工程量精度按钮事件
		btnUnitQuota.addSelectionListener(buildBtnQuotaAdapter());
		btnQuota.addSelectionListener(buildBtnQuotaAdapter());
		
		// 清单、定额工程量补零按钮事件
		btnLQtyWithZero.addSelectionListener(buildBtnLQtyWithZeroAdapter());
		btnQQtyWithZero.addSelectionListener(buildBtnQQtyWithZeroAdapter());
	}
	
	private SelectionListener buildBtnQQtyWithZeroAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Mirrors the checkbox into the field on each toggle, so isQuotaQtyWithZero
				// reflects the latest user choice.
				quotaQtyWithZero = btnQQtyWithZero.getSelection();
			}
		};
	}

	private SelectionListener buildBtnLQtyWithZeroAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				listingQtyWithZero = btnLQtyWithZero.getSelection();
			}
		};
	}	

	private SelectionAdapter buildBtnQuotaAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// 记录是否按单位精度设置
				quotaUsedUnitPre = btnUnitQuota.getSelection();
			}
		};
	}

	private SelectionAdapter buildBtnListingAdapter() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// 记录是否按单位精度设置
				listingUsedUnitPre = btnUnitListing.getSelection();
			}
		};
	}

	private void createMiddleArea(Composite composite) {
		Composite middleComposite = new HComposite(composite, SWT.NONE);
		// Two columns of unequal width: uniform precision on the left and per-unit precision on
		// the right.
		middleComposite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		middleComposite.setLayoutData(gd);
		
		// 左侧统一精度设置
		precisionComposite = createPrecisionComposite(middleComposite,false);
		
		// 右侧单位精度设置
		Group unitPrecisionSetGroup = new HGroup(middleComposite, SWT.NONE);
		unitPrecisionSetGroup.setText("单位精度设置(未列单位按统一精度设置中的工程量精度)");
		unitPrecisionSetGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		unitPrecisionSetGroup.setLayout(new GridLayout());
		// A null quota name is passed when there is no project.
		unitPreComposite = new UnitPrecisionComposite(unitPrecisionSetGroup,
				SWT.BORDER, project != null ? project.getCostQuotaName() : null);
		unitPreComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (project != null)
			unitPreComposite.setGridInput(project);

	}

	/**
	 * 
	 * 方法描述： 统一精度设置Composite
	 * 
	 * @param isAudit 是否审核数
	 */
	private PrecisionComposite createPrecisionComposite(Composite parent,boolean isAudit) {

		// The isAudit flag is only forwarded to PrecisionComposite. From this class it is always
		// false.
		Group precisionSetGroup = new HGroup(parent, SWT.NONE);
		precisionSetGroup.setText("统一精度设置");
		precisionSetGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		precisionSetGroup.setLayout(new GridLayout());

		// The unit-cost flag is false when there is no project, because of the short-circuit null
		// check.
		PrecisionComposite composite = new PrecisionComposite(precisionSetGroup,
				project != null ? project.getCostQuotaName() : null, isAudit,
				project != null && project.isUnitCost());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (project != null)
			composite.setGridInput(project);

		return composite;
	}
	
	/**
	 * Gives callers the child grids so they can read the precision values the user edited.
	 */
	public PrecisionComposite getPrecisionComposite() {
		return precisionComposite;
	}

	/**
	 * Returns the in-memory choice, starting from IProjectParam and then updated by the radio
	 * listeners; storing it is left to the caller.
	 */
	public boolean isListingUsedUnitPre() {
		return listingUsedUnitPre;
	}

	public boolean isQuotaUsedUnitPre() {
		return quotaUsedUnitPre;
	}
	
	public boolean isListingQtyWithZero() {
		return listingQtyWithZero;
	}
	
	public boolean isQuotaQtyWithZero() {
		return quotaQtyWithZero;
	}

	public UnitPrecisionComposite getUnitPreComposite() {
		return unitPreComposite;
	}
}
