package com.drametia.sec.aes.cipher;

public class Base64Utils {

}
