package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * Option IDs are typed inconsistently: createCharacterContent and removeCharacterContent take an
 * int feature ID, while saveCharacterContent takes characterId as a String. removeCharacterContent
 * picks the option by its value, not by an option ID. Listing links use the int option content ID.
 */
public interface ICharacterService {
    /**
     * @方法功能：分页查询所有特征数据
     * @参数说明：requestPage 分页控制信息
     * @返回结果：返回查询的结果及结果数量
     */
    public IResponseDataNPage queryCharaterList(IRequestPage requestPage);

    /**
     * @方法功能：快速检索查询特征数据
     * @参数说明：requestPage 分页控制信息
     *           codeWord 检索词
     * @返回结果：返回查询的结果及结果数量
     */
    public IResponseDataNPage quickQueryCharaterList(IRequestPage requestPage,String codeWord);

    /**
     * @方法功能：新建一个特征
     * @参数说明：character 特征元数据
     * @返回结果：创建特征的ID
     */
    public int createCharacter(CharacterDataModel character);

    /**
     * @方法功能：保存特征数据
     * @参数说明：character 特征元数据
     */
    public void saveCharacter(CharacterDataModel character);

    /**
     * @方法功能：删除特征
     * @参数说明：id 特征ID
     */
    public void removeCharacter(int id);

    /**
     * @方法功能：添加一个特征的选项
     * @参数说明：id 特征ID
     *          characterContentVal 选项值
     */
    public void createCharacterContent(int id, String characterContentVal);

    /**
     * @方法功能：修改或保存一个特征选项
     * @参数说明：id 选项ID
     *          characterId 特征ID
     *          characterContentVal 选项数据
     */
    public void saveCharacterContent(int id, String characterId, String characterContentVal);

    /**
     * @方法功能：删除一个特征的选项
     * @参数说明：characterId 特征ID
     *          characterContentVal 选项数据
     */
    public void removeCharacterContent(int characterId,  String characterContentVal);

    /**
     * @方法功能：创建清单项与特征选项的关联
     * @参数说明：listingCode 清单项编码
     *          characterContentId 特征选项内容id
     */
    public void createListCharacter(String listingCode, int characterContentId);

    /**
     * @方法功能：删除清单项与特征选项的关联
     * @参数说明：listingCode 清单项编码
     *          characterContentId 特征选项内容id
     */
    public void removeListCharacter(String listingCode, int characterContentId);
}
