/*
 * Converts a tax-inclusive material price into a pre-tax price and, on OK, writes both prices into
 * the Material passed in. The dialog area is built in two steps: a row of radio buttons, one per
 * item of the Option, and then the price fields. Typing a price or picking a radio calls
 * doCalcAction, which multiplies the price by the coefficient getCoef returns for the shared field
 * currentType. okPressed parses both text fields into the material before closing.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CalcTaxDialog extends CommonDialog {
	private Material material;
	/**
	 * Compared by getCoef against the selected item's name, so only an option item whose name
	 * equals this exact text gets the 0.96 coefficient; CL_L works the same way for 0.88.
	 */
	private String CL_S = "砂、土、石材、砖瓦、石灰以及水泥";
	private String CL_L = "粮食、农产品";
	private HText txtPrice;
	private HText txtTax;
	
	/**
	 * setSelection on the first radio does not fire a selection event, so createUpComposite sets
	 * this to the first item's name; the default only applies when there are no items.
	 */
	private String currentType = CL_S;
	private Option option;
	
	public CalcTaxDialog(Shell parentShell, Material material, Option option) {
		super(parentShell);
		this.material = material;
		this.option = option;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createUpComposite(composite);
		createBottomComposite(composite);
		return composite;
	}

	private void createUpComposite(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=3;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		List<OptionItem> items = option.getOptionItemList();
		// With no items no radio is created and currentType keeps its CL_S default, so prices are
		// multiplied by 0.96.
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		HButton btnSelected = null;

		for (OptionItem item : items) {
			if (btnSelected == null) {
				btnSelected = WidgetFactory.createRadioButton(container, item.getName(), getSelectionaAdapter(item.getName()), false);
			}
			else {
				WidgetFactory.createRadioButton(container, item.getName(), getSelectionaAdapter(item.getName()), false);
			}
		}
		// btnSelected cannot be null here, because the early return above guarantees at least one
		// item and the first loop pass assigns it.
		btnSelected.setSelection(true);
		currentType = items.get(0).getName();
	}
	
	private void createBottomComposite(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=4;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		HLabel lbl = new HLabel(container, SWT.NONE);
		lbl.setText("含税价格");
		txtPrice = WidgetFactory.createText(container, "", SWT.BORDER | SWT.RIGHT);
		EventUtil.addDigitKeyListener(txtPrice);
		// Recalculates on every change, so the pre-tax field follows each keystroke.
		txtPrice.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				CalcTaxDialog.this.doCalcAction();
			}
		});
		txtPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("不税价格");
		txtTax = WidgetFactory.createText(container, "", SWT.BORDER | SWT.RIGHT);
		// Read-only, so its text only ever comes from doCalcAction, and okPressed saves that
		// computed value as the pre-tax price.
		txtTax.setEditable(false);
		txtTax.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	

	protected void okPressed() {
		String beforePrice = StringUtil.null2Str0(txtTax.getText());
		String afterPrice = StringUtil.null2Str0(txtPrice.getText());
		// Both texts pass through null2Str0 before Double.valueOf; any text that still does not
		// parse as a number throws NumberFormatException here, before super.okPressed, so the
		// dialog stays open.
		material.setBeforeTaxPrice(Double.valueOf(beforePrice));
		material.setAfterTaxPrice(Double.valueOf(afterPrice));
		super.okPressed();
	}
	
	protected void doCalcAction() {
		String price = txtPrice.getText();
		String result = "";
		// An empty price clears the pre-tax field instead of showing a value.
		if (!StringUtil.isStringEmptyOrNull(price)) {
			// The product is rounded by FuncMath.roundFloatTo with -5 before it is shown; for
			// example 100 under the CL_L category gives 100 × 0.88 = 88 before rounding.
			String str = StringUtil.null2Str0(FuncMath.roundFloatTo(Double.valueOf(price.toString()) * getCoef(currentType), -5));
			result = str;
		}
		txtTax.setText(result);
	}
	
	// Coefficient from tax-inclusive to pre-tax price for the material category
	private double getCoef(String type) {
		if (StringUtil.sameStr(type, CL_S)) {
			return 0.96;
		}
		else if (StringUtil.sameStr(type, CL_L)) {
			return 0.88;
		}
		else {
			return 0.85;
		}
	}
	
	/**
	 * Each radio captures its own item name, so selecting it switches currentType and immediately
	 * recomputes with the new coefficient.
	 */
	private SelectionAdapter getSelectionaAdapter(final String type) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				currentType = type;
				doCalcAction();
			}
		};
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("计算材料税前价格");
	}
	@Override
	protected Point getInitialSize() {
		return new Point(420, 180);
	}
}
