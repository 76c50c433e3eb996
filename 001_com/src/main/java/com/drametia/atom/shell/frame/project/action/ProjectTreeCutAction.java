/*
 * Cut action for the project tree. It hands the items from getCopyOrCutItems to
 * CopyNPasteHandler.cut, then updates paste availability from the first item.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class ProjectTreeCutAction extends BaseCopyAction {

    public ProjectTreeCutAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActGrp) {
        super(prjTreeProvider, prjActGrp);
        setText("剪切(&X)\tCtrl+X");
        setToolTipText("剪切(Ctrl+X)");
        setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("剪切.png")));
    }

    @Override
    public void run() {
        List<BaseItem> selectItems = getCopyOrCutItems();
        // An empty selection does nothing, which also keeps get(0) below in range.
        if (CollectionUtil.isEmpty(selectItems))
            return;
        // The handler receives its own list, separate from the one getCopyOrCutItems returned.
        List<BaseItem> srcs = new ArrayList<BaseItem>();
        srcs.addAll(selectItems);
        try {
            CopyNPasteHandler.cut(srcs);
            prjActionGrp.setPasteActionEnable(selectItems.get(0));
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }

}
