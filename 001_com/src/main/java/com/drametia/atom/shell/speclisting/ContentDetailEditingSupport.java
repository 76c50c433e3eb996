/*
 * Cell editing for the detail grid of a quota's contents. setValue routes each edit by field name
 * to market price, to name, spec or unit, or to quantity. Each path validates the input and may
 * search the project's material list for same-named or matching materials. It then either modifies
 * the material through ModifyContentHandler over an ApplyRange or replaces it with another
 * material, sometimes after a dialog. When a path reports a change, the composite's observer
 * container is refreshed. The quota field scopes every lookup and modification.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.quotaconv.MaterialWithSameNameDialog;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class ContentDetailEditingSupport extends DefaultEditingSupport {
	/*
	 * 当前定额
	 */
	private Quota quota;
	/*
	 * 材料修改处理类
	 */
	private ModifyMaterialHandler mateHandler;
	/*
	 * 子处理类
	 */
	private ModifyContentHandler contentHandler;
	/*
	 * 字段与GridItem 属性对应Map
	 */
	private Map<String, String> proMap = new HashMap<String, String>();
	/*
	 * 组合容器
	 */
	private ContentDetailComposite detailCompsite;

	/**
	 * The material handler is the one exposed by the new content handler, so validation and
	 * modification go through the same handler pair; the property map is filled last.
	 */
	public ContentDetailEditingSupport(GridTreeViewer gridTreeViewer,
			String fieldName, Map<Class<?>, AbstractDataViewer> mapDataViewers,
			Quota quota, ContentDetailComposite detailCompsite) {
		super(gridTreeViewer, fieldName, mapDataViewers);
		this.quota = quota;
		this.contentHandler = new ModifyContentHandler();
		this.mateHandler = contentHandler.getMateHandler();
		this.detailCompsite = detailCompsite;
		this.initMapData();
	}

	/**
	 * 初始化Map数据
	 */
	private void initMapData() {
		// Maps the editable grid fields to the property keys passed to the content handler; only
		// these three fields have an entry, so any other field maps to null.
		this.proMap.put("name", "mc");
		this.proMap.put("mspec", "gg");
		this.proMap.put("calcUnit", "dw");
	}

	/*
	 * 设置定额内材料
	 * 
	 * @see
	 * org.eclipse.jface.viewers.EditingSupport#setValue(java.lang.Object,
	 * java.lang.Object)
	 */
	public void setValue(Object element, Object value) {
		// 不是定额内材料不处理
		if (!(element instanceof Content)) {
			return;
		}
		String property = getFieldName();
		// String.valueOf turns a null value into the text "null", which then goes through
		// checkValue like any other input.
		String newValue = String.valueOf(value);
		// When checkValue rejects the text, the material is not modified; for an element that is
		// also a grid item creator, the raw text is written through the data viewer registered for
		// its class instead.
		if (!this.mateHandler.checkValue(element, newValue, this.getFieldName())) {
			if (!(element instanceof GridItemCreator) || element == null) {
				return;
			}
			AbstractDataViewer dataViewer = this.getDataViewer(element
					.getClass());
			if (dataViewer == null) {
				return;
			}
			dataViewer.setFieldValue(element, property, newValue);
			return;
		}
		Content content = (Content) element;
		// Fields other than the four handled below leave needRefresh false, so nothing is changed
		// and nothing is refreshed.
		boolean needRefresh = false;
		// 修改市场价
		if ("marketPrice".equals(property)) {
			needRefresh = this.setPriceValue(content, newValue);
			// 修改名称、规格型号、单位
		} else if ("name".equals(property) || "mspec".equals(property)
				|| "calcUnit".equals(property)) {
			needRefresh = this.setOtherValue(content, newValue);
			// 修改工程量
		} else if ("qty".equals(property)) {
			needRefresh = this.setQtyValue(value, content);
		}
		if (needRefresh) {
			this.detailCompsite.getObserverContainer().refreshComposite();
		}
	}

	/*
	 * 设置工程量 如果工程量不同，将工程量结果赋值给定额内容
	 */
	private boolean setQtyValue(Object value, Content content) {
		// The text form is validated first. A Double is used as is, a String is evaluated as an
		// expression with no context, and any other type leaves newQty at 0.
		if (!this.mateHandler.isExpok(String.valueOf(value))) {
			return false;
		}
		double oldQty = content.getCalcQty();
		double newQty = 0.0d;
		if (value instanceof Double) {
			newQty = ((Double) value).doubleValue();
		} else if (value instanceof String) {
			Expression expression = new Expression();
			expression.setExpr(String.valueOf(value));
			expression.calc(null);
			newQty = expression.getValue();
		}
		// Equal quantities per sameDouble make no change and return false, e.g. a stored 6.0 and
		// an entered Double 6.0; note that the raw value, not newQty, is handed to
		// modifyQtyProperty.
		if (!NumberUtil.sameDouble(oldQty, newQty)) {
			this.contentHandler.modifyQtyProperty(this.quota, content, value);
			return true;
		}
		return false;
	}

	/*
	 * 修改名称、规格型号、单位修改方法 1、根据修改数据，如果修改属性为编码属性相关属性，将原编码材料从表格控件中移除
	 * 2、查询与修改属性一样的材料，如果存在一样的材料，则弹框提示 3、否则修改材料属性
	 */
	private boolean setOtherValue(Content content, String newValue) {
		// isOpenDialog decides whether existing same-named materials lead to a choice dialog
		// instead of a direct change.
		boolean isOpenDialog = CostItemUtil.isAutoPopSameMate();
		Material mate = content.getMaterial();
		String property = this.getFieldName();
		// The search name is the edited text only when the name itself is edited; for spec or unit
		// edits it is the material's current trimmed name.
		String name = mate.getName().trim();
		if (property.equals("name")) {
			name = newValue;
		}
		// 获取名称相同的材料
		List<Material> sameNameMaterials = getMaterialsByName(name);
		// The quota content holding this material's code is located so that its own material can
		// be dropped from the same-name list.
		Content selContent = this.searchContentInQuota(mate.getCode());
		// 去除自身的材料指标
		this.removeUselessMaterial(sameNameMaterials, selContent);
		// 修改属性是编码类属性，将该材料从表格控件中移除
		if (this.mateHandler.needsChangeCode(mate, property)) {
			if (!isOpenDialog || CollectionUtil.isEmpty(sameNameMaterials)) {
				this.doModifyMatePropInQuota(content, newValue, false);
				return true;
			}
			return openSelectMateDialog(content, sameNameMaterials, newValue,
					true);
		}
		// 无同名材料，在定额范围内修改材料属性
		if (CollectionUtil.isEmpty(sameNameMaterials)) {
			this.doModifyMatePropNotInPrj(mate, newValue, false,
					ApplyRange.QUOTA);
			return true;
		}
		if (isOpenDialog) {
			return openSelectMateDialog(content, sameNameMaterials, newValue,
					false);
		}
		// Without the dialog, a material with at most one entry in its observer list is changed
		// project-wide; otherwise the change is limited to QUOTA range.
		if (mate.getObserverList().size() <= 1) {
			doModifyMateProInPrj(mate, property, newValue);
		} else {
			doModifyMate(content, mate, newValue, false, ApplyRange.QUOTA);
		}
		return true;
	}

	/*
	 * 当前项目内修改材料属性
	 */
	private Result doModifyMateProInPrj(Material mate, String property,
			String newValue) {
		return contentHandler.modifyMatePropInPrj(quota, mate,
				this.proMap.get(property), newValue, false);
	}

	/*
	 * 弹出同名材料选择框
	 */
	private boolean openSelectMateDialog(Content content,
			List<Material> sameNameMaterials, String newValue,
			boolean needsChangeCode) {
		MaterialWithSameNameDialog dialog = new MaterialWithSameNameDialog(
				detailCompsite.getShell(), content, sameNameMaterials);
		// Cancelling returns false, so setValue skips the refresh; the dialog result is either a
		// Material to switch to or an ApplyRange for the edit, and any other result also returns
		// false.
		if (dialog.open() != Window.OK) {
			return false;
		}
		Material mate = content.getMaterial();
		Object result = dialog.getResult();
		boolean changeBCPMate = dialog.isAppToBCP();
		// 替换引用的材料引用
		if (result instanceof Material) {
			Material newMate = (Material) result;
			replaceMateIncludeBCP(content, mate, newMate, changeBCPMate);
			return true;
		}
		// 修改材料范围
		if (result instanceof ApplyRange) {
			// 修改编码材料属性
			if (needsChangeCode) {
				this.doModifyMatePropInQuota(content, newValue, changeBCPMate);
				// 修改其它材料属性
			} else {
				this.doModifyMate(content, mate, newValue, changeBCPMate, result);
			}
			return true;
		}
		return false;
	}

	/*
	 * 修改编码类材料属性 修改方法为将其从当前表格移除 重新生成当前材料编码
	 */
	private Result doModifyMatePropInQuota(Content content, String newValue,
			boolean changeBCPMate) {
		// The modify info carries the new code, the mapped property key and value, and QUOTA
		// range, all applied in one handler call.
		String newMateCode = this.getMateCode(content);
		MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
		modifyInfo.modifyCode(newMateCode);
		modifyInfo.property(this.proMap.get(this.getFieldName()), newValue);
		modifyInfo.range(ApplyRange.QUOTA);
		return this.contentHandler.modifyMateProp(this.quota,
				content.getMaterial(), newValue, modifyInfo, changeBCPMate);
	}

	private String getMateCode(Content content) {
		Material mate = content.getMaterial();
		// The material keeps its own code unless the root is a Project and automatic code
		// generation is on, in which case a fresh extra code is generated from that project.
		String result = mate.getMateCode();
		IBaseItem root = content.getRoot();
		if (root instanceof Project
				&& CostItemUtil.isAutoBCMateCode()) {
			result = MateCodeUtil.getExtraMateCode((Project) root);
		}
		return result;
	}

	/*
	 * 去除已经添加在定额内
	 */
	private void removeUselessMaterial(List<Material> materials, Content content) {
		// Without a matching content there is nothing to remove; comparison is by identity and the
		// loop stops at the first hit, so at most one entry is removed.
		if (content == null) {
			return;
		}
		Material key = content.getMaterial();
		for (Iterator<Material> iterator = materials.iterator(); iterator
				.hasNext();) {
			Material material = iterator.next();
			if (material == key) {
				iterator.remove();
				break;
			}
		}
	}

	/*
	 * 通过材料名称获取所有材料，过滤费转材料
	 */
	public List<Material> getMaterialsByName(String name) {
		// Returns a new, possibly empty list: a blank name, a quota whose root is not a Project,
		// or a missing material list all give an empty result.
		List<Material> materials = new ArrayList<Material>();
		if (name == null || "".equals(name.trim())) {
			return materials;
		}
		IBaseItem root = this.quota.getRoot();
		if (!(root instanceof Project)) {
			return materials;
		}
		MaterialList materialList = ((Project) root).getMaterialList();
		if (materialList == null) {
			return materials;
		}
		name = name.trim();
		List<BaseItem> list = materialList.getChildren();
		for (BaseItem item : list) {
			// Each child of the material list is cast to Material; reverse materials per
			// ReverseCLFUtil are skipped, and names must equal the trimmed query exactly, so
			// stored names with surrounding spaces do not match.
			Material material = (Material) item;
			if (ReverseCLFUtil.isReverseMate(material)) {
				continue;
			}
			if (name.equals(material.getName())) {
				materials.add(material);
			}
		}
		return materials;
	}

	/*
	 * 设置材料市场价 1、表达式验证，不通过，则不修改 2、如果材料为半成品材料，提示修改后，将会转为商品砼
	 */
	private boolean setPriceValue(Content content, String newValue) {
		if (!this.mateHandler.isExpok(newValue)) {
			return false;
		}
		// The expression is evaluated and rounded with roundFloatTo before being stored back as
		// text, so the handlers receive the computed number, not the typed expression.
		double price = CalcObj.getCalcObjInstance().calc(newValue, null);
		newValue = String.valueOf(FuncMath.roundFloatTo(price, -5));
		Material mate = content.getMaterial();
		// A material that has content and RCJ type "CB" needs confirmation first; any answer other
		// than 0 aborts with no change and no refresh.
		if (mate.hasContent()
				&& "CB".equals(mate.getRCJType())) {
			int result = DialogAssistant
					.openQuestion("半成品材料修改价格将会将材料类型转为商品砼，是否继续？");
			if (result != 0) {
				return false;
			}
		}
		ApplyRange range = this.contentHandler.getPriceApplyRange();
		if (range == null) {
			range = ApplyRange.QUOTA;
		}
		List<Material> materials = getSameMaterials(mate, newValue,
				"jg", range);
		// isAppToBCP is taken from the range before it may be widened to PROJECT below.
		boolean isAppToBCP = this.mateHandler.isUpUnitPrj(range);
		// A material that is not system custom, has at most one observer and has no matching
		// materials gets its price changed at PROJECT range.
		if (!MaterialUtil.isSysCustomMate(mate)
				&& mate.getObserverList().size() <= 1
				&& CollectionUtil.isEmpty(materials)) {
			range = ApplyRange.PROJECT;
		}
		if (CollectionUtil.isEmpty(materials)) {
			this.doModifyMate(content, mate, newValue, isAppToBCP, range);
			return true;
		}
		// When matches exist, the material is replaced by the first match instead of having its
		// price changed.
		return this.changeProjectMate(mate, range, isAppToBCP, materials);
	}

	/*
	 * 替换材料
	 */
	private boolean changeProjectMate(Material mate, ApplyRange range,
			boolean appToBCP, List<Material> materials) {
		if (CollectionUtil.isEmpty(materials)) {
			return false;
		}
		Result result = new Result();
		// For ranges accepted by isUpUnitPrj, a MaterialConfig built around the first match drives
		// a range replacement, through replaceMateUnUnitPrj for system custom materials; otherwise
		// the first match replaces the material in this quota only.
		if (this.mateHandler.isUpUnitPrj(range)) {
			MaterialConfig config = new MaterialConfig();
			config.setApplyToBCP(appToBCP);
			config.setCostItem(quota);
			config.setMate(mate);
			config.setNewMate(materials.get(0));
			config.setRange(range);
			if (MaterialUtil.isSysCustomMate(mate)) {
				result = this.contentHandler.replaceMateUnUnitPrj(config);
			} else {
				result = this.contentHandler.replaceMateByRange(config);
			}
		} else {
			result = this.contentHandler.replaceMateIncludeBCP(quota,
					materials.get(0), mate, false);
		}
		// A failed Result is shown to the user, but true is still returned, so the composite
		// refreshes either way.
		if (!result.success()) {
			DialogAssistant.openInfomation(result.getMessage());
		}
		return true;
	}

	/*
	 * 修改属性，result 可能为 Material 或者ApplyRange
	 */
	private void doModifyMate(Content content, Material mate, String newValue,
			boolean appToBCP, Object result) {
		// 将材料聚焦
		Grid grid = this.getGrid();
		// The content's grid row is focused before the change, when both the grid and the row
		// exist.
		if (grid != null) {
			GridItem gridItem = GridUtil.findItem(grid, content);
			if (gridItem != null) {
				grid.setFocusItem(gridItem);
			}
		}
		// An ApplyRange result changes the property over that range, and a Material result
		// replaces the material after confirmation; any other result does nothing.
		if (result instanceof ApplyRange) {
			ApplyRange range = (ApplyRange) result;
			this.doModifyMateByRange(mate, newValue, appToBCP, range);
		} else if (result instanceof Material) {
			Material newMate = (Material) result;
			if (newMate == null) {
				return;
			}
			replaceMateIncludeBCP(content, mate, newMate, appToBCP);
		}
	}

	/*
	 * 替换主引基础
	 */
	protected void replaceMateIncludeBCP(Content content, Material oldMate,
			Material newMate, boolean changeBCPMate) {
		String message = new StringBuilder().append("确认将材料[")
				.append(oldMate.getName()).append("]替换为[")
				.append(newMate.getName()).append("]?").toString();
		// Declining the confirmation leaves the material unchanged.
		if (!DialogAssistant.openConfirm(message)) {
			return;
		}

		// The quota used here is the content's owner, cast to Quota, rather than the quota field.
		Quota quota = (Quota) content.getOwner();
		this.contentHandler.replaceMateIncludeBCP(quota, newMate, oldMate,
				changeBCPMate);
	}

	/*
	 * 按照区域修改材料属性
	 */
	private void doModifyMateByRange(Material mate, String newValue,
			boolean appToBCP, ApplyRange range) {
		Result result = null;
		// PROJECT goes through the in-project price change for a price edit and through the
		// in-project property change otherwise. Every other range is applied as a property change
		// with that range.
		if (range == ApplyRange.PROJECT && "marketPrice".equals(this.getFieldName())) {
			result = this.doModifyMatePriceInPrj(mate, newValue, appToBCP,
					range);
		} else if (range == ApplyRange.PROJECT) {
			result = this.contentHandler.modifyMatePropInPrj(this.quota, mate,
					this.mateHandler.getProp(this.getFieldName()), newValue, appToBCP);
		} else {
			result = this.doModifyMatePropNotInPrj(mate, newValue, appToBCP,
					range);
		}
		// All three branches above assign result, so it is non-null here; a failure is reported in
		// an information dialog.
		if (!result.success()) {
			DialogAssistant.openInfomation(result.getMessage());
			return;
		}
	}

	/*
	 * 在单独的项目或者定额内选择修改另外的材料属性
	 */
	private Result doModifyMatePropNotInPrj(Material mate, String newValue,
			boolean appToBCP, ApplyRange range) {
		// Unlike the PROJECT path, the range is passed on so the handler limits the property
		// change to it.
		return this.contentHandler.modifyMateProp(this.quota, mate,
				this.mateHandler.getProp(this.getFieldName()), range, newValue,
				appToBCP);
	}

	/*
	 * 在当前项目内修改材料价格
	 */
	private Result doModifyMatePriceInPrj(Material mate, String newValue,
			boolean appToBCP, ApplyRange range) {
		return this.contentHandler.modifyMatePriceInPrj(this.quota, mate,
				newValue, appToBCP);
	}

	/*
	 * 获取相同的材料，当前项目内，相同名称规格型号相同。其它情况，名称相同
	 */
	private List<Material> getSameMaterials(Material mate, String value,
			String prop, ApplyRange range) {
		// Returns null, not an empty list, when isModifyPriceProv rejects the property; callers
		// test the result with CollectionUtil.isEmpty.
		if (!this.mateHandler.isModifyPriceProv(prop)) {
			return null;
		}
		List<Material> materials = null;
		// Ranges accepted by isUpUnitPrj search by main properties, others through
		// getMaterialsNonSrc; the material's own entry is then removed via the content that holds
		// its code.
		if (this.mateHandler.isUpUnitPrj(range)) {
			materials = this.mateHandler.getMaterialsByMainPro(mate, value,
					prop);
		} else {
			materials = this.mateHandler.getMaterialsNonSrc(mate, value, prop);
		}
		Content searchContent = this.searchContentInQuota(mate.getCode());
		this.mateHandler.removeUselessMaterial(materials, searchContent);
		return materials;
	}

	/*
	 * 查询定额内材料所在的内容
	 */
	private Content searchContentInQuota(String code) {
		// A null code is treated as empty and then trimmed; the first Content child whose code
		// equals it is returned, or null when none matches or the quota has no children.
		if (code == null) {
			code = "";
		}
		code = code.trim();
		if (this.quota.hasChildren()) {
			List<Content> contents = TypeCastUtil
					.filterAndCastToType(this.quota.getChildren(),
							Content.class);
			for (Content content : contents) {
				if (code.equals(content.getCode())) {
					return content;
				}
			}
		}
		return null;
	}

	/*
	 * 重构可编辑方法，禁止费转材料可编辑，禁止类型为J且含子材料的材料市场价编辑
	 */
	public boolean canEdit(Object element) {
		// Reverse materials are never editable in any field, and the market price of a Content
		// whose material has type "J" and has children is blocked; all other cases use the default
		// rule.
		if (ReverseCLFUtil.isReverseMate(element)) {
			return false;
		}
		if (element instanceof Content) {
			Content content = (Content) element;
			Material mate = content.getMaterial();
			if ("J".equals(mate.getRCJType())
					&& mate.hasChildren()
					&& "marketPrice"
							.equals(getFieldName())) {
				return false;
			}
		}
		return super.canEdit(element);
	}

	/**
	 * Replacing the quota redirects later searches and modifications, while the handlers and the
	 * composite stay the same.
	 */
	public void setQuota(Quota quota) {
		this.quota = quota;
	}
}
