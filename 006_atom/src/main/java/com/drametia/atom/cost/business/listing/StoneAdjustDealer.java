/*
 * Switches the coarse aggregate of concrete materials in quotas between "碎石" and "砾石", or back to
 * the quota library's own choice when the survey value is "定额默认", and rewrites the stone type in
 * quota names to match. The project path reads the survey item "碎砾石" and walks every Quota. For
 * each quota it loads the library's concrete materials, then swaps codes in the backup memento
 * list, in the content materials and in the adjustment expressions, and calls doAdjust. It then
 * recounts material quantities and recalculates. A replacement code comes first from
 * RepConcreteMap's two maps; failing that, the "碎砾石" attribute in the material's CType is edited
 * through the shared ConcreteAdjustDealer and the material table is queried. The single-quota path
 * doQuotaStoneTypeChange instead builds one new QuotaAdjust of "[old]|[new]" replacements.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.concrete.RepConcreteMap;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer.StoneType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 碎砾石替换处理
 *
 */
public class StoneAdjustDealer {

	/**
	 * Shared helper: all CType parsing, CType generation and material-table queries in this class
	 * go through it.
	 */
	private ConcreteAdjustDealer concreteAdjust = ConcreteAdjustDealer.getInstance();
	private static StoneAdjustDealer instance;
	
	/**
	 * Creates the single instance on the first call and returns that same object afterwards; the
	 * private constructor leaves this as the only way to get one.
	 */
	public static StoneAdjustDealer getInstance(){
		if(instance == null){
			instance = new StoneAdjustDealer();
		}
		return instance;
	}
	
	private StoneAdjustDealer() {
	}

	/*
	 * 集中到一个方法中，用于替换物料的
	 */
	public String doReplaceStoneType(Material mate,String screeType) {
		//HYCS405@砾石粒径=020;配合比=400315@水泥品种=42.5;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=无;粉煤灰=无;粉煤灰掺量=0;水胶比=0.55
		//HYCS403@粒径=040;配合比=三级配@水泥品种=42.5P.O.;抗渗等级=P4;砂规格=中砂Ⅱ区;砾石规格=15-31.5_r;碎砾石类型=碎砾石;外加剂=无;粉煤灰=无;粉煤灰掺量=15%;水胶比=0.45;碎砾石比例=上料口
		//HYCS405@砾石粒径=020;配合比=400315@水泥品种=42.5;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=无;粉煤灰=无;粉煤灰掺量=0;水胶比=0.55
		String result = "";
		HashMap<String, String> map = null;
		// Returns a regenerated CType in which only the "碎砾石" attribute is set to screeType. It
		// returns "" when mate or its CType is empty, when the CType cannot be parsed, when there
		// are no attributes or no "碎砾石" key, or when the attribute already equals screeType.
		// Callers therefore see "already this type" the same way as "no replacement".
		if(mate==null||StringUtil.isStringEmptyOrNull(mate.getCType())){
			return "";
		}
		Tuple<String, HashMap<String, String>> pareseMateCtype = concreteAdjust.pareseMateCtype(mate.getCType());
		if(pareseMateCtype==null){
			return "";
		}
		String cMainType = pareseMateCtype.left();
		map = pareseMateCtype.right();
		if(map!=null&&!map.isEmpty()){
			String valueString = map.get("碎砾石");
			if(valueString==null){
				return "";
			}
			// screeType must be non-null, because equals is called on it.
			if(screeType.equals(valueString)){
				return result;
			}else{
				// The map returned by pareseMateCtype is changed in place, and genMateCType
				// rebuilds the CType string from the main type and this edited map.
				map.put("碎砾石", screeType);
				return concreteAdjust.genMateCType(cMainType, map);
			}
		}else{
			return "";
		}
	}

	/**
	 * 从物料表中查找碎砾石替换的物料代码，如果没找到返回空字符串
	 */
	public String searchScreeRepMateCode(Material mate,String screeType) {
		String replaceCType = "";
		// Only "碎石" reads LsMap; every other value, "定额默认" included, reads SlMap. mate must be
		// non-null, because its code is read before any check. A mapped code is returned as it is,
		// without checking the material table. Otherwise the generated CType is queried and the
		// number of the first match is returned.
		if("碎石".equals(screeType)){
			replaceCType = RepConcreteMap.getInstance().getLsMap().get(mate.getCode());
		}else{
			replaceCType = RepConcreteMap.getInstance().getSlMap().get(mate.getCode());
		}
		if(!StringUtil.isStringEmptyOrNull(replaceCType)){
			return replaceCType;
		}
		replaceCType = doReplaceStoneType(mate, screeType);
		if(StringUtil.isStringEmptyOrNull(replaceCType)){
			return "";
		}
		List<MaterialDataModel> newConcrete = concreteAdjust.queryMaterial(replaceCType);
		if(CollectionUtil.isEmpty(newConcrete)){
			return "";
		}
		return newConcrete.get(0).getNumber();
	}
	
