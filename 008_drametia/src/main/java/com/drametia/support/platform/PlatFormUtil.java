package com.drametia.support.platform;

public class PlatFormUtil {

}
