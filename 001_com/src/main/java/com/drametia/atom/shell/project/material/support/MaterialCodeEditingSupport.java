/*
 * Cell editing for a material code column: only Material rows that are not reverse materials can
 * be edited, and only while editing is switched on. A new code is normalized, checked against a
 * B-plus-digits pattern and against the other materials in the list, then written to the material.
 * When the list belongs to a Project, the code is also registered with the project, the grid is
 * refreshed and the active project is marked dirty. setList must be called before edits take
 * effect, since setValue stops silently while the list is null.
 */
package com.drametia.atom.shell.project.material.support;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class MaterialCodeEditingSupport extends DefaultEditingSupport {

    private MaterialList list;

    private boolean canEdit = true;

    private long id;

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public MaterialCodeEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
        Map<Class<?>, AbstractDataViewer> mapDataViewers) {
        super(gridTreeViewer, fieldName, mapDataViewers);
    }

    @Override
    public boolean canEdit(Object element) {
        // Reverse materials are checked first so they stay read-only even when editing is enabled.
        if (ReverseCLFUtil.isReverseMate(element)) {
            return false;
        }
        if (element instanceof Material && canEdit) {
            return true;
        }
        return false;
    }

    @Override
    public void setValue(Object element, Object value) {
        Material material = (Material) element;
        // System-sourced materials keep their code; the edit is dropped without a message.
        if (material.getMateSrc() == MateSource.SYSMate) {
            return;
        }
        String newCode = (String) value;
        // Trimming and upper-casing happen before every check, so ' b001 ' is compared and stored
        // as 'B001'.
        newCode = newCode.trim().toUpperCase();

        if (StringUtil.isStringEmptyOrNull(newCode)) {
            return;
        }

        // An unchanged code or a lone dash is ignored before the format check, so re-confirming
        // the current value raises no message.
        if (StringUtil.sameStr(newCode, material.getMateCode()) || "-".equals(newCode)) {
            return;
        }

        // Requires B followed by at least three digits: B001 and B1234 pass, while B12 and BX01
        // are rejected.
        if (!newCode.matches("B\\d{3,}")) {
            openInformation("请修改编码为类似B001的格式");
            return;
        }

        if (list == null) {
            return;
        }
        if (existSameMateCode(newCode)) {
            openInformation(String.format("编码为【%s】的材料已存在", newCode));
            return;
        }

        // The code is written before the owner check, so a list not owned by a Project still gets
        // the new code but no registration, refresh or dirty flag.
        material.setMateCode(newCode);
        IBaseItem owner = list.getOwner();
        if (!(owner instanceof Project)) {
            return;
        }

        Project project = (Project) owner;
        MateCodeUtil.registerExtraNumber(project, newCode);

        getGridTreeViewer().refresh();
        //工程变脏
        ProjectViewUtils.setActiveDirty(true);
    }

    //添加提示语句
    private void openInformation(String message) {
        DialogAssistant.openInfomation(message);
    }

    //判断是否存在编码相同材料
    private boolean existSameMateCode(String mateCode) {
        // An empty list cannot clash with the new code.
        if (!list.hasChildren()) {
            return false; //材料列表为空
        }
        // Only direct children of the list are scanned, and non-Material children are skipped.
        List<BaseItem> children = list.getChildren();
        for (BaseItem child : children) {
            if (!(child instanceof Material)) {
                continue;
            }
            Material material = (Material) child;
            if (StringUtil.sameStr(material.getMateCode(), mateCode)) {
                return true;
            }
        }
        return false;
    }

    public void setList(MaterialList list) {
        this.list = list;
    }

    /**
     * 设置是否可编辑
     * param canEdit
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
