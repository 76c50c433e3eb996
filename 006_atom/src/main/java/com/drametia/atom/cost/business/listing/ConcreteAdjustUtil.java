/*
 * Recognizes concrete quotas and materials and supports adjusting them, working mostly on material
 * ctype strings made of a version prefix, a colon and comma-separated type segments. For each
 * MateDest source key, a lazily built option tree of every material ctype lets callers walk
 * segments level by level and rebuild a ctype from the chosen options. Regex helpers pull the
 * strength (C30) and stone grade (S20, L31.5) out of ctypes and quota names and use them to
 * rewrite a quota's concrete description. Quota-level checks decide whether a quota can be
 * adjusted, whether it carries the on-site or pre-mixed concrete fee items, and whether a material
 * swap removes them.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.rule.Range;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 混凝土调整费相关
 * 
 *
 */
public class ConcreteAdjustUtil {

    /**
     * Stone grade: one of s, S, l or L, then two digits and an optional ".5", so it matches "S20"
     * or "L31.5"; the pattern is not anchored, so find() locates it anywhere in a ctype.
     */
    private static final String SLS_REG = "[s|S|l|L]\\d{2}(\\.5)?";
    /**
     * Strength: c or C followed by two or three digits, for example "C30" or "C100"; it is also
     * used as a replaceFirst regex in getQuotaNewConDescription.
     */
    private static final String CON_STRENGTH_REG = "[c|C]\\d{2,3}";
    private static final Pattern CON_STRENTH_PATTEN = Pattern.compile(CON_STRENGTH_REG);
    public static final String CTYPE_SPLIT = ",";
    private static final Pattern SLS_PATTEN = Pattern.compile(SLS_REG);
    
    /**
     * 匹配混凝土子目的名称
     */
    private static final Pattern CON_QUOTA_PATTERN = Pattern.compile("\\[\\s*(砾石|碎石)\\s*[Cc]\\d{2,3}\\s*\\]");
    /**
     * Three alternatives, each anchored at the start: a bracket opening with a strength and
     * closing after the concrete word, an unbracketed strength reluctantly matched up to the first
     * concrete word, or any leading bracket that ends with the concrete word.
     */
    private static final Pattern CON_QUOTA17_PATTERN = Pattern.compile("(^\\[[c|C]\\d{2,3}.+?混凝土\\])|(^[c|C]\\d{2,3}.+?混凝土)|(^\\[.*?混凝土\\])");
    
    /**
     * Marker searched for inside a ctype by genAutoMatchSNAjustStr to pick the materials it may
     * re-match.
     */
    public static final String TPB_SJ = "预拌同配比砂浆";
    
    /**
     * 现拌混凝土调整费
     */
    public static final String XBHNT_TYPE = "现拌混凝土调整费";
    
    /**
     * 商品混凝土调整费
     */
    public static final String SPHNT_TYPE = "商品混凝土调整费";
    
    /**
     * Shared service used by restoreCType; initData and queryMaterial obtain their own instance
     * from the factory instead.
     */
    private static final IMaterialService MATERIAL_SERVICE = ServiceFactory.createService(IMaterialService.class);

    /**
     * Version prefix, colon included, that is33 tested by is17Type and prepended by
     * genCTypeWithSplit when building a lookup ctype.
     */
    public static final String CType17 = "17:";

    /**
     * 是否为17分项的混凝土Ctype
     * @param ctype
     * @return
     */
    public static boolean is17Type(String ctype){
        if(ctype == null)return false;
        return ctype.startsWith(CType17);
    }
    
    /**
     * 获取Ctype数字和混凝土分类
     * @param ctype
     */
    public static String[] splitVersionAndType(String ctype){
        // Splits only at the first colon, so "17:A,B:C" gives ["17", "A,B:C"]; a ctype with no
        // colon gives a one-element array, which callers skip by requiring length 2.
        if(ctype == null) return null;
        String[] ctypes = null;
        int idx = ctype.indexOf(":");
        if(idx >= 0){
            ctypes = new String[2];
            ctypes[0] = ctype.substring(0, idx);
            ctypes[1] = ctype.substring(idx + 1);
        }else{
            ctypes = new String[1];
            ctypes[0] = ctype;
        }
        return ctypes;
    }
    
