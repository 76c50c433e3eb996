package com.drametia.mole.datasource.dataview;

/**
 * 章节（分部）的取值显示器
 */
public class CaptionGetterDataViewer extends BaseItemGetterDataViewer {
}
