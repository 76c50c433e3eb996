package com.drametia.support.tools;

public class FileUtil {

}
