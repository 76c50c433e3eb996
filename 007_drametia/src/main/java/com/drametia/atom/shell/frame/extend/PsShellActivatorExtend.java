/*
 * Adds project-audit behaviour to the shell activator's start and stop. On start it unregisters
 * the quota-use service and registers a project-editor service that builds the schema key from the
 * fee level and returns the audit editor view ID. It also adds a container event that finds the
 * grid viewers in each known audit tab control and adds audit columns for every audit name of the
 * active project. A static list of viewers already seen is shared across all events; grids
 * recorded on a CREATE event remove themselves on dispose, and stop clears the list.
 */
package com.drametia.atom.shell.frame.extend;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.shell.costtab.FlatCostTabComposite;
import com.drametia.atom.shell.costtab.FlatCostTabDetailComposite;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.UnitCostTabType.CostTabType;
import com.drametia.atom.shell.frame.extend.intf.IShellActivatorExtend;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.PSProjectEditor;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.TabItemControlHolder;
import com.drametia.atom.shell.frame.views.event.IProjectContainerEvent;
import com.drametia.atom.shell.ps.speclisting.PSCSFlatCostTabComposite;
import com.drametia.atom.shell.ps.speclisting.PSGrpListingComposite;
import com.drametia.atom.shell.ps.speclisting.PSMaterialComposite;
import com.drametia.atom.shell.ps.speclisting.PSQTFlatCostTab17Composite;
import com.drametia.atom.shell.ps.speclisting.PSZJHZFlatCostTabComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.ui.action.ps.PSAuditUIUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

/**
 * 工程审计Activator扩展
 *
 */
public class PsShellActivatorExtend implements IShellActivatorExtend {

    /**
     * Static, so every instance and every event share it. Entries leave the list on grid dispose
     * only when they were recorded during a CREATE event; extendStop empties it completely.
     */
    private static List<GridTreeViewer> psAuditGridViewers = new ArrayList<GridTreeViewer>();

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.drametia.atom.shell.frame.extend.intf.IShellActivatorExtend#extendStop()
     */
    @Override
    public void extendStop() {
        // 清空gridTree
        psAuditGridViewers.clear();
    }

    /**
     * Runs in order: the quota-use service is unregistered before the editor service is
     * registered, and the container event is added last.
     */
    @Override
    public void extendStart() {
        // 注销定额使用服务
        ServiceFactory.unRegisterService(IQuotaUseService.class);
        // 注册服务
        ServiceFactory.registerService(IProjectEditorService.class, new IProjectEditorService() {
            @Override
            public String getSchemaKey(Project project) {
                // 获取取费层次
                Survey survey = project.getSurvey();
                // The schema key is 结算 plus the first two characters of the 取费层次 survey value, so
                // a value such as "一般计税" gives "结算一般". The value must be non-null and at least two
                // characters long, or substring throws.
                String costType = SurveyUtil.getSurveyItemValue(survey, "取费层次");
                StringBuffer sb = new StringBuffer();
                sb.append("结算").append(costType.substring(0, 2));
                return sb.toString();
            }

            /**
             * @return The view ID.
             */
            @Override
            public String getProjectEditorID() {
                return PSProjectEditor.getViewID();
            }
        }, 20);

        // 注册容器事件
        TabItemControlHolder.addEvent(new IProjectContainerEvent() {
            // Receives a container control and the event type. Every grid viewer found in the
            // container gets audit columns on every trigger.
            @Override
            public void trigger(final Control cmpContainer, final ContainerEventType eventType) {
                // 需要显示比例或价差的gridviewer列表
                Map<GridTreeViewer, CostTabType> gridMap = getGridTreeviewer(cmpContainer);
                // Controls that are not one of the audit tab classes produce an empty map, so
                // nothing happens.
                if (CollectionUtil.isMapEmpty(gridMap)) {
                    return;
                }
                Set<Entry<GridTreeViewer, CostTabType>> gridEntrySet = gridMap.entrySet();
                for (Entry<GridTreeViewer, CostTabType> entry : gridEntrySet) {
                    final GridTreeViewer gridTreeviewer = entry.getKey();
                    // Only the first sighting of a viewer is recorded. The dispose listener is
                    // attached only on a CREATE event, so a viewer first seen on another event
                    // type stays listed until extendStop.
                    if (!psAuditGridViewers.contains(gridTreeviewer)) {
                        // 记住已显示审核信息的grid
                        psAuditGridViewers.add(gridTreeviewer);
                        if(eventType == ContainerEventType.CREATE) {
                            gridTreeviewer.getGrid().addDisposeListener(new DisposeListener() {
                                @Override
                                public void widgetDisposed(DisposeEvent e) {
                                    // 清除已显示审核信息的Grid
                                    psAuditGridViewers.remove(gridTreeviewer);
                                }
                            });
                        }
                    }
                    // Runs for viewers already in the list as well, not only for new ones.
                    showAuditColumn(gridTreeviewer, entry.getValue());
                }
            }
        });
    }

