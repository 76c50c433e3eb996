/*
 * Builds and reads zip archives of report-period files, using a timestamped staging directory
 * under the system temp path. export unpacks any existing archive into staging, reads its
 * BSconfig.txt listing, moves each new file in, rewrites the listing, zips staging back over the
 * target, and then deletes staging. zipNewPigonholeFile packs whatever sits in the current export
 * path, and getPigonholeFile unpacks the system archive for browsing. exportPath and exportList
 * are instance state shared by all of these, so calls on one instance must not interleave.
 */
package com.drametia.atom.shell.zip;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.zip.AZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipExportEngine {

    /**
     * 导出的目标目录
     */
    private String exportPath;

    /**
     * 文件列表
     */
    private List<String> exportList;

    /**
     * Name of the listing file inside each archive, one file name per line. It is kept out of the
     * listing it writes and out of the file lists it returns.
     */
    private static final String DEFAULT_CONFIG_FILE = "BSconfig.txt";

    private static final String PDS_TMP_DIR = "PDS_DIR";

    /**
     * Set when the existing archive could not be carried into staging.
     */
    private boolean oldArchiveFailed;

    /**
     * 目标目录
     */
    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    /**
     * 构造
     */
    private void initExport() {

        long time = System.currentTimeMillis();
        // The millisecond suffix gives each run its own directory, "PDS_DIR" followed by the
        // current time. The trailing separator lets later code append file names directly.
        this.exportPath = SystemPathInfo.getSystemTmpFilePath() + PDS_TMP_DIR + String.valueOf(time)
                + File.separator;

        File dir = new File(this.exportPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The list restarts empty on each run, so names from earlier runs on this instance never
        // leak in.
        this.exportList = new ArrayList<String>();
    }

    protected String getFileExt() {
        return "*.zip";
    }



    /**
     * 导出配置文件并返回路径
     *
     * @return String 返回配置文件的路径
     */
    private String exportConfigFile() {

        String fileName = this.exportPath + DEFAULT_CONFIG_FILE;
        try {
            @SuppressWarnings("resource")
            FileWriter fw = new FileWriter(fileName);

            try {
                for (int i = 0; i < this.exportList.size(); i++) {
                    String item = exportList.get(i);
                    // The listing never names itself.
                    if (item.trim().equals(DEFAULT_CONFIG_FILE))
                        continue;
                    // CRLF is written before each entry after index 0, so there is no trailing
                    // newline.
                    if (i > 0) {
                        fw.write("\r\n");
                    }
                    fw.write(item);

                }
            } finally {
                if (fw != null)
                    fw.close();
            }

        } catch (IOException e) {
            // Returns null on a write failure. packReport ignores the return value, so zipping
            // goes ahead either way.
            fileName = null;
        }
        return fileName;
    }

    /**
     * @param File file
     * @return int 返回0表示导出成功,返回3表示报告期不存在,返回4表示导出出错
     */
    private int exportSingleReportPeriod(File file) {
        // Codes: 3 means the source is missing, 4 means an exception was thrown, and 0 means
        // success, including the case where the user declined to overwrite.
        if (!file.exists()) {
            return 3;
        }
        String fileName = file.getName();
        String desFileName = this.exportPath + fileName;
        try {
            File desFile = new File(desFileName);

            // After a successful copy the source is deleted, so the file is moved rather than
            // copied. When the copy does not happen, the source stays and the name is still
            // recorded.
            if (copyFileAfterCheck(file, desFile)) {
                FileUtil.deleteFolder(file.getPath());
            }
            if (!fileName.contains(DEFAULT_CONFIG_FILE)) {
                this.exportList.add(fileName);
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 4;
        }

    }

    /**
     * 复制文件前的一些检查
     *
     * @return boolean
     * @static
     */
    public static boolean copyFileAfterCheck(File srcFile, File desFile) {
        if (desFile.exists()) {
            // Any answer other than 0 keeps the existing file and skips the copy.
            if (DialogAssistant.openQuestion("确认覆盖", "取消", "报告期文件已经存在，确定覆盖？") != 0) {
                return false;
            }
        }
        return FileUtil.copyFile(srcFile, desFile);
    }

    /**
     * 打开已存在的归档文件
     *
     * @param String unzipFileName
     */
    private void exportOldReportPeriod(String unzipFileName) {

        // The flag resets on each attempt. A missing archive is not a failure, so the first export
        // starts from an empty staging directory.
        this.oldArchiveFailed = false;
        try {
            File file = new File(unzipFileName);

            if (!file.exists())
                return;
            // The previous archive is unpacked into staging so its files are zipped again together
            // with the new ones.
            unZip(unzipFileName, this.exportPath);

            file = new File(this.exportPath + File.separator + DEFAULT_CONFIG_FILE);

            if (!file.exists())
                return;

            InputStreamReader input = null;
            BufferedReader br = null;
            try {
                input = new InputStreamReader(new FileInputStream(file));
                br = new BufferedReader(input);
                // Every line of the old listing is carried forward into exportList before new
                // names are added.
                String temp = br.readLine();
                if (temp != null)
                    do {
                        this.exportList.add(temp);
                        temp = br.readLine();
                    }
                    while (temp != null);
            } finally {
                if (input != null) input.close();
                if (br != null) br.close();
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            // Any exception, including one from unZip, sets the flag. export then discards staging
            // and returns 4.
            this.oldArchiveFailed = true;

        }

    }

    /**
     * 打包报告期
     *
     * @param String exportFileName
     */
    private void packReport(String exportFileName) {

        File file = new File(exportFileName);
        // Deletes the existing target archive before rewriting it. Its content already sits in
        // staging, having been unpacked earlier.
        if (file.exists()) {
            emptyDir(file);
        }

        this.exportConfigFile();

        // 若是存在报告期再去执行
        if (this.exportList.size() > 0) {
            // Zips the whole staging directory, including BSconfig.txt.
            AZipUtil.zip(this.exportPath, exportFileName, false);
        }

    }

    /**
     * 清空指定文件夹(递归)
     *
     * @return void
     */
    private void emptyDir(File file) {
        // Deletes depth-first, because File.delete fails on a non-empty directory. Despite the
        // name, the given file or directory itself is removed too.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] subfiles = file.listFiles();
                if (subfiles != null && subfiles.length > 0) {
                    for (File subFile : subfiles) {
                        emptyDir(subFile);
                    }
                }
                file.delete();
            } else
                file.delete();
        }

    }

    /**
     * 删除导出目录
     *
     * @return void
     */
    public void deleteExportDir() {
        emptyExportDir();
        // Once exportPath is null, zipNewPigonholeFile returns -1 until setExportPath or
        // initExport sets it again.
        this.exportPath = null;
    }

    /**
     * 清空导出目录
     *
     * @return void
     */
    private void emptyExportDir() {
        // Requires exportPath to be non-null, since File rejects a null path.
        File file = new File(this.exportPath);
        if (file.exists()) {
            emptyDir(file);
        }

    }

    /**
     * 导出成果文件
     *
     * @param String filePath 要导出的成果文件存放路径
     * @return int 0表示成功,1表示要导出的报告期为空
     */
    public int export(String filePath, List<String> items) {
        // Returns 1 before any staging directory is created.
        if (items == null || items.size() == 0)
            return 1;

        initExport();

        this.exportOldReportPeriod(filePath);

        // The existing archive could not be read, so nothing is changed on disk apart from the
        // staging cleanup.
        if (this.oldArchiveFailed) {
            deleteExportDir();
            return 4;
        }

        int result = 0;
        int temp = 0;
        int count = items.size();

        for (int i = 0; i < count; i++) {
            String item = items.get(i);
            File file = new File(item);
            temp = exportSingleReportPeriod(file);
            // Keeps the worst code. For example, results 0, 3, 0 give 3, and 3 then 4 give 4.
            // Packing still goes ahead when some items fail.
            result = temp > result ? temp : result;
        }

        //打包
        packReport(filePath);

        //删除导出目录
        deleteExportDir();

        return result;

    }

    /**
     * 新采集的报告期打包
     *
     * @return 0表示打包成功
     */
    public int zipNewPigonholeFile(String filePath) {

        int result = 0;

        // The listing is rebuilt from the top-level names in exportPath rather than from an
        // earlier run.
        this.exportList = new ArrayList<String>();

        // Returns -1 when no staging path is set or the path is blank.
        if (this.exportPath == null || this.exportPath.trim().equals(""))
            result = -1;
        else {
            File file = new File(this.exportPath);

            if (file.exists()) {
                for (String fileName : file.list()) {
                    if (!DEFAULT_CONFIG_FILE.equals(fileName))
                        this.exportList.add(fileName);
                }
                //打包
                packReport(filePath);
            } else
                result = -1;
        }

        return result;

    }

    /**
     * 解压上期文件
     *
     * @return ArrayList 返回系统归档文件
     */
    @SuppressWarnings("rawtypes")
    public List<File> getPigonholeFile() {
        // Creates a fresh staging directory, which getExportPath exposes and deleteExportDir
        // removes afterwards.
        initExport();
        return getUunzipOldFile();
    }

    public String getExportPath() {
        return this.exportPath;
    }

    /**
     * 系统归档目录中的文件列表
     *
     * @return ArrayList 返回解压后的文件
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<File> getUunzipOldFile() {
        try {

            // The pigeonhole path is treated as a single zip file.
            File file = new File(SystemPathInfo.getPigonholePath());

            if (!file.exists()) {
                // Removes the staging directory created just before and returns null.
                emptyExportDir();
                return null;
            }
            unZip(SystemPathInfo.getPigonholePath(), this.exportPath);
            file = new File(this.exportPath);

            if (!file.exists())
                return null;

            List<File> fileList = new ArrayList<File>();

            for (String fileName : file.list()) {
                if (!fileName.contains(DEFAULT_CONFIG_FILE))
                    fileList.add(new File(this.exportPath, fileName));
            }

            // An empty staging directory is removed, but an empty list is still returned. A null
            // return means the archive is missing or an exception was thrown.
            if (fileList.isEmpty()) {
                emptyExportDir();
            }

            return fileList;

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();

        }
        return null;
    }

    /**
     * 建立zip文件的目录结构
     *
     * @param String directory
     * @param String subDirectory
     * @return void
     */
    private void createDirectory(String directory, String subDirectory) {

        File dirFile = new File(directory);
        try {

            if (subDirectory == "" && !dirFile.exists())
                dirFile.mkdir();

            else if (subDirectory != "") {
                // Backslashes are normalised, then each segment is created in turn. For example,
                // "a/b" makes directory/a and then directory/a/b.
                String dirs[] = subDirectory.replace('\\', '/').split("/");
                for (int i = 0; i < dirs.length; i++) {
                    File subFile = new File(directory + File.separator + dirs[i]);
                    if (!subFile.exists())
                        subFile.mkdir();
                    directory += File.separator + dirs[i];
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * zip文件解压缩
     *
     * @param String zipFileName
     * @param String outputDirectory
     */
    @SuppressWarnings({"rawtypes", "deprecation"})
    public void unZip(String zipFileName, String outputDirectory) throws Exception {
        try {
            final String GBK = "gbk";
            // Entry names are decoded with the GBK charset.
            ZipFile zipFile = new ZipFile(zipFileName, GBK);
            Enumeration e = zipFile.getEntries();
            ZipEntry zipEntry = null;

            createDirectory(outputDirectory, "");
            File baseDir = new File(outputDirectory);
            while (e.hasMoreElements()) {

                zipEntry = (ZipEntry) e.nextElement();
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Drops the trailing slash of a directory entry name.
                    name = name.substring(0, name.length() - 1);
                    File dirEntry = new File(outputDirectory + File.separator + name);
                    // Entries whose canonical path would fall outside the output directory, such
                    // as "../x", are skipped.
                    if (!isWithinDirectory(baseDir, dirEntry))
                        continue;
                    dirEntry.mkdir();
                } else {
                    if (!isWithinDirectory(baseDir, new File(outputDirectory + File.separator + zipEntry.getName())))
                        continue;
                    String fileName = zipEntry.getName();
                    fileName = fileName.replace('\\', '/');
                    if (fileName.indexOf("/") != -1) {
                        // Creates parent directories before the file is written.
                        createDirectory(outputDirectory, fileName.substring(0, fileName.lastIndexOf("/")));
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                    }

                    File outFile = new File(outputDirectory + File.separator + zipEntry.getName());
                    outFile.createNewFile();
                    InputStream in = zipFile.getInputStream(zipEntry);
                    FileOutputStream out = new FileOutputStream(outFile);
                    // Copies the entry in 1 KB chunks.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();

                }
            }
            zipFile.close();

        } catch (Exception ex) {
            // Failures are printed and passed on to the caller.
            System.out.println(ex.getMessage());
            // The exception is rethrown so that exportOldReportPeriod can set its failure flag.
            throw ex;

        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such as
     * /tmp/outside from matching a base of /tmp/out.
     */
    private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

}
