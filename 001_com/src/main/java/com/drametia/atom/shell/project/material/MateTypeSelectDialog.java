/*
 * Shows the material categories of the current system-material source as a tree: a "全部" root
 * holding the service's chapters, followed by an extra "其他" leaf. Pressing OK or double-clicking a
 * node records that node's name and chapter code. Callers read getType and getChapterCode after
 * the dialog closes; if no node was picked, or the dialog was cancelled, both stay "全部". The
 * window size depends on the source key captured while the tree is built.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MateTypeSelectDialog extends CommonDialog {

	/**
	 * Created in the constructor and used only to query chapters when the tree is built.
	 */
	private IMaterialService materialService;
	
	private Tree tree;

	private static final char SYSMATE_SOURCE = 'S';

	/**
	 * 点击确定按钮获取到的
	 */
	private String type = "全部";

	/**
	 * Holds "全部" for the root, "其他" for the extra leaf, and otherwise the picked chapter's code.
	 */
	private String chapterCode = "全部";
	
	/**
	 * 树管理类
	 */
	private TreeViewer treeViewer;
	
	/**
	 * 数据来源的标志
	 */
	private String sourceKey;
	
	public MateTypeSelectDialog(Shell parentShell) {
		super(parentShell);
		materialService = ServiceFactory.createService(IMaterialService.class);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTreeViewer(container);
		return container;
	}

	/**
	 * 树
	 * @param parent
	 */
	private void createTreeViewer(Composite parent) {
		//构建
		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.VIRTUAL);
		//内容显示
		treeViewer.setContentProvider(new TreeNodeContentProvider());
		//标签
		treeViewer.setLabelProvider(new MateTypeLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Building the input also sets sourceKey, which getInitialSize reads; JFace asks for the
		// initial size after the contents exist, so the key is set by then.
		List<TreeNode> input = initData();
		treeViewer.setInput(input);
		// The tree is fully expanded, so every chapter is visible when the dialog opens.
		treeViewer.expandAll();
		addTreeViewerListener();
	}

	/**
	 * 监听树的双击事件
	 */
	private void addTreeViewerListener() {
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click goes through okPressed, so it both records the selected node and
				// closes the dialog.
				okPressed();
			}
		});
	}
	
	/**
	 * 初始化树的数据
	 * @return
	 */
	private List<TreeNode> initData() {
		List<TreeNode> input = new ArrayList<>();
		TreeNode parent = new TreeNode("全部");
		input.add(parent);
		// Chapters come from the current source for system materials, marked 'S'.
		MateDest mateDest = MateDestUtil.current(SYSMATE_SOURCE);
		sourceKey = mateDest.getSourceKey();
		List<Chapter> list = materialService.queryChapters("", mateDest);
		// Each chapter becomes a child of the root, and the "其他" leaf is added after them as the
		// last child.
		List<TreeNode> children = TreeNodeBuilder.toTreeNodeList(parent, list);
		children.add(new TreeNode("其他"));
		parent.setChildren(children);
		return input;
	}

	/**
	 * 设置点击确定按钮后要执行的动作。
	 */
	@Override
	protected void okPressed() {
		TreeItem[] selection = tree.getSelection();
		// With nothing selected, the dialog closes and type and chapterCode keep their current
		// values.
		if(CollectionUtil.isEmpty(selection)){
			super.okPressed();
			return;
		}
		TreeItem treeItem = selection[0];
		if(!(treeItem.getData() instanceof TreeNode)){
			super.okPressed();
			return ;
		}
		TreeNode node = (TreeNode) treeItem.getData();
		// String nodes are the root or the "其他" leaf; any string other than "其他" gives chapter
		// code "全部".
		if(node.getData() instanceof String){
			type = (String) node.getData();
			if("其他".equals(type)){
				chapterCode = "其他";
			}else{
				chapterCode = "全部";
			}
		}
		// For a chapter node, both values come from the chapter, for example its name together
		// with code "03".
		if(node.getData() instanceof Chapter){
			Chapter chapter = (Chapter) node.getData();
			type = chapter.getChapterName();
			chapterCode = chapter.getChapterCode();
		}
		
		super.okPressed();
	}

	/**
	 * 设置对话框名称。
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置过滤材料类别");
	}

	/**
	 * 设置对话框可以调整大小。
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * 设置对话框上不出来最小化按钮
	 */
	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle ^ SWT.MIN);
	}

	public String getType() {
		return type;
	}

	public String getChapterCode() {
		return chapterCode;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button and is labelled "设置"; the cancel button below is labelled "退出".
		Button btnOk = createButton(parent, OK, "设置", true);
		btnOk.setImage(ShareIcons.getIcons("ok.png"));
		GridData data = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		btnOk.setLayoutData(data);

		Button btnCancel = createButton(parent, CANCEL, "退出", false);
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
		btnCancel.setLayoutData(data);
	}
	
	/***
	 * 设置窗口大小，按数据来源区分大小
	 */
	protected Point getInitialSize() {
		// With no source key, JFace's default size is used.
		if(StringUtil.isStringEmptyOrNull(sourceKey)){
			return super.getInitialSize();
		}
		// The XMMATERIAL source gets a 310 by 465 pixel window, and any other source gets 375 by
		// 620.
		if(sourceKey.equals(MateDest.MateDB.XMMATERIAL.getKey())){
			return new Point(310, 465);
		}
		return new Point(375, 620);
	}
	
	@Override
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite cmpContainer = super.createLeftCustomButtonBar(parent);
		GridLayout layout = (GridLayout) cmpContainer.getLayout();
		// One extra column is added so the hint label sits beside whatever the left bar already
		// holds.
		layout.numColumns++;
		Label lblNotify = new Label(cmpContainer, SWT.NONE);
		lblNotify.setText("可双击进行设置");
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		return cmpContainer;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}
	
}
