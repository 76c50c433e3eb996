/*
 * Runs the edit actions of the listing grid: inserting chapter captions and saving a focused quota
 * as a supplementary quota. Caption insertion works out a level from the grid selection and the
 * given cost item. insertCaption may then swap the anchor row for a real listing before the
 * private doInsertCaption opens SelectCaptionDialog. refreshAfterInsertCaption then reselects the
 * new row. Saving opens SaveCustQuotaDialog, then runs savingAsCustQuota inside a progress dialog.
 * That step saves user materials, creates the quota and then its contents, and reports failure
 * back through a ProjectHandleInfo that the caller checks afterwards.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.custquota.MaterialToSave;
import com.drametia.atom.shell.custquota.SaveCustQuotaDialog;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.SaveUserMaterialUtil;
import com.drametia.atom.shell.speclisting.SelectCaptionDialog;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.project.util.ProjectHandleInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 用于列表 编辑操作单源化
 */
public class CRUDForListingGrid {

	/**
	 * Remote quota service for this instance, used only by savingAsCustQuota to create the quota
	 * and its content rows.
	 */
	private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

	private CRUDForListingGrid() {
	}

	/**
	 * Each call builds a new instance, so callers never share state.
	 */
	public static CRUDForListingGrid getInstance() {
		return new CRUDForListingGrid();
	}

	/**
	 * 添加子标题
	 * 
	 * @param listingGridComposite
	 * @param gridTreeViewer
	 * @param costItem
	 */
	public void doAddSubCaption(ListingGridComposite listingGridComposite, GridTreeViewer gridTreeViewer,
			CostItem costItem) {
		Object selectData = getInsertSelectData(listingGridComposite);
		// Sub-captions are only allowed under a selected Caption. The new caption goes one level
		// deeper, so a level-2 selection yields level 3.
		if (!(selectData instanceof Caption)) {
			listingGridComposite.openInformation("请在章节下添加子章节。");
			return;
		}
		Caption selectCap = (Caption) selectData;
		Caption caption = doInsertCaption(selectCap.getLevel() + 1, selectCap,
				OperateType.ADDSUB, gridTreeViewer, listingGridComposite);
		if (caption != null) { // 如果是在当前Caption下下子标题，则需要将子项目展开
			caption.expand(false);
		}
	}

	/**
	 * 插入Caption
	 * 
	 * @param gridTreeViewer
	 * @param costItem
	 * @param listingGridComposite
	 */
	public void doInsertCaption(GridTreeViewer gridTreeViewer,
			CostItem costItem, ListingGridComposite listingGridComposite) {
		Object selectData = getInsertSelectData(listingGridComposite);
		// Level 1 is kept when the selection is null or of a type not handled below.
		int level = 1;
		if (selectData instanceof GridItemCreator) {
			GridItemCreator selectCreator = (GridItemCreator) selectData;
			Class<?> createType = selectCreator.getCreateType();
			// For the new-row placeholder under a caption, the level follows the cost item's
			// direct children. With no children, a level-2 caption gives level 3. When the first
			// child is a Listing, the new caption takes that listing's level. Otherwise it goes
			// one level above the placeholder's level.
			if (selectData instanceof ListingUnderCaptionGridItemCreator) {
				ListingUnderCaptionGridItemCreator lvCreator = (ListingUnderCaptionGridItemCreator) selectData;
				if (costItem instanceof Caption) {
					List<BaseItem> directChildren = ((Caption) costItem).getDirectChildren();
					if (CollectionUtil.isEmpty(directChildren)) {
						// 无直接子项时为当前+1级
						level = ((Caption) costItem).getLevel() + 1;
					} else if (directChildren.get(0) instanceof Listing) {
						// 无Caption时为Listing同级
						level = ((Listing) directChildren.get(0)).getLevel();
					} else {
						level = lvCreator.getLevel() - 1;
					}
				} else {
					level = lvCreator.getLevel() - 1;
				}
			} else if (createType == Caption.class) {
				// A placeholder that creates captions inserts at level 0.
				level = 0;
			} else if (createType == Quota.class
					&& CostItemUtil.isQuotaPricingType(costItem)
					&& selectCreator.getOwner() instanceof Listing) {
				// This covers quota pricing when the placeholder belongs to a listing. If the cost
				// item is a Caption and the listing has no children, a sub-caption is added
				// directly and insertCaption is skipped. If the cost item is not a Caption, the
				// listing's level is lowered by one above level 1, so 3 becomes 2 and 1 stays 1.
				Listing listing = (Listing) selectCreator.getOwner();
				if (costItem instanceof Caption) {
					List<BaseItem> directChildren = listing.getChildren();
					if (CollectionUtil.isEmpty(directChildren)) {
						level = ((Caption) costItem).getLevel() + 1;
						doInsertCaption(level, costItem, OperateType.ADDSUB,
								gridTreeViewer, listingGridComposite);
						return;
					} else {
						level = getLisitingInsertLevel(listing);
					}
				} else {
					level = listing.getLevel();
					if (level > 1) {
						level--;
					}
				}
			}
		} else if (selectData instanceof Caption) {
			// A selected caption gives its own level, so the new caption becomes its sibling.
			level = ((Caption) selectData).getLevel();
		} else if (selectData instanceof Listing) {
			level = this.getLisitingInsertLevel((Listing) selectData);
		} else if (selectData instanceof Quota) {
			Quota quota = (Quota) selectData;
			// A selected quota uses the insert level of the listing that owns it.
			level = this.getLisitingInsertLevel((Listing) quota.getOwner());
		}
		this.insertCaption(level, gridTreeViewer, costItem, listingGridComposite);
	}

