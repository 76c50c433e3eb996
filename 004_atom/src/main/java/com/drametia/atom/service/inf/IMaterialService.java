package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;
import java.util.Map;

/**
 * @描述：材料类管理接口
 */
public interface IMaterialService {
	/**
	 * @功能：通过定额code查询所属材料信息（比如主材辅材材料库信息）
	 * @param code
	 *            （定额的code） @返回结果：查询结果列表
	 */
	List<MaterialDataModel> queryMaterialsByCode(String code, MateDest val);

	/**
	 * @功能：通过材料code查询材料信息 @param mateCode
	 * （材料的code） @返回结果：查询结果列表
	 */
	List<MaterialDataModel> queryMaterialsByMateCode(String mateCode, MateDest val);

	/**
	 * @功能：获取材料库中所有的材料信息 @param val
	 * （材料库枚举值） @返回结果：查询结果列表
	 */
	public List<MaterialDataModel> queryAllMaterialOfMateDest(MateDest val);


	/**
	 * @功能 根据项目UUID获取主材章节信息(4级章节)、查询关联的定额信息
	 * @param prjUUID
	 *            项目UUID
	 * @param val
	 *            材料库枚举值
	 * @return 返回4级章节信息，主材关联的定额信息
	 */
	List<Chapter> queryChapters(String prjUUID, MateDest val);

	/**
	 * @功能 根据章节编码查询章节名称
	 * @param chapterCode
	 *            章节code值
	 * @param val
	 *            材料库枚举值
	 * @return 章节名称
	 */
	String queryChapterName(String chapterCode, MateDest val);

	/**
	 * @功能 检索查询主材
	 * @param prjUUID
	 *            项目UUID
	 * @param requestPage
	 *            分页参数
	 * @param val
	 *            材料库枚举值
	 * @return 返回检索出来的结果信息
	 */
	IResponseDataNPage quickQuery(String prjUUID, IRequestPage requestPage,
			MateDest val);

	/**
	 * @功能 根据名称或编码查询主材
	 * @param prjUUID
	 *            项目UUID
	 * @param fieblType
	 *            查找的字段类型（名称、特征描述）
	 * @param requestPage
	 *            分页信息
	 * @param val
	 *            材料库枚举值
	 * @return 返回全局检索成功的数据
	 */
	IResponseDataNPage queryByAllField(String prjUUID, int fieblType,
			IRequestPage requestPage, MateDest val);

	/**
	 * @功能 字段查询主材
	 * @param prjUUID
	 *            项目UUID
	 * @param sourceField
	 *            字段定位信息
	 * @param fieblType
	 *            字段类型
	 * @param val
	 *            材料库枚举值
	 * @param requestPage
	 *            分页信息
	 * @return 返回查询数据
	 */
	IResponseDataNPage queryBySingleField(String prjUUID, String sourceField,
			int fieblType, IRequestPage requestPage, MateDest val);

	/**
	 * @功能 查询主材信息列表
	 * @param prjUUID
	 *            项目UUID
	 * @param val
	 *            材料库枚举值
	 * @param requestPage
	 *            分页信息
	 * @return 返回查询到的单价信息
	 */
	public IResponseDataNPage queryList(String prjUUID,
			IRequestPage requestPage, MateDest val);

	/**
	 * Same as queryList plus a code filter, with prjUUID first and requestPage second.
	 */
	IResponseDataNPage queryListPrice(String prjUUID,
			IRequestPage requestPage, String code, MateDest val);

	/**
	 * Argument order differs from queryListPrice: codeWord first, then prjUUID after requestPage.
	 * All three are Strings or compatible, so swapped arguments still compile.
	 */
	IResponseDataNPage quickQueryPrice(String codeWord, IRequestPage requestPage,
			String prjUUID, MateDest val);

	/**
	 * requestPage comes before prjUUID here, the reverse of queryList and queryListPrice.
	 */
	IResponseDataNPage queryAllPrice(IRequestPage requestPage, String prjUUID,
			MateDest val);

