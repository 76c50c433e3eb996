package com.drametia.atom.shell.util.grid;

/**
 * 人材机汇总表格的内容器：输入为工程的材料表，材料下列出其组成（配比、机械台班等子项）。
 * 树的展开规则与 {@link MateContentProvider} 相同。
 */
public class MaterialContentProvider extends MateContentProvider {
}
