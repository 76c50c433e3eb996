/*
 * Works as a JFace viewer filter that shows only Var elements whose name or code contains the
 * filter text. Elements of other types are hidden. A Var with both name and code blank is hidden
 * even when the filter is empty. Matching is a plain, case-sensitive substring test: filter "ab"
 * keeps name "xaby" but not "XAB".
 */
package com.drametia.atom.shell.costtab.var.filter;

import com.drametia.atom.shell.costtab.var.Var;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class VarFilter extends ViewerFilter {

    private String filter;

    public VarFilter(String filter) {
        this.filter = filter;
    }

    /*
     * (非 Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // Any element that is not a Var, such as a parent node, is rejected.
        if (element instanceof Var) {
            Var var = (Var) element;
            return doinFilter(var);
        }
        return false;
    }

    /**
     * 过滤
     * 
     * @param var
     * @return
     */
    private boolean doinFilter(Var var) {
        String varName = var.getVarName();
        String varCode = var.getVarCode();
        if (isNullOrEmp(varName) && isNullOrEmp(varCode)) {
            return false;
        }
        boolean flag = false;
        // A null or "" filter shows every Var left after the blank check. A whitespace filter such
        // as "  " passes this test, but isNullOrEmp then treats it as empty, both checks below are
        // skipped, and the result is false, so every element is hidden.
        if (filter == null || filter.equals("")) {
            return true;
        }
        // The name is tested first, and the code only when the name did not match.
        if (!flag && !isNullOrEmp(filter)) { // 名称过滤!
            flag = flag || isContain(varName, filter);
        }
        if (!flag && !isNullOrEmp(filter)) { // 编码过滤!
            flag = flag || isContain(varCode, filter);
        }
        return flag;
    }

    /**
     * 判断字符串是不是空或则"";
     * 
     * @param temp
     * @return
     */
    private boolean isNullOrEmp(String temp) {
        // The string is trimmed before comparing, so whitespace alone counts as empty.
        if (temp != null && !temp.trim().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断src中含有tem
     * 
     * @param src
     * @param tem
     * @return
     */
    private boolean isContain(String src, String tem) {
        if (isNullOrEmp(src) || isNullOrEmp(tem)) {
            return false;
        }
        if (src.indexOf(tem) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
