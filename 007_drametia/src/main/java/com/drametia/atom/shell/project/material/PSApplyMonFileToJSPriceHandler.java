/*
 * Applies prices from named monthly price files to a list of materials, writing either the
 * settlement price or the standard price, as chosen by fieldName. applyMonFile reports progress
 * and wraps each requested name in a new MonFile held in monFileList. For each unlocked material
 * it then looks up the material's code in those files and refreshes the material's adjusted price
 * through PSMatrtialUpdateHandler. The price written is the before-tax price when the project
 * implements IPriceFileSettingSupport with that option on, and the plain price otherwise.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class PSApplyMonFileToJSPriceHandler
{
    private IProgressTool progressTool;

    private Project project;

    /**
     * False unless the project implements IPriceFileSettingSupport and asks for before-tax prices.
     */
    private boolean isUseBefPrice = false;

    private List<String> monFileNames;

    /**
     * Filled by addMonFile; getMonFile searches it by name, ignoring case.
     */
    private List<MonFile> monFileList;

    private List<Material> mateList;

    private String fieldName;

    /**
     * Service that stores the settlement price and its source on a material.
     */
    private IProgressSettlementService ps;
    
    private PSMatrtialUpdateHandler updateTJPricehandler;

    public PSApplyMonFileToJSPriceHandler(IProgressTool progressTool, Project project, List<Material> mateList,
            List<String> monFilenNames, String fieldName)
    {
        this.progressTool = progressTool;
        this.project = project;
        this.monFileNames = monFilenNames;
        this.mateList = mateList;
        this.fieldName = fieldName;
        ps = ServiceFactory.createService(IProgressSettlementService.class);
        updateTJPricehandler=new PSMatrtialUpdateHandler();
        
        if (project instanceof IPriceFileSettingSupport)
        {
            this.isUseBefPrice = ((IPriceFileSettingSupport)project).isUseBeforeTaxPrice();
        }
    }

    public void setProgressTool(IProgressTool progressTool)
    {
        this.progressTool = progressTool;
    }

    public void applyMonFile()
    {
        // With no materials, progress is cleared without ever being started.
        if (CollectionUtil.isEmpty(mateList))
        {
            progressTool.clearProgress();
            return;
        }

        // The total is the material count plus 5. The 5 is reported at once, then one step per
        // processed material.
        progressTool.startProgress(mateList.size() + 5);
        progressTool.updateProgress(5);

        int size = mateList.size();
        List<BaseItem> children = new ArrayList<>(size);
        children.addAll(mateList);

        // Each call appends new MonFile objects to monFileList, so calling this again on the same
        // handler lengthens the list, and getMonFile returns the first name match.
        List<String> monNames = addMonFile(monFileNames, true);

        List<String> monCodes = getMonCodes(monNames);
        for (BaseItem baseItem : children)
        {
            if (!(baseItem instanceof Material))
            {
                progressTool.updateProgress(1);
                continue;
            }
            Material mate = (Material)baseItem;
            // Locked materials are skipped and add no progress step.
            if (mate.isLocked()) { continue; }
            applyToMate(mate);
            updateMatePrice(mate, monCodes);
            progressTool.updateProgress(1);
        }
        progressTool.clearProgress();
    }

    private void applyToMate(Material mate)
    {
    }

    private void updateMatePrice(Material mate, List<String> monCodes)
    {
        PeriodInfo periodInfo;
        for (String mon : monCodes)
        {
            MonFile monFile = getMonFile(mon);
            if (monFile == null)
            {
                continue;
            }
            else
            {
                // Once a file with this name is found, a missing price entry or a non-numeric
                // price ends the whole method, so later files are not tried for this material.
                if (mon == null)
                {
                    return;
                }
                periodInfo = monFile.queryMarketPrice(mate.getCode());
                if (periodInfo == null)
                {
                    return;
                }
                // A non-numeric price string is treated as no market price for the code.
                String priceStr = periodInfo.getPriceStr();
                if (!NumberUtil.isDouble(priceStr))
                {
                    return;
                }
                Double price = Double.valueOf(priceStr);
                String befPriceStr = periodInfo.getBeforeTaxPrice();
                // A missing or non-numeric before-tax price counts as 0.0. For example, price 12.5
                // with an empty before-tax string writes 0.0 when isUseBefPrice is true, and 12.5
                // otherwise.
                double befPrice = 0.0D;
                if (NumberUtil.isDouble(befPriceStr))
                {
                    befPrice = Double.valueOf(befPriceStr);
                }
                double monPrice = isUseBefPrice ? befPrice : price;
                // At most one branch matches. For any other fieldName no price is written, but the
                // adjusted-price update below still runs.
                if (StringUtil.sameStr(fieldName, "jsPrice"))
                {
                    ps.setJSPrice(mate, monPrice);
                    // The source recorded is always the first requested file name, whichever file
                    // supplied the price.
                    String source = monFileNames.get(0);
                    ps.setJsSource(mate, source);
                }
                if (StringUtil.sameStr(fieldName, "standardPrice"))
                {
                    mate.setStandardPrice(monPrice);
                }
                updateTJPricehandler.updateMateTJPrice(mate);
            }
        }
    }

    /** 获取传入的信息价文件 */
    public MonFile getMonFile(String monName)
    {
        // A blank name, or no registered files, yields null.
        if (monName == null || "".equals(monName.trim()) || monFileList == null || monFileList.size() == 0)
        {
            return null;
        }
        for (MonFile mon : monFileList)
        {
            if (monName.equalsIgnoreCase(mon.getName()))
            {
                return mon;
            }
        }
        return null;
    }

    /** 添加工程对应的信息价文件 */
    private List<String> addMonFile(List<String> monFilenNames, boolean isMonFile)
    {
        // Without a project, no files are registered and null is returned.
        if (project == null)
        {
            return null;
        }
        List<String> lstMonFile = new ArrayList<String>();

        if (monFilenNames == null || monFilenNames.size() == 0)
        {
            return lstMonFile;
        }

        for (String monFileName : monFilenNames)
        {
            if (monFileList == null)
            {
                monFileList = new ArrayList<MonFile>();
            }

            if (!monFileList.isEmpty())
            {
                for (MonFile mon : monFileList)
                {
                    if (monFileName.equalsIgnoreCase(mon.getName()))
                    {
                    }
                }
            }
            // Each name gets a fresh MonFile even if one with that name is already listed;
            // applyMonFile passes true, so setjxtb receives false.
            MonFile mon = new MonFile();
            mon.setName(monFileName);
            mon.setjxtb(!isMonFile);
            monFileList.add(mon);
            if (mon != null)
            {
                lstMonFile.add(monFileName);
            }
        }
        return lstMonFile;
    }

    private List<String> getMonCodes(List<String> monList)
    {
        // Returns a new list with the same names in the same order; an empty input gives an empty
        // list.
        List<String> codes = new ArrayList<String>();
        if (CollectionUtil.isEmpty(monList))
        {
            return codes;
        }

        for (String mon : monList)
        {
            codes.add(mon);
        }

        return codes;
    }
}
