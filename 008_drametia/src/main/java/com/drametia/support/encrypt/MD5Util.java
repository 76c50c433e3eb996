package com.drametia.support.encrypt;

public class MD5Util {

}
