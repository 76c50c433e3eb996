/*
 * Handles edits to the material columns of a grid of quota rows (Content). setValue picks a path
 * by field name: market price edits go through setPriceValue, and name, spec and unit edits go
 * through setOtherValue. Each path applies the edit at project or quota scope, applies it to a
 * range chosen in a dialog, or replaces the material with a same-name one. The changes themselves
 * are handed to ModifyContentHandler and the ModifyMaterialHandler it supplies. A path that
 * returns true makes setValue notify the quota-convert observers; canEdit refuses edits on locked
 * materials, and getCellEditor gives the unit column a combo editor.
 */
package com.drametia.atom.shell.project.precision.editingsupport;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.quotaconv.MaterialWithSameNameDialog;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.quotaconv.ModifyMaterialPropDialog;
import com.drametia.atom.shell.quotaconv.content.ContentTableCompositeCtrl;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class MainPropertyEditingSupport extends MaterialEditingSupport {
	/**
	 * Created on the first calcUnit request and then reused; its items are reloaded on every
	 * request.
	 */
	private ComboBoxTextCellEditor comboUnits;
	private IRefreshable handler;

	/** 材料处理处理者 */
	private ModifyMaterialHandler mateHandler;
	/** 与材料处理相关的内容 */
	private ModifyContentHandler contentHandler;
	
	/**
	 * Maps the three text columns to the property keys passed to modifyMatePropInPrj and
	 * MaterialModifyInfo; any other field name maps to null.
	 */
	private Map<String, String> proMap = new HashMap<String, String>();
	
	public MainPropertyEditingSupport(GridTreeViewer gridViewer, String fieldName, Map<Class<?>, AbstractDataViewer> models, ContentTableCompositeCtrl ctrl, Quota quota) {
		super(gridViewer, fieldName, models, ctrl, quota);
		proMap.put("name", "mc");
		proMap.put("mspec", "gg");
		proMap.put("calcUnit", "dw");
		contentHandler = new ModifyContentHandler();
		// The material handler comes from contentHandler, so contentHandler has to be built first.
		mateHandler = contentHandler.getMateHandler();
	}

	/** 是定额人材机 */
	private boolean isQuotaRGFMaterial(Material mate) {
		// Asks the Content data viewer when it is a ContentDataViewer, and falls back to the
		// material's own flag otherwise.
		AbstractDataViewer dataViewer = this.getDataViewer(Content.class);
		if (dataViewer instanceof ContentDataViewer) {
			return ((ContentDataViewer) dataViewer).isQuotaRGFMaterial(mate);
		}
		else {
			return mate.isQuotaRGFMaterial();
		}
	}

	@Override
	public void setValue(Object element, Object value) {
		String property = getFieldName();
		// String.valueOf turns a null value into the text "null", which is what reaches
		// checkValue.
		String newValue = String.valueOf(value);
		boolean needRefresh = false;
		// 网格中部分列数据修改的限制
		if (!mateHandler.checkValue(element, newValue, this.getFieldName())) {
			if (element instanceof GridItemCreator && element != null) {
				AbstractDataViewer dataViewer = this.getDataViewer(element.getClass());
				if (null != dataViewer) {
					dataViewer.setFieldValue(element, property, newValue);
				}
			}
			return;
		}

		// Every element that passes the check is handled as a Content row from here on.
		Content content = (Content) element;
		if ("marketPrice".equals(property)) {
			// 定额人材机
			if (content.getMaterial().isQuotaRGFMaterial()) {
				return;
			}
			
			needRefresh = setPriceValue(content, newValue);
		}
		else if ("name".equals(property) || "mspec".equals(property) || "calcUnit".equals(property)) {
			needRefresh = setOtherValue(content, newValue);
		}

		// Stays false when a dialog is cancelled, a confirmation is declined, the expression is
		// invalid or the field is not one of the four handled columns.
		if (needRefresh) {
			// 通知其它的控件做出数据更新
			parent.getObserverContainerControl().getQuotaConvertObservers().updateObservers();
		}
	}

	private boolean setOtherValue(Content content, String newValue) {
		// This setting decides whether same-name materials trigger a selection dialog instead of a
		// direct change.
		boolean isOpenDialog = CostItemUtil.isAutoPopSameMate();
		Material mate = content.getMaterial();
		String property = getFieldName();
		// Same-name materials are looked up by this key. It is the trimmed current name, or the
		// untrimmed new value when the name itself is edited: editing the spec of "Pipe " searches
		// "Pipe", while renaming it to "Tube" searches "Tube".
		String name = mate.getName().trim();
		if (property.equals("name")) {
			name = newValue;
		}

		// GJ materials skip the same-name lookup and are changed across the whole project at once.
		if (MaterialUtil.isGJMaterial(mate)) {// 构件材料直接在项目中修改属性
			doModifyMateProInPrj(mate, property, newValue);
			return true;
		}

		// 显示的所有相同名称的材料（名称修改后）
		List<Material> sameNameMaterials = ctrl.getMaterialsByName(name);
		// The quota's row with the same code is passed in so the handler can drop entries from the
		// same-name list.
		Content selContent = ctrl.searchContentInQuota(mate.getCode());
		// 移除无用的材料
		mateHandler.removeUselessMaterial(sameNameMaterials, selContent);

		// 主材代码是否需要修改
		if (mateHandler.needsChangeCode(mate, property)) {
			if (isOpenDialog && !CollectionUtil.isEmpty(sameNameMaterials)) {
				return openSelectMateDialog(content, sameNameMaterials, newValue, Boolean.TRUE);
			}
			else {
				doModifyMatePropInQuota(content, newValue, false);
				return true;
			}
		}
		else {
			if (isOpenDialog && !CollectionUtil.isEmpty(sameNameMaterials)) {
				return openSelectMateDialog(content, sameNameMaterials, newValue, Boolean.FALSE);
			}
			else if (mate.getObserverList().size() <= 1) {
				doModifyMateProInPrj(mate, property, newValue);
				return true;
			}

			// 更新其他的属性
			doModifyMate(content, mate, newValue, false, ApplyRange.QUOTA);
			return true;
		}
	}

	/**
	 * 打开选择提示材料信息的对话框
	 * 
	 * @return true 更新了材料
	 */
	private boolean openSelectMateDialog(Content content, List<Material> sameNameMaterials, String newValue, boolean needsChangeCode) {
		MaterialWithSameNameDialog dialog = new MaterialWithSameNameDialog(parent.getShell(), content, sameNameMaterials);
		// A cancelled dialog returns false, so setValue sends no observer update.
		if (dialog.open() != Dialog.OK) {
			return false;
		}

		Material mate = content.getMaterial();
		Object result = dialog.getResult();
		// Read before the branches so that both replacement and range application honour the
		// dialog's choice.
		boolean changeBCPMate = dialog.isAppToBCP();
		if (result instanceof Material) {// 替换材料
			Material newMate = (Material) result;
			replaceMateIncludeBCP(content, mate, newMate, changeBCPMate);
			return true;
		}
		else if (result instanceof ApplyRange) {
			// 否则是指定应用范围
			if (needsChangeCode) {
				doModifyMatePropInQuota(content, newValue, changeBCPMate);
			}
			else {
				doModifyMate(content, mate, newValue, changeBCPMate, result);
			}
			return true;
		}
		else {
			return false;
		}
	}

	// =====================MateUnitPrice Beg
	/**
	 * @return true 是正确的价格，并且完成价格的更新
	 */
	private boolean setPriceValue(Content content, String newValue) {
		// Text that the handler rejects as an expression leaves the material untouched.
		if (!mateHandler.isExpok(newValue)) {
			return false;
		}
		// The text is evaluated as an expression and rounded to five decimals, so a result of
		// 3.3333333 is stored as "3.33333".
		double price = CalcObj.getCalcObjInstance().calc(newValue, null);
		newValue = String.valueOf(FuncMath.roundFloatTo(price, -5));// 保留5位小数

		Material mate = content.getMaterial();
		// A CB material that has content asks for confirmation first; any answer other than 0
		// cancels the edit.
		if (mate.hasContent() && "CB".equals(mate.getRCJType())) {
			if (DialogAssistant.openQuestion("\u534a\u6210\u54c1\u6750\u6599\u4fee\u6539\u4ef7\u683c\u5c06\u4f1a\u5c06\u6750\u6599\u7c7b\u578b\u8f6c\u4e3a\u5546\u54c1\u783c\uff0c\u662f\u5426\u7ee7\u7eed\uff1f") != 0) {
				return false;
			}
		}
		boolean gjMaterial = MaterialUtil.isGJMaterial(mate);
		// GJ materials ask their own confirmation and, once it is accepted, are priced at PROJECT
		// range.
		if (gjMaterial && DialogAssistant.openQuestion("\u6784\u4ef6\u6750\u6599\u4fee\u6539\u4ef7\u683c\u5c06\u4f1a\u5c06\u6750\u6599\u7c7b\u578b\u8f6c\u4e3a\u6750\u6599\uff0c\u662f\u5426\u7ee7\u7eed\uff1f") != 0) {
			return false;
		}
		// 构件主材
		if (gjMaterial) {
			ApplyRange range = ApplyRange.PROJECT;
			return setGJPriceValue(content, mate, range, newValue);
		}

		// 获取默认可用的调价模式
		ApplyRange range = contentHandler.getPriceApplyRange();
		// Without a preset range, or with INQUIRY, the dialog opens every time. The method returns
		// true whether or not the dialog was accepted, so observers are notified in both cases.
		if (range == null || range == ApplyRange.INQUIRY) {
			List<Material> materials = getSameMaterials(mate, newValue, "jg", ApplyRange.INQUIRY);
			ModifyMaterialPropDialog dialog = new ModifyMaterialPropDialog(parent.getShell(), content, "marketPrice", newValue, materials);
			if (dialog.open() == Dialog.OK) {
				boolean appToBcp = false;
				Object result = dialog.getResult();
				if (result instanceof ApplyRange) {
					// The BCP flag is derived only when the dialog returns a range; a Material
					// result goes to replacement in doModifyMatePrice.
					appToBcp = mateHandler.isUpUnitPrj((ApplyRange) result);
				}
				doModifyMatePrice(content, mate, newValue, appToBcp, result);
			}
			return true;
		}

		// With a preset range no dialog opens; the same-material list for that range decides the
		// path.
		List<Material> materials = getSameMaterials(mate, newValue, "jg", range);
		boolean isAppToBCP = mateHandler.isUpUnitPrj(range);
		// A material that is not system-custom, has at most one observer and has no matching
		// materials is widened to PROJECT. For example, a preset QUOTA range becomes PROJECT and
		// reaches the project price path in doModifyMateByRange.
		if (!MaterialUtil.isSysCustomMate(mate)) {
			if (mate.getObserverList().size() <= 1 && CollectionUtil.isEmpty(materials)) {
				range = ApplyRange.PROJECT;
			}
		}
		// With no matching materials the preset range is applied directly; otherwise
		// changeProjectMate decides the result.
		if (CollectionUtil.isEmpty(materials)) {
			doModifyMate(content, mate, newValue, isAppToBCP, range);
			return true;
		}
		return changeProjectMate(mate, range, isAppToBCP, materials);
	}

	/** 构件主材 */
	private boolean setGJPriceValue(Content content, Material mate, ApplyRange range, String newValue) {
		doModifyMate(content, mate, newValue, false, range);
		return true;
	}
	
	
	/** 直接修改项目中唯一的材料属性值 */
	private Result doModifyMateProInPrj(Material mate, String property, String newValue) {
		// The property key comes from proMap, so only name, mspec and calcUnit map to a key, and
		// the change is never applied to BCP.
		return contentHandler.modifyMatePropInPrj(quota, mate, proMap.get(property), newValue, false);
	}
	
	private Result doModifyMatePropInQuota(Content content, String newValue, boolean changeBCPMate) {
		// The code is kept, or replaced by a generated one, before being recorded as a code change
		// alongside the property value at QUOTA range.
		String newMateCode = getMateCode(content);
		MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
		modifyInfo.modifyCode(newMateCode);
		modifyInfo.property(proMap.get(getFieldName()), newValue);
		modifyInfo.range(ApplyRange.QUOTA);

		return contentHandler.modifyMateProp(quota, content.getMaterial(), newValue, modifyInfo, changeBCPMate);
	}
	
	/** 获取材料代码 */
	private String getMateCode(Content content) {
		Material mate = content.getMaterial();
		String result = mate.getMateCode();
		IBaseItem root = content.getRoot();
		// A new extra code is generated only when the row belongs to a Project and automatic BC
		// codes are enabled; otherwise the material's current code is reused.
		if (root instanceof Project && CostItemUtil.isAutoBCMateCode()) {
			result = MateCodeUtil.getExtraMateCode((Project) root);
		}
		return result;
	}

	/**
	 * 执行修改主材料
	 * 
	 * @param content
	 * @param mate
	 * @param newValue
	 *            修改为新值
	 * @param appToBCP
	 *            是否应用到补充材料上
	 * @param result
	 *            修改范围或者替换的新材料
	 */
	private void doModifyMate(Content content, Material mate, String newValue, boolean appToBCP, Object result) {
		// modify-exist-mate Beg
		// 定位到当前修改的工料机
		Grid grid = getGrid();
		// Focuses the edited row in the grid, when it is found, before the change runs.
		if (grid != null) {
			GridItem gridItem = GridUtil.findItem(grid, content);
			if (gridItem != null) {
				grid.setFocusItem(gridItem);
			}
		}
		// modify-exist-mate End

		if (result instanceof ApplyRange) {
			ApplyRange range = (ApplyRange) result;
			doModifyMateByRange(mate, newValue, appToBCP, range);
		}
		else if (result instanceof Material) {
			Material newMate = (Material) result;
			if (newMate != null) {// 替换材料
				replaceMateIncludeBCP(content, mate, newMate, appToBCP);
			}
		}
	}
	
	/**
	 * Same focusing and dispatch as doModifyMate, except that a range result goes through the
	 * selection-based price calls.
	 */
	private void doModifyMatePrice(Content content, Material mate, String newValue, boolean appToBCP, Object result) {
		// 定位到当前修改的工料机
		Grid grid = getGrid();
		if (grid != null) {
			GridItem gridItem = GridUtil.findItem(grid, content);
			if (gridItem != null) {
				grid.setFocusItem(gridItem);
			}
		}
		if (result instanceof ApplyRange) {
			ApplyRange range = (ApplyRange) result;
			doModifyMateBySelRange(mate, newValue, appToBCP, range);
		}
		else if (result instanceof Material) {
			Material newMate = (Material) result;
			if (newMate != null) {// 替换材料
				replaceMateIncludeBCP(content, mate, newMate, appToBCP);
			}
		}
	}

	private Result doModifyMatePropNotInPrj(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		Result result;
		// Unlike the in-project property path, the key comes from the material handler's getProp
		// rather than proMap.
		result = contentHandler.modifyMateProp(quota, mate, mateHandler.getProp(getFieldName()), range, newValue, appToBCP);
		return result;
	}
	
	private Result doModifyPriceNotInPrjBySel(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		Result result;
		result = contentHandler.modifyMatePriceBySel(quota, mate, mateHandler.getProp(getFieldName()), range, newValue, appToBCP);
		return result;
	}

	/**
	 * PROJECT goes through the project price path for a price edit and through the project
	 * property path otherwise; any other range goes through modifyMateProp with the key from
	 * getProp. Failures are only shown as a message.
	 */
	private void doModifyMateByRange(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		Result result = null;
		if (range == ApplyRange.PROJECT && "marketPrice".equals(getFieldName())) {
			result = doModifyMatePriceInPrj(mate, newValue, appToBCP, range);
		}
		else if (range == ApplyRange.PROJECT) {
			result = contentHandler.modifyMatePropInPrj(quota, mate, mateHandler.getProp(getFieldName()), newValue, appToBCP);
		}
		else {
			result = doModifyMatePropNotInPrj(mate, newValue, appToBCP, range);
		}

		// A failed result only shows its message; nothing is rolled back here.
		if (!result.success()) {
			DialogAssistant.openInfomation(result.getMessage());
			return;
		}
	}
	
	private void doModifyMateBySelRange(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		Result result = null;
		// PROJECT uses the in-project price call with an extra false argument; every other range
		// uses modifyMatePriceBySel.
		if (range == ApplyRange.PROJECT) {
			result = doModifyPriceInPrjBySel(mate, newValue, appToBCP, range);
		}
		else {
			result = doModifyPriceNotInPrjBySel(mate, newValue,  appToBCP, range);
		}

		if (!result.success()) {
			DialogAssistant.openInfomation(result.getMessage());
			return;
		}
	}

	/**
	 * 项目范围调整用户量价
	 */
	private Result doModifyMatePriceInPrj(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		return contentHandler.modifyMatePriceInPrj(quota, mate, newValue, appToBCP);
	}
	
	private Result doModifyPriceInPrjBySel(Material mate, String newValue, boolean appToBCP, ApplyRange range) {
		return contentHandler.modifyMatePriceInPrj(quota, mate, newValue, appToBCP, false);
	}

	// =====================MateUnitPrice End

	/** 移除当前的材料 */
	private void removeUselessMaterial(List<Material> materials, Content selContent) {
		// Without a selected row the list is left as it is; otherwise only the first entry that is
		// the same object as that row's material is removed.
		if (selContent == null) {
			return;
		}

		Material key = selContent.getMaterial();
		Iterator<Material> iterator = materials.iterator();
		while (iterator.hasNext()) {
			Material material = iterator.next();
			if (material == key) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * 确认后替换材料
	 */
	protected void replaceMateIncludeBCP(Content content, Material oldMate, Material newMate, boolean changeBCPMate) {
		getGrid().getShell();
		// Declining this confirmation leaves both materials as they were.
		String message = new StringBuilder("\u786e\u8ba4\u5c06\u6750\u6599[").append(oldMate.getName()).append("]\u66ff\u6362\u4e3a[").append(newMate.getName()).append("]?").toString();
		if (!DialogAssistant.openConfirm(message)) {
			return;
		}

		// 获取定额
		Quota quota = (Quota) content.getOwner();
		contentHandler.replaceMateIncludeBCP(quota, newMate, oldMate, changeBCPMate);
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		// The unit editor is registered with the viewer only once, but its units are read again
		// from the quota's system units each time.
		if ("calcUnit".equals(getFieldName())) {
			if (null == comboUnits) {
				comboUnits = new ComboBoxTextCellEditor(grid, new String[0]);
				gridTreeViewer.addNewCellEditor(comboUnits);
			}
			comboUnits.setItems(ListingUtil.getSystemUnits(quota).toArray(new String[0]));
			return comboUnits;
		}

		return super.getCellEditor(element);
	}

	/** 设置刷新处理器 */
	public void setRefreshHandler(IRefreshable handler) {
		// Stores the refresh handler given by the caller.
		this.handler = handler;
	}

	@Override
	public boolean canEdit(Object element) {
		// Non-Content elements and rows without a material fall through to the superclass. Each
		// check below can only refuse an edit; when none applies, the superclass decides.
		if (element instanceof Content) {
			Content content = (Content) element;
			Material material = content.getMaterial();
			if (material == null) {
				return super.canEdit(element);
			}

			// 材料锁定，并且是价格不能编辑
			if (material.isLocked() && "marketPrice".equals(getFieldName())) {
				return false;
			}
			// J类且有子项的材料不能编辑价格
			if ("J".equals(material.getRCJType()) && "marketPrice".equals(getFieldName()) && material.hasChildren()) {
				return false;
			}
			// 主材锁定后不能编辑名称、规格、单位
			if ((StringUtil.sameStr("name", getFieldName()) ||
				StringUtil.sameStr("mspec", getFieldName()) ||
				StringUtil.sameStr("calcUnit", getFieldName())) && material.isMainLocked()) {
				return false;
			}
			// 人材机类别锁定
			if (StringUtil.sameStr("RCJType", getFieldName()) && material.isRcjLocked()) {
				return false;
			}
			// 供货单位锁定
			if (StringUtil.sameStr("mateProvName", getFieldName()) && material.isProvLocked()) {
				return false;
			}
		}
		return super.canEdit(element);
	}

}
