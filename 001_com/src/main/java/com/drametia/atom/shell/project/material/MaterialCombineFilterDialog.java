/*
 * Dialog that asks which properties two materials must share to count as the same, and which kinds
 * of material to leave out of the combining. Five check buttons on the left set the basis and two
 * on the right set the filters; toolbar items in the button bar tick or clear the five basis
 * buttons at once. On OK the seven choices are copied into a map keyed by short names, and the
 * dialog closes only if at least one basis button is ticked. Callers read the choices through
 * getMap after the dialog closes.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class MaterialCombineFilterDialog extends CommonDialog {
	
	private Button matNameBtn;
	private Button matSpecBtn;
	private Button matUnitBtn;
	private Button matPriceBtn;
	private Button matContentBtn;
	private Button filterMainBtn;
	private Button filterJGBtn;
	
	/**
	 * Stays null until OK is pressed or setMap is called; holds the seven keys written by
	 * okPressed.
	 */
	private Map<String,Boolean> map = null;

	public MaterialCombineFilterDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected Control createDialogArea(Composite parent) {
		// Stacks the settings area above the remark area in one column with no outer margins.
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight=0;
		layout.marginWidth=0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/*
		 * 设置部分
		 */
		createSettingPart(composite);
		/*
		 * 说明部分
		 */
		createRemarkPart(composite);

		return composite;
	}
	
	private void createRemarkPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight=0;
		layout.marginWidth=10;
		composite.setLayout(layout);
		Label label = new Label(composite, SWT.NONE);
		label.setText("");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	private void createSettingPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Two equal-width columns place the basis group and the filter group side by side.
		GridLayout layout = new GridLayout(2,true);
		layout.marginWidth=10;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createListingPart(composite);
		createQuotaPart(composite);
	}

	private void createQuotaPart(Composite parent) {
		// Both filter options start ticked.
		Group group = WidgetFactory.createGroup(parent, "过滤选项", 1, false);
		((GridLayout)group.getLayout()).verticalSpacing = 10;
		GridData layoutData = new GridData(GridData.FILL_VERTICAL);
		// Same width hint as the basis group so the two columns line up.
		layoutData.widthHint = 175;
		group.setLayoutData(layoutData);
		
		filterMainBtn = WidgetFactory.createCheckButton(group, "不合并主要材料", true, null);
		filterJGBtn = WidgetFactory.createCheckButton(group, "不合并甲供材料", true, null);
	}

	@SuppressWarnings("unused")
	private void createQuotaInputPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft=13;
		layout.marginHeight=0;
		composite.setLayout(layout);
	}
	
	@SuppressWarnings("unused")
	private SelectionListener lockQuotaQtyListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button btn = (Button) widget;
					btn.getSelection();
				}
			}
		};
	}

	private void createListingPart(Composite parent) {
		Group group = WidgetFactory.createGroup(parent, "检查依据", 1, false);
		((GridLayout)group.getLayout()).verticalSpacing = 10;
		GridData layoutData = new GridData(GridData.FILL_VERTICAL);
		layoutData.widthHint = 175;
		group.setLayoutData(layoutData);
		
		// All five basis options start ticked, so OK passes the check at once unless the user
		// clears them.
		matNameBtn = WidgetFactory.createCheckButton(group, "材料名称相同", true, null);
		matSpecBtn = WidgetFactory.createCheckButton(group, "规格相同", true, null);
		matUnitBtn = WidgetFactory.createCheckButton(group, "单位相同", true, null);
		matPriceBtn = WidgetFactory.createCheckButton(group, "单价相同", true, null);
		matContentBtn = WidgetFactory.createCheckButton(group, "配合比组成相同", true, lockListingQtyListener());
		
		createListingInputPart(group);
	}

	private void createListingInputPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft=13;
		layout.marginHeight=0;
		composite.setLayout(layout);
	}
	
	private SelectionListener lockListingQtyListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button btn = (Button) widget;
					btn.getSelection();
				}
			}
		};
	}

	@Override
	protected void configureShell(Shell newShell) {
		// Title is set before super runs so the shell is named when first shown.
		newShell.setText("设置检查依据及过滤选项");
		super.configureShell(newShell);
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed size in pixels: 400 wide, 370 high.
		return new Point(400, 370);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
	protected void okPressed() {
		// A new map each time; the seven keys are matName, matSpec, matUnit, matPrice, matContent,
		// filterMain and filterJG.
		map = new HashMap<String,Boolean>();
		map.put("matName", matNameBtn.getSelection());
		map.put("matSpec", matSpecBtn.getSelection());
		map.put("matUnit", matUnitBtn.getSelection());
		map.put("matPrice", matPriceBtn.getSelection());
		map.put("matContent", matContentBtn.getSelection());
		
		map.put("filterMain", filterMainBtn.getSelection());
		map.put("filterJG", filterJGBtn.getSelection());
		// Only the five basis buttons count here; the two filter buttons may all be off.
		if (!matNameBtn.getSelection() && !matSpecBtn.getSelection()&&!matUnitBtn.getSelection()&&!matPriceBtn.getSelection()&&!matContentBtn.getSelection()) {
			DialogAssistant.openInfomation("材料名称\\规格\\单位\\单价\\配合比组成检查依据请至少选择一项。");
			// Returning before super keeps the dialog open, but the map built above is already
			// stored, so getMap shows these choices.
			return;
		}
		super.okPressed();
	}

	/**
	 * Replaces the standard bar with the one CommonDialog builds, which calls
	 * createCustomButtonForButtonBar for the extra controls.
	 */
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		createButtonComposite(parent);
	}
	
	private void createButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, 2);
		GridLayout glComposite = new GridLayout(5, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both items carry only an icon and a tooltip, with empty text.
		ToolItem tiSelectAll = WidgetFactory.createToolItem(toolBar, "",ShareIcons.getIcons("全选.png"), addSelAllListener());
		tiSelectAll.setToolTipText("全选");
		ToolItem tiUnSelectAll = WidgetFactory.createToolItem(toolBar, "",ShareIcons.getIcons("全不选.png"), addSelNoneListener());
		tiUnSelectAll.setToolTipText("全不选");
	}
	
	private SelectionListener addSelNoneListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(false);
			}
		};
	}

	private SelectionListener addSelAllListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(true);
			}
		};
	}

	/**
	 * Touches just the five basis buttons; for example select-all after clearing them ticks all
	 * five and leaves the two filter buttons as they were.
	 */
	private void setAllChecked(boolean checked) {
		matNameBtn.setSelection(checked);
		matSpecBtn.setSelection(checked);
		matUnitBtn.setSelection(checked);
		matPriceBtn.setSelection(checked);
		matContentBtn.setSelection(checked);
	}

	/**
	 * Null if OK was never pressed, such as after Cancel.
	 */
	public Map<String, Boolean> getMap() {
		return map;
	}

	public void setMap(Map<String, Boolean> map) {
		this.map = map;
	}
	
}
