/*
 * Assembles the paste wizard in this order: a basic options page, an optional condition-set
 * conflict page, the same-material page and the conflict page. The context and material handler
 * come from CopyNPasteHandler's shared state. The material pages move the handler to steps 10 and
 * 20 as they are shown, and finishing moves it to step 30.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.clipboard.PasteMaterialHandler;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/*
 * 粘贴向导
 */
public class PasteOptionWizard extends Wizard {
    private ClipBoardOptionContext context;
    private PasteMaterialHandler mateHandler;
    private ClipModel clipModel;
    private BaseItem target;
    private BasicWizardPage basicPage;
    private CondSetConflictPage condSetPage;
    /**
     * When false the condition-set page is never added, whatever the clipboard type.
     */
    private boolean procCondSet = true;// 是否处理条件集冲突

    public PasteOptionWizard(BaseItem target, ClipModel model, MaterialList desList) {
        this.setWindowTitle("粘贴选项");
        this.context = CopyNPasteHandler.context;
        this.mateHandler = CopyNPasteHandler.getPasteMateHandler();
        clipModel = model;
        this.target = target;// 目标对象
    }

    public PasteOptionWizard(BaseItem target, ClipModel model, MaterialList desList, boolean procCondSet) {
        this(target, model, desList);
        this.procCondSet = procCondSet;
    }

    public boolean needsProgressMonitor() {
        return true;
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        IWizardPage next = super.getNextPage(page);
        // Skips the condition-set page when it has nothing to show, going straight to the page
        // after it.
        if (next != null && next == condSetPage) {
            if (!condSetPage.hasContent()) {
                next = super.getNextPage(next);
            }
        }
        return next;
    }

    public void addPages() {
        // 基础处理页面
        basicPage = new BasicWizardPage(context, target, clipModel);
        this.addPage(basicPage);

        // 判断是否需要条件集冲突页面，清单和定额不需要
        if (procCondSet) {
            // Clipboard content of class Listing or Quota gets no condition-set page, and
            // condSetPage then stays null.
            if (clipModel.getClipClassType() != Listing.class && clipModel.getClipClassType() != Quota.class) {
                condSetPage = new CondSetConflictPage(target, clipModel);
                this.addPage(condSetPage);
            }
        }

        // 相同材料处理页面
        this.addPage(new SameMaterialMergePage(context, mateHandler));

        // 冲突材料处理页面
        this.addPage(new ConflictMaterialPage());
    }

    public boolean performFinish() {
        // Basic options are saved here only when Finish is pressed on the basic page itself.
        if (getContainer().getCurrentPage() == basicPage) {
            basicPage.saveBasicOption();
        }

        // 保存处理选项
        mateHandler.gotoStep(30);

        // 源条件集
        if (condSetPage != null) {
            // Recorded only when the condition-set page was added.
            context.setCondSet(condSetPage.recordSrcCondSet());
        }

        return true;
    }

    public void createPageControls(Composite pageContainer) {
        // Colors the grandparent of the page container before the pages build their controls; a
        // null parent at either level skips the coloring.
        Composite composite = pageContainer.getParent();
        if (composite != null) {
            composite = composite.getParent();
        }
        if (composite != null) {
            ColorUtils.setControlBackground(composite);
        }
        super.createPageControls(pageContainer);
    }
}