    //<--获取混凝土可调整的数据-->
    private static class ConcreteOptItem{
        private String option;
        private List<ConcreteOptItem> children = new ArrayList<>();
        
        public ConcreteOptItem(){
        }
        
        public ConcreteOptItem findChildByOption(String aOption){
            if(CollectionUtil.isEmpty(children)) return null;
            for(ConcreteOptItem tmpOptItem : children){
                // The option passed in must be non-null, because equals is called on it rather
                // than on the stored option.
                if(aOption.equals(tmpOptItem.option)){
                    return tmpOptItem;
                }
            }
            return null;
        }
        
        public List<String> getAllChildOptions(){
            List<String> result = new ArrayList<>();
            if(CollectionUtil.isEmpty(children)) return result;
            for(ConcreteOptItem tmpOptItem : children){
                result.add(tmpOptItem.option);
            }
            return result;
        }
        
        /**
         * Returns the existing child when the option is already present, so shared prefixes merge:
         * "17:A,B" and "17:A,C" give root, then A, then B and C.
         */
        public ConcreteOptItem addChild(String option){
            ConcreteOptItem findChildByOption = findChildByOption(option);
            if(findChildByOption != null) return findChildByOption;
            findChildByOption = new ConcreteOptItem();
            findChildByOption.option = option;
            children.add(findChildByOption);
            return findChildByOption;
        }
    }
    
    /**
     * Caches keyed by MateDest source key: the option tree and its maximum segment count; entries
     * are only added, never removed.
     */
    private static Map<String, ConcreteOptItem> mateCtypes = new HashMap<>();
    private static Map<String, Integer> mateCTypeDepth = new HashMap<>();
    
    /**
     * Builds the tree once per source key through initData and afterwards returns the cached root.
     */
    public static ConcreteOptItem getMateCtypesTree(MateDest matedest) {
        String sourceKey = matedest.getSourceKey();
        ConcreteOptItem concreteOptItem = mateCtypes.get(sourceKey);
        if(concreteOptItem == null){
            initData(matedest);
            concreteOptItem = mateCtypes.get(sourceKey);
        }
        return concreteOptItem;
    }

    /**
     * Loads every material ctype for the destination, fills the tree and the depth, then stores
     * the root under the source key.
     */
    private static void initData(MateDest matedest) {
        String sourceKey = matedest.getSourceKey();
        IMaterialService mateSvr = ServiceFactory.createService(IMaterialService.class);
        List<String> materialCTypes = mateSvr.getAllMaterialCTypes(matedest);
        ConcreteOptItem concreteOptItem = new ConcreteOptItem();
        buildTree(concreteOptItem, materialCTypes, sourceKey);
        mateCtypes.put(sourceKey, concreteOptItem);
    }

    /**
     * Depth starts at 1, so a destination with no usable ctypes still reports 1; otherwise it
     * becomes the largest segment count, so "17:A,B,C" raises it to 3.
     */
    private static void buildTree(ConcreteOptItem root, List<String> materialCTypes, String mateDestKey) {
        mateCTypeDepth.put(mateDestKey, 1);
        if(CollectionUtil.isEmpty(materialCTypes)){
            // For an empty ctype list the tree stays without children; initData then stores its
            // own childless root under the same key.
            mateCtypes.put(mateDestKey, new ConcreteOptItem());
            return;
        }
        for(String ctype : materialCTypes){
            String[] splitCtypes = splitVersionAndType(ctype);
            // Ctypes without a colon have no version part and add nothing to the tree.
            if(splitCtypes == null || splitCtypes.length != 2) continue;
            String[] types = splitCtypes[1].split(CTYPE_SPLIT);
            // String.split drops trailing empty strings, so a body of only commas such as "17:,,"
            // yields no segments and is skipped.
            if(types.length == 0) continue;
            Integer depth = mateCTypeDepth.get(mateDestKey);
            if(depth < types.length){
                mateCTypeDepth.put(mateDestKey, types.length);
            }
            ConcreteOptItem curItem = root;
            for(String type : types){
                curItem = curItem.addChild(type);
            }
        }
    }

