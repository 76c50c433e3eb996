/*
 * Supplies Material objects. One method returns an existing material, one creates a material, and
 * one fills a given material's sub-content from data models.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

import java.util.List;

public interface IGetMaterial {

    /**
     * 获取材料，不创建新的实例
     * @return
     */
    Material getMaterial();

    /**
     * 创建一个Material实例
     * @return
     */
    Material createMaterial();

    /**
     * 设置子目的特殊内容
     * @param dataModels
     * @param material
     */
    void createSubContent(List<MaterialDataModel> dataModels, Material material);
}