	/**
	 * Takes the same argument order as queryAllPrice.
	 */
	IResponseDataNPage queryZeroPrice(IRequestPage requestPage, String prjUUID,
			MateDest val);

	/**
	 * MateDest selects which library the code is removed from; the same code in another library is
	 * untouched.
	 */
	public void removeMaterial(String code, MateDest val);

	/**
	 * 
	 * @方法功能：保存主材数据
	 * @param material
	 *            材料对象
	 * @param val
	 *            材料类型
	 * @返回结果：void
	 * @param isNew 此参数为true时，说明此数据在数据库中不存在，需要新创建一个数据
	 */
	public void saveMaterial(MaterialDataModel material,
			boolean isNew, MateDest val);

	/**
	 * @功能 批量同事修改材料项
	 * @param mateList
	 *            处理的材料列表
	 * @param val
	 *            处理que材料的类型
	 * @return
	 */
	List<MaterialDataModel> batchSaveMaterial(List<MaterialDataModel> mateList,
			MateDest val);

	/**
	 * 
	 * @方法功能：判断编码是否已经在库中存在
	 * @param codeVal
	 *            主材的code
	 * @param val
	 *            主材的匹配规则
	 * @返回结果：boolean
	 */
	public boolean checkCode(String codeVal, MateDest val);

	/**
	 * @功能 查询材料编号是否重复
	 * @param materials
	 *            查询的材料编号
	 * @param typeVal
	 *            数据库类型
	 * @return 如果存在返回true，否则返回false
	 */
	boolean checkMateCode(String materials, MateDest typeVal);

	/**
	 * Returns a String, unlike checkCode and checkMateCode, which return boolean.
	 */
	String checkMaterialSameByCode(String applyMate, MateDest val);

	String checkMaterialSameByMateCode(String applyMate, MateDest val);

	/**
	 * Takes no IRequestPage, unlike queryBySingleField, which shares the same other arguments.
	 */
	IResponseDataNPage queryList4MaterialLocation(String prjUUID,
			String sourceField, int fieblType, MateDest val);

	/**
	 * 
	 * @功能：根据MC或者cType查询主材信息
	 * @参数说明：cType
	 * @param val
	 *            材料库类型
	 * @返回结果：List<MaterialDataModel> 返回查询的主材对象
	 */
	public List<MaterialDataModel> getMaterialByCType(String cType, MateDest val);

	/**
	 * 
	 * @功能：获取某种特定类型的主材的所有类型
	 * @参数说明：val 材料库类型
	 * @返回结果：List<String> 返回查询的主材对象列表
	 */
	public List<String> getAllMaterialCTypes(MateDest val);

	/**
	 * Returns an int position, while queryList4MaterialLocation returns the matching data.
	 */
	int queryLocation(String prjUUID, String sourceField, MateDest val);

	int queryCount(String prjUUID, MateDest val);

	void createChapter(String prjUUID, String mark, MateDest val);

	/**
	 * Takes a ContentDataModel, whereas createMaterial takes a MaterialDataModel.
	 */
	void createBcpContent(String prjUUID, ContentDataModel material,
			MateDest val);

	void createMaterial(MaterialDataModel material, MateDest val);

	/**
	 * @功能 获取所有的主材与固结定额的关联数据
	 * @param prjUUID
	 * @param val
	 * @return
	 */
	List<GJQuotaDataModel> queryGJQuotas(String prjUUID, MateDest val);

	/**
	 * @功能 获取所有工程规则库的主材信息（不存在关联关系）
	 * @param prjUUID
	 * @param val
	 * @return
	 */
	List<ContentDataModel> queryContents(String prjUUID, MateDest val);

	/**
	 * @功能 获取所有定额库的固结定额信息
	 * @param val
	 * @return
	 */
	List<GJQuotaDataModel> queryAllGjQuotas(MateDest val);

	String queryRCJType(String cType, MateDest val);

	String queryCType(String mc, MateDest val);

	List<String> queryPercentMates(MateDest val);

	/**
	 * A raw Map with no type parameters, so callers must cast both keys and values.
	 */
	Map getPeriodFileNameCacheMap();
}
