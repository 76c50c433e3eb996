/*
 * A modal picker that shows the material chapter tree and returns the code of the leaf chapter the
 * user chooses. Chapters load lazily: the content provider asks getChapterTreeData for a node's
 * children the first time the viewer needs its child count, and each query is tagged 'S' or 'C'
 * according to the selection type. When a default chapter code is given, locateDefChapter splits
 * it into one prefix per level, and expandTreeNode walks the tree along those prefixes, loading,
 * expanding and finally selecting the deepest match. okPressed accepts only a chapter with no
 * children and stores its code for getSelectChapterCode.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.listingconv.query.ChapterLabelProvider;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * @title: SelectMaterialTypeDialog
 * @description: 选择材料类型
 */
public class SelectMaterialTypeDialog extends CommonDialog {
    /**
     * Chooses which chapter set is queried: SYS_MATERIAL uses the 'S' destination; ADD_MATERIAL
     * and, in expandTreeNode, every other type use 'C'.
     */
    private SelectionDialog.SelectionType selectionType;
    private Tree chapterTree;
    private TreeViewer chapterTreeViewer;
    private IMaterialService materialService;
    /**
     * Root-level nodes. They are loaded with a null parent, so the chapter code "" is queried.
     */
    private List<TreeNode> input;//章节树数据

    /**
     * Set only when OK is accepted on a chapter that has no children; it stays null if the dialog
     * is cancelled.
     */
    private String selectChapterCode;
    /**
     * Null or "" means no chapter is preselected when the tree opens.
     */
    private String defChapterCode = null;
    /**
     * Used only to pick the 'C' or 'S' code-length rule when the default code is split into
     * levels.
     */
    private MateSource mateSource;

    public SelectMaterialTypeDialog(Shell parentShell, SelectionDialog.SelectionType selectionType) {
        super(parentShell);
        this.selectionType = selectionType;
        // Obtained once here and reused for every chapter query, both lazy loading and
        // default-chapter expansion.
        this.materialService = ServiceFactory.createService(IMaterialService.class);
    }
    public SelectMaterialTypeDialog(Shell parentShell, SelectionDialog.SelectionType selectionType,String defChapterCode,MateSource mateSource) {
        this(parentShell, selectionType);
        this.defChapterCode = defChapterCode;
        this.mateSource=mateSource;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(250, 500);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择材料类型");
    }

    /**
     * 获得章节树数据
     **/
    public List<TreeNode> getChapterTreeData(TreeNode parent) {
        Chapter chapter = null;
        if (parent != null) {
            chapter = (Chapter) parent.getData();
        }
        List<Chapter> list = null;
        // A null parent means the root level, which is queried with an empty chapter code.
        String chapterCode = chapter != null ? chapter.getChapterCode() : "";

        try {
            // If the type is neither SYS_MATERIAL nor ADD_MATERIAL, list stays null and no query
            // runs.
            if (SelectionDialog.SelectionType.SYS_MATERIAL == selectionType) {
                //获取章节树数据（用于材料列表）
                list = materialService.queryChapters(chapterCode, MateDestUtil.current('S'));
            } else if (SelectionDialog.SelectionType.ADD_MATERIAL == selectionType) {
                //获取章节树数据（用于补充材料列表）
                list = materialService.queryChapters(chapterCode, MateDestUtil.current('C'));
            }
            //对章节进行过滤，将没有名称的章节过滤掉
            removeEmptyChapter(list);
        } catch (Exception e) {
            // The failure is only printed; the node list is still built from whatever list holds,
            // which may be null.
            e.printStackTrace();
        }
        // The parent is passed along so each new node can link back to it, which
        // ChapterContentProvider.getParent relies on.
        return TreeNodeBuilder.toTreeNodeList(parent, list);
    }

