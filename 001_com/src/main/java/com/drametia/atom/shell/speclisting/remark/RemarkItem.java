/*
 * One remark split into author and text, plus a list of related base items, ordered by author then
 * text with nulls sorted first.
 */
package com.drametia.atom.shell.speclisting.remark;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class RemarkItem implements Comparable<RemarkItem> {
    private String author;
    private String remark;
    private List<BaseItem> related;


    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Creates the related list lazily and returns the live list, so callers add items through it
     * directly.
     */
    public List<BaseItem> getRelated() {
        if (this.related == null){
            this.related = new ArrayList<>();
        }
        return this.related;
    }

    public RemarkItem(){

    }

    public void initRemark(String baseItemRemark){
        if(baseItemRemark == null){
            return;
        }

        // Splits at the first "@@": for "a@@b@@c" the author is "a" and the remark is "b@@c";
        // without the marker the author keeps its previous value.
        int pos = baseItemRemark.indexOf("@@");
        if (pos >= 0){
            this.author = baseItemRemark.substring(0,pos);
            this.remark = baseItemRemark.substring(pos + 2);
        } else {
            this.remark = baseItemRemark;
        }
    }

    private int stringCompare(String s1, String s2){
        // Nulls sort before any non-null string and two nulls compare equal, so remarks without an
        // author come first.
        if (s1 == null || s2 == null){
            if (s1 == s2){
                return 0;
            } else if (s1 == null){
                return -1;
            } else {
                return 1;
            }
        }

        return s1.compareTo(s2);
    }

    @Override
    public int compareTo(RemarkItem o) {
        int result = stringCompare(this.author, o.author);
        if (result == 0){
            result = stringCompare(this.remark, o.remark);
        }
        return result;
    }
}
