/*
 * Builds a download window with two tabs, each holding a grid whose checked rows choose which
 * report periods to fetch. Pressing download looks at the tab that is showing and runs the
 * matching routine. That routine asks the grid whether any checked row is already marked
 * downloaded and may leave those rows out. It then fetches each period's bytes from a
 * report-period service, created on first use, and writes them into the month-file directory with
 * the tab's extension, .zhj or .tbj. Failures are gathered into one message; on full success the
 * grid is re-marked from the local files and given its input again.
 */
package com.drametia.atom.shell.monthfilemanager;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 月度文件下载信息价主框体
 */
public class MonthFileDialog extends CommonDialog {
    private static final String dlgTitle = "下载信息价";//"下载信息价"
    private MonthFileComposite compMonthFile;
    private JxtbComposite compJxtb;

    private CTabFolder tabFolderMonth;
    private Button btnDownLoad;
    private Button btnCancel;

    @Override
    protected boolean isResizable() {
        return super.isResizable();
    }

    /**
     * Tab to select when the dialog area is built; it is applied only inside createDialogArea, so
     * it must be set before the dialog opens. A value not below the tab count, such as 5 with two
     * tabs, falls back to tab 0.
     */
    private int tabFolderIndex = 0;

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(dlgTitle);
    }

    /**
     * Kept in a static field once created, so every dialog instance shares the same service
     * object.
     */
    private static IReportPeriodService reportPeriodService = null;

    private IReportPeriodService getReportPeriodService() {
        if (reportPeriodService == null) {
            reportPeriodService = ServiceFactory.createService(IReportPeriodService.class);
        }
        return reportPeriodService;
    }

    public int getTabFolderIndex() {
        return tabFolderIndex;
    }

    /**
     * @param tabFolderIndex 0：综合价 1：机械台班
     */
    public void setTabFolderIndex(int tabFolderIndex) {
        this.tabFolderIndex = tabFolderIndex;
    }

    public MonthFileDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        cmpContainer.setLayout(new FormLayout());
        //底部
        Composite cmpBottom = new Composite(cmpContainer, SWT.NONE);
        cmpBottom.setLayout(new FormLayout());
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, -5);
        data.height = 30;
        cmpBottom.setLayoutData(data);

        btnCancel = new Button(cmpBottom, SWT.NONE);
        FormData cancelData = new FormData();
        cancelData.right = new FormAttachment(100, -10);
        cancelData.bottom = new FormAttachment(100, -2);
        btnCancel.setLayoutData(cancelData);
        btnCancel.setText("　退出(&E)　");
        btnCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setReturnCode(Window.CANCEL);
                close();
            }
        });

        btnDownLoad = new Button(cmpBottom, SWT.NONE);
        FormData downLoadData = new FormData();
        downLoadData.right = new FormAttachment(btnCancel, -20, SWT.LEFT);
        downLoadData.bottom = new FormAttachment(100, -2);
        btnDownLoad.setLayoutData(downLoadData);
        btnDownLoad.setText("　下载(&D)　");
        btnDownLoad.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Dispatch follows the tab showing when the button is pressed, not tabFolderIndex:
                // index 0 runs the .zhj download and any other index runs the .tbj download.
                if (tabFolderMonth.getSelectionIndex() == 0) {
                    downLoadMonthFile();
                } else {
                    downLoadJxtbFile();
                }
            }
        });

        //页签
        tabFolderMonth = new CTabFolder(cmpContainer, SWT.NONE);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        // Attaching the folder's bottom to the strip's top needs cmpBottom to exist already; the
        // folder then fills all the height above the 30-pixel strip.
        formData.bottom = new FormAttachment(cmpBottom, 0, SWT.TOP);
        formData.right = new FormAttachment(100);
        tabFolderMonth.setLayoutData(formData);
        tabFolderMonth.setSimple(false);
        tabFolderMonth.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
        tabFolderMonth.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        //月度文件
        CTabItem tabItemMon = new CTabItem(tabFolderMonth, SWT.NONE);
        tabItemMon.setText("综 合 价");
        compMonthFile = new MonthFileComposite(tabFolderMonth, SWT.NONE);
        tabItemMon.setControl(compMonthFile);
        //机械台班
        CTabItem tabItemJxtb = new CTabItem(tabFolderMonth, SWT.NONE);
        tabItemJxtb.setText("机械台班");
        compJxtb = new JxtbComposite(tabFolderMonth, SWT.NONE);
        tabItemJxtb.setControl(compJxtb);

        if (tabFolderIndex < tabFolderMonth.getItemCount())
            tabFolderMonth.setSelection(tabFolderIndex);
        else tabFolderMonth.setSelection(0);

        return cmpContainer;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Returning null stops the base class from building its OK and Cancel bar; the two buttons
        // in cmpBottom take its place.
        return null;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(800, 600);
    }

    //保存到本地文件
    private boolean saveMonthFile(String fileName, byte[] content) {
        // Creates the month-file directory when it is missing and writes content to fileName
        // inside it. It returns true only after both the write and the close succeed. A name whose
        // canonical path leaves the directory, such as "../x.zhj", returns false before any file
        // is opened.
        boolean result = false;
        try {
            File f = new File(SystemPathInfo.getMonthFilePath());
            if (!f.exists() || !f.isDirectory()) {
                f.mkdirs();
            }
            File target = new File(f.getAbsolutePath() + "//" + fileName);
            if (!isInsideFolder(f, target)) {
                return false;
            }
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(target));
            dos.write(content);
            dos.close();
            result = true;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            // For any other I/O error, a notice is shown when the message carries the disk-full
            // text, and the file, if present inside the directory, is deleted at JVM exit; the
            // result stays false.
            if (ioe.getLocalizedMessage().indexOf("磁盘空间不足") >= 0)
                DialogAssistant.openInfomation("磁盘空间不足，无法所有信息价文件下载");
            File f = new File(SystemPathInfo.getMonthFilePath() + "//" + fileName);
            if (f.exists() && f.isFile() && isInsideFolder(new File(SystemPathInfo.getMonthFilePath()), f)) {
                f.deleteOnExit();
            }
        }
        return result;
    }

    //判断文件是否位于指定目录内
    private static boolean isInsideFolder(File folder, File file) {
        // Compares canonical paths, which resolve "." and ".." and links, and requires the file
        // path to start with the folder path plus a separator. The separator stops a sibling like
        // base/month2/a from passing for folder base/month, and the folder itself does not pass
        // either. A path that cannot be resolved gives false.
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 下载信息价文件
     **/
    private void downLoadMonthFile() {
        // hasDownLoadFile returns -1 when no row is checked, 0 when no checked row is marked
        // downloaded, and 1 as soon as one is. The overwrite question is asked only for 1. When
        // openQuestion returns 1, flag turns false and the rows already marked downloaded are left
        // out. The map may then be empty, and the method ends without any message.
        boolean flag = true;
        int result = compMonthFile.getCmpGrid().hasDownLoadFile(".zhj");
        if (result < 0) {
            DialogAssistant.openInfomation("您尚未选择需要下载的信息价文件，请选择。");
            return;
        } else if (result > 0) {
            if (DialogAssistant.openQuestion("本地磁盘存在相同的信息价文件，是否覆盖？") == 1) {
                flag = false;
            }
        }
        HashMap<Long, ReportPeriodDataModel> selectItems = compMonthFile.getCmpGrid().getSelectionCode(flag);
        if (selectItems.size() > 0) {
            Iterator<Long> iter = selectItems.keySet().iterator();
            StringBuffer sbFailure = new StringBuffer();
            while (iter.hasNext()) {
                Long key = iter.next();
                // Called with the same local name that saveMonthFile writes, before the content is
                // fetched.
                PeriodInfoServiceImpl.closeDB4OFile(selectItems.get(key).getName() + ".zhj");
                try {
                    byte[] reportPeriod = getReportPeriodService().getReportContent(key);
                    // A null result counts as missing on the server; the period is recorded as a
                    // failure and the loop goes on to the next key.
                    if (reportPeriod == null) {
                        sbFailure.append("\n【" + selectItems.get(key).getName() + "】：服务器不存在");
                        continue;
                    }
                    if (!saveMonthFile(selectItems.get(key).getName() + ".zhj", reportPeriod)) {
                        sbFailure.append("\n【" + selectItems.get(key).getName() + "】：写入本地磁盘失败");
                    }
                } catch (CommException e) {
                    DialogAssistant.openInfomation(e.getMessage() + "\r\n下载文件失败。");
                    return;
                } catch (Exception e) {
                    DialogAssistant.openInfomation(e.getMessage() + "\r\n下载文件失败。");
                    return;
                }
            }
            // Success is reported only when no key failed, and its count is the map size. With 3
            // keys and one null result, only the failure list naming that one period is shown, and
            // the grid keeps its old remarks.
            if (sbFailure.length() == 0) {
                DialogAssistant.openInfomation(MessageFormat.format("成功从服务器下载{0}个信息价文件到本地。", String.valueOf(selectItems.size())));
                // remarkLocalFile marks the rows that match local .zhj files and returns the same
                // input object; passing it back to setInput makes the viewer redraw the new
                // remarks.
                Object data = compMonthFile.getCmpGrid().remarkLocalFile(".zhj");
                compMonthFile.getCmpGrid().getGridViewer().setInput(data);
            } else
                DialogAssistant.openInfomation(MessageFormat.format("文件:{0}\n下载{1}", sbFailure.toString(), "失败"));
        }
    }

    /**
     * 下载机械台班文件
     **/
    private void downLoadJxtbFile() {
        // Same flow as downLoadMonthFile, applied to the second tab's grid with the .tbj
        // extension; the two differ only in these and in the success text.
        boolean flag = true;
        int result = compJxtb.getGridComposite().hasDownLoadFile(".tbj");
        if (result < 0) {
            DialogAssistant.openInfomation("您尚未选择需要下载的信息价文件，请选择。");
            return;
        } else if (result > 0) {
            if (DialogAssistant.openQuestion("本地磁盘存在相同的信息价文件，是否覆盖？") == 1) {
                flag = false;
            }
        }
        HashMap<Long, ReportPeriodDataModel> selectItems = compJxtb.getGridComposite().getSelectionCode(flag);
        if (selectItems.size() > 0) {
            Iterator<Long> iter = selectItems.keySet().iterator();
            StringBuffer sbFailure = new StringBuffer();
            while (iter.hasNext()) {
                Long key = iter.next();
                PeriodInfoServiceImpl.closeDB4OFile(selectItems.get(key).getName() + ".tbj");
                try {
                    byte[] reportPeriod = getReportPeriodService().getReportContent(key);
                    if (reportPeriod == null) {
                        sbFailure.append("\n【" + selectItems.get(key).getName() + "】：服务器不存在");
                        continue;
                    }
                    if (!saveMonthFile(selectItems.get(key).getName() + ".tbj", reportPeriod)) {
                        sbFailure.append("\n【" + selectItems.get(key).getName() + "】：写入本地磁盘失败");
                    }
                } catch (CommException e) {
                    DialogAssistant.openInfomation(e.getMessage() + "\r\n下载文件失败。");
                    return;
                } catch (Exception e) {
                    DialogAssistant.openInfomation(e.getMessage() + "\r\n下载文件失败。");
                    return;
                }
            }
            if (sbFailure.length() == 0) {
                DialogAssistant.openInfomation(MessageFormat.format("成功从服务器下载{0}个机械台班文件到本地。", String.valueOf(selectItems.size())));
                Object data = compJxtb.getGridComposite().remarkLocalFile(".tbj");
                compJxtb.getGridComposite().getGridViewer().setInput(data);
            } else
                DialogAssistant.openInfomation(MessageFormat.format("文件:{0}\n下载{1}", sbFailure.toString(), "失败"));
        }
    }
}
