/*
 * Supplies Windows behaviour for the OS support service. It turns a mouse wheel event into a
 * scroll count, reads a file's creation time through the mole support service, opens Explorer on a
 * path and opens a file with its default application. Tray setup and distributor lookup return
 * fixed values: true and an empty string.
 */
package com.drametia.runtime.windows.api;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IMoleSupportService;
import com.drametia.atom.service.inf.IOSSupportService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class WindowsSupportServiceImpl implements IOSSupportService {

    @Override
    public int getScrollCount(Event event){
        int cnt = 1;
        // 获取系统配置的鼠标滑动个数，session也需要配置
        int[] linesToScroll = new int[1];
        // Asks Windows for the configured lines per wheel notch; if the query leaves 0 or -1 in
        // the array, cnt stays 1.
        OS.SystemParametersInfo(OS.SPI_GETWHEELSCROLLLINES,0,linesToScroll,0);
        if(linesToScroll[0] != -1 && linesToScroll[0] > 0){
            // Example: an event.count of 6 with 3 lines per notch gives 2. Integer division makes
            // a count below the setting, such as 2 with 3, give 0.
            cnt = Math.abs(event.count) / linesToScroll[0];
        }
        return cnt;
    }

    @Override
    public String getFileCreateTime(File file){
        // Delegates to whatever IMoleSupportService ServiceFactory supplies at call time, normally
        // the one registered by the activator.
        return (ServiceFactory.createService(IMoleSupportService.class))
                .fileGetCreateTime(file.getPath());
    }

    @Override
    public boolean addSystemTrayAddition(Shell shell){
        // maybe not more process for Windows
        return true;
    }

    @Override
    public boolean openInExplorer(String filePath){
        // check argument
        File f = new File(filePath);
        if(!f.exists()){
            return false;
        }

        try{
            String[] splitPath = filePath.split(" "); // 按空格拆分路径，作为explorer.exe的命令参数
            String[] strCommand = new String[splitPath.length + 1];
            strCommand[0] = "explorer.exe";
            System.arraycopy(splitPath,0,strCommand,1,splitPath.length);
            if(f.isFile()){
                // For a file, the first argument becomes /select,<part>, so Explorer opens the
                // parent folder with the file highlighted; a directory path is passed plainly and
                // opened.
                strCommand[1] = "/select," + strCommand[1];
            }
            Runtime.getRuntime().exec(strCommand);
        }
        catch(IOException ex){
            return false;
        }

        return true;
    }

    @Override
    public boolean openFile(String filePath){
        File f = new File(filePath);
        if(f.exists() && f.isFile()){
            // Returns false without throwing when the AWT Desktop API is unavailable, for example
            // in a headless runtime.
            if(!Desktop.isDesktopSupported()){
                return false;
            }
            try{
                Desktop.getDesktop().open(f);
                return true;
            }catch(IOException e){
                return false;
            }
        }
        return false;
    }

    @Override
    public String getOSDistributor(){
        // 没有可识别的发行版
        return "";
    }


}
