/*
 * Edits a working copy of a material whose children are Content rows, shown in a GridTreeViewer
 * whose columns come from a persisted scheme. setMaterial stores the original and the copy, and
 * gathers the month and jxtb price-file codes of every unit project whose Content rows reference
 * the original; insertSelection uses those codes when rows are added from quick input. Price edits
 * in the marketPrice column go through setPriceValue, which picks a strategy from the dialog's
 * apply range and inquiry mode: change the price in place, reuse another material with that price,
 * or clone a new one. Clones are kept in tempSubMates so that clearTempSubMates can delete the
 * ones nothing references. Each edit asks the owning EditBCPMaterialDialog to refresh its price
 * display, and isMateChanged compares the original with the copy.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 编辑半成品表格界面
 * @filename EditBCPMaterialComposite.java
 * @package com.drametia.atom.shell.quotaconv 
 */
public class EditBCPMaterialComposite extends Composite implements ISelectionDialogReceiver{	
	/**
	 * Original material given to setMaterial; it is only read, to compare against cloneMate in
	 * isMateChanged and to collect price-file codes.
	 */
	private Material material;
	/**
	 * Copy that the grid edits; insertSelection, getContentInfo and remove add and delete its
	 * Content rows.
	 */
	private Material cloneMate;
	/**
	 * 需要删除的新产生的材料
	 */
	private List<Material> tempSubMates = new ArrayList<Material>();
	/**
	 * Month codes merged from the unit projects that reference the material; mergeList keeps them
	 * unique, and nothing here clears them between setMaterial calls.
	 */
	private List<String> monList = new ArrayList<String>();
	/**
	 * Same as monList, for the jxtb codes of those unit projects.
	 */
	private List<String> jxtbList = new ArrayList<String>();
	private EditBCPMaterialDialog materialEditDialog;
	protected GridTreeViewer editMaterialTreeViewer;
	private Grid grid;
	/**
	 * True when the last chosen code came from jxtbList, false when it came from monList.
	 */
	private boolean choseMonType;
	private String choseMonCode;
	private CostItem curItem;
	/**
	 * Copied from the root Project's isUseBeforeTaxPrice; it decides which price buildMateMonPrice
	 * shows as the month price.
	 */
	private boolean isUserBeforePrice = false;
	/**
	 * Apply range from the constructor; insertSelection uses it to choose which owner supplies the
	 * price-file settings. setPriceValue uses the dialog's range instead.
	 */
	private ApplyRange range;
	private ModifyMaterialHandler mateHandler;
	private ModifyContentHandler contentHandler;
	/**
	 * Scope chosen in the inquiry dialog; getInquiryRange reports QUOTA while it is null.
	 */
	private ApplyRange inquiryRange; 
	
	public GridTreeViewer getEditMaterialTreeViewer() {
		return editMaterialTreeViewer;
	}
	
	public Grid getGrid() {
		return grid;
	}
	
	/**
	 * 获取栏位所属的单位工程
	 * @param cont
	 * @return
	 */
	private UnitProject getOwnerUnitProject(Content cont) {
		// Gives null when no owner of that class exists, because instanceof is false for null.
		BaseItem item = cont.getOwnerItemByClass(UnitProject.class);
		return item instanceof UnitProject ? (UnitProject)item : null;
	}
	
	/**
	 * src的元素合并到target中
	 * @param src
	 * @param target
	 */
	private void mergeList(List<String> src, List<String> target) {
		// Entries are appended in src order and only when absent, so src [A, B] merged into target
		// [B] gives [B, A].
		if (src == null || src.isEmpty()) {
			return;
		}
		for (String str : src) {
			if (!target.contains(str)) {
				target.add(str);
			}
		}
	}
	
	/**
	 * Must run before insertSelection, which returns -1 while cloneMate is null, and before
	 * checkMateExist and getContentInfo, which read cloneMate.
	 */
	public void setMaterial(Material mate, Material cloneMate) {
		this.material = mate;
		this.cloneMate = cloneMate;
		
		// Local list so that each unit project's code lists are merged only once, even when
		// several of its rows reference the material.
		List<UnitProject> unitPrjList = new ArrayList<UnitProject>();
		
		if(!mate.getObserverList().isEmpty()) {
    		for(IMessage iMess : mate.getObserverList()) {
    			// 只处理栏位的引用
    			if (iMess instanceof Content) {
    				Content cont = (Content)iMess;
    				UnitProject unitP = getOwnerUnitProject(cont);
    				if (unitP != null) {
    					// 单位工程可能有重复引用
    					if (!unitPrjList.contains(unitP)) {
    						unitPrjList.add(unitP);
    						
    						mergeList(unitP.getMonList(), monList);
    						mergeList(unitP.getJxtbList(), jxtbList);
    					}
    				}
    			}
    		}
    	}
	}
	
