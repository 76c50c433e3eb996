/*
 * A mutable text node in the cost analysis tree. addChild both appends the child and sets its
 * parent link, so parent is set only through addChild.
 */
package com.drametia.atom.cost.extend.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 成本分析节点
 *
 */
public class AnalysisTreeNode {
    private String content;
    private List<AnalysisTreeNode> children = new ArrayList<AnalysisTreeNode>();
    private AnalysisTreeNode parent;

    public AnalysisTreeNode(){

    }

    public AnalysisTreeNode(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the live list; adding to it directly leaves the child's parent unset.
     */
    public List<AnalysisTreeNode> getChildren() {
        return children;
    }

    public void addChild(AnalysisTreeNode child) {
        this.children.add(child);
        child.parent = this;
    }

    public AnalysisTreeNode getParent() {
        return parent;
    }

}
