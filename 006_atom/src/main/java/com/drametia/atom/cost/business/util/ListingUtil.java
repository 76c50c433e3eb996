/*
 * Static helpers for cost listings. They split a display code into a listing code and a
 * three-digit sequence number, and register or generate that number through the project's sub-code
 * creator. They also parse '|'-separated calculation units, read unit names from the project's
 * precision rules, filter listings by code and unit, and strip leading list numbering from feature
 * text. A listing's features are filled either from the listing service or by cloning a given
 * list. Helpers that need the project reach it as the root item, and when the root is not a
 * Project they do nothing or return an empty list.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * 清单工具类
 * 
 */
public class ListingUtil {
	/**
	 * 顺序号规则
	 * 	如果编码多于三个字符，且后三个字符都是数字，则前面全部当作清单代号，后面三个字符当成顺序号；
	 * 	否则全部当成清单代号处理；
	 */
	private static Pattern SUBFIX_PATTERN = Pattern.compile("^\\d{3}$");
	/**
	 * Created once when the class loads and shared by every call; only the feature lookup in
	 * setListingFeature(Listing) uses it.
	 */
	private static IListingService service = ServiceFactory.createService(IListingService.class);

	
	/**
	 * 设置清单编码与顺序号
	 * @param listing
	 * @param dispCode
	 * @param autoSubCode 是否自动生成顺序号
	 */
	public static void setListingCode(Listing listing, String dispCode, boolean autoSubCode){
		if(listing == null || dispCode == null){
			return;
		}
		IBaseItem root = listing.getRoot();
		if(!(root instanceof Project)){
			return;
		}
		Project project = (Project)root;
		ListingSubCodeCreator creator = project.getListingSubCodeCreator();
		
		// Delegates to the creator-based overload, which does the splitting; the early returns
		// above leave code and sub-code untouched when the listing does not belong to a Project.
		setListingCode(creator, listing, dispCode, autoSubCode);
	}
	
	/**
	 * Unlike the other overloads this sets only the sub-code: the given code goes unchanged to the
	 * project's creator for a new sequence number, and the listing's code is not changed.
	 */
	public static void setListingCode(Listing listing, String code){
		if(listing == null || code == null){
			return;
		}
		IBaseItem root = listing.getRoot();
		if(!(root instanceof Project)){
			return;
		}
		Project project = (Project)root;
		ListingSubCodeCreator creator = project.getListingSubCodeCreator();
		String subcode = creator.getListingSubCode(code);
		listing.setSubCode(subcode);
	}
	
	public static void setListingCode(ListingSubCodeCreator creator, Listing listing, String dispCode, boolean autoSubCode){
		if(creator == null || listing == null || dispCode == null){
			return;
		}
		dispCode = dispCode.trim();
		String subfix = null, code = dispCode;
		// Only codes longer than three characters are split. For example, "010101001" gives code
		// "010101" and suffix "001", while "ABCD12" stays whole because "D12" is not three digits.
		// A three-character code such as "001" is never split.
		if(dispCode.length() > 3){	//拆分顺序号
			code = dispCode.substring(0, dispCode.length() - 3);
			subfix = dispCode.substring(dispCode.length() - 3);
			if(!SUBFIX_PATTERN.matcher(subfix).matches()){
				code = dispCode;
				subfix = null;
			}
		}
		listing.setCode(code);
		
		// With autoSubCode the split suffix is discarded and the creator picks the number for the
		// code. Otherwise the suffix is kept and registered with the creator under the code, and a
		// code without a digit suffix gets a null sub-code.
		if(autoSubCode){	//自动生成顺序号
			listing.setSubCode(creator.getListingSubCode(code));
		}else{	//使用拆分出的顺序号
			listing.setSubCode(subfix);
			if(subfix != null)
				creator.registerNumber(code, subfix);
		}	
	}
	