	/**
	 * 从物料表中查找碎砾石替换的物料代码，如果没找到返回空字符串
	 */
	public String searchScreeRepMateCode(List<MaterialDataModel> cMateModels,Material mate,String screeType) {
		// Same lookup as the overload above, but a null mate or empty CType is checked first.
		// "定额默认" is routed to searchDefScreeMateCode, which is the only path that uses
		// cMateModels.
		if(mate==null||StringUtil.isStringEmptyOrNull(mate.getCType())){
			return "";
		}
		String replaceCType = "";
		if("定额默认".equals(screeType)){
			return searchDefScreeMateCode(cMateModels, mate, screeType);
		}
		if("碎石".equals(screeType)){
			replaceCType = RepConcreteMap.getInstance().getLsMap().get(mate.getCode());
		}else{
			replaceCType = RepConcreteMap.getInstance().getSlMap().get(mate.getCode());
		}
		if(!StringUtil.isStringEmptyOrNull(replaceCType)){
			return replaceCType;
		}
		replaceCType = doReplaceStoneType(mate, screeType);
		if(StringUtil.isStringEmptyOrNull(replaceCType)){
			return "";
		}
		List<MaterialDataModel> newConcrete = concreteAdjust.queryMaterial(replaceCType);
		if(CollectionUtil.isEmpty(newConcrete)){
			return "";
		}
		return newConcrete.get(0).getNumber();
	}

	/*
	 * 增加对定默认的处理
	 */
	private String searchDefScreeMateCode(List<MaterialDataModel> cMateModels,
			Material mate,String screeType) {
		// Default mode has no target type. The code is looked up in LsMap, then in SlMap. If
		// neither maps it, the CType is regenerated with its attributes unchanged. A candidate is
		// accepted only if it matches the number of one of cMateModels; a null or empty list gives
		// "" at once.
		if(CollectionUtil.isEmpty(cMateModels)){
			return "";
		}
		String replaceCode = RepConcreteMap.getInstance().getLsMap().get(mate.getCode());
		if(StringUtil.isStringEmptyOrNull(replaceCode)){
			replaceCode = RepConcreteMap.getInstance().getSlMap().get(mate.getCode());
		}
		if(StringUtil.isStringEmptyOrNull(replaceCode)){
			//HYCS405@砾石粒径=020;配合比=400315@水泥品种=42.5;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=无;粉煤灰=无;粉煤灰掺量=0;水胶比=0.55
			//HYCS403@粒径=040;配合比=三级配@水泥品种=42.5P.O.;抗渗等级=P4;砂规格=中砂Ⅱ区;砾石规格=15-31.5_r;碎砾石类型=碎砾石;外加剂=无;粉煤灰=无;粉煤灰掺量=15%;水胶比=0.45;碎砾石比例=上料口
			//HYCS405@砾石粒径=020;配合比=400315@水泥品种=42.5;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=无;粉煤灰=无;粉煤灰掺量=0;水胶比=0.55
			HashMap<String, String> map = null;
			Tuple<String, HashMap<String, String>> pareseMateCtype = concreteAdjust.pareseMateCtype(mate.getCType());
			if(pareseMateCtype==null){
				return "";
			}
			String cMainType = pareseMateCtype.left();
			map = pareseMateCtype.right();
			if(map!=null&&!map.isEmpty()){
				replaceCode = concreteAdjust.genMateCType(cMainType, map);
				// If regeneration yields nothing, it is retried once with the attribute flipped:
				// "碎石" becomes "砾石", and any other value, null included, becomes "碎石".
				if(StringUtil.isStringEmptyOrNull(replaceCode)){//无默认时调整一次
					String oldScreeType = map.get("碎砾石");
					if("碎石".equals(oldScreeType)){
						map.put("碎砾石", "砾石");
					}else{
						map.put("碎砾石", "碎石");
					}
					replaceCode = concreteAdjust.genMateCType(cMainType, map);
				}
			}
		}
		if(StringUtil.isStringEmptyOrNull(replaceCode)){
			return "";
		}
		// The comparison ignores case. A candidate that is not among the library materials of the
		// quota gives "", even if it came from a map.
		for(MaterialDataModel model:cMateModels){
			if(StringUtil.sameStrIgnoreCase(model.getNumber(), replaceCode)){
				return replaceCode;
			}
		}
		return "";
	}

