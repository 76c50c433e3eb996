/*
 * Builds the body of the material-group tip: a scrolled form with the title as its heading, one
 * close button in its toolbar, and a fill-layout container that callers fill through getContanier.
 * The parent shell and the material composite are kept in static fields, so the static close
 * method always acts on the last body created. Closing with type 0 also resets that composite's
 * group label and filter before the shell is disposed. Any other type just disposes the shell.
 */
package com.drametia.atom.material;

import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class MaterialToolTipBody extends Composite {
	
	private FormToolkit formToolkit;
	private ScrolledForm form;
	/**
	 * The shell given to the constructor; static so close can dispose it without an instance.
	 */
	private static Composite parent;
	private Composite contanier;
	
	private static MaterialComposite materialComposite;
	
	private String title;
	
	public Composite getContanier() {
		return contanier;
	}

	public MaterialToolTipBody(Composite parent, MaterialComposite materialComposite, int style, String title) {
		super(parent, style);
		
		MaterialToolTipBody.parent = parent;
		this.title = title;
		MaterialToolTipBody.materialComposite = materialComposite;
		
		setLayout(new FillLayout(SWT.VERTICAL));
		createForm(this);
	}
	
	private void createForm(Composite parent){
		formToolkit = new FormToolkit(getDisplay());
		form = formToolkit.createScrolledForm(parent);
		form.setFont(ResourceManager.getFont("宋体", 9,SWT.BOLD));
		formToolkit.decorateFormHeading(form.getForm());
		form.setText(this.title);
		//初始化操作区
		form.getToolBarManager().removeAll();
		//关闭
		CloseAction ca = new CloseAction();
		form.getToolBarManager().add(ca);
		form.getToolBarManager().update(true);
		
		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 0;
		layout.topMargin = 5;
		layout.rightMargin = 0;
		layout.leftMargin = 5;
		layout.horizontalSpacing = 5;
		layout.bottomMargin = 0;
		layout.numColumns = 2;
		form.getBody().setLayout(layout);
		
		contanier = formToolkit.createComposite(form.getBody());
		contanier.setLayoutData(new TableWrapData(256, 16, 1, 1));
		contanier.setLayout(new FillLayout());
	}

	/**
	 * Toolbar button with the workbench delete icon; running it closes with type 0, which also
	 * restores the group selection.
	 */
	private class CloseAction extends Action{
		@Override
		public ImageDescriptor getImageDescriptor() {
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE);
		}
		
		@Override
		public void run() {
			MaterialToolTipBody.close(0);
		}
	}
	
	public static void close(int type){
		if (type==0&&parent!=null&&!parent.isDisposed()){
			String text = materialComposite.getGroupName().getText();
			// Strips the 3-character "<a>" prefix and 4-character "</a>" suffix that this method
			// writes around a name, e.g. "<a>A</a>" gives "A"; the label text must have at least 7
			// characters or substring throws.
			String name = text.substring(3, text.length()-4);
			Project project = CostAuditExecuteAction.getCurrentProject();
			// Without an open project there is no group list to restore from, so the tip is only
			// disposed.
			if (project==null){
				parent.dispose();
				return;				
			}
			List<MaterialGroup> materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
			// No groups left: the label shows the reserved placeholder name that the edit dialog
			// refuses as a group name, and an empty filter is applied.
			if (materialGroupList==null||materialGroupList.size()==0){
				materialComposite.getGroupName().setText("<a>没有自定义分类</a>");
				materialComposite.groupMaterialFilter("");
				materialComposite.getContainer().getParent().layout(true, true);
				
			}else{
				boolean isExist = false;
				for (int i=0;i<materialGroupList.size();i++){
					if (name.equals((materialGroupList.get(i)).getName())){
						isExist = true;
						parent.dispose();
						materialComposite.getGroupName().setText("<a>"+name+"</a>");
						materialComposite.groupMaterialFilter(name);
						materialComposite.getContainer().getParent().layout(true, true);
						break;
					}
				}
				
				// The shown name matches no group, so the first group in the list becomes the
				// label and the filter.
				if (!isExist){
					materialComposite.getGroupName().setText("<a>"+materialGroupList.get(0).getName()+"</a>");
					materialComposite.groupMaterialFilter(materialGroupList.get(0).getName());
					materialComposite.layout(true,true);
				}
			}
		}
		
		
		// This final disposal covers every other path, including types other than 0; the
		// isDisposed check makes a repeat call do nothing.
		if (parent!=null&&!parent.isDisposed()){
			parent.dispose();
		}
	}
}
