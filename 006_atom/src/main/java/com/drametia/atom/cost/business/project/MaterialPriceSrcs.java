/*
 * Holds the price files bound to a project, each a MonFile with a name and a flag that marks
 * dealer (jxtb) files. A file is added only once per name, compared case-insensitively, and can be
 * looked up by name. Files can be rechecked for local existence, and compactMonList prunes them to
 * the names the project and its price-setting children still list. Default getters pick the first
 * file of each kind in list order.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 材料价格来源
 */
public class MaterialPriceSrcs
{
    private List<MonFile> monFileList;
    
    @Deprecated
    private transient Map<String, String> monNameMapping = new HashMap<>();

    public MaterialPriceSrcs()
    {
        monFileList = new ArrayList<MonFile>();
    }
    
    public List<MonFile> getMonFileList()
    {
        return monFileList;
    }

    public void setMonFileList(List<MonFile> monFileList)
    {
        // Replaces the list outright and may set it to null; the other methods treat a null list
        // as empty, and addMonFile recreates it.
        this.monFileList = monFileList;
    }
    
    /**
     * 移除文件后缀
     * @param monName
     * @param isJxtb
     * @return
     */
    public static String removeExtension(String monName, boolean isJxtb)
    {
        if (monName == null)
        {
            return null;
        }
        // The extension depends on isJxtb and is stripped only when found past index 0:
        // "steel.tbj" with isJxtb true gives "steel", while ".tbj" alone is returned unchanged.
        String ext = isJxtb == true ? ".tbj" : ".zhj";
        //后缀通常在后面，要求不是0号索引
        if (monName.indexOf(ext) > 0)
        {
            return monName.substring(0, monName.length() - ext.length());
        }
        return monName;
    }

    /**
     * 添加一个定额文件，返回定额项实例，防止反复添加
     * @return 返回与该工程关联的定额文件实例
     */
    public MonFile addMonFile(String monName, boolean isJxtb)
    {
        // Null or blank names yield null and add nothing.
        if (monName == null || "".equals(monName.trim()))
        {
            return null;
        }
        if (this.monFileList == null)
        {
            this.monFileList = new ArrayList<MonFile>();
        }
        
        //避免重复添加
        if (this.monFileList.isEmpty() == false)
        {
            for (MonFile mon : monFileList)
            {
                // The duplicate check ignores case, so adding "Base" after "base" returns the
                // existing entry with its original jxtb flag.
                if (monName.equalsIgnoreCase(mon.getName()) == true)
                {
                    return mon;
                }
            }
        }
        
        MonFile mon = new MonFile();
        mon.setName(monName);
        mon.setjxtb(isJxtb);
        mon.reCheckMonFileExist();//检测本地文件是否存在
        this.monFileList.add(mon);
        return mon;
    }

    /**
     * 重新检查定额文件是否存在
     * @return true文件都存在，false至少一个文件不存在
     */
    public boolean checkMonFileExisit()
    {
        boolean allFileExists = true;
        // An empty or null list counts as every file present.
        if (this.monFileList == null || this.monFileList.size() <= 0)
        {
            return allFileExists;
        }
        
        for (MonFile mon : this.monFileList)
        {
            // The recheck result is stored on each MonFile via setFileExist, so later isFileExist
            // calls reflect this pass.
            mon.setFileExist(mon.reCheckMonFileExist());
            allFileExists &= mon.isFileExist();//不提前返回，所有的mon都会进行一次检查
        }
        return allFileExists;
    }

    /**
     * 返回指定名字的定额文件实例
     * @param monName
     * @return
     */
    public MonFile getMonFile(String monName)
    {
        if (monName == null || "".equals(monName.trim()))
        {
            return null;
        }
        if (this.monFileList == null || this.monFileList.size() == 0)
        {
            return null;
        }
        for (MonFile item : this.monFileList)
        {
            if (monName.equalsIgnoreCase(item.getName()) == true)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * 返回主材定额的名称,没有设置返回null
     * @return 返回主材定额名称
     */
    public String getDefaultMonCode()
    {
        if (this.monFileList == null || this.monFileList.size() == 0)
        {
            return null;
        }
        for (MonFile item : this.monFileList)
        {
            // The first non-dealer file in list order wins, so reordering monFileList changes the
            // default.
            if (item.isJxtb() == false)
            {
                return item.getName();
            }
        }
        return null;
    }

    /**
     * 返回主材(经销商)定额的名称,没有则返回null
     * @return 返回经销商定额名称
     */
    public String getDefaultJxtbCode()
    {
        if (this.monFileList == null || this.monFileList.size() == 0)
        {
            return null;
        }
        for (MonFile item : this.monFileList)
        {
            if (item.isJxtb() == true)
            {
                return item.getName();
            }
        }
        return null;
    }

    /**
     * 根据工程（及所有子项）的定额设置，对monFileList进行整理,删除没有使用的定额文件
     * @param project
     */
    public void compactMonList(Project project)
    {
        if (project == null || this.monFileList == null || this.monFileList.isEmpty() == true)
        {
            return;
        }
        
        // Collects the project's children that implement IPriceFileSettingSupport, with
        // UnitProject as the second class filter, then adds the project itself so its own lists
        // count.
        List<BaseItem> listUnit = project.getChildItemByClass(new Class[]
        { IPriceFileSettingSupport.class }, new Class[]
        { UnitProject.class });
        if (listUnit == null)
        {
            listUnit = new ArrayList<>();
        }
        if (listUnit.contains(project) == false)
        {
            listUnit.add(project); // 补加入工程
        }
        // 获取所有使用的定额名
        Set<String> monNames = new HashSet<>();
        // Mon and dealer lists from every source are merged into one set; monFileList names are
        // later tested against it with exact, case-sensitive matching, unlike the lookups above.
        for (BaseItem baseItem : listUnit)
        {
            if (!(baseItem instanceof IPriceFileSettingSupport))
            {
                continue;
            }
            IPriceFileSettingSupport unit = (IPriceFileSettingSupport)baseItem;
            List<String> monList = unit.getMonList();
            if (monList != null && monList.isEmpty() == false)
            {
                for (String mon : monList)
                {
                    monNames.add(mon);
                }
            }

            monList = unit.getJxtbList();
            if (monList != null && monList.isEmpty() == false)
            {
                for (String mon : monList)
                {
                    monNames.add(mon);
                }
            }
        }
        // 从当前工程文件中，删除没有在monNames中出现的monfiles.
        // 倒过来删除
        for (int i = this.monFileList.size() - 1; i >= 0; i--)
        {
            // Walking from the end keeps indices valid after remove(i): with [A, B, C] and used
            // names {A, C}, index 2 is kept, 1 removed and 0 kept.
            MonFile monFile = this.monFileList.get(i);
            if (monNames.contains(monFile.getName()) == true)
            {
                continue;
            }
            // 不包含,删除.
            this.monFileList.remove(i);
        }
    }
    
    /**
     * 临时的兼容方法，从旧的Mon单code换成name
     * @param oldMonCode
     * @return
     */
    public String switchOldMonCodeToName(String oldMonCode)
    {
        if (this.monFileList == null || oldMonCode == null)
        {
            return null;
        }
        for (MonFile mon : this.monFileList)
        {
            // Compares the old code exactly against getUnusedMonCode and returns the first
            // matching file's name, or null.
            if (oldMonCode.equals(mon.getUnusedMonCode()) == true)
            {
                return mon.getName();
            }
        }
        return null;
    }
}
