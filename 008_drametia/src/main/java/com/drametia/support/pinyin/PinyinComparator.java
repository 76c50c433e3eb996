package com.drametia.support.pinyin;

public class PinyinComparator {

}
