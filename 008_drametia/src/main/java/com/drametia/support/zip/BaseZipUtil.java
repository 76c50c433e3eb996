package com.drametia.support.zip;

public class BaseZipUtil implements ICompressService {

}
