/*
 * Builds the input panel for a bid reference price that blends the average bid price A with the
 * control price B under a weight C, where B is first lowered by the percentage K. Only the part of
 * B that excludes the inherited zlje, zygc and, in the non-XM case, jgcl amounts is lowered. Focus
 * and selection listeners write each changed input into projectBidModel and then call calc, which
 * shows the result in a read-only field. initData copies the model into the widgets and
 * recalculates. saveProjectBidModel writes the widget values back into the model.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class FirstCalcAreaContentComposite extends AbstractCalcContentComposite {

	private CCombo cCombo;

	private HNumberTextEx firstAText;
	private HNumberTextEx firstBText; 
	private HNumberTextEx fitstResultText;
	private HNumberTextEx fitstKText; 
	
	/**
	 * Fixed weight choices shared by every instance. They fill the combo, and initData looks the
	 * stored C up in this list, so a stored value not written exactly like an entry falls back to
	 * the first entry.
	 */
	private static List<String> items = CollectionUtil.createList("0","0.4","0.45","0.5","0.55","0.6");	

	public FirstCalcAreaContentComposite(Composite parent, int style, Project project) {
		super(parent, style, project);
	}

	@Override
	protected void createMiddleArea(Group group) {

		firstAText = createLabelWithText(group, "A值(投标价算术平均值):", "请输入投标价算术平均值");
		addListenerFirstATextNumberText(firstAText);

		firstBText = createLabelWithText(group, "B值(招标控制价):", "请输入招标控制价");
		addListenerFirstBTextNumberText(firstBText);

		Label cLabel = createLabel(group, "C值(权重):");
		
		GridDataFactory.fillDefaults().applyTo(cLabel);
		// Being read-only limits C to the listed strings, which the formulas parse with
		// Double.valueOf.
		cCombo = new CCombo(group, SWT.BORDER | SWT.READ_ONLY );
		cCombo.setItems(items.toArray(new String[0]));

		GridDataFactory.fillDefaults().grab(true, false).applyTo(cCombo);
		
		addComboListener(cCombo);

		fitstKText = createLabelWithText(group, "K值:", "百分数");
		fitstKText.setToolTipText("百分数");

		addListenerPercentNumberText(fitstKText);
		
		createCommonArea(group);
		
		// Read-only because only calc writes the reference price here.
		fitstResultText = createLabelWithText(group, "评标基准价:","评标基准价:");
		fitstResultText.setEditable(false);

		createApplyBtn(group);
	}
	
	@Override
	protected void applyProjectValue() {
		super.applyProjectValue();
		
		Double total = project.getProjectTotal();
		// A missing project total is treated as 0, which setTextWithNull2Str then shows as a blank
		// field.
		total = total == null ? 0.0 : total;
		
		total = FuncMath.roundFloatTo(total,-2);
		firstBText.setTextWithNull2Str(StringUtil.formatDoubleValue(total));

		// The model and the result change only when the base-class validateText accepts the new B.
		if(validateText(firstBText, projectBidModel.getbValue())){ 
			projectBidModel.setbValue(firstBText.getValue());
			calc();
		}
	}

	private void addComboListener(CCombo cCombo) {

		cCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				String cValue = cCombo.getText();
				// Reselecting the current weight returns early and causes no recalculation.
				if (StringUtil.sameStr(cValue, projectBidModel.getcValue())) {
					return;
				}
				projectBidModel.setcValue(cValue);
				
				calc();
			}
		});
		
		cCombo.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {
				if(e.detail == SWT.TRAVERSE_RETURN){
					// Turns Enter into a move to the next control, so the user can step through
					// the form with Enter.
					e.detail =  SWT.TRAVERSE_TAB_NEXT;
					e.doit = true;
				}
			}
		});
		
	}

	
	/**
	 * Attaches the focus-lost handling for A. Empty text counts as 0. A value equal to the stored
	 * A returns early. Otherwise validateText decides whether A is stored and calc runs.
	 */
	protected void addListenerFirstATextNumberText(final HNumberTextEx numberText){
		
		numberText.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {

				String text = numberText.getText();
				if(StringUtil.isEmpty(text)){
					text = "0";
				}
				
				if(NumberUtil.isDouble(text) && projectBidModel.getaValue() == Double.valueOf(text)){
					return;
				}
				
				if(validateText(numberText, projectBidModel.getaValue())){
					projectBidModel.setaValue(numberText.getValue());
					calc();
				}
			}
		});
	}
	
	@Override
	protected boolean isFirst() {
		return true;
	}
	
	@Override
	protected double calc() {
		
		// isXM is inherited and chooses the formula that leaves jgcl out.
		if(isXM){
			result = calcFirstXM();
		}else{
			result = calcFirstFJ();
		}
		
		fitstResultText.setTextWithNull2Str(StringUtil.formatDoubleValue(result));
			
		return result;
	}
	
	// A*C + (B 扣除 zlje、zygc、jgcl 后按 K 下浮，再加回这三项)*(1-C)
	private double calcFirstFJ() {
		double aValue = firstAText.getValue();
		double bValue = firstBText.getValue();
		// Throws if the combo has no selection, since an empty string does not parse; initData
		// always selects an entry.
		double cValue = Double.valueOf(cCombo.getText().trim());
		// K is entered as a percent, so 10 becomes 0.1.
		double kValue = fitstKText.getValue() / 100;
		
		double zlje = zljeText.getValue();
		double zygc = zygcText.getValue();
		double jgcl = jgclText.getValue();
		
		// Example: A=100, B=200, C=0.5, K=10, zlje=20, zygc=10, jgcl=10 gives (200-40)*0.9+40 =
		// 184, then 100*0.5 + 184*0.5 = 142.
		double result = aValue * cValue + ( ((bValue - zlje - zygc - jgcl) * (1-kValue) ) + zlje + zygc + jgcl ) * (1- cValue);
		return FuncMath.roundFloatTo(result,0);
	}
	
	// A*C + (B 扣除 zlje、zygc 后按 K 下浮，再加回这两项)*(1-C)
	private double calcFirstXM() {
		double aValue = firstAText.getValue();
		double bValue = firstBText.getValue();
		double cValue = Double.valueOf(cCombo.getText().trim());
		double kValue = fitstKText.getValue() / 100;
		
		double zlje = zljeText.getValue();
		double zygc = zygcText.getValue();
		
		// Example: A=100, B=200, C=0.5, K=10, zlje=20, zygc=10 gives (170*0.9+30)*0.5 + 50 = 141.5
		// before rounding.
		double result = aValue * cValue + ( (bValue - zlje - zygc )*(1 - kValue) + zlje + zygc ) * (1- cValue);
		return FuncMath.roundFloatTo(result,0);
	}
	
	@Override
	public String validate() {
		List<String> names = new ArrayList<String>();
		
		// Only K is checked: it must be non-blank and numeric. An empty return string means no
		// errors.
		if (fitstKText != null && (StringUtil.isEmpty(fitstKText.getText().trim()) || !NumberUtil.isDouble(fitstKText.getText().trim())))
			names.add("'K值(百分数)' ");
		
		if (CollectionUtil.isEmpty(names))
			return "";
		
		return StringUtil.join(names, ",") + "值不能为空";
	}
	
	@Override
	public void saveProjectBidModel() {
		
		super.saveProjectBidModel();
		
		projectBidModel.setaValue(firstAText.getValue());
		projectBidModel.setbValue(firstBText.getValue());
		// C is stored as the text shown in the combo, which keeps it matchable against items in
		// initData.
		projectBidModel.setcValue(cCombo.getText());
		projectBidModel.setkValue(fitstKText.getValue());
	}
	
	@Override
	protected void initData() {
		
		super.initData();
		
		firstAText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getaValue()));
		firstBText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getbValue()));
		
		int index = items.indexOf(projectBidModel.getcValue());
		// For example, a stored "0.50" does not match "0.5", so index 0 ("0") is selected.
		cCombo.select(index == -1 ? 0 : index);
		
		fitstKText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getkValue()));
		
		// Recalculates so the result field matches the values just loaded.
		calc();
	}
}
