/*
 * Java entry points to native DES routines for strings and files, with a convenience overload that
 * passes an empty key.
 */
package com.drametia.sec.documnet.cipher;

public class Cipher {

    //使用本地方法之前先加载本地库文件
    static {
        // Runs once at class initialization; if the library cannot load, the class fails to
        // initialize.
        System.loadLibrary("EstCipher");
    }

    /**
     * 使用DES算法,根据用户输入的密钥,对字串加密
     * @param key 密钥
     * @param encryptContent 待加密内容
     * @return 加密结果
     */
    public native String desCryptStr(String key,String encryptContent);

    /**
     * 使用DES算法,以空密钥对字串加密
     * @param encryptContent 待加密内容
     * @return 加密结果
     */
    public String desCryptStr(String encryptContent)
    {
        // Delegates to the native overload.
        return desCryptStr("",encryptContent);
    }

    /**
     * 使用DES算法,key作为密钥对文件进行加/解密
     * @param key 密钥
     * @param filePath 文件全路径
     * @return 加解密的结果message
     */
    public native String desCryptFile(String key,String filePath);
}
