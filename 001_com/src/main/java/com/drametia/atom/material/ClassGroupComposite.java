/*
 * Builds the three criteria panels that define a class material group: main-material radios,
 * supplier radios generated from the active project's parameters, and RCJ-type check boxes. The
 * supplier choice is stored in providerType by a shared selection listener that maps the clicked
 * radio's label back to a MateProvider, while the other two criteria are read straight from the
 * buttons. changeOtherState and changeaAllState keep the not-grouped RCJ box and the individual
 * type boxes in step. setType clears every choice, setType1 restores the defaults, and
 * setMainType, setPartyType and setRCJTypeList load an existing group's criteria back into the
 * widgets.
 */
package com.drametia.atom.material;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

/**
 * 选择类别时组合内容
 */
public class ClassGroupComposite extends Composite {
	/**
	 * 主要材料：全部
	 */
	private Button mainAll;

	/**
	 * 主要材料：主要
	 */
	private Button mainYes;

	/**
	 * 主要材料：不主要
	 */
	private Button mainNot;

	/**
	 * 供方单位 ：全部
	 */
	private Button partyAll;

	/**
	 * 甲方
	 */
	private Button partyA;

	/**
	 * 乙方
	 */
	private Button partyB;
	
	/**
	 * 人材机分类 ：全部
	 */
	private Button RCJTypeAll;
	
	/**
	 * 人材机分类按钮
	 */
	private List<Button> lstBtnMateRCJ = new ArrayList<Button>();


	/**
	 * Supplier resolved from the last selected supplier radio or passed to setPartyType; it starts
	 * as null and is read through getProviderType.
	 */
	private MateProvider providerType;
	/**
	 * Kept as a field so setType, setType1 and setPartyType can walk its child radios, which are
	 * created at run time from the project's supplier list.
	 */
	private Group partyGroup;

	public Button getMainAll() {
		return mainAll;
	}

	public void setMainAll(Button mainAll) {
		this.mainAll = mainAll;
	}

	public Button getMainYes() {
		return mainYes;
	}

	public void setMainYes(Button mainYes) {
		this.mainYes = mainYes;
	}

	public Button getMainNot() {
		return mainNot;
	}

	public void setMainNot(Button mainNot) {
		this.mainNot = mainNot;
	}

	public Button getPartyAll() {
		return partyAll;
	}

	public void setPartyAll(Button partyAll) {
		this.partyAll = partyAll;
	}

	public Button getPartyA() {
		return partyA;
	}

	public void setPartyA(Button partyA) {
		this.partyA = partyA;
	}

	public Button getPartyB() {
		return partyB;
	}

	public void setPartyB(Button partyB) {
		this.partyB = partyB;
	}
	
	public Button getRCJTypeAll() {
		return RCJTypeAll;
	}

	public void setRCJTypeAll(Button rCJTypeAll) {
		RCJTypeAll = rCJTypeAll;
	}

	public List<Button> getLstBtnMateRCJ() {
		return lstBtnMateRCJ;
	}
	
	public void setLstBtnMateRCJ(List<Button> lstBtnMateRCJ) {
		this.lstBtnMateRCJ = lstBtnMateRCJ;
	}

	public ClassGroupComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		// An inner composite with default margins holds the three groups stacked vertically.
		Composite composite=new Composite(this,SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout glComposite=new GridLayout(1, false);
		composite.setLayout(glComposite);

		buildMainTypeGroup(composite);
		buildPartyTypeGroup(composite);
		buildRCJTypeGroup(composite);
	}

	private void buildMainTypeGroup(Composite parent) {
		Group mainGroup = new Group(parent, SWT.NONE);
		GridData gdMainGroup = new GridData(GridData.FILL_HORIZONTAL);
		gdMainGroup.heightHint = DPIScaleUtils.decideSize(30);
		gdMainGroup.verticalSpan = 15;
		mainGroup.setLayoutData(gdMainGroup);
		GridLayout glMainGroup = new GridLayout(3, false);
		mainGroup.setLayout(glMainGroup);
		mainGroup.setText("按主要分类");
		mainAll = new Button(mainGroup, SWT.RADIO);
		mainAll.setText("不分类");
		// Each group starts on its not-grouped choice, so a fresh panel applies no criterion.
		mainAll.setSelection(true);
		mainYes = new Button(mainGroup, SWT.RADIO);
		mainYes.setText("主要");
		mainNot = new Button(mainGroup, SWT.RADIO);
		mainNot.setText("非主要");
	}

