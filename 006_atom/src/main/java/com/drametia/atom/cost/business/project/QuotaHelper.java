/*
 * Keeps one UnuseQuotaInfo record for each specialty that QuotaDefSingleton.getUnAvailableQuotaDef
 * returns, and counts the Quota items of the project that belong to it, matching Quota.getQuotaDef
 * against the specialty short name. iniUnuseQuotaInfo or refreshUnuseQuotaDB count the Quota items
 * already in the project tree. The incUnuseQuotaDBUsage overloads add to the counts and the
 * decUnuseQuotaDBUsage overloads take them away. The canAdd… and notify methods compare
 * project.getQuotaCnt() with the limit from getMaxFreeQuotaCnt, and most of them report through an
 * IQuotaUseService that is set to null when its init throws UnsupportedOperationException. The
 * helper also supports code entry: it guesses a specialty from a code prefix and expands a short
 * numeric code to a full code.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.UnuseQuotaInfo;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 工料辅助类， 主要提供输入输出时验证，提示的逻辑和算法
 *
 *
 */
public class QuotaHelper {

	/**
	 * Holds one entry per tracked specialty, in singleton order. Every lookup scans it in order
	 * and takes the first entry whose short name matches.
	 */
	private List<UnuseQuotaInfo> unuseQuotaDB;
	private Project project;
	/**
	 * A null service makes canAddQuotaCheckLimit, canAddQuota and notifyQuotaLimit allow
	 * everything and report nothing.
	 */
	private IQuotaUseService quotaUseService;
	//非付费用户， 最多可选多少条工料
	private static final int FREE_MAX_QUOTA_COUNT = 300;
	/**
	 * canAddQuotaCheckLimit sends an early notice when the project count is exactly one below this
	 * value, that is at 279.
	 */
	private static final int NOTIFY_USED_QUOTA_COUNT = 280;

