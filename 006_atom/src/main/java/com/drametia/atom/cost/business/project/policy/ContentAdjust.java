package com.drametia.atom.cost.business.project.policy;

/**
 * Records one adjustment of a quota's content, keyed by spec and qno, carrying cno/newCno and
 * qty/newQty pairs. Instances sort by key so that ContentAdjustHistory can binary-search them.
 */
public class ContentAdjust implements Cloneable, Comparable<ContentAdjust> {
    private String spec;
    private String qno;
    private String cno;
    private String newCno;
    private Double qty;
    private Double newQty;

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getQno() {
        return qno;
    }

    public void setQno(String qno) {
        this.qno = qno;
    }

    public String getCno() {
        return cno;
    }

    public void setCno(String cno) {
        this.cno = cno;
    }

    public String getNewCno() {
        return newCno;
    }

    public void setNewCno(String cnewno) {
        this.newCno = cnewno;
    }

    public Double getNewQty() {
        return newQty;
    }

    public void setNewQty(Double newQty) {
        this.newQty = newQty;
    }

    @Override
    public int compareTo(ContentAdjust o) {
        // Orders by spec, then qno, then cno, then newCno. spec and qno are dereferenced directly,
        // so they must be non-null on both sides. qty and newQty take no part, so entries that
        // differ only there compare as 0.
        int result = spec.compareTo(o.spec);
        if (result == 0) {
            result = qno.compareTo(o.qno);
        }
        if (result == 0) {
            result = compareStr(cno, o.cno);
        }
        if (result == 0) {
            result = compareStr(newCno, o.newCno);
        }
        return result;
    }

    public int compareStr(String no1, String no2) {
        // Null sorts before any string: (null, "A") gives -1, ("A", null) gives 1, and two nulls
        // give 0.
        if (no1 == null) {
            return no2 == null ? 0 : -1;
        } else {
            return no2 == null ? 1 : no1.compareTo(no2);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow field copy gives an independent object, since every field is an immutable
        // String or Double.
        return super.clone();
    }

    public Double getQty() {
        return qty;
    }

    public void setQty(Double qty) {
        this.qty = qty;
    }
}
