package com.drametia.hyplat.app.util;

public class QueryInfo {

}