	public Caption insertCaption(int level, GridTreeViewer viewer,
			CostItem costItem, ListingGridComposite listingGridComposite) {
		// The selection is read again here, since this public method can also be called directly.
		// With nothing selected it shows a message and returns null.
		Object data = listingGridComposite.getSelectData(null);
		if (data == null) {
			listingGridComposite.openInformation("请选择要分级的清单定额！");
			return null;
		}

		// With a placeholder row selected under quota pricing, the anchor becomes the single
		// listing. That is the Caption's only direct child, or the cost item's only first-level
		// item. If there is more than one item, the placeholder stays the anchor.
		if (CostItemUtil.isQuotaPricingType(costItem)
				&& data instanceof GridItemCreator) {// 选择的是新增行
			if (costItem instanceof Caption) {
				List<BaseItem> directChildren = ((Caption) costItem).getDirectChildren();
				if (!CollectionUtil.isEmpty(directChildren)
						&& directChildren.size() == 1
						&& directChildren.get(0) instanceof Listing) {
					data = directChildren.get(0);
				}
			} else {
				List<CostItem> items = CalcUtil.getItems(costItem, 1);
				if (!CollectionUtil.isEmpty(items)
						&& items.size() == 1
						&& items.get(0) instanceof Listing) {
					data = items.get(0);
				}
			}
		} else if (data instanceof ListingUnderCaptionGridItemCreator
				&& costItem instanceof Caption) {
			// For a listing placeholder under a Caption, the first direct child becomes the anchor
			// if it is a Listing.
			Caption caption = (Caption) costItem;
			List<BaseItem> directChildren = caption.getDirectChildren();
			if (!CollectionUtil.isEmpty(directChildren)
					&& directChildren.get(0) instanceof Listing) {
				data = directChildren.get(0);
			}
		}
		return doInsertCaption(level, data, OperateType.INSERT, viewer,
				listingGridComposite);
	}

	/**
	 * A listing whose logical owner is a caption with a non-zero level takes that level, so one
	 * under a level-2 caption gives 2. A level-0 caption or any other owner gives 1.
	 */
	private int getLisitingInsertLevel(Listing listing) {
		BaseItem logicOwner = listing.getLogicOwner();
		return (logicOwner instanceof Caption
				&& (((Caption) logicOwner).getLevel() != 0))
				? ((Caption) logicOwner).getLevel()
				: 1;
	}

	/**
	 * 插入Caption并跳转到新建的那一行
	 * 
	 * @param level
	 * @param data
	 * @return 新建的Caption，取消时为null
	 */
	private Caption doInsertCaption(int level, Object data, OperateType type,
			GridTreeViewer gridTreeViewer,
			ListingGridComposite listingGridComposite) {
		// The dialog gets the operation type, the anchor data and the level. Cancelling returns
		// null and leaves the grid untouched.
		SelectCaptionDialog dialog = new SelectCaptionDialog(
				ShellUtils.getActiveShell(), type, null, data, level);
		if (dialog.open() != Window.OK) {
			return null;
		}
		Caption item = dialog.getSelectCaption();
		this.refreshAfterInsertCaption(item, gridTreeViewer,
				listingGridComposite);
		return item;
	}

