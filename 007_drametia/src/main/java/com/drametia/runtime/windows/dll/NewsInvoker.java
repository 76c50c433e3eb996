/*
 * Wraps the native news library, which shows news in a window handle, reports a server version and
 * runs online updates. A shared instance is created on first request. It loads the library only
 * when a news directory exists under the workbench path, then hands the library the config file,
 * picture directory and version executable paths. Each public action does nothing or returns false
 * when that load failed, and needUpdate compares dotted version strings part by part as numbers.
 */
package com.drametia.runtime.windows.dll;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

public class NewsInvoker {

    private static final String DLL_NAME = "news-x86.dll";
    private static final String DLL_NAME_X86 = "news-x64.dll";
    private static final String CONFIGFILE_NAME = "news.ini";
    private static final String PIC_DIR = "pic";

    private boolean successLodLib;
    /**
     * Set only by needUpdate from a successful server query; it is null until then.
     */
    private String svrVersion;
    private static NewsInvoker invoker;

    private static native void iniPathInfo(String configPath,String imgPath,String versionExePath);

    private static native void showNews(long handle);

    private static native String haveShow();

    private static native String getServerVersion();

    private static native void doOnlineUpdate(String version);

    private static native void callZS(String param);

    private static native void callZSOnlineUpdate();

    public static NewsInvoker getInvoker(){
        if(invoker == null){
            invoker = new NewsInvoker();
            String rootPath = SystemPathInfo.getWorkBenchPath();
            invoker.successLodLib = loadNewsLib(rootPath);
        }
        return invoker;
    }

    private boolean isShowed(){
        // The library answers with text. Boolean.valueOf treats only a case-insensitive "true" as
        // shown, and null or any other text as not shown.
        String haveShow = haveShow();
        return Boolean.valueOf(haveShow);
    }

    public void firstShow(long handle){
        // The load check comes first, so haveShow is not called when the library is missing.
        if(successLodLib && !isShowed()){
            show(handle);
        }
    }

    public void show(long handle){
        if(successLodLib){
            showNews(handle);
        }
    }

    public String getSvrVersion(){
        return this.svrVersion;
    }

    public void doUpdateSoftware(String version){
        if(StringUtil.isStringEmptyOrNull(version)){
            return;
        }
        if(successLodLib){
            doOnlineUpdate(version);
        }
    }

    public void doCallZSOnlineUpdate(){
        if(successLodLib){
            callZSOnlineUpdate();
        }
    }

    public void invokeZS(String param){
        if(!successLodLib){
            return;
        }
        if(param == null){
            param = "";
        }
        NewsInvoker.callZS(param);
    }

    public boolean needUpdate(String currentVersion){
        String serverVersion = "";
        if(!successLodLib){
            return false;
        }
        try{
            serverVersion = getServerVersion();
            this.svrVersion = serverVersion;
        }
        catch(Exception e){
            // Any exception from the query counts as no version, and svrVersion keeps its previous
            // value.
            serverVersion = "";
        }

        if(StringUtil.isStringEmptyOrNull(serverVersion)){
            return false;
        }
        // An empty current version against a known server version counts as outdated.
        if(StringUtil.isStringEmptyOrNull(currentVersion)){
            return true;
        }
        // Both versions are trimmed, upper-cased and stripped of one leading V, so "v1.2" and
        // "1.2" compare equal.
        currentVersion = currentVersion.trim().toUpperCase();
        serverVersion = serverVersion.trim().toUpperCase();
        if(currentVersion.startsWith("V")){
            currentVersion = currentVersion.substring(1);
        }
        if(serverVersion.startsWith("V")){
            serverVersion = serverVersion.substring(1);
        }
        String[] curVerArray = currentVersion.split("\\.");
        String[] svrVerArray = serverVersion.split("\\.");
        // A string made only of dots, such as "..", splits to an empty array and is refused.
        if(curVerArray.length <= 0 || svrVerArray.length <= 0){
            return false;
        }
        // The common parts are compared first; extra server parts above zero then mean update:
        // "1.2" against server "1.2.1" gives true.
        int minLen = Math.min(curVerArray.length,svrVerArray.length);
        int cmpCnt = 0;
        // Parts compare as numbers and the first unequal part decides, so current 1.3 against
        // server 1.10 gives true.
        while(cmpCnt < minLen){
            try{
                // A part that is not a plain integer, such as "2a", throws, and the method answers
                // false.
                int curCmp = Integer.valueOf(curVerArray[cmpCnt]);
                int svrCmp = Integer.valueOf(svrVerArray[cmpCnt]);
                if(curCmp == svrCmp){
                    cmpCnt++;
                    continue;
                }
                else if(svrCmp <= curCmp){
                    return false;
                }
                else{
                    return true;
                }
            }
            catch(Exception e){
                return false;
            }
        }
        // Extra current parts are ignored, so current 1.2.5 against server 1.2 gives false.
        for(int i = minLen; i < svrVerArray.length; i++){
            try{
                if(Integer.valueOf(svrVerArray[i]) > 0){
                    return true;
                }
            }
            catch(Exception e){
                return false;
            }
        }
        return false;
    }

    private static boolean loadNewsLib(String rootPath){
        // Without a news folder under rootPath, nothing is loaded and every action stays disabled.
        File file = new File(rootPath,"news");
        if(!FileUtil.directoryExist(file)){
            return false;
        }
        try{
            // An UnsatisfiedLinkError from loadLib is an Error, not an Exception, so the catch
            // below does not take it and it reaches the caller of getInvoker.
            if(!WindowsDllLoader.loadLib("news-x86","news-x64")){
                return false;
            }
            File imgFile = new File(file,PIC_DIR);
            if(!FileUtil.directoryExist(imgFile)){
                // The picture directory is created if absent, so the library is given a path that
                // exists.
                imgFile.mkdirs();
            }
            String imgPath = imgFile.getPath();
            // The paths are handed to the library once, right after a successful load.
            iniPathInfo(new File(file,CONFIGFILE_NAME).getPath(),imgPath,new File(rootPath,"版本说明.exe").getPath());
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

}
