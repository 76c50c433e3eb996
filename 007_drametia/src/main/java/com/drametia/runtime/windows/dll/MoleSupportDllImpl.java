/*
 * Implements the mole support service over a native MoleSupport library, loaded for the JVM's
 * architecture on first use through WindowsDllLoader. Each load-checking method falls back to an
 * empty, zero, -1 or no-op result when the load failed. Hardware identifiers are read once and
 * cached in fields, and the MAC address falls back to the Java network API when the native value
 * is empty. The quake methods call the library directly, and messageStart hands off to HmMessage.
 */
package com.drametia.runtime.windows.dll;

import com.drametia.atom.service.inf.IMoleSupportService;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class MoleSupportDllImpl implements IMoleSupportService {

    private static native String getExePath();

    private static native void zip(String srcPath,String zipPathName);

    private static native String getFileCreateTime(String filePath);

    private static native int proDelete(String filePath);

    private static native void fileExtAssociate(String exePath,String extension,String extensionDesc,
                                                String softwareName);

    private static native String getDiskSn();

    private static native String getCpuSn();

    private static native String getMemorySn();

    private static native long getMemorySize();

    private static native String getMacAddr();

    private static native boolean connect();

    private static native void disconnect();

    private static native void show();

    private static native void startProcess();

    /**
     * Null means no load has completed yet; once loadLib returns, the result is kept and reused by
     * every later check.
     */
    private Boolean successLoadSupport = null;

    /**
     * Null means not yet read. A value is cached even when it is empty, so a lookup that found
     * nothing is not repeated.
     */
    private String diskSN = null;
    private String cpuSN = null;
    private String memSN = null;
    private String macAddr = null;
    private Long memSize = null;

    public boolean isSuccessLoadLib(){
        if(successLoadSupport != null){
            return successLoadSupport;
        }
        // Picks MoleSupport-x86 or MoleSupport-x64 by os.arch and gives false off Windows; a
        // missing library arrives as an UnsatisfiedLinkError thrown by loadLib.
        successLoadSupport = WindowsDllLoader.loadLib("MoleSupport-x86","MoleSupport-x64");
        return successLoadSupport;
    }

    @Override
    public boolean isQuakeInstalled(){
        if(!isSuccessLoadLib()){
            return false;
        }
        // An empty path from the library, or a path with no file behind it, both mean not
        // installed.
        String path = getExePath();
        if(StringUtil.isStringEmptyOrNull(path)){
            return false;
        }
        File quake = new File(path);
        return quake.exists();
    }

    @Override
    public void fileZipDir(String srcPath,String zipPathName){
        if(!isSuccessLoadLib()){
            return;
        }
        // Zips only an existing source directory; zipPathName is not checked here.
        if(!FileUtil.directoryExist(srcPath)){
            return;
        }
        zip(srcPath,zipPathName);
    }

    @Override
    public String fileGetCreateTime(String filePath){
        File file = new File(filePath);
        String result = "";
        // The last-modified time, formatted by DateUtil, is the fallback when the library is
        // unavailable; a missing file yields an empty string.
        if(FileUtil.fileExist(filePath)){
            long lastModified = file.lastModified();
            Date time = DateUtil.formateDate(lastModified);
            result = DateUtil.formatDate(time);
        }
        if(!isSuccessLoadLib()){
            return result;
        }
        // When the library loaded, its creation time replaces the fallback, and the native result
        // is returned even for a missing file.
        return getFileCreateTime(filePath);
    }

    @Override
    public int fileDelete2Recycle(String filePath){
        if(!isSuccessLoadLib()){
            return -1;
        }
        if(FileUtil.fileExist(filePath)){
            // The native result is returned unchanged; -1 is this method's own value for no
            // library or no such file.
            return proDelete(filePath);
        }
        return -1;
    }

    @Override
    public void registExtension(String exePath,String extension,String extensionDesc,String softwareName){
        if(!isSuccessLoadLib()){
            return;
        }
        fileExtAssociate(exePath,extension,extensionDesc,softwareName);
    }

    @Override
    public String pcGetDiskSerialNo(){
        if(diskSN != null){
            return diskSN;
        }
        diskSN = "";
        if(!isSuccessLoadLib()){
            return diskSN;
        }
        diskSN = StringUtil.getStringWhetherNull(getDiskSn()).trim();
        return diskSN;
    }

    @Override
    public String pcGetCpuSerialNo(){
        if(cpuSN != null){
            return cpuSN;
        }
        cpuSN = "";
        if(!isSuccessLoadLib()){
            return cpuSN;
        }
        cpuSN = StringUtil.getStringWhetherNull(getCpuSn()).trim();
        return cpuSN;
    }

    @Override
    public String pcGetMemorySerialNo(){
        if(memSN != null){
            return memSN;
        }
        memSN = "";
        if(!isSuccessLoadLib()){
            return memSN;
        }
        memSN = StringUtil.getStringWhetherNull(getMemorySn()).trim();
        return memSN;
    }

    @Override
    public long pcGetTotalMemorySize(){
        if(memSize != null){
            return memSize;
        }
        // Zero serves as the not-available value for total memory and is cached like a real size.
        memSize = 0l;
        if(!isSuccessLoadLib()){
            return memSize;
        }
        memSize = getMemorySize();
        return memSize;
    }

    @Override
    public String pcGetMacAddress(){
        if(macAddr != null){
            return macAddr;
        }
        macAddr = "";
        if(!isSuccessLoadLib()){
            return macAddr;
        }
        macAddr = StringUtil.getStringWhetherNull(getMacAddr()).trim();
        if(StringUtil.isStringEmptyOrNull(macAddr)){
            // readNetWorkMac can return null, which leaves the cache unset, so the next call reads
            // everything again.
            macAddr = readNetWorkMac();
        }
        return macAddr;
    }

    private String readNetWorkMac(){
        InetAddress address;

        try{
            address = InetAddress.getLocalHost();
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            // Null when no interface holds the local host address.
            if(null == ni)
                return null;
            // getHardwareAddress can return null for an interface without one; the resulting
            // exception is caught below and gives null.
            byte[] macByte = ni.getHardwareAddress();
            // Each format call appends to the same Formatter, so mac ends as the whole string:
            // bytes 0x00, 0x1A and 0x2B give 00-1A-2B.
            Formatter formatter = new Formatter();
            String mac = null;
            for(int i = 0; i < macByte.length; i++){
                mac = formatter.format(Locale.getDefault(),"%02X%s",macByte[i],(i < (macByte.length - 1)) ? "-" : "")
                        .toString();
            }
            return mac;
        }
        catch(UnknownHostException e){
            return null;
        }
        catch(SocketException e){
            return null;
        }
        catch(Exception e){
            return null;
        }
    }

    @Override
    public boolean quakeConnect(){
        return MoleSupportDllImpl.connect();
    }

    @Override
    public void quakeShow(){
        show();
    }

    @Override
    public void quakeStartProcess(){
        startProcess();
    }

    @Override
    public void quakeDisconnect(){
        MoleSupportDllImpl.disconnect();
    }

    @Override
    public void messageStart(){
        // Starts the message service only when HmMessage reports it installed, which is false
        // whenever PlatFormUtil.isX86_64OS() is true.
        if(HmMessage.getInvoker().haveInstalledService()){
            HmMessage.getInvoker().startService();
        }
    }
}