    /**
     * 通过当前选项，查找到找子菜单
     * @param root
     * @param curOptions
     * @return
     */
    private static ConcreteOptItem findByCurOption(ConcreteOptItem root, String[] curOptions){
        // Follows the options in order from the root and returns null as soon as one level has no
        // matching child.
        ConcreteOptItem curItem = root;
        for(String option : curOptions){
            curItem = curItem.findChildByOption(option);
            if(curItem == null) break;
        }
        return curItem;
    }
    
    /**
     * 获取混凝土可调整的选项
     * @param curOptions 当前已经选了的选项，如果为空，代表获取最顶层的，否则获取curOptions下面的子项
     * @return
     */
    public static List<String> getConcreteOption(MateDest mateDest, String[] curOptions){
        List<String> result = new ArrayList<>();
        ConcreteOptItem optionTree = getMateCtypesTree(mateDest);
        if(optionTree == null) return result;
        // curOptions must be non-null; an empty array selects the top-level segments, while a path
        // with no match gives an empty list.
        if(curOptions.length == 0){
            result.addAll(optionTree.getAllChildOptions());
        }else{
            ConcreteOptItem findByCurOption = findByCurOption(optionTree, curOptions);
            if(findByCurOption == null) return result;
            result.addAll(findByCurOption.getAllChildOptions());
        }
        return result;
    }
    
    /**
     * 获取最大深度
     * @return
     */
    public static int getConcreteOptionDepth(MateDest mateDest){
        String sourceKey = mateDest.getSourceKey();
        // The cache check guarantees an entry, because buildTree always stores a depth before
        // returning.
        if(!mateCTypeDepth.containsKey(sourceKey)){
            initData(mateDest);
        }
        return mateCTypeDepth.get(sourceKey);
    }
    
    /**
     * 根据选项，生成Ctype
     * @param prefix
     * @param curOptions
     * @return
     */
    public static String genCTypeWithSplit(String prefix, String[] curOptions){
        // Each option is followed by a comma, and building stops at the first null or empty
        // option: prefix "17:" with ["A", "B", "", "D"] gives "17:A,B,", with the trailing comma
        // kept.
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        for(String option : curOptions){
            if(StringUtil.isStringEmptyOrNull(option)) break;
            sb.append(option).append(",");
        }
        return sb.toString();
    }
    
    /**
     * 从标准子目中获取混凝土说明：C30碎石
     * @param quotaName
     * @return null:代表不是混凝土
     */
    public static String getQuotaConDescription(String quotaName){
        // The bracketed stone-and-strength form wins over the 17-style forms; the returned text
        // keeps its brackets, for example "[碎石C30]".
        if(StringUtil.isStringEmptyOrNull(quotaName)) return null;
        Matcher matcher = CON_QUOTA_PATTERN.matcher(quotaName);
        if(matcher.find()){
            return matcher.group();
        }
        matcher = CON_QUOTA17_PATTERN.matcher(quotaName);
        if(matcher.find()){
            return matcher.group();
        }
        return null;
    }
    
    /**
     * 从标准子目中获取C30
     * @param quotaName
     * @return
     */
    public static String getQuotaNameCStrenth(String quotaName){
        // The quota name must be non-null; the first strength anywhere in it is returned, or null
        // when none exists.
        Matcher matcher = CON_STRENTH_PATTEN.matcher(quotaName);
        if(matcher.find()){
            return matcher.group();
        }
        return null;
    }
    
    /**
     * A grade starting with s or S maps to the crushed-stone word and one starting with l or L to
     * the gravel word; null, empty or other input gives "".
     */
    private static String getSLSName(String sls){
        if(StringUtil.isEmpty(sls)) return "";
        if(sls.matches("(s|S).*")) return "碎石";
        if(sls.matches("(l|L).*")) return "砾石";
        return "";
    }
    