	public void doQuotaStoneTypeChange(Quota quota,boolean isChangeName) {
		// Passes allow=false, so only quotas that QuotaAdjustDealer.isSysQuota accepts are
		// changed.
		this.doQuotaStoneTypeChange(quota, isChangeName, false);

	}

	public void doQuotaStoneTypeChange(Quota quota,boolean isChangeName,boolean allow) {
		// Stops unless the root is a Project whose survey has a non-empty "碎砾石" value other than
		// "定额默认"; default mode is not handled on this path. The project is recalculated only when
		// the change is attempted.
		if (quota == null)
			return;
		if (!(quota.getRoot() instanceof Project)) {
			return;
		}
		Project project = (Project) quota.getRoot();
		SurveyItem sItem = project.getSurvey().getItemByName("碎砾石");
		if (sItem == null)
			return;
		String value = sItem.getValue();
		if (StringUtil.isStringEmptyOrNull(value)) {
			return;
		}else if("定额默认".equals(value)){
			return;
		}
		if(allow||QuotaAdjustDealer.isSysQuota(quota)){
			this.doContentStoneChange(quota, value, isChangeName);
			project.calc();
		}
	}

	private void doContentStoneChange(Quota quota, String screeType, boolean isChangeName) {
		if (quota == null || quota.getChildren() == null || quota.getChildren().size() <= 0) {
			return;
		}

		List<BaseItem> children = quota.getChildren();
		if (children == null || children.size() == 0) {
			return;
		}

		StringBuilder sbMaterial = new StringBuilder();

		// Every Content child contributes one "[old]|[new];" piece, and children with no
		// replacement contribute nothing. If no piece is made, no adjustment is created.
		for (BaseItem bi : children) {
			if (bi instanceof Content) {
				Content content = (Content) bi;
				String result = this.getStoneAdjustExpr(content.getMaterial(),screeType);
				if (result.trim().length() > 0) {
					sbMaterial.append(result);
				}
			}
		}

		if (sbMaterial.length() > 0) {
			try {
				// Drops the trailing ';' of the last piece, e.g. "[A]|[B];[C]|[D];" becomes
				// "[A]|[B];[C]|[D]".
				String adjustStr = sbMaterial.substring(0, sbMaterial.length() - 1);
				QuotaAdjust adjust = new QuotaAdjust(adjustStr, "");
				if(isChangeName){
					// For "碎石" MessageFormat gives "[砾石 |[碎石 ", and for "砾石" the reverse. Any
					// other type leaves expAdjust empty, so no name conversion is set.
					String expAdjustTmp = "[{0} |[{1} ";
					String expAdjust = "";
					if("碎石".equals(screeType)){
						expAdjust = MessageFormat.format(expAdjustTmp, "砾石", "碎石");
					}else if("砾石".equals(screeType)){
						expAdjust = MessageFormat.format(expAdjustTmp, "碎石", "砾石");
					}
					if(expAdjust.trim().length()>0){
						adjust.setQuotaNameConv(expAdjust);
					}
				}
				adjust.doAdjust(quota);
			} catch (BusinessException e) {
				// A failing adjustment is only printed, and the quota keeps its old content.
				e.printStackTrace();
			}
		}
	}

	private String getStoneAdjustExpr(Material mate, String screeType) {
		// Builds a single replacement piece, e.g. mate code "M1" with replacement "M2" gives
		// "[M1]|[M2];". It uses the overload without library models, so only the map and CType
		// lookups apply.
		String result = "";
		String replaceMateCode = searchScreeRepMateCode(mate,screeType);
		if(replaceMateCode.trim().length()==0){
			return result;
		}
		StringBuilder sbExpr = new StringBuilder("[").append(mate.getCode()).append("]|[").append(replaceMateCode).append("];");
		return sbExpr.toString();
	}

		/*
		 * 针对调整中有替换的现象，将碎砾石一并考虑
		 */
		private void quotaAdjustListReplace(Quota quota,String screeType,List<MaterialDataModel> mateModels){
			QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
			// Only adjustments whose expression contains "[" are rewritten, and that expression
			// must be non-null for indexOf.
			if(quotaAdjustList==null||quotaAdjustList.getAdjList()==null||quotaAdjustList.getAdjList().size()==0){
				return;
			}
			List<QuotaAdjust> quotaAdjust = quotaAdjustList.getAdjList();
			for(QuotaAdjust qa : quotaAdjust){
				String qdStr = qa.getAdjExpr();
				int pos = qdStr.indexOf("[");
				if(pos>-1){
					handleMaterialExpr(qa,quota,screeType,mateModels);
				}
			}
		}

