package com.drametia.atom.cost.extend.costtab;

/**
 * 模板管理选项
 */
public class TabMngrOption {
}