    /**
     * 调整后的混凝土名称
     * @param oldDes
     * @param cType
     * @return
     */
    public static String getQuotaNewConDescription(String oldDes, String cType){
        // cType must be non-null, since both helpers run a matcher on it.
        String conStrength = ConcreteAdjustUtil.getConStrength(cType);
        String sls = ConcreteAdjustUtil.getSLS(cType);
        if(oldDes == null){
            oldDes = "";
        }
        Matcher matcher = CON_QUOTA_PATTERN.matcher(oldDes);
        // Old-style description: only the first strength and the first stone word are replaced;
        // "[碎石C20]" with cType "17:C30,L20" becomes "[砾石C30]".
        if(matcher.find()){
            String newName = oldDes;
            if(conStrength != null){
                newName = newName.replaceFirst(CON_STRENGTH_REG, conStrength);
            }
            String slsName = getSLSName(sls);
            if(!"".equals(slsName)){
                newName = newName.replaceFirst("(碎石|砾石)", slsName);
            }
            return newName;
        }
        // Otherwise only a versioned 17 ctype yields a name: the last segment that contains the
        // concrete word is wrapped in brackets, with the strength in front when one exists; in
        // every other case the result is "".
        String newName = "";
        if(ConcreteAdjustUtil.is17Type(cType)){
            String[] vAt = ConcreteAdjustUtil.splitVersionAndType(cType);
            // is17Type has confirmed the colon, so the split always has two elements here.
            String[] types = vAt[1].split(CTYPE_SPLIT);
            String hnt = null;
            for(String type : types){
                if(type.contains("混凝土")){
                    hnt = type;
                }
            }
            if(hnt != null){
                newName = "["
                        + (conStrength == null ? hnt
                                : new StringBuilder().append(conStrength).append(hnt).toString())
                        + "]";
            }
        }
        return newName;
    }
    
    /**
     * 获取混凝土强度，如：c30；若强度前紧接L(如LC30)则返回null,代表不匹配替换
     * @param ctype
     * @return
     */
    public static String getConStrength(String ctype){
        // Only an uppercase L directly before the strength cancels the match: "LC30" gives null,
        // while "C30L31.5" gives "C30".
        Matcher matcher = CON_STRENTH_PATTEN.matcher(ctype);
        if(matcher.find()){
            int start = matcher.start();
            if(start > 0 && 'L' == ctype.charAt(start - 1)){
                return null;
            }
            return matcher.group();
        }
        return null;
    }
    
    /**
     * 获取碎石/砾石型号，如：S20,L31.5
     * @param ctype
     * @return
     */
    public static String getSLS(String ctype){
        // Returns the first grade found, for example "L31.5" from "C30L31.5细石", or null when none
        // is present.
        Matcher matcher = SLS_PATTEN.matcher(ctype);
        if(matcher.find()){
            return matcher.group();
        }
        return null;
    }
    
    /**
     * 是否支持简单类型的混凝土调整,简单类型如：C30L31.5细石,泵送
     * @param ctype
     * @return
     */
    public static boolean isSupportSimpleConcreteAdj(String ctype){
        // The two matchers run independently, so strength and grade may appear in either order.
        Matcher matcher1 = CON_STRENTH_PATTEN.matcher(ctype);
        Matcher matcher2 = SLS_PATTEN.matcher(ctype);
        if(matcher1.find() && matcher2.find()){
            return true;
        }
        return false;
    }
    
    /**
     * 提取定额下面的混凝土材料
     * @param quota
     * @return
     */
    public static List<Material> getConcreteMaterials(Quota quota){
        // Looks only at direct Content children and keeps any material with a non-empty ctype,
        // whatever its type; a null quota gives an empty list.
        List<Material> result = new ArrayList<>();
        if(quota == null || CollectionUtil.isEmpty(quota.getChildren())) return result;
        for(BaseItem bItem : quota.getChildren()){
            if(bItem instanceof Content){
                Material material = ((Content) bItem).getMaterial();
                if(material != null && !StringUtil.isStringEmptyOrNull(material.getCType())){
                    result.add(material);
                }
            }
        }
        return result;
    }
    
    /**
     * 提取简单的混凝土材料
     * quota是混凝土子目, 材料的名称都有对应的混凝土类型
     * @param quota
     */
    public static List<Material> getSimpleConcreteMaterial(Quota quota){
        List<Material> concreteMaterials = getConcreteMaterials(quota);
        List<Material> simpleMates = new ArrayList<>();
        if(CollectionUtil.isEmpty(concreteMaterials)) return simpleMates;
        for(Material mate : concreteMaterials){
            String cType = mate.getCType();
            if(isSupportSimpleConcreteAdj(cType)){
                simpleMates.add(mate);
            }
        }
        return simpleMates;
    }
    
