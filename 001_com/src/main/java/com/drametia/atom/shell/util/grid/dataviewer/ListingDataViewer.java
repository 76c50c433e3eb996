/*
 * Handles grid edits and reads for Listing rows. setFieldValue dispatches on the column key and
 * checks that the value is new and well formed. It then either writes the value through the
 * inherited setter or runs an undoable command through execute, and returns how much of the grid
 * to redraw. Some edits open a confirmation or unit dialog first and stop with NONE when the user
 * declines. Code edits can hand the listing to an optional noticer, and quantity edits recalculate
 * the owning Project and ask an optional ListingGridComposite to update its observers; both
 * collaborators are injected by setters and skipped while null.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.shell.command.quota.ModifyListingNameCommand;
import com.drametia.atom.shell.command.quota.ModifyListingQuotaPriceCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingPriceAsConstractCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingSetQuotaQtyCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetItemCalcTypeCommand;
import com.drametia.atom.shell.command.speclisting.QtyExpressionListingCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceListingQuotaCommand;
import com.drametia.atom.shell.command.speclisting.SetYGTypeCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.SetListingUnitsDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.datasource.dataview.ListingGetterDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;

public class ListingDataViewer extends ListingGetterDataViewer
{
	/**
	 * Separator used to split a multi-line name into the parts passed to ModifyListingNameCommand.
	 */
	protected static final String					WRAP_STRING			= "\r\n";												//$NON-NLS-1$

	/**
	 * Optional callback told about a listing after some code edits; while null, nobody is told.
	 */
	private INoticer<Listing>						noticer;
	private ListingGridComposite					listingGridComposite;

	/**
	 * Casts model to Listing unconditionally, so only Listing rows may reach this viewer. Branches
	 * return NONE when the value is unchanged or unusable, CELL after a single-cell change, and
	 * TABLE after a command that can affect more of the grid.
	 */
	@Override
	public RefreshType setFieldValue(Object model, String field, Object value)
	{
		Listing listing = (Listing) model;
		if ("selected".equals(field)) //$NON-NLS-1$
		{
			// A non-Boolean value is ignored.
			if (value instanceof Boolean)
			{
				Boolean selected = (Boolean) value;
				listing.setSelected(selected);
				return RefreshType.CELL;
			}
			return RefreshType.NONE;
		}
		else if ("code".equalsIgnoreCase(field))
		{
			// An unchanged code is a no-op; value must be a String or null here because of the
			// cast.
			if (StringUtil.sameStr(listing.getCode(), (String) value))
			{
				return RefreshType.NONE;
			}

			// When the new code names a multi-unit listing, isMultiUnitListing has already
			// replaced the listing or shown the unit dialog, so the plain write below is skipped.
			if (isMultiUnitListing(listing, value))
			{
				setNoticer(listing);
				return RefreshType.TABLE;
			}

			ProjectViewUtils.setActiveDirty(true);
			RefreshType result = super.setFieldValue(model, field, value);

			// The code is read after the inherited write, so the test compares the stored code
			// with the typed text. An empty stored code always counts as contained, because
			// indexOf of an empty string is 0.
			String code = StringUtil.getStringWhetherNull(listing.getCode());
			String newCode = StringUtil.getStringWetherNull(value);
			if (newCode.indexOf(code) >= 0)
			{
				return result;
			}

			setNoticer(listing);
			return result;
		}
		else if ("totalqty".equalsIgnoreCase(field))
		{
			// Quantity and quantity-expression edits share one path, so both get the same
			// confirmation and recalculation.
			return setQtyField(value, listing);
		}
		else if ("qty.expr".equalsIgnoreCase(field))
		{
			return setQtyField(value, listing);
		}
		else if ("name".equalsIgnoreCase(field))
		{
			// The name is changed only for String values while the project's listing name lock is
			// off, but the project is recalculated and marked dirty either way.
			if ((value instanceof String) && (!((Project) listing.getRoot()).isListingNameLock()))
			{
				setListingName((String) value, listing);
			}

			recalc(listing);
			ProjectViewUtils.setActiveDirty(true);
			return RefreshType.CELL;
		}
		else if ("calcUnit".equalsIgnoreCase(field))
		{
			if (StringUtil.sameStr(listing.getCalcUnit(), (String) value))
			{
				return RefreshType.NONE;
			}
			return super.setFieldValue(model, field, value);
		}
		else if ("price".equalsIgnoreCase(field))
		{
			// The value is turned into text first, so typed strings and numbers go through the
			// same emptiness and number checks.
			String str = String.valueOf(value);
			if (StringUtil.isStringEmptyOrNull(str))
			{
				return RefreshType.NONE;
			}

			if (!NumberUtil.isDouble(str))
			{
				return RefreshType.NONE;
			}

			Double newValue = Double.valueOf(String.valueOf(value));
			// Differences below 0.000001 count as no change; for example, 12.5 to 12.5000004
			// returns NONE.
			if (Math.abs(((Listing) model).getPrice() - newValue) < 0.000001)
			{
				return RefreshType.NONE;
			}

			// 修改单价时，根据计算方式预处理
			if (listing.getCalcType() == CalcType.CONSULTED_PRICE)
			{
				this.execute(new ModifyListingQuotaPriceCommand(listing, newValue, false));
			}
			else
			{
				int repCode = DialogAssistant.openQuestion("修改单价计算方式将切换为议价模式，是否继续？");
				if (repCode != 0)
				{
					return RefreshType.NONE;
				}
				List<BaseItem> items = new ArrayList<BaseItem>();
				items.add(listing);
				executeAsMacro("修改清单单价",
						new UndoableCommand[] { new ModifyListingQuotaPriceCommand(listing, newValue, true) });
			}
			// Both accepted paths return TABLE, so the whole grid is redrawn.
			return RefreshType.TABLE;
		}
		else if ("audit.auditQty".equals(field))
		{
			// Validated like the price, then handed to the inherited setter as a Double rather
			// than as the raw text.
			String str = String.valueOf(value);
			if (StringUtil.isStringEmptyOrNull(str))
			{
				return RefreshType.NONE;
			}

			if (!NumberUtil.isDouble(str))
			{
				return RefreshType.NONE;
			}
			Double newValue = Double.valueOf(String.valueOf(value));
			RefreshType typeFromEasyDataViewer = super.setFieldValue(model, field, newValue);
			ProjectViewUtils.setActiveDirty(true);
			return typeFromEasyDataViewer;
		}
		else if ("audit.auditPrice".equals(field))
		{
			// Same validation as the audit quantity; the parsed Double is what gets stored.
			String str = String.valueOf(value);
			if (StringUtil.isStringEmptyOrNull(str))
			{
				return RefreshType.NONE;
			}

			if (!NumberUtil.isDouble(str))
			{
				return RefreshType.NONE;
			}
			Double newValue = Double.valueOf(String.valueOf(value));
			RefreshType typeFromEasyDataViewer = super.setFieldValue(model, field, newValue);
			ProjectViewUtils.setActiveDirty(true);
			return typeFromEasyDataViewer;
		}
		else if ("ctrlPrice".equalsIgnoreCase(field))
		{
			// Only Double values are stored. Anything else returns CELL without writing.
			if (value instanceof Double)
			{
				RefreshType typeFromEasyDataViewer = super.setFieldValue(model, field, value);
				ProjectViewUtils.setActiveDirty(true);
				return typeFromEasyDataViewer;
			}
			return RefreshType.CELL;

		}
		else if ("ctrlTotal".equalsIgnoreCase(field))
		{
			if (value instanceof Double)
			{
				RefreshType typeFromEasyDataViewer = super.setFieldValue(model, field, value);
				ProjectViewUtils.setActiveDirty(true);
				return typeFromEasyDataViewer;
			}
			return RefreshType.CELL;
		}
		else if ("mainCtrlItem".equalsIgnoreCase(field))
		{
			// CELL is returned whether or not a Boolean was written.
			if (value instanceof Boolean)
			{
				super.setFieldValue(model, field, value);
				ProjectViewUtils.setActiveDirty(true);
			}
			return RefreshType.CELL;
		}
		else if ("calcType".equalsIgnoreCase(field))
		{
			// The three accepted texts map to TOTAL_PRICE, UNIT_PRICE and CONSULTED_PRICE; any
			// other text leaves calcType null.
			CalcType calcType = null;
			if ("合价".equals(String.valueOf(value)))
			{
				calcType = CalcType.TOTAL_PRICE;
			}
			else if ("单价".equals(String.valueOf(value)))
			{
				calcType = CalcType.UNIT_PRICE;
			}
			else if ("议价".equals(String.valueOf(value)))
			{
				calcType = CalcType.CONSULTED_PRICE;
			}

			if (calcType == listing.getCalcType())
			{
				return RefreshType.NONE;
			}

			// The command works on a batch, so the single listing is wrapped in a one-item list.
			List<CostItem> setItems = new ArrayList<CostItem>();
			setItems.add(listing);
			execute(new BatchSetItemCalcTypeCommand(setItems, calcType));

			return RefreshType.TABLE;
		}
		else if ("lockConstract".equalsIgnoreCase(field))
		{
			if (value instanceof Boolean)
			{
				IProgressSettlementService psService = ServiceFactory
						.createService(IProgressSettlementService.class);
				// The current state comes from the settlement service. A value equal to that state
				// needs no commands.
				if (((Boolean) value).booleanValue() == psService.isListingLockConstract(listing))
				{
					return RefreshType.NONE;
				}

				List<Listing> listings = new ArrayList<Listing>();
				listings.add(listing);
				boolean isListingPattern = (boolean) value;
				MacroCommand macroCmd = new MacroCommand(
						"设置结算模式为" + (isListingPattern ? "定额模式->清单模式" : "清单模式->定额模式"));
				// Only a switch to listing mode first runs the command that sets quota quantities.
				// Both directions then lock or unlock the contract price, and everything is placed
				// in one MacroCommand that is run by a single execute call.
				if (isListingPattern)
				{
					// 定额->清单 先输入结算工程量
					macroCmd.addCommands(new UndoableCommand[] { new BatchLockLisingSetQuotaQtyCommand(listings) });
				}

				// 再锁定/解锁合同价
				BatchLockLisingPriceAsConstractCommand lockPriceCmd = new BatchLockLisingPriceAsConstractCommand(
						listings, isListingPattern);
				macroCmd.addCommands(new UndoableCommand[] { lockPriceCmd });

				this.execute(macroCmd);
				return RefreshType.TABLE;
			}
			// A non-Boolean value returns CELL without running any command.
			return RefreshType.CELL;
		}
		else if (StringUtil.sameStrIgnoreCase("ygType", field))
		{
			if (value == null)
			{
				return RefreshType.NONE;
			}
			SetYGTypeCommand cmdYG = SetYGTypeCommand.buildCommmand(listing, value.toString());
			// buildCommmand can return null, and then nothing is executed and NONE is returned.
			if (cmdYG == null)
			{
				return RefreshType.NONE;
			}
			execute(cmdYG);
			return RefreshType.TABLE;
		}
		return super.setFieldValue(model, field, value);
	}

	@Override
	public Object getFieldValue(Object model, String field)
	{
		// The displayed text uses getShowText with false, while getFieldEditValue uses true for
		// the editor.
		if (StringUtil.sameStrIgnoreCase("ygType", field))
		{
			return SetYGTypeCommand.getShowText((Listing) model, false);
		}
		return super.getFieldValue(model, field);
	}

	/**
	 * Recalculates the whole owning project, not just this listing; the root must be a Project.
	 */
	private void recalc(Listing listing)
	{
		Project project = (Project) listing.getRoot();
		project.calc();
	}

	/**
	 * Builds the confirmation text only when the formula has several editable expressions, since
	 * those would be cleared. Otherwise it returns null, meaning no question is asked. With a
	 * single reason, join adds no separator.
	 */
	private String getMessage(Listing listing)
	{
		String message = "修改清单";
		message += "工程量将";

		List<String> mges = new ArrayList<String>();
		if (listing.getFormula().hasManyEditableExprs())
		{
			mges.add("清空原有的计算式");
		}

		if (CollectionUtil.isEmpty(mges))
		{
			return null;
		}

		String join = StringUtil.join(mges, "和");
		message += join + "，是否继续？";
		return message;
	}

	/**
	 * Order matters: confirm, run the expression command, recalculate the project, then notify the
	 * grid composite so observers see the new totals. value must be a String here because of the
	 * cast below.
	 */
	private RefreshType setQtyField(Object value, Listing listing)
	{
		String expression = String.valueOf(value);
		if (StringUtil.isStringEmptyOrNull(expression))
		{
			return RefreshType.NONE;
		}
		// Only the comparison trims the input. The untrimmed expression is what the command
		// receives.
		if (((String) value).trim().equals(listing.getFormula().getDispExpr()))
		{
			return RefreshType.NONE;
		}

		String message = getMessage(listing);
		if (!StringUtil.isStringEmptyOrNull(message))
		{
			int repCode = DialogAssistant.openQuestion(message);
			if (repCode != 0)
			{
				return RefreshType.NONE;
			}
		}
		execute(new QtyExpressionListingCommand(listing, expression));
		recalc(listing);
		refresh();
		return RefreshType.TABLE;
	}

	/**
	 * Supplies the text placed in a cell editor. Fields not listed fall back to this class's
	 * getFieldValue, so ygType and the inherited columns still resolve.
	 */
	@Override
	public Object getFieldEditValue(Object model, String field)
	{
		Listing listing = (Listing) model;
		if ("code".equalsIgnoreCase(field))
		{
			// With automatic listing codes the raw code is edited; otherwise the display code is.
			if (CostItemUtil.isAutoListingCode())
			{
				return listing.getCode();
			}
			else
			{
				return listing.getDispCode();
			}
		}
		else if ("qty".equalsIgnoreCase(field))
		{
			return listing.getRealQtyExprStr();
		}
		else if ("totalqty".equalsIgnoreCase(field))
		{
			return listing.getFormula().getDispExpr();
		}
		else if ("name".equalsIgnoreCase(field))
		{
			return getListingName(listing, true);
		}
		else if (StringUtil.sameStrIgnoreCase("ygType", field))
		{
			return SetYGTypeCommand.getShowText((Listing) model, true);
		}
		return getFieldValue(model, field);
	}

	/**
	 * The listing's type decides how the text is stored. Feature-standard listings and the NONE
	 * and SINGLE types store the whole string. MULTI splits it on CRLF, so "A\r\nB" becomes ["A",
	 * "B"]. Any other type changes nothing.
	 */
	private void setListingName(String value, Listing listing)
	{
		String type = getListingFType(listing);
		if (listing.isFeatureStandardModel() || type.equals("NONE") || type.equals("SINGLE"))
		{
			execute(new ModifyListingNameCommand(listing, value));
		}
		else if (type.equals("MULTI"))
		{
			String[] contents = value.split(ListingDataViewer.WRAP_STRING);
			execute(new ModifyListingNameCommand(listing, contents));
		}
	}

	/**
	 * Collects the project's listings that have a non-empty listing definition and the same code
	 * but a different unit. For example, code "0101" with unit "m2" is collected when value is
	 * "m". A project with no listings gives an empty list.
	 */
	private List<Listing> getSameListings(Project project, Listing listing, Object value)
	{
		List<BaseItem> listings = project.getChildItemByClass(Listing.class);
		List<Listing> sameListings = new ArrayList<Listing>();
		if (CollectionUtil.isEmpty(listings))
		{
			return sameListings;
		}

		String code = listing.getCode();
		String unit = (String) value;
		for (BaseItem item : listings)
		{
			Listing list = (Listing) item;
			if (StringUtil.isEmpty(list.getListingDef()))
			{
				continue;
			}
			if (!StringUtil.sameStr(list.getCode(), code))
			{
				continue;
			}
			if (StringUtil.sameStr(list.getCalcUnit(), unit))
			{
				continue;
			}
			sameListings.add(list);
		}

		return sameListings;
	}

	/**
	 * Returns false, leaving the normal code write to the caller, when no data model matches the
	 * new code, the model is not multi-unit, or it has no number. Otherwise it returns true
	 * whether or not a replacement actually ran.
	 */
	private boolean isMultiUnitListing(Listing listing, Object value)
	{
		// 判断新编码是否对应多单位清单
		Project project = (Project) listing.getOwner().getRoot();
		ListingDataModel listingDataModel = ListingInsertAndReplaceUtil
				.getListingDataModel(String.valueOf(value), project);
		if ((listingDataModel == null) || (!ListingUtil.isMultiUnit(listingDataModel)))
		{
			return false;
		}

		// 工程参数中已设置单位时直接替换，否则弹出单位设置界面
		if (StringUtil.isStringEmptyOrNull(listingDataModel.getNumber()))
		{
			return false;
		}

		// The model's original unit is captured before setUnit overwrites it, because the replace
		// command needs both.
		String unit = project.getProjectParam().getStringParam(listingDataModel.getNumber());
		String multiUnit = listingDataModel.getUnit();
		if (!StringUtil.isStringEmptyOrNull(unit))
		{
			// A unit already stored in the project parameters under the model's number is used
			// directly, without a dialog.
			listingDataModel.setUnit(unit);
			doReplaceCommand(listing, listingDataModel, multiUnit);
			return true;
		}

		SetListingUnitsDialog dialog = new SetListingUnitsDialog(ShellUtils.getActiveShell(), listingDataModel, project);
		int result = dialog.open();
		// 确定后执行清单替换命令
		if (result == Window.OK)
		{
			doReplaceCommand(listing, listingDataModel, multiUnit);
		}
		return true;
	}

	private void doReplaceCommand(Listing listing, ListingDataModel listingDataModel, String multiUnits)
	{
		ReplaceListingQuotaCommand replaceCommand = new ReplaceListingQuotaCommand(listing, listingDataModel, multiUnits);
		execute(replaceCommand);
	}

	public void setNoticer(INoticer<Listing> noticer)
	{
		this.noticer = noticer;
	}

	/**
	 * Null-safe: no notice is sent until a noticer has been set.
	 */
	private void setNoticer(Listing listing)
	{
		if (noticer == null)
		{
			return;
		}
		noticer.notice(listing);
	}

	public void setListingGridComposite(ListingGridComposite listingGridComposite)
	{
		this.listingGridComposite = listingGridComposite;
	}

	/**
	 * Null-safe: nothing is updated until a grid composite has been set.
	 */
	private void refresh()
	{
		if (listingGridComposite == null)
		{
			return;
		}
		listingGridComposite.updateObservers();
	}
}
