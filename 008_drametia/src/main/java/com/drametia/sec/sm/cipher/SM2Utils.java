package com.drametia.sec.sm.cipher;

public class SM2Utils {

}
