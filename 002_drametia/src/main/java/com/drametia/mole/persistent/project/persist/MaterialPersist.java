/*
 * Keeps the project's MaterialList in Material.xml in the destination folder. This class overrides
 * getXStream to add implicit collections and a usage converter, and both load and save build their
 * XStream through that override, so reading and writing share one mapping.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.converter.MaterialUsageConverter;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 材料调差持久化
 *
 */
public class MaterialPersist extends AbstractPersist {
	/**
	 * 文件名称
	 */
	private final static String FILE_NAME = "Material.xml";

	/**
	 * 材料调差持久化
	 * @param folderDest 目标目录
	 */
	public MaterialPersist(File folderDest) {
		super(folderDest);
	}


	/**
	 * 加载数据
	 * @return 工程信息
	 * @throws IOException
	 */
	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = getXStream();
		MaterialList ml = ( MaterialList ) loadEntity(xs, new File(getFolderDest(), FILE_NAME));
		owner.setMaterialList(ml);
		return owner;
	}



	/**
	 * 保存数据
	 * @param project 工程信息
	 * @throws IOException
	 */
	@Override
	public void save(Project project) throws IOException {
		MaterialList ml = project.getMaterialList();
		XStream xs = getXStream();
		saveEntity(xs, ml, new File(getFolderDest(), FILE_NAME));
	}



	/**
	 * 获取XML解析
	 * @return XML解析
	 */
	@Override
	protected XStream getXStream() {
		XStream xs = super.getXStream();
		// With an implicit collection, the items field of each of these three classes is written
		// as repeated child elements with no wrapping element; a file written this way can only be
		// read back with the same mappings in place.
		xs.addImplicitCollection(MaterialList.class, "items");
		xs.addImplicitCollection(Material.class, "items");
		xs.addImplicitCollection(ComponentQuota.class, "items");
		// XStream checks registered converters before its defaults, so values that
		// MaterialUsageConverter accepts are written and read by it.
		xs.registerConverter(new MaterialUsageConverter());
		return xs;
	}






}
