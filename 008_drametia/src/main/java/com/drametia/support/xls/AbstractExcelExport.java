package com.drametia.support.xls;

public class AbstractExcelExport<T> {

}