		//先分割->处理
		private void handleMaterialExpr(QuotaAdjust qa,Quota quota,String screeType,List<MaterialDataModel> mateModels){
			String adjExpr = qa.getAdjExpr();
			if(StringUtil.isStringEmptyOrNull(adjExpr)){
				return;
			}
			// Each ';'-separated piece is classified in this order: any piece containing "|" is a
			// replacement even if it starts with "[", then "[" marks an added material and "%" a
			// percentage. Other pieces are kept as they are.
			String[] adjusts = adjExpr.split(";");
			List<String> list = new ArrayList<String>();
			for(String adjust:adjusts){
				String expr = adjust;
				if(adjust.contains("|")){//替换
					expr = convertMaterialRep(adjust,quota,screeType,mateModels);
				}else if(adjust.startsWith("[")){
					expr = convertMaterialAdd(adjust,quota,screeType,mateModels);
				}else if(adjust.startsWith("%")){
					expr = convertPecentMaterial(adjust,quota,screeType,mateModels);
				}
				list.add(expr);
			}
			String newExpr = StringUtil.join(list,";");
			// If no piece changed, the expression and its name conversion are left untouched.
			if(StringUtil.sameStr(newExpr, adjExpr)){
				return;
			}
			qa.setAdjExpr(newExpr);
			//定额默认修改下
			if("定额默认".equals(screeType)){
				// In default mode the type used for the name comes from the library quota name; it
				// may be null, which makes doNameConv return early.
				String defScreeType = getDefScreeType(quota);
				doNameConv(qa,defScreeType);
			}else{
				doNameConv(qa,screeType);
			}
		}

		private void doNameConv(QuotaAdjust qa,String screeType) {
			if(StringUtil.isStringEmptyOrNull(screeType)){
				return;
			}
			String quotaNameConv = qa.getQuotaNameConv();
			if(quotaNameConv==null){
				return;
			}
			// Trace for "[碎石C25]|[砾石C20];经×0.5": oldName is "[碎石C25]". The text after "|" is cut
			// at its first "]", giving newName "[砾石C20]" and suffix ";经×0.5". Both names have
			// their first occurrence of the next type's sName replaced by the current type's
			// sName, and the parts are rejoined as old|new+suffix.
			Pattern pattern = Pattern.compile("\\[\\s*(砾石|碎石)\\s*[Cc]\\d{2}\\s*\\]\\|\\[\\s*(砾石|碎石)\\s*[Cc]\\d{2}\\s*\\]");
			Matcher matcher = pattern.matcher(quotaNameConv);
			if(matcher.find()){//[碎石C25]|[砾石C20];经×0.5
				int splitIndex = quotaNameConv.indexOf("|");
				if(splitIndex>=0){
					String oldName = quotaNameConv.substring(0,splitIndex);
					String newName = quotaNameConv.substring(splitIndex+1);
					int endIndex = newName.indexOf("]");
					String suffix = newName.substring(endIndex+1);
					newName = newName.substring(0, endIndex+1);
					StoneType curType = StoneType.getStoneType(screeType);
					StoneType oldType = curType.next();
					oldName = oldName.replaceFirst(oldType.getsName(), curType.getsName());
					newName = newName.replaceFirst(oldType.getsName(), curType.getsName());
					quotaNameConv = String.format("%s|%s%s", oldName,newName,suffix);
				}
			}else{//<[碎石C20];经×0.7
				// Otherwise the "<[stone Cdd]" form is used: group 1 is the whole bracketed token,
				// and every literal occurrence of it is replaced by its converted copy.
				pattern = Pattern.compile("(<\\[\\s*(砾石|碎石)\\s*[Cc]\\d{2}\\s*\\])");
				matcher = pattern.matcher(quotaNameConv);
				if(matcher.find()){
					String nameType = matcher.group(1);
					StoneType curType = StoneType.getStoneType(screeType);
					StoneType oldType = curType.next();
					String changeName = nameType.replaceFirst(oldType.getsName(), curType.getsName());
					quotaNameConv = quotaNameConv.replace(nameType, changeName);
				}
			}
			qa.setQuotaNameConv(quotaNameConv);
		}

