/*
 * Groups fee-table policy handlers by policy file name and forwards each lifecycle call to them.
 * buildAdjustHandler delegates to the first handler already stored under the file's name.
 * Otherwise it creates a system fee-table handler and/or a fee-table handler, each only if it
 * reports that it needs a build for that file. excute and applyToCostQuota run the handlers in
 * insertion order; undoAdjustAll runs them in reverse and then drops them all.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * 费用表调整handler
 */
public class CostTabAdjustHandler implements IPolicyTypeHandle {

    /**
     * 调整策略中的单部件费用项目相关的费率调整等handler
     */
    private Tuples<String, IPolicyTypeHandle> handleMap = Tuples.create(); 
    
    private void addPolicyHandle(final String name, IPolicyTypeHandle handle) {
        if(handleMap == null) {
            handleMap = Tuples.create();
        }
        handleMap.add(name, handle);
    }
    
    public Tuples<String, IPolicyTypeHandle> getPolicyHandles() {
        return handleMap;
    }
    
    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        IPolicyTypeHandle findHandle = null;
        if(handleMap != null) {
            Tuple<String, IPolicyTypeHandle> tuple = handleMap.findFirstByLeft(file.getName());
            if(tuple != null) {
                findHandle = tuple.right();
            }
        }
        if(findHandle != null) {
            findHandle.buildAdjustHandler(project, file);
        } else {
            // 同一文件可同时对应系统费用表策略和费用表策略两种处理类
            SysCostTabPolicyHandler sysCostTabPolicyHandler = new SysCostTabPolicyHandler();
            CostTabPolicyHandler costTabPolicyHandler = new CostTabPolicyHandler();
            // The probe instances only answer needReBuild; fresh instances are built and stored.
            // Both kinds may end up stored under the same file name.
            if(sysCostTabPolicyHandler.needReBuild(file)) {
                SysCostTabPolicyHandler newHandler = new SysCostTabPolicyHandler();
                newHandler.buildAdjustHandler(project, file);
                addPolicyHandle(file.getName(), newHandler);
            }
            if(costTabPolicyHandler.needReBuild(file)) {
                CostTabPolicyHandler newHandler = new CostTabPolicyHandler();
                newHandler.buildAdjustHandler(project, file);
                addPolicyHandle(file.getName(), newHandler);
            }
        }
    }

    @Override
    public boolean needReBuild(PolicyFile file) {
        // The group never asks to be rebuilt itself; that decision is made per file in
        // buildAdjustHandler and rebuildAdjustHandler.
        return false;
    }

    @Override
    public void excute(Project project) {
        if(handleMap == null || handleMap.isEmpty()) return;
        for(Tuple<String, IPolicyTypeHandle> tuple : handleMap) {
            IPolicyTypeHandle handle = tuple.right();
            handle.excute(project);
        }
    }

    @Override
    public void undoAdjustAll(Project project) {
        if(handleMap == null || handleMap.isEmpty()) return;
        // Walks backwards so the most recently added handler is undone first, mirroring excute's
        // forward order.
        for(int i = handleMap.size() -1; i >= 0; i--) {
            Tuple<String, IPolicyTypeHandle> tuple = handleMap.get(i);
            IPolicyTypeHandle handle = tuple.right();
            handle.undoAdjustAll(project);
        }
        // After clearing, a later excute does nothing until handlers are built again.
        handleMap.clear();
    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {
        if(project == null || handleMap == null || handleMap.isEmpty()) return;
        for (Tuple<String, IPolicyTypeHandle> tuple : handleMap) {
            IPolicyTypeHandle handle = tuple.right();
            handle.applyToCostQuota(project, undo);
        }
    }
    
    public void rebuildAdjustHandler(Project project, PolicyFile file, IPolicyTypeHandle handle) {
        SysCostTabPolicyHandler sysCostTabPolicyHandler = new SysCostTabPolicyHandler();
        CostTabPolicyHandler costTabPolicyHandler = new CostTabPolicyHandler();
        if(sysCostTabPolicyHandler.needReBuild(file)) {
            SysCostTabPolicyHandler newHandler = new SysCostTabPolicyHandler();
            // Precondition: when the file qualifies for the system handler, the passed handle must
            // be a SysCostTabPolicyHandler, or this cast throws ClassCastException. Its backup
            // adjustments are carried over to the new handler.
            SysCostTabPolicyHandler oldHandler = (SysCostTabPolicyHandler)handle;
            newHandler.buildAdjustHandler(project, file);
            newHandler.copyBackupAdjusts(oldHandler.getBackAdjusts());
            // The new handler is appended; the passed handle is not removed from the group here.
            addPolicyHandle(file.getName(), newHandler);
        } else if(costTabPolicyHandler.needReBuild(file)) {
            CostTabPolicyHandler newHandler = new CostTabPolicyHandler();
            newHandler.buildAdjustHandler(project, file);
            addPolicyHandle(file.getName(), newHandler);
        }
    }
}
