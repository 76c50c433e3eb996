/*
 * Converts material supplier kinds (MateProvider values) to display names, one-letter codes and
 * sort ranks, and converts those back to supplier kinds. Each conversion picks one of two sets of
 * parallel tables using the project's boolean parameter "GD_MATE_PROVIDER". The extended set holds
 * four entries and the plain set holds two. A null param is handled as if the flag were off by
 * every param-taking method except getShowMatePrivider. Material-based overloads find the project
 * by going from the material to its owning MaterialList and then to that list's owner. When that
 * chain does not reach a Project, they use the plain tables or the enum's own getName().
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Map;

/**
 * 材料供应商工具类
 */
public class MateProviderUtil {
    
    /**
     * 甲供供应商名字
     */
    public static final String[] GD_SHOW_MATE_PRIVIDER = new String[] {
            "\u7532\u4f9b(\u8d22\u653f)",
            "\u7532\u4f9b(\u53d1\u5305\u4eba)",
            "\u4e59\u4f9b",
            "\u7532\u63a7\u4e59\u4f9b"
    };
    /**
     * 甲供供应商
     */
    public static final MateProvider[] GD_MATE_PRIVIDER = new MateProvider[] {
            MateProvider.PARTY_A,
            MateProvider.PARTY_C,
            MateProvider.PARTY_B,
            MateProvider.PARTY_D
    };
    /**
     * 供应商名字
     */
    public static final String[] SHOW_MATE_PRIVIDER = new String[] {
        "\u7532\u65b9",
        "\u4e59\u65b9",
    };
    /**
     * 供应商
     */
    public static final MateProvider[] MATE_PRIVIDER = new MateProvider[] {
            MateProvider.PARTY_A,
            MateProvider.PARTY_B,
    };
    