	//返回负数表示不限制
	private int getMaxFreeQuotaCnt(){
		return -1;
	}
	
	
	
	
	public QuotaHelper(Project prj){
		project = prj;
		// The service is resolved before the specialty list is built, and a service whose init is
		// unsupported does not stop construction.
		quotaUseService = ServiceFactory.createService( IQuotaUseService.class);
		try{
			quotaUseService.init();
		}catch(UnsupportedOperationException ex){
			quotaUseService = null;
		}
		// Only the entries are created here and nothing is counted yet; iniUnuseQuotaInfo or
		// refreshUnuseQuotaDB count the quotas already in the project.
		unuseQuotaDB = getUnuseQutoDB();
	}
	
	
	/**
	 * 查找指定专业简称在列表中的位置
	 * @return 位置，找不到返回 -1
	 */
	public int getQuotaInfo(String shortName,List<UnuseQuotaInfo> quotaInfos){
		int result = -1;
		if( quotaInfos == null || quotaInfos.size() == 0){
			return result;
		}
		for( int i =0 ; i < quotaInfos.size();i ++  ){
			if(quotaInfos.get(i).getQuotaSpecialty().getShortName().equals(shortName) ){
				result = i;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * 需要交费的专业
	 * @return
	 */
	private List<UnuseQuotaInfo> getUnuseQutoDB(){
		List<UnuseQuotaInfo> result = new ArrayList<UnuseQuotaInfo>();
		List<AvailableQuotaSpecialty> unAvailableQuotaDef = QuotaDefSingleton.getUnAvailableQuotaDef();
		if( CollectionUtil.isEmpty( unAvailableQuotaDef ) ){
			return result;
		}
		for( AvailableQuotaSpecialty spec : unAvailableQuotaDef ){
			UnuseQuotaInfo quotaInfo = new UnuseQuotaInfo();
			quotaInfo.setQuotaSpecialty(spec);
			result.add(quotaInfo);
		}
		return result;
	}

	
	
	/**
	 * 按工程中已有的定额统计使用次数
	 * @param prj
	 */
	public void iniUnuseQuotaInfo(Project prj){
		List<BaseItem> quotas = prj.getChildItemByClass( new Class[]{Quota.class});
		if( quotas!= null && quotas.size() > 0){
			incUnuseQuotaDBUsage(quotas);
		}
	}
	
	/**
	 * 递增 定额免费计算 限制次数
	 * @param quotas 定额列表
	 */
	private void incUnuseQuotaDBUsage(List<BaseItem> quotas){
		if( quotas == null || quotas.size()==0 ){
			return;
		}
		for( BaseItem bi: quotas ){
			if(!(bi instanceof Quota) ){
				continue;
			}
			Quota quota = (Quota)bi;
			String spec = quota.getQuotaDef();
			UnuseQuotaInfo info = getUnuseQuotaInfo(spec);
			//增加计算计数
			if( info != null){
				info.incUseCount();
			}
		}
	}
	
	
	/**
	 * Returns true, with no counting, for an empty spec or an untracked specialty. Otherwise it
	 * returns info.canUse() and counts only when that is true, so a refused add leaves the count
	 * unchanged.
	 */
	public boolean incUnuseQuotaDBUsage(String spec){
		
		boolean result = true;
		if( unuseQuotaDB == null ){
			unuseQuotaDB = getUnuseQutoDB();
		}
		if( StringUtil.isStringEmptyOrNull( spec) ){
			return result;
		}
		UnuseQuotaInfo info = getUnuseQuotaInfo(spec);
		if( info == null){
			return result;
		}
		result = info.canUse();
		if( result ){
			info.incUseCount();
		}
		return result;
	}
	
	
	
	/**
	 * 输入限制检查
	 * 
	 * @return 是否能变化
	 */
	public boolean canAddQuotaCheckLimit(){

		if ( quotaUseService == null ){
			return true;
		}
		int maxFreeQuotaCnt = getMaxFreeQuotaCnt();
		if(maxFreeQuotaCnt <0){
			return true;
		}
		int usedCnt = project.getQuotaCnt();
		if( usedCnt == (NOTIFY_USED_QUOTA_COUNT - 1) ){
			quotaUseService.notifyQuotaUsage(NOTIFY_USED_QUOTA_COUNT, maxFreeQuotaCnt);
			return true;
		}
		boolean canAdd = usedCnt < maxFreeQuotaCnt;
		if(!canAdd ){
			quotaUseService.notifyQuotaUsage(usedCnt, maxFreeQuotaCnt);
		}
		return canAdd;
	}
	
	/**
	 * When a service and a limit are in place, reports the current count on every call, whatever
	 * the count is.
	 */
	public void notifyQuotaLimit(){

		if ( quotaUseService == null ){
			return;
		}
		int maxFreeQuotaCnt = getMaxFreeQuotaCnt();
		if(maxFreeQuotaCnt <0){
			return;
		}
		int usedCnt = project.getQuotaCnt();
		quotaUseService.notifyQuotaUsage(usedCnt, maxFreeQuotaCnt);
	}
	
	
	
	/**
	 * 输入限制检查
	 * 
	 * @return 是否能变化
	 */
	public boolean canAddQuota(){

		if ( quotaUseService == null ){
			return true;
		}
		int maxFreeQuotaCnt = getMaxFreeQuotaCnt();
		if(maxFreeQuotaCnt <0){
			return true;
		}
		int usedCnt = project.getQuotaCnt();
		boolean canAdd = usedCnt < maxFreeQuotaCnt;
		if(!canAdd ){
			quotaUseService.notifyQuotaUsage(usedCnt, maxFreeQuotaCnt);
		}
		return canAdd;
	}
	
	/**
	 * Batch check that may reach the limit exactly: 295 used plus 5 added is 300 ≤ 300, so true.
	 * It neither checks the service nor notifies.
	 */
	public boolean canAddQuotaCount(int addQuotaCnt ){
		int maxFreeQuotaCnt = getMaxFreeQuotaCnt();
		if(maxFreeQuotaCnt <0){
			return true;
		}
		int usedCnt = project.getQuotaCnt();
		return usedCnt +addQuotaCnt <= maxFreeQuotaCnt;
	}
	/**
	 * 获取需要交费的工料计算信息
	 * @param spec
	 * @return 如果存在返回对象，否则返回null
	 */
	private UnuseQuotaInfo getUnuseQuotaInfo(String spec){
		UnuseQuotaInfo result = null;
		if( unuseQuotaDB == null || unuseQuotaDB.size() == 0 || spec == null ){
			return result;
		}
		for( UnuseQuotaInfo info: unuseQuotaDB ){
			if( spec.equals(info.getQuotaSpecialty().getShortName()) ){
				result = info;
				break;//find info
			}
		}
		return result;
	}

	/**
	 * Checks the specialties in list order and returns the short name of the first one that has a
	 * code prefix starting the input. The scan returns "" as soon as it reaches a specialty with
	 * no prefixes, and also returns "" when nothing matches.
	 */
	public String guessUnuseSpecByCode(String input ){
		String result = "";
		if( input == null ){
			return "";
		}
		if(input.trim().matches("\\d+-\\d+")){
			//形如 1-1 的编号无法判断专业
			return "";
		}
		
		for(int i = 0 ; i < unuseQuotaDB.size() ; i++ ){
			UnuseQuotaInfo quotaInfo = unuseQuotaDB.get(i);
			AvailableQuotaSpecialty quotaSpecialty = quotaInfo.getQuotaSpecialty();
			List<String> codePrefixs = quotaSpecialty.getCodePrefixs();
			if( CollectionUtil.isEmpty(codePrefixs )){
				return result;
			}
			for(String codePrefix:codePrefixs ){
				// Both sides are upper-cased and the input is trimmed, so " ab12" matches the
				// prefix "AB".
				if( input.trim().toUpperCase().startsWith(codePrefix.toUpperCase())){
					result = quotaSpecialty.getShortName();
					return result;
				}
			}
		}

		
		return result;
	}
	
	
	/* 递减 某个 定额 计算次数 */
	public void decUnuseQuotaDBUsage(List<? extends BaseItem> items){
		if( items == null || CollectionUtil.isEmpty(unuseQuotaDB )){
			return ;
		}
		for( BaseItem bi:items ){
			if( bi instanceof Quota ){
				UnuseQuotaInfo info = this.getUnuseQuotaInfo(  ((Quota)bi).getQuotaDef() );
				if( info != null ){
					info.decUseCount();
				}
			}
		}
	};
	/* 递减 某个定额 计算次数 */
	public void decUnuseQuotaDBUsage(BaseItem item){
		if( item == null || CollectionUtil.isEmpty(unuseQuotaDB )){
			return ;
		}
		if(!(item instanceof Quota )){
			return ;
		}
		Quota quota = (Quota)item;
		decUnuseQuotaDBUsage(quota.getQuotaDef() );
	};
	/* 递减 某个定额 计算次数 */
	public void decUnuseQuotaDBUsage(String quotaDef ){
		if( quotaDef == null || CollectionUtil.isEmpty(unuseQuotaDB )){
			return ;
		}
		UnuseQuotaInfo info = this.getUnuseQuotaInfo( quotaDef );
		if( info != null ){
			info.decUseCount();
		}
	};
	
	
	/**
	 * 自动定额编号
	 * @param shortName 专业简称
	 * @param partCode 用户输入的部分编码
	 * @return
	 */
	public String autoFillQuotaCode(String shortName,String partCode){
		String result = partCode;
		// The length and first-digit tests are quick exits before the full pattern check below.
		if( partCode.length() < 5 ){
			return result;
		}
		char start = partCode.charAt(0);
		if( ! Character.isDigit(start)){
			return result;
		}
		if( shortName.endsWith("02")){
			return result;
		}
		AvailableQuotaSpecialty specialty = getQuotaSpecialty(shortName);
		if( specialty == null ){
			return result;
		}
		if(!partCode.matches("\\d{5,6}")){
			return result;
		}
		List<String> codePrefixs = specialty.getCodePrefixs();
		if( !CollectionUtil.isEmpty(codePrefixs) ){
			String codePrefix = codePrefixs.get(0);
			
			// Only the first prefix is used; a prefix of 8 or more characters leaves no room, so
			// the code is left as typed.
			int fillLen = 8 - codePrefix.length();
			//前缀加补齐后的编码共 8 个字符
			if( fillLen > 0 && fillLen >= partCode.length() ){
				String fullCode = fill(partCode, '1', fillLen);
				result = codePrefix + fullCode;
			}
		}
		return result;

		
	}

	
	/**
	 * Searches all specialty definitions, not only the tracked ones, by exact short name; an empty
	 * name gives null.
	 */
	private AvailableQuotaSpecialty getQuotaSpecialty(String specShortName){
		if( specShortName.isEmpty() ){
			return null;
		}
		List<AvailableQuotaSpecialty> items = QuotaDefSingleton.getAllQuotaSpecs();
		if( items == null || items.size() ==0){
			return null;
		}
		for( AvailableQuotaSpecialty specialty: items ){
			if( specShortName.equals(specialty.getShortName())){
				return specialty;
			}
		}
		return null;
	}
	
	/**
	 * Pads on the left to the given length; fill("123", '0', 5) appends two zeros, then the
	 * source, giving "00123". A source that is already long enough comes back as is.
	 */
	public static String fill(String source, char fillChar,int length) {  
        String result = source;  
         StringBuffer sb = new StringBuffer(""); 
        if (result.length() < length) {  
      
            for (int i = length-1; i > (source.length()-1); i--){  
              sb.append(fillChar);
            }  
            sb.append(source);
            result = sb.toString(); 
        }
        return result;
    }



	/**
	 * 获取需要交费专业的工料统计列表（只读）
	 * @return
	 */
	public List<UnuseQuotaInfo> getUnuseQuotaInfos() {
		if( unuseQuotaDB == null ){
			unuseQuotaDB = getUnuseQutoDB();
		}
		return Collections.unmodifiableList(unuseQuotaDB);
	}
	
	/**
	 * 重新生成并统计需要交费专业的工料数据
	 * @param project
	 */
	public void refreshUnuseQuotaDB(Project project) {
		if( unuseQuotaDB == null ){
			unuseQuotaDB = getUnuseQutoDB();
		}else{
			unuseQuotaDB = getUnuseQutoDB();
		}
		iniUnuseQuotaInfo(project);
	}

	
	
}
