/*
 * Supplies grid cell values for Material rows in progress-settlement mode and handles edits to
 * them, passing other objects and fields to MaterialDataViewerEx. Reads of the adjust flag,
 * settlement price, TJ price, its source and the TJ total go to IProgressSettlementService; the
 * total also takes a tax rate from the project. Adjust-flag edits store the flag, refresh the TJ
 * price through the update handler, then recalculate the active project, while the service-owned
 * price fields reject edits.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.script.Expression;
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
 * PS模式材料数据显示类
 */
public class PSMaterialDataViewerEx extends MaterialDataViewerEx {

    /** 进度结算服务 */
    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    /**
     * Used by the adjust-flag branch to refresh a material's TJ price after the flag changes.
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

    /** 结算建议价来源 */
    private final static String jsSource = "jsSource";

    /**
     * Values for the five settlement fields come from the service, not the material; any other
     * field, or a non-Material row, falls back to the parent viewer.
     */
    public Object getFieldValue(Object obj, String fieldName){
        if (!(obj instanceof Material)){
            return super.getFieldValue(obj, fieldName);
        }
        Material material = (Material) obj;
        if (StringUtil.sameStr(fieldName, adjustPricefieldName)) {
            return ps.isAdjustPrice(material);
        }else if(StringUtil.sameStr(fieldName, jsPricefieldName)) {
            return ps.getJSPrice(material);
        }else if(StringUtil.sameStr(fieldName, tjPricefieldName)) {
            return ps.getTJPrice(material);
        }else if(StringUtil.sameStr(fieldName, jsSource)) {
            return ps.getJsSource(material);
        }else if(StringUtil.sameStr(fieldName, tjTotalfieldName)) {
            // The TJ total needs a tax rate: parameter CL_JC_JS, true when unset, decides whether
            // the getSJRate result or 0.0 is passed with id to the service.
            Project project = (Project) material.getRoot();
            ProjectParam prjParam = (ProjectParam) project.getProjectParam();
            boolean calcSJ = prjParam.getBoolParam("CL_JC_JS", true);
            double sj = 0.0d;
            if (calcSJ) {
                sj = getSJRate(project);
            }
            return ps.getCLJC(material, id, sj);
        }
        return super.getFieldValue(obj, fieldName);
    }

    /**
     * 获取税率
     * @param project 项目
     * @return 税率
     */
    private double getSJRate(Project project){
        String rateStr = project.getSJ();
        // A plain number is parsed directly, so "0.09" gives 0.09; any other text is evaluated as
        // an expression against the project.
        if (NumberUtil.isDouble(rateStr))
        {
            return Double.valueOf(rateStr);
        }
        else
        {
            Expression expr = new Expression();
            expr.setExpr(rateStr);
            expr.calc(project);
            return expr.getValue();
        }
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element){
        if (!(obj instanceof Material)){
            return super.setFieldValue(obj, fieldName, element);
        }
        Material material = (Material) obj;
        Project project = ProjectViewUtils.getActiveProject();
        if (StringUtil.sameStr(fieldName, "mainMate")) {
            // The parent stores mainMate first. Only if it reports a redraw and the material is no
            // longer a main material is the adjust flag cleared, by re-entering this method, so
            // the clearing goes through the same type checks, TJ update and recalculation; the
            // parent's refresh type is returned.
            RefreshType rt = super.setFieldValue(obj, fieldName, element);
            if (rt != null && rt != RefreshType.NONE) {
                boolean mainMate = material.isMainMate();
                if (!mainMate) {
                    setFieldValue(obj, adjustPricefieldName, false);
                }
            }
            return rt;
        } else if (StringUtil.sameStr(fieldName, adjustPricefieldName)) {
            //人工、材料补差、机械类型及甲供材料不允许修改
            HashSet<String> rcjSets = new HashSet<>();
            rcjSets.add("R");
            rcjSets.add("CB");
            rcjSets.add("G");
            if (rcjSets.contains(material.getRCJType())||material.getMateProv().equals(MateProvider.PARTY_A)) {
                return RefreshType.CELL;
            }
            // element must be a Boolean; the mainMate branch passes false.
            ps.setAdjustPrice(material, (Boolean) element);
            //更新调差
            updateTJPricehandler.updateMateTJPrice(material);

            // The project is notified before calc, and ROW is returned because the new flag
            // changes the TJ figures in the same row.
            project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
            project.calc();

            return RefreshType.ROW;

        } else if (StringUtil.sameStr(fieldName, jsPricefieldName)) {
            // Settlement price, fxCoef, standardPrice, TJ price and its source are not written
            // here; each edit only redraws the cell with its unchanged value.
            return RefreshType.CELL;
        }else if ("fxCoef".equals(fieldName)||"standardPrice".equals(fieldName)) {
            return RefreshType.CELL;
        }else if(StringUtil.sameStr(fieldName, tjPricefieldName)) {
            return RefreshType.CELL;
        }else if(StringUtil.sameStr(fieldName, jsSource)) {
            return RefreshType.CELL;
        }
        return super.setFieldValue(obj, fieldName, element);
    }

}
