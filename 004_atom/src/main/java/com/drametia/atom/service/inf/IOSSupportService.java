/*
 * Default operating-system hooks for the SWT user interface. They cover window stacking through
 * native win32 SetWindowPos, a control's position on screen, launching programs or files through
 * cmd.exe or a direct process, a file's time stamp and the OS name. Implementations must supply
 * openInExplorer, openFile and getOSDistributor. The other methods have defaults that target
 * Windows and may be overridden. invoke calls exec when the path is neither an existing file nor
 * an existing directory.
 */
package com.drametia.atom.service.inf;

import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public interface IOSSupportService {
    /**
     * Raises the window above all others without leaving it pinned. It first makes the window
     * topmost, then queues a reset to not-topmost. Passing the current location and size with
     * flags 0 keeps the window's geometry unchanged.
     */
    default void windowOnTop(Shell shell) {
        Point loation = shell.getLocation();
        Point demension = shell.getSize();
        OS.SetWindowPos(shell.handle, OS.HWND_TOPMOST , loation.x, loation.y, demension.x, demension.y, 0);
        // asyncExec runs the reset later on the UI thread, after the topmost call has already
        // brought the window forward. Without this reset the shell would stay always-on-top.
        shell.getDisplay().asyncExec(() -> {
            OS.SetWindowPos(shell.handle, OS.HWND_NOTOPMOST , loation.x, loation.y, demension.x, demension.y, 0);
        });
    }

    default void windowOnBottom(Shell shell) {
        Point loation = shell.getLocation();
        Point demension = shell.getSize();
        OS.SetWindowPos(shell.handle, OS.HWND_BOTTOM, loation.x, loation.y, demension.x, demension.y, 0);
    }

    default Rectangle getWindowRect(Control control) {
        // Display.map converts the control's location from its parent's coordinates to display
        // coordinates. The size is fixed at 10 by 10 rather than taken from the control.
        Point location = control.getDisplay().map(control.getParent(),null, control.getLocation());
        return new Rectangle(location.x,location.y, 10, 10);
    }

    default int getScrollCount(Event event) {
        // The default ignores the event and always reports one scroll step.
        return 1;
    }

    default String getExecSuffix() {
        return ".exe";
    }

    default void invoke(String appPath, String... params) {
        if(FileUtil.directoryExist(appPath) || FileUtil.fileExist(appPath)) {
            // The start command takes its first quoted argument as a window title, so the quoted
            // blank keeps the app path from being used as the title. For appPath C:\Tools\ed.exe
            // and param a b.txt, the command becomes cmd.exe /c start " " "C:\Tools\ed.exe" "a
            // b.txt". Quoting each part keeps paths that contain spaces in one piece.
            List<String> cmds  = CollectionUtil.createList("cmd.exe", "/c", "start", "\" \"");
            cmds.add("\"" + appPath + "\"");
            if(!CollectionUtil.isEmpty(params)) {
                for(String param : params) {
                    cmds.add("\"" + param + "\"");
                }
            }
            try {
                HyLogUtil.logInfo("invoke editor with params:" + StringUtil.join(cmds, " "));
                // An IOException is printed and not rethrown, so the caller gets no sign that the
                // launch failed.
                Runtime.getRuntime().exec(cmds.toArray(new String[0]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            exec(appPath, params);
        }
    }

    /**
     * Passes appName and each param as separate arguments with no quoting or shell. appName is
     * resolved as a command, for example a program on the search path.
     */
    default void exec(String appName, String... params) {
        List<String> lstParams  = CollectionUtil.createList(appName);
        if(!CollectionUtil.isEmpty(params)) {
            for(String param : params) {
                lstParams.add(param);
            }
        }
        try {
            Runtime.getRuntime().exec(lstParams.toArray(new String[0]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    boolean openInExplorer(String filePath);

    boolean openFile(String filePath);

    /**
     * Despite the name, this returns the last-modified time. The millisecond value becomes a Date
     * and is then formatted. A missing file gives an empty string.
     */
    default String getFileCreateTime(File openFile) {
        if(!FileUtil.fileExist(openFile)) {
            return "";
        }
        Date modifyDate = DateUtil.formateDate(openFile.lastModified());

        return DateUtil.formatDate(modifyDate);
    }

    default boolean addSystemTrayAddition(Shell shell) {
        return false;
    }

    default String getOSName() {
        // The OS name is upper-cased, so "Mac OS X" becomes "MAC OS X".
        return System.getProperty("os.name").toUpperCase();
    }

    String getOSDistributor();
}