		//处理%规格_B
		private String convertPecentMaterial(String adjStr,Quota quota,String screeType,List<MaterialDataModel> mateModels){
			// group(1) of QuotaAdjustDealer.PECENT_PATTERN is taken as the full "code_subcode". A
			// piece that does not match, or whose "_" is missing or first (index <= 0), is
			// returned unchanged.
			Matcher matcher = QuotaAdjustDealer.PECENT_PATTERN.matcher(adjStr);
			if(!matcher.matches()){
				return adjStr;
			}
			String mateAllCode = matcher.group(1);
			int index_subCode = mateAllCode.indexOf("_");
			if(index_subCode<=0){
				return adjStr;
			}
			Project project = (Project) quota.getRoot();
			BaseItem findOwner = quota.getOwnerItemByClass(UnitProject.class);
			if(!(findOwner instanceof UnitProject)){
				return adjStr;
			}
			UnitProject unitProject = (UnitProject) findOwner;
			String mateCode = mateAllCode.substring(0, index_subCode);
			String mateSubCode = mateAllCode.substring(index_subCode+1,mateAllCode.length());
			MaterialList mateList = project.getMaterialList();
			Material mate = mateList.searchMaterial(mateCode,mateSubCode);
			if(mate==null){
				// If the exact code/subcode is not found, the unit project's material for that
				// code is looked up with no RCJ type.
				mate = mateList.getMaterial(mateCode,null,unitProject);
			}
			if(mate==null){
				return adjStr;
			}
			// Only system materials that carry a CType are replaced.
			if(mate.getMateSrc()!=MateSource.SYSMate||StringUtil.isStringEmptyOrNull(mate.getCType())){
				return adjStr;
			}
			String repCode = this.searchScreeRepMateCode(mateModels,mate,screeType);
			if(repCode==null||repCode.length()==0){
				return adjStr;
			}
			// The replacement is fetched with the original material's RCJ type, and its subcode is
			// appended, so the piece keeps the "code_subcode" form.
			Material repMate = mateList.getMaterial(repCode,mate.getRCJType(),unitProject);
			//转换
			repCode = repCode+"_"+repMate.getSubCode();
			return adjStr.replaceFirst(mateAllCode, repCode);
			
		}
		//处理替换
		//[HYCS403@粒径=040;配合比=三级配@水泥品种=42.5P.O.;抗渗等级=P6;砂规格=中砂Ⅱ区;砾石规格=15-31.5;碎砾石类型=碎砾石;外加剂=复合型;粉煤灰=无;粉煤灰掺量=0;水胶比=0.5_D]|[HYCS403@粒径=040;配合比=三级配@水泥品种=42.5P.O.;抗渗等级=P6;砂规格=中砂Ⅱ区;砾石规格=15-31.5;碎砾石类型=碎砾石;外加剂=复合型;粉煤灰=无;粉煤灰掺量=0;水胶比=0.5_B]
		private String convertMaterialRep(String adjStr,Quota quota,String screeType,List<MaterialDataModel> mateModels) {
			String qdStr = adjStr;
			Project project = (Project) quota.getRoot();
			UnitProject unitProject = (UnitProject) quota.getOwnerItemByClass(UnitProject.class);
			// Expects "[old]|[new]". For "[A_D]|[B_B]", oldCode is the text between index 1 and
			// the first "]" ("A_D"). newCode starts two past "|" and drops the final character
			// ("B_B"). Each side is then split at its first "_".
			String oldCode = qdStr.substring(1,qdStr.indexOf("]"));
			String newCode = qdStr.substring(qdStr.indexOf("|")+2, qdStr.length()-1);
			//old
			String oldSubCode = null;
			int index_subCode = oldCode.indexOf("_");
			if(index_subCode>=0){
				oldSubCode = oldCode.substring(index_subCode+1,oldCode.length());
				oldCode = oldCode.substring(0, index_subCode);
			}
			//new
			String newSubCode = null;
			index_subCode = newCode.indexOf("_");
			if(index_subCode>=0){
				newSubCode = newCode.substring(index_subCode+1,newCode.length());
				newCode = newCode.substring(0, index_subCode);
			}
			
			String repOldCode = "";
			String repNewCode = "";
			MaterialList mateList = project.getMaterialList();
			Material mateOld = mateList.searchMaterial(oldCode,oldSubCode);
			Material mateNew = mateList.searchMaterial(newCode,newSubCode);
			// A side is replaced only if it resolves to a system material with a non-blank CType;
			// otherwise its replacement code stays "".
			if(mateOld!=null&&mateOld.getMateSrc()==MateSource.SYSMate
					&&mateOld.getCType()!=null&&mateOld.getCType().trim().length()>0){
				repOldCode = searchScreeRepMateCode(mateModels,mateOld,screeType);
			}else{
				repOldCode = "";
			}
			
			if(mateNew!=null&&mateNew.getMateSrc()==MateSource.SYSMate
					&&mateNew.getCType()!=null&&mateNew.getCType().trim().length()>0){
				repNewCode = searchScreeRepMateCode(mateModels,mateNew,screeType);
			}else{
				repNewCode = "";
			}
			Material repOldMaterial = null;
			Material repNewMaterial = null;
			// Without an owning unit project the replacement materials are fetched with a null
			// unit project.
			if(unitProject!=null){
				if(repOldCode.length()>0){
					repOldMaterial = mateList.getMaterial(repOldCode,mateOld.getRCJType(),unitProject);
				}
				if(repNewCode.length()>0){
					repNewMaterial = mateList.getMaterial(repNewCode,mateNew.getRCJType(),unitProject);
				}
			}else{
				if(repOldCode.length()>0){
					repOldMaterial = mateList.getMaterial(repOldCode,mateOld.getRCJType(),null);
				}
				if(repNewCode.length()>0){
					repNewMaterial = mateList.getMaterial(repNewCode,mateNew.getRCJType(),null);
				}
			}
			
			// A side without a replacement is written back as its original code_subcode, so the
			// replaceFirst on the next lines leaves it as it is.
			repOldCode = repOldCode.length()==0?(oldCode+"_"+oldSubCode):(repOldCode+"_"+repOldMaterial.getSubCode());
			repNewCode = repNewCode.length()==0?(newCode+"_"+newSubCode):(repNewCode+"_"+repNewMaterial.getSubCode());
			qdStr = qdStr.replaceFirst(oldCode+"_"+oldSubCode, repOldCode);
			qdStr = qdStr.replaceFirst(newCode+"_"+newSubCode, repNewCode);
			return qdStr;
		}
		
