/*
 * Represents one quota-replacement scheme stored in an H2 database file, and loads its description
 * and fall-effect rules through the shared IQuotaReplaceService when it is constructed. The
 * scheme's dbKey is built from the file name and the isSys flag, and it is passed to each
 * per-scheme service call, so lookups, saves and close all reach the same store. Fall-effect
 * models are joined with section models by id and grouped into FalleffectReplaceData entries,
 * which callers read through getFalleffectDatas.
 */
package com.drametia.atom.shell.quota.batch.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.transfer.listing.model.FalleffectReplaceData;
import com.drametia.atom.transfer.listing.model.FalleffectReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.SectionReplaceModel;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaTranScheme {
	private boolean isSys;
	/**
	 * One service instance is shared by all schemes; closeAllConnect acts on it rather than on a
	 * single scheme.
	 */
	private static IQuotaReplaceService service = ServiceFactory
			.createService(IQuotaReplaceService.class);
	private String name;
	private String dbKey;
	private File dbFile;
	private String schemeDesc;

	/**
	 * Entries are grouped by spec and old chapter, and are filled only during construction.
	 */
	private List<FalleffectReplaceData> falleffectDatas = new ArrayList<FalleffectReplaceData>();

	/**
	 * Order matters: the name and dbKey must be derived from dbFile and isSys before the
	 * description and fall-effect queries run, because those queries use dbKey.
	 */
	public QuotaTranScheme(File dbFile, boolean isSys) {
		init(dbFile, isSys);
		initSchemeNameNkeyByFile();
		initDesc();
		initFallEffectData();
	}

	private void init(File dbFile, boolean isSys) {
		this.dbFile = dbFile;
		this.isSys = isSys;
	}

	private void initFallEffectData() {
		// Both lists are fetched before the empty check, so the section query runs even when there
		// are no fall-effect models.
		List<FalleffectReplaceModel> falleffectModels = service.findFalleffectReplaceModel(dbKey, isSys);
		List<SectionReplaceModel> sectionDatas = service.findSectionReplaceModel(dbKey, isSys);
		if(CollectionUtil.isEmpty(falleffectModels)) {
			return;
		}
		for (FalleffectReplaceModel fallModel : falleffectModels) {
			// Each fall-effect model is joined to the section with the same id; a model with no
			// matching section is dropped.
			SectionReplaceModel sectionInfo = getSectionReplaceModelByID(fallModel.getId(),sectionDatas);
			if(sectionInfo == null) {
				continue;
			}
			// Models that share a spec and old chapter fold into one entry. A new entry's fields
			// are set below in this same pass, so later models can match it.
			FalleffectReplaceData data = getFalleffectReplaceData(sectionInfo.getChapter(),sectionInfo.getNchapter(),sectionInfo.getSpec());
			// The remark is overwritten for each model, so an entry keeps the remark of the last
			// model folded into it.
			data.setRemark(fallModel.getRemark());
			Map<String,String> optionMaps = data.getOptionMaps();
			if(optionMaps == null) {
				optionMaps = new HashMap<String,String>();
				data.setOptionMaps(optionMaps);
			}
			// Each model adds one option mapping; when an option repeats, the last new option
			// wins.
			optionMaps.put(fallModel.getOption(), fallModel.getNoption());
			if(sectionInfo != null) {
				data.setOldSection(sectionInfo.getChapter());
				data.setNewSection(sectionInfo.getNchapter());
				data.setQuotaDef(sectionInfo.getSpec());
			}
		}
	}

	/**
	 * Linear search over the existing entries. A new entry is created and appended when the list
	 * is empty or nothing matches, and the caller must set its fields. newchapter plays no part in
	 * the match.
	 */
	private FalleffectReplaceData getFalleffectReplaceData(String oldchapter, String newchapter, String spec) {
		if(CollectionUtil.isEmpty(falleffectDatas)) {
			FalleffectReplaceData newData = new FalleffectReplaceData();
			falleffectDatas.add(newData);
			return newData;
		}
		for (FalleffectReplaceData data : falleffectDatas) {
			if(data.getQuotaDef().equals(spec) && data.getOldSection().equals(oldchapter)) {
				return data;
			}
		}
		FalleffectReplaceData newData = new FalleffectReplaceData();
		falleffectDatas.add(newData);
		return newData;
	}

	/**
	 * Returns the first section whose id equals the given id, or null when the list is empty or
	 * has no match. id must not be null, because it is unboxed.
	 */
	private SectionReplaceModel getSectionReplaceModelByID(Long id, List<SectionReplaceModel> sectionDatas) {
		if(CollectionUtil.isEmpty(sectionDatas)) {
			return null;
		}
		for (SectionReplaceModel model : sectionDatas) {
			if(model.getId() == id.longValue()) {
				return model;
			}
		}
		return null;
	}

	private void initDesc() {
		schemeDesc = service.getSchemeDesc(dbKey, isSys);
	}

	/**
	 * Example: file abc.h2.db with isSys true gives name abc and dbKey 系统方案/abc. Every occurrence
	 * of the suffix is removed, not only a trailing one.
	 */
	public void initSchemeNameNkeyByFile() {
		String name = dbFile.getName();
		if (name.contains(QuotaTranSchemesManager.H2_SUB_FIX)) {
			this.name = name.replace(QuotaTranSchemesManager.H2_SUB_FIX, "");
		} else {
			this.name = name;
		}
		if (isSys) {
			this.dbKey = (new StringBuilder()).append("系统方案").append("/").append(this.name).toString();
		} else {
			this.dbKey = (new StringBuilder()).append("用户方案").append("/").append(this.name).toString();
		}
	}

	public List<QuotaReplaceModel> findReplaceModel(String code, String quotaDef) {
		return service.findReplaceModel(code, quotaDef, dbKey, isSys);
	}

	/**
	 * Models are saved before the description. An empty model list or a failed model save returns
	 * false without saving the description.
	 */
	public boolean saveScheme(List<QuotaReplaceModel> models, String desc) {
		if (!saveQuotaReplaceModel(models)) {
			return false;
		}
		if (!saveDesc(desc)) {
			return false;
		}
		return true;
	}

	private boolean saveQuotaReplaceModel(List<QuotaReplaceModel> models) {
		if (CollectionUtil.isEmpty(models)) {
			return false;
		}
		return service.saveQuotaReplaceModels(dbKey, models);
	}

	private boolean saveDesc(String desc) {
		return service.saveDesc(dbKey, desc);
	}

	public String getName() {
		return name;
	}

	/**
	 * Changing the name does not recompute dbKey, so the scheme keeps using the store chosen at
	 * construction.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getSchemeDesc() {
		return schemeDesc;
	}

	public boolean isSys() {
		return isSys;
	}

	public void setSys(boolean isSys) {
		this.isSys = isSys;
	}

	public static void closeAllConnect() {
		service.closeAllConnect();
	}

	/**
	 * Returns the internal list itself, so changes made by callers are seen by this scheme.
	 */
	public List<FalleffectReplaceData> getFalleffectDatas() {
		return falleffectDatas;
	}

	public void setSchemeDesc(String schemeDesc) {
		this.schemeDesc = schemeDesc;
	}

	/**
	 * Releases only this scheme's store by dbKey, unlike the static closeAllConnect.
	 */
	public void close() {
		service.close(dbKey);
	}

}
