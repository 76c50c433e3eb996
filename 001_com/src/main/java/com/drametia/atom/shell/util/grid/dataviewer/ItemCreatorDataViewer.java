/*
 * Grid data viewer for the rows that create items from typed codes and names. A code column entry
 * either inserts a multi-unit listing, taking the unit from project parameters or from
 * SetListingUnitsDialog, or runs a ListingQuotaCodeCommand. After that, setNotice tells the quota
 * or listing noticer about the affected item. A name column entry adds a caption or a day-work
 * item, depending on the creator's create type. On the multi-unit path, doInsertCommand must run
 * before setNotice because setNotice reads the command it stores in insertCommand.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.command.speclisting.AddCaptionByNameCommand;
import com.drametia.atom.shell.command.speclisting.InsertListingQuotaCommand;
import com.drametia.atom.shell.command.speclisting.ListingQuotaCodeCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.DayWorkItemInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.SetListingUnitsDialog;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.Window;

/**
 * 标题和列表码相关的一个视图
 */
public class ItemCreatorDataViewer extends EasyDataViewer {
	
	/**
	 * When a Quota is involved, this noticer is used and listingNotice is skipped.
	 */
	private INoticer<Quota> quotaNotice;

	private INoticer<Listing> listingNotice;

	/**
	 * Holds the last command run by doInsertCommand; setNotice reads it on the multi-unit path.
	 */
	private InsertListingQuotaCommand insertCommand;

	@Override
	public RefreshType setFieldValue(Object objValue, String columnName, Object value) {
		//不是字符串的情况直接过滤掉了 这个只会出现字符串的情况
		if (!(value instanceof String)) return RefreshType.NONE;
		
		// Blank or whitespace-only input changes nothing.
		if (StringUtil.isStringEmptyOrNull(((String)value).trim())) return RefreshType.NONE;

		if ("code".equalsIgnoreCase(columnName)) {
			//如果是分类码带单位,则需要设置单位后再添加
			//热拌沥青混凝土路面#100#1000000096#500 
			if (isMultiUnitListing(objValue, value)) {
				//选择单位后的命令
				setNotice(objValue, insertCommand);
				// Returned even if the unit dialog was cancelled, because isMultiUnitListing
				// reports true once it has handled the input.
				return RefreshType.TABLE;
			}
			
			ListingQuotaCodeCommand cmmd = new ListingQuotaCodeCommand(objValue, columnName, value);
			Result r = execute(cmmd);
			// Notices are sent whether or not the command succeeded.
			setNotice(objValue, cmmd);
			boolean success = r.success();
			if (success) {
				//刷新项目树
				refreshProjectTreeView(objValue);
				
			}
			
			// Runs after every code command, successful or not, on the item the creator currently
			// holds.
			if (objValue instanceof GridItemCreator) {
				GridItemCreator object = (GridItemCreator)objValue;
				BaseItem item = object.getInstance();
				if (item instanceof CostItem) {
					QuotaAdjustUtil.initHasStdAdjust((CostItem)item);
				}
			}
			
			return success ? RefreshType.TABLE : RefreshType.NONE;
		} else if ("name".equalsIgnoreCase(columnName)) {
			// Name entries only create new items, so existing rows are left unchanged.
			if (!(objValue instanceof GridItemCreator)) {
				return RefreshType.NONE;
			}
			// 判断是什么种类的描述,分别做出相应的操作
			Class<?> createType = ((GridItemCreator) objValue).getCreateType();
			if (createType == Caption.class) {
				AddCaptionByNameCommand command = new AddCaptionByNameCommand(((GridItemCreator) objValue), String.valueOf(value));
				boolean success = execute(command).success();
				if (success) {
					ProjectViewUtils.refreshProjectTreeView();
				}
				return success ? RefreshType.TABLE : RefreshType.NONE;
			}else if (createType == DayWorkCostItem.class) {
				// The result of the insertion is not checked, so the table is always refreshed.
				DayWorkItemInsertAndReplaceUtil.insertDataViaInput(objValue,String.valueOf(value));
				return RefreshType.TABLE;
			}
		}

		// Also reached for name entries whose create type is neither Caption nor DayWorkCostItem.
		return RefreshType.NONE;
	}

