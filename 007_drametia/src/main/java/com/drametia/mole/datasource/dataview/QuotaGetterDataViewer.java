package com.drametia.mole.datasource.dataview;

/**
 * 定额的取值显示器
 */
public class QuotaGetterDataViewer extends BaseItemGetterDataViewer {
}