	public void refreshGrid() {
		GridUtil.refreshGrid(editMaterialTreeViewer);
	}
	
	/**
	 * 创建半成品材料编辑表格
	 * 
	 * @param dialog
	 * @param parent
	 * @param curItem
	 * @param applyRange
	 * @param style
	 */
	public EditBCPMaterialComposite(IDialog dialog, Composite parent, CostItem curItem, ApplyRange applyRange, int style) {
		// isUserBeforePrice stays false when curItem is null or its root is not a Project.
		super(parent, style);
		this.curItem = curItem;
		this.range = applyRange;
		if (curItem != null) {
			IBaseItem root = curItem.getRoot();
			if (root instanceof Project) {
				isUserBeforePrice = ((Project)root).isUseBeforeTaxPrice();
			}
		}
		contentHandler = new ModifyContentHandler();
		mateHandler = new ModifyMaterialHandler();
		
		// The edit callbacks and insertSelection call methods on materialEditDialog, which is set
		// only for this dialog type.
		if (dialog instanceof EditBCPMaterialDialog) {
			this.materialEditDialog = (EditBCPMaterialDialog) dialog;
		}
		this.setLayout(new FillLayout());
		
		editMaterialTreeViewer = new GridTreeViewer(this, SWT.BORDER | SWT.SINGLE
				| SWT.H_SCROLL | SWT.V_SCROLL);
		grid = editMaterialTreeViewer.getGrid();
		grid.setLayout(new FillLayout()); 
		
		// Edit events are registered on the viewer before the columns exist.
		GridTreeViewerCustomEventUtil.registEditEventSupport(editMaterialTreeViewer);
		
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column layout and order come from this saved scheme.
		GridProperty gridProperty = columnPersist
				.readScheme("editMaterialScheme.xml");
		// 需要扩展ContentDataViewer 的isRGFMaterial方法，需要重新注册序列号列的DataViewer
		ColumnGenerator generator = new ColumnGenerator(editMaterialTreeViewer, gridProperty);
		// The replacement viewer keeps every qty cell editable by answering false for qty, and
		// defers to the default for all other fields.
		generator.registDataViewer(Content.class, new ContentDataViewer(){

			@Override
			public boolean isRGFMaterial(Material mate, String fieldName) {
				// 用量均可修改
				if("qty".equals(fieldName)) {
					return false;
				}
				return super.isRGFMaterial(mate, fieldName);
			}

		});
		editMaterialTreeViewer.setContentProvider(new ViewContentProvider());

		// Column viewers exist only after generateColumns, so the marketPrice and qty overrides
		// below must follow it.
		generator.generateColumns();
		// 处理材料行市价栏位
		(generator.getColumnViewers().get("marketPrice"))
			.setEditingSupport(getMarketPriceEditSupport(generator));
		(generator.getColumnViewers().get("marketPrice"))
			.setLabelProvider(getMarketPriceLabelProvider(generator));
		// 处理用量栏位
		(generator.getColumnViewers().get("qty"))
			.setEditingSupport(getQtyEditSupport(generator));
		(generator.getColumnViewers().get("qty"))
			.setLabelProvider(getQtyLabelProvider(generator));
		
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		// Cell selection lets insertSelection restore the focused column after it adds a row.
		grid.setCellSelectionEnabled(true);

	}
	
	protected DefaultColumnLabelProvider getMarketPriceLabelProvider(ColumnGenerator generator) {
		// Shows locked prices in the style also used by canEdit in getMarketPriceEditSupport, so
		// the look matches what can be edited.
		return new DefaultColumnLabelProvider("marketPrice", 
				generator.getDataViewers()) {
			/**
			 * 改变栏位样式
			 */
			@Override
			public String getStyleName(Object element) {
				// 单价锁定后显示为不可编辑样式
				if (element instanceof Content) {
					Content cont = (Content)element;
					Material mate = cont.getMaterial();
					if (mate != null && mate.isLocked()) {
						return "UNEDITABLE_CELL";
					}
				}
				return super.getStyleName(element);
			}
		};
	}
	