	/**
	 * 判断清单单位是否是多单位的
	 * @param object
	 * @return
	 */
	public static boolean isMultiUnit(Object object){
		// Accepts either model type; enterprise models are first copied into a ListingDataModel.
		// Any other object, including null, counts as single-unit, and more than one '|'-separated
		// unit, e.g. "m|m2", counts as multi-unit.
		ListingDataModel model = null;
		if(object instanceof EnterpriseListingDataModel){
			EnterpriseListingDataModel temp = (EnterpriseListingDataModel) object;
			model = genListingDataModel(temp);
		}else if(object instanceof ListingDataModel){
			model = (ListingDataModel) object;
		}
		if(model == null)
			return false;
		
		if((getListingUnits(model) != null)){
			return getListingUnits(model).size()>1;
		}
		return false;
	}
	
	/**
	 * 将企业清单模型生成为清单数据模型
	 * @param model
	 * @return
	 */
	public static ListingDataModel genListingDataModel(EnterpriseListingDataModel model){
		// Copies only id, listing definition, name, number, section code, unit and the InerCode
		// value; the new model's other fields keep their defaults.
		ListingDataModel dataModel = new ListingDataModel();
		dataModel.setId(model.getId());
		dataModel.setListingDef(model.getListingDef());
		dataModel.setName(model.getName());
		dataModel.setNumber(model.getNumber());
		dataModel.setSectionCode(model.getSectionCode());
		dataModel.setUnit(model.getUnit());
		dataModel.setInerCode(model.getInerCode());
		
		return dataModel;
	}
	
	/**
	 * 获取当前清单中的计算单位
	 * 
	 * @param model
	 * @return
	 */
	public static List<String> getListingUnits(ListingDataModel model){
		// A null model gives null, whereas a null or empty unit string gives an empty list.
		if(model == null)
			return null;
		String unit = model.getUnit();
		return getUnitList(unit);
	}
	
	public static List<String> getListingUnits(Listing listing){
		if(listing == null)
			return null;
		// Same as the model overload, but reads the listing's calculation unit.
		String unit = listing.getCalcUnit();
		return getUnitList(unit);
	}


