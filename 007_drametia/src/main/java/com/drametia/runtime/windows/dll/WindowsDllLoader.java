/*
 * Loads a native library only on Windows, choosing the 32-bit or 64-bit variant from the os.name
 * and os.arch system properties. loadLib resolves library names on java.library.path, while load
 * takes file paths and checks that they exist first. Architectures other than x86, x86_64 and
 * amd64 fall back to the 32-bit variant.
 */
package com.drametia.runtime.windows.dll;

import com.drametia.support.tools.FileUtil;

public class WindowsDllLoader {

    /**
     * <font color="#62A8D1">载入DLL</font><br> <br>
     * 其他：<br>
     * 如果找不到指定的操作系统的库文件，将直接抛错： java.lang.UnsatisfiedLinkError文件未找到 <br>
     * @param runtime_library_x86_windows 32位库名
     * @param runtime_library_x64_windows 64位库名
     * @return 是否载入（非Windows系统不载入，返回false）
     */
    public static boolean loadLib(String runtime_library_x86_windows,String runtime_library_x64_windows){
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        try{
            // The substring test matches any os.name containing Windows, such as "Windows 10".
            if(osName.indexOf("Windows")!=-1){
                if(osArch.equals("x86")){
                    System.loadLibrary(runtime_library_x86_windows);
                }
                else if(osArch.equals("x86_64")||osArch.equals("amd64")){
                    System.loadLibrary(runtime_library_x64_windows);
                }
                else{
                    System.loadLibrary(runtime_library_x86_windows);
                }
                return true;
            }
            return false;
        }
        catch(UnsatisfiedLinkError e){
            // just ignore this error cause this already load by extern classloader
            if(e.getMessage().indexOf("already loaded in another classloader") != -1){
                return true;
            }
            // Any other link error, such as a library not found on java.library.path, is rethrown
            // rather than turned into false.
            throw e;
        }
    }

    /**
     * <font color="#62A8D1">加载库文件</font><br> <br>
     * 其他：指定加载库文件，会检验路径是否存在 <br>
     * @param runtime_library_x86_path 32位库路径
     * @param runtime_library_x64_path 64位库路径
     * @return 是否加载成功
     */
    public static boolean load(String runtime_library_x86_path,String runtime_library_x64_path){
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        try{
            // Off Windows, false is returned before any file is checked.
            if(osName.indexOf("Windows") == -1){
                return false;
            }

            if(osArch.equals("x86")){
                // A missing file gives false without attempting the load.
                if(FileUtil.fileExist(runtime_library_x86_path)){
                    System.load(runtime_library_x86_path);
                    return true;
                }
                return false;

            }
            else if(osArch.equals("x86_64") || osArch.equals("amd64")){
                if(FileUtil.fileExist(runtime_library_x64_path)){
                    System.load(runtime_library_x64_path);
                    return true;
                }
                return false;
            }
            else{
                // Same 32-bit fallback as loadLib for unlisted architectures such as aarch64.
                if(FileUtil.fileExist(runtime_library_x86_path)){
                    System.load(runtime_library_x86_path);
                    return true;
                }
                return false;
            }
        }
        catch(UnsatisfiedLinkError e){
            // A file that exists but fails to link is reported on standard error and also gives
            // false.
            e.printStackTrace();
            return false;
        }
    }

}
