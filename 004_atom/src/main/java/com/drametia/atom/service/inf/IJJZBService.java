package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBFeatureModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;
import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;

import java.util.List;

/**
 * The three grouping getters are documented to return an empty List rather than null when there is
 * no data. Every getter except getJJZBModels takes a project ID.
 */
public interface IJJZBService {

    /**
     * 获取建筑指标模型
     * 
     * @return 建筑指标模型
     */
    List<JJZBModel> getJJZBModels();

    /**
     * 根据清单编码获取总表的内容
     * 
     * @param prjUUID 项目的id
     * @param listingCode 清单编码
     * @return 总表内容
     */
    List<JJZBSumCostTabItemModel> getSumCostTab(String prjUUID, String listingCode);

    /**
     * 获取特征描述
     * 
     * @param prjUUID 项目的id
     * @return 特征描述列表
     */
    List<JJZBFeatureModel> getJJZBFeatures(String prjUUID);

    /**
     * 获取清单的特征分组数据
     * 
     * @param prjUUID 工程统一编号
     * @return 清单的特征分组数据，为空则返回空的List
     */
    List<JJZBGrpModel> getJJZBListingGrpModels(String prjUUID);

    /**
     * 获取步骤花费的特征分组数据
     * 
     * @param prjUUID 工程统一编号
     * @return 步骤花费的特征分组数据，为空则返回空的List
     */
    List<JJZBGrpModel> getJJZBStepCostGrpModels(String prjUUID);

    /**
     * 获取关键价格的特征分组数据
     * 
     * @param prjUUID 工程统一编号
     * @return 关键价格的特征分组数据，为空则返回空的List
     */
    List<JJZBGrpModel> getJJZBMateGrpModels(String prjUUID);

    /**
     * Picks the calculation group for the formula getters. Each constant carries its own tag
     * string.
     */
    enum CalcGrpType {
        GRPLISTING(""),
        STEPCOST("cs");

        private String tag;

        public String getTag() {
            return tag;
        }

        /**
         * Enum constants are shared by the whole JVM, so a tag set here is seen by every later
         * caller of getTag.
         */
        public void setTag(String tag) {
            this.tag = tag;
        }

        private CalcGrpType(String tag) {
            this.tag = tag;
        }

    }

    /**
     * 获取清单的计算公式
     * 
     * @param prjUUID 工程id
     * @param listingCode 清单项的code
     * @param moudleCode 模块编码
     * @param calcGrpType 计算规则的表示
     * @return 标记开头为特殊字符的列表项
     */
    JJZBCalcItemModel getListingCalcItemMode(String prjUUID, String listingCode,
            String moudleCode, CalcGrpType calcGrpType);

    /**
     * 获取定额级花费的计算公式
     * 
     * @param prjUUID 工程id
     * @param quotaCode 定额的code
     * @param moudleCode 模块编码
     * @param calcGrpType 计算规则的表示
     * @return 标记开头为特殊字符的列表项
     */
    JJZBCalcItemModel getQuotaCalcItemMode(String prjUUID, String quotaCode,
            String moudleCode, CalcGrpType calcGrpType);

    /**
     * 获取材料费的计算公式
     * 
     * @param prjUUID
     * @param mateCode
     * @return
     */
    JJZBCalcItemModel getMateCalcItemMode(String prjUUID, String mateCode);

    /**
     * 获取分组计算的编码
     * 
     * @param prjUUID
     * @return
     */
    List<String> getGrpCalcCode(final String prjUUID);

}
