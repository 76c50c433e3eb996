package com.drametia.atom.shell.expr;

import com.drametia.basic.ui.treenode.TreeNodeContentProvider;

/**
 * 土方算量公式树的内容提供器。输入为根树节点，其下为公式类型(EarthWorkExprType)节点，
 * 类型节点下为计算公式(Formula)节点。
 */
public class ExprContentProvider extends TreeNodeContentProvider {

}
