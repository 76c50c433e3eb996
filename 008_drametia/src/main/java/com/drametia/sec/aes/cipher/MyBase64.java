package com.drametia.sec.aes.cipher;

public class MyBase64 {

}
