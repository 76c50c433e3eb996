package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @描述：清单项级别管理接口
 */

public interface IListingService {
	/**
	 * Each constant holds three strings. The key is matched by getListingDBByDef, the display name
	 * by getListingDBByName, and the list type is shared: LISTING13 and GBLISTING13 both carry
	 * "GB50500-2013清单". Names must stay distinct, because lookup by name returns the first match.
	 */
	public enum ListingDBDef {
	    LISTING13("LISTING13","GB50500-2013清单(17福建版)","GB50500-2013清单"),
	    GBLISTING13("GBLISTING13","GB50500-2013清单","GB50500-2013清单"),
	    LISTING08("LISTING08","GB50500-2008清单","清单2008"),
	    SLLISTING20("SLLISTING20", "福建省模拟清单2020", "模拟清单2020");

	    ListingDBDef(String listingDBDef, String name, String listType) {
	        this.listingDBDef = listingDBDef;
	        this.name = name;
	        this.listType = listType;
	    }

	    // 当前使用的清单库定义
	    private String listingDBDef;
	    // 供界面显示的名称
	    private String name;
	    // 当前使用的清单库的类型（定额库关联的清单库类型）
	    private String listType;
	    
	    /**
	     * A static per-project registry keyed by prjUUID, shared by all projects in the JVM.
	     * Entries stay until overwritten, since no method here removes them.
	     */
	    private static Map<String, ListingDBDef> listingDBUsage;

	    public String getListingDBDef() {
	        return listingDBDef;
	    }

	    public String getName() {
	        return name;
	    }

	    public String getListType() {
	        return listType;
	    }
	    
	    /**
	     * 获取项目与清单库的对应关系（首次调用时创建）
	     * @return
	     */
	    public static Map<String, ListingDBDef> getListingDBMap() {
	        // Created on first access, so getListingDBMap never returns null.
	        if (listingDBUsage == null) {
	            listingDBUsage = new HashMap<>();
	        }
	        return listingDBUsage;
	    }
	    
	    /**
	     * 拿到某个项目中使用的清单库
	     * @param prjUUID
	     * @return
	     */
	    public static ListingDBDef getListingDB(String prjUUID) {
	        // Returns null for a project never registered. Unlike the by-def and by-name lookups,
	        // there is no LISTING08 fallback here.
	        return getListingDBMap().get(prjUUID);
	    }
	    
	    /**
	     * 存在用哪个版本的清单
	     * @param prjUUID
	     * @param listingDB
	     */
	    public static void setListingDB(String prjUUID, ListingDBDef listingDB) {
	        // Replaces any earlier choice for the same project.
	        getListingDBMap().put(prjUUID, listingDB);
	    }
	    
	    /**
	     * 存在用哪个版本的清单
	     * @param prjUUID
	     * @param listingName
	     */
	    public static void setListingDB(String prjUUID, String listingName) {
	        // An unknown or null name does not fail: it maps to LISTING08, so the project is
	        // registered with the 2008 library without notice.
	        ListingDBDef listingDBByName = getListingDBByName(listingName);
	        setListingDB(prjUUID, listingDBByName);
	    }
	    
	    /**
         * 获取所有的清单库名称
         * @return
         */
	    public static List<String> getListingDBName() {
	        List<String> result = new ArrayList<>();
	        // Names come out in declaration order, so reordering the constants reorders this list.
	        for (int i = 0; i < ListingDBDef.values().length; i++) {
	           result.add(ListingDBDef.values()[i].getName());
	        }
	        return result;
	    }
	    
	    /**
	     * 通过清单库枚举类型找到对应的清单类型
	     * @param def
	     * @return
	     */
	    public static String getListTypeByDef(String def) {
	        ListingDBDef db = null;
	        for (ListingDBDef listingDBType : ListingDBDef.values()) {
	            // A null def never matches, because equals on the non-null key returns false.
	            if (listingDBType.getListingDBDef().equals(def)) {
	                db = listingDBType;
	                break;
                }
            }
	        // Falls back so the result is never null; for example, "XYZ" yields "清单2008".
	        if (db == null) {
	            db = LISTING08;
            }
	        return db.getListType();
	    }
	    
	    /**
	     * 通过枚举获取对应的名称
	     * @param listingDBDef
	     * @return
	     */
	    public static String getListingDBNameByDef(String listingDBDef) {
	        // Cannot throw on an unknown def, because getListingDBByDef always returns a constant.
	        return getListingDBByDef(listingDBDef).getName();
	    }
	    