		//处理新增
		//[HYCS403@粒径=040;配合比=三级配@水泥品种=42.5P.O.;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=复合型;粉煤灰=无;粉煤灰掺量=0;水胶比=0.5_D<-<[HYCS405@水泥品种=42.5P.O.;砂规格=中砂Ⅱ区;砾石规格=砾石粒径=020;外加剂=复合型;粉煤灰=无;粉煤灰掺量=0;水胶比=0.5_D
		private String convertMaterialAdd(String adjStr,Quota quota,String screeType,List<MaterialDataModel> mateModels) {
			String qdStr = adjStr;
			// The code is the text between the leading "[" and the first "]". A piece with no "]",
			// such as the "<-<" form above, is returned unchanged.
			int pos = qdStr.indexOf("]");
			if(pos<=0){
				return adjStr;
			}
			Project project = (Project) quota.getRoot();
			BaseItem findOwner = quota.getOwnerItemByClass(UnitProject.class);
			if(!(findOwner instanceof UnitProject)){
				return adjStr;
			}
			UnitProject unitProject = (UnitProject) findOwner;
			String mateAllCode = qdStr.substring(1, pos);
			int index_subCode = mateAllCode.indexOf("_");
			// A missing or leading "_" means there is no subcode to carry over, so the piece is
			// left unchanged.
			if(index_subCode<=0){
				return adjStr;
			}
			String mateCode = mateAllCode.substring(0, index_subCode);
			String mateSubCode = mateAllCode.substring(index_subCode+1,mateAllCode.length());
			MaterialList mateList = project.getMaterialList();
			Material mate = mateList.searchMaterial(mateCode,mateSubCode);
			if(mate==null){
				mate = mateList.getMaterial(mateCode,null,unitProject);
			}
			if(mate==null){
				return adjStr;
			}
			if(mate.getMateSrc()!=MateSource.SYSMate||StringUtil.isStringEmptyOrNull(mate.getCType())){
				return adjStr;
			}
			String repCode = this.searchScreeRepMateCode(mateModels,mate,screeType);
			if(repCode==null||repCode.length()==0){
				return adjStr;
			}
			// As in the percentage case, the replacement keeps the original RCJ type and is
			// written as code_subcode in place of the first occurrence.
			Material repMate = mateList.getMaterial(repCode,mate.getRCJType(),unitProject);
			//转换
			repCode = repCode+"_"+repMate.getSubCode();
			qdStr = qdStr.replaceFirst(mateAllCode, repCode);
			return qdStr;
		}

	public void doProjectStoneChange(Project project) {
		// Unlike doQuotaStoneTypeChange, this path also processes "定额默认". The survey value must be
		// non-null, because equals is called on it.
		if (project == null) {
			return;
		}
		SurveyItem sItem = project.getSurvey().getItemByName("碎砾石");
		if (sItem == null||sItem.getValue().equals("")) {
			return;
		}
		List<BaseItem> quotaList = project.getChildItemByClass(Quota.class);
		String screeType = sItem.getValue();
		this.doStoneChange(quotaList, screeType);
		// Material quantities are recounted only after every quota has been changed, and the
		// project is then recalculated once.
		project.getMaterialList().reStatisticMateQty();
		project.calc();
	}

