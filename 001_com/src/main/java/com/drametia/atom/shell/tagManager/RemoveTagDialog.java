/*
 * Dialog that lists every tag from TagManager in a checkable grid and, on OK, clears the chosen
 * tags from the project's captions, listings and quotas. createDialogArea wraps each TagItem in a
 * CheckTagItem that carries its own check flag. The inner grid composite reads and writes that
 * flag through a registered data viewer and through the select-all button. okPressed collects the
 * checked tags, asks for confirmation, then sets the tag ID of each matching item to null before
 * closing.
 */
package com.drametia.atom.shell.tagManager;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RemoveTagDialog extends CommonDialog
{
    /**
     * Project whose items are searched and cleared in okPressed; it is set once in the
     * constructor.
     */
    protected Project             project;

    /** 标记选择区域 */
    private CheckTagItemGridComposite checkGridComposite;

    public RemoveTagDialog(Shell parentShell, Project project)
    {
        super(parentShell);

        this.project = project;
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);

        checkGridComposite = new CheckTagItemGridComposite(composite, SWT.NONE, "tagGridScheme.xml");

        List<CheckTagItem> checkTagItems = new ArrayList<CheckTagItem>();
        // A null or empty tag list leaves checkTagItems empty, so the grid gets an empty list
        // rather than null.
        List<TagItem> tagItems = TagManager.getTagListOrderByShortKey();
        if (tagItems!= null && tagItems.isEmpty() == false)
        {
            for(TagItem tagItem : tagItems)
            {
                checkTagItems.add(new CheckTagItem(tagItem));
            }
        }

        checkGridComposite.setInput(checkTagItems);

        checkGridComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return composite;
    }

    protected void okPressed()
    {
        // When nothing is checked, an information message is shown and the dialog stays open,
        // because super.okPressed is never reached.
        List<TagItem> checkedTags = getCheckedTags();
        if(CollectionUtil.isEmpty(checkedTags))
        {
            openInformation("请选择需要清空的标记项");
            return;
        }

        List<String> tagIDs = new ArrayList<String>();
        String tagStr = "";

        // Builds two things per tag: the raw IDs used for matching, and a display string joined
        // with "、". Example: checked tags A and & give tagIDs [A, &] and tagStr "A、＆", with the
        // ampersand shown in its full-width form.
        for(TagItem tagItem : checkedTags)
        {
            String tagID = tagItem.getTagID();
            tagIDs.add(tagID);
            String disp = tagID;
            if("&".equals(tagID))
                disp = "＆";

            if(StringUtil.isStringEmptyOrNull(tagStr))
                tagStr = disp;
            else
                tagStr += "、" + disp;
        }

        // Cancelling the confirmation returns without closing the dialog and without touching any
        // item.
        if(openConfirm("是否需要清空工程中的以下标记：\n" + tagStr) == false)
        {
            return;
        }

        // Collects the project's Caption, Listing and Quota items, with Quota also passed in the
        // second class array; the loop below treats every returned item alike.
        List<BaseItem> childItemByClass = project.getChildItemByClass(new Class[]{Caption.class, Listing.class, Quota.class},new Class[]{Quota.class});

        boolean isDirty = false;
        if(CollectionUtil.isEmpty(childItemByClass) == false)
        {
            for (BaseItem baseItem : childItemByClass)
            {
                String tagID = baseItem.getTagID();
                // Items without a tag are skipped, and matching is exact string equality against
                // the checked IDs.
                if(StringUtil.isStringEmptyOrNull(tagID))
                    continue;
                if (tagIDs.contains(tagID))
                {
                    isDirty = true;
                    baseItem.setTagID(null);
                }
            }
        }

        // The project field is marked dirty only when at least one item was cleared.
        if (isDirty)
            project.setDirty(true);

        // Reached only after the user confirms and the items are cleared; this closes the dialog.
        super.okPressed();
    }

    public List<TagItem> getCheckedTags()
    {
        return checkGridComposite.getCheckedTags();
    }

    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("清空章节、清单和定额的指定标记");
    }

    protected Point getInitialSize()
    {
        return new Point(300, 400);
    }

    /**
     * Grid of CheckTagItem rows that keeps each GridItem's check mark and its CheckTagItem flag in
     * step when the select-all button is used.
     */
    private class CheckTagItemGridComposite extends CheckGridComposite {
        public CheckTagItemGridComposite(Composite parent, int style, String schemeName){
            super(parent, style, schemeName);
        }

        @Override
        public void doBtnCheckAction()
        {
            // Applies the select-all button's state to every row, setting both the visible check
            // mark and the wrapped flag so that reads from either side agree.
            boolean status = btnCheck.getSelection();

            GridItem[] items = grid.getItems();
            if (CollectionUtil.isEmpty(items))
            {
                return;
            }

            for (GridItem item : items)
            {
                item.setChecked(status);

                Object checkItem = item.getData();
                if(checkItem instanceof CheckTagItem)
                {
                    CheckTagItem checkTagItem = (CheckTagItem)checkItem;
                    checkTagItem.setCheck(status);
                }
            }
        }

        public void setDataViewer(){
            // Registers how CheckTagItem rows are shown: "check" maps to the flag and "tagID" to
            // the tag's ID, while other fields and other objects fall back to EasyDataViewer.
            columnGenerator.registDataViewer(CheckTagItem.class, new EasyDataViewer(){
                public Object getFieldValue(Object obj, String fieldName){
                    if (obj instanceof CheckTagItem == false)
                    {
                        return super.getFieldValue(obj, fieldName);
                    }

                    CheckTagItem checkTagItem = (CheckTagItem) obj;
                    if ("check".equals(fieldName))
                    {
                        return checkTagItem.isCheck();
                    }
                    else if("tagID".equals(fieldName))
                    {
                        return checkTagItem.getTagItem().getTagID();
                    }
                    return super.getFieldValue(obj, fieldName);
                }

                public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element){
                    CheckTagItem checkTagItem = (CheckTagItem) obj;
                    if ("check".equals(fieldName))
                    {
                        // Editing the "check" cell toggles the flag and ignores the passed
                        // element, then requests a row refresh. Any other field changes nothing
                        // and returns NONE.
                        checkTagItem.setCheck(!checkTagItem.isCheck());
                        return AbstractDataViewer.RefreshType.ROW;
                    }
                    return AbstractDataViewer.RefreshType.NONE;
                }
            });
        }

        /** 设置内容提供器 */
        public void setContentProvider(){
            gridTreeViewer.setContentProvider(new CommonContentProvider());
        }

        /**
         * 获取被选中的标记
         */
        public List<TagItem> getCheckedTags()
        {
            // Returns the TagItems behind the rows reported by getSelectionGridItems, skipping
            // rows whose data is not a CheckTagItem. The result is an empty list when no rows
            // match.
            List<TagItem> tagItems = new ArrayList<TagItem>();
            List<GridItem> selectionGridItems = getSelectionGridItems();

            for (GridItem gridItem : selectionGridItems)
            {
                Object checkTagItem = gridItem.getData();
                if(checkTagItem instanceof CheckTagItem)
                {
                    tagItems.add(((CheckTagItem)checkTagItem).getTagItem());
                }
            }

            return tagItems;
        }
    }

    /**
     * Row model that pairs one TagItem with a mutable check flag, which starts false.
     */
    private class CheckTagItem
    {
        private boolean check;
        private TagItem tagItem;

        public CheckTagItem(TagItem tagItem)
        {
            this.tagItem = tagItem;
        }

        public boolean isCheck()
        {
            return check;
        }

        public void setCheck(boolean check)
        {
            this.check = check;
        }

        public TagItem getTagItem()
        {
            return tagItem;
        }
    }
}
