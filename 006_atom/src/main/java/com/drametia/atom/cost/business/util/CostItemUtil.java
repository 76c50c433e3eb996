/*
 * Static helpers over the cost-item tree that mostly climb from an item to its root Project or
 * owning UnitProject and then read a project flag, a precision or a value set, or walk owners and
 * child indexes to build paths. Value helpers round or pick entries such as ZJHZQY, FBJHJ and GFHJ
 * inside result value sets. The long run of paired getters and setters reads and writes keys in
 * the shared GlobalParams store, each getter with its own default. The number formatter and the
 * split cache are static state shared by every caller in the process.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.TokenUtil;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 子项相关的工具方法
public class CostItemUtil {
	/**
	 * Formats with up to five fraction digits, no grouping and trailing zeros dropped; with
	 * HALF_UP, 1.234567 gives "1.23457", 2.50 gives "2.5" and 1234 gives "1234".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("##0.#####");
	   
	/**
	 * Maps a raw comma-separated sum code to its split array; entries are only added, never
	 * removed.
	 */
	private static Map<String, String[]> sumCodeSplitCache;
	static{
		   // Set once in the static block so every formatNum2String call rounds halves up rather
		   // than using the DecimalFormat default.
		   decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		   
		   sumCodeSplitCache = new HashMap<String,String[]>();
	}

	/*
	 * 将结果集中的 ZJHZQY 按指定精度取整，结果集中没有时取子项合价
	 * @param vs        结果集对象
	 * @param dec       精度
	 */
	public static void handlZJHZQY( CostItem cItem,ValueSet vs, int dec)
	 {	
		// After this method the key ZJHZQY is always present in vs, either rounded from its old
		// value or filled from the item total.
		Double zjhz = vs.getValue("ZJHZQY");
		if ( zjhz == null)
		{
		  // Fallback when the result set has no ZJHZQY entry, so the rounded total is written
		  // instead.
		  zjhz = cItem.getTotal();
		}
		double rounded = FuncMath.roundFloatTo(zjhz, dec);
	    vs.setValue("ZJHZQY", rounded);
	 }
	
	/*
	 * 重做子项下所有带调整的定额
	 */
	public static void redoAdjust( CostItem item)
	{
		// Collects every Quota under the item and re-runs its adjustments; a null item is a no-op.
		if ( item == null)  return;
		
		Class[] types = new Class[]{Quota.class};
		// The same class array is passed for both parameters of getChildItemByClass.
		List<BaseItem> list = item.getChildItemByClass(types, types );
		
		if ( CollectionUtil.isEmpty(list)) return;
		
		for( BaseItem bi : list ){
			Quota quota = (Quota)bi;
			// Only quotas that have adjusts or a non-null fall-effect list are redone; the rest
			// are left untouched.
			if ( !quota.hasAdjusts() && quota.getFallEffectList() == null) continue;
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				
				// A failure on one quota is printed and the loop moves on to the next, so one bad
				// quota does not stop the others.
				e.printStackTrace();
			}
		}
		
		
	}
	
	
	/*
     * @Description : 工具方法 适用于对单个的子项执行整体重算
     */
    public static void calc( BaseItem item ){
        // Recalculates the whole root project, not just this item; nothing happens when the item
        // is null or its root is not a Project.
        if ( item == null ){
            return;
        }
        
        IBaseItem root = item.getRoot();
        if ( !(root instanceof Project) ){
            return;
        }
        
        Project project = (Project)root;
        project.calc();
    }	
	
	/*
	 * 检查子项所在项目是否为单位定额
	 */
	public static boolean isUnitCost( BaseItem item )
	{
		// Answers false for a null item or one whose root is not a Project; otherwise the
		// project's own flag decides.
		if ( item == null ) return false;
		
		IBaseItem root = item.getRoot();
		
		if ( root instanceof Project )
		{
			Project project = (Project)root;
			return project.isUnitCost();
		}
		
		return false;
	}
	
	/*
	 * 检查是否为上级中的第一个 Caption
	 */
	public static boolean isFirstCaption(BaseItem item)
	{
		// True only for a Caption that has an owner and sits at index 0 in that owner; any other
		// item, or a Caption without an owner, gives false.
		if ( item instanceof Caption )
		{
			Caption caption = (Caption)item;
			
			BaseItem owner = (BaseItem)caption.getOwner();
			
			if ( owner != null )
			{
				if ( owner.indexOf(caption) == 0 )
				{
					return true;
				}
				else{
					return false;
				}
			}
		}
		
		return false;
	}
	
	/*
     * 检查是否为定额计价模式
     */
    public static boolean isQuotaPricingType( BaseItem item ){
        // Same root-to-Project pattern as isUnitCost: false for null or a non-Project root.
        if ( item == null ) return false;
        
        IBaseItem root = item.getRoot();
        
        if ( root instanceof Project )
        {
            Project project = (Project)root;
            return project.isQuotaPricingType();
        }
        
        return false;               
    }
	
	/*
	 * 检查项目是否为16定额类型
	 */
	public static boolean is16CostQuota( CostItem costItem )
	{
		// False for a null item or a non-Project root; otherwise delegates to the project.
		if ( costItem == null ) return false;
		
		IBaseItem root = costItem.getRoot();
		
		if ( root instanceof Project )
		{
			Project project = (Project)root;
			return project.is16CostQuota();
		}
		
		return false;
	}
	
	/*
     * @Description : 获取当前子项在项目上的逻辑上级  (适应定额计价模式)
     */
    public static BaseItem getLogicOwner( BaseItem baseItem     ){
        // Returns null for a null item or one without an owner.
        if ( baseItem == null ) return null;
        
        BaseItem child = baseItem;
        BaseItem owner = (BaseItem) baseItem.getOwner();
        if ( owner == null ) return null;
        
        // In quota pricing mode a Quota is looked up one level higher: its own owner becomes the
        // child and that owner's owner becomes the parent; outside that mode a Quota's direct
        // owner is the answer.
        if ( baseItem instanceof Quota  ){
            if ( !isQuotaPricingType( baseItem ) )         return owner;
            
            child = (BaseItem) baseItem.getOwner();
            owner = (BaseItem) child.getOwner();            
        }
        
        // A child at index 0 takes its parent as logic owner; otherwise the nearest preceding
        // Caption sibling is used.
        int indexOfElement=owner.indexOf( child );
        if ( indexOfElement == 0  ){
            return owner;
        }
        
        BaseItem result = null;
        // Scans backwards from the sibling just before the child; with siblings [Caption A,
        // Listing X, Caption B, Listing Y] and child Y at index 3, index 2 yields Caption B. If no
        // Caption precedes the child the result stays null.
        for ( int index = indexOfElement - 1; index >= 0 ; index --  ){
            BaseItem item = owner.getItem( index );
              
            if ( item instanceof Caption ){
                result = item;
                break;
            }        
        }
        
        return result;
    }
    
    /*
     * @Description:获取定额子目/清单后指定金额 （根据项目参数内的取费价精度要求)
     */
    public static double getTotalValue( CostItem item, String flag )
    {
        // Used as the precision when the root is not a Project, so no project parameters are
        // consulted.
        int dec = -2;
        
        IBaseItem root = item.getRoot();
        
        if ( root instanceof Project )
        {
            Project project = (Project)root;
            IProjectParam param = project.getProjectParam();
            dec = param.getPrecision(item,"Total");
        }
        
        // Reads the value named by flag from the item's result set and rounds it to the project's
        // "Total" precision.
        double value = ValueSetUtil.getValue(flag,item.getResultValueSet() );
        
        return FuncMath.roundFloatTo( value, dec  );
    }
    
    /*
     * @Description : 根据费用表汇总项的表达式取得分部分项金额
     */
    public static double getSBF(CostTab tab )
    {
        // Each lookup that fails returns 0: no tab or no children, no summary row, no recognised
        // code in its expression, or no row for that code.
        if ( tab == null || !tab.hasChildren() ) return 0;
        
        String code = tab.getSumCode();
        int index = tab.getItemIndexByCode(code);
        if ( index < 0 )  return 0;
        
        // Row found by the tab's sum code must be a FlatCalcCostItem, since the cast is unchecked.
        FlatCalcCostItem totalItem = (FlatCalcCostItem)tab.getItem(index);
        
        String expression = totalItem.getBaseExpression();
        // The first token in the summary row's base expression that belongs to getSBFCodes names
        // the row whose total is returned.
        String sbfCode = analyze( expression ); 
        if ( StringUtil.isStringEmptyOrNull( sbfCode ))  return 0;
        
        index = tab.getItemIndexByCode(sbfCode);
        if ( index < 0 ) return 0;
        
        FlatCalcCostItem sbfItem =(FlatCalcCostItem)tab.getItem(index);
        return sbfItem.getTotal();    
    }
  
    
    /*
     * 从表达式中找出第一个分部分项金额代码
     */
    private static String analyze( String expression )
    {
       // Returns null for an empty or null expression; otherwise walks tokens in order and returns
       // the first one in the code set, so with tokens SBFHJ and SBGZFALL the result is SBFHJ.
       if ( StringUtil.isStringEmptyOrNull(expression) ) return null;
       Set<String> sbCodes = getSBFCodes();
        
        List<String> tokenList = TokenUtil.getTokenList(expression);
        
        for ( String token : tokenList )
        {
            if ( sbCodes.contains(token))  return token;
        }
        
        return null;        
    }
    
    /*
     * 获取所有常用的分部分项金额代码
     */
    public static Set<String> getSBFCodes()
    {
        // Builds a fresh set of three codes on every call.
        return CollectionUtil.createSet( new String [] { "SBFHJ", "FJGSBFHJ", "SBGZFALL" } );      
    }    
    
    /*
     * 带层级分隔的路径  取到 SubProject
     */
    public static String getPosition( CostItem item )
    {
    	// Same as the two-argument form with the item's own name left out.
    	return getPosition( item, false  );
    }
    
    /*
     * 
     * 带层级分隔的路径 最后一级可选
     */
    public static String getPosition( CostItem item, boolean containOwner   )
    {
        // Returns an empty string when the root is not a Project.
        IBaseItem root = item.getRoot();
        
        if ( !(root instanceof Project )) return "";
        
        Project project = (Project)root;
        
        boolean isUnitCost = project.isUnitCost();
        boolean quotaPricingType = project.isQuotaPricingType();
        
        BaseItem current = item;
        StringBuilder sb = new StringBuilder();
        
        // When containOwner is set, the item's own name becomes the last segment; every segment is
        // followed by a backslash, so the result ends with one.
        if (containOwner)
        	sb.insert(0, item.getName() + "\\");
        
        // Each pass prepends the parent's name and moves up. A SubProject parent is still written
        // before the loop stops on the next pass, so for an item under Listing L under SubProject
        // S the result is "S\L\" (or "S\L\item\" with containOwner).
        while ( current != null  )
        {
        	if ( current instanceof SubProject ) break;
        	
            BaseItem parent = (BaseItem) current.getOwner();
            if ( parent == null ) break;
            
            // Items that supply their own level logic choose their parent through getLogicOwner
            // instead of getOwner.
            if (current instanceof IBaseItemLevelProvider){
            	parent = (((IBaseItemLevelProvider)current).getLogicOwner());
            }
            else{
            	// 单位定额,清单计价取到SpecListing时，取  SpecListing的上一级(强制拿取到分部分项)
                if ( !(current instanceof Quota && quotaPricingType) )
                {
                    // Only in unit-cost projects, and not for a Quota under quota pricing, a
                    // SpecListing parent is skipped so the path goes to the SpecListing's owner.
                    if ( isUnitCost )
                    {
                        if ( parent instanceof SpecListing )
                        {
                            parent = (BaseItem)parent.getOwner();
                        }
                    }
                }
            }

            // Under quota pricing a Listing parent is replaced by its logic owner, so Listing
            // levels are not named in the path.
            if ( quotaPricingType && parent instanceof Listing ){
                parent = ((Listing)parent).getLogicOwner();
            }

            // The parent must be a CostItem because of this unchecked cast.
            sb.insert( 0, ((CostItem)parent).getName() +"\\" );
            
            current = parent;
        }
        
        return sb.toString();
   }
    
    /*
     * 单位定额带层级分隔的路径
     * 应该为单位子目路径  单位工程\分部分项\分项工程\子目名称
     */
    private  static String getPositionUnitCost( CostItem item, boolean quotaPricingType, boolean containOwner )
    {
        // Same upward walk as getPosition but with its own level rules; it stops after writing a
        // SubProject parent, and each segment ends with a backslash.
        BaseItem current = item;
        StringBuilder sb = new StringBuilder();
        
        if (containOwner)
        	sb.insert(0, item.getName() + "\\");
        
        while ( current != null  )
        {
        	if ( current instanceof SubProject ) break;
        	
            BaseItem parent = (BaseItem) current.getOwner();
            
            if ( parent == null ) break;
            // Under quota pricing a Listing parent is stepped over without writing its name, and
            // the walk goes on from that Listing.
            if ( quotaPricingType && parent instanceof Listing )
            {
                current = parent;
                continue;
            }

            
            // 取到specList时取 SpecListing的上一级(强制拿取到分部分项)
            if ( parent instanceof SpecListing )
            {
                // A SpecListing parent is replaced by its owner, so that level is never named.
                parent = (BaseItem)parent.getOwner();
            }

           // 取到分项
           if ( parent instanceof GrpListing || parent instanceof StepCost )
           {
               // When the parent is a GrpListing or StepCost and the current item is a Listing
               // with an own Caption, the Caption name is inserted first, so the path reads
               // parent\caption\ and then the lower levels.
               String captionName = getCaptionName(current);
               if ( !StringUtil.isStringEmptyOrNull( captionName) )
               {
                   sb.insert( 0,captionName+"\\" ); 
               }                           
           }                 

           sb.insert( 0, ((CostItem)parent).getName() +"\\" );
            
            current = parent;
        }
        
        return sb.toString();
        
    }    
    
    /**
     * Returns the name of a Listing's own Caption, or null for a non-Listing or a Listing without
     * one.
     */
    private static String getCaptionName( BaseItem baseItem )
    {
        if ( baseItem instanceof Listing )
        {
            Listing listing = (Listing)baseItem;
            Caption caption = listing.getOwnCaption();
            if ( caption != null ){          
                return caption.getName();
            }            
        }
        
        return null;
    }
    
	/**
     * 获取全局控制参数
     * 
     * @param key
     * @param defValue
     * @return
     */
    private static boolean getGlobalParam(String key, boolean defValue) {
        // Boolean read from the shared GlobalParams store, with defValue as fallback; every
        // boolean flag pair below goes through this helper or calls GlobalParams directly.
        return GlobalParams.getParams().getBoolParam(key, defValue);
    }

    public static String getGlobalParam(String key)
    {
       // Raw string property from GlobalParams; callers below supply their own default when it is
       // empty or null.
       return GlobalParams.getParams().getProperty(key);
    }

    /**
     * 设置全局控制参数
     * 
     * @param key
     * @param value
     */
    public static void setGlobalParam(String key, boolean value) {
		// Writes a boolean into the shared GlobalParams store, so the change is seen by every
		// later getter for the same key.
		GlobalParams.getParams().setBoolParam(key, value);
	}

    public static void setGlobalParam(String key, String value)
    {
        GlobalParams.getParams().setProperty(key,value);
    }
    
    /**
     * 是否自动生成补充材料编码
     * 
     * @return
     */
    public static boolean isAutoBCMateCode() {
        // Off by default.
        return getGlobalParam("AUTO_CODE_BCMATE", false);
    }


    /**
     * 设置自动生成补充材料编码
     * 
     * @param value
     */
    public static void setAutoBCMateCode(boolean value) {
        setGlobalParam("AUTO_CODE_BCMATE", value);
    }

    /**
     * 是否自动弹出“换算标准调整维护”
     * 
     * @return
     */
    public static boolean isAutoPopStdAdjust() {
        // On by default.
        return getGlobalParam("AUTO_POPUP_STD_ADJUST", true);
    }

    /**
     * 设置自动弹出“换算标准调整维护”
     * 
     * @param value
     */
    public static void setAutoPopStdAdjust(boolean value) {
        setGlobalParam("AUTO_POPUP_STD_ADJUST", value);
    }

    /**
     * 是否自动弹出相同清单
     * 
     * @return
     */
    public static boolean isAutoPopSameListing() {
        // On by default.
        return getGlobalParam("AUTO_POPUP_SAME_LISTING", true);
    }

    /**
     * 设置自动弹出相同清单
     * 
     * @param value
     */
    public static void setAutoPopSameListing(boolean value) {
        setGlobalParam("AUTO_POPUP_SAME_LISTING", value);
    }
    
    /**
     * 设置报价投标特征值类型
     */
    public static void setQuoteFeatureType(String featureType)
    {
        setGlobalParam("QUOTE_FEATURE_TYPE", featureType);
    }

    /**
     * 获取报价投标特征值类型
     * @return
     */
    public static String getQuoteFeatureType()
    {
        // Falls back to "ASSING" when the property is empty or null.
        String featureType = GlobalParams.getParams().getProperty("QUOTE_FEATURE_TYPE");
        if ( StringUtil.isStringEmptyOrNull(featureType) ){
            featureType = "ASSING";
        }
        
        return featureType;
    }

    /**
     * True only for RCJ types "CB", "CS" and "G"; a null material gives false.
     */
    public static boolean isCompsiteType( Material mate ){
        if ( mate == null ) return false;
        
        String rcjType = mate.getRCJType();
        
        if ( "CB".equals( rcjType ) || "CS".equals( rcjType ) || "G".equals( rcjType ) ){
            return true;
        }
        
        return false;
    }
    
    /**
     * 设置项目已修改标记
     * @param costItem
     */
    public static void setProjectDirty( CostItem costItem )
    {
        // Marks the root Project dirty; a null item or a non-Project root is ignored.
        if ( costItem == null ) return;
        
        IBaseItem root = costItem.getRoot();
        if ( root instanceof Project  ){
            Project project = (Project)root;
            project.setDirty( true );
        }            
    }
    
    /**
     * 是否自动弹出修改清单组价人材机单价对话框
     * @return
     */
    public static boolean isAutoPopModifyQuotaPrice(){
        // On by default.
        return getGlobalParam( "AUTO_POPUP_MODIFY_QUOTA_PRICE", true );
    }
    
    /**
     * 获取修改清单组价人材机单价方式(反算材料费、强制调整等)
     * @return
     */
    public static String getModifyQuotaPriceStyle(){
    	// Reads the property twice; when it is empty or null the fixed Chinese style string is
    	// returned in its place.
    	return StringUtil.isStringEmptyOrNull( getGlobalParam( "MODIFY_QUOTA_PRICE_STYLE" ))?
    			"反算材料费":getGlobalParam("MODIFY_QUOTA_PRICE_STYLE");
    }
    
    /**
     * 设置是否自动弹出修改清单组价人材机单价对话框
     * @param value
     */
    public static void setAutoPopModifyQuotaPrice( boolean value ){
        setGlobalParam( "AUTO_POPUP_MODIFY_QUOTA_PRICE", value );
    }
    
    /**
     * 修改清单组价人材机单价方式
     * @param value
     */
    public static void setModifyQuotaPriceStyle( String value ){
        setGlobalParam( "MODIFY_QUOTA_PRICE_STYLE", value );
    }

	/**
	 * 设置修改含量单价方式是修改项目还是总数
	 * @param value
	 */
	public static void setUserRangeDefine(String key, String value) {
		// Stores under whatever key the caller passes, while getUserRangeDefine reads one fixed
		// key, so the getter sees the value only when that same key is given.
		setGlobalParam( key, value );
	}
	
	/**
     * 获取修改含量单价的应用范围
     * @return
     */
    public static String getUserRangeDefine(){
    	// Falls back to the description of ApplyRange.INQUIRY when the property is empty or null.
    	String val = GlobalParams.getParams().getProperty( "\u4fee\u6539\u542b\u91cf\u5355\u4ef7\u5e94\u7528\u8303\u56f4" );
    	if ( StringUtil.isStringEmptyOrNull( val ) ){
    		return ApplyRange.INQUIRY.getRangeDescription();
    	}
    	
    	return val;
    }
    
    /**
     * 是否自动弹出相似材料选择框
     * @return
     */
    public static boolean isAutoPopSameMate(){
       // Shares its key with setAutoPopSameMate; defaults to true.
       return GlobalParams.getParams().getBoolParam( "\u81ea\u52a8\u5f39\u51fa\u76f8\u4f3c\u6750\u6599\u9009\u62e9\u6846", true );
    }
    
    /**
     * 设置是否弹出相似材料的对话框
     * @param value
     */
    public static void setAutoPopSameMate( boolean value ){
        GlobalParams.getParams().setBoolParam( "\u81ea\u52a8\u5f39\u51fa\u76f8\u4f3c\u6750\u6599\u9009\u62e9\u6846", value );
    }
    
    /**
     * 是否自动弹出修改当前工料机含量应用范围的对话框
     */
    public static boolean isAutoPopMateApply(){
        // Shares its key with setAutoPopMateApply; defaults to true.
        return GlobalParams.getParams().getBoolParam( "\u81ea\u52a8\u5f39\u51fa\u4fee\u6539\u542b\u91cf\u5e94\u7528\u8303\u56f4\u9009\u62e9\u6846", true );
    }
    
    /**
     * 砼强度C20及以上材料水泥种类自动切换为42.5
     * @param value
     */
    public static void setAutoSwitchSNZL( boolean value ){
        // Shares its key with isAutoSwitchSNZL, whose default is true.
        GlobalParams.getParams().setBoolParam("\u783c\u5f3a\u5ea6C20\u53ca\u4ee5\u4e0a\u6750\u6599\u6c34\u6ce5\u79cd\u7c7b\u81ea\u52a8\u5207\u6362\u4e3a42.5",value);
    }
    
    /**
     * 获取是否自动同步清单组价中的补充人材机和辅材工料机价格
     * @return
     */
    public static boolean isAutoSyncBTNATPrice(){
        // On by default.
        return GlobalParams.getParams().getBoolParam( "AUTO_SYNC_BT_AT_PRICE", true );
    }
    
    /**
     * 设置是否自动同步清单组价中的补充人材机和辅材工料机价格
     * @param value
     */
    public static void setAutoSyncBTNATPrice( boolean value ){
    	GlobalParams.getParams().setBoolParam("AUTO_SYNC_BT_AT_PRICE", value);
    }
    
    /**
     * 获取砼强度C20及以上材料水泥种类自动切换为42.5 
     * @return
     */
    public static boolean isAutoSwitchSNZL(){
        // Defaults to true when the key has never been set.
        return GlobalParams.getParams().getBoolParam( "\u783c\u5f3a\u5ea6C20\u53ca\u4ee5\u4e0a\u6750\u6599\u6c34\u6ce5\u79cd\u7c7b\u81ea\u52a8\u5207\u6362\u4e3a42.5", true );
    }
    
    /**
     * 是否自动弹出修改当前工料机含量应用范围的对话框
     * @param value
     */
    public static void setAutoPopMateApply( boolean value  ){
        GlobalParams.getParams().setBoolParam( "\u81ea\u52a8\u5f39\u51fa\u4fee\u6539\u542b\u91cf\u5e94\u7528\u8303\u56f4\u9009\u62e9\u6846", value );
        
    }
    
    /**
     * 是否自动弹出调整取费类别对话框
     * @return
     */
    public static boolean isAutoPopBatchSetQFLB(){
        // Shares its key with setAutoPopBatchSetQFLB; defaults to true.
        return GlobalParams.getParams().getBoolParam( "\u81ea\u52a8\u5f39\u51fa\u8c03\u6574\u53d6\u8d39\u7c7b\u522b\u5bf9\u8bdd\u6846", true );
    }
    
    /**
     * 设置是否自动弹出调整取费类别对话框
     * @param value
     */
    public static void setAutoPopBatchSetQFLB( boolean value ){
        GlobalParams.getParams().setBoolParam( "\u81ea\u52a8\u5f39\u51fa\u8c03\u6574\u53d6\u8d39\u7c7b\u522b\u5bf9\u8bdd\u6846", value );
    }

	/**
	 * 设置投标特征值类型
	 */
	public static void setApplyFeatureType(String featureType)
	{
	    setGlobalParam("APPLY_FEATURE_TYPE", featureType);
	}

	/**
	 * 获取投标特征值类型
	 * @return
	 */
	public static String getApplyFeatureType()
	{
	    // Falls back to "NONE" when the property is empty or null, unlike getQuoteFeatureType,
	    // which falls back to "ASSING".
	    String featureType = GlobalParams.getParams().getProperty("APPLY_FEATURE_TYPE");
	    if ( StringUtil.isStringEmptyOrNull(featureType) ){
	        // NONE 不关联
	        featureType = "NONE";
	    }
	    
	    return featureType;
	}

    /**
     * 获取投标子项的综合合价值
     * @param cItem
     * @return
     */
    public static double getBidCostItemTotal( CostItem cItem ){
        // A non-zero total is returned as is; only a zero total falls through to the ZJHZQY entry.
        double total = cItem.getTotal();
        if ( NumberUtil.doubleIsZero( total ) ){
            ValueSet valueSet = cItem.getResultValueSet();
            // If the result set is null or lacks ZJHZQY, the zero total is returned.
            if ( valueSet != null && valueSet.contains( "ZJHZQY" ) ){
                return valueSet.getValue( "ZJHZQY" );
            }            
        }        
        
        return cItem.getTotal();
    }
    
    /**
     * 获取投标子项的 GFHJ 值，没有时取 GFQYHJ
     * @param cItem
     * @return
     */
    public static double getBidCostItemGFTotal( CostItem cItem ){
        // GFHJ wins when present, otherwise GFQYHJ is read; with no result set the answer is 0.
        ValueSet valueSet = cItem.getResultValueSet();
        if ( valueSet != null ){
            if ( valueSet.contains( "GFHJ" ) ){
                return ValueSetUtil.getValue("GFHJ",valueSet);
            }
            
            return ValueSetUtil.getValue( "GFQYHJ", valueSet );
        }        
        
        return 0;
    }   
    
    
    /**
     * 过滤Remark中特征值String  形如   "@@"
     * @param baseItem
     * @return
     */
    public static String getRemark( BaseItem baseItem ){
        // Null or empty remarks are returned unchanged, as is a remark without "@@".
        String remark = baseItem.getRemark();
        if ( StringUtil.isStringEmptyOrNull( remark ) ){
            return remark;
        }
        
        int indexOf = remark.indexOf("@@");
        if ( indexOf < 0 ){
            return remark;
        }
        
        // Keeps only the text after the first "@@", so "abc@@def" gives "def" and "x@@" gives an
        // empty string.
        return remark.substring(indexOf + 2 );
    }
    
    /**
     * 获取当前对象相对于单位工程节点的相对路径
     * @param item
     * @return
     */
    public static String getRelativePath( BaseItem item ){
        // Returns null for a null item or one with no UnitProject ancestor.
        if ( item == null ){
            return null;
        }
        
        BaseItem unitProject = getUnitProject(item);
        if ( unitProject == null ){
            return null;
        }
        
        List<String> list = new ArrayList<String>();        
        BaseItem position = (BaseItem)item.getOwner();        
        BaseItem target = item;
        
        // Prepends the item's index in each owner while climbing to the unit project, so an item
        // at index 3 under a node at index 1 of the unit project gives "1.3";
        // getItemByRelativePath reads the same form.
        while ( target != unitProject ){
            int index = position.indexOf( target );
            list.add( 0 , String.valueOf( index ) );
            
            target = position;
            position = (BaseItem)position.getOwner();
        }
        
        return StringUtil.join( list, "." );
    }
    
    /**
     * 获取对象所属的单位项目
     * @param item
     * @return
     */
    private static BaseItem getUnitProject( BaseItem item ){
        // Nearest UnitProject ancestor, used as the origin for relative paths.
        return item.getOwnerByClass( UnitProject.class );
    }
    
    /**
     * 根据位置获取对应的子项
     * @param item 
     * @param path
     * @return
     */
    public static CostItem getItemByRelativePath( CostItem item, String path ){
        // Null item or path gives null, as does an item outside any UnitProject.
        if ( item == null || path == null ){
            return null;
        }
        
        BaseItem unitProject = getUnitProject(item);
        if ( unitProject == null ){
            return null;
        }
        
        BaseItem target = unitProject;
        // Paths are dot-separated child indexes from the unit project; a non-numeric segment makes
        // Integer.valueOf throw NumberFormatException.
        String[] indexes = path.split("\\.");
        for ( String sIndex : indexes ){
             target= target.getItem( Integer.valueOf( sIndex  ) );
             // A missing child stops the walk; the null then fails the CostItem check and null is
             // returned.
             if ( target == null ){
                 break;
             }
        }
        
        CostItem source = null;
        if ( target instanceof CostItem ){
            source = (CostItem)target ;
        }
        
        return source;
        
    }
    
    /**
     * 公式带注释
     * @param flag
     */
    public static void setExprRemark( boolean flag ){
        // Shares its key with isExprRemark, whose default is false.
        setGlobalParam( "\u516c\u5f0f\u5e26\u6ce8\u91ca", flag );
    }
    
    /**
     * 是否需要在公式中加注释
     * @return
     */
    public static boolean isExprRemark(  ){
       return getGlobalParam( "\u516c\u5f0f\u5e26\u6ce8\u91ca", false );       
    }

    /**
     * 是否是清单快速录入状态
     * @return
     */
	public static boolean isQuickInput(){
		// On by default.
		return getGlobalParam( "IS_QUICK_LISTING", true );	
	}

    /**
     * 设置清单快速录入状态
     * @param quickInput 是否清单快速录入状态
     */
	public static void setQuickInput( boolean quickInput ){
		setGlobalParam( "IS_QUICK_LISTING", quickInput );	
	}

    /**
     * 修改清单、定额的含量允许汇总修改定额含量
     * @return
     */
    public static boolean isAllowAdjustQtyByRatio(){
		// On by default.
		return getGlobalParam( "ADJUST_QTY_BY_RATIO", true );	
	}

    /**
     * 设置修改清单、定额的含量允许汇总修改定额含量
     * @param flag 是否允许汇总修改
     */
	public static void setAllowAdjustQtyByRatio( boolean flag ){
		setGlobalParam( "ADJUST_QTY_BY_RATIO", flag );	
	}

    /**
     * 投标修改同一清单下不同单位的定额时，分项工程量是否按比例调整
     * @return
     */
	public static boolean isAdjDifUnitQuotaQty(){
		// With no stored value this follows the current ADJUST_QTY_BY_RATIO setting, so it stays
		// in step with that flag until set on its own.
		return getGlobalParam( "ADJUST_DIF_UNIT_QUOTA_QTY", isAllowAdjustQtyByRatio() );	
	}

    /**
     * 设置投标修改同一清单下不同单位的定额时，分项工程量是否按比例调整
     * @param value
     */
	public static void setAdjDifUnitQuotaQty( boolean value ){
		setGlobalParam( "ADJUST_DIF_UNIT_QUOTA_QTY", value );	
	}

    /**
     * 是否重命名为模板分部分项或者整个单位工程名称
     * @return
     */
	public static boolean isRenameSB(){
		// On by default.
		return getGlobalParam( "IS_RENAME_SB", true );
	}

    /**
     * 设置是否重命名为模板分部分项或者整个单位工程名称
     * @param value
     */
	public static void setRenameSB( boolean value ){
		setGlobalParam( "IS_RENAME_SB", value );
	}

    /**
     * 是否同步单位工程的单位到模板工程
     * @return
     */
	public static boolean isSyncSBUnit(){
		// Off by default.
		return getGlobalParam( "AUTO_SYNC_SB_UNIT", false );
	}

    /**
     * 设置是否同步单位工程的单位到模板工程
     * @param value
     */
	public static void setSyncSBUnit( boolean value ){
		setGlobalParam( "AUTO_SYNC_SB_UNIT", value );
	}

    /**
     * 是否重命名为模板分部分项或者整个单位工程名称
     * @return
     */
	public static boolean isRenameZC(){
		// On by default; uses a separate key from isRenameSB.
		return getGlobalParam( "IS_RENAME_ZC", true );
	}

    /**
     * 设置是否重命名为模板分部分项或者整个单位工程名称
     * @param value
     */
	public static void setRenameZC( boolean value ){
		setGlobalParam( "IS_RENAME_ZC", value );
	}

    /**
     * 是否同步单位工程的单位到模板工程
     * @return
     */
	public static boolean isSyncZCUnit(){
		// Off by default; uses a separate key from isSyncSBUnit.
		return getGlobalParam( "AUTO_SYNC_ZC_UNIT", false );
	}

    /**
     * 设置是否同步单位工程的单位到模板工程
     * @param value
     */
	public static void setSyncZCUnit( boolean value ){
		setGlobalParam( "AUTO_SYNC_ZC_UNIT", value );
	}
    /* 自动录入清单编码
     * 
     */
    public static boolean isAutoListingCode(){
    	// On by default.
    	return getGlobalParam( "IS_GEN_LISTINGCODE", true );
    }

	/**
	 * 根据是否自动录入而设置 自动录入清单编码
	 */
	public static void setAutoListingCode(boolean autoListingCode) {
		setGlobalParam("IS_GEN_LISTINGCODE", autoListingCode);
	}
	
	/*
	 * 清易达 清单中的子项判断单位是否相同
	 */
	public static void setQdlWithSameUnit( boolean value  )
	{
		setGlobalParam("QDL_WITH_SAME_UNIT", value);
	}

    /**
     * 清易达 清单中的子项判断单位是否相同
     * @return
     */
	public static boolean isQdlWithSameUnit(){
		// On by default, while the QDZ and NONE variants below are off by default.
		return getGlobalParam("QDL_WITH_SAME_UNIT", true);
	}

	/**
	 * 清易达中  清单和清单子项是否做单位判断相同
	 * @param value
	 */
	public static void setQdzWithSameUnit(boolean value)
	{
		setGlobalParam("QDZ_WITH_SAME_UNIT", value);
	}

	/**
	 * 清易达中  清单和清单子项是否做单位判断相同
	 * @return
	 */
	public static boolean isQdzWithSameUnit()
	{
		return getGlobalParam("QDZ_WITH_SAME_UNIT", false);
	}

	/**
	 * 不判断单位时不弹出提示的控制
	 * @param value
	 */
	public static void setNoneWithSameUnit(boolean value)
	{
		setGlobalParam("NONE_WITH_SAME_UNIT", value);
	}

	/**
	 * 不判断单位时不弹出提示的控制
	 * @return
	 */
	public static boolean isNoneWithSameUnit()
	{
		return getGlobalParam("NONE_WITH_SAME_UNIT", false);
	}
	
	
	/**
	 * 格式化显示数字
	 * @param number
	 * @return
	 */
    public static String formatNum2String(Number number ){
    	// A null number gives an empty string; anything else uses the shared five-fraction-digit
    	// HALF_UP format.
    	if ( number != null ){
    		return decimalFormat.format(number);
    	}
    	
    	return "";
    }
    
    /**
     * 当前项目是否做安全文明施工费
     * @param costItem
     * @return
     */
    public static boolean hasAQWMSGF( CostItem costItem )
    {
    	// False for a null item, a non-Project root or a project without a policy executor.
    	if ( costItem == null ) return false;
    	
    	IBaseItem root = costItem.getRoot();
    	
    	if ( root instanceof Project )
    	{
    		Project project = (Project)root;
    		PolicyExecutor executor = project.getExecutor();
    		if ( executor == null ) return false;
    		
    		return executor.hasAQWMSGF();
    	}
    	
    	return false;
    }

    /**
     * 获取所属单位工程的构件费用表
     * @param costItem
     * @return 构件费用表
     */
    public static CostTab getGJQuotaCostTab( CostItem costItem ){
        // Null when there is no item or no UnitProject ancestor; otherwise that unit project's
        // component cost tab.
        if ( costItem == null ) return null;
        
        UnitProject owner = costItem.getOwnerByClass( UnitProject.class );
        if ( owner == null ) return null;
        
        return owner.getComponentCostTab();
    }
    
	public static boolean getScrollStatus() {
		// Off by default.
		return getGlobalParam("SCROLL_CHANGE_FOCUCE", false);
	}

	public static void setScrollStatus(boolean status) {
		setGlobalParam("SCROLL_CHANGE_FOCUCE", status);
	}
	// 按项目精度处理 FBJHJ，审核时同时处理送审结果
	public static void procFBJHJ(CostItem item)
	{
		
        // The item must not be null; a non-Project root leaves everything unchanged.
        IBaseItem root = item.getRoot();
        if ( !(root instanceof Project) ) return;
        
        Project project = (Project)root;
        
        IProjectParam projectParam = project.getProjectParam();
        
        // The project precision and the audit precision are read separately, and each is used for
        // its own result set.
        int prec = projectParam.getPrecision(item,"Total");
        
        int auditPrec = projectParam.getAuditPrecision(item,"Total");
        
        // The item's FBJHJ is rounded only when present; a missing value is not created.
        Double fbjTotal = item.getValueByName("FBJHJ");
        if ( fbjTotal != null )
        {
            item.getResultValueSet().setValue("FBJHJ", FuncMath.roundFloatTo(fbjTotal,prec));
        }
        
        // Outside auditing only the item's own value is rounded.
        if ( !project.isInAuditing() ) //不是审核-返回
        {
            return;
        }
        
        IAudit audit = project.getAudit();
        if ( !(audit instanceof BaseAudit) ) {
            return; // 不是审核的结果类型则不处理
        }
        
        BaseAudit prjAudit = (BaseAudit)audit;
        // Rounds the audit result's FBJHJ with roundFloatTo2 and the audit precision, then writes
        // it back to the same result set.
        double sqFBJ = FuncMath.roundFloatTo2(ValueSetUtil.getValue("FBJHJ",prjAudit.getResultValueSet() ),auditPrec);
        prjAudit.getResultValueSet().setValue("FBJHJ", sqFBJ );
        
    }
	
	/**
	 * 是否为清单特征值计算
	 * @param costItem
	 * @return
	 */
	public static boolean isSListingCalcType( BaseItem costItem )
	{
		// The item must not be null; a non-Project root gives false.
		IBaseItem root = costItem.getRoot();
        if ( !(root instanceof Project) ) return false;
        
        Project project = (Project)root;
        return project.isSListingCalcType();
	}
	
    /**
     * 父级是否为 ZD 子项
     * 
     * @param costItem 子项
     * @return
     */
    public static boolean parentIsZD(BaseItem costItem) {
        // False when there is no owner; otherwise the owner's ZD flag decides.
        BaseItem owner = (BaseItem) costItem.getOwner();

        if (owner == null) {
            return false;
        }

        return owner.isZDItem();
    }

	/**
	 * 利用缓存 split
	 * @param sumCode
	 * @return
	 */
	public static String[] getSumCodeSplits( String sumCode )
	{
		// Null input gives null; otherwise the split is cached per distinct sumCode string.
		if ( sumCode == null ) return null;
		
		String[] codes = sumCodeSplitCache.get( sumCode );
		if ( codes == null )
		{
			// Split on commas with String.split, so "A,B,C" gives three codes and trailing empty
			// pieces are dropped.
			codes =  sumCode.split(",");
			sumCodeSplitCache.put( sumCode, codes );
		}
		
		// Callers get the cached array itself, so changing its elements changes what later calls
		// with the same code return.
		return codes;
	}

}