	protected DefaultEditingSupport getMarketPriceEditSupport(ColumnGenerator generator) {
		return new DefaultEditingSupport(editMaterialTreeViewer, 
				"marketPrice", 
				generator.getDataViewers()) {
			@Override
			public void setValue(Object element, Object value) {
				// A value that is not a String leaves price at 0, and text that does not parse
				// abandons the edit without changes.
				if (element instanceof Content) {
					Content cont = (Content)element;
					Material mate = cont.getMaterial();
					double price = 0;
					if (value instanceof String) {
						try {
							price = Double.valueOf((String)value);
						} catch (NumberFormatException e) {
							return;
						}
					}
					// 新的单价和原单价相同则返回
					if (NumberUtil.sameDouble(price, mate.getMarketPrice())) {
						return;
					}
					setPriceValue(cont, mate, price);
					// Only rows owned by a Material, the copy being edited, have the owner's total
					// recalculated and the dialog's bottom price refreshed. deselectAll runs
					// before refresh to drop the stale cell selection.
					if (cont.getOwner() instanceof Material) {
						Material ownerMate = (Material)cont.getOwner();
						ownerMate.calcMarketPrice();
						// 刷新底部信息的显示
						materialEditDialog.refreshPrice();
						grid.deselectAll();
						editMaterialTreeViewer.refresh();
					}
				}
			}
			
			@Override
			public boolean canEdit(Object element) {
				if (element instanceof Content) {
					Content cont = (Content)element;
					Material mate = cont.getMaterial();
					// 材料单价锁定后不可编辑
					if (mate != null && mate.isLocked()) {
						return false;
					}
				}
				return super.canEdit(element);
			}
		};
	}
	
	protected DefaultEditingSupport getQtyEditSupport(ColumnGenerator generator) {
		return new DefaultEditingSupport(editMaterialTreeViewer, 
				"qty", generator.getDataViewers()) {
			@Override
			public void setValue(Object element, Object value) {
				// The default setter stores the quantity first, so refreshPrice sees the new
				// value.
				super.setValue(element, value);
				materialEditDialog.refreshPrice();
			}
			
			@Override
			public boolean canEdit(Object element) {
				if (element instanceof Content) {
					Content cont = (Content)element;
					Material mate = cont.getMaterial();
					// 材料用量锁定后不可编辑
					if (mate != null && mate.isQtyLocked()) {
						return false;
					}
				}
				return super.canEdit(element);
			}
		};
	}

	protected DefaultColumnLabelProvider getQtyLabelProvider(ColumnGenerator generator) {
		// Greys quantity cells whose material is quantity-locked, matching canEdit in
		// getQtyEditSupport.
		return new DefaultColumnLabelProvider("qty", 
				generator.getDataViewers()) {
			/**
			 * 改变栏位样式
			 */
			@Override
			public String getStyleName(Object element) {
				// 用量锁定后显示为不可编辑样式
				if (element instanceof Content) {
					Content cont = (Content)element;
					Material mate = cont.getMaterial();
					if (mate != null && mate.isQtyLocked()) {
						return "UNEDITABLE_CELL";
					}
				}
				return super.getStyleName(element);
			}
		};
	}
	
	/**
	 * 修改单价
	 * @param cont
	 * @param mate
	 * @param price
	 */
	protected void setPriceValue(Content cont, Material mate, double price) {
		// The price is rounded with FuncMath.roundFloatTo(price, -5) and passed on as a String;
		// the branches parse it back with Double.valueOf.
		String newValue = String.valueOf(FuncMath.roundFloatTo(price, -5));
		// Local range read from the dialog, which hides the field of the same name.
		ApplyRange range = materialEditDialog.getApplyRange();
		// Inquiry mode is checked first, then ranges above the unit project, then QUOTA; any other
		// range changes nothing, although the caller still recalculates the owner's price.
		if (materialEditDialog.isInquiry()) {
			// 询价时的修改单价，弹窗选择
			doModifyPriceInQuiry(cont, mate, range, newValue);
		} else if (mateHandler.isUpUnitPrj(range)) {
			// 往上单位工程层级调整
			doModifyPriceUpUnitPrj(cont, mate, range, newValue);
		} else if (range == ApplyRange.QUOTA){
			// 定额下直接修改单价
			doModifyPriceInQuota(cont, mate, range, newValue);
		}
	}