	private void buildPartyTypeGroup(Composite parent) {
		partyGroup = new Group(parent, SWT.NONE);
		GridData gdpartyGroup = new GridData(GridData.FILL_HORIZONTAL);
		gdpartyGroup.heightHint = DPIScaleUtils.decideSize(30);
		gdpartyGroup.verticalSpan = 15;
		partyGroup.setLayoutData(gdpartyGroup);
		GridLayout glMainGroup = new GridLayout(1, false);
		partyGroup.setLayout(glMainGroup);
		partyGroup.setText("按供方分类");
		partyAll = new Button(partyGroup, SWT.RADIO);
		partyAll.setText("不分类");
		partyAll.setSelection(true);
		// The same project parameters are captured by every supplier listener, so all labels are
		// resolved against one project.
		IProjectParam projectParam = getProjectParam();
		// The not-grouped radio shares the supplier listener, so selecting it also rewrites
		// providerType from its own label.
		partyAll.addSelectionListener(providerTypeListener(projectParam));
		buildProviderType(partyGroup, projectParam);

	}

	private void buildProviderType(Group partyGroup, IProjectParam projectParam) {
		String[] providers = MateProviderUtil.getShowMatePrivider(projectParam);
		for (String provider : providers) {
			((GridLayout) partyGroup.getLayout()).numColumns++;
			WidgetFactory.createRadioButton(partyGroup, provider, providerTypeListener(projectParam));
		}
	}

	private IProjectParam getProjectParam() {
		// Needs an active project; the returned project is dereferenced without a check.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		return project.getProjectParam();
	}