    /**
     * 甲供简称
     */
    public static final String[] GD_MATE_SIMPLE_PRIVIDER = new String[] {
            "A",
            "C",
            "B",
            "D"
    };
    /**
     * 简称
     */
    public static final String[] MATE_SIMPLE_PRIVIDER = new String[] {
            "A",
            "B",
    };
    
    
    /**
     * 供应商名字(启用甲供时使用甲供名字)
     * @param param
     * @return
     */
    public static String[] getShowMatePrivider(IProjectParam param) {
        // Unlike the other param-taking methods, this one does not guard against a null param. It
        // returns the shared static array itself, so a caller that writes into it changes the
        // names for every later call.
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            return GD_SHOW_MATE_PRIVIDER;
        }
        return SHOW_MATE_PRIVIDER;
    }
    
    /**
     * 获取供应商
     * @param param
     * @return
     */
    public static Tuples<String, MateProvider> getMateProvider(IProjectParam param) {
        // A null param yields the two-entry list built from the plain tables, the same result as a
        // project with the flag off.
        Tuples<String, MateProvider> tuples = Tuples.create();
        if (param == null) {
            getMateProvider(tuples);
            return tuples;
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            getGDMateProvider(tuples);
            return tuples;
        }
        getMateProvider(tuples);
        return tuples;
    }

    /**
     * 获取甲供的供应商
     * @param tuples
     */
    private static void getGDMateProvider(Tuples<String, MateProvider> tuples) {
        // The name and provider arrays are read at the same index, so they must keep equal length
        // and matching order. For example, index 1 pairs the second extended name with PARTY_C.
        for (int i = 0; i < GD_SHOW_MATE_PRIVIDER.length; i++) {
            String name = GD_SHOW_MATE_PRIVIDER[i];
            MateProvider prov = GD_MATE_PRIVIDER[i];
            tuples.add(name, prov);
        }
    }

    /**
     * 获取非甲供的供应商
     * @param tuples
     */
    private static void getMateProvider(Tuples<String, MateProvider> tuples) {
        // Pairs the two plain names with PARTY_A and PARTY_B by index, in that order.
        for (int i = 0; i < SHOW_MATE_PRIVIDER.length; i++) {
            String name = SHOW_MATE_PRIVIDER[i];
            MateProvider prov = MATE_PRIVIDER[i];
            tuples.add(name, prov);
        }
    }
    
    /**
     * 获取供应商名字
     */
    public static String getMateProviderName(IProjectParam param, MateProvider provider) {
        // provider must be non-null, because every path except the two flag-on matches calls
        // provider.getName().
        if (param == null) {
            return provider.getName();
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            // With the flag on, only PARTY_A and PARTY_B are renamed, using literals identical to
            // entries 0 and 2 of GD_SHOW_MATE_PRIVIDER. PARTY_C, PARTY_D and any other value keep
            // the enum's getName(), not their extended table name.
            if (provider == MateProvider.PARTY_A) {
                return "\u7532\u4f9b(\u8d22\u653f)";
            }
            if (provider == MateProvider.PARTY_B) {
                return "\u4e59\u4f9b";
            }
            return provider.getName();
        }
        return provider.getName();
    }
    
    /**
     * 获取材料供应商名字
     * @param mate 材料
     * @return
     */
    public static String getMateProviderName(Material mate) {
        // A material without a provider yields null, and mate itself must be non-null.
        MateProvider mateProv = mate.getMateProv();
        if (mateProv == null) {
            return null;
        }
        IBaseItem owner = mate.getOwner();
        // The project is two levels up. The material's owner must be a MaterialList, and that
        // list's owner must be a Project. If either check fails, the enum name is returned, just
        // as when the flag is off.
        if (!(owner instanceof MaterialList)) {
            return mateProv.getName();
        }
        
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return getMateProviderName(projectParam, mateProv);
        }
        
        return mateProv.getName();
    }
    
    /**
     * 获取材料供应商名字
     * @param mate 材料
     * @param mateProv 供应商
     * @return 
     */
    public static String getMateProviderName(Material mate, MateProvider mateProv) {
        // Works like the single-argument overload but names a supplied provider, such as one not
        // yet set on the material. Here mate is only used to locate the project.
        if (mateProv == null) {
            return null;
        }
        IBaseItem owner = mate.getOwner();
        if (!(owner instanceof MaterialList)) {
            return mateProv.getName();
        }
        
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return getMateProviderName(projectParam, mateProv);
        }
        
        return mateProv.getName();
    }
    
    /**
     * 通过材料的供应商ProviderName获取供应商
     * @param mate
     * @param providerName
     * @return
     */
    public static MateProvider getMateProvider(Material mate, String providerName) {
        // An empty or null name yields null before any owner lookup.
        if (StringUtil.isStringEmptyOrNull(providerName)) {
            return null;
        }
        IBaseItem owner = mate.getOwner();
        if (!(owner instanceof MaterialList)) {
            // Without a project, the name is matched against the enum's own getName() values,
            // which need not equal the display table names.
            return getMateProvider(providerName);
        }
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return getMateProvider(projectParam, providerName);
        }
        return getMateProvider(providerName);
    }
    
    /**
     * 通过材料的供应商ProviderName获取供应商
     * @param param
     * @param providerName
     * @return
     */
    public static MateProvider getMateProvider(IProjectParam param, String providerName) {
        if (param == null) {
            return getMateProvider(providerName);
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            // The display name at index i maps back to the provider at the same index, so with the
            // flag on the third extended name returns PARTY_B. A name from the inactive table set
            // finds no match.
            for (int i = 0; i < GD_SHOW_MATE_PRIVIDER.length; i++) {
                String name = GD_SHOW_MATE_PRIVIDER[i];
                if (StringUtil.sameStr(name, providerName)) {
                    return GD_MATE_PRIVIDER[i];
                }
            }
        } else {
            for (int i = 0; i < SHOW_MATE_PRIVIDER.length; i++) {
                String name = SHOW_MATE_PRIVIDER[i];
                if (StringUtil.sameStr(name, providerName)) {
                    return MATE_PRIVIDER[i];
                }
            }
        }
        // A name absent from the active table yields null.
        return null;
    }

    /**
     * 通过材料的供应商ProviderName获取供应商（非甲供使用）
     * @param providerName
     * @return
     */
    private static MateProvider getMateProvider(String providerName) {
        // equalsIgnoreCase returns false for a null argument, so a null name reaches the final
        // return of null.
        for (MateProvider mateProv : MateProvider.values()) {
            if (mateProv.getName().equalsIgnoreCase(providerName)) {
                return mateProv;
            }
        }
        return null;
    }
    
    /**
     * 校验材料供应商名字
     * @param mate
     * @param providerName
     * @return
     */
    public static boolean checkProviderName(Material mate, String providerName) {
        // Follows the same owner chain and table choice as getMateProvider(Material, String) but
        // reports only whether a match exists. Empty or null names are rejected.
        if (StringUtil.isStringEmptyOrNull(providerName)) {
            return false;
        }
        IBaseItem owner = mate.getOwner();
        if (!(owner instanceof MaterialList)) {
            return checkProviderName(providerName);
        }
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return checkProviderName(projectParam, providerName);
        }
        return checkProviderName(providerName);
    }

    /**
     * 校验材料供应商
     * @param providerName
     * @return
     */
    private static boolean checkProviderName(String providerName) {
        // Returns true only when some enum getName() equals the name, ignoring case.
        for (MateProvider mateProv : MateProvider.values()) {
            if (mateProv.getName().equalsIgnoreCase(providerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验材料供应商名字（甲供材料校验）
     * @param param
     * @param providerName
     * @return
     */
    private static boolean checkProviderName(IProjectParam param, String providerName) {
        if (param == null) {
            return checkProviderName(providerName);
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            // Uses the same table choice and comparison as getMateProvider(IProjectParam, String),
            // so a name accepted here resolves to a provider there with the same param.
            for (String name : GD_SHOW_MATE_PRIVIDER) {
                if (StringUtil.sameStr(name, providerName)) {
                    return true;
                }
            }
        } else {
            for (String name : SHOW_MATE_PRIVIDER) {
                if (StringUtil.sameStr(name, providerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * 获取供应商以及它们的顺序
     * @param mate
     * @return
     */
    public static Map<String, Integer> getMateProviderCompare(Material mate) {
        // A new map is built on every call, so callers may modify it without affecting other
        // calls.
        IBaseItem owner = mate.getOwner();
        Map<String, Integer> providerMap = new HashMap<String, Integer>();
        if (!(owner instanceof MaterialList)) {
            getMateProviderCompare(providerMap);
            return providerMap;
        }
        
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            getMateProviderCompare(projectParam, providerMap);
            return providerMap;
        }
        getMateProviderCompare(providerMap);
        return providerMap;
    }
    
    /**
     * 顺序（非甲供）
     * @param providerMap
     */
    private static void getMateProviderCompare(Map<String, Integer> providerMap) {
        // Ranks are 1-based table positions, so the first plain name maps to 1 and the second to
        // 2.
        for (int i = 0; i < SHOW_MATE_PRIVIDER.length; i++) {
            providerMap.put(SHOW_MATE_PRIVIDER[i], i + 1);
        }
    }
    
    /**
     * 顺序（设置甲供使用）
     * @param param
     * @param providerMap
     */
    private static void getMateProviderCompare(IProjectParam param, Map<String, Integer> providerMap) {
        if (param == null) {
            getMateProviderCompare(providerMap);
            return;
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            // With the flag on, the four extended names rank 1 to 4 in the order PARTY_A, PARTY_C,
            // PARTY_B, PARTY_D, so PARTY_C sorts before PARTY_B. Names outside the active table
            // get no entry, so a map lookup for them returns null.
            for (int i = 0; i < GD_SHOW_MATE_PRIVIDER.length; i++) {
                providerMap.put(GD_SHOW_MATE_PRIVIDER[i], i + 1);
            }
        } else {
            getMateProviderCompare(providerMap);
        }
    }

    /**
     * 获取供应商简称
     */
    public static String getMateSimpleProviderName(IProjectParam param, MateProvider provider) {
        // An unknown or null provider yields "" when the flag is off or param is null, but null
        // when the flag is on, so callers must handle both.
        if (param == null) {
            return getMateSimpleProviderName(provider);
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            return getAllMateSimpleProviderName(provider);
        }
        return getMateSimpleProviderName(provider);
    }
    
    /**
     * 获取供应商简称（不管是否甲供都获取甲供的简称）
     */
    public static String getAllMateSimpleProviderName(MateProvider provider) {
        // Searches the extended table whatever the flag says. For example, PARTY_C is found at
        // index 1 and yields "C".
        if (provider == null) {
            return null;
        }
        for (int i = 0; i < GD_MATE_PRIVIDER.length; i++) {
            MateProvider mateProvider = GD_MATE_PRIVIDER[i];
            if (provider == mateProvider) {
                return GD_MATE_SIMPLE_PRIVIDER[i];
            }
        }
        return null;
    }
    
    /**
     * 获取供应商简称（非甲供）
     */
    private static String getMateSimpleProviderName(MateProvider provider) {
        // Only PARTY_A and PARTY_B have plain codes. PARTY_C, PARTY_D and null all fall through to
        // "".
        for (int i = 0; i < MATE_PRIVIDER.length; i++) {
            MateProvider mateProvider = MATE_PRIVIDER[i];
            if (provider == mateProvider) {
                return MATE_SIMPLE_PRIVIDER[i];
            }
        }
        return "";
    }

    /**
     * 获取供应商简称
     */
    public static String getMateSimpleProviderName(Material mate) {
        MateProvider mateProv = mate.getMateProv();
         // A material without a provider yields "" here, whereas getMateProviderName(Material)
         // yields null in the same case.
         if (mateProv == null) {
             return "";
        }
        IBaseItem owner = mate.getOwner();
        if (!(owner instanceof MaterialList)) {
            return getMateSimpleProviderName(mateProv);
        }
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return getMateSimpleProviderName(projectParam, mateProv);
        }
        return getMateSimpleProviderName(mateProv);
    }
    
    /**
     * 通过供应商简称反向获取供应商
     */
    public static MateProvider getMateProviderBySimpleName(Material mate, String simpleName) {
        // An empty or null code yields null. Otherwise the project is resolved through the same
        // two-level owner chain as the other Material overloads.
        if (StringUtil.isStringEmptyOrNull(simpleName)) {
            return null;
        }
        IBaseItem owner = mate.getOwner();
        if (!(owner instanceof MaterialList)) {
            return getMateProviderBySimpleName(simpleName);
        }
        MaterialList mateList = (MaterialList) owner;
        IBaseItem root = mateList.getOwner();
        if (root instanceof Project) {
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            return getMateProviderBySimpleName(projectParam, simpleName);
        }
        return getMateProviderBySimpleName(simpleName);
    }
    

    /**
     * 通过供应商简称反向获取供应商提供者
     */
    public static MateProvider getMateProviderBySimpleName(IProjectParam param, String simpleName) {
        if (param == null) {
            return getMateProviderBySimpleName(simpleName);
        }
        boolean isGDMateProvider = param.getBoolParam("GD_MATE_PROVIDER");
        if (isGDMateProvider) {
            // With the flag on, all four codes resolve. With the flag off or a null param, only
            // "A" and "B" resolve.
            return getAllMateProviderBySimpleName(simpleName);
        }
        return getMateProviderBySimpleName(simpleName);
    }
    
    /**
     * 通过供应商简称反向获取供应商信息
     */
    public static MateProvider getAllMateProviderBySimpleName(String simpleName) {
        if (StringUtil.isStringEmptyOrNull(simpleName)) {
            return null;
        }
        // For example, "D" matches index 3 and returns PARTY_D.
        for (int i = 0; i < GD_MATE_SIMPLE_PRIVIDER.length; i++) {
            String name = GD_MATE_SIMPLE_PRIVIDER[i];
            if (StringUtil.sameStr(name, simpleName)) {
                return GD_MATE_PRIVIDER[i];
            }
        }
        return null;
    }
    
    /**
     * 通过供应商简称反向获取供应商信息
     */
    private static MateProvider getMateProviderBySimpleName(String simpleName) {
        if (StringUtil.isStringEmptyOrNull(simpleName)) {
            return null;
        }
        // For example, "C" has no entry in the plain table, so it returns null.
        for (int i = 0; i < MATE_SIMPLE_PRIVIDER.length; i++) {
            String name = MATE_SIMPLE_PRIVIDER[i];
            if (StringUtil.sameStr(name, simpleName)) {
                return MATE_PRIVIDER[i];
            }
        }
        return null;
    }
}
