/*
 * Holds a version string and a list of content adjustments, and answers lookups by spec and qno.
 * Every lookup binary-searches the list with quotaComparator, so the list must be sorted first.
 * sort() uses ContentAdjust's natural order, whose leading keys are the same spec and qno, so the
 * entries for one quota end up next to each other. getQuotaContentAdjusts returns that run of
 * entries, and the public getters scan it for a cno or a newCno.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentAdjustHistory {
    /**
     * 版本
     */
    private String version;

    /**
     * 内容调整列表
     */
    private List<ContentAdjust> contAdjusts;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the live list, so a caller that adds entries must call sort() again before any
     * lookup.
     */
    public List<ContentAdjust> getContAdjusts() {
        return contAdjusts;
    }

    public void sort() {
        // The natural order dereferences spec and qno, so every entry needs both to be non-null.
        Collections.sort(this.contAdjusts);
    }

    /**
     * Compares only spec and qno, so a search key with just those two fields set matches any entry
     * of that quota.
     */
    private static Comparator<ContentAdjust> quotaComparator = new Comparator<ContentAdjust>() {
        @Override
        public int compare(ContentAdjust o1, ContentAdjust o2) {
            int result = o1.getSpec().compareTo(o2.getSpec());
            if (result == 0) {
                result = o1.getQno().compareTo(o2.getQno());
            }
            return result;
        }
    };

    public boolean containsQuota(String spec, String qno) {
        ContentAdjust ca = new ContentAdjust();
        ca.setQno(qno);
        ca.setSpec(spec);
        // spec and qno are used as given here, with no uppercasing or null mapping. A negative
        // index means there is no entry for that quota.
        int index = Collections.binarySearch(this.contAdjusts, ca, quotaComparator);
        if (index >= 0) {
            return true;
        }
        return false;
    }

    private List<ContentAdjust> getQuotaContentAdjusts(String spec, String qno) {
        // Keys are uppercased, and the search and the equals checks are case-sensitive, so stored
        // spec and qno must already be upper case to be found.
        spec = (spec == null ? "" : spec.toUpperCase());
        qno = (qno == null ? "" : qno.toUpperCase());
        ContentAdjust ca = new ContentAdjust();
        ca.setQno(qno);
        ca.setSpec(spec);
        ContentAdjust contentAdjust;
        int index = Collections.binarySearch(this.contAdjusts, ca, quotaComparator);
        if (index >= 0) {
            // binarySearch may land on any entry of the run, so the two loops walk outwards while
            // spec and qno still match. Example: with entries (A,1), (A,2,c1), (A,2,c2), (A,3) and
            // a hit at index 2, first becomes 1 and last stays 2.
            int first = index;
            for (int i = index - 1; i >= 0; i--) {
                contentAdjust = contAdjusts.get(i);
                if (!spec.equals(contentAdjust.getSpec()) || !qno.equals(contentAdjust.getQno())) {
                    break;
                }
                first = i;
            }
            int last = index;
            for (int i = index + 1; i < contAdjusts.size();i++) {
                contentAdjust = contAdjusts.get(i);
                if (!spec.equals(contentAdjust.getSpec()) || !qno.equals(contentAdjust.getQno())) {
                    break;
                }
                last = i;
            }

            // subList returns a view backed by contAdjusts, so it shares any later changes to the
            // list.
            return this.contAdjusts.subList(first, last + 1);
        }
        return null;
    }

    /**
     * 获得cno的工程量
     * 
     * @param spec
     * @param qno
     * @param cno
     */
    public Double getQty(String spec, String qno, String cno) {
        if (CollectionUtil.isEmpty(contAdjusts)) {
            return null;
        }
        List<ContentAdjust> adjusts = getQuotaContentAdjusts(spec, qno);
        if (adjusts == null) {
            return null;
        }
        Double qty;
        for (ContentAdjust adjust : adjusts) {
            qty = adjust.getQty();
            // cno must be non-null and is matched case-sensitively. Entries with that cno but no
            // qty are passed over, so the first one that carries a qty wins.
            if (cno.equals(adjust.getCno())) {
                if (qty != null) {
                    return qty;
                }
            }
        }
        return null;
    }

    /**
     * 获得cno的新的代码
     * 
     * @param spec
     * @param qno
     * @param cno
     */
    public String getNewCode(String spec, String qno, String cno) {
        if (CollectionUtil.isEmpty(contAdjusts)) {
            return null;
        }
        List<ContentAdjust> adjusts = getQuotaContentAdjusts(spec, qno);
        if (adjusts == null) {
            return null;
        }
        String newCno;
        for (ContentAdjust adjust : adjusts) {
            newCno = adjust.getNewCno();
            // Returns the first entry whose cno matches through sameStrIgnoreCase and whose newCno
            // is not empty. Matches without a newCno are passed over.
            if (StringUtil.sameStrIgnoreCase(cno, adjust.getCno())) {
                if (!StringUtil.isStringEmptyOrNull(newCno)) {
                    return newCno;
                }
            }
        }
        return null;
    }


    /**
     * 按新编号找到对应的调整项
     * 
     * @param spec
     * @param qno
     * @param cnewno 
     */
    public ContentAdjust getContentAdjustByNewno(String spec, String qno, String cnewno) {
        if (CollectionUtil.isEmpty(contAdjusts)) {
            return null;
        }
        spec = (spec == null ? "" : spec.toUpperCase());
        qno = (qno == null ? "" : qno.toUpperCase());
        // cnewno is uppercased but the stored codes are not, so stored codes must be upper case to
        // match.
        cnewno = (cnewno == null ? "" : cnewno.toUpperCase());
        List<ContentAdjust> adjusts = getQuotaContentAdjusts(spec, qno);
        if (adjusts == null) {
            return null;
        }
        String adjustCno;
        for (ContentAdjust adjust : adjusts) {
            // An entry's current code is its newCno when that is set, otherwise its cno, so an
            // entry that was never renamed is found by its old code. Example: an entry with cno C1
            // and no newCno matches cnewno "c1".
            adjustCno = StringUtil.isStringEmptyOrNull(adjust.getNewCno()) ? adjust.getCno() : adjust.getNewCno();
            if (cnewno.equals(adjustCno)) {
                return adjust;
            }
        }
        return null;
    }
    
    /**
     * 按旧编号找到对应的调整项
     * 
     * @param spec
     * @param qno
     * @param no
     *            旧编号
     */
    public ContentAdjust getContentAdjustByOldno(String spec, String qno, String no) {
        if (CollectionUtil.isEmpty(contAdjusts)) {
            return null;
        }
        spec = (spec == null ? "" : spec.toUpperCase());
        qno = (qno == null ? "" : qno.toUpperCase());
        no = (no == null ? "" : no.toUpperCase());
        List<ContentAdjust> adjusts = getQuotaContentAdjusts(spec, qno);
        if (adjusts == null) {
            return null;
        }
        for (ContentAdjust adjust : adjusts) {
            // The stored cno is matched exactly against the uppercased key. When cno values
            // repeat, the first match is returned.
            if (no.equals(adjust.getCno())) {
                return adjust;
            }
        }
        return null;
    }
    
    /**
     * 获得cnewno调整前的代码(旧编号)
     * 
     * @param spec
     * @param qno 
     * @param cnewno
     */
    public String getOldCode(String spec, String qno, String cnewno) {
        if (CollectionUtil.isEmpty(contAdjusts)) {
            return null;
        }
        List<ContentAdjust> adjusts = getQuotaContentAdjusts(spec, qno);
        if (adjusts == null) {
            return null;
        }
        String oldString;
        for (ContentAdjust adjust : adjusts) {
            oldString = adjust.getCno();
            // Works the reverse way from getNewCode: the entry whose newCno matches cnewno yields
            // its cno, unless that cno is empty.
            if (StringUtil.sameStrIgnoreCase(cnewno, adjust.getNewCno())) {
                if (!StringUtil.isStringEmptyOrNull(oldString)) {
                    return adjust.getCno();
                }
            }
        }
        return null;
    }


    public void clear() {
        // Empties the list in place; version is kept.
        if (!contAdjusts.isEmpty()) {
            contAdjusts.clear();
        }
    }
}