	/**
	 * 询价时修改单价
	 * @param cont
	 * @param mate
	 * @param range
	 * @param newValue
	 */
	private void doModifyPriceInQuiry(Content cont, Material mate, ApplyRange range,
			String newValue) {
		// 定额下只找询价的材料
		List<Material> materials = mateHandler.getMaterialsNonSrc(mate, newValue);
		// 排除非本单位工程拖入的材料
		mateHandler.removeUselessMaterial(materials, cont);
		// 弹窗处理：1.选择修改范围；2.添加新的非询价材料；
		ModifyMaterialPropDialog dialog = new ModifyMaterialPropDialog(getShell(), cont,
				"marketPrice", newValue, materials);
		// The unit range option is hidden in this dialog.
		dialog.setNeedShowUnitRange(false);
		if (dialog.open() == Window.OK) {
			// The result is either an ApplyRange scope or a Material to swap in; any other result,
			// or Cancel, leaves the row unchanged.
			Object result = dialog.getResult();
			if (result instanceof ApplyRange) {
				ApplyRange applyRange = (ApplyRange)result;
				if (applyRange == ApplyRange.QUOTA) {
					// QUOTA is always remembered and handled the same way as a non-inquiry quota
					// edit.
					inquiryRange = applyRange;
					doModifyPriceInQuota(cont, mate, applyRange, newValue);
				} else {
					// A narrower scope that is already stored is kept: choosing SUBPROJECT and
					// then PROJECT leaves inquiryRange at SUBPROJECT.
					if (inquiryRange == null || inquiryRange == ApplyRange.PROJECT) {
						inquiryRange = applyRange;
					}
					// Non-quota scopes take effect only when curItem is a Quota; otherwise only
					// inquiryRange changes.
					if (curItem instanceof Quota) {
						if (applyRange == ApplyRange.PROJECT) {
							// 全部
							contentHandler.modifyMatePriceInPrj((Quota)curItem, mate, newValue, true, false);
						} else {
							// 选择范围、拆分
							contentHandler.modifyMatePriceBySel((Quota)curItem, mate,
									"jg", applyRange, newValue, true);
						}
					}
				}	
			} else if (result instanceof Material) {
				// 该情况均为替换材料，选的是非询价单价材料
				inquiryRange = ApplyRange.QUOTA;
				// The row switches to the chosen existing material, and no price is written.
				cont.changeMaterial((Material)result);
			}
		}
	}
	
	/**
	 * 定额下修改单价、用量，添加新材料核心就是设置Content的对象
	 * 
	 * <pre>
	 * 1）先选择指定材料mate的所有引用（用到材料的栏位）
	 * 1.1）过滤得到和本次修改同主单价文件的引用，过滤时，要注意本次cont并不一定存在cont.getCalcMaterial()，
	 * 因为可能是页面删除之后，又直接“编辑半成品”操作，此时不管它了，因为删除时已经处理了。
	 * 1.1.1）可能存在上移成一个，之后该材料被一个新建同价格材料的栏位引用，此时需要过滤
	 * 1.2）如果没有，直接创建新材料，设置cont关联的材料修改
	 * 1.3）如果有，判断是否有该材料是否存在同行政区划或同行政区划和同专业的，有则用之，设置cont关联的材料修改
	 * 1.3.1）如果没有同行政区划或者同行政区划和同专业的，则需要克隆，然后新建栏位
	 * </pre>
	 * 
	 * @param cont
	 * @param mate
	 * @param range
	 * @param newValue
	 */
	private void doModifyPriceInQuota(Content cont, Material mate, ApplyRange range,
			String newValue) {
		// Item taken from the dialog, not the curItem field; its path and unit project define the
		// new material's ranges.
		CostItem item = materialEditDialog.getCurItem();
		// 所有主单价文件相同且非人材机汇总的商品混凝土
		// 1.1
		List<Material> materials = mateHandler.getMaterialsByMainPro(mate, newValue);
		// 1.1.1
		mateHandler.removeUselessMaterial(materials, cont);
		// Nothing to reuse, so the current material is cloned (unless it is already a tracked
		// clone) and the new price is set on it.
		if (CollectionUtil.isEmpty(materials)) {
			// 1.2
			buildNewPriceMate(cont, mate, Double.valueOf(newValue));
		} else {
			// A candidate whose range matches the item is reused as it is; otherwise the first
			// candidate is cloned.
			Material newMate = mateHandler.getSameRangeMaterial(materials, mate, item);
			if (newMate == null) {
				// 1.3.1
				// 所有栏位都替换，也包括非本单位的栏位
				UnitProject unitPrj = item.getOwnerByClass(UnitProject.class);
				newMate = mateHandler.cloneMaterialWithChildren(materials.get(0));
				// 1.3.1.1
				newMate.addApplyRange(mateHandler.getIdPath(item));
				newMate.addApplyRange(unitPrj.getIDPath());
				newMate.addApplyRange(unitPrj.getMonIDPath());
				mateHandler.clearUnwantedProps(newMate);
				// Tracked so that clearTempSubMates can delete it if it ends up unreferenced.
				buildNewPriceMate(newMate);
			}
			// Both paths end with the row pointing at the reused or cloned material.
			cont.changeMaterial(newMate);
		}
	}
	
