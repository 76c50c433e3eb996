/*
 * Stores the adjustment groups of one profession with a pool of option items and lists of required
 * and read-only entries. Groups are found by fee project type, by name or by item index; the
 * getCloneGCTZ methods return copies, while getGCTZByType, getGCTZByMatchName and getGCTZ return
 * the stored instances themselves. replaceItems swaps groups in the stored list, and clone
 * deep-copies the groups but not the option pool or the string lists.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业的调整
 *
 */
public class GCTZManager implements Cloneable {
    /**
     * Separator between the several types held in a group's feeProjectType, e.g. "A,B" splits into
     * A and B.
     */
    private static final String SPLIT = ",";

    private String version;

    private String name;

    private List<GCTZ> gctzs = new ArrayList<GCTZ>();

    private List<TZXM>     options  = new ArrayList<TZXM>();

    private List<String>   needs    = new ArrayList<String>();

    private List<String>   readOnlys =new ArrayList<String>();

    public List<GCTZ> getGctzs() {
        return gctzs;
    }


    public void setGctzs(List<GCTZ> gctzs) {
        this.gctzs = gctzs;
    }


    public List<String> getNeeds() {
        return needs;
    }


    public void setNeeds(List<String> needs) {
        this.needs = needs;
    }

    /**
     * 查看匹配到类型的1个调整
     *
     * @param type 专业类型
     * @return 0或1个
     */
    public GCTZ getCloneGCTZbyType(String type) {
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        for (GCTZ gctz : gctzs) {
            // Each type in the comma-separated list is compared exactly, so "A,B" matches type
            // "B"; a value such as "," splits to an empty array and ends the whole search with
            // null.
            String[] types = gctz.getFeeProjectType().split(SPLIT);
            if (types == null || types.length == 0) {
                return null;
            }

            for (String t : types) {
                if (t.equals(type)) {

                    try {
                        // A clone is returned so the caller's changes do not reach the stored
                        // group; if cloning throws, the trace is printed and the scan continues.
                        return (GCTZ) gctz.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return null;
    }


    /**
     * 查看匹配到类型和名称的1个调整
     * 
     * @param type 专业类型
     * @return 0或1个
     */
    public GCTZ getCloneGCTZbyType(String type, String specifyTz) {
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        for (GCTZ gctz : gctzs) {
            String[] types = gctz.getFeeProjectType().split(SPLIT);
            if (types == null || types.length == 0) {
                return null;
            }

            for (String t : types) {
                // The group name is compared with specifyTz through StringUtil.sameStr in addition
                // to the type match.
                if (t.equals(type) && StringUtil.sameStr(gctz.getName(),specifyTz)) {

                    try {
                        return (GCTZ) gctz.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return null;
    }


    public GCTZ getCloneGCTZbyMatchName(String type, String specifyTz) {
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        for (GCTZ gctz : gctzs) {
            String matchGCTZName = gctz.getName();
            // Groups without a name are skipped before the type split, since the suffix test below
            // needs a name.
            if (StringUtil.isStringEmptyOrNull(matchGCTZName)) {
                continue;
            }

            String[] types = gctz.getFeeProjectType().split(SPLIT);
            if (types == null || types.length == 0) {
                return null;
            }

            for (String t : types) {
                // The name matches by suffix, e.g. group "X.Labor" is found by specifyTz "Labor".
                if (t.equals(type) && matchGCTZName.endsWith(specifyTz)) {

                    try {
                        return (GCTZ) gctz.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return null;
    }


    /**
     * 查看匹配到类型的全部调整
     *
     * @param type 专业类型
     * @return 0+
     */
    public List<GCTZ> getGCTZByType(String type) {
        // Returns null when there are no groups but an empty list when groups exist and none
        // match, so callers must handle both.
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        List<GCTZ> result = new ArrayList<GCTZ>();

        for (GCTZ gctz : gctzs) {
            String ftz = gctz.getFeeProjectType();
            // Unlike the clone lookups, the whole feeProjectType string is compared, so a group
            // typed "A,B" is not returned for "A".
            if (StringUtil.sameStr(type, ftz)) {
                result.add(gctz);
            }
        }

        return result;
    }


    /**
     * 单独匹配Name跟专业
     *
     * @param type 专业
     * @param name 名称
     * @return GCTZ
     */
    public GCTZ getGCTZByMatchName(String type, String name) {
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        for (GCTZ gctz : gctzs) {
            String ftz = gctz.getFeeProjectType();
            if (!StringUtil.sameStr(type, ftz)) {
                continue;
            }

            String tzName = gctz.getName();
            if (StringUtil.isStringEmptyOrNull(tzName)) {
                continue;
            }

            // Only the part after the last dot is searched, e.g. name "X.Labor" has last part
            // "Labor", which contains "Lab".
            String[] names = tzName.split("\\.");
            if (CollectionUtil.isEmpty(names)) {
                continue;
            }

            String lastName = names[names.length - 1];
            if (lastName.contains(name)) {
                return gctz;
            }
        }

        return null;
    }


    /**
     * 通过名字来匹配
     *
     * @param name 选项名字
     * @return 选项
     */
    public TZXM getOption(String name) {
        if (CollectionUtil.isEmpty(options)) {
            return null;
        }

        for (TZXM tzxm : options) {
            if (StringUtil.sameStr(tzxm.getTzmc(), name)) {
                return tzxm;
            }
        }

        return null;
    }


    /**
     * 把以这样名字开头的调整选项都查找出来
     *
     * @param name 名字
     * @return 实例列表
     */
    public List<TZXM> getOptionNameStart(String name) {
        if (CollectionUtil.isEmpty(options)) {
            return null;
        }

        List<TZXM> result = new ArrayList<TZXM>();

        for (TZXM tzxm : options) {
            // Every matching option is collected, not only the first; an empty or null pool
            // returns null, no match returns an empty list.
            if (tzxm.getTzmc().startsWith(name)) {
                result.add(tzxm);
            }
        }

        return result;
    }


    /**
     * 根据1个特定的【描述】跟【索引】来获取1个调整
     *
     * @param name  描述
     * @param tzsy  索引
     * @return 1个调整对象
     */
    public TZXM getTZXM(String name, int tzsy) {
        if (CollectionUtil.isEmpty(gctzs)) {
            return null;
        }

        // Searches the items of every group in order; the int index is widened to long for the
        // comparison and the name must also match.
        for (GCTZ gctz : gctzs) {
            List<TZXM> tzxms = gctz.getTzxms();

            if (CollectionUtil.isEmpty(tzxms)) {
                continue;
            }

            for (TZXM tzxm : tzxms) {
                long sy = tzxm.getTzsy();
                if (sy == tzsy && StringUtil.sameStr(name, tzxm.getTzmc())) {
                    return tzxm;
                }
            }
        }

        return null;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares every list with the original; only gctzs is replaced below, so
        // options, needs and readOnlys stay shared.
        GCTZManager gctzManager = (GCTZManager) super.clone();

        // When gctzs is null or empty the clone keeps the original's list reference.
        if (!CollectionUtil.isEmpty(gctzs)) {
            List<GCTZ> newGCTZs = new ArrayList<GCTZ>();

            for (GCTZ gctz : gctzs) {
                newGCTZs.add((GCTZ) gctz.clone());
            }

            gctzManager.setGctzs(newGCTZs);
        }

        return gctzManager;
    }


    public void replaceItems(GCTZ newTZ, GCTZ... curGZTZs) {

        if (!CollectionUtil.isEmpty(curGZTZs)) {
            for (GCTZ curGZTZ : curGZTZs) {
                // List.remove relies on equals, which GCTZ does not override, so only the same
                // instances are removed; removal runs before the add so the new group ends up
                // last.
                this.gctzs.remove(curGZTZ);
            }
        }

        if (newTZ != null) {
            this.gctzs.add(newTZ);
        }
    }

    /**
     * 按照索引给匹配调整项目
     * @return 匹配到的调整集合
     */
    public List<GCTZ> getGCTZ(long tzsy) {
        List<GCTZ> matchGctzs = new ArrayList<>();
        for (GCTZ gctz : gctzs) {
            if (gctz == null) {
                continue;
            }

            List<TZXM> tzxms = gctz.getTzxms();
            // A group matches only through the index of its first item; groups with no items never
            // match.
            if (CollectionUtil.isEmpty(tzxms) || tzxms.get(0).getTzsy() != tzsy) {
                continue;
            }

            matchGctzs.add(gctz);
        }
        return matchGctzs;
    }


    /**
     * 只读项列表
     */
    public List<String> getReadOnlys() {
        return readOnlys;
    }

    public void setReadOnlys(List<String> readOnly) {
        this.readOnlys = readOnly;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
