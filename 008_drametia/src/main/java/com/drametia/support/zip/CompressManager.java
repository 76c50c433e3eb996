package com.drametia.support.zip;

public class CompressManager {

}