	public void doStoneChange(List<BaseItem> quotaList,String screeType) {
		if(CollectionUtil.isEmpty(quotaList)){
			return;
		}
		// For each quota the steps run in this order: library models, backup memento list, content
		// materials, adjustment expressions, doAdjust. Each step reads the same mateModels, and a
		// failing doAdjust is printed and skipped.
		for(BaseItem bi:quotaList){
			if(!(bi instanceof Quota)){
				continue;
			}
			Quota quota = (Quota)bi;
			List<MaterialDataModel> mateModels=getCMateModels(quota);
			doQuotaBckListStoneChange(quota, screeType,mateModels);
			doQuotaContentStoneChange(quota, screeType,mateModels);
			quotaAdjustListReplace(quota,screeType,mateModels);
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
	}
	
	private List<MaterialDataModel> getCMateModels(Quota quota) {
		// Collects the first material-table entry with a non-empty Ctype for each library content
		// of this quota. It returns null when the library has no contents or a query throws;
		// default-mode lookups then find nothing.
		IContentService conService = ServiceFactory
				.createService(IContentService.class);
		List<ContentDataModel> contents = conService.queryContents(quota.getQuotaDef(), quota.getCode());
		if(CollectionUtil.isEmpty(contents)){
			return null;
		}
		List<MaterialDataModel> models = new ArrayList<MaterialDataModel>();
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			for(ContentDataModel model:contents){
				List<MaterialDataModel> mdmList = queryService.getMaterial(model.getMaterialCode());
				if(CollectionUtil.isEmpty(mdmList)){
					continue;
				}
				MaterialDataModel mateModel = mdmList.get(0);
				if(StringUtil.isStringEmptyOrNull(mateModel.getCtype())){
					continue;
				}
				models.add(mateModel);
			}
		} catch (BusinessException e) {
			e.printStackTrace();
			return null;
		}
		return models;
	}

	private void doQuotaContentStoneChange(Quota quota, String screeType,List<MaterialDataModel> mateModels) {
		// Quotas that already have adjustments are skipped here; their materials are handled by
		// the backup-list and adjustment-expression steps in doStoneChange.
		if(quota.hasAdjusts()){
			return;
		}
		List<BaseItem> findContents = quota.getChildren();
		if(CollectionUtil.isEmpty(findContents)){
			return;
		}
		if(!(quota.getRoot() instanceof Project)){
			return;
		}
		Project project = (Project) quota.getRoot();
		MaterialList mateList = project.getMaterialList();
		for(BaseItem bi:findContents){
			if(!(bi instanceof Content)){
				continue;
			}
			Content content =(Content)bi;
			Material material = content.getMaterial();
			if(material==null||material.getMateSrc()!=MateSource.SYSMate
					||StringUtil.isStringEmptyOrNull(material.getCType())){
				continue;
			}
			String repMateCode = this.searchScreeRepMateCode(mateModels,material, screeType);
			if(StringUtil.isStringEmptyOrNull(repMateCode)){
				continue;
			}
			// A content is replaced only when the quota belongs to a UnitProject and the
			// replacement material resolves there with the old RCJ type.
			BaseItem uOwner = quota.getOwnerItemByClass(UnitProject.class);
			if(!(uOwner instanceof UnitProject)){
				continue;
			}
			UnitProject unitProject =(UnitProject)uOwner;
			Material repMaterial = mateList.getMaterial(repMateCode,material.getRCJType(), unitProject);
			if(repMaterial==null){
				continue;
			}
			content.setMaterial(repMaterial);
		}
		// The name is rewritten whenever the loop has run, even if no content material was
		// replaced.
		if("定额默认".equals(screeType)){
			doQuotaName(quota);
		}else{
			doQuotaName(quota,screeType);
		}
		
		
	}

	private void doQuotaName(Quota quota) {
		// Default mode renames using the stone type found in the library quota name; if none is
		// found, the name is kept.
		String nameType = getDefScreeType(quota);
		if(StringUtil.isStringEmptyOrNull(nameType)){
			return;
		}
		doQuotaName(quota,nameType);
		
	}