    /**
     * Adds one audit column group per audit name of the active project. If the settlement service
     * is missing or there are no audit names, the grid is left unchanged.
     */
    private void showAuditColumn(GridTreeViewer gridTreeviewer, CostTabType ctType) {
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service == null) {
            return;
        }
        List<String> auditNames = service.getAuditNames(ProjectViewUtils.getActiveProject());
        if (CollectionUtil.isEmpty(auditNames)) {
            return;
        }
        // Columns after each audit name are titled 比例(%) for every tab type except MATERIAL, which
        // uses 价差.
        String[] afterTitles = new String[] {"比例(%)"};
        if(CostTabType.MATERIAL == ctType) {
            afterTitles = new String[] {"价差"};
        }
        for (String auditName : auditNames) {
            PSAuditUIUtil.showAuditColumn(gridTreeviewer, ctType, afterTitles, auditName);
        }
    }

    /**
     * Maps each grid viewer inside the container to the cost tab type its audit columns use. The
     * first matching class wins, and an unmatched control gives an empty map.
     */
    private Map<GridTreeViewer, CostTabType> getGridTreeviewer(Control cmpContainer) {
        Map<GridTreeViewer, CostTabType> result = new HashMap<GridTreeViewer, CostTabType>();
        if (PSGrpListingComposite.class.isInstance(cmpContainer)) {
            GrpListingComposite grp = (GrpListingComposite) cmpContainer;
            // The listing grid is mapped to a null type, so showAuditColumn gives it the 比例(%)
            // title.
            result.put(grp.getListingGridComposite().getGridTreeViewer(), null);
        } else if (PSQTFlatCostTab17Composite.class.isInstance(cmpContainer)) {
            PSQTFlatCostTab17Composite cmpPSQT = (PSQTFlatCostTab17Composite) cmpContainer;
            FlatCostTabDetailComposite cmpDetail = cmpPSQT.getOtherCostTabCompsite();
            // The other-cost tab contributes four viewers, its own plus three detail tabs, each
            // mapped to its own type.
            result.put(cmpPSQT.getGridTreeViewer(), CostTabType.OTHER_COST);
            result.put(cmpDetail.getZljCostTabComp().getGridTreeViewer(), CostTabType.ZLJE_COST);
            result.put(cmpDetail.getZygczgjCostTabComp().getGridTreeViewer(), CostTabType.ZYGCZGJ_COST);
            result.put(cmpDetail.getZcbfwfCostTabComp().getGridTreeViewer(), CostTabType.ZCBFWF_COST);
        } else if (PSZJHZFlatCostTabComposite.class.isInstance(cmpContainer)) {
            // Here the type comes from the composite itself rather than a fixed constant.
            FlatCostTabComposite ctCmp = (FlatCostTabComposite) cmpContainer;
            FlatCostTabMainComposite mainComposite = ctCmp.getMainComposite();
            result.put(mainComposite.getGridTreeViewer(), ctCmp.getCostTabType());
        }else if (PSCSFlatCostTabComposite.class.isInstance(cmpContainer)) {
            PSCSFlatCostTabComposite ctCmp = (PSCSFlatCostTabComposite) cmpContainer;
            result.put(ctCmp.getGridTreeViewer(), ctCmp.getCostTabType());
        } else if (PSMaterialComposite.class.isInstance(cmpContainer)) {
            PSMaterialComposite ctCmp = (PSMaterialComposite) cmpContainer;
            result.put(ctCmp.getGridTreeViewer(), CostTabType.MATERIAL);
        }
        return result;
    }

}
