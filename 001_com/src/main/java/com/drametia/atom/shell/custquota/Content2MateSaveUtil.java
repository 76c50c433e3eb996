/*
 * Walks a quota's Content children and turns each referenced material, plus the materials of its
 * direct child Contents, into a MaterialToSave record. Records go into one shared list:
 * getMaterialToSavesOfQuota passes each Content to fillMaterialToSaveList, and that passes each
 * material to genMaterialToSave. genMaterialToSave skips duplicate codes and system-sourced
 * materials, then tags the rest by looking up their mate code: a hit in the system library, a
 * custom-library hit that is identical or different, or no conflict.
 */
package com.drametia.atom.shell.custquota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.project.material.SaveUserMaterialUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

// ============================================================================
//
// 明细项转换成材料
//
// ============================================================================
public class Content2MateSaveUtil {

    /**
     * Stored in dbInfo to mark a material whose mate code already exists in the system library.
     */
    public static String SYS_CODE_TAG = "SYS_CODE_TAG"; // 系统定额（不是新材料）

    /**
     * 由定额下通过Content 获取material并分型加入到MaterialToSave中
     * 
     * @param quota
     * @param materialToSaveList
     */
    public static void getMaterialToSavesOfQuota(Quota quota, List<MaterialToSave> materialToSaveList) {
        // Results reach the caller only through the list it passes in; for a null argument a fresh
        // local list is filled, and only this call sees it.
        if (materialToSaveList == null) {
            materialToSaveList = new ArrayList<MaterialToSave>();
        }

        List<BaseItem> contentList = quota.getChildren();
        for (BaseItem item : contentList) {
            if (item == null) {
                continue;
            }
            // Each non-null child is cast to Content, so a child of any other type throws
            // ClassCastException.
            Content content = (Content) item;
            fillMaterialToSaveList(content, materialToSaveList);
        }
    }

    /**
     * 填充
     * 
     * @param content
     * @param materialToSaveList
     */
    private static void fillMaterialToSaveList(Content content, List<MaterialToSave> materialToSaveList) {
        Material material = content.getMaterial();
        if (material == null) {
            return;
        }
        // The outer material is recorded before its children, so it wins the duplicate check over
        // a child with the same code.
        genMaterialToSave(material, materialToSaveList);
        // RecurseMaterial & LinkMaterial
        if (material.hasChildren()) {
            // Only one level is followed: materials of the direct child Contents are added, and
            // nothing below them.
            List<BaseItem> bsItems = material.getChildren();
            List<Content> contents = TypeCastUtil.filterAndCastToType(bsItems, Content.class);
            for (Content ct : contents) {
                Material m = ct.getMaterial();
                if (m != null) {
                    genMaterialToSave(m, materialToSaveList);
                }
            }
        }
    }

    /**
     * 获取modify、new、无变化三种材料
     * 
     * @param material
     * @param materialToSaveList
     */
    private static void genMaterialToSave(Material material, List<MaterialToSave> materialToSaveList) {
        if (material == null) {
            return;
        }
        // This object is discarded when the material is a duplicate or is system-sourced.
        MaterialToSave materialToSave = new MaterialToSave();
        // Duplicates are detected by code: an existing entry's code is trimmed before comparing,
        // the new code is not, so existing "A01 " blocks "A01" but not " A01".
        for (MaterialToSave temp : materialToSaveList) { // 检查是否重复
            if (temp == null) {
                continue;
            }
            if (temp.getMaterialCode().trim().equals(material.getCode())) {
                return;
            }
        }
        materialToSave.setMaterialCode(material.getCode());
        materialToSave.setMateMaterialCode(material.getMateCode());
        materialToSave.setName(material.getName());
        materialToSave.setUnit(material.getCalcUnit());
        materialToSave.setSpec(material.getMspec());
        // System-sourced materials return here and are never added to the list.
        if (material.getMateSrc() == MateSource.SYSMate) {// 如果是系统材料
            return;
        }

        String flag = SaveUserMaterialUtil.checkMaterialExistByMateCode(material.getMateCode());
        if ("S".equalsIgnoreCase(SaveUserMaterialUtil.checkMaterialExistByMateCode(material.getMateCode()))
                && material.getMateSrc() != MateSource.SYSMate) { // system库
            materialToSave.setNotConflict(false);
            materialToSave.setOperate(MaterialTypeUtil.OPERATE[2]);
            materialToSave.setDbInfo(Content2MateSaveUtil.SYS_CODE_TAG);
        } else if ("C".equalsIgnoreCase(flag)) { // custom库
            // flag is "C" in some letter case here, so charAt(0) is always defined.
            String destTemp = SaveUserMaterialUtil.judegeMaterialSameByMateCode(material.getMateCode(),
                    MateDestUtil.current(flag.charAt(0)));
            // Builds the same "code, name, spec, unit" description as the library text, with each
            // part passed through getStringWhetherNull and trimmed. It is compared with destTemp
            // trimmed: equal text gives OPERATE[0], any difference gives OPERATE[1].
            String srcTemp = new StringBuilder("编码：").append(StringUtil.getStringWhetherNull(material.getMateCode()).trim()).append(
                    "，名称：").append(StringUtil.getStringWhetherNull(material.getName()).trim()).append("，规格：").append(
                    StringUtil.getStringWhetherNull(material.getMspec()).trim()).append("，单位：").append(
                    StringUtil.getStringWhetherNull(material.getCalcUnit()).trim()).toString();
            materialToSave.setNotConflict(false);
            materialToSave.setDbInfo(StringUtil.getStringWhetherNull(destTemp));
            if (destTemp.trim().equals(srcTemp)) {
                materialToSave.setOperate(MaterialTypeUtil.OPERATE[0]);
            } else {
                materialToSave.setOperate(MaterialTypeUtil.OPERATE[1]);
            }
        } else {
            // Not found in either library, so there is no conflict and no operation.
            materialToSave.setNotConflict(true);
            materialToSave.setOperate(null);
        }
        // Only non-duplicate, non-system materials reach this point.
        materialToSave.setMaterial(material);
        materialToSaveList.add(materialToSave);
    }

}
