/*
 * Keeps each SpecListing in the project tree in its own file, "Spec-" plus its id plus ".xml".
 * Load and save both walk the tree depth-first from the project. A SpecListing node is handled and
 * its children are not visited, while any other node is recursed into. On load, each SpecListing
 * already in the tree is swapped in its parent's child list for the full object read from its
 * file.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 标准清单持久化
 *
 */
public class SpecListingPersist extends AbstractPersist {

	/**
	 * 文件名称
	 */
	private static final String FILE_PREFIX = "Spec-";
	private static final String FILE_SUFFIX = ".xml";


	/**
	 * 标准清单持久化
	 * @param folderDest 目标目录
	 */
	public SpecListingPersist(File folderDest) {
		super(folderDest);
	}


	/**
	 * 加载数据
	 * @return 工程信息
	 * @throws IOException
	 */
	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		loadSpecListings(owner, xs);
		return owner;
	}



	/**
	 * A null item or a null child list ends this branch of the walk.
	 */
	private void loadSpecListings(BaseItem item, XStream xs) throws IOException {
		if ((item == null) || (item.getChildren() == null)) {
			return;
		}
		for (BaseItem childItem : item.getChildren()) {
			if (childItem instanceof SpecListing) {
				// The id is taken from the listing already in the tree, so the name matches the
				// one save wrote; id 7 reads "Spec-7.xml".
				SpecListing specListing = (SpecListing) loadEntity(xs, new File(getFolderDest(), new StringBuilder(FILE_PREFIX).append(((SpecListing) childItem).getId()).append(FILE_SUFFIX).toString()));
				// Replacing by index with set keeps the list the same size, so the surrounding
				// for-each loop goes on over the remaining siblings.
				int index = item.indexOf(childItem);
				item.getChildren().set(index, specListing);
				// The loaded listing's subtree comes from its own file, so the walk does not go
				// into it.
				continue;
			}
			loadSpecListings(childItem, xs);
		}
	}



	/**
	 * 保存数据
	 * @param project 工程信息
	 * @throws IOException
	 */
	@Override
	public void save(Project project) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		this.saveSpecListings(project, xs);
	}



	/**
	 * Mirrors loadSpecListings, so every file written here has the name that load will look for.
	 */
	private void saveSpecListings(BaseItem item, XStream xs) throws IOException {
		if ((item == null) || (item.getChildren() == null)) {
			return;
		}
		for (BaseItem childItem : item.getChildren()) {
			// The listing is written with its whole subtree, which is why the recursion stops at
			// this node.
			if (childItem instanceof SpecListing) {
				saveEntity(xs, childItem, new File(getFolderDest(), new StringBuilder(FILE_PREFIX).append(((SpecListing) childItem).getId()).append(FILE_SUFFIX).toString()));
				continue;
			}
			saveSpecListings(childItem, xs);
		}
	}





}