	/**
	 * 调整模式下往上单位工程层级修改材料单价
	 * <pre>
	 * 1）无引用信息就修改其本身
	 * 2）选择应用范围
	 * 3）在该范围查询是否存在指定名称、单价的材料
	 * 4）如果无匹配的，并且该材料只被当前评标材料所引用则建议直接修改材料本身
	 * 5）如果无匹配的，并且该材料被其他材料所引用则建议替换引用到当前材料
	 * </pre>
	 * 
	 * @param cont
	 * @param mate
	 * @param range
	 * @param newValue
	 */
	private void doModifyPriceUpUnitPrj(Content cont, Material mate, ApplyRange range, String newValue) {
		// 1
		if (mateHandler.isRangeEmpty(mate)) {
			// Without range information the material's own price is changed, and no clone is made.
			mate.setMarketPrice(Double.valueOf(newValue));
			return;
		}
		CostItem item = materialEditDialog.getCurItem();
		// Path of the chosen range under the dialog's item; the later steps add it to or remove it
		// from materials.
		String idPath = mateHandler.getApplyRange(range, item);
		List<Material> materials = mateHandler.getMaterialsByMainPro(mate, newValue);
		mateHandler.removeUselessMaterial(materials, cont);
		// A material that already has this price takes over idPath: the row switches to it, and
		// idPath moves out of the original's range after addApplyRange has run.
		if (!CollectionUtil.isEmpty(materials)) {
			Material material = materials.get(0);
			material.addApplyRange(idPath);
			cont.changeMaterial(material);
			// 从原来范围排除
			mateHandler.addApplyRange(mate, material, idPath);
			mateHandler.removeApplyRange(mate, idPath);
			return;
		}
		// 2
		if (range == ApplyRange.PROJECT) {
			// 项目下直接修改材料单价
			mate.setMarketPrice(Double.valueOf(newValue));
			// 设置范围
			mate.addApplyRange(idPath);
			return;
		}
		// 3
		// 4
		if (mateHandler.isRefMateSelf(mate, idPath)) {
			// 引用被其他材料引用则不直接更改，而是直接替换，替换问题
			if (!mateHandler.isRefOtherObject(mate, mateHandler.genIDPath(idPath))) {
				mate.setMarketPrice(Double.valueOf(newValue));
				return;
			}
			// build new Material
		}
		// 5
		Material newMate = mateHandler.cloneMaterialWithChildren(mate);
		newMate.setMarketPrice(Double.valueOf(newValue));
		newMate.setMateSrc(mate.getMateSrc());
		newMate.addApplyRange(idPath);
		cont.changeMaterial(newMate);
		// 从原来范围排除
		mateHandler.addApplyRange(mate, newMate, idPath);
		mateHandler.removeApplyRange(mate, idPath);
		buildNewPriceMate(newMate);
	}

	@Override
	public Composite getCurrentComposite() {
		return this;
	}
	