    /**
     * 过滤空章节
     */
    private void removeEmptyChapter(List<Chapter> lstChapters) {
        // Null and empty lists are left as they are; the list passed in is changed in place.
        if (lstChapters == null || lstChapters.size() <= 0)
            return;
        // Walking from the end means a removal never shifts an entry that has not been checked
        // yet. For names ["A", " ", "B"], index 2 is kept, index 1 is removed, and index 0 is
        // kept.
        for (int i = lstChapters.size() - 1; i >= 0; i--) {
            String chap = lstChapters.get(i).getChapterName();
            if (chap == null || "".equals(chap.trim())) {
                lstChapters.remove(i);
            }
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        //创建章节树
        chapterTreeViewer = new TreeViewer(container, SWT.BORDER | SWT.VIRTUAL);
        // The raw Tree is kept for the double-click handler and for matching TreeItems in
        // expandTreeNode.
        chapterTree = chapterTreeViewer.getTree();
        chapterTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double-click goes through the same leaf check as the OK button.
                okPressed();
            }
        });
        // SWT.VIRTUAL together with this lazy provider means a level's rows and child counts are
        // created only on demand.
        chapterTreeViewer.setContentProvider(new ChapterContentProvider(chapterTreeViewer));
        chapterTreeViewer.setLabelProvider(new ChapterLabelProvider());
        // Lets the viewer map each TreeNode element back to its item. The element-based calls
        // setExpandedState, setChildCount and replace use this mapping.
        chapterTreeViewer.setUseHashlookup(true);
        chapterTreeViewer.setInput(input);
        // input is still null at this point, so the tree starts with zero items until the real
        // data is set below.
        chapterTree.setItemCount(input != null ? input.size() : 0);

        //设置章节树数据
        input = getChapterTreeData(null);
        // setInput calls inputChanged, which stores this list as the provider's root data.
        chapterTreeViewer.setInput(input);
        // This must run after the root input is set, because it reads both input and the tree's
        // items.
        locateDefChapter();
        return container;
    }

    /**
     * 定位并展开默认章节
     */
    private void locateDefChapter() {
        // Without a default code there is nothing to locate.
        if (defChapterCode == null || "".equals(defChapterCode))
            return;
        if (this.input == null || this.input.isEmpty())
            return;
        // Level 0 matches the shortest prefix against the root nodes.
        int level = 0;
        //将章节代码按层级拆分为逐级的前缀
        List<String> lstSubChapterCode = getMaterialChapterCodesByLevel(defChapterCode,mateSource);
        //递归设置树节点
        expandTreeNode(chapterTree.getItems(), input, lstSubChapterCode, level);

    }

    /**
     * 记录章节代码每一层的代码
     *
     * @param chapterCode
     * @param mateSource
     * @return
     */
    private List<String> getMaterialChapterCodesByLevel(String chapterCode,MateSource mateSource) {
        // For a null or blank code this returns null.
        if (chapterCode == null || chapterCode.trim().equals(""))
            return null;

        // The loop keeps adding longer prefixes until the last one equals the full code. For
        // example, if getNextLengthOfMate gives 2, 4 and then 6 for the code "010203", the list
        // becomes ["01", "0102", "010203"].
        List<String> lstSubChapterCode = new ArrayList<String>();
        ChapterManager chapterManager = ChapterManager.getInstance();
        int currentLength = 0;
        int nextLength = 0;
        //最后，要循环到章节代码的长度，也就是整个字符串
        while (lstSubChapterCode.isEmpty()
                //放进去的最后一个
                || !lstSubChapterCode.get(lstSubChapterCode.size() - 1).equals(chapterCode)) {

            // Each step starts from the length of the prefix added just before.
            currentLength = nextLength;

            char mateType = mateSource == MateSource.CustomMate ? 'C' : 'S';
            nextLength = chapterManager.getNextLengthOfMate(currentLength, mateType);
            // substring needs nextLength to be no larger than the code length.
            lstSubChapterCode.add(chapterCode.substring(0, nextLength));
        }
        return lstSubChapterCode;
    }

    /**
     * @param treeItems      待查询树节点，初始为根节点树集合
     * @param lstTreeNodes   待查询树节点的数据集合，初始为树根节点数据
     * @param lstSubLiCode   指定的章节节点列表
     * @param level          当前查询的章节层次
     */
    private void expandTreeNode(TreeItem[] treeItems, List<TreeNode> lstTreeNodes,
                                List<String> lstSubLiCode, int level) {
        // This is the prefix that must match at the current depth; index level is read from the
        // prefix list.
        String subLiCode = lstSubLiCode.get(level);
        if (lstTreeNodes.size() > 0) {
            for (TreeNode treeNode : lstTreeNodes) {
                Chapter chapter = (Chapter) treeNode.getData();
                String licode = chapter.getChapterCode();
                // At most one node per level is expected to match the prefix, and only that node
                // is followed deeper.
                if (licode.equals(subLiCode)) {
                    chapterTreeViewer.setExpandedState(treeNode, true);
                    // A node the viewer has not loaded yet has null children, so its children are
                    // queried here with the same 'S'/'C' choice used for lazy loading.
                    if (treeNode.getChildren() == null) {//如果节点没有初始子级，从新构建子节点，并设置树节点。
                        List<Chapter> lstChapters=null;
                        if(selectionType== SelectionDialog.SelectionType.SYS_MATERIAL){
                            lstChapters = materialService.queryChapters(licode, MateDestUtil.current('S'));
                        }else{
                            lstChapters = materialService.queryChapters(licode, MateDestUtil.current('C'));
                        }

                        if (lstChapters != null && lstChapters.size() > 0) {
                            removeEmptyChapter(lstChapters);
                            List<TreeNode> lstChildNode = TreeNodeBuilder.toTreeNodeList(treeNode, lstChapters);
                            treeNode.setChildren(lstChildNode);
                            // Children are attached to the node only when the query returns
                            // something. A node with no children keeps null children, so it counts
                            // as a leaf below.
                            chapterTreeViewer.expandToLevel(treeNode.getData(), 2);
                        }
                    }
                    int childCount = treeNode.getChildren() == null ? 0
                            : treeNode.getChildren().size();
                    // The count has to be pushed to the viewer by hand, because nodes filled here
                    // never went through updateChildCount.
                    chapterTreeViewer.setChildCount(treeNode, childCount);

                    int index = lstTreeNodes.indexOf(treeNode);
                    // This assumes the TreeItems are in the same order as the node list, so the
                    // node's list index is also its item index.
                    TreeItem treeItem = treeItems[index];
                    if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                        // Goes one level deeper using the children's items and the next longer
                        // prefix.
                        expandTreeNode(treeItem.getItems(), treeNode.getChildren(), lstSubLiCode, level + 1);
                    } else {//说明树节点深度已经最底层
                        // The deepest reached node becomes the selection, so pressing OK at once
                        // accepts it.
                        chapterTree.setSelection(treeItem);
                    }
                } else {
                    // Other siblings are collapsed so that only the path to the default chapter
                    // stays open.
                    chapterTreeViewer.setExpandedState(treeNode, false);
                    chapterTreeViewer.collapseToLevel(treeNode, 2);
                }
            }
        }
    }

    /**
     * 章节树数据提供者
     **/
    private class ChapterContentProvider implements ILazyTreeContentProvider {

        /**
         * This is the same viewer as the outer chapterTreeViewer; child counts and element updates
         * are pushed through it.
         */
        private TreeViewer treeViewer = null;
        /**
         * The root node list, supplied by inputChanged.
         */
        private List<TreeNode> initData = null;

        public ChapterContentProvider(TreeViewer treeViewer) {
            this.treeViewer = treeViewer;
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof TreeNode) {
                TreeNode node = (TreeNode) element;
                return node.getParent();
            }
            // Anything that is not a TreeNode is the root input itself.
            return this.initData;
        }

        @Override
        public void updateChildCount(Object element, int currentChildCount) {
            int childCount = 0;
            //如果是树节点
            if (element instanceof TreeNode) {
                TreeNode node = (TreeNode) element;
                //如果子节点为空
                if (node.getChildren() == null) {
                    // First use of a node runs the chapter query for its children and caches them
                    // on the node, so later calls reuse the cached list.
                    node.setChildren(getChapterTreeData(node));
                    treeViewer.expandToLevel(node.getData(), 1);
                }
                //设置子节点数量
                childCount = (node.getChildren() != null ? node.getChildren().size() : 0);
            } else {
                //根节点
                childCount = this.initData.size();
            }
            // Zero makes the viewer drop the expand marker for this node.
            treeViewer.setChildCount(element, childCount);
        }

        @Override
        public void updateElement(Object parent, int index) {
            TreeNode node = null;
            if (parent instanceof TreeNode) {
                TreeNode tmpNode = (TreeNode) parent;
                // Relies on updateChildCount having filled the parent's children before the viewer
                // asks for a child by index.
                node = (TreeNode) tmpNode.getChildren().get(index);
            } else {
                node = this.initData.get(index);
            }
            treeViewer.replace(parent, index, node);
            // Every new row first shows an expand marker; the real count is set later by
            // updateChildCount.
            treeViewer.setHasChildren(node, true);
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer,
                                 Object oldInput, Object newInput) {
            // Unchecked cast: the dialog always sets a List<TreeNode> or null as input.
            this.initData = (List<TreeNode>) newInput;
        }

    }

    @Override
    protected void okPressed() {
        // Anything other than a TreeSelection is ignored, and the dialog stays open.
        if (this.chapterTreeViewer.getSelection() instanceof TreeSelection) {
            TreeSelection select = (TreeSelection) chapterTreeViewer.getSelection();
            Object node = select.getFirstElement();
            //如果存在选中节点
            if (node != null) {
                TreeNode treeNode = (TreeNode) node;
                // This queries the selected node's children again instead of reading the cached
                // ones, to decide whether it is a leaf.
                List<TreeNode> chapList = getChapterTreeData(treeNode);
                if (chapList == null || chapList.isEmpty()) {
                    Chapter chapter = (Chapter) treeNode.getData();
                    this.selectChapterCode = chapter.getChapterCode();
                    // The code is stored before the dialog closes, so getSelectChapterCode can
                    // read it afterwards.
                    super.okPressed();
                } else {
                    // A chapter that has sub-chapters is refused, and the user is asked to pick a
                    // more detailed category.
                    DialogAssistant.openInfomation("请选择材料明细分类");
                }
            } else {
                DialogAssistant.openInfomation("请选择材料分类");
            }
        }
    }

    /**
     * Null unless the dialog closed through an accepted OK.
     */
    public String getSelectChapterCode() {
        return selectChapterCode;
    }
}
