/*
 * Static helpers shared by the quota-detail widgets. Some ask whether a quota has standard,
 * concrete or auto adjustments, using a global set, ConcreteAssistant or IQuotaService. Others map
 * operator tool items to and from ASCII symbols, clear input widgets recursively, build a change
 * description, or rebuild a batch expression. The service is created once, when the class loads.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.BatchAdjust;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class QuotaDetailUtil {
	private static IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

	/**
	 * 定额换算输入框数字输入相关，排除特殊字符
	 * @return
	 */
	public static KeyAdapter buildNumberInputAdapter() {
		// Returns a new adapter on every call; each key press is handed to EventUtil.inputDigit.
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				EventUtil.inputDigit(e);
			}
		};
	}

	/**
	 * 判断此行定额是否存在标准换算
	 * @return
	 */
	public static boolean hasStdAdj(Quota quota) {
		if (quota == null) return false;
		String code = quota.getInnerCode();
		// The lookup key joins the quota definition and the inner code with '|', for example "D1"
		// and "001" give "D1|001".
		code = new StringBuilder().append(quota.getQuotaDef()).append("|").append(code).toString();
		return GlobalParams.getStdAdjustSet().contains(code);
	}
	
	/**
	 * 判断此行定额是否存在混凝土换算
	 * @return
	 */
	public static boolean hasConcrateAdj(Quota quota){
		return ConcreteAssistant.hasConcreteMaterial(quota);
	}

	/**
	 * 判断此行定额是否存在自动换算
	 * @return
	 */
	public static boolean hasAutoAdj(Quota quota) {
		if (quota == null) return false;
		// Runs the same service query as getAutoAdjust on every call; it returns false on a null
		// quota or an empty result.
		List<AutoAdjustDataModel> adjusts = quotaService.getAutoAdjust(quota.getQuotaDef(), quota.getCode());
		return !CollectionUtil.isEmpty(adjusts);
	}
	
	/***
	 * 查询定额的详细内容
	 */
	public static QuotaDataModel queryQuotaDetail(String specCode, String code) {
		return quotaService.queryQuotaDetail(specCode, code);
	}
	
	/**
	 * Unlike hasAutoAdj this does not check for null, so quota must not be null.
	 */
	public static List<AutoAdjustDataModel> getAutoAdjust(Quota quota){
		return quotaService.getAutoAdjust(quota.getQuotaDef(), quota.getCode());
	}
	
	/****
	 * 获取选中的操作符
	 * @return
	 */
	public static String getOperator(ToolBar toolBar){
		ToolItem[] toolItems = toolBar.getItems();
		// The first selected item whose text is one of the four full-width operator symbols
		// decides the result; a selected item with any other text is passed over, and "" means
		// none matched.
		for (ToolItem toolItem : toolItems) {
			if (toolItem.getSelection() ) {
				if (StringUtil.sameStr("＋", toolItem.getText())) return "+";
				if (StringUtil.sameStr(toolItem.getText(), "－")) return "-";
				if (StringUtil.sameStr(toolItem.getText(), "×")) return "*";
				if (StringUtil.sameStr(toolItem.getText(), "÷")) return "/";
			}
		}
		return "";
	}
	
	/**
	 * 清除 container子控件 中的文本框内容
	 * @param container
	 */
	public static  void  clearCompositeTxt(Composite  container) {
		Control[] controls = container.getChildren();
		for (Control control : controls) {
			// Combo is tested before Composite because Combo is itself a Composite and would
			// otherwise be recursed into rather than cleared.
			if (control instanceof Text) {
				Text txt = (Text) control;
				txt.setText("");
			}else if(control instanceof Combo) {
				Combo cbo = (Combo) control;
				cbo.setText("");
			}else if(control instanceof Composite) {
				Composite composite = (Composite) control;
				// Nested composites are cleared depth-first, so every Text and Combo at any depth
				// is emptied.
				clearCompositeTxt(composite);
			}
		}
 	}
	/****
	 * 根据自定义换算设置符号
	 * @param toolBar 
	 * @param operator
	 */
	public static void setSelectOperator(ToolBar toolBar,String operator){
		ToolItem[] toolItms = toolBar.getItems();
		if(CollectionUtil.isEmpty(toolItms)) return;
		// Both ASCII and full-width forms of the operator are accepted. Each operator item is
		// selected or deselected, so "*" selects "×" and clears the other three. Items with other
		// texts are left alone.
		for (ToolItem toolItem : toolItms) {
			if (StringUtil.sameStr("＋", toolItem.getText()) ) {
				boolean isSelection= StringUtil.sameStr("+", operator)||StringUtil.sameStr("＋", operator);
				toolItem.setSelection(isSelection);
			}
			if (StringUtil.sameStr(toolItem.getText(), "－")) {
				boolean isSelection= StringUtil.sameStr("-", operator)||StringUtil.sameStr("－", operator);
				toolItem.setSelection(isSelection);
			}
			if (StringUtil.sameStr(toolItem.getText(), "×")) {
				boolean isSelection= StringUtil.sameStr("*", operator)||StringUtil.sameStr("×", operator);
				toolItem.setSelection(isSelection);
			}
			if (StringUtil.sameStr(toolItem.getText(), "÷")) {
				boolean isSelection= StringUtil.sameStr("/", operator)||StringUtil.sameStr("÷", operator);
				toolItem.setSelection(isSelection);
			}
		}
	}

	public static String getDescription(String adjExpr, Quota quota) {
		// The quota's root must be a Project, because its material list is needed to render the
		// expression for display.
		return new StringBuilder().append("修改定额换算：").append(QuotaAdjustDealer.getAllDisplayAdjExpr(adjExpr, ((Project) quota.getRoot()).getMaterialList(), quota)).toString();
	}
	
	
	/**
	 * 判断是不是自定义定额
	 * @param quota
	 * @return
	 */
	public static boolean isSdCustQuota(Quota quota) {
		if(quota==null){
			return false;
		}
		// A quota with an empty definition counts as custom; a null quota does not.
		return StringUtil.isEmpty(quota.getQuotaDef());
	}
	
	/**
	 * 判断quota是否具有批量换算,并通过修改定额换算的子项批量换算变为定额换算
	 * @param adjExpr
	 * @param currentAdjust
	 */
	public static String replaceAdjust(String adjExpr ,AbstractAdjust currentAdjust ) {
		if(currentAdjust==null||currentAdjust.getOwner()==null){
			return adjExpr;
		}
		AbstractAdjust owner = currentAdjust.getOwner();
		// Only a batch owner changes the expression; any other owner, or none, returns adjExpr
		// unchanged.
		if(owner instanceof BatchAdjust){
			int replaceIndex=-1;
			BatchAdjust batchAdjust = (BatchAdjust)owner;
			List<AbstractAdjust> adjustModels = batchAdjust.getAdjustModels();
			for (int index = 0; index < adjustModels.size(); index++) {
				final AbstractAdjust adjust = adjustModels.get(index);
				// The child is found by identity, not equals. If it is absent, -1 is passed to
				// toExpr.
				if (adjust == currentAdjust){
					replaceIndex=index;
					break;
				}
				
			}
			adjExpr =batchAdjust.toExpr(adjExpr,replaceIndex);
		}
		return adjExpr;
	}

	

}