	    /**
	     * 通过枚举获取对应的枚举对象
	     * @param listingDBDef
	     * @return
	     */
	    public static ListingDBDef getListingDBByDef(String listingDBDef) {
            // 默认2008；
            if (StringUtil.isStringEmptyOrNull(listingDBDef)) {
                return LISTING08;
            }
            // The match is exact and case-sensitive; "listing13" falls through to LISTING08.
            for (ListingDBDef listingDBType : ListingDBDef.values()) {
                if (listingDBType.getListingDBDef().equals(listingDBDef)) {
                    return listingDBType;
                }
            }
            return LISTING08;
        }
	    
        /**
         * An unknown name yields "LISTING08", not null.
         */
        public static String getListingDBDefByName(String name) {
            return getListingDBByName(name).getListingDBDef();
        }
        
	    /**
	     * 通过名称获取对应的枚举对象
	     * @param name
	     * @return
	     */
	    private static ListingDBDef getListingDBByName(String name) {
	        // Compares the display name only, never the key or the list type.
	        for (ListingDBDef listingDBType : ListingDBDef.values()) {
	            if (listingDBType.getName().equals(name)) {
	                return listingDBType;
	            }
	        }
	        return LISTING08;
	    }
	}

    /**
     * @功能 读取一级目录
     * @param prjUUID （工程号码）
     * @param listingCode （清单编码）
     * @return 一级树
     */
    List<Chapter> queryChapters(String prjUUID, String listingCode);

    /**
     * @功能 单独读取一条树的信息
     * @param prjUUID （项目编号）
     * @param chapterCode （章节编码）
     * @return 具体的树数据
     */
    Chapter queryChapter(String prjUUID, String chapterCode);

    /**
     * @功能 读取清单项
     * @param prjUUID （工程号码）
     * @param listingCode （chapter的code）
     * @param requestPage
     * @return
     */
    IResponseDataNPage queryList(String prjUUID, String listingCode,
            IRequestPage requestPage);

    /**
     * @功能 读取清单项明细
     * @param prjUUID ：项目号码
     * @param listingCode ：清单项编码
     * @return
     */
    ListingDataModel queryListingDetail(String prjUUID, String listingCode);

    /**
     * @功能 快速检索查询清单
     * @param prjUUID
     * @param codeWord 检索词
     * @return 条件匹配的结果
     */
    IResponseDataNPage quickQuery(String prjUUID, String codeWord,
            IRequestPage requestPage);

    /**
     * @功能 全文检索查询清单项
     * @param prjUUID
     *            项目工程的UUID
     * @param codeWord
     *            检索词条
     * @param fieblType
     *            查找的字段类型（名称、特征描述、配合物）
     * @param requestPage
     *            页面返回信息
     * @return 条件匹配成功的结果
     */
    IResponseDataNPage queryByAllField(String prjUUID, String codeWord,
            int fieblType, IRequestPage requestPage);

    /**
     * 
     * @param prjUUID
     * @param codeWord
     * @param sourceField
     * @param fieblType
     * @param requestPage
     * @return
     */
    IResponseDataNPage queryBySingleField(String prjUUID, String codeWord,
            String sourceField, int fieblType, IRequestPage requestPage);

    /**
     * @功能：删除清单及其子项
     * @param prjUUID
     * @param listingCode
     *            （清单项的编码）
     */
    void removeListing(String prjUUID, String listingCode);

    /**
     * 
     * @功能：通过列表页的填写，编辑保存清单项
     * @param prjUUID
     * @param listingModel
     * @param isNew
     */
    void saveListing(String prjUUID, ListingDataModel listingModel, boolean isNew);

    /**
     * @功能 清单项原始定额计量规则
     * @param prjUUID
     * @param resourceID
     * @return
     */
    String getMeasureRuleName(String prjUUID, String resourceID);

    /**
     * @功能 获取清单项所关联的构建特征数据
     * @param prjUUID
     * @param resourceID
     * @return
     */
    List<CharacterDataModel> getCharacterData(String prjUUID, String resourceID);

    /**
     * @功能 获取所有清单项关联的构建特征数据
     * @param prjUUID
     * @return
     */
    List<ListCharacterDataModel> getCharacterData(String prjUUID);

    /**
     * @功能 获取清单项特征描述选项数据
     * @param prjUUID
     * @param characterID
     * @return
     */
    List<String> getCharaterOptions(String prjUUID, int characterID);

    /**
     * @功能 定位清单项所在页数
     * @param prjUUID
     * @param listingCode
     * @param codeWord
     * @return
     */
    int queryLocation(String prjUUID, String listingCode, String codeWord);

    /**
     * @功能 根据编码获取章节信息
     * @param prjUUID
     * @param Chapter
     * @return
     */
    Chapter getChapterByCode(String prjUUID, String Chapter);

}