    /**
     * Keeps only materials whose ctype holds a comma, meaning it has more than one segment.
     */
    public static List<Material> getNewConcreteMaterials(Quota quota){
        List<Material> result = new ArrayList<>();
        List<Material> concreteMaterials = getConcreteMaterials(quota);
        if(CollectionUtil.isEmpty(concreteMaterials)) return result;
        for(Material material : concreteMaterials){
            if(material.getCType().contains(",")){
                result.add(material);
            }
        }
        return result;
    }
    
    /**
     * 混凝土子目是否支持简单调整，即子目材料至少包含强度和碎石/砾石型号
     * @param quota
     * @return true支持简单调整，false代表不支持
     */
    public static boolean isSupportSimpleConcreteAdj(Quota quota){
        // True at the first material whose ctype carries both a strength and a grade.
        List<Material> concreteMaterials = getConcreteMaterials(quota);
        if(CollectionUtil.isEmpty(concreteMaterials)) return false;
        for(Material mate : concreteMaterials){
            String cType = mate.getCType();
            if(isSupportSimpleConcreteAdj(cType)) return true;
        }
        return false;
    }
    
    /**
     * 该子目是否支持混凝土调整
     * @param quota
     * @return
     */
    public static boolean canConcreteAdj(Quota quota){
        if(quota == null) return false;
        List<Material> concreteMaterials = getConcreteMaterials(quota);
        return !CollectionUtil.isEmpty(concreteMaterials);
    }
    
    /**
     * 商品混自动匹配定额库商品混
     * @param concreteMaterials
     * @param conStrength 预拌同配比砂浆的强度
     * @return [原材料编码]|[新材料编码]
     */
    public static String genAutoMatchSNAjustStr(List<Material> concreteMaterials, String conStrength){
        // Works only when the global switch is on. Each ctype containing the TPB_SJ marker has its
        // strength swapped: "17:<TPB_SJ>,C20" with "C25" becomes a lookup of "17:<TPB_SJ>,C25,".
        if(!GlobalParamsUtils.isAutoMatchSNCtype()) return null;
        if(CollectionUtil.isEmpty(concreteMaterials)) return null;
        for(Material mate : concreteMaterials){
            boolean isTPBSJ = mate.getCType().contains(TPB_SJ);
            if(!isTPBSJ) continue;
            String snConStrength = getConStrength(mate.getCType());
            if(StringUtil.isStringEmptyOrNull(snConStrength)) continue;
            // String.replace changes every occurrence of the old strength text, not just the
            // first.
            String replaceCtype = mate.getCType().replace(snConStrength, conStrength);
            String[] verAndType = splitVersionAndType(replaceCtype);
            if(verAndType.length < 2) continue;
            String[] types = verAndType[1].split(CTYPE_SPLIT);
            // The lookup always uses the 17 prefix, whatever version the original ctype had.
            String ctype = genCTypeWithSplit(CType17, types);
            List<MaterialDataModel> newMates = queryMaterial(ctype);
            if(CollectionUtil.isEmpty(newMates)) continue;
            // Only the first library match is considered; it is skipped when it is the same
            // material or is already among the quota's materials.
            MaterialDataModel newMate = newMates.get(0);
            
            if(isSameMate(mate, newMate)) continue;
            if(hasSameMaterial(newMate, concreteMaterials)) continue;
            
            // Returns the first usable swap in the form "[old code]|[new number]"; null means no
            // swap was found.
            return "[" + mate.getCode() + "]|[" + newMate.getNumber() + "]";
        }
        return null;
    }
    
    public static List<MaterialDataModel> queryMaterial(String cType){
        IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
        return materialService.getMaterialByCType(cType, MateDestUtil.current('S'));
    }
    
