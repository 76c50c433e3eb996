/*
 * Builds one ListingReplaceModel for each listing whose definition matches the 08 definition,
 * ignoring case, and decides whether a replacement exists. A listing with an empty code, no entry
 * in the mapping file, or no detail from the listing service gets a model holding only the old
 * listing and possibly a remark. Otherwise the first mapped code is queried, and the model carries
 * the fetched detail, all mapped codes and, for multi-unit details, the system unit. When remarks
 * are on, they record name and unit differences plus the alternative codes.
 */
package com.drametia.atom.shell.listing.batch;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ListingBatchReplaceUtil {
	
	private static String REMARK_TAG = "08清单转13清单";
	
	public static List<ListingReplaceModel> genListingReplaceModels(Project project, List<Listing> listings,String listingDef,boolean needRemark) {
		if(CollectionUtil.isEmpty(listings)) {
			// Empty input yields null rather than an empty list; the caller checks with
			// CollectionUtil.isEmpty.
			return null;
		}
		List<ListingReplaceModel> models = new ArrayList<>();
		IListingService service = ServiceFactory.createService(IListingService.class);
		//查找08清单
		for(Listing listing:listings) {
			String def = listing.getListingDef();
			if(StringUtil.sameStrIgnoreCase(IListingService.ListingDBDef.LISTING08.getListingDBDef(), def)) {
				
				ListingReplaceModel replaceModel = genListingReplaceModel(project,listingDef,service,listing,needRemark);
				models.add(replaceModel);
			}
		}
		return models;
	}
	
	private static ListingReplaceModel genListingReplaceModel(Project project, String listingDef, IListingService service, Listing listing,boolean needRemark) {
		String code = listing.getCode();
		if(StringUtil.isStringEmptyOrNull(code)) {
			return genNullReplaceModel(listing,needRemark);
		}
		// 08匹配13数据
		List<String> codes = ListingReplaceDataManage.getInstance().get13Codes(code);
		if(CollectionUtil.isEmpty(codes)) {
			return genNullReplaceModel(listing,needRemark);
		}
		// 13清单查询
		ListingDataModel listingModel = service.queryListingDetail(listingDef, codes.get(0));
		if(listingModel == null) {
			return genNullReplaceModel(listing,needRemark);
		}
		return genReplaceModel(project, listing, listingModel, needRemark, codes);
	}
	
	private static ListingReplaceModel genReplaceModel(Project project, Listing listing, ListingDataModel listingModel, boolean needRemark, List<String> codes) {
		ListingReplaceModel replaceModel = new ListingReplaceModel();
		replaceModel.setOldListing(listing);
		replaceModel.setNewLisingModel(listingModel);
		replaceModel.setNewCodes(codes);
		//是否多单位设置单位
		boolean isMulUnit = isMulUnit(project,listingModel,replaceModel);
		//不需要备注直接返回
		if(!needRemark) {
			return replaceModel;
		}
		//名称单位设置
		setRemark(isMulUnit,replaceModel,listing,listingModel);
		//设置多码备注
		setMulRemark(replaceModel,codes);
		
		return replaceModel;
	}
	
	private static boolean isMulUnit(Project project, ListingDataModel listingModel, ListingReplaceModel replaceModel) {
		if(ListingUtil.isMultiUnit(listingModel)) {
			// The detail's original unit is kept as the system unit, then the detail's unit is
			// replaced by the project parameter stored under its number, or else by its first
			// listed unit; setRemark compares against this chosen unit.
			replaceModel.setSysUnit(listingModel.getUnit());
			String unit = project.getProjectParam().getStringParam(listingModel.getNumber());
			if(!StringUtil.isStringEmptyOrNull(unit)) {
				listingModel.setUnit(unit);
			}
			else {
				listingModel.setUnit(ListingUtil.getListingUnits(listingModel).get(0));
			}
			return true;
		}
		return false;
	}

	private static void setMulRemark(ListingReplaceModel replaceModel, List<String> codes) {
		List<String> newCodes = new ArrayList<>(codes);
		// Example: codes [A, B, C] drop A, the one already used, and append an alternatives line
		// reading B,C; a single code adds nothing.
		newCodes.remove(0);
		if(CollectionUtil.isEmpty(newCodes) || newCodes.size()<1) {
			return;
		}
		String msg = "备选清单编码："+StringUtil.join(newCodes, ",");
		String remark = replaceModel.getRemark();
		replaceModel.setRemark(getRemark(remark, msg));
	}

	private static void setRemark(boolean isMulUnit, ListingReplaceModel replaceModel, Listing listing, ListingDataModel listingModel) {
		String remark = listing.getRemark();
		if(!StringUtil.sameStr(listing.getName(), listingModel.getName())) {
			remark = getRemark(remark, "名称差异");
		}
		
		if(isMulUnit) {
			remark = getRemark(remark, "多单位清单");
		}
		
		if(!StringUtil.sameStr(listing.getCalcUnit(), listingModel.getUnit())) {
			remark = getRemark(remark, "单位差异");
		}
		replaceModel.setRemark(remark);
	}

	private static ListingReplaceModel genNullReplaceModel(Listing listing, boolean needRemark) {
		ListingReplaceModel replaceModel = new ListingReplaceModel();
		replaceModel.setOldListing(listing);
		if(needRemark) {
			replaceModel.setRemark(getRemark(listing.getRemark(), "无匹配清单"));
		}
		
		return replaceModel;
	}

	private static String getRemark(String oldContent,String content) {
		// Example with content X: empty old content gives REMARK_TAG@@REMARK_TAG：X, while existing
		// content R gives R, a newline, then REMARK_TAG：X.
		String remark = StringUtil.getStringWhetherNull(oldContent);
		if(!StringUtil.isStringEmptyOrNull(remark)) {
			remark = remark+"\n";
		}
		else {
			remark = REMARK_TAG+"@@";
		}
		remark = remark + REMARK_TAG + "："+content;
		return remark;
	}
	
}
