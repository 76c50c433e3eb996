/*
 * A read-only variant of the quota viewer: every edit is ignored and reports that no refresh is
 * needed.
 */
package com.drametia.mole.datasource.dataview;

/**
 * 定额的只读取值显示器：只取值显示，不修改定额。
 */
public class QuotaDataSourceDataViewer extends QuotaGetterDataViewer {

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		return RefreshType.NONE;
	}
}