    /**
     * 检查beRepMate和repMateDB是否是同一个材料
     * @param beRepMate 被替换的材料
     * @param repMateDB 替换的材料
     * @return 返回true表示同一个材料
     */
    public static boolean isSameMate(Material beRepMate, MaterialDataModel repMateDB){
        // Only a system-sourced material can count as the same, and it is compared by its code
        // against the library number.
        if(beRepMate.getMateSrc() != MateSource.SYSMate) return false;
        if(beRepMate.getCode().equals(repMateDB.getNumber())) return true;
        return false;
    }
    
    /**
     * True when any system-sourced material in the list has the candidate's number as its code; an
     * empty list gives false.
     */
    public static boolean hasSameMaterial(MaterialDataModel repMate, List<Material> materials){
        for(Material mate : materials){
            if(mate.getMateSrc() == MateSource.SYSMate && mate.getCode().equals(repMate.getNumber())){
                return true;
            }
        }
        return false;
    }
    
    /**
     * 匹配现拌混凝土的子目
     * @param quota
     * @return
     */
    public static boolean matchXBHNTFeeQuota(Quota quota) {
        // All four gates must pass: a system quota, a quota definition of "TJ17" ignoring case, a
        // code in the range, and at least one on-site concrete material.
        if(quota == null) return false;
        if(!quota.isSysQuota()) return false;
        String quotaDef = quota.getQuotaDef();
        if(!StringUtil.sameStrIgnoreCase("TJ17", quotaDef)) return false;
        if(Range.valueOf("[10105001,10105047]").contains(quota.getCode())){
            return hasXBHNTQuota(quota);
        }
        return false;
    }
    
    /**
     * 子目材料中是否含有现拌混凝土
     * @param quota
     * @return
     */
    private static boolean hasXBHNTQuota(Quota quota) {
        // Scans every Content child rather than only the results of getConcreteMaterials, skipping
        // those whose ctype is empty.
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if(CollectionUtil.isEmpty(contents)) return false;
        for(Content content : contents){
            Material material = content.getMaterial();
            String cType = material.getCType();
            if(StringUtil.isStringEmptyOrNull(cType)) continue;
            if(hasXBType(cType)) return true;
        }
        return false;
    }
    
    
    /**
     * Needs a versioned ctype and an exact segment match with one of the two on-site concrete
     * names.
     */
    private static boolean hasXBType(String cType){
        String[] splitCtypes = splitVersionAndType(cType);
        if(splitCtypes == null || splitCtypes.length != 2) return false;
        String[] types = splitCtypes[1].split(CTYPE_SPLIT);
        for(String type : types){
            if(StringUtil.sameStr("现拌混凝土", type)
                    || StringUtil.sameStr("现拌普通混凝土", type)){
                return true;
            }
        }
        return false;
    }
    
    public static boolean matchSPHNTFeeQuota(Quota quota) {
        if(quota == null) return false;
        if(!quota.isSysQuota()) return false;
        String quotaDef = quota.getQuotaDef();
        if(!StringUtil.sameStrIgnoreCase("TJ17", quotaDef)) return false;
        // Narrower than the on-site range: codes such as 10105010, 10105014 and 10105019 fall in
        // the gaps and never match.
        if(Range.valueOf("[10105001,10105009]").contains(quota.getCode())
                || Range.valueOf("[10105011,10105013]").contains(quota.getCode())
                || Range.valueOf("[10105015,10105018]").contains(quota.getCode())
                || Range.valueOf("[10105021,10105042]").contains(quota.getCode())){
            return hasSPHNTQuota(quota);
        }
        return false;
    }
    
