/*
 * Wraps the native HyMessageIntf library, which starts, stops and checks the installation of a
 * message service, behind a lazily created shared instance. The library is loaded once, when the
 * instance is first requested, and only while PlatFormUtil.isX86_64OS() is false. Every public
 * method returns false when loading failed or a native call throws UnsatisfiedLinkError.
 */
package com.drametia.runtime.windows.dll;

import com.drametia.support.platform.PlatFormUtil;

public class HmMessage {

    private static final String HMLIC_DLL_RELATIVE_PATH = "Drametia/Msg/HyMessageIntf.dll";
    private boolean loaded;
    private static HmMessage invoker;

    /**
     * These natives are bound from HyMessageIntf; calling them without the library throws
     * UnsatisfiedLinkError, which the public wrappers catch.
     */
    private static native boolean start();

    private static native boolean stop();

    private static native boolean haveInstalled();


    public static HmMessage getInvoker() {
        if (invoker == null) {
            invoker = new HmMessage();
            // The load result is stored once, so a failed load is not retried for this instance.
            invoker.loaded = loadNewsLib();
        }
        return invoker;

    }

    public boolean startService() {
        if (loaded) {
            try {
                return start();
            }catch (UnsatisfiedLinkError e){
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean stopService() {
        if (loaded) {
            try {
                return stop();
            }catch (UnsatisfiedLinkError e){
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean haveInstalledService() {
        // x64退出
        if (loaded && !PlatFormUtil.isX86_64OS()) {
            try {
                return haveInstalled();
            }catch (UnsatisfiedLinkError e){
                return false;
            }
        } else {
            return false;
        }
    }

    private static boolean loadNewsLib() {
        if (!PlatFormUtil.isX86_64OS()) {
            try {
                System.loadLibrary("HyMessageIntf");
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

}