	private String getDefScreeType(Quota quota) {
		IQuotaService service = ServiceFactory.createService(IQuotaService.class);
		// Returns the stone word in the first "[stone Cdd]" token of the library quota name, e.g.
		// a name containing "[砾石C25]" gives "砾石", or null when there is no library detail, no name
		// or no token.
		QuotaDataModel quotaModel = service.queryQuotaDetail(quota.getQuotaDef(), quota.getCode());
		if(quotaModel==null||StringUtil.isStringEmptyOrNull(quotaModel.getName())){
			return null;
		}
		String name = quotaModel.getName();
		Pattern pattern = Pattern.compile("\\[\\s*(砾石|碎石)\\s*[Cc]\\d{2}\\s*\\].*");
		Matcher matcher = pattern.matcher(name);
		if(matcher.find()){
			return matcher.group(1);
		}else{
			return null;
		}
	}

	private void doQuotaName(Quota quota,String screeType) {
		// Takes the next StoneType after screeType as the old type and replaces the first
		// occurrence of its sName in the quota name with screeType itself.
		StoneType replaceStoneType = StoneType.getStoneType(screeType).next();
		String qName = quota.getName();
		qName = qName.replaceFirst(replaceStoneType.getsName(), screeType);
		quota.setName(qName);
	}

	//定额中 材料替换处理
	private void doQuotaBckListStoneChange(Quota quota, String screeType,List<MaterialDataModel> mateModels) {
		// Works on the quota's backup memento list, and only for system materials and a Project
		// root.
		List<ContentMemento> cMateList = quota.getBackupMateCodeList();
		if(cMateList==null){
			return;
		}
		if(quota.getRoot()==null||!(quota.getRoot() instanceof Project)){
			return;
		}
		Project project = (Project) quota.getRoot();
		MaterialList mateList = project.getMaterialList();
		boolean foundConcrete=false;
		Material material = null;
		for(ContentMemento cmt:cMateList){
			material = mateList.searchMaterial(cmt.getCode(),cmt.getSubCode());
			if(material==null||material.getMateSrc()!=MateSource.SYSMate){
				continue;
			}
			String repMateCode = this.searchScreeRepMateCode(mateModels,material, screeType);
			if(repMateCode.trim().length()==0){
				continue;
			}
			// foundConcrete records that at least one memento had a replacement; the names below
			// are changed only in that case.
			foundConcrete = true;
			BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
			if(unitProject instanceof UnitProject){
				material = mateList.getMaterial(repMateCode,cmt.getRcjType(), (UnitProject)unitProject);
			}else{
				material = mateList.getMaterial(repMateCode,cmt.getRcjType(), null);
			}
			// The old full code is captured before the memento is overwritten, and it is then
			// replaced with the new code_subcode in every adjustment expression of the quota.
			String oldFullMateCode = cmt.getCode()+"_"+cmt.getSubCode();
			cmt.setCode(material.getCode());
			cmt.setSubCode(material.getSubCode());
			String newFullMateCode = material.getCode()+"_"+material.getSubCode();
			doQuotaAdjustExprChange(quota,oldFullMateCode,newFullMateCode);
		}
		if(!foundConcrete){
			return;
		}
		if("定额默认".equals(screeType)){
			doQuotaBckName(quota);
		}else{
			doQuotaBckName(quota,screeType);
		}
		
	}

	private void doQuotaBckName(Quota quota, String screeType) {
		// Renames the memento name and, if present, its modified name, in each case replacing the
		// first occurrence of the other stone type's sName with screeType.
		StoneType replaceStoneType = StoneType.getStoneType(screeType).next();
		String bckQName = quota.getQuotaMemoto().getName();
		bckQName = bckQName.replaceFirst(replaceStoneType.getsName(), screeType);
		quota.getQuotaMemoto().setName(bckQName);
		String modifyName = quota.getQuotaMemoto().getModifyName();
		if(StringUtil.isStringEmptyOrNull(modifyName)){
			return;
		}
		modifyName = modifyName.replaceFirst(replaceStoneType.getsName(), screeType);
		quota.getQuotaMemoto().setModifyName(modifyName);
	}

	private void doQuotaBckName(Quota quota) {
		String nameType = getDefScreeType(quota);
		if(StringUtil.isStringEmptyOrNull(nameType)){
			return;
		}
		doQuotaBckName(quota,nameType);
	}

	private void doQuotaAdjustExprChange(Quota quota, String oldStr,String repStr) {
		// Rewrites every adjustment expression, replacing each occurrence of oldStr with repStr; a
		// quota without an adjustment list or with an empty one is left alone.
		if(quota.getQuotaAdjustList()==null){
			return;
		}
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		if(CollectionUtil.isEmpty(adjustList.getAdjList())){
			return;
		}
		for(QuotaAdjust adjust:adjustList.getAdjList()){
			//算式中有，则替换处理
			String expr = adjust.getAdjExpr();
			expr = expr.replaceAll(oldStr, repStr);
			adjust.setAdjExpr(expr);
		}
	}
}
