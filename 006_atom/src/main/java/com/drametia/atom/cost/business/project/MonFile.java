/*
 * Models one period price file on disk, whose name and jxtb flag choose its file name and whose
 * full path is the month-file directory from SystemPathInfo plus that name. Existence checks
 * refresh the cached fileExist flag. The query methods pass the file name to PeriodInfoServiceImpl
 * for a material's market price, the file's code and its report-period details.
 * queryReportPeriodInfo copies those details into the timeStamp, area and periodType fields.
 * checkFormat first confirms the file exists, then reads its leading characters to check the
 * header.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MonFile {
    /**
     * Selects the file extension: true gives ".tbj", false gives ".zhj".
     */
    private boolean jxtb;

    @Deprecated
    private String monCode;

    private String name;

    /**
     * The fields marked transient are skipped by standard Java serialization, so after
     * deserialization they hold defaults until recomputed or queried again.
     */
    private transient boolean fileExist;

    private transient String timeStamp;

    private transient String area;

    /**
     * Starts true, so a new instance counts as usable until setUseable(false) is called.
     */
    private transient boolean useable = true;

    private transient String periodType;

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isJxtb() {
        return jxtb;
    }

    public void setjxtb(boolean jxtb) {
        this.jxtb = jxtb;
    }

    /**
     * Example: name "abc" with jxtb true gives "abc.tbj", and with jxtb false gives "abc.zhj".
     */
    public String getMonFileName() {
        return jxtb ? name + ".tbj" : name + ".zhj";
    }

    /**
     * Updates the cached flag on each call; if building the path throws, it returns false and
     * leaves the cached flag unchanged.
     */
    public boolean reCheckMonFileExist() {
        try {
            String fileName = getMonthFilePath();
            File file = new File(fileName);
            this.fileExist = file.exists();
            return this.fileExist;
        } catch (Exception e) {
            return false;
        }
    }

    public String getMonthFilePath() {
        return SystemPathInfo.getMonthFilePath() + getMonFileName();
    }

    public boolean isFileExist() {
        return fileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
    }

    public PeriodInfo queryMarketPrice(String materialCode) {
        // A null, empty or whitespace-only code returns null without calling the service.
        if (materialCode == null || "".equals(materialCode.trim())) {
            return null;
        }
        return PeriodInfoServiceImpl.queryMaterialMarketPrice(materialCode, getMonFileName());
    }

    public String queryMaterialMonFileCode() {
        // Runs the lookup only when the file is present; this call also refreshes fileExist as a
        // side effect.
        if (reCheckMonFileExist()) {
            return PeriodInfoServiceImpl.queryMonCode(getMonFileName());
        }
        return null;
    }

    public void queryReportPeriodInfo() {
        ReportPeriodDataModel dataModel = PeriodInfoServiceImpl.queryReportPeriodInfo(getMonFileName());
        // With no data from the service, the three fields keep their previous values.
        if(dataModel==null){
            return;
        }
        this.timeStamp = dataModel.getTimeStamp();
        this.area = dataModel.getArea();
        this.periodType=dataModel.getPeriodType();

    }

    /**
     * 检查文件格式
     */
    public boolean checkFormat() {
        FileReader fileReader;
        // A missing file skips all reading and ends in the false at the end.
        if (reCheckMonFileExist()) {
            try {
                fileReader = new FileReader(SystemPathInfo.getMonthFilePath()+getMonFileName());
                try {
                    char[] temp = new char[4];
                    // An empty file reads -1 and is reported as a wrong format.
                    if(fileReader.read(temp)==-1){
                        return false;
                    }
                    String str = new String(temp);
                    if(str.equals("db4o")){
                        return true;
                    }
                }catch (IOException e) {
                    // 文件被其他进程锁定时视为格式正确
                    if(e.getMessage().equals("另一个程序已锁定文件的一部分，进程无法访问。")){
                        return true;
                    }
                    // Any other read error falls through to the final false.
                    e.printStackTrace();
                }finally {
                    if(fileReader!=null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * 无用
     */
    String getUnusedMonCode() {
        return monCode;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public boolean isUsaable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
