/*
 * Drop-down action whose sub-menu tags the selected materials. At construction, init fills
 * subMenuList with one action per tag from TagManager, ordered by short key, followed by a
 * separator and a clear-tags action. The menu creator turns that list into SWT menus: a hand-built
 * Menu under a parent menu, or a MenuManager context menu for a control. Each menu is cached until
 * disposed.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.constants.application.MenuIdsDef;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TagAction extends ContentTabAction{

	private Menu newControlMenu;
	private Menu newPopMenu;

	/**
	 * Filled by init; both menu builders read it in this order.
	 */
	private List<Object> subMenuList = new ArrayList<>();
	

	public void init() {
		List<TagItem> tagList = TagManager.getTagListOrderByShortKey();
		if (!tagList.isEmpty()) {
			for (TagItem tagItem : tagList) {
				// The label is built by MenuIdsDef from the tag ID and the tag's short-key text.
				Action action = new Action(MenuIdsDef.buildMenuLabel("标记为:" + tagItem.getTagID(), null, tagItem.getShortKeyDisp())) {
					public void run() {
						doTag(tagItem);
                        // The active project is marked dirty so the tag change counts as an
                        // unsaved edit.
                        ProjectViewUtils.getActiveProject().setDirty(true);
					}
				};

				subMenuList.add(action);
			}
		}

		// The separator and clear action are added even when no tags exist, so the menu always
		// offers clearing.
		subMenuList.add(new Separator());
		Action action = new Action("删除选中含量的标记") {
			public void run() {
				List<Material> selectMates = contentTableProvider.getSelectMaterials();
				if (CollectionUtil.isEmpty(selectMates)) {
					DialogAssistant.openInfomation("请选择要删除标记的含量");
					return;
				}

				for(Material mate : selectMates) {
					mate.setTagID(null);
				}
				
				GridUtil.refreshGrid(contentTableProvider.getGridViewer());
				ProjectViewUtils.setActiveDirty(true);
			}
		};
		subMenuList.add(action);
	}

	public TagAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
		// init runs here, so the tag list is read when the action is constructed; tags added to
		// TagManager afterwards do not appear.
		init();
	}
	
	private void doTag(TagItem tag) {
		List<Material> selectMates = contentTableProvider.getSelectMaterials();
		// A null tag is treated like an empty selection and gets the same message.
		if (CollectionUtil.isEmpty(selectMates) || tag == null) {
			DialogAssistant.openInfomation("请选择要标记的材料");
			return;
		}
		
		for(Material mate : selectMates) {
			mate.setTagID(tag.getTagID());
		}
		
		GridUtil.refreshGrid(contentTableProvider.getGridViewer());
	}

	@Override
	public void run() {
		// tagging is done through the drop-down menu items
	}


	@Override
	public String getText() {
		return "标记";
	}

	public IMenuCreator getMenuCreator() {
		return new IMenuCreator() {
			public Menu getMenu(Menu parent) {
				// The menu is built once and reused until disposed, so later changes to
				// subMenuList do not reach it.
				if (newPopMenu == null || newPopMenu.isDisposed()) {
					newPopMenu = new Menu(parent);
					for (Object obj : subMenuList) {
						// Separators become SWT separator items; entries of any other type are
						// skipped.
						if (obj instanceof Action) {
							buildMenuItem(newPopMenu, (Action) obj);
						} else if (obj instanceof Separator) {
							new MenuItem(newPopMenu, SWT.SEPARATOR);
						}
					}
				}
				return newPopMenu;
			}

			public Menu getMenu(Control parent) {
				if (newControlMenu == null || newControlMenu.isDisposed()) {
					newControlMenu = createMenu(parent);
				}
				return newControlMenu;
			}

			// Only menus that exist and are not yet disposed are disposed, so calling this before
			// any menu is built does nothing.
			public void dispose() {
				if (newControlMenu != null && !newControlMenu.isDisposed()) {
					newControlMenu.dispose();
				}
				if (newPopMenu != null && !newPopMenu.isDisposed()) {
					newPopMenu.dispose();
				}
			}
		};
	}

	public int getStyle() {
		// AS_DROP_DOWN_MENU makes JFace take the sub-menu from getMenuCreator; run itself does
		// nothing.
		return AS_DROP_DOWN_MENU;
	}

	private MenuItem buildMenuItem(Menu menu, final Action action) {
		MenuItem mi = new MenuItem(menu, SWT.NONE);
		mi.setText(action.getText());
		ImageDescriptor imageDescriptor = action.getImageDescriptor();
		if (imageDescriptor != null) {
			// Icons appear only for actions with an image descriptor; the actions built in init
			// set none.
			mi.setImage(imageDescriptor.createImage());
		}
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});

		return mi;
	}

	private Menu createMenu(Control parent) {
		MenuManager newMenuManager = createMenuManager();
		return newMenuManager.createContextMenu(parent);
	}

	private MenuManager createMenuManager() {
		MenuManager menuManager = new MenuManager();

		for (Object obj : subMenuList) {
			if (obj instanceof Action) {
				menuManager.add((Action) obj);
			} else if (obj instanceof IContributionItem) {
				menuManager.add((IContributionItem) obj);
			}
		}

		return menuManager;
	}

}