	private SelectionListener providerTypeListener(final IProjectParam projectParam) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					// SWT fires selection on radios for both the newly selected and the deselected
					// button, so only the button now selected updates providerType.
					if (button.getSelection()) {
						String text = button.getText();
						providerType = MateProviderUtil.getMateProvider(projectParam, text);
					}
				}
			}
		};
	}
	
	private void buildRCJTypeGroup(Composite parent) {
		Group RCJTypeGroup = new Group(parent, SWT.NONE);
		GridData gdRCJTypeGroup = new GridData(GridData.FILL_HORIZONTAL);
		gdRCJTypeGroup.heightHint=DPIScaleUtils.decideSize(50);
		gdRCJTypeGroup.verticalSpan=15;
		RCJTypeGroup.setLayoutData(gdRCJTypeGroup);
		// Eight columns: not-grouped spans the whole first row, and the type boxes wrap eight to a
		// row below it.
		GridLayout glMainGroup = new GridLayout(8,false);
		RCJTypeGroup.setLayout(glMainGroup);
		RCJTypeGroup.setText("按人材机分类");
		
		
		RCJTypeAll=new Button(RCJTypeGroup, SWT.CHECK);
		RCJTypeAll.setText("不分类");
		RCJTypeAll.setSelection(true);
		
		RCJTypeAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false,8,1));
		RCJTypeAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeOtherState(!RCJTypeAll.getSelection());
			}
		});
		
		String[] rcjType=MaterialTypeUtil.RCJ_TYPE;
		if(rcjType==null) return;
		for(final String rcj:rcjType) {
			final Button btn=new Button(RCJTypeGroup, SWT.CHECK);
			// The box shows the display text for a type code; getMateRCJSelections and
			// setBtnMateRCJCheck map the text back with getRCJType.
			btn.setText(MaterialTypeUtil.getTypeText(rcj));
			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					changeaAllState(btn.getSelection());
				}
			});
			lstBtnMateRCJ.add(btn);
		}
		
		
	}
	
	/**
	 * Runs when not-grouped is toggled: checking it unchecks every type box, and unchecking it
	 * checks them all.
	 */
	protected void changeOtherState(boolean selection) {
		for(Button btn:lstBtnMateRCJ) {
			btn.setSelection(selection);
		}
	}
	
	/**
	 * Checking a type always clears not-grouped; afterwards not-grouped is checked only if no type
	 * box is left checked. Example: with boxes A and B, unchecking the last checked one leaves
	 * both off, so the loop ends with selectAll true.
	 */
	protected void changeaAllState(boolean selection) {
		if(selection) {
			RCJTypeAll.setSelection(false);
		}
		
		boolean selectAll=false;
		for(Button btn:lstBtnMateRCJ) {
			if(btn.getSelection()) {
				selectAll=false;
				break;
			}
			selectAll=true;
		}
		
		RCJTypeAll.setSelection(selectAll);
	}
	
	/**
	 * Returns type codes rather than labels for the checked boxes, in button order; the list is
	 * empty when none is checked.
	 */
	public List<String> getMateRCJSelections(){
		List<String> result=new ArrayList<String>();
		for(Button btn:lstBtnMateRCJ) {
			if(btn.getSelection()) {
				result.add(MaterialTypeUtil.getRCJType(btn.getText()));
			}
		}
		return result;
	}

	/**
	 * Clears every button in all three groups, including the supplier radios found among
	 * partyGroup's children; providerType keeps its value.
	 */
	public void setType() {
		mainAll.setSelection(false);
		mainYes.setSelection(false);
		mainNot.setSelection(false);
		partyAll.setSelection(false);
		Control[] children = partyGroup.getChildren();
		for (Control control : children) {
			if(control instanceof Button) {
				Button button=(Button)control;
				button.setSelection(false);
			}
		}
		RCJTypeAll.setSelection(false);
		for(Button btn:lstBtnMateRCJ) {
			btn.setSelection(false);
		}
	}
	
	/**
	 * partyAll is itself a child of partyGroup, so the loop clears it and it is set again
	 * afterwards, which restores the not-grouped defaults in all three groups.
	 */
	public void setType1() {
		mainAll.setSelection(true);
		mainYes.setSelection(false);
		mainNot.setSelection(false);
		Control[] children = partyGroup.getChildren();
		for (Control control : children) {
			if(control instanceof Button) {
				Button button=(Button)control;
				button.setSelection(false);
			}
		}
		partyAll.setSelection(true);
		RCJTypeAll.setSelection(true);
		for(Button btn:lstBtnMateRCJ) {
			btn.setSelection(false);
		}
	}

	/**
	 * Only mainAll is cleared first: null selects not-grouped, "YES" selects main and "NOT"
	 * selects non-main, while mainYes and mainNot keep any earlier state unless they are matched.
	 */
	public void setMainType(String mainType) {
		mainAll.setSelection(false);
		if (mainType == null) {
			mainAll.setSelection(true);
		}
		if ("YES".equals(mainType)) {
			mainYes.setSelection(true);
		}
		if ("NOT".equals(mainType)) {
			mainNot.setSelection(true);
		}
	}

	/**
	 * Selects the radio whose label equals the provider's display name; if no label matches,
	 * nothing is selected and providerType keeps its old value.
	 */
	public void setPartyType(MateProvider partyType) {
		partyAll.setSelection(false);
		if (partyType == null) {
			partyAll.setSelection(true);
			providerType = partyType;
		}
		else {
			Control[] children = partyGroup.getChildren();
			IProjectParam projectParam = getProjectParam();
			for (Control control : children) {
				if(control instanceof Button) {
					Button button=(Button)control;
					String name = MateProviderUtil.getMateProviderName(projectParam, partyType);
					if (StringUtil.sameStr(button.getText(), name)) {
						button.setSelection(true);
						providerType = partyType;
						return;
					}
				}
			}
		}
	}
	
	/**
	 * An empty list, as judged by CollectionUtil.isEmpty, means no RCJ filter and checks
	 * not-grouped; otherwise each code checks its box, and boxes already checked stay checked.
	 */
	public void setRCJTypeList(List<String> rcjTypes) {
		RCJTypeAll.setSelection(false);
		if(CollectionUtil.isEmpty(rcjTypes)) {
			RCJTypeAll.setSelection(true);
			return;
		}
		for(String type:rcjTypes) {
			setBtnMateRCJCheck(type);
		}
	}
	
	private void setBtnMateRCJCheck(String type) {
		for(Button btn:lstBtnMateRCJ) {
			// The comparison is by type code, so a code that matches no button is ignored.
			String btnType=MaterialTypeUtil.getRCJType(btn.getText());
			if(btnType.equals(type)) {
				btn.setSelection(true);
			}
		}
	}


	public MateProvider getProviderType() {
		return providerType;
	}

}
