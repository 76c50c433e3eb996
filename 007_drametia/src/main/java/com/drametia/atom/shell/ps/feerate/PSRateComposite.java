/*
 * Read-only variant of the rate panel. The constructor hides the fee-rate part, removes editors
 * and popup menus from the condition grid, and disables the policy panel. createPolicyComposite
 * supplies an anonymous policy panel that sends its fee-rate refresh to this panel's refresh and
 * disables itself after every setProject. It reads the labour-cost index from the JC-specific
 * value first and uses the inherited behaviour only when no such value exists.
 */
package com.drametia.atom.shell.ps.feerate;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.atom.shell.project.policy.PolicyComposite;
import com.drametia.atom.shell.project.rate.RateComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PSRateComposite extends RateComposite {
    public PSRateComposite(Composite parent, int style) {
        super(parent, style);
        // 工程经济不要管理费了
        WidgetFactory.hide(this.getFeeRatePart());
        // Removing the editors and popup menu leaves the condition grid view-only.
        GridUtil.removeGridEditorNPopMenu(condSetComposite.getCondSetGridTreeViewer().getGrid());
        this.policyComposite.disableControl();

    }

    /**
     * 创建政策Composite
     *
     * @param sashForm
     * @return
     */
    protected PolicyComposite createPolicyComposite(HSimpleSashForm sashForm) {
        return new PolicyComposite(sashForm, SWT.NONE) {
            protected void refeashFeeRateSetComposite() {
                PSRateComposite.this.refresh(); 
            }

            /**
             * 工程经济不能编辑
             * @param project
             */
            @Override
            public void setProject(Project project) {
                super.setProject(project);
                // This runs after super.setProject, so the panel ends up disabled whatever state
                // loading the project set.
                this.disableControl();
            }

            /**
             * 原子直接设置
             * @param project
             * @param selRGFZS
             * @param selRGFPolicy
             */
            protected void setRGFZS(Project project, String selRGFZS, String selRGFPolicy) {
                // Stores the chosen index and policy through the JC setter, then redraws the
                // display from the project.
                RGFZSManager.setRGFZSJC(project, selRGFZS, selRGFPolicy);
                updateRGFZS(project);
            }

            @Override
            protected void setRGFZS(ProjectParam prjParam) {
                Double jcrgfDynamicIndex = prjParam.getJCRGFDynamicIndex();
                if (jcrgfDynamicIndex != null) {
                    // Null was ruled out above, so unboxing this second read is safe.
                    double rgfDynamicIndex = prjParam.getJCRGFDynamicIndex();
                    String policyName = prjParam.getStringParam("JC_RGF_DYNAMIC_POLICY");
                    // A JC index with no stored policy name is labelled 自定义.
                    if (StringUtil.isStringEmptyOrNull(policyName)) {
                        policyName = "自定义";
                    }

                    // Example: an index of 1.0 shows only the formatted number; 1.05 with no
                    // policy name shows the formatted number followed by (自定义).
                    if (NumberUtil.sameDouble(rgfDynamicIndex, 1d)) {
                        getTxtRGZS().setText(StringUtil.formatDoubleValue(rgfDynamicIndex));
                    } else {
                        getTxtRGZS().setText(
                                StringUtil.formatDoubleValue(rgfDynamicIndex) + "(" + policyName + ")");
                    }
                    return;
                }
                // Without a JC index, the inherited display is used.
                super.setRGFZS(prjParam);
            }

            /**
             * 工程进度的人工费指数
             */
            @Override
            protected void doSetRGFZS(Project project) {
                Tuple<String, String> rgfzsInfo =
                        RGFZSManager.getJCRGFZSInfo(project);
                // A null tuple means the project holds no JC index information, and the inherited
                // lookup runs instead.
                if (rgfzsInfo != null) {
                    doSetRGFZS(rgfzsInfo);
                    return;
                }
                super.doSetRGFZS(project);
            }
        };
    }



}
