/*
 * Builds the variant whose reference price depends only on the control price B. The part of B that
 * excludes the inherited zlje, zygc and, in the non-XM case, jgcl amounts is lowered by the
 * percentage K, and those amounts are then added back. There is no A or C here, and isFirst
 * reports false. The listener, calc, initData and saveProjectBidModel steps follow the same
 * model-to-widget flow as the first variant.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class SecondCalcAreaContentComposite extends AbstractCalcContentComposite {
	
	private HNumberTextEx secondBText; 
	private HNumberTextEx secondResultText;
	private HNumberTextEx secondKText;
	
	public SecondCalcAreaContentComposite(Composite parent, int style, Project project) {
		super(parent, style, project);
	}

	@Override
	protected void createMiddleArea(Group group) {

		secondBText = createLabelWithText(group, "B值(招标控制价):", "请输入招标控制价");
		// Prefills B from the project total. initData sets the field again from the model's stored
		// B.
		secondBText.setTextWithNull2Str(String.valueOf(project.getTotal()));
		// Reuses the base-class B listener, so leaving the field can update the model and
		// recalculate.
		addListenerFirstBTextNumberText(secondBText);

		secondKText = createLabelWithText(group, "K值:", "百分数");
		secondKText.setToolTipText("百分数");

		addListenerPercentNumberText(secondKText);

		createCommonArea(group);
		
		secondResultText = createLabelWithText(group, "评标基准价:","评标基准价:");
		secondResultText.setEditable(false);

		createApplyBtn(group);
	}
	
	@Override
	protected void applyProjectValue() {
		super.applyProjectValue();
		
		Double total = project.getProjectTotal();
		// A missing project total is treated as 0, which shows as blank.
		total = total == null ? 0.0 : total;
		
		total = FuncMath.roundFloatTo(total,-2);
		secondBText.setTextWithNull2Str(StringUtil.formatDoubleValue(total));

		// Stores B and recalculates only when validateText accepts it.
		if(validateText(secondBText, projectBidModel.getbValue())){ 
			projectBidModel.setbValue(secondBText.getValue());
			calc();
		}
	}
	
	@Override
	protected boolean isFirst() {
		return false;
	}

	@Override
	protected double calc() {
		
		// isXM is inherited and chooses the formula that leaves jgcl out.
		if(isXM){
			result = calcSecondXM();
		}else{
			result = calcSecondFJ();
		}
		
		secondResultText.setTextWithNull2Str(StringUtil.formatDoubleValue(result));
			
		return result;
	}

	// B 扣除 zlje、zygc、jgcl 后按 K 下浮，再加回这三项
	private double calcSecondFJ() {
		double bValue = secondBText.getValue();
		// K is a percent, so 10 becomes 0.1.
		double kValue = secondKText.getValue() / 100;
		
		double zlje = zljeText.getValue();
		double zygc = zygcText.getValue();
		double jgcl = jgclText.getValue();
		
		// Example: B=200, K=10, zlje=20, zygc=10, jgcl=10 gives (200-40)*0.9 + 40 = 184.
		double result = ( (bValue - zlje - zygc - jgcl) * (1-kValue) ) + zlje + zygc + jgcl;
		return FuncMath.roundFloatTo(result,0);
	}
	
	// B 扣除 zlje、zygc 后按 K 下浮，再加回这两项
	private double calcSecondXM() {
		double bValue = secondBText.getValue();
		double kValue = secondKText.getValue() / 100;
		
		double zlje = zljeText.getValue();
		double zygc = zygcText.getValue();
		
		// Example: B=200, K=10, zlje=20, zygc=10 gives (200-30)*0.9 + 30 = 183.
		double result = (bValue - zlje - zygc )*(1 - kValue) + zlje + zygc;
		return FuncMath.roundFloatTo(result,0);
	}
	
	@Override
	public String validate() {
		List<String> names = new ArrayList<String>();
		
		// Only K is checked: it must be non-blank and numeric. An empty return string means the
		// input is valid.
		if (secondKText != null && (StringUtil.isEmpty(secondKText.getText().trim()) || !NumberUtil.isDouble(secondKText.getText().trim())))
			names.add("'K值(百分数)' ");
		
		
		if (CollectionUtil.isEmpty(names))
			return "";
		
		return StringUtil.join(names, ",") + "值不能为空";
	}
	
	@Override
	public void saveProjectBidModel() {
		
		super.saveProjectBidModel();
		
		// Only B and K belong to this variant, so no A or C is written.
		projectBidModel.setbValue(secondBText.getValue());
		projectBidModel.setkValue(secondKText.getValue());
	}
	
	@Override
	protected void initData() {
		
		super.initData();
		
		secondBText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getbValue()));
		secondKText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getkValue()));
		
		// Recalculates so the result field matches the loaded values.
		calc();
	}
}