	/**
	 * 将原本单位|分隔的string转为单位list
	 * @param unit
	 * @return
	 */
	public static List<String> getUnitList(String unit) {
		List<String> unitList = new ArrayList<String>();
		if(StringUtil.isStringEmptyOrNull(unit))
			return unitList;
		// StringTokenizer treats adjacent delimiters as one, so "m||t" yields [m, t]; each token
		// is trimmed, so " m | t " also yields [m, t].
		final String DELIM = "|";
		StringTokenizer st = new StringTokenizer(unit, DELIM);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			unitList.add(token);
		}
		return unitList;
	}
	
	/**
	 * 获取系统配置的计算单位
	 * @param model
	 * @return 系统配置的计算单位
	 */
	public static List<String> getSystemUnits(CostItem model){
		// Returns the names of the project's unit precision rules in rule order. It returns a
		// fresh empty list, never null, when the item is null, has no Project root, or the project
		// has no rules.
		List<String> unitList = new ArrayList<String>();
		if(model == null)
			return unitList;
		IBaseItem item = model.getRoot();
		if(!(item instanceof Project))
			return unitList;
		Project project = (Project)item;
		RuleList list = project.getUnitPrecisionRules();
		if(list == null)
			return unitList;
		for(int i=0;i<list.size();i++){
			unitList.add(list.getItem(i).getName());
		}
		return unitList;
		
	}
	
	/**
	 * 获取与之相同code但是计算单位不同的列表
	 * @param listing
	 * @param listings
	 * @return
	 */
	public static List<Listing> getDifferentUnitListings(Listing listing, List<Listing> listings){
		// Returns null for a null listing or empty input. Otherwise it returns a possibly empty
		// list of the listings whose code matches and whose calculation unit differs, both
		// compared with StringUtil.sameStr.
		if(listing == null || CollectionUtil.isEmpty(listings))
			return null;
		String code = listing.getCode();
		String unit = listing.getCalcUnit();
		List<Listing> rtListings = new ArrayList<Listing>();
		for(Listing list : listings){
			if(StringUtil.sameStr(list.getCode(), code)){
				if(!StringUtil.sameStr(list.getCalcUnit(), unit))
					rtListings.add(list);
			}
		}
		return rtListings;
	}

	
	/**
	 * Builds a regex matching leading ASCII or ideographic (U+3000) spaces followed by one
	 * numbering mark, such as "1.", "2 ", "3、", "4)", "(5)", "6）", "（7）" or "<8>". The number must
	 * start with 1-9, and the no-number entry is skipped, so it adds no alternative.
	 */
	private static String initPattern() {
		final String noStyle = "无序号";
		String[] styles = { "%d.", "%d ", "%d、", "%d)", "(%d)", "%d）", "（%d）", "<%d>", noStyle };
		StringBuilder sb = new StringBuilder();

		sb.append("^[ \u3000]*(");
		
		for(String style : styles){
			if(noStyle.equals(style))
				continue;
			
			String part = style.replace("%d", "[1-9]\\d*");
			// Escapes the ASCII characters that are regex syntax; the full-width brackets and "、"
			// need no escaping.
			part = part.replace(".", "\\.").replace("(", "\\(").replace(")", "\\)");
			
			sb.append(part).append("|");
		}
		
		// Removes the trailing "|" left by the loop.
		sb.deleteCharAt(sb.length()-1);
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 *  创建一个新的特征值列表。新列表中的每项特征为原特征去除顺序号的结果
	 * @param features 特征值列表
	 * @return
	 */
	public static List<String> getFeatureNoNumber(List<String> features){
		// Null or empty input returns null rather than an empty list; otherwise the result has the
		// same size and order as the input.
		if(CollectionUtil.isEmpty(features))
			return null;
		List<String> newFeatures = new ArrayList<String>(features.size());
		// Built once per call and reused for every feature.
		String pattern = initPattern();
		
		for(int i=0;i<features.size();i++){
			String feature = features.get(i);
			// The pattern is anchored with ^, so only the leading mark is removed. For example,
			// "（2）材质" becomes "材质" and "1.规格" becomes "规格", while "0.5mm" is kept because the
			// number cannot start with 0.
			feature = feature.replaceAll(pattern, "");
			newFeatures.add(feature);
		}
		
		return newFeatures;
	}

	/**
	 * 设置清单的特征列表
	 * @param listing
	 */
	public static void setListingFeature(Listing listing) {
		// listing must not be null. The service is queried by listing definition and code, and
		// each returned item becomes a feature with only code and name set. When the code is empty
		// or the service returns nothing, the listing's existing features are left unchanged.
		String code = listing.getCode();
		if(StringUtil.isStringEmptyOrNull(code))
			return;
		List<CharacterDataModel> charList = service.getCharacterData(listing.getListingDef(), listing.getCode());
		if(!CollectionUtil.isEmpty(charList)){
			List<ListingFeature> feaList = new ArrayList<ListingFeature>();
			for(CharacterDataModel charDM:charList){
				ListingFeature lf = new ListingFeature();
				lf.setCode(charDM.getCode());
				lf.setName(charDM.getName());
				feaList.add(lf);
			}
			listing.setFeatureList(feaList);
		}
	}
	
	/**
	 * 拷贝特征列表到清单中，列表中的每项特征为原特征的克隆，修改后不会对源对象产生影响
	 */
	public static void setListingFeature(Listing listing, List<ListingFeature> features) {
		// A null source clears the listing's features by giving it a new empty list.
		if(features == null){
			listing.setFeatureList(new ArrayList<ListingFeature>());
			return;
		}
		List<ListingFeature> result = new ArrayList<ListingFeature>();
		for(ListingFeature listingFeature:features){
			try {
				result.add(listingFeature.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		listing.setFeatureList(result);
	}
}
