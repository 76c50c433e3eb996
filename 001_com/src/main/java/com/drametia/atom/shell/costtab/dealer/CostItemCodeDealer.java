/*
 * Applies a cost code typed by the user to a flat calculated item and tells the table viewer
 * whether to refresh. The input is filtered and resolved through CostItemCodeCtrl. System function
 * keywords, empty input and unusable codes are rejected with a message and NONE. An accepted code
 * is renamed across the tab, the project is recalculated and observers are notified. The tab is
 * then checked for cycles with a sorter from CodeSorterCreator, and on a cycle the saved
 * expressions and the old code are restored.
 */
package com.drametia.atom.shell.costtab.dealer;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.QuotaFlatCostTabMainComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**此类用于处理费用代码的设置/代码与名称联动后刷新表格/循环引用。
 */
public class CostItemCodeDealer {
	
	private FlatCostTabMainComposite composite;
	private CostItemCodeCtrl codeCtrl;
	private FlatCostTabCtrl costTabCtrl;
	
	public CostItemCodeDealer(FlatCostTabMainComposite composite,CostItemCodeCtrl codeCtrl,FlatCostTabCtrl costTabCtrl) {
		this.composite = composite;
		this.codeCtrl = codeCtrl;
		this.costTabCtrl = costTabCtrl;
	}
	
	/**
	 * Returns TABLE only after a rename that passes the cycle check; every other path returns
	 * NONE.
	 */
	public AbstractDataViewer.RefreshType setCodeValue(FlatCalcCostItem item, String value) {
		String srcValue = value;
		value = codeCtrl.codeFillter(value);
		// An unchanged, non-empty code needs no work.
		if (value.equals(item.getCode()) && !StringUtil.isStringEmptyOrNull(item.getCode()))
			return AbstractDataViewer.RefreshType.NONE;
		
		//根据输入获取真实费用代码
		String code = codeCtrl.getCodeByInput(item, value);
		if(isFunctionCode(codeCtrl, code)){//代码与系统函数关键字重名的处理
			return AbstractDataViewer.RefreshType.NONE;//返回NONE，不刷新表格
		}
		
		// Empty filtered input is rejected only when the item already has a code. The message
		// quotes the raw input with each & doubled, so SWT does not read it as a mnemonic marker.
		if ("".equals(value) && !StringUtil.isStringEmptyOrNull(item.getCode())){
			String msg = "费用代码不能为空！";
			if(!StringUtil.isStringEmptyOrNull(srcValue))
				msg = MessageFormat.format("{0}为非法费用代码，请输入另一费用代码！", srcValue.replaceAll("&", "&&"));
			DialogAssistant.openInfomation(msg);
			if (composite != null)composite.setFocus();
			return AbstractDataViewer.RefreshType.NONE;
		}else if (code != null && !code.equals(item.getCode())) {
			String oldCode = item.getCode();
			// The expressions are kept before the rename: renaming back would also turn the
			// references that already read the new code into the old one.
			List<BaseItem> rows = costTabCtrl.getFlatCostTab().getChildren();
			// Snapshot of every row's expression, index-aligned with rows; the cast requires each
			// child to be a FlatCalcCostItem.
			List<String> oldExprs = new ArrayList<String>();
			for (BaseItem row : rows)
				oldExprs.add(((FlatCalcCostItem) row).getBaseExpression());
			if(!StringUtil.sameStr(item.getCode(), code)){
				// References to the old code are rewritten across the tab and committed before the
				// item itself takes the new code, and the root is then recalculated as a Project.
				costTabCtrl.renameItemCode(item.getCode(), code);
				costTabCtrl.apply();
				item.setCode(code);
				((Project)item.getRoot()).calc();
				if(composite != null && composite.getObserverContainer() != null){
					composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
				}
			}else{
				item.setCode(code);
			}
			
			//验证是否产生循环引用
			if (!checkCostTabRecycle(new CodeSorterCreator().createSort(item.getOwnerCostTab(),false))){
				DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
				// The expressions are restored by index, which relies on the rows keeping the
				// order they had when the snapshot was taken.
				for (int i = 0; i < rows.size(); i++)
					((FlatCalcCostItem) rows.get(i)).setBaseExpression(oldExprs.get(i));
				item.setCode(oldCode);
				((Project)item.getRoot()).calc();
				if(composite != null && composite.getObserverContainer() != null){
					composite.getObserverContainer().getQuotaCostTabObservers().updateObservers();
				}
				if (composite != null)
					composite.setFocus();
				return AbstractDataViewer.RefreshType.NONE;
			}
			//定额取费表界面切换按钮状态
			if (composite instanceof QuotaFlatCostTabMainComposite){
				QuotaFlatCostTabMainComposite cmp = (QuotaFlatCostTabMainComposite) composite;
				cmp.switchButton(true);
			}			
			
			return AbstractDataViewer.RefreshType.TABLE;
		}else{
			DialogAssistant.openInfomation("存在相同的费用代码，请输入另一费用代码！");
			if (composite != null)
				composite.setFocus();
			return AbstractDataViewer.RefreshType.NONE;
		}
	}
	
	private boolean isFunctionCode(CostItemCodeCtrl codeCtrl, String code) {
		if(codeCtrl.isFunctionStr(code)){
			DialogAssistant.openInfomation(MessageFormat.format("{0}为系统函数关键字，请输入另一费用代码！", code));
			if(composite != null)
				composite.setFocus();
			return true;
		}
		return false;
	}

	private boolean checkCostTabRecycle(CodeSorter codeSorter) {
		return codeSorter.checkCostTab();
	}
}