	/**
	 * @param caption
	 */
	public void refreshAfterInsertCaption(Caption caption,
			GridTreeViewer gridTreeViewer,
			ListingGridComposite listingGridComposite) {
		// The tree is refreshed so the new caption has a grid row before it is looked up. The row
		// is scrolled into view and given focus. Row selection is then cleared so that only the
		// cell in the first visible column of that row ends up selected.
		Grid grid = gridTreeViewer.getGrid();
		grid.deselectAll();
		gridTreeViewer.refresh();
		if (caption != null) {
			GridItem targetItem = GridUtil.findItem(grid, caption);
			if (targetItem != null) {
				grid.deselectAll();
				grid.showItem(targetItem);
				grid.setFocusItem(targetItem);
				grid.select(grid.indexOf(targetItem));
				grid.deselectAll();

				int index = grid.indexOf(targetItem);
				grid.selectCell(new Point(GridUtil.getFirstVisbleColumn(grid),
						index));
			}
		}

		// Observers and the project tree are updated even when the caption is null or its row is
		// not found.
		listingGridComposite.updateObservers();
		ProjectViewUtils.refreshProjectTreeView();// 插入标题后项目树中名称同步更新
	}

	private Object getInsertSelectData(ListingGridComposite listingGridComposite) {
		return listingGridComposite.getSelectData(null);
	}

	/**
	 * 保存自定义定额时，可能有批量保存用户材料
	 * 
	 * @param materialToSaveList
	 */
	public void trySaveUserMaterial(List<MaterialToSave> materialToSaveList,
			QuotaDataModel quotaDataModel) {
		// A null or empty list does nothing, and null entries are skipped.
		if (CollectionUtil.isEmpty(materialToSaveList)) {
			return;
		}
		for (MaterialToSave materialToSave : materialToSaveList) {
			if (materialToSave == null) {
				continue;
			}

			Material material = materialToSave.getMaterial();
			// Each material is given the default user-material type before any save.
			material.setType(SaveUserMaterialUtil.getDefaultBCMateType());

			// A material with no conflict is saved as a new user material, with false as the
			// second argument.
			if (materialToSave.isNotConflict()) { // 不存在冲突的项直接添加
				MaterialDataModel model = SaveUserMaterialUtil
						.transToDataModel(material);
				SaveUserMaterialUtil.saveUserMaterial(model, false);
				continue;
			}

			// OPERATE[1] saves the material under its own name with true as the second argument,
			// which the existing comment describes as overwriting.
			if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[1])) {
				// 同名不同价则覆盖
				MaterialDataModel model = SaveUserMaterialUtil
						.transToDataModel(material);
				model.setName(material.getName());
				SaveUserMaterialUtil.saveUserMaterial(model, true);
			}

