/*
 * Keeps the project's CostQuota in a single file, CostQuota.xml, in the destination folder, using
 * the XStream from PersistentUtil. load reads that file and attaches the result to the owner; save
 * writes whatever getCostQuota returns.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/**
 * 工程额度组件持久化
 *
 */
public class CostQuotaPersist extends AbstractPersist {

	/**
	 * 文件名称
	 */
	private final static String FILE_NAME = "CostQuota.xml";



	/**
	 * 工程额度组件持久化
	 * @param folderDest 目标目录
	 */
	public CostQuotaPersist(File folderDest) {
		super(folderDest);
	}


	@Override
	public Project load(Project owner) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		// The cast expects the XML root to deserialize to a CostQuota; any other type throws
		// ClassCastException.
		CostQuota costQuota = (CostQuota) loadEntity(xs, new File(getFolderDest(), FILE_NAME));
		owner.setCostQuota(costQuota);
		return owner;
	}


	@Override
	public void save(Project project) throws IOException {
		XStream xs = PersistentUtil.getXStream();
		CostQuota costQuota = project.getCostQuota();
		saveEntity(xs, costQuota, new File(getFolderDest(), FILE_NAME));
	}


}
