/*
 * Keeps a list of activation-code records and tracks which one, if any, is active. Callers create
 * records with addInfo, then pass one to active with a project name and the user's code. The
 * expected code is regenerated through HyActivationCodeCreator and compared with the user's code;
 * on a match the record is activated and its UUID remembered. useActCode later consumes that
 * remembered record, and cleanActivationInfo drops the active state without removing records.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 工程激活码管理器
 */
public class HyActivationCodeManager
{
    /**
     * 激活码类型
     * 
     */
    public enum ActivateType
    {
        CNT,
        PRJ
    }

    /**
     * 激活码信息
     */
    private List<HyActivationCodeInfo> items = new ArrayList<>();

    /**
     * 当前激活的类型,
     */
    private boolean actPrj = false;

    /**
     * 使用的项目专用码UUID
     */
    private String curUUID = "";

    public boolean isActPrj()
    {
        return actPrj;
    }

    public String getCurUUID()
    {
        try
        {
            // Exposes the active UUID Base64-encoded; if encoding throws, the raw UUID is returned
            // instead, so callers may receive either form.
            return Base64Utils.encodeStr(curUUID);
        }
        catch (Exception e)
        {
            return curUUID;
        }
    }

    /**
     * 使用这个激活码
     * 
     * @return
     */
    public boolean useActCode()
    {
        // Looks up the record whose UUID was stored by the last successful active call; false when
        // none matches or it is already used, otherwise the result of useCode.
        HyActivationCodeInfo findItem = getItem(this.curUUID);
        if (findItem == null)
        {
            return false;
        }
        if (findItem.isUsed() == true)
        {
            // 激活码已经被用掉了
            return false;
        }
        return findItem.useCode();
    }

    /**
     * 根据UUID获取信息
     * 
     * @param uuid
     * @return
     */
    private HyActivationCodeInfo getItem(String uuid)
    {
        for (HyActivationCodeInfo item : items)
        {
            if (StringUtil.sameStr(item.getUuid(), uuid) == true)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取一个未使用的激活码信息
     * 
     * @return null表示没有
     */
    public HyActivationCodeInfo getUnsedCodeInfo()
    {
        if (CollectionUtil.isEmpty(this.items))
        {
            return null;
        }
        // Returns the first unused record in insertion order, so the oldest records from addInfo
        // are offered first.
        for (HyActivationCodeInfo item : this.items)
        {
            if (item.isUsed() == true)
            {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * 添加一个新的激活码
     * 
     * @return 新的激活码数据，已加入到集合.
     */
    public HyActivationCodeInfo addInfo()
    {
        // Each call appends a fresh record with no duplicate check; the caller receives the same
        // instance held in the list and fills it in place.
        HyActivationCodeInfo codeInfo = new HyActivationCodeInfo();
        this.items.add(codeInfo);
        return codeInfo;
    }

    /**
     * 当前是否使用激活码
     * 
     * @return true表示使用了项目专用码
     */
    public boolean isUseActivationCode()
    {
        return StringUtil.isStringEmptyOrNull(this.curUUID) == false;
    }

    /**
     * 清除激活信息
     */
    public void cleanActivationInfo()
    {
        this.actPrj = false;
        this.curUUID = "";
    }

    /**
     * 激活激活码
     * 
     * @param codeInfo
     * @param prjName 工程名
     * @param actCode 当前激活码
     * @return true表示激活成功.
     */
    public boolean active(HyActivationCodeInfo codeInfo, String prjName, String actCode)
    {
        /**
         * 激活检查方法：联络码在集合中吗？在就看这个激活码（根据联络码的类型） 是否与用户输入的激活码相同.
         */
        // 检查有数据项，和激活码
        cleanActivationInfo();
        // Active state is cleared first, so any failed check below leaves the manager reporting no
        // activation rather than an earlier one.
        if (CollectionUtil.isEmpty(this.items) || StringUtil.isStringEmptyOrNull(actCode) == true)
        {
            return false;
        }

        // 检查联络码有在集合中吗？
        if (this.items.indexOf(codeInfo) < 0)
        {
            // The record must be one held here; since items only grows through addInfo, a null
            // codeInfo also fails this membership check.
            return false;
        }

        // 检查这个激活码是否已经被用过，被用过不能了
        if (codeInfo.isUsed() == true)
        {
            return false;
        }

        // 检查提供的激活码与算出来的进行比对.
        String genActCode = HyActivationCodeCreator.genActCode(prjName, codeInfo.getUuid(),
                codeInfo.getActType());
        if (StringUtil.sameStr(genActCode, actCode) == true)
        {
            codeInfo.activeCode();
            // actPrj is true only when the record's type value is 1; curUUID is then what
            // isUseActivationCode and useActCode rely on.
            this.actPrj = codeInfo.getActType() == 1;
            this.curUUID = codeInfo.getUuid();
            return true;
        }

        return false;
    }
}