	/**
	 * Chooses the item to announce. For a code command, a Quota row or an inserted Quota goes to
	 * quotaNotice and ends the method. Otherwise a Listing row or an inserted Listing goes to
	 * listingNotice. For an insert command, only listingNotice is used, with the row or the
	 * command's cost item.
	 */
	private void setNotice(Object objValue, ICommand cmmd) {
		if (cmmd instanceof ListingQuotaCodeCommand) {
			ListingQuotaCodeCommand command = (ListingQuotaCodeCommand) cmmd;

			if (quotaNotice != null) {
				if (objValue instanceof Quota) {// 输入的数值是在quota下面,直接回调
					quotaNotice.notice((Quota) objValue);
					return;
				}else if (command.getInsertedObject() instanceof Quota) {
					quotaNotice.notice((Quota) command.getInsertedObject());
					return;
				}
			}
			if (listingNotice != null) {
				Listing listing = null;
				if (objValue instanceof Listing){
					listing = (Listing)objValue;
				}else if (command.getInsertedObject() instanceof Listing) {
					listing = (Listing) command.getInsertedObject();
				}
				if (listing != null) {
					listingNotice.notice(listing);
				}

			}
		}else if (cmmd instanceof InsertListingQuotaCommand) {
			InsertListingQuotaCommand command = (InsertListingQuotaCommand) cmmd;
			if (listingNotice != null) {
				Listing listing = null;
				if (objValue instanceof Listing) {
					listing = (Listing)objValue;
				}else if (command.getCostItem() instanceof Listing) {
					listing = (Listing) command.getCostItem();
				}

				if (listing != null) {
					listingNotice.notice(listing);
				}
			}
		}
	}

	/**
	 * 更改项目树视图的更新
	 */
	private void refreshProjectTreeView(Object objValue) {
		// Only creator rows that build a Caption change the project tree.
		if (!(objValue instanceof GridItemCreator)) {
			return;
		}
		GridItemCreator creator = (GridItemCreator) objValue;
		if (creator.getCreateType() == Caption.class) {
			ProjectViewUtils.refreshProjectTreeView();
		}
	}

	@Override
	public Object getFieldEditValue(Object elem, String columnName) {
		// Returns null for every column instead of the base class value.
		return null;
	}

	public void setListingNotice(INoticer<Listing> listingNotice) {
		this.listingNotice = listingNotice;
	}

	public void setQuotaNotice(INoticer<Quota> quotaNotice) {
		this.quotaNotice = quotaNotice;
	}
	
	/**
	 * 输入定额码时判断当前listing是否为多单位,是多单位则设置完单位后才能插入 否则不设置
	 * 
	 * @param data
	 * @param value
	 * @return 是否已按多单位处理
	 */
	@SuppressWarnings("restriction")
	private boolean isMultiUnitListing(Object data, Object value) {
		// Only creator rows that build a Listing can take the multi-unit path.
		if (!(data instanceof GridItemCreator)) {
			return false;
		}

		GridItemCreator itemCreator = (GridItemCreator) data;

		Class<?> createType = itemCreator.getCreateType();
		if (createType != Listing.class) {
			return false;
		}
		Project project = (Project) itemCreator.getOwner().getRoot();

		// The typed code is resolved against the project; a null model or a single-unit listing
		// returns false, so the normal code command runs.
		ListingDataModel listingDataModel = ListingInsertAndReplaceUtil.getListingDataModel(String.valueOf(value),project);

		if (listingDataModel!=null&&ListingUtil.isMultiUnit(listingDataModel)) {
			if (StringUtil.isStringEmptyOrNull(listingDataModel.getNumber())) {
				// Without a number, no stored unit can be looked up.
				return false;// 没有Number时不作设置,直接插入
			}

			//先在全局符号表里面找,工程填写单位时动的为全局符号表
			String unit = project.getProjectParam().getStringParam(listingDataModel.getNumber());
			// Keeps the model's original unit text before setUnit or the dialog changes the model;
			// it is passed to the insert command.
			String multiUnit = listingDataModel.getUnit();
			// A unit already stored in the project parameters under the listing's number is used
			// directly, and no dialog is shown.
			if(!StringUtil.isStringEmptyOrNull(unit)){
				listingDataModel.setUnit(unit);
				doInsertCommand(data, listingDataModel, multiUnit);
				return true;
			}
			
			SetListingUnitsDialog dialog = new SetListingUnitsDialog(ShellUtils.getActiveShell(),listingDataModel,project);
			
			
			// 0 表示确定
			if (dialog.open()==Window.OK) {
				// Inserts only when the dialog is confirmed with OK.
				doInsertCommand(data, listingDataModel, multiUnit);
			}
			
			// Returns true whether or not the dialog was confirmed, so the caller does not also
			// run ListingQuotaCodeCommand.
			return true;
		}

		return false;
	}
	
	private void doInsertCommand(Object data, ListingDataModel listingDataModel, String multiUnit){
		// Always an INSERT operation; the command's result is not checked.
		InsertListingQuotaCommand insertCommand = new InsertListingQuotaCommand(data,listingDataModel, OperateType.INSERT,multiUnit);
		
		execute(insertCommand);
		
		// Stored after execution so that setFieldValue's following setNotice call can read the
		// inserted cost item.
		this.insertCommand = insertCommand;
	}

}
