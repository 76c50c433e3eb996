/*
 * Finds listings that share a code but carry different calculation units, and prepares editable
 * copies of them. The constructor runs fixed steps: it keeps only Listing items, groups them by
 * code, and drops groups with fewer than two members or only one unit. It then records each
 * remaining listing's ID path, unit and object, and clones every listing in the remaining groups.
 * Each clone is mapped back to its source in the static newLstAndLstMap, which the dialog reads to
 * reach the originals. The getters return the internal collections themselves.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 将含有相同清单的 处理为不同单位的清单
 * 
 * </p>
 */
public class ListingMultyUnitHelp {

    // 源
    private List<Listing> source = new ArrayList<>();

    // 拥有多单位的清单
    private Map<String, List<Listing>> multyUnitLsts = new HashMap<>();

    // 编码
    private Set<String> multyUnitCodes = new HashSet<>();

    // idPath 与单位对应关系
    private Map<String, String> idPathAndUnit = new HashMap<String, String>();

    /**
     * Later set to the key view of idPathAndUnit, so it holds the ID paths of all listings in the
     * mixed-unit groups.
     */
    private Set<String> idPaths = new HashSet<>();

    /**
     * Maps each code to the distinct units found in its group, in first-seen order; the dialog
     * uses these as its dropdown choices.
     */
    private Map<String, String[]> multyUnits = new HashMap<String, String[]>();

    // idPath 与源listing对象 映射
    private Map<String, Listing> idPathToListing = new HashMap<>();

    // 多单位清单的克隆体
    private Map<String, List<Listing>> cloneListingsMap = new HashMap<String, List<Listing>>();

    // 克隆清单与 原清单 映射
    public static Map<Listing, Listing> newLstAndLstMap = new HashMap<Listing, Listing>();

    public ListingMultyUnitHelp(List<BaseItem> baseItems) {
        for (BaseItem item : baseItems) {
            if (item instanceof Listing) {
                source.add((Listing) item);
            }
        }
        // The order matters: filtering needs the grouped map, and the key views and the cloning
        // below must see the filtered result.
        getLstWithSameCode();
        filtLstGetMultyUnit();
        // keySet returns a live view of the map, not a copy.
        multyUnitCodes = multyUnitLsts.keySet();
        idPaths = idPathAndUnit.keySet();

        cloneMultylst();
    }

    private void cloneMultylst() {
        Set<String> multyUnitCodes2 = getMultyUnitCodes();
        for (String code : multyUnitCodes2) {
            List<Listing> list = getMultyUnitLsts().get(code);
            List<Listing> cloneLists = new ArrayList<>();
            for (Listing lst : list) {
                try {
                    // A listing that fails to clone is printed and skipped, so its group's clone
                    // list can be shorter than the source list.
                    Listing newLst = lst.clone();
                    cloneLists.add(newLst);
                    // The map is keyed by the clone object, and every helper instance adds to this
                    // one static map.
                    newLstAndLstMap.put(newLst, lst);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            cloneListingsMap.put(code, cloneLists);
        }
    }

    /**
     * <p>
     * 获取到编号相同的清单
     */
    private void getLstWithSameCode() {
        Map<String, List<Listing>> tempMap = new HashMap<String, List<Listing>>();
        for (Listing lst : source) {
            String code = lst.getCode();
            code = StringUtil.getStringWetherNull(code);
            List<Listing> temp = tempMap.get(code);
            if (temp == null) {
                temp = new ArrayList<>();
                tempMap.put(code, temp);
            }
            temp.add(lst);
        }

        Set<Map.Entry<String, List<Listing>>> entrySet = tempMap.entrySet();
        for (Map.Entry<String, List<Listing>> entry : entrySet) {
            List<Listing> list = entry.getValue();
            // A code used by only one listing cannot have conflicting units.
            if (list.size() < 2) {
                continue;
            }
            multyUnitLsts.put(entry.getKey(), list);
        }

    }

    private void filtLstGetMultyUnit() {
        Set<String> keySet = multyUnitLsts.keySet();
        Set<String> removeCodes = new HashSet<>();
        for (String key : keySet) {
            List<Listing> lsts = multyUnitLsts.get(key);
            if (isUnitDifferent(lsts)) {
                createIdPathAndUnit(lsts);
            } else {
                // Removing the list from itself empties it. The code is queued and its key is
                // removed after the loop, because removing keys from the key set while iterating
                // over it would throw.
                multyUnitLsts.get(key).removeAll(lsts);
                removeCodes.add(key);
            }
        }
        if (removeCodes.size() > 0) {
            multyUnitLsts.keySet().removeAll(removeCodes);
        }
    }

    /**
     * <p>
     * 记录 idPath 与单位、源清单的对应关系
     * @param lsts
     */
    private void createIdPathAndUnit(List<Listing> lsts) {
        for (Listing lst : lsts) {
            // Keys are ID paths, so if two listings share one, the later listing overwrites the
            // earlier.
            idPathAndUnit.put(lst.getIDPath(), lst.getCalcUnit());
            idPathToListing.put(lst.getIDPath(), lst);
        }
    }

    public Map<String, Listing> getIdPathToListing() {
        return idPathToListing;
    }

    /**
     * <p>
     * 判断同编号的清单之间的 清单单位是否相同
     * @param lsts
     * @return
     */
    private boolean isUnitDifferent(List<Listing> lsts) {
        List<String> units = new ArrayList<>();
        for (Listing ling : lsts) {
            String calcUnit = ling.getCalcUnit();
            // A null unit is counted as an empty string, so null and "" count as the same unit.
            if (calcUnit == null) {
                calcUnit = "";
            }
            if (!units.contains(calcUnit))
                units.add(calcUnit);
        }
        // Example: units m, m, t give the distinct list [m, t], so the code is kept and mapped to
        // {m, t}; units m, m give [m], and the group is dropped.
        if (units.size() > 1) {
            String[] unit = units.toArray(new String[units.size()]);
            multyUnits.put(lsts.get(0).getCode(), unit);
            return true;
        }
        return false;
    }

    public Map<String, List<Listing>> getMultyUnitLsts() {
        return multyUnitLsts;
    }

    public Set<String> getMultyUnitCodes() {
        return multyUnitCodes;
    }

    public Map<String, String[]> getMultyUnits() {
        return multyUnits;
    }

    public Set<String> getIdPaths() {
        return idPaths;
    }

    public Map<String, List<Listing>> getCloneListingsMap() {
        return cloneListingsMap;
    }
}