	/**
	 * 检测要添加的项在半成品中是否已经存在
	 * @param element
	 * @return 已存在，返回code;否则，返回null
	 */
	private String checkMateExist(Object element) {
		// A copy with no child rows cannot hold a duplicate.
		if(!cloneMate.hasChildren()) return null;
		if (element instanceof MaterialDataModel) {
			// Catalogue numbers are compared with row codes ignoring case: adding number "c001" to
			// a copy that has row code "C001" returns that row's material code.
			String code = ((MaterialDataModel) element).getNumber();
			for (BaseItem bItem : cloneMate.getChildren()) {
				if(bItem instanceof Content) {
					Content content = (Content) bItem;
					if (code.equalsIgnoreCase(content.getCode())) {
						return content.getMaterial().getMateCode();
					}
				}
			}
		}else if(element instanceof Material) {
			for (BaseItem bItem : cloneMate.getChildren()) {
				if(bItem instanceof Content) {
					// Material codes pass through StringUtil.getStringWhetherNull on both sides
					// before the exact comparison.
					String str1 = StringUtil.getStringWhetherNull(((Content) bItem).getMaterial().getMateCode());
					String str2 = StringUtil.getStringWhetherNull(((Material) element).getMateCode());
					if (str1.equals(str2)) {
						return str1;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 校验是否半成品
	 * @param element
	 * @return true 是，false 不是
	 */
	private boolean checkBCPElement(Object element) {
		// True when the element has its own content or its RCJ type is CB, CS or CZ.
		if (element instanceof MaterialDataModel) {
			MaterialDataModel mdm = (MaterialDataModel)element;
			if (mdm.isHasContent() || "CB".equals(mdm.getRCJType()) || "CS".equals(mdm.getRCJType()) || "CZ".equals(mdm.getRCJType())) {
				return true;
			}
		} else if (element instanceof Material){
			Material mate = (Material)element;
			if (mate.hasContent() || "CB".equals(mate.getRCJType()) || "CS".equals(mate.getRCJType()) || "CZ".equals(mate.getRCJType())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean checkGJElement(Object element) {
		if (element instanceof MaterialDataModel) {
			MaterialDataModel mdm = (MaterialDataModel)element;
			// hasContent is already rejected by checkBCPElement, which insertSelection calls
			// first, so in practice only type G is caught here.
			if (mdm.isHasContent() || "G".equals(mdm.getRCJType())) {
				return true;
			}
		} else if (element instanceof Material){
			Material mate = (Material)element;
			if (mate.hasContent() || "G".equals(mate.getRCJType())) {
				return true;
			}
		}
		return false;
	}
	
	public Material getSelectMate() {
		// Only the first selected row counts; a Material row is returned as it is, a Content row
		// gives its material, and anything else gives null.
		GridItem[] selection = grid.getSelection();
		if (CollectionUtil.isEmpty(selection)) {
			return null;
		}
		Object data = selection[0].getData();
		if (data instanceof Material) {
			return (Material)data;
		} else if (data instanceof Content) {
			return ((Content)data).getMaterial();
		} else {
			return null;
		}
	}
	
	/**
	 * 单击快速输入选择材料，完成回调通知
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// 1.先检测选择的数据是否可用
		if (element == null || cloneMate == null) {
			// Returns -1 for every rejected element and 0 after a row is added or replaced.
			return -1;
		}
		if (ReverseCLFUtil.isReverseMate(element)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.ADD_MESSAGE);
			return -1;
		}
		// A catalogue model becomes a Material when ExternalMateAddUtil can build one; otherwise
		// it stays a model and is priced from the price files below.
		if(element instanceof MaterialDataModel) {			
			Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(curItem, (MaterialDataModel) element);
			if(preAddMate != null) {
				element = preAddMate;
			}
		}

		// 2.再检测要添加的项在半成品中是否已经存在
		String str = checkMateExist(element);
		// The duplicate check runs before the type checks, so a duplicate reports the code message
		// first.
		if(str != null) {
			DialogAssistant.openInfomation("该半成品已包含相同编码【" + str + "】材料。");
			return -1;
		}
		
		// 3.校验是否半成品
		if (checkBCPElement(element)) {
			DialogAssistant.openInfomation("不能在半成品中再添加半成品！");
			return -1;
		}
		
		// 3.校验是否构件
		if (checkGJElement(element)) {
			DialogAssistant.openInfomation("不能在半成品或商品砼中添加构件材料！");
			return -1;
		}
		
		// 4.选择实际的Content实例
		Content cont = null;
		if (element instanceof MaterialDataModel) {
			MaterialList mateList = (MaterialList)cloneMate.getOwner();
			List<String> selMons = new ArrayList<>();
			List<String> selJxtbs = new ArrayList<>();

			MaterialDataModel mdm = (MaterialDataModel)element;
			
			// With more than one month or jxtb code the user picks a single source, and it goes
			// into exactly one of selMons and selJxtbs. If no month prices are found, both lists
			// stay empty. With at most one code of each kind, the field lists are passed as they
			// are.
			if(monList.size() > 1 || jxtbList.size() > 1) {
				List<MateMonPrice> mateMonList = this.buildMateMonPrice(((MaterialDataModel) element).getNumber());
				if(!mateMonList.isEmpty()) {
					MateMonPriceSelectDialog dialog = new MateMonPriceSelectDialog(getShell(),
							mdm.getNumber(), mdm.getName(), mateMonList);
					if (dialog.open() == Window.OK) {
						choseMonCode = dialog.getChoseMonCode();
						choseMonType = dialog.isChoseMonType();
						if(choseMonType) {
							selJxtbs.add(choseMonCode);
						}else {
							selMons.add(choseMonCode);
						}
					}else {
						// Cancelling the choice closes the quick-input dialog and adds nothing.
						materialEditDialog.getDialog().closeDialog();
						return -1;
					}
				}
			}else {
				selMons = monList;
				selJxtbs = jxtbList;
			}

			// Defaults to the unit project; the range field can widen it to the subproject or the
			// whole project. The chosen owner is passed to getMaterial as
			// IPriceFileSettingSupport.
			CostItem ownerByClass = curItem.getOwnerByClass(UnitProject.class);
			if (range == ApplyRange.PROJECT) {
				ownerByClass = (Project) curItem.getRoot();
			} else if (range == ApplyRange.SUBPROJECT) {
				ownerByClass = curItem.getOwnerByClass(SubProject.class);
			} else if (range == ApplyRange.UNITPROJECT) {
				ownerByClass = curItem.getOwnerByClass(UnitProject.class);
			}

			// For REPLACE the focused row is reused and keeps its quantity expression; otherwise a
			// new row is appended with expression "0".
			Tuple<Content, String> contentInfo = getContentInfo(operationType);
			cont = contentInfo.left();
			cont.setMaterial(mateList.getMaterial(mdm.getNumber(), mdm.getRCJType(), selMons, selJxtbs,
					(IPriceFileSettingSupport) ownerByClass));
			//更新系数
			cont.setQtyExpr(contentInfo.right());
			// Sent after both the material and the expression are set, so the upward message
			// carries the final values.
			cont.calcNotify(cont, IMessage.MsgType.UPMSG_TYPE);
		} else if (element instanceof Material) {
			Tuple<Content, String> contentInfo = getContentInfo(operationType);
			cont = contentInfo.left();
			cont.setMaterial((Material)element);
			//更新系数
			cont.setQtyExpr(contentInfo.right());
			cont.calcNotify(cont, IMessage.MsgType.UPMSG_TYPE);
		}
		// The quick-input dialog closes before the grid refreshes.
		materialEditDialog.getDialog().closeDialog();
		
		//刷新所有Content.qty
		refreshGrid();
		//刷新底部单价信息
		materialEditDialog.refreshPrice();
		if (cont != null) {
			// The new row is selected, then focus moves to it in the previously focused column.
			// With no selection the last row is used: with 4 items that is index 3.
			editMaterialTreeViewer.setSelection(new StructuredSelection(cont));
			
			// 根据 Content 定位到 Table 项目
			int colIndex = 0;
			GridColumn focusColumn = grid.getFocusColumn();
			colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn);
			int selectionIndex = grid.getSelectionIndex();
			selectionIndex = selectionIndex < 0 ? grid.getItemCount() - 1 : selectionIndex;
			
			grid.deselectAll();
			GridUtil.selectGridItem(editMaterialTreeViewer, selectionIndex, colIndex);
		}
		
		return 0;
	}

	private Tuple<Content, String> getContentInfo(OperationType operationType) {
		Content cont = null;
		String qtyExpr = "0";
		// Only REPLACE with a focused row reuses an existing Content. Its calculated quantity
		// expression is kept for the new material, and the row's own expression is reset to "0"
		// until insertSelection applies the saved value.
		if (OperationType.REPLACE == operationType) {
			GridItem focusItem = grid.getFocusItem();
			if (focusItem != null) {
				cont = (Content)focusItem.getData();
				//更新系数
				qtyExpr = cont.getCalcQtyExp();
				cont.setQtyExpr("0");
			}
		}
		if (cont == null) {
			cont = new Content();
			// Other requests get a new Content appended to cloneMate.
			this.cloneMate.add(cont);
		}
		return new Tuple<Content, String>(cont, qtyExpr);
	}
	
	public void setChooseMonCode(String monCode, boolean isJxtb) {
		this.choseMonCode = monCode;
		this.choseMonType = isJxtb;
	}
	
	/**
	 * 删除指定的内容栏标
	 * @param delList
	 */
	public void remove(List<Content> delList){
		// Rows are deleted from cloneMate only; material is not changed here.
		for (Content cont : delList) {
			this.cloneMate.delete(cont);
		}
	}
	/**
	 * 材料发生改变
	 * @return
	 */
	public boolean isMateChanged() {
		// True when checkBCPContent reports that the original and the copy differ.
		return !this.mateHandler.checkBCPContent(this.material, this.cloneMate);
	}
	
	
	//构建造价下内容添加界面的各月、价下材料价格信息
	private List<MateMonPrice> buildMateMonPrice(String mateCode){
		List<MateMonPrice> mateMonList = new ArrayList<>();
		// Price files come from the price sources of the MaterialList that owns the copy.
		MaterialList mateList = (MaterialList) this.cloneMate.getOwner();
		MaterialPriceSrcs matePriceSrc = mateList.getMpriceSrcs();
		// A null or empty code gives an empty list, so insertSelection skips the selection dialog.
		if (mateCode == null || "".equals(mateCode)) {
  			return mateMonList;
  		}
		// Month entries are listed first, flagged false, then jxtb entries, flagged true.
		if(monList != null && !monList.isEmpty()) {
			for (String monCode : monList) {
				MonFile mon = matePriceSrc.getMonFile(monCode);
				//避免出现报错priceSrcs中没有该月份文件的情况
				if(mon == null) {
					continue;
				}
				PeriodInfo periodInfo = PeriodInfoServiceImpl.queryMaterialMarketPrice(mateCode, mon.getMonFileName());
  				if(periodInfo != null) {
  					MateMonPrice monPrice = new MateMonPrice();
  					monPrice.setMonCode(monCode);
  					monPrice.setMonName(mon.getName());
  					monPrice.setJxtb(false);
  					// The after-tax price is parsed from getPriceStr; a before-tax value that is
  					// not numeric counts as 0.
  					Double price  = Double.valueOf(periodInfo.getPriceStr());
  					// 无该参数的情况
  					String befPriceStr = periodInfo.getBeforeTaxPrice();
  					double befPrice = 0;
  					if (NumberUtil.isDouble(befPriceStr)) {
  						befPrice = Double.valueOf(befPriceStr);
					}
  					// For a project using before-tax prices, after-tax 120 and before-tax 106 give
  					// 106; otherwise 120 is used.
  					double monPriceVal = isUserBeforePrice ? befPrice : price.doubleValue();
  					monPrice.setMonPrice(monPriceVal);
  					monPrice.setBefTaxPrice(befPrice);
  					monPrice.setAfterTaxPrice(price);
  					// 无该参数的情况
  					monPrice.setSource(periodInfo.getSource());
  					mateMonList.add(monPrice);
  				}
			}
		}
		if(jxtbList != null && !jxtbList.isEmpty()) {
			for (String monCode : jxtbList) {
				MonFile mon = matePriceSrc.getMonFile(monCode);
				//避免出现报错priceSrcs中没有该月份文件的情况
				if(mon == null) {
					continue;
				}
				PeriodInfo periodInfo = PeriodInfoServiceImpl.queryMaterialMarketPrice(mateCode, mon.getMonFileName());
  				if(periodInfo != null) {
  					MateMonPrice monPrice = new MateMonPrice();
  					monPrice.setMonCode(monCode);
  					monPrice.setMonName(mon.getName());
  					// Same lookup as for months, with the entries flagged as jxtb.
  					monPrice.setJxtb(true);
  					Double price  = Double.valueOf(periodInfo.getPriceStr());
  					// 无该参数的情况
  					String befPriceStr = periodInfo.getBeforeTaxPrice();
  					double befPrice = 0;
  					if (NumberUtil.isDouble(befPriceStr)) {
  						befPrice = Double.valueOf(befPriceStr);
					}
  					double monPriceVal = isUserBeforePrice ? befPrice : price.doubleValue();
  					monPrice.setMonPrice(monPriceVal);
  					monPrice.setBefTaxPrice(befPrice);
  					monPrice.setAfterTaxPrice(price);
  					// 无该参数的情况
  					monPrice.setSource(periodInfo.getSource());
  					mateMonList.add(monPrice);
  				}
			}
		}
		return mateMonList;
	}
	
	
	/**
	 * 清除所有保存时需要删除的材料
	 */
	public void clearTempSubMates() {
		// Only clones with no observers that are still owned by a MaterialList are deleted. The
		// list is emptied in every case, so clones still referenced are no longer tracked.
		if (!tempSubMates.isEmpty()) {
			for (Material mate : tempSubMates) {
				// 没有被引用时才删除
				if (mate.getObserverList().size() == 0
						&& mate.getOwner() instanceof MaterialList) {
					MaterialList mateList = (MaterialList)mate.getOwner();
					// 删除掉
					mateList.delete(mate);
				}
			}
			tempSubMates.clear();
		}
	}
	
	/**
	 * 记录下需要主单价文件相同被替换而新建的仅用于当前项目的材料，这些材料后续保存遇到重复项要删除掉
	 * 
	 * <p> 将这些材料从List集合中删除出来，非保存、取消等动作时需要处理这些新建立的材料
	 * 
	 * @param newMate
	 */
	private void buildNewPriceMate(Material newMate){
		// Adds the material once; repeated calls leave the list unchanged.
		if(!tempSubMates.contains(newMate)) {
			tempSubMates.add(newMate);
		}
	}
	
	/**
	 * 克隆后重新设置单价
	 * @param cont 引用
	 * @param mate 材料
	 * @param price 新单价
	 */
	private void buildNewPriceMate(Content cont, Material mate, double price) {
		// A material that is already a tracked clone only gets its price set. Any other material
		// is cloned, tracked, swapped into the row and stripped of unwanted properties first, so a
		// second edit of the same row does not clone again.
		if(!tempSubMates.contains(mate)) {
			mate = mateHandler.cloneMaterialWithChildren(mate);
			tempSubMates.add(mate);
			cont.changeMaterial(mate);
			mateHandler.clearUnwantedProps(mate);
		}
		mate.setMarketPrice(price);
	}
	
	/**
	 * 返回 inquiryRange
	 */
	public ApplyRange getInquiryRange() {
		// An inquiry with no scope chosen yet counts as QUOTA.
		return inquiryRange == null ? ApplyRange.QUOTA : inquiryRange;
	}

}