    private static boolean hasSPHNTQuota(Quota quota) {
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if(CollectionUtil.isEmpty(contents)) return false;
        for(Content content : contents){
            Material material = content.getMaterial();
            String cType = material.getCType();
            if(StringUtil.isStringEmptyOrNull(cType)) continue;
            if(hasSPType(cType)) return true;
        }
        return false;
    }
    
    
    /**
     * Exact segment match against five pre-mixed concrete names; a versioned ctype is required.
     */
    private static boolean hasSPType(String cType){
        String[] splitCtypes = splitVersionAndType(cType);
        if(splitCtypes == null || splitCtypes.length != 2) return false;
        String[] types = splitCtypes[1].split(CTYPE_SPLIT);
        for(String type : types){
            if(StringUtil.sameStr("预拌非泵送混凝土", type)
                    || StringUtil.sameStr("预拌非泵送抗渗混凝土", type)
                    || StringUtil.sameStr("预拌非泵送水下混凝土", type)
                    || StringUtil.sameStr("预拌非泵送细石混凝土", type)
                    || StringUtil.sameStr("预拌非泵送普通混凝土", type)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Judges the quota as if oldMate were already replaced by newMate, and returns true when no
     * on-site concrete would remain; within the range, an empty material list also gives true.
     */
    public static boolean needRemoveXBHNTFeeQuota(Quota quota, List<Material> mates, Material oldMate, MaterialDataModel newMate) {
        if(quota == null) return false;
        if(!quota.isSysQuota()) return false;
        String quotaDef = quota.getQuotaDef();
        if(!StringUtil.sameStrIgnoreCase("TJ17", quotaDef)) return false;
        if(Range.valueOf("[10105001,10105047]").contains(quota.getCode())){
            return !hasXBHNTQuota(mates, oldMate, newMate);
        }
        return false;
    }
    
    private static boolean hasXBHNTQuota(List<Material> mates, Material oldMate, MaterialDataModel newMate) {
        if(CollectionUtil.isEmpty(mates)) return false;
        for(Material material : mates){
            String cType = material.getCType();
            // Materials are matched by code, so every entry sharing oldMate's code is judged by
            // newMate's ctype.
            if(StringUtil.sameStr(oldMate.getCode(), material.getCode())){
                cType = newMate.getCtype();
            }
            if(StringUtil.isStringEmptyOrNull(cType)) continue;
            if(hasXBType(cType)) return true;
        }
        return false;
    }
    
    /**
     * Same swap check as needRemoveXBHNTFeeQuota, but over the pre-mixed code ranges and names.
     */
    public static boolean needRemoveSPHNTFeeQuota(Quota quota, List<Material> mates, Material oldMate, MaterialDataModel newMate) {
        if(quota == null) return false;
        if(!quota.isSysQuota()) return false;
        String quotaDef = quota.getQuotaDef();
        if(!StringUtil.sameStrIgnoreCase("TJ17", quotaDef)) return false;
        if(Range.valueOf("[10105001,10105009]").contains(quota.getCode())
                || Range.valueOf("[10105011,10105013]").contains(quota.getCode())
                || Range.valueOf("[10105015,10105018]").contains(quota.getCode())
                || Range.valueOf("[10105021,10105042]").contains(quota.getCode())){
            return !hasSPHNTQuota(mates, oldMate, newMate);
        }
        return false;
    }
    
    private static boolean hasSPHNTQuota(List<Material> mates, Material oldMate, MaterialDataModel newMate) {
        if(CollectionUtil.isEmpty(mates)) return false;
        for(Material material : mates){
            String cType = material.getCType();
            if(StringUtil.sameStr(oldMate.getCode(), material.getCode())){
                cType = newMate.getCtype();
            }
            if(StringUtil.isStringEmptyOrNull(cType)) continue;
            if(hasSPType(cType)) return true;
        }
        return false;
    }
    
    /**
     * 恢复项目中材料的Ctype
     * @param project
     */
    public static void updateCtype(Project project){
        MaterialList materialList = project.getMaterialList();
        if(materialList == null) return;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        if(CollectionUtil.isEmpty(mates)) return;
        for(Material mate : mates){
            // A new destination is created from the project for each material.
            restoreCType(mate, MateDestUtil.createDestFrom(project));
        }
    }

    public static void restoreCType(Material mate,MateDest dest) {
       String type = mate.getType();
       // Only materials whose type starts with "80" are refreshed; a null type is left alone.
       if(type == null || !type.startsWith("80")){
           return;
       }
       // A material that is not system-sourced and has no ctype keeps it empty; every other
       // candidate has its ctype overwritten with what the service returns for its code.
       if(MateSource.SYSMate != mate.getMateSrc() && StringUtil.isStringEmptyOrNull(mate.getCType())){
           return ;
       }
       String cType = MATERIAL_SERVICE.queryCType(mate.getCode(), dest);
       mate.setCType(cType);
    }
}
