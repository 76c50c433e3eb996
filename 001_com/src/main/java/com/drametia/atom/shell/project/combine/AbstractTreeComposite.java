/*
 * Builds a project-tree panel with a flat toolbar above a titled group that holds a tree viewer.
 * Drag-and-drop, the context menu, event handling and the group title are left to subclasses. The
 * constructor first rejects a null handler, then makes the drag and menu helpers from it, then
 * builds the controls. As a result, subclass hooks such as getGroupText, iniTreeViewer,
 * createDragNDrop and createMenuManager run inside the super constructor, before the subclass's
 * own field initialisers. Key, mouse-down and selection events on the tree are forwarded to
 * abstract handlers. The selection accessors read only the first selected item.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public abstract class AbstractTreeComposite extends Composite
{
    /** 工程树操作接口*/
    protected IProjectHandler projectHandler;

    /** 拖曳支持 */
    private DNDCreator dndCreator;

    /** 工程树菜单管理器 */
    private MenuCreator menuCreator;

    /** 工程树控件 */
    protected TreeViewer treeViewer;

    /** 工程树 */
    private Tree tree;

    /**
     * @param parent parent
     * @param projectHandler projectHandler
     */
    public AbstractTreeComposite(Composite parent, IProjectHandler projectHandler)
    {
        super(parent, SWT.NONE);
        // The check comes before either helper is built, so neither helper ever holds a null
        // handler.
        if(projectHandler == null)
        {
            throw new IllegalArgumentException("工程树操作接口不能为null");
        }

        this.projectHandler = projectHandler;
        // Both helpers must exist before createControls runs, because createTreeViewer passes them
        // to the subclass hooks.
        this.dndCreator = new DNDCreator(projectHandler);
        this.menuCreator = new MenuCreator(projectHandler);

        // Zero margins let the toolbar and the group sit flush against the panel's edges.
        GridLayout glThis = new GridLayout();
        glThis.marginWidth = 0;
        glThis.marginHeight = 0;
        setLayout(glThis);

        createControls(this);
    }

    /**
     * @param parent parent
     */
    private void createControls(Composite parent)
    {
        // 本地操作
        ToolBar toolBar = createToolBar(parent);
        // The toolbar stretches only horizontally, while the group fills both ways and so takes
        // all spare height.
        toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // 工程树
        Group group = createTreeViewer(parent);
        group.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * @param parent parent
     * @return ToolBar
     */
    private ToolBar createToolBar(Composite parent)
    {
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        // createToolItems is protected, so a subclass can override it to add or replace buttons.
        // The default adds expand and collapse.
        createToolItems(toolBar);
        return toolBar;
    }

    /**
     * @param toolBar toolBar
     */
    protected void createToolItems(ToolBar toolBar)
    {
        // 展开
        ToolItem expandToolItem = createToolItem(toolBar, "展开", "expandall.png");
        expandToolItem.setToolTipText("展开到单位工程");
        expandToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Expands the tree down to depth 3, which the tooltip describes as the
                // unit-project level.
                treeViewer.expandToLevel(3);
            }
        });

        // 折叠
        ToolItem collapseToolItem = createToolItem(toolBar, "折叠", "collapseall.png");
        collapseToolItem.setToolTipText("折叠到单项工程");
        collapseToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Closing everything first makes deeper levels collapse too. The next call then
                // reopens only the top two levels.
                treeViewer.collapseAll();
                // 最外层不折叠
                treeViewer.expandToLevel(2);
            }
        });
    }

    /**
     * @param toolBar toolBar
     * @param text text
     * @param imageName imageName
     * @return toolItem
     */
    protected ToolItem createToolItem(ToolBar toolBar, String text, String imageName)
    {
        // The icon is looked up in ShareIcons by its file name.
        ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
        toolItem.setText(text);
        toolItem.setImage(ShareIcons.getIcons(imageName));
        return toolItem;
    }

    /**
     * @param parent parent
     * @return group
     */
    private Group createTreeViewer(Composite parent)
    {
        Group group = new Group(parent, SWT.NONE);
        // getGroupText is called twice, and a null result gives an empty title rather than a null
        // text.
        group.setText(getGroupText() == null ? "" : getGroupText());
        GridLayout glGroup = new GridLayout();
        glGroup.marginWidth = 0;
        glGroup.marginHeight = 0;
        glGroup.marginTop = 2;
        group.setLayout(glGroup);

        // Creation the treeViewer
        iniTreeViewer(group);
        // Providers are set only after iniTreeViewer, so an override of that hook must assign
        // treeViewer or this line throws a NullPointerException. An override also cannot keep its
        // own providers, because these replace them.
        treeViewer.setContentProvider(new ProjectContentProvider());
        treeViewer.setLabelProvider(new ProjectLabelProvider());
        // The tree field is cached here. getTree, getSelectedTreeItem and the listeners all depend
        // on it, and it is null until this line runs.
        tree = treeViewer.getTree();
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));

        // These hooks run after the tree and its providers exist. They receive the creators built
        // in the constructor, which share one project handler.
        createDragNDrop(dndCreator, treeViewer);
        createMenuManager(menuCreator, treeViewer);

        // 监听
        addListener2Tree();
        return group;
    }

    /**
     * @param parent parent
     */
    protected void iniTreeViewer(Composite parent)
    {
        treeViewer = new TreeViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL
            | SWT.BORDER);
    }

    /**
     * 树监听
     */
    private void addListener2Tree()
    {
        tree.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                handleKeyEvent4Tree(e);
            }
        });

        // Only button-down is forwarded; mouse-up and double-click events are not.
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                handleMouseEvent4Tree(e);
            }
        });

        tree.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleSelectionEvent4Tree(e);
            }
        });
    }

    /**
     * @param dndCreator dndCreator
     * @param treeViewer2d treeViewer2d
     */
    protected abstract void createDragNDrop(DNDCreator dndCreator, TreeViewer treeViewer2d);

    /**
     * @param menuCreator menuCreator
     * @param treeViewer2d treeViewer2d
     */
    protected abstract void createMenuManager(MenuCreator menuCreator,
        TreeViewer treeViewer2d);

    /**
     * @param e e
     */
    protected abstract void handleKeyEvent4Tree(KeyEvent e);

    /**
     * @param e e
     */
    protected abstract void handleMouseEvent4Tree(MouseEvent e);

    /**
     * @param e e
     */
    protected abstract void handleSelectionEvent4Tree(SelectionEvent e);

    /**
     * @return groupText
     */
    protected abstract String getGroupText();

    /**
     * @return TreeItem
     */
    public TreeItem getSelectedTreeItem()
    {
        // With several items selected, only the first is returned. With nothing selected, the
        // result is null.
        if(tree.getSelectionCount() > 0)
        {
            return tree.getSelection()[0];
        }

        return null;
    }

    /**
     * @return costItem
     */
    public CostItem getSelectedCostItem()
    {
        TreeItem treeItem = getSelectedTreeItem();

        // The cast requires every tree item's data to be a CostItem; any other data throws
        // ClassCastException.
        return treeItem == null ? null : (CostItem) treeItem.getData();
    }

    /**
     * @return treeViewer
     */
    public TreeViewer getTreeViewer()
    {
        return treeViewer;
    }

    /**
     * @return tree
     */
    public Tree getTree()
    {
        return tree;
    }

}