			// OPERATE[2] with a non-empty new code saves a separate material. Its mate number is
			// the new code, and its number is derived from that code by MateCodeUtil.
			if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[2])
					&& !StringUtil.isStringEmptyOrNull(materialToSave
							.getNewCode())) {
				// 新增名称相同编码不同材料
				MaterialDataModel model = SaveUserMaterialUtil
						.transToDataModel(material);
				model.setMateNumber(materialToSave.getNewCode());
				model.setNumber(MateCodeUtil.genCodeByMateCode(materialToSave
						.getNewCode()));
				SaveUserMaterialUtil.saveUserMaterial(model, false);
			}
		}
	}

	public void doSaveAsCustQuota(ListingGridComposite listingGridComposite) {
		BaseItem currentFocusItem = listingGridComposite
				.getCurrentFocusItemData();
		// Nothing happens unless the focused row holds a Quota.
		if (currentFocusItem instanceof Quota) {
			Shell activeShell = PlatformUI.getWorkbench().getDisplay()
					.getActiveShell();
			Quota quota = (Quota) currentFocusItem;
			QuotaDataModel quotaDataModel = new QuotaDataModel();
			listingGridComposite.genQuotaModel(quota, quotaDataModel);

			SaveCustQuotaDialog saveCustQuotaDialog = new SaveCustQuotaDialog(
					activeShell, true, null, quotaDataModel, quota);
			if (saveCustQuotaDialog.open() == Window.OK) {
				quotaDataModel = saveCustQuotaDialog.getQuotaDataModel();
				// After OK, the dialog's possibly edited model replaces the one built from the
				// grid. If it is null, the save stops with a message.
				if (quotaDataModel == null) {
					DialogAssistant.openInfomation("对不起，获取不到定额对象。");
					return;
				}
				final String specCode = saveCustQuotaDialog.getSpecCode();
				// These final copies are what the anonymous runnable captures.
				final QuotaDataModel quotaDataModel2 = quotaDataModel;
				final Quota quota2 = quota;
				final List<MaterialToSave> materialToSaveList = saveCustQuotaDialog
						.getMaterialToSaveList();
				final ProjectHandleInfo info = new ProjectHandleInfo();
				ProgressDialog progress = new ProgressDialog(
						listingGridComposite.getShell(), "保存为补充定额");
				// The save runs inside the progress dialog with cancelling turned off and an
				// indeterminate task length.
				progress.setCancelable(false);
				try {
					progress.run(true, false, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException {
							monitor.beginTask("保存为补充定额中", IProgressMonitor.UNKNOWN);
							savingAsCustQuota(info, specCode, quotaDataModel2,
									quota2, materialToSaveList);
						}
					});
				} catch (Exception e) {

				}
				// The outcome shown comes from info, which savingAsCustQuota fills in when it
				// catches an exception.
				if (info.hasError()) {
					DialogAssistant.openInfomation(info.getMessage());
				} else {
					DialogAssistant.openInfomation("保存为补充定额成功。");
				}
			}
		}
	}

	private void savingAsCustQuota(ProjectHandleInfo info, String speceCode,
			QuotaDataModel quotaDataModel, Quota quota,
			List<MaterialToSave> materialToSaveList) {
		try {
			// User materials are saved before the quota is created. Contents are then created
			// against the quota's number.
			trySaveUserMaterial(materialToSaveList, quotaDataModel);
			quotaService.createQuota(speceCode, quotaDataModel);
			if (quota.getChildren() == null) {
				return;
			}
			// The sequence counts only saved contents. For children [A without material, B, C], B
			// gets 1 and C gets 2.
			int sequence = 1;
			for (BaseItem item : quota.getChildren()) {
				if (item == null) {
					continue;
				}
				// Every non-null child is cast to Content, so any other type ends in the generic
				// error message below.
				Content content = (Content) item;
				if (content == null || content.getMaterial() == null) {// 无材料则跳过
					continue;
				}
				ContentDataModel contentDataModel = new ContentDataModel();
				contentDataModel.setSequence(sequence);
				genQuotaContentModel(materialToSaveList, content,
						contentDataModel);
				quotaService.createQuotaContent(speceCode,
						quotaDataModel.getNumber(), contentDataModel); // 创建定额人材机
				sequence++;
			}
		} catch (RemoteBusinessException b) {
			// Remote and business exceptions pass their own message through. Any other exception
			// gets a generic message.
			info.setMessage(b.getMessage());
		} catch (Exception e) {
			if (e instanceof BusinessException) {
				info.setMessage(e.getMessage());
			} else {
				info.setMessage("对不起，另存补充定额过程中出现异常。");
			}
			e.printStackTrace();
		}
	}

	/**
	 * 创建定额数据 ContentDataModel
	 * 
	 * @param materialToSaves
	 * @param content
	 * @param contentDataModel
	 */
	private void genQuotaContentModel(
			List<MaterialToSave> materialToSaves, Content content,
			ContentDataModel contentDataModel) {
		// The codes start from the content's material. The first MaterialToSave with the same
		// material code can override them, and after that match the loop stops.
		Material material = content.getMaterial();
		contentDataModel.setMateMaterialCode(material.getMateCode());
		contentDataModel.setMaterialCode(material.getCode());
		for (MaterialToSave materialToSave : materialToSaves) {
			if (materialToSave == null) {
				continue;
			}
			if (StringUtil.sameStr(materialToSave.getMaterialCode(),
					material.getCode())) {
				// A conflicting entry marked OPERATE[2] points the content at the newly coded
				// material. Any other match sets the material code to the mate code. With no
				// match, the material's own codes stay.
				if (!materialToSave.isNotConflict()
						&& materialToSave.getOperate().equals(
								MaterialTypeUtil.OPERATE[2])) { // 新增名称相同编码不同项
					contentDataModel.setMateMaterialCode(materialToSave
							.getNewCode());
					contentDataModel.setMaterialCode(MateCodeUtil
							.genCodeByMateCode(materialToSave.getNewCode()));
				} else {
					contentDataModel.setMaterialCode(material.getMateCode());
				}
				break;
			}
		}
		// Quantity is the content's total calculated quantity, not a per-unit figure.
		contentDataModel.setQty(content.getCalcAllQty()); // 总含量
		contentDataModel.setRcjtCode(material.getRCJType());
		contentDataModel.setCalcPercent(content.isCalcPercent());
	}

}
