/*
 * Supplies and edits grid cell values for Material rows in the progress-settlement
 * price-adjustment view, passing other objects and fields to MaterialDataViewerEx. Most reads go
 * to IProgressSettlementService; mainMate is shown as a tick mark and the TJ total is priced with
 * the project's tax rate. Unlike PSMaterialDataViewerEx, edits here to the adjust flag, settlement
 * price, fxCoef and standardPrice update the material's TJ price through the update handler but do
 * not recalculate the project, and each returns ROW so the whole row redraws.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;

/**
 * PS模式材料调价数据显示类
 */
public class PSMaterialTJDataViewer extends MaterialDataViewerEx {

    /** 进度结算服务 */
    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    /**
     * Called after each accepted change to the adjust flag, settlement price, fxCoef or
     * standardPrice.
     */
    private PSMatrtialUpdateHandler updateTJPricehandler = new PSMatrtialUpdateHandler();

    /** 是否调整价格字段名 */
    private final static String adjustPricefieldName = "adjustPrice";

    /** 结算建议价字段名 */
    private final static String jsPricefieldName = "jsPrice";

    /** 调价字段名 */
    private final static String tjPricefieldName = "tjPrice";

    /** 调差合计字段名 */
    private final static String tjTotalfieldName = "tjTotal";

    /** 是否主材 */
    private final static String mainMatefieldName = "mainMate";

    /** zdCoef系数字段名 */
    private final static String zdCoef = "zdCoef";

    /** 结算建议价来源 */
    private final static String jsSource = "jsSource";

    public Object getFieldValue(Object obj, String fieldName) {
        if (!(obj instanceof Material)) {
            return super.getFieldValue(obj, fieldName);
        }
        Material material = (Material) obj;
        if (StringUtil.sameStr(fieldName, mainMatefieldName)) {
            // Returns display text, a tick or an empty string, rather than a Boolean.
            return material.isMainMate() ? "√" : "";
        } else if (StringUtil.sameStr(fieldName, adjustPricefieldName)) {
            return ps.isAdjustPrice(material);
        } else if (StringUtil.sameStr(fieldName, jsPricefieldName)) {
            return ps.getJSPrice(material);
        } else if (StringUtil.sameStr(fieldName, tjPricefieldName)) {
            return ps.getTJPrice(material);
        } else if (StringUtil.sameStr(fieldName, jsSource)) {
            return ps.getJsSource(material);
        } else if (StringUtil.sameStr(fieldName, tjTotalfieldName)) {
            // Same rate rule as the other viewer: CL_JC_JS, true when unset, chooses between the
            // getSJRate result and 0.0.
            Project project = (Project) material.getRoot();
            ProjectParam prjParam = (ProjectParam) project.getProjectParam();
            boolean calcSJ = prjParam.getBoolParam("CL_JC_JS", true);
            double sj = 0.0d;
            if (calcSJ) {
                sj = getSJRate(project);
            }
            return ps.getCLJC(material, id, sj);
        } else if (StringUtil.sameStr(fieldName, zdCoef)) {
            // The coefficient is recalculated on every read before it is fetched; a result of
            // exactly 0 yields null rather than 0.0.
            ps.calcZdcoef(material);
            double zdCoef = ps.getZdCoef(material);
            if (zdCoef == 0) {
                return null;
            }
            return zdCoef;
        }
        return super.getFieldValue(obj, fieldName);
    }

    /**
     * 获取税率
     *
     * @param project 项目
     * @return 税率
     */
    private double getSJRate(Project project) {
        String rateStr = project.getSJ();
        // Numeric text such as "9" is parsed to 9.0; anything else is evaluated as an expression
        // against the project.
        if (NumberUtil.isDouble(rateStr)) {
            return Double.valueOf(rateStr);
        } else {
            Expression expr = new Expression();
            expr.setExpr(rateStr);
            expr.calc(project);
            return expr.getValue();
        }
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if (!(obj instanceof Material)) {
            return super.setFieldValue(obj, fieldName, element);
        }
        Material material = (Material) obj;
        ProjectViewUtils.getActiveProject();
        if (StringUtil.sameStr(fieldName, adjustPricefieldName)) {
            // 人工、材料补差、机械类型及甲供材料不允许修改
            HashSet<String> rcjSets = new HashSet<>();
            rcjSets.add("R");
            rcjSets.add("CB");
            rcjSets.add("G");
            // Excluded types and PARTY_A materials keep their flag; CELL redraws the unchanged
            // value.
            if (rcjSets.contains(material.getRCJType()) || material.getMateProv().equals(MateProvider.PARTY_A)) {
                return RefreshType.CELL;
            }
            ps.setAdjustPrice(material, (Boolean) element);
            // 更新调差
            updateTJPricehandler.updateMateTJPrice(material);
            return RefreshType.ROW;

        } else if (StringUtil.sameStr(fieldName, jsSource)) {
            return RefreshType.CELL;
        } else if (StringUtil.sameStr(fieldName, jsPricefieldName)) {
        	//非数字不处理
        	if (!NumberUtil.isDouble((String) element)) {
                return RefreshType.CELL;
        	}
            // The cast requires a String element. A value such as "12.3" is parsed, rounded with
            // precision -5 (the editing support uses -6), stored, and then drives the TJ price
            // update.
            double value =FuncMath.roundFloatTo(Double.valueOf((String) element),-5);
            ps.setJSPrice(material,value);
            updateTJPricehandler.updateMateTJPrice(material);
            return RefreshType.ROW;
        } else if ("fxCoef".equals(fieldName) || "standardPrice".equals(fieldName)) {
            // The parent stores these two coefficients and its refresh type is dropped; the TJ
            // price is then refreshed and ROW is returned so the dependent cells redraw.
            super.setFieldValue(obj, fieldName, element);
            updateTJPricehandler.updateMateTJPrice(material);
            return RefreshType.ROW;
        } else if (StringUtil.sameStr(fieldName, tjPricefieldName)) {
            // TJ price and zdCoef are computed by the service, so edits to them are not stored.
            return RefreshType.CELL;
        } else if (StringUtil.sameStr(fieldName, zdCoef)) {
            return RefreshType.CELL;
        }
        return super.setFieldValue(obj, fieldName, element);
    }

}
